/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class RSAPrivateKey extends Key {

    private final BooleanAttribute sign = add(new BooleanAttribute(PKCS11Constants.CKA_SIGN));
    private final BooleanAttribute decrypt = add(new BooleanAttribute(PKCS11Constants.CKA_DECRYPT));

    public RSAPrivateKey() {
        super(PKCS11Constants.CKO_PRIVATE_KEY, PKCS11Constants.CKK_RSA);
    }

    public BooleanAttribute getSign() {
        return sign;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt;
    }
}
