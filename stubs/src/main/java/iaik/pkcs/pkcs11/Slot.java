/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11;

public class Slot {

    final Module module;
    private final long slotID;
    private boolean utf8;

    Slot(Module module, long slotID) {
        this.module = module;
        this.slotID = slotID;
    }

    public long getSlotID() {
        return slotID;
    }

    public Token getToken() {
        return new Token(this);
    }

    /** Whether the texts of the slot and its token are decoded as UTF-8. */
    public void setUtf8Encoding(boolean utf8) {
        this.utf8 = utf8;
    }

    public SlotInfo getSlotInfo() throws TokenException {
        char[] description = Native.call(() -> module.pkcs11.C_GetSlotInfo(slotID).slotDescription);
        return new SlotInfo(Native.text(description, utf8));
    }

    boolean isUtf8() {
        return utf8;
    }
}
