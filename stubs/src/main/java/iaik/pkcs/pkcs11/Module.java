/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11;

import java.lang.reflect.Method;

import sun.security.pkcs11.wrapper.PKCS11;

/**
 * A PKCS#11 module. The JDK keeps one glue object per module path and starts it only when it
 * first makes it, so this asks for it unstarted and calls C_Initialize itself: a module that
 * was finalized starts again.
 */
public class Module {

    final PKCS11 pkcs11;
    private boolean initialized;

    private Module(PKCS11 pkcs11) {
        this.pkcs11 = pkcs11;
    }

    /**
     * The wrapper path is not needed: the JDK holds the JNI glue. A bare module name is found on
     * LD_LIBRARY_PATH.
     */
    public static Module getInstance(String pkcs11ModuleName, String pkcs11WrapperPath) throws TokenException {
        return new Module(Native.call(() -> PKCS11.getInstance(pkcs11ModuleName, "C_GetFunctionList", null, true)));
    }

    public void initialize(Object initArgs) throws TokenException {
        Native.call(() -> {
            Method initialize = PKCS11.class.getDeclaredMethod("C_Initialize", Object.class);
            initialize.setAccessible(true);
            return initialize.invoke(pkcs11, initArgs);
        });
        initialized = true;
    }

    /** C_Finalize, once for each initialize, so a garbage-collected Module finalizes nothing. */
    @Override
    public void finalize() throws TokenException {
        if (initialized) {
            initialized = false;
            Native.call(() -> {
                pkcs11.C_Finalize(null);
                return null;
            });
        }
    }

    public Slot[] getSlotList(boolean tokenPresent) throws TokenException {
        long[] ids = Native.call(() -> pkcs11.C_GetSlotList(tokenPresent));
        Slot[] slots = new Slot[ids.length];
        for (int i = 0; i < ids.length; i++)
            slots[i] = new Slot(this, ids[i]);
        return slots;
    }
}
