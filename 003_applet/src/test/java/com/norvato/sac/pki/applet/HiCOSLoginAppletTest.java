/*
 * Runs HiCOSLoginApplet through the stub and context proxies a browser plug-in would supply. It
 * checks the applet's token and slot queries, login check, signed login message, certificate
 * exports and page callbacks against the token. One applet is started before all tests and shared,
 * so its token session stays open across them. After each call the applet's handle code and
 * message tell success apart from a PKCS#11 error. Every javascript: URL that any applet asks its
 * context to show goes into one list, which the callback test reads.
 */
package com.norvato.sac.pki.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HiCOSLoginApplet on the card stand-in, driven as the plug-in drives it (003_applet/example):
 * java.io.tmpdir is the card's folder, so init() opens its driver.
 */
@SuppressWarnings("deprecation")
class HiCOSLoginAppletTest {

    private static final String PIN = "123456";
    /**
     * Shared by every applet that newApplet creates, in the order the URLs were shown.
     */
    private static final List<String> shown = new ArrayList<>();
    private static HiCOSLoginApplet applet;
    private static int slotId;

    @BeforeAll
    static void startApplet() {
        // The JVM accepts a URL stream handler factory only once, so it is installed here for the
        // whole run; without a javascript handler the applet could not build its callback URLs.
        URL.setURLStreamHandlerFactory(protocol -> "javascript".equals(protocol) ? new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                throw new UnsupportedOperationException();
            }
        } : null);
        applet = newApplet(Map.of());
        applet.registerCallbackHandler("onReady", "onEvent");
        applet.start();
        // The brackets are stripped and the rest parsed, so "[0]" gives 0; this holds only while
        // the list names a single slot.
        slotId = Integer.parseInt(applet.getSlotIdListWithToken().replaceAll("[\\[\\]]", ""));
    }

    @AfterAll
    static void stopApplet() {
        applet.stop();
    }

    /**
     * setStub must come before init, which reads the parameters; the stub answers only
     * getParameter and getAppletContext.
     */
    private static HiCOSLoginApplet newApplet(Map<String, String> parameters) {
        AppletContext context = (AppletContext) Proxy.newProxyInstance(HiCOSLoginAppletTest.class.getClassLoader(),
                new Class<?>[] {AppletContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showDocument"))
                        shown.add(args[0].toString());
                    return null;
                });
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(HiCOSLoginAppletTest.class.getClassLoader(),
                new Class<?>[] {AppletStub.class}, (proxy, method, args) -> switch (method.getName()) {
                    case "getParameter" -> parameters.get((String) args[0]);
                    case "getAppletContext" -> context;
                    default -> null;
                });
        HiCOSLoginApplet applet = new HiCOSLoginApplet();
        applet.setStub(stub);
        applet.init();
        return applet;
    }

    private static void assertOk() {
        // All zeros and CKR_OK mean the last call succeeded.
        assertEquals("0x00000000", applet.getHandleCode());
        assertEquals("CKR_OK", applet.getHandleMessage());
    }

    private static X509Certificate parse(String pem) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes()));
    }

    @Test
    void tokenAndSlotQueriesAnswerTheCard() {
        assertEquals("HiCOS", applet.getTokenInfo(slotId));
        assertOk();
        String description = applet.getSlotInfoWithToken(slotId);
        assertEquals("SoftHSM slot ID 0x" + Integer.toHexString(slotId), description);
        assertOk();
        assertEquals(List.of(description), List.of(applet.getAllSlots()));
        assertOk();
        // With a single slot the next number is invalid, and the failure shows only in the handle
        // message.
        applet.getTokenInfo(slotId + 1);
        assertEquals("CKR_SLOT_ID_INVALID", applet.getHandleMessage());
    }

    @Test
    void theCardAnswersAgainWhenThePageIsLeftAndVisitedAgain() {
        // Leaving the page and returning to it must leave the applet able to reach the token
        // again.
        applet.stop();
        applet.start();
        assertEquals("HiCOS", applet.getTokenInfo(slotId));
        assertOk();
    }

    @Test
    void checkLoginValidTellsTheCardsOwnerAndAWrongPin() {
        assertTrue(applet.checkLoginValid(PIN, "A123456789"));
        assertOk();
        // The right PIN with a different ID number is not an error: the answer is false while the
        // code stays CKR_OK.
        assertFalse(applet.checkLoginValid(PIN, "A123451234"));
        assertOk();
        // A wrong PIN returns false and reports CKR_PIN_INCORRECT.
        assertFalse(applet.checkLoginValid("000000", "A123456789"));
        assertEquals("CKR_PIN_INCORRECT", applet.getHandleMessage());
    }

    @Test
    void loginSignedMessageCarriesTheLoginInfoAndVerifies() throws Exception {
        X509Certificate cert1 = applet.getX509Certificate(PIN, 1);
        for (String pem : List.of(applet.makePemLoginSignedMessage(PIN), applet.makePemLoginSignedMessage(PIN, slotId))) {
            assertOk();
            String loginInfo = applet.getLoginInfoFromPemSignedData(pem);
            // The serial number appears in lowercase hex without leading zeros, as
            // BigInteger.toString(16) writes it.
            assertTrue(loginInfo.startsWith("<LoginInfo>\n\t<IssuerDN>" + cert1.getIssuerDN() + "</IssuerDN>\n\t<SerialNumber>"
                    + cert1.getSerialNumber().toString(16) + "</SerialNumber>"), loginInfo);
            assertTrue(loginInfo.endsWith("<SubjectDN>" + cert1.getSubjectDN() + "</SubjectDN>\n</LoginInfo>"), loginInfo);
            assertTrue(applet.verifySignature(pem));
            assertOk();
        }

        // Strips the PEM armour and all whitespace to leave the base64 body.
        String body = applet.makePemLoginSignedMessage(PIN).replaceAll("-----[A-Z0-9 ]+-----|\\s", "");
        byte[] der = Base64.getDecoder().decode(body);
        // ISO-8859-1 maps each byte to one char, so an index in text is also an offset in der; if
        // the tag starts at 500, byte 514 is the first serial digit, because the tag is 14
        // characters long.
        String text = new String(der, "ISO-8859-1");
        der[text.indexOf("<SerialNumber>") + 14] ^= 1;
        String changed = "-----BEGIN PKCS7-----\n" + Base64.getMimeEncoder().encodeToString(der) + "\n-----END PKCS7-----\n";
        // Changing one signed byte must make verification fail.
        assertFalse(applet.verifySignature(changed));
    }

    @Test
    void pemAndJsonExportsHoldBothCertificates() throws Exception {
        X509Certificate cert1 = parse(applet.getPemX509Certificate(PIN, 1));
        assertOk();
        X509Certificate cert2 = parse(applet.getPemX509Certificate(PIN, slotId, 2));
        assertOk();
        assertEquals(cert1, applet.getX509Certificate(PIN, slotId, 1));
        assertEquals(cert2, applet.getX509Certificate(PIN, 2));
        // In the key usage array index 0 is digitalSignature and index 2 is keyEncipherment, as
        // X.509 orders them; the JSON export must report the same flags.
        assertTrue(cert1.getKeyUsage()[0]);
        assertTrue(cert2.getKeyUsage()[2]);

        JSONObject json = (JSONObject) JSONValue.parse(applet.getJsonX509Certificate(PIN, 1));
        assertEquals(cert1.getSerialNumber().toString(16), json.get("serialNumber"));
        assertEquals(true, json.get("digitalSignature"));
        json = (JSONObject) JSONValue.parse(applet.getJsonX509Certificate(PIN, 2));
        assertEquals(cert2.getSubjectDN().toString(), json.get("subjectDN"));
        assertEquals(true, json.get("keyEncipherment"));
    }

    @Test
    void pageCallbacksReachTheAppletContextAndTheBackgroundFollowsItsParameters() {
        assertTrue(shown.contains("javascript:onReady()"));
        applet.callJS("ok 好");
        assertEquals("javascript:doAlert(\"ok\\u0020\\u597d\")", shown.get(shown.size() - 1));

        // With red, green and blue all given, the numbers win over the named bgcolor, giving 10,
        // 20, 30.
        HiCOSLoginApplet rgb = newApplet(Map.of("bgcolor_r", "10", "bgcolor_g", "20", "bgcolor_b", "30", "bgcolor", "red"));
        assertEquals(new Color(10, 20, 30), rgb.getBackground());
        // With only one of the three numbers given, the named colour is used.
        HiCOSLoginApplet named = newApplet(Map.of("bgcolor_r", "10", "bgcolor", "red"));
        assertEquals(Color.RED, named.getBackground());
    }
}
