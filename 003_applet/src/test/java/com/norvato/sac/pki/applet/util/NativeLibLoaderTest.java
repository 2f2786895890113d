/*
 * Checks that extractAndLoadLibrary overwrites a file already in NativeLibLoader.TEMP_DIR under
 * the library's name with the resource carried beside the given class. The preset text differs
 * from the resource, so the byte comparison passes only if the file was rewritten.
 */
package com.norvato.sac.pki.applet.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** libcarried.so stands beside this class as a resource, as the native libraries stand beside the applet. */
class NativeLibLoaderTest {

    @Test
    void aFileFoundUnderTheLibrarysNameIsReplacedByTheClasssCopy() throws Throwable {
        File found = new File(NativeLibLoader.TEMP_DIR, "libcarried.so");
        Files.writeString(found.toPath(), "another library");
        NativeLibLoader.extractAndLoadLibrary(NativeLibLoaderTest.class, "libcarried.so");
        try (InputStream carried = NativeLibLoaderTest.class.getResourceAsStream("libcarried.so")) {
            assertArrayEquals(carried.readAllBytes(), Files.readAllBytes(found.toPath()));
        }
    }
}
