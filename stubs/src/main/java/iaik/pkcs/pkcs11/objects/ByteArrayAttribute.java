/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.objects;

public class ByteArrayAttribute extends Attribute {

    public ByteArrayAttribute(long type) {
        super(type);
    }

    public void setByteArrayValue(byte[] value) {
        this.value = value;
    }

    public byte[] getByteArrayValue() {
        return (byte[]) value;
    }
}
