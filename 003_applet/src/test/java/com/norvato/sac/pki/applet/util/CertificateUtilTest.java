/*
 * Tests the readers that CertificateUtil offers: the issuer name tells which authority issued a
 * certificate, and the subject directory attributes give the owner's numbers. Every certificate is
 * built fresh by the certificate helper, with a chosen issuer and optional attributes.
 */
package com.norvato.sac.pki.applet.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;

/** The readers behind the MOICA and MOEACA branches of Pkcs11TokenUtil.verifyCertificateOwner. */
class CertificateUtilTest {

    /**
     * Issuer DN as given and attribute pairs as alternating OID and text. The certificate is
     * signed with its own new RSA key, so no authority key is needed. An odd count of oidAndText
     * fails at oidAndText[i + 1].
     */
    private static X509Certificate certificate(String issuer, String... oidAndText) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // Serial 10, valid from now for 86,400,000 ms, which is one day, so the readers never meet
        // an expired certificate.
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.TEN,
                new Date(), new Date(System.currentTimeMillis() + 86_400_000L), new X500Name("C=TW,CN=Test"), keys.getPublic());
        // With no pairs no extension is added, which is how the last assertion gets a certificate
        // without subject directory attributes.
        if (oidAndText.length > 0) {
            ASN1EncodableVector attributes = new ASN1EncodableVector();
            // Each pair becomes SEQUENCE { OID, SET { PrintableString } }, e.g.
            // ("2.16.886.1.100.2.51", "6789") gives one attribute whose single value is "6789".
            for (int i = 0; i < oidAndText.length; i += 2)
                attributes.add(new DERSequence(new org.bouncycastle.asn1.ASN1Encodable[] {
                        new ASN1ObjectIdentifier(oidAndText[i]), new DERSet(new DERPrintableString(oidAndText[i + 1]))}));
            // Added as non-critical, so certificate parsing never rejects it as an unknown
            // critical extension.
            builder.addExtension(Extension.subjectDirectoryAttributes, false, new DERSequence(attributes));
        }
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    @Test
    void issuerNamesTellTheCertificationAuthority() throws Exception {
        // Only the OU differs between the first two issuers; an issuer with neither OU gives
        // "UNKNOWN" rather than null.
        assertEquals("MOICA", CertificateUtil.getIssuerName(certificate("C=TW,O=行政院,OU=內政部憑證管理中心")));
        assertEquals("MOEACA", CertificateUtil.getIssuerName(certificate("C=TW,O=行政院,OU=工商憑證管理中心")));
        assertEquals("UNKNOWN", CertificateUtil.getIssuerName(certificate("C=TW,O=Other")));
    }

    @Test
    void subjectDirectoryAttributesGiveTheOwnersNumbers() throws Exception {
        X509Certificate person = certificate("C=TW,O=行政院,OU=內政部憑證管理中心", "2.16.886.1.100.2.51", "6789");
        assertEquals("6789", CertificateUtil.getCertExtensionText2_51(person));
        // The person certificate carries 2.51 only, so the 2.101 reader finds no matching
        // attribute and returns null.
        assertNull(CertificateUtil.getCertExtensionText2_101(person));

        X509Certificate company = certificate("C=TW,O=行政院,OU=工商憑證管理中心",
                "2.16.886.1.100.2.51", "1111", "2.16.886.1.100.2.101", "24536806");
        assertEquals("24536806", CertificateUtil.getCertExtensionText2_101(company));
        assertEquals("1111", CertificateUtil.getCertExtensionText2_51(company));

        // A certificate with no such extension at all also gives null, not an exception.
        assertNull(CertificateUtil.getCertExtensionText2_51(certificate("C=TW,O=Other")));
    }
}
