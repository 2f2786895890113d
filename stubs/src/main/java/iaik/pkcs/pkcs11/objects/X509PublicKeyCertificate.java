/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class X509PublicKeyCertificate extends Storage {

    private final ByteArrayAttribute value = new ByteArrayAttribute(PKCS11Constants.CKA_VALUE);

    public X509PublicKeyCertificate() {
        super(PKCS11Constants.CKO_CERTIFICATE);
        add(new Attribute(PKCS11Constants.CKA_CERTIFICATE_TYPE, PKCS11Constants.CKC_X_509));
    }

    /** The certificate's DER encoding, read when a search finds it. */
    public ByteArrayAttribute getValue() {
        return value;
    }
}
