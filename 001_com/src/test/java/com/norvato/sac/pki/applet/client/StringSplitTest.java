package com.norvato.sac.pki.applet.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * org.bouncycastle.util.a shares its package with the signed BouncyCastle jar, which a class loader
 * refuses to mix with unsigned classes, so it is loaded here by a loader of its own.
 */
class StringSplitTest {

    @Test
    void splitKeepsEmptyTokensAtTheStartAndBetweenSeparators() throws Exception {
        try (URLClassLoader own = new URLClassLoader(new URL[] {Paths.get("target", "classes").toUri().toURL()}, null)) {
            Object tokens = own.loadClass("org.bouncycastle.util.a").getMethod("a", String.class, char.class)
                    .invoke(null, ",a,,b", ',');
            assertArrayEquals(new String[] {"", "a", "", "b"}, (String[]) tokens);
        }
    }
}
