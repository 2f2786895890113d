/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.objects;

/** One attribute of a template: its CKA_ type and its value, null while not set. */
public class Attribute {

    private final long type;
    protected Object value;

    public Attribute(long type) {
        this.type = type;
    }

    Attribute(long type, Object value) {
        this(type);
        this.value = value;
    }

    public long getType() {
        return type;
    }

    public Object getValue() {
        return value;
    }
}
