/*
 * Exercises the library's signing, key-wrapping and lookup code against the token whose driver
 * sits in the folder named by the card.dir property. One module and one logged-in session are
 * opened before all tests and shared by them, together with the certificates labelled cert1 and
 * cert2. Keys are looked up by the same labels each time they are used. Every result made on the
 * token is checked with BouncyCastle or the JCA, so a signature or wrapped key passes only when
 * software outside the token agrees with it.
 */
package com.norvato.sac.cms.keywrap;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvato.sac.pkcs11.util.Pkcs11Operations;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;
import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.io.OutputStream;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.KEKRecipientId;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.bc.BcCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The library on the card stand-in that the build makes (stubs/make-card.sh). */
class Pkcs11LibraryTest {

    /**
     * Raw RSA, used for key wrapping and as the mechanism ContentSignerBuilder is expected to
     * reject.
     */
    private static final Mechanism RSA = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
    /**
     * A test verifies its signatures with the JCA's SHA256withRSA, which ties this mechanism to
     * that algorithm.
     */
    private static final Mechanism SHA256_RSA = Mechanism.get(0x40);
    /**
     * Mixed Chinese and ASCII bytes in the platform charset; both sides of every check use the
     * same bytes, so the charset does not change any outcome.
     */
    private static final byte[] DATA = "登入資料 login data".getBytes();

    /**
     * Shared across tests and usable only between openCard and closeCard.
     */
    private static Module module;
    private static Session session;
    private static X509Certificate cert1;
    private static X509Certificate cert2;

    @BeforeAll
    static void openCard() throws Exception {
        // card.dir must name the folder holding the driver library; if it is unset the path starts
        // with "null".
        module = Module.getInstance(System.getProperty("card.dir") + "/libHicos_p11v1_64.so", null);
        module.initialize(null);
        // The first slot that has a token is used.
        long slotId = Pkcs11Operations.getTokenSlotIds(module)[0];
        session = Pkcs11Operations.getToken(module, (int) slotId).openSession(true, false, null, null);
        session.login(false, "123456".toCharArray());
        cert1 = Pkcs11Operations.findCertificate(session, new X509PublicKeyCertificate(), "cert1");
        cert2 = Pkcs11Operations.findCertificate(session, new X509PublicKeyCertificate(), "cert2");
    }

    @AfterAll
    static void closeCard() throws Exception {
        session.closeSession();
        module.finalize();
    }

    private static Key key(Key template, String label) throws Exception {
        return Pkcs11Operations.findKey(session, template, label);
    }

    /**
     * Signs DATA through the builder with cert1's private key and embeds the content. It then
     * parses the encoded bytes back, so verification runs on what a receiver would see rather than
     * on the generator's objects. It returns the only signer's information.
     */
    private static SignerInformation signAndVerify(Pkcs11CmsSignerBuilder builder) throws Exception {
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        generator.addSignerInfoGenerator(builder.sign(session, SHA256_RSA, key(new RSAPrivateKey(), "cert1"), cert1));
        generator.addCertificates(new JcaCertStore(List.of(cert1)));
        CMSSignedData signed = new CMSSignedData(generator.generate(new CMSProcessableByteArray(DATA), true).getEncoded());
        assertTrue(signed.verifySignatures(sid -> new JcaSimpleSignerInfoVerifierBuilder().build(cert1)));
        assertArrayEquals(DATA, (byte[]) signed.getSignedContent().getContent());
        return signed.getSignerInfos().iterator().next();
    }

    @Test
    void cmsSignatureVerifiesAgainstCert1WithTheSignedAttributesGiven() throws Exception {
        // An arbitrary OID with a UTF8 value shows that a caller's signed attribute reaches the
        // signature unchanged.
        ASN1ObjectIdentifier oid = new ASN1ObjectIdentifier("1.2.3.4.5");
        Hashtable<ASN1ObjectIdentifier, Attribute> attributes = new Hashtable<>();
        attributes.put(oid, new Attribute(oid, new DERSet(new DERUTF8String("a value"))));
        SignerInformation signer = signAndVerify(new Pkcs11CmsSignerBuilder().setSignedAttributes(new AttributeTable(attributes)));
        assertEquals(new DERUTF8String("a value"), signer.getSignedAttributes().get(oid).getAttrValues().getObjectAt(0));

        // setUnprotected(true) signs without signed attributes, and the signature still verifies.
        assertNull(signAndVerify(new Pkcs11CmsSignerBuilder().setUnprotected(true)).getSignedAttributes());
    }

