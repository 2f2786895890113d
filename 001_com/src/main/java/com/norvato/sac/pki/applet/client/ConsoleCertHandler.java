/*
 * Walks a certificate-to-alias map in insertion order and asks on standard input, for each
 * certificate, whether to install it into keyStore. A certificate the store already knows is first
 * shown with its details, and only a Y answer deletes the alias entry and leads on to the install
 * question. A certificate the store doesn't know goes straight to the install question, where
 * another Y stores it under its alias. One Scanner serves every prompt and is closed at the end,
 * and a failure on one certificate is printed before the loop moves on.
 */
package com.norvato.sac.pki.applet.client;

import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Scanner;

public class ConsoleCertHandler extends CertificateInstaller {

    @Override
    public void registerCertificates(LinkedHashMap<X509Certificate, String> chain) {

        // Created once and reused so that every answer is read from the same buffered view of
        // System.in.
        Scanner scanner = new Scanner(System.in);

        for (X509Certificate trustedCert : chain.keySet()) {

            String entry = chain.get(trustedCert);

            try {

                boolean isInstall = false;

                // A null alias means the store reports no entry for this certificate, so the
                // removal question is skipped.
                if (null == keyStore.getCertificateAlias(trustedCert)) {
                    isInstall = true;
                } else {
                    System.out.print(buildExistsPrompt(trustedCert));
                    // next() reads one whitespace-separated token, so any answer except y or Y,
                    // including "yes", keeps the existing entry and skips the install question.
                    if ("Y".equalsIgnoreCase(scanner.next())) {
                        keyStore.deleteEntry(entry);
                        isInstall = true;
                    }
                    System.out.println("\n\n");
                }

                if (isInstall) {
                    System.out.print(buildInstallPrompt(trustedCert));
                    // Declining here leaves this certificate out of the store; if its old entry
                    // was just deleted, it stays deleted.
                    if ("Y".equalsIgnoreCase(scanner.next())) {
                        keyStore.setCertificateEntry(entry, trustedCert);
                    }
                    System.out.println("\n\n");
                }

            } catch (Exception e) {
                // Any exception, including a fingerprint error while building a prompt, is printed
                // and the loop continues with the next certificate.
                e.printStackTrace();
            }

        }

        // Closing a Scanner also closes System.in, so this waits until every certificate has been
        // handled.
        try {
            scanner.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Puts the subject DN, the SHA-1 fingerprint for checking with the CA, a trust warning and the
     * Y/N question into one string; fingerprint errors reach the caller's catch.
     */
    private String buildInstallPrompt(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {

        return new StringBuffer()
                .append("您正要從憑證受權單位(CA)安裝憑證，該憑證受權單位聲稱代表:\n\n")
                .append(cert.getSubjectDN()).append("\n\n")
                .append("Java 無法確認憑證確實是從 \"")
                .append(cert.getSubjectDN())
                .append("\" 來的。您應該連絡 \"")
                .append(cert.getSubjectDN())
                .append("\" 以確認它的來源。下列數字在這個過程中將可以協助您:\n\n")
                .append("憑證指紋 (sha1): ")
                .append(fingerprint(cert, "SHA-1")).append("\n\n")
                .append("警告:\n")
                .append("如果您安裝這個根憑證，Java 將自動信任任何由這個 CA 所發的憑證。")
                .append("使用未經確認的憑證指紋來安裝憑證將會有安全性的風險。如果您輸入 [Y]，表示您認可這個風險。\n\n")
                .append("您要安裝這個憑證嗎 (Y/N)?")
                .toString();

    }

    /**
     * Shows the stored certificate's details; the issuer is replaced by a self-issued label when
     * it equals the subject, and the serial prints in hex, e.g. 255 as ff.
     */
    private String buildExistsPrompt(X509Certificate cert) throws NoSuchAlgorithmException, CertificateEncodingException {

        return new StringBuffer()
                .append("憑證已存在\n\n")
                .append("主體: ").append(cert.getSubjectDN()).append("\n")
                .append("簽發者: ")
                .append(cert.getIssuerDN().equals(cert.getSubjectDN()) ? "自動發行" : cert.getIssuerDN()).append("\n")
                .append("有效期間: ")
                .append(cert.getNotBefore()).append(" 到 ")
                .append(cert.getNotAfter()).append("\n")
                .append("序號: ")
                .append(cert.getSerialNumber().toString(16)).append("\n")
                .append("憑證指紋(sha1): ").append(fingerprint(cert, "SHA-1")).append("\n")
                .append("憑證指紋(md5): ").append(fingerprint(cert, "MD5")).append("\n\n")
                .append("您要從 [根憑證存放區] 移除上述憑證嗎 (Y/N)?")
                .toString();

    }

}
