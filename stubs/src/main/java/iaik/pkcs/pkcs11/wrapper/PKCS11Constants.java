/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.wrapper;

public interface PKCS11Constants {

    long CKR_SLOT_ID_INVALID = 0x00000003L;
    long CKR_KEY_HANDLE_INVALID = 0x00000060L;
    long CKR_TOKEN_NOT_PRESENT = 0x000000E0L;

    long CKM_RSA_PKCS = 0x00000001L;
    long CKM_SHA1_RSA_PKCS = 0x00000006L;
    long CKM_SHA256_RSA_PKCS = 0x00000040L;
    long CKM_SHA512_RSA_PKCS = 0x00000042L;

    long CKO_CERTIFICATE = 0x00000001L;
    long CKO_PUBLIC_KEY = 0x00000002L;
    long CKO_PRIVATE_KEY = 0x00000003L;
    long CKK_RSA = 0x00000000L;
    long CKC_X_509 = 0x00000000L;
    long CKU_SO = 0L;
    long CKU_USER = 1L;
    long CKF_RW_SESSION = 0x00000002L;
    long CKF_SERIAL_SESSION = 0x00000004L;

    long CKA_CLASS = 0x00000000L;
    long CKA_TOKEN = 0x00000001L;
    long CKA_LABEL = 0x00000003L;
    long CKA_VALUE = 0x00000011L;
    long CKA_CERTIFICATE_TYPE = 0x00000080L;
    long CKA_KEY_TYPE = 0x00000100L;
    long CKA_ENCRYPT = 0x00000104L;
    long CKA_DECRYPT = 0x00000105L;
    long CKA_SIGN = 0x00000108L;
    long CKA_VERIFY = 0x0000010AL;
}
