/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.objects;

public class BooleanAttribute extends Attribute {

    public BooleanAttribute(long type) {
        super(type);
    }

    public void setBooleanValue(Boolean value) {
        this.value = value;
    }
}