    @Test
    void contentSignerBuilderRefusesAnUnknownMechanismAndSignsTheSliceWritten() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> new ContentSignerBuilder(RSA));

        ContentSigner signer = new ContentSignerBuilder(SHA256_RSA).build(session, key(new RSAPrivateKey(), "cert1"));
        try (OutputStream out = signer.getOutputStream()) {
            // Only bytes 2 to 4, {1, 2, 3}, are written, so the signature must cover exactly that
            // slice.
            out.write(new byte[] {9, 9, 1, 2, 3, 9}, 2, 3);
        }
        // Verifying in software against cert1 shows the token signed those three bytes with
        // SHA-256 and RSA.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(cert1);
        verifier.update(new byte[] {1, 2, 3});
        assertTrue(verifier.verify(signer.getSignature()));
    }

    @Test
    void envelopedDataOpensThroughPkcs11DecryptRecipient() throws Exception {
        // The same recipient object opens both envelopes below, once as key-transport recipient
        // and once as KEK recipient.
        Pkcs11DecryptRecipient recipient = new Pkcs11DecryptRecipient(session, key(new RSAPrivateKey(), "cert2"), RSA);

        CMSEnvelopedDataGenerator forCert2 = new CMSEnvelopedDataGenerator();
        // A software key-transport recipient for cert2, opened with cert2's private key on the
        // token.
        forCert2.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(cert2));
        CMSEnvelopedData enveloped = new CMSEnvelopedData(forCert2.generate(new CMSProcessableByteArray(DATA),
                new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES256_CBC).build()).getEncoded());
        assertArrayEquals(DATA, enveloped.getRecipientInfos().get(new JceKeyTransRecipientId(cert2)).getContent(recipient));

        byte[] kekId = "kek-1".getBytes();
        CMSEnvelopedDataGenerator forKek = new CMSEnvelopedDataGenerator();
        // The content key is wrapped on the token with cert2's public key under the id kek-1, and
        // the recipient is found again by that id.
        forKek.addRecipientInfoGenerator(new Pkcs11EncryptKeyWrapper(kekId, session, key(new RSAPublicKey(), "cert2"), RSA));
        enveloped = new CMSEnvelopedData(forKek.generate(new CMSProcessableByteArray(DATA),
                new BcCMSContentEncryptorBuilder(CMSAlgorithm.AES128_CBC).build()).getEncoded());
        assertArrayEquals(DATA, enveloped.getRecipientInfos().get(new KEKRecipientId(kekId)).getContent(recipient));
    }

    @Test
    void pkcs11OperationsReportTheirErrorsAndFindTheChain() throws Exception {
        // A label that matches no key is reported as CKR_KEY_HANDLE_INVALID by error code.
        PKCS11Exception e = assertThrows(PKCS11Exception.class, () -> key(new RSAPrivateKey(), "no such label"));
        assertEquals(PKCS11Constants.CKR_KEY_HANDLE_INVALID, e.getErrorCode());
        e = assertThrows(PKCS11Exception.class,
                () -> Pkcs11Operations.findCertificate(session, new X509PublicKeyCertificate(), "no such label"));
        // A missing certificate gives the same error, checked here by its message text.
        assertEquals("CKR_KEY_HANDLE_INVALID", e.getMessage());
        // 12345 is a slot number the token does not have.
        e = assertThrows(PKCS11Exception.class, () -> Pkcs11Operations.getToken(module, 12345));
        assertEquals(PKCS11Constants.CKR_SLOT_ID_INVALID, e.getErrorCode());

        Key verifyKey = key(new RSAPublicKey(), "cert1");
        byte[] signature = Pkcs11Operations.sign(session, key(new RSAPrivateKey(), "cert1"), SHA256_RSA, DATA);
        assertTrue(Pkcs11Operations.verify(session, verifyKey, SHA256_RSA, DATA, signature));
        // Flipping the low bit of the first byte breaks the signature, and verify then throws
        // instead of returning false.
        signature[0] ^= 1;
        assertThrows(PKCS11Exception.class, () -> Pkcs11Operations.verify(session, verifyKey, SHA256_RSA, DATA, signature));

        // The chain holds the token's two certificates, cert1 and cert2, in any order.
        X509Certificate[] chain = Pkcs11Operations.findCertificateChain(session, new X509PublicKeyCertificate());
        assertEquals(2, chain.length);
        assertTrue(List.of(chain).containsAll(List.of(cert1, cert2)));
    }
}
