/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RSAPublicKey extends Key {

    private final BooleanAttribute verify = add(new BooleanAttribute(PKCS11Constants.CKA_VERIFY));
    private final BooleanAttribute encrypt = add(new BooleanAttribute(PKCS11Constants.CKA_ENCRYPT));

    public RSAPublicKey() {
        super(PKCS11Constants.CKO_PUBLIC_KEY, PKCS11Constants.CKK_RSA);
    }

    public BooleanAttribute getVerify() {
        return verify;
    }

    public BooleanAttribute getEncrypt() {
        return encrypt;
    }
}
