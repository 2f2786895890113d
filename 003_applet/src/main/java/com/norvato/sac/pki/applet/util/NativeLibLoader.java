package com.norvato.sac.pki.applet.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Extracts a native library from class resources into the temp directory and
 * adds that directory to the library search path. A file already there under the
 * library's name is kept only when it is the user's own and holds the same bytes;
 * without a resource, the file found there is used as it is.
 */
public class NativeLibLoader {

	public static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
	public static final String WRAPPER_DLL_NAME = "PKCS11Wrapper.dll";
	public static final String WRAPPER_DLL_NAME_64 = "PKCS11Wrapper64.dll";

	/**
	 * 
	 * @param base
	 *            class to retrieve dll
	 * @param dllName
	 *            name of dll
	 * @throws Throwable
	 *             on exception
	 */
	public static void extractAndLoadLibrary(Class<?> base, String dllName)
			throws Throwable {
		File dataFile = new File(TEMP_DIR, dllName);
		InputStream input = base.getResourceAsStream(dllName);
		if (input != null) {
			/* written beside the library's name first, then moved there in one step */
			Path part = Files.createTempFile(Paths.get(TEMP_DIR), dllName, null);
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(part.toFile());
				byte[] buf = new byte[256];
				int rd;
				while ((rd = input.read(buf)) > 0) {
					output.write(buf, 0, rd);
				}
				output.close();
				Path found = dataFile.toPath();
				if (!dataFile.exists() || Files.mismatch(part, found) != -1
						|| !Files.getOwner(found, LinkOption.NOFOLLOW_LINKS).equals(Files.getOwner(part))) {
					Files.move(part, found, StandardCopyOption.REPLACE_EXISTING,
							StandardCopyOption.ATOMIC_MOVE);
				}
			} finally {
				input.close();
				try {
					if (output != null) {
						output.close();
					}
				} catch (IOException ignored) {
				}
				Files.deleteIfExists(part);
			}

		}
		addLibraryPath(dataFile);
	}

	private static void addLibraryPath(File path) throws IllegalAccessException,
			IllegalArgumentException, NoSuchFieldException, SecurityException {
		Field f;
		try {
			f = ClassLoader.class.getDeclaredField("usr_paths");
		} catch (NoSuchFieldException e) {
			// Java 9 and later hide the field; both libraries are opened by absolute path
			return;
		}
		f.setAccessible(true);
		String[] paths = (String[]) f.get(null);
		String[] newPaths = new String[paths.length + 1];
		System.arraycopy(paths, 0, newPaths, 0, paths.length);
		newPaths[paths.length] = TEMP_DIR;
		f.set(null, newPaths);
	}
}
