/*
 * Stand-in for the IAIK PKCS#11 Wrapper, which no registry here serves: the members the parts
 * call, doing the work through the JDK's own PKCS#11 glue (sun.security.pkcs11.wrapper).
 */
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;

import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;

/** Calls into the JDK's glue; each error of the module reaches the callers as PKCS11Exception. */
final class Native {

    interface Call<T> {
        T run() throws Exception;
    }

    static <T> T call(Call<T> call) throws TokenException {
        try {
            return call.run();
        } catch (InvocationTargetException e) {
            throw convert(e.getCause());
        } catch (Exception e) {
            throw convert(e);
        }
    }

    private static TokenException convert(Throwable e) {
        if (e instanceof sun.security.pkcs11.wrapper.PKCS11Exception)
            return new PKCS11Exception(((sun.security.pkcs11.wrapper.PKCS11Exception) e).getErrorCode());
        if (e instanceof TokenException)
            return (TokenException) e;
        TokenException t = new TokenException(String.valueOf(e));
        t.initCause(e);
        return t;
    }

    /** A blank-padded PKCS#11 text field; the glue hands its bytes on one char each. */
    static String text(char[] field, boolean utf8) {
        if (!utf8)
            return new String(field).trim();
        byte[] bytes = new byte[field.length];
        for (int i = 0; i < field.length; i++)
            bytes[i] = (byte) field[i];
        return new String(bytes, StandardCharsets.UTF_8).trim();
    }

    private Native() {
    }
}
