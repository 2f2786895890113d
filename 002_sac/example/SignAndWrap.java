/*
 * Runs a PKCS#11 token through the library end to end. It opens the first slot holding a token and
 * logs in, signs a text into CMS signed data with Pkcs11CmsSignerBuilder and verifies it with
 * BouncyCastle. It then wraps a random content key with an RSA public key on the token and unwraps
 * it with the matching private key. Every step uses the one logged-in session, which main closes
 * before finalizing the module. The three arguments are the card folder, the PIN and the text.
 */
import com.norvato.sac.cms.keywrap.Pkcs11CmsSignerBuilder;
import com.norvato.sac.cms.keywrap.Pkcs11DecryptRecipient;
import com.norvato.sac.cms.keywrap.Pkcs11EncryptKeyWrapper;
import com.norvato.sac.pkcs11.util.Pkcs11Operations;

import iaik.pkcs.pkcs11.Mechanism;
import iaik.pkcs.pkcs11.Module;
import iaik.pkcs.pkcs11.Session;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.cms.KEKRecipientInfo;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.GenericKey;
import org.bouncycastle.util.encoders.Hex;

/**
 * Example of the library on the card stand-in (stubs/make-card.sh): signs a text with
 * Pkcs11CmsSignerBuilder and checks the signature with BouncyCastle, then wraps a content key
 * with cert2's public key and unwraps it with cert2's private key.
 * Arguments: the card folder, the PIN, the text.
 */
public class SignAndWrap {

    public static void main(String[] args) throws Exception {
        // The driver library is loaded from the card folder given as the first argument.
        Module module = Module.getInstance(args[0] + "/libHicos_p11v1_64.so", null);
        module.initialize(null);
        long slotId = Pkcs11Operations.getTokenSlotIds(module)[0];
        // A serial, read-only session on the first slot that has a token; login(false, ...) then
        // logs in as the normal user.
        Session session = Pkcs11Operations.getToken(module, (int) slotId).openSession(true, false, null, null);
        session.login(false, args[1].toCharArray());

        X509Certificate cert1 = Pkcs11Operations.findCertificate(session, new X509PublicKeyCertificate(), "cert1");
        Key signKey = Pkcs11Operations.findKey(session, new RSAPrivateKey(), "cert1");
        CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
        // The signer info uses the private key labelled cert1 with the SHA-1 RSA mechanism, so the
        // token both hashes and signs.
        generator.addSignerInfoGenerator(new Pkcs11CmsSignerBuilder().sign(session,
                Mechanism.get(PKCS11Constants.CKM_SHA1_RSA_PKCS), signKey, cert1));
        generator.addCertificates(new JcaCertStore(List.of(cert1)));
        // Passing true puts the text inside the signed data, which is why getSignedContent can
        // print it back.
        CMSSignedData signed = generator.generate(new CMSProcessableByteArray(args[2].getBytes(StandardCharsets.UTF_8)), true);
        System.out.println("signed by: " + cert1.getSubjectX500Principal());
        System.out.println("signature verified: "
                + signed.verifySignatures(sid -> new JcaSimpleSignerInfoVerifierBuilder().build(cert1)));
        System.out.println("signed content: " + new String((byte[]) signed.getSignedContent().getContent(), StandardCharsets.UTF_8));

        // A random 16-byte content key to wrap.
        byte[] contentKey = new byte[16];
        new SecureRandom().nextBytes(contentKey);
        Key wrapKey = Pkcs11Operations.findKey(session, new RSAPublicKey(), "cert2");
        Key unwrapKey = Pkcs11Operations.findKey(session, new RSAPrivateKey(), "cert2");
        Mechanism rsa = Mechanism.get(PKCS11Constants.CKM_RSA_PKCS);
        // getInfo returns a RecipientInfo of the KEK kind, which is parsed back here so its
        // encrypted key octets can be read; "kek-1" is only the key identifier.
        KEKRecipientInfo recipient = KEKRecipientInfo.getInstance(new Pkcs11EncryptKeyWrapper("kek-1".getBytes(), session, wrapKey, rsa)
                .generate(new GenericKey(contentKey)).getInfo());
        // Unwraps with the private key of the same pair, so the bytes should equal contentKey.
        byte[] unwrapped = new Pkcs11DecryptRecipient(session, unwrapKey, rsa).decryptKey(recipient.getEncryptedKey().getOctets());
        System.out.println("content key:   " + Hex.toHexString(contentKey));
        // Only the first 32 hex digits (16 bytes) are printed, because the RSA result is as long
        // as the key's modulus.
        System.out.println("wrapped key:   " + Hex.toHexString(recipient.getEncryptedKey().getOctets()).substring(0, 32) + "...");
        System.out.println("unwrapped key: " + Hex.toHexString(unwrapped));
        System.out.println("unwrapped equals wrapped: " + Arrays.equals(contentKey, unwrapped));

        session.closeSession();
        module.finalize();
    }
}
