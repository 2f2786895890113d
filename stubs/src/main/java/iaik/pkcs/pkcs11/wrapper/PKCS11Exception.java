/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.wrapper;

import iaik.pkcs.pkcs11.TokenException;

/** An error code of the PKCS#11 module; the message is its CKR_ name. */
public class PKCS11Exception extends TokenException {

    private static final long serialVersionUID = 1L;

    private final long errorCode;

    public PKCS11Exception(long errorCode) {
        super(new sun.security.pkcs11.wrapper.PKCS11Exception(errorCode, null).getMessage());
        this.errorCode = errorCode;
    }

    public long getErrorCode() {
        return errorCode;
    }
}
