/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11;

public class SessionInfo {

    private final long deviceError;

    SessionInfo(long deviceError) {
        this.deviceError = deviceError;
    }

    public long getDeviceError() {
        return deviceError;
    }
}
