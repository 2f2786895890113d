/*
 * Stand-in for the JDK's Windows-only SunMSCAPI provider: it offers the KeyStore type
 * Windows-ROOT, kept in a keystore file on this machine instead of the Windows root store.
 * Registered at JVM start by stubs/windows-root.security, never by project code.
 */
package stubs.mscapi;

import java.security.Provider;

public final class SunMSCAPI extends Provider {

    private static final long serialVersionUID = 1L;

    public SunMSCAPI() {
        super("SunMSCAPI", "1.0", "Stand-in for the Windows root certificate store");
        putService(new Service(this, "KeyStore", "Windows-ROOT", WindowsRootKeyStore.class.getName(), null, null));
    }
}
