/*
 * Stand-in for the Windows root certificate store behind KeyStore "Windows-ROOT". Its entries
 * live in a keystore file (JKS or PKCS12) named by the system property windows.root.store (default
 * ${user.home}/windows-root.jks, password "changeit"). Like the Windows store it has no store
 * step: deleteEntry writes the file back at once.
 */
package stubs.mscapi;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public final class WindowsRootKeyStore extends KeyStoreSpi {

    private static final char[] PASSWORD = "changeit".toCharArray();

    private final Path file = Paths.get(System.getProperty("windows.root.store",
            Paths.get(System.getProperty("user.home"), "windows-root.jks").toString()));
    private KeyStore entries;

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        try {
            entries = KeyStore.getInstance("JKS");
            if (Files.exists(file)) {
                try (InputStream in = new FileInputStream(file.toFile())) {
                    entries.load(in, PASSWORD);
                }
            } else {
                entries.load(null, null);
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        entries.deleteEntry(alias);
        try (OutputStream out = new FileOutputStream(file.toFile())) {
            entries.store(out, PASSWORD);
        } catch (IOException | GeneralSecurityException e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        try {
            return entries.getCertificateAlias(cert);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try {
            return entries.getCertificate(alias);
        } catch (KeyStoreException e) {
            return null;
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        try {
            return entries.aliases();
        } catch (KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return engineGetCertificate(alias) != null;
    }

    @Override
    public int engineSize() {
        try {
            return entries.size();
        } catch (KeyStoreException e) {
            return 0;
        }
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        return false;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) {
        return null;
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        return null;
    }

    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
        throw new UnsupportedOperationException("the root store holds certificates only");
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
        throw new UnsupportedOperationException("the root store holds certificates only");
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) {
        // Adding a certificate throws in this stub. The real Windows-ROOT keystore writes the
        // certificate into the Windows root store.
        throw new UnsupportedOperationException("the project never adds to the root store");
    }

    @Override
    public void engineStore(OutputStream stream, char[] password) {
        throw new UnsupportedOperationException("the Windows root store has no store step");
    }
}
