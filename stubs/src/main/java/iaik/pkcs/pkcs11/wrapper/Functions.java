/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.wrapper;

public class Functions {

    /** The value as 8 upper-case hex digits. */
    public static String toFullHexString(int value) {
        return sun.security.pkcs11.wrapper.Functions.toFullHexString(value);
    }
}
