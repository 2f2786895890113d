/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.objects;

public class CharArrayAttribute extends Attribute {

    public CharArrayAttribute(long type) {
        super(type);
    }

    public void setCharArrayValue(char[] value) {
        this.value = value;
    }
}
