/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11;

public class Mechanism {

    private final long mechanismCode;

    private Mechanism(long mechanismCode) {
        this.mechanismCode = mechanismCode;
    }

    public static Mechanism get(long mechanismCode) {
        return new Mechanism(mechanismCode);
    }

    public long getMechanismCode() {
        return mechanismCode;
    }

    public String getName() {
        return sun.security.pkcs11.wrapper.Functions.getMechanismName(mechanismCode);
    }
}
