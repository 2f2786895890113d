/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * An object on the token, or a template to search for one: the attributes set on it are the
 * search criteria. An object found by a search has its handle set.
 */
public class Storage {

    private final List<Attribute> attributes = new ArrayList<>();
    private final BooleanAttribute token = add(new BooleanAttribute(PKCS11Constants.CKA_TOKEN));
    private final CharArrayAttribute label = add(new CharArrayAttribute(PKCS11Constants.CKA_LABEL));
    private long objectHandle = -1;

    protected Storage(long objectClass) {
        add(new Attribute(PKCS11Constants.CKA_CLASS, objectClass));
    }

    protected <A extends Attribute> A add(A attribute) {
        attributes.add(attribute);
        return attribute;
    }

    /** The attributes that are set, the search criteria of a template. */
    public List<Attribute> getSetAttributes() {
        List<Attribute> set = new ArrayList<>();
        for (Attribute attribute : attributes)
            if (attribute.getValue() != null)
                set.add(attribute);
        return set;
    }

    public long getObjectHandle() {
        return objectHandle;
    }

    public void setObjectHandle(long objectHandle) {
        this.objectHandle = objectHandle;
    }

    public BooleanAttribute getToken() {
        return token;
    }

    public CharArrayAttribute getLabel() {
        return label;
    }
}
