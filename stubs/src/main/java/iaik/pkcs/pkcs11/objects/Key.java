/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Key extends Storage {

    protected Key(long objectClass, long keyType) {
        super(objectClass);
        add(new Attribute(PKCS11Constants.CKA_KEY_TYPE, keyType));
    }
}
