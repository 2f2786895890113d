/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11;

public class TokenInfo {

    private final String label;
    private final String serialNumber;

    TokenInfo(String label, String serialNumber) {
        this.label = label;
        this.serialNumber = serialNumber;
    }

    public String getLabel() {
        return label;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
}
