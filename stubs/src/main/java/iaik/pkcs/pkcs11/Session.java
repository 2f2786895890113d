/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.objects.Attribute;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.objects.Storage;
import iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.Arrays;
import java.util.List;

import sun.security.pkcs11.wrapper.CK_ATTRIBUTE;
import sun.security.pkcs11.wrapper.CK_MECHANISM;
import sun.security.pkcs11.wrapper.PKCS11;

public class Session {

    /** Room for what encrypt and decrypt give back beyond their input (an RSA block at most). */
    private static final int OUTPUT_ROOM = 1024;

    private final PKCS11 pkcs11;
    private final long handle;
    private Storage searchTemplate;

    Session(PKCS11 pkcs11, long handle) {
        this.pkcs11 = pkcs11;
        this.handle = handle;
    }

    /** userType true logs the security officer in, false the normal user. */
    public void login(boolean userType, char[] pin) throws TokenException {
        Native.call(() -> {
            pkcs11.C_Login(handle, userType ? PKCS11Constants.CKU_SO : PKCS11Constants.CKU_USER, pin);
            return null;
        });
    }

    public SessionInfo getSessionInfo() throws TokenException {
        return new SessionInfo(Native.call(() -> pkcs11.C_GetSessionInfo(handle).ulDeviceError));
    }

    public void closeSession() throws TokenException {
        Native.call(() -> {
            pkcs11.C_CloseSession(handle);
            return null;
        });
    }

    public void findObjectsInit(Storage template) throws TokenException {
        List<Attribute> set = template.getSetAttributes();
        CK_ATTRIBUTE[] attributes = new CK_ATTRIBUTE[set.size()];
        for (int i = 0; i < attributes.length; i++)
            attributes[i] = new CK_ATTRIBUTE(set.get(i).getType(), set.get(i).getValue());
        Native.call(() -> {
            pkcs11.C_FindObjectsInit(handle, attributes);
            return null;
        });
        searchTemplate = template;
    }

    /** The objects found are of the template's class; a certificate comes with its value. */
    public Storage[] findObjects(int maxObjectCount) throws TokenException {
        return Native.call(() -> {
            long[] handles = pkcs11.C_FindObjects(handle, maxObjectCount);
            Storage[] found = new Storage[handles.length];
            for (int i = 0; i < handles.length; i++) {
                // Each object found is made as a new instance of the template's class, and only a
                // certificate gets a value, its CKA_VALUE. IAIK's wrapper instead reads each
                // object's class from the token and fills in its attributes.
                found[i] = searchTemplate.getClass().getConstructor().newInstance();
                found[i].setObjectHandle(handles[i]);
                if (found[i] instanceof X509PublicKeyCertificate) {
                    CK_ATTRIBUTE[] value = {new CK_ATTRIBUTE(PKCS11Constants.CKA_VALUE)};
                    pkcs11.C_GetAttributeValue(handle, handles[i], value);
                    ((X509PublicKeyCertificate) found[i]).getValue().setByteArrayValue(value[0].getByteArray());
                }
            }
            return found;
        });
    }

    public void findObjectsFinal() throws TokenException {
        Native.call(() -> {
            pkcs11.C_FindObjectsFinal(handle);
            return null;
        });
    }

    public void encryptInit(Mechanism mechanism, Key key) throws TokenException {
        Native.call(() -> {
            pkcs11.C_EncryptInit(handle, new CK_MECHANISM(mechanism.getMechanismCode()), key.getObjectHandle());
            return null;
        });
    }

    public byte[] encrypt(byte[] data) throws TokenException {
        byte[] out = new byte[data.length + OUTPUT_ROOM];
        int length = Native.call(() -> pkcs11.C_Encrypt(handle, 0, data, 0, data.length, 0, out, 0, out.length));
        return Arrays.copyOf(out, length);
    }

    public void decryptInit(Mechanism mechanism, Key key) throws TokenException {
        Native.call(() -> {
            pkcs11.C_DecryptInit(handle, new CK_MECHANISM(mechanism.getMechanismCode()), key.getObjectHandle());
            return null;
        });
    }

    public byte[] decrypt(byte[] data) throws TokenException {
        byte[] out = new byte[data.length + OUTPUT_ROOM];
        int length = Native.call(() -> pkcs11.C_Decrypt(handle, 0, data, 0, data.length, 0, out, 0, out.length));
        return Arrays.copyOf(out, length);
    }

    public void signInit(Mechanism mechanism, Key key) throws TokenException {
        Native.call(() -> {
            pkcs11.C_SignInit(handle, new CK_MECHANISM(mechanism.getMechanismCode()), key.getObjectHandle());
            return null;
        });
    }

    public byte[] sign(byte[] data) throws TokenException {
        return Native.call(() -> pkcs11.C_Sign(handle, data));
    }

    public void signUpdate(byte[] part) throws TokenException {
        Native.call(() -> {
            pkcs11.C_SignUpdate(handle, 0, part, 0, part.length);
            return null;
        });
    }

    public byte[] signFinal() throws TokenException {
        return Native.call(() -> pkcs11.C_SignFinal(handle, 0));
    }

    public void verifyInit(Mechanism mechanism, Key key) throws TokenException {
        Native.call(() -> {
            pkcs11.C_VerifyInit(handle, new CK_MECHANISM(mechanism.getMechanismCode()), key.getObjectHandle());
            return null;
        });
    }

    /** A signature that does not verify throws (CKR_SIGNATURE_INVALID). */
    public void verify(byte[] data, byte[] signature) throws TokenException {
        Native.call(() -> {
            pkcs11.C_Verify(handle, data, signature);
            return null;
        });
    }

    public void digestInit(Mechanism mechanism) throws TokenException {
        Native.call(() -> {
            pkcs11.C_DigestInit(handle, new CK_MECHANISM(mechanism.getMechanismCode()));
            return null;
        });
    }

    public byte[] digest(byte[] data) throws TokenException {
        byte[] out = new byte[OUTPUT_ROOM];
        int length = Native.call(() -> {
            pkcs11.C_DigestUpdate(handle, 0, data, 0, data.length);
            return pkcs11.C_DigestFinal(handle, out, 0, out.length);
        });
        return Arrays.copyOf(out, length);
    }
}
