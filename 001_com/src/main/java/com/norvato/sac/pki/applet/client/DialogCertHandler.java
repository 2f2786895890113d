/*
 * Runs the same per-certificate walk as the console handler, but with modal Swing option dialogs.
 * For each certificate in map order, one the store already knows is shown in a removal dialog, and
 * only the first button deletes its alias entry and leads on to the install dialog. Certificates
 * the store doesn't know go straight to the install dialog, where the first button stores them.
 * Messages are HTML so the dialog wraps them at a fixed width, and certificate text is escaped
 * first. An error on one certificate is shown in an error dialog naming its alias, and the loop
 * continues.
 */
package com.norvato.sac.pki.applet.client;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;

import javax.swing.JOptionPane;

public class DialogCertHandler extends CertificateInstaller {

    /**
     * showOptionDialog returns the index of the chosen label, so 0 means the first (yes) button,
     * while closing the window returns CLOSED_OPTION (-1) and counts as no.
     */
    private static Object[] options = {"是(Y)", "否(N)"};

    @Override
    public void registerCertificates(LinkedHashMap<X509Certificate, String> chain) {

        for (X509Certificate trustedCert : chain.keySet()) {

            String entry = chain.get(trustedCert);

            try {

                boolean isInstall = false;

                if (null == keyStore.getCertificateAlias(trustedCert)) {
                    isInstall = true;
                } else {
                    // Only a 0 result deletes the entry; the second button or closing the window
                    // keeps it and also skips the install dialog.
                    if (0 == JOptionPane.showOptionDialog(null, buildExistsMessage(trustedCert), "根憑證存放區",
                            JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0])) {
                        keyStore.deleteEntry(entry);
                        isInstall = true;
                    }
                }

                // Because && short-circuits, the install dialog appears only when isInstall is
                // true, so a kept entry produces no second dialog.
                if (isInstall && 0 == JOptionPane.showOptionDialog(null, buildInstallMessage(trustedCert), "安全性警告",
                        JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[0])) {
                    keyStore.setCertificateEntry(entry, trustedCert);
                }

            } catch (Exception e) {
                // The alias tells the user which certificate failed; a null exception message is
                // formatted as the text null.
                JOptionPane.showMessageDialog(null, String.format("發生錯誤: %s %s", entry, e.getMessage()), "錯誤", JOptionPane.ERROR_MESSAGE);
            }

        }

    }

    private String buildInstallMessage(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {

        // The <html> prefix makes JOptionPane render the text as HTML, and the body width of 434
        // makes long lines wrap at that width instead of stretching the dialog.
        return new StringBuffer()
                .append("<html><body width='434'>")
                .append("您正要從憑證受權單位(CA)安裝憑證，該憑證受權單位聲稱代表:<br><br>")
                .append(escapeHtml(cert.getSubjectDN())).append("<br><br>")
                .append("Java 無法確認憑證確實是從 \"")
                .append(escapeHtml(cert.getSubjectDN()))
                .append("\" 來的。您應該連絡 \"")
                .append(escapeHtml(cert.getSubjectDN()))
                .append("\" 以確認它的來源。下列數字在這個過程中將可以協助您:<br><br>")
                .append("憑證指紋 (sha1): ")
                .append(fingerprint(cert, "SHA-1")).append("<br><br>")
                .append("警告:<br>")
                .append("如果您安裝這個根憑證，Java 將自動信任任何由這個 CA 所發的憑證。")
                .append("使用未經確認的憑證指紋來安裝憑證將會有安全性的風險。如果您按 [是]，表示您認可這個風險。<br><br>")
                .append("您要安裝這個憑證嗎?<br><br>")
                .toString();

    }

    /**
     * The question comes first and no answer hint follows, because the dialog buttons carry the
     * answer; the self-issued label goes through escapeHtml along with the DNs.
     */
    private String buildExistsMessage(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {

        return new StringBuffer()
                .append("<html><body width='434'>")
                .append("憑證已存在，您要從 [根憑證存放區] 移除下列憑證嗎?<br><br>")
                .append("主體: ").append(escapeHtml(cert.getSubjectDN())).append("<br>")
                .append("簽發者: ")
                .append(escapeHtml(cert.getIssuerDN().equals(cert.getSubjectDN()) ? "自動發行" : cert.getIssuerDN())).append("<br>")
                .append("有效期間: ")
                .append(cert.getNotBefore()).append(" 到 ")
                .append(cert.getNotAfter()).append("<br>")
                .append("序號: ")
                .append(cert.getSerialNumber().toString(16)).append("<br>")
                .append("憑證指紋(sha1): ").append(fingerprint(cert, "SHA-1")).append("<br>")
                .append("憑證指紋(md5): ").append(fingerprint(cert, "MD5")).append("<br><br>")
                .toString();

    }

    /**
     * The dialogs are HTML, so the characters that HTML reads as markup are written as entities.
     */
    private static String escapeHtml(Object text) {
        // & is replaced first so the & of the entities made by the later replacements isn't
        // escaped again: a<b becomes a&lt;b, not a&amp;lt;b.
        return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

}
