/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

public class Token {

    private final Slot slot;

    Token(Slot slot) {
        this.slot = slot;
    }

    public Slot getSlot() {
        return slot;
    }

    public TokenInfo getTokenInfo() throws TokenException {
        return Native.call(() -> {
            sun.security.pkcs11.wrapper.CK_TOKEN_INFO info = slot.module.pkcs11.C_GetTokenInfo(slot.getSlotID());
            return new TokenInfo(Native.text(info.label, slot.isUtf8()), Native.text(info.serialNumber, slot.isUtf8()));
        });
    }

    /** application and notify are not used: the parts pass null. */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
            throws TokenException {
        long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0)
                | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0);
        return new Session(slot.module.pkcs11,
                Native.call(() -> slot.module.pkcs11.C_OpenSession(slot.getSlotID(), flags, null, null)));
    }
}
