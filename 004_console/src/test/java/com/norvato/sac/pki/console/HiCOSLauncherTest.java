/*
 * Starts HiCOSLauncher once as a separate JVM and drives it through its pipes. Each test sends
 * framed JSON requests and reads the framed answers. The helpers layer upward: send frames and
 * reads, call builds the request map, ok also asserts success and unwraps rtn. Tests share the one
 * process and the slotId read at start, so a frame left half-sent or half-read would shift every
 * later answer. The last step closes the launcher with a zero-length frame and checks its exit.
 */
package com.norvato.sac.pki.console;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * HiCOSLauncher started as the browser starts it (README), on the card stand-in: requests framed
 * as 4-byte little-endian lengths and JSON on its standard input, answers on its standard output.
 * One process answers every test's requests. Its platform charset is Big5, as on Taiwanese
 * systems: the frames' JSON is UTF-8 whatever the platform's.
 */
class HiCOSLauncherTest {

    private static final String PIN = "123456";
    private static Process launcher;
    private static OutputStream requests;
    private static InputStream answers;
    /**
     * The slot id with a token, read once in startLauncher and passed by every slot-specific
     * request.
     */
    private static long slotId;

    @BeforeAll
    static void startLauncher() throws Exception {
        // The card directory serves the child both as its temp directory and as its library path.
        String card = System.getProperty("card.dir");
        // The --add-opens lets reflective access into the JDK's PKCS#11 wrapper package succeed
        // from the class path, which setAccessible on its members needs.
        ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dfile.encoding=Big5", "--add-opens", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
                "-Djava.io.tmpdir=" + card, "-cp", System.getProperty("java.class.path"), HiCOSLauncher.class.getName());
        // A bare module name is looked up on LD_LIBRARY_PATH, so the card directory must be on it.
        builder.environment().put("LD_LIBRARY_PATH", card);
        // Standard error is inherited, so the child's messages show in the test output and can
        // never fill an unread pipe.
        launcher = builder.redirectError(ProcessBuilder.Redirect.INHERIT).start();
        requests = launcher.getOutputStream();
        answers = launcher.getInputStream();
        // The answer is the list in text form, e.g. "[1234]"; stripping the brackets leaves
        // "1234". More than one slot would make parseLong fail.
        String ids = (String) call("getSlotIdListWithToken").get("rtn");
        slotId = Long.parseLong(ids.substring(1, ids.length() - 1));
    }

    @AfterAll
    static void zeroLengthEndsTheLauncher() throws Exception {
        // Four zero bytes frame a zero-length request, which ends the launcher; it must exit with
        // 0 within 30 seconds.
        requests.write(new byte[4]);
        requests.flush();
        assertTrue(launcher.waitFor(30, TimeUnit.SECONDS));
        assertEquals(0, launcher.exitValue());
    }

    private static JSONObject send(byte[] body) throws Exception {
        // A split equal to the whole frame length writes it in one piece with no pause.
        return send(body, 4 + body.length);
    }

    /** The frame's first bytes up to split, then after a pause the rest, as a pipe may hand them on. */
    private static JSONObject send(byte[] body, int split) throws Exception {
        // Length first, little-endian: a 44-byte body is preceded by the bytes 2C 00 00 00.
        byte[] frame = ByteBuffer.allocate(4 + body.length).order(ByteOrder.LITTLE_ENDIAN).putInt(body.length).put(body).array();
        requests.write(frame, 0, split);
        requests.flush();
        // The 500 ms pause makes the launcher see the first piece alone, so it must wait for the
        // rest rather than parse a short read.
        if (split < frame.length) {
            Thread.sleep(500);
            requests.write(frame, split, frame.length - split);
            requests.flush();
        }
        // Answers use the same framing. If the stream ends early, fewer than 4 bytes arrive and
        // getInt throws.
        int length = ByteBuffer.wrap(answers.readNBytes(4)).order(ByteOrder.LITTLE_ENDIAN).getInt();
        // Decoded as UTF-8 whatever this JVM's default charset is.
        return (JSONObject) JSONValue.parse(new String(answers.readNBytes(length), StandardCharsets.UTF_8));
    }

    /** f, then names and values of the request's other members. */
    private static JSONObject call(String f, Object... members) throws Exception {
        Map<String, Object> request = new HashMap<>();
        request.put("f", f);
        for (int i = 0; i < members.length; i += 2)
            request.put((String) members[i], members[i + 1] instanceof Integer ? ((Integer) members[i + 1]).longValue() : members[i + 1]);
        return send(new JSONObject(request).toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static Object ok(String f, Object... members) throws Exception {
        JSONObject answer = call(f, members);
        // Success is code "0x00000000" with desc "CKR_OK". The whole answer is the failure
        // message, so an error's desc and code show in the report.
        assertEquals("0x00000000", answer.get("code"), answer.toJSONString());
        assertEquals("CKR_OK", answer.get("desc"));
        return answer.get("rtn");
    }

    private static X509Certificate certificate(Object pem) throws Exception {
        // PEM text is ASCII, so the default charset of getBytes does not change it.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(((String) pem).getBytes()));
    }

    /**
     * Several rtn values are Base64 of UTF-8 text, e.g. the LoginInfo XML and the certificate
     * JSON.
     */
    private static String base64Text(Object rtn) {
        return new String(Base64.getDecoder().decode((String) rtn), StandardCharsets.UTF_8);
    }

    @Test
    void versionTokenAndSlotQueries() throws Exception {
        assertEquals("2.0.0522", ok("getVersionInfo"));
        assertEquals("[" + slotId + "]", ok("getSlotIdListWithToken"));
        assertEquals("HiCOS", ok("getTokenInfo", "slotId", slotId));
        String description = (String) ok("getSlotInfoWithToken", "slotId", slotId);
        // The description ends with the slot id in lowercase hex: slot 1234 gives "0x4d2".
        assertEquals("SoftHSM slot ID 0x" + Long.toHexString(slotId), description);
        assertEquals(List.of(description), ok("getAllSlots"));
        // The token id is exactly 16 lowercase hex digits.
        assertTrue(((String) ok("getTokenId", "slotId", slotId)).matches("[0-9a-f]{16}"));
    }

    @Test
    void loginCheckAndLoginSignedMessage() throws Exception {
        // The same PIN with two ID numbers: only the first is accepted as the card owner's.
        assertEquals(true, ok("checkLoginValid", "pin", PIN, "idn", "A123456789"));
        assertEquals(false, ok("checkLoginValid", "pin", PIN, "idn", "A123450000"));
        X509Certificate cert1 = certificate(ok("getPemSignatureCertficate", "pin", PIN, "slotId", slotId));
        // With and without slotId, each signed message must carry the signature certificate's
        // serial and verify.
        for (Object pem : List.of(ok("makePemLoginSignedMessage", "pin", PIN), ok("makePemLoginSignedMessage", "pin", PIN, "slotId", slotId))) {
            String loginInfo = base64Text(ok("getLoginInfoFromPemSignedData", "pemSignedData", pem));
            assertTrue(loginInfo.startsWith("<LoginInfo>"), loginInfo);
            // The serial appears as BigInteger.toString(16): lowercase hex with no leading zeros.
            assertTrue(loginInfo.contains("<SerialNumber>" + cert1.getSerialNumber().toString(16) + "</SerialNumber>"), loginInfo);
            assertEquals(true, ok("verifySignature", "pemSignedData", pem));
        }
    }

    @Test
    void certificatesInPemAndJson() throws Exception {
        // certType 1 is the signature certificate and 2 the encryption one, as the next asserts
        // confirm against the dedicated calls.
        X509Certificate cert1 = certificate(ok("getPemX509Certificate", "pin", PIN, "certType", 1));
        X509Certificate cert2 = certificate(ok("getPemX509Certificate", "pin", PIN, "slotId", slotId, "certType", 2));
        assertEquals(cert1, certificate(ok("getPemX509Certificate", "pin", PIN, "slotId", slotId, "certType", 1)));
        assertEquals(cert1, certificate(ok("getPemSignatureCertficate", "pin", PIN, "slotId", slotId)));
        assertEquals(cert2, certificate(ok("getPemEncryptedCertficate", "pin", PIN, "slotId", slotId)));
        // keyUsage index 2 is keyEncipherment and 0 is digitalSignature, so cert2 encrypts but
        // does not sign.
        assertTrue(cert2.getKeyUsage()[2] && !cert2.getKeyUsage()[0]);

        // Each JSON form is Base64 of a JSON object whose serialNumber and subjectDN must match
        // the certificate paired with it.
        for (Object[] json : new Object[][] {{cert1, ok("getJsonX509Certificate", "pin", PIN, "certType", 1)},
                {cert1, ok("getJsonSignatureCertficate", "pin", PIN)}, {cert2, ok("getJsonEncryptedCertficate", "pin", PIN)},
                {cert2, ok("getJsonX509Certificate", "pin", PIN, "certType", 2)}}) {
            JSONObject info = (JSONObject) JSONValue.parse(base64Text(json[1]));
            assertEquals(((X509Certificate) json[0]).getSerialNumber().toString(16), info.get("serialNumber"));
            assertEquals(((X509Certificate) json[0]).getSubjectDN().toString(), info.get("subjectDN"));
        }
    }

    @Test
    void eachPairGivesBackWhatWentIn() throws Exception {
        // The text mixes CJK with ASCII, so any trip through the child's Big5 default instead of
        // UTF-8 would change it and fail the round trips.
        String tbs = "登入 sign-in 12:00";
        Object signature = ok("makeBase64PKCS1Signature", "tbs", tbs, "pin", PIN, "slotId", slotId);
        assertEquals(true, ok("verifyBase64PKCS1Signature", "data", tbs, "base64SignBytes", signature, "pin", PIN, "slotId", slotId));

        Object signed = ok("makePemPKCS7Signature", "tbs", tbs, "pin", PIN, "slotId", slotId);
        assertTrue(((String) signed).startsWith("-----BEGIN PKCS7-----"));
        assertEquals(true, ok("verifyPemPKCS7Signature", "pemSignedData", signed));

        Object enveloped = ok("makePKCS7EnvelopedData", "tbs", tbs, "pin", PIN, "slotId", slotId);
        // The enveloped decryption gives the plain text back, while the PKCS#1 decryption below
        // gives Base64 that base64Text must decode.
        assertEquals(tbs, ok("decryptPemPKCS7EnvelopedData", "pemEnvelopedData", enveloped, "pin", PIN, "slotId", slotId));

        Object encrypted = ok("makeBase64PKCS1RawData", "tbs", tbs, "pin", PIN, "slotId", slotId);
        assertEquals(tbs, base64Text(ok("decryptBase64PKCS1RawData", "base64EncryptedData", encrypted, "pin", PIN, "slotId", slotId)));
    }

    @Test
    void errorsAnswerTheirCodes() throws Exception {
        // correlId is echoed on success as well as on failure.
        JSONObject answer = call("getVersionInfo", "correlId", "req-7");
        assertEquals("req-7", answer.get("correlId"));

        answer = call("checkLoginValid", "pin", "000000", "idn", "A123456789", "correlId", "req-8");
        assertEquals("CKR_PIN_INCORRECT", answer.get("desc"));
        assertEquals("req-8", answer.get("correlId"));
        // A failed call still answers, with an empty rtn.
        assertEquals("", answer.get("rtn"));

        answer = call("noSuchFunction");
        // An unknown function name answers code 0x00000005.
        assertEquals("0x00000005", answer.get("code"));
        // A truncated JSON body is a bad request, 0x80000002 with desc "CKR_CHT_BAD_REQUEST", and
        // the launcher goes on reading frames.
        answer = send("{\"f\": ".getBytes(StandardCharsets.UTF_8));
        assertEquals("0x80000002", answer.get("code"));
        assertEquals("CKR_CHT_BAD_REQUEST", answer.get("desc"));

        // After all these errors the same process still answers normally.
        assertEquals("2.0.0522", ok("getVersionInfo"));
    }

    @Test
    void aRequestHandedOnInTwoPiecesIsReadWhole() throws Exception {
        // A split of 12 sends the 4-byte header and the first 8 body bytes, then the rest.
        JSONObject answer = send("{\"f\":\"getVersionInfo\",\"correlId\":\"in-pieces\"}".getBytes(StandardCharsets.UTF_8), 12);
        assertEquals("2.0.0522", answer.get("rtn"));
        assertEquals("in-pieces", answer.get("correlId"));
        // The next request still lines up, so the split frame was consumed exactly.
        assertEquals("HiCOS", ok("getTokenInfo", "slotId", slotId));
    }
}
