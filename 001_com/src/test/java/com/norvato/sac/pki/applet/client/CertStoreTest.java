/*
 * Drives CertStore.main against a trust store and a Windows-style root store kept in a temporary
 * folder, then reads both stores back to see which entries the installer added or removed. Before
 * each test, user.home and windows.root.store point into that folder. Each test then writes the
 * stores it needs and either feeds answers through System.in in console mode or presses the yes
 * button of each dialog in dialog mode. The expected certificates are parsed from the byte arrays
 * the installer itself holds, so the tests follow any change to those arrays.
 */
package com.norvato.sac.pki.applet.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CertStoreTest {

    /**
     * Aliases of the five certificates the installer offers, in lowercase because the key stores
     * hand aliases back that way; the first test sorts the store's aliases into this order before
     * comparing.
     */
    private static final List<String> LABELS = List.of("public certification authority",
            "epki root certification authority", "government certification authority",
            "government root certification authority", "tw government root certification authority");

    @TempDir
    Path dir;
    /**
     * Where the installer is expected to write its JKS trust store under the temporary home
     * folder.
     */
    private File trustStore;
    /**
     * PKCS12 store that the windows.root.store property hands to the installer as the root store
     * it cleans up.
     */
    private File windowsRoot;
    /**
     * Taken before any test swaps the streams, so restoreStreams can put them back.
     */
    private final InputStream stdin = System.in;
    private final PrintStream stdout = System.out;

    @BeforeEach
    void homeInTempFolder() {
        // Each test gets a fresh temporary home, so stores never carry over between tests; where
        // the file separator is '/', the backslashes below stay inside one file name in the
        // temporary folder, and the path still matches the one the installer builds.
        System.setProperty("user.home", dir.resolve("home").toString());
        // the installer appends its Windows-style path to user.home
        trustStore = new File(dir.resolve("home").toString()
                + "\\AppData\\LocalLow\\Sun\\Java\\Deployment\\security\\trusted.cacerts");
        windowsRoot = dir.resolve("windows-root.jks").toFile();
        // The file does not exist until a test writes it.
        System.setProperty("windows.root.store", windowsRoot.getPath());
    }

    @AfterEach
    void restoreStreams() {
        System.setIn(stdin);
        System.setOut(stdout);
    }

    /**
     * Reads one of the installer's DER byte arrays by reflection from the named field of
     * CertificateInstaller, with a ConsoleCertHandler as the instance read from, and parses it as
     * X.509; the expected certificates are therefore exactly the ones the installer ships.
     */
    private static Certificate certificate(String field) throws Exception {
        Field f = CertificateInstaller.class.getDeclaredField(field);
        f.setAccessible(true);
        byte[] der = (byte[]) f.get(new ConsoleCertHandler());
        return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }

    /** The trust store as the installer writes it (JKS); the root store as keytool makes it (PKCS12). */
    private static void write(File file, String password, Object... aliasAndCert) throws Exception {
        // An empty password picks JKS and any other picks PKCS12; read opens both with the JKS
        // type, which the JDK's keystore compatibility mode allows for PKCS12 files.
        KeyStore ks = KeyStore.getInstance(password.isEmpty() ? "JKS" : "PKCS12");
        // load(null, null) creates an empty store, which must happen before any entry is set.
        ks.load(null, null);
        // aliasAndCert alternates alias and certificate and must hold an even count; for example
        // ("ROOT_CA", c1, "INTERMEDIATE_CA", c2) adds two entries.
        for (int i = 0; i < aliasAndCert.length; i += 2)
            ks.setCertificateEntry((String) aliasAndCert[i], (Certificate) aliasAndCert[i + 1]);
        try (FileOutputStream out = new FileOutputStream(file)) {
            ks.store(out, password.toCharArray());
        }
    }

    /**
     * The trust store uses an empty password, so read(trustStore, "") opens what write(trustStore,
     * "", ...) stored.
     */
    private static KeyStore read(File file, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(file)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    private String runConsole(String answers) throws Throwable {
        // One space-separated answer per prompt, in the order the installer asks them.
        System.setIn(new ByteArrayInputStream(answers.getBytes()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Captured as UTF-8 so the Chinese messages survive the trip back into a String.
        System.setOut(new PrintStream(out, true, "UTF-8"));
        // The console argument selects the text prompts instead of the dialogs.
        CertStore.main(new String[] {"console"});
        System.setOut(stdout);
        return out.toString("UTF-8");
    }

    @Test
    void consoleInstallsTheFiveCertificatesOnAFreshStore() throws Throwable {
        // Five yes answers, one per certificate, on a store that does not exist yet.
        String out = runConsole("Y Y Y Y Y");
        assertTrue(out.trim().endsWith("finish"));
        KeyStore ks = read(trustStore, "");
        // The store returns aliases in its own order, so they are sorted by their position in
        // LABELS before the list comparison.
        assertEquals(LABELS, Collections.list(ks.aliases()).stream().sorted(
                (a, b) -> LABELS.indexOf(a) - LABELS.indexOf(b)).toList());
        // Compares the content, not just the alias, against the installer's own bytes.
        assertEquals(certificate("twGovernmentRootCert"), ks.getCertificate("tw government root certification authority"));
    }

    @Test
    void anExistingCertificateIsRemovedOnlyWhenAskedTo() throws Throwable {
        Certificate publicCa = certificate("publicCaCert");
        trustStore.getParentFile().mkdirs();
        // The alias is written mixed-case and read back lowercase; because the certificate is
        // already present, the first run gets a removal question for it, which is why it needs six
        // answers instead of five.
        write(trustStore, "", "Public Certification Authority", publicCa);
        // Y to remove, N to install it again, N to the other four
        runConsole("Y N N N N N");
        assertEquals(0, read(trustStore, "").size());

        write(trustStore, "", "Public Certification Authority", publicCa);
        // Declining the removal and all five installs keeps the entry and prints the message that
        // the certificate already exists.
        String out = runConsole("N N N N N");
        assertTrue(out.contains("憑證已存在"));
        assertEquals(Collections.singletonList("public certification authority"),
                Collections.list(read(trustStore, "").aliases()));
    }

    @Test
    void hicosEntriesLeaveTheTrustStoreOnlyWhenTheyHoldTheHicosCertificates() throws Throwable {
        trustStore.getParentFile().mkdirs();
        // These aliases hold the installer's HiCOS certificates, and five no answers still empty
        // the store, so their removal needs no prompt.
        write(trustStore, "", "ROOT_CA", certificate("rootCaCert"), "INTERMEDIATE_CA", certificate("intermediateCaCert"));
        runConsole("N N N N N");
        assertEquals(0, read(trustStore, "").size());

        // Same aliases but other certificates: the installer compares content, not only the alias,
        // and leaves both entries.
        write(trustStore, "", "ROOT_CA", certificate("epkiRootCert"), "INTERMEDIATE_CA", certificate("governmentCert"));
        runConsole("N N N N N");
        KeyStore ks = read(trustStore, "");
        assertTrue(ks.containsAlias("ROOT_CA"));
        assertTrue(ks.containsAlias("INTERMEDIATE_CA"));
    }

    @Test
    void windowsRootStoreLosesOnlyTheHicosEntriesHoldingTheHicosCertificates() throws Throwable {
        // PKCS12 root store with the two HiCOS aliases plus one unrelated entry; only the
        // unrelated one may remain.
        write(windowsRoot, "changeit", "CHT HiCOS ROOT CA", certificate("rootCaCert"),
                "CHT HiCOS INTERMEDIATE CA", certificate("intermediateCaCert"), "Other", certificate("publicCaCert"));
        runConsole("N N N N N");
        KeyStore ks = read(windowsRoot, "changeit");
        assertEquals(Collections.singletonList("other"), Collections.list(ks.aliases()));

        // With other certificates under the HiCOS aliases nothing is removed and the count stays
        // at two.
        write(windowsRoot, "changeit", "CHT HiCOS ROOT CA", certificate("epkiRootCert"),
                "CHT HiCOS INTERMEDIATE CA", certificate("governmentCert"));
        runConsole("N N N N N");
        assertEquals(2, read(windowsRoot, "changeit").size());
    }

    @Test
    void dialogModeInstallsTheSameCertificatesWhenYesIsPressed() throws Throwable {
        Throwable[] failure = new Throwable[1];
        // main shows dialogs that block the thread that called it, so main runs on its own thread
        // while this one presses the buttons; any Throwable is stored in failure and asserted
        // afterwards.
        Thread installer = new Thread(() -> {
            try {
                CertStore.main(new String[0]);
            } catch (Throwable t) {
                failure[0] = t;
            }
        });
        installer.start();
        // each dialog is answered once, after it has settled: the option pane resets its value
        // when it is shown, which would undo an earlier press
        Set<Window> seen = new HashSet<>();
        Set<Window> answered = new HashSet<>();
        // Bounds the loop to one minute in case a dialog is never answered.
        long deadline = System.currentTimeMillis() + 60_000;
        while (installer.isAlive() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            for (Window w : Window.getWindows()) {
                // seen.add returns false only from the second poll in which a dialog shows, so a
                // press comes at least one 200 ms sleep after the dialog was first seen; answered
                // limits each dialog to one press.
                if (w instanceof JDialog && w.isShowing() && !seen.add(w) && !answered.contains(w)) {
                    AbstractButton yes = findButton(w, "是(Y)");
                    // The click runs on the event dispatch thread while this thread waits for it
                    // to finish.
                    SwingUtilities.invokeAndWait(yes::doClick);
                    answered.add(w);
                }
            }
        }
        // Each answered dialog counts once, so five means one press per certificate.
        int pressed = answered.size();
        // Gives main up to a second to finish writing the store after the last press.
        installer.join(1000);
        assertNull(failure[0]);
        assertFalse(installer.isAlive());
        assertEquals(5, pressed);
        KeyStore ks = read(trustStore, "");
        assertEquals(5, ks.size());
        for (String label : LABELS)
            assertNotNull(ks.getCertificate(label));
    }

    /**
     * Depth-first search of the component tree for the first button whose text equals the given
     * text; returns null when none matches.
     */
    private static AbstractButton findButton(java.awt.Container c, String text) {
        for (java.awt.Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
                return (AbstractButton) child;
            if (child instanceof java.awt.Container) {
                AbstractButton b = findButton((java.awt.Container) child, text);
                if (b != null)
                    return b;
            }
        }
        return null;
    }
}
