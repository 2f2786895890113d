package com.norvato.sac.pki.applet.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Extracts a native library from class resources into the temp directory and
 * adds that directory to the library search path.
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
		if (!dataFile.exists()) {
			FileOutputStream output = null;
			try {
				InputStream input = base.getResourceAsStream(dllName);
				output = new FileOutputStream(dataFile);
				byte[] buf = new byte[256];
				int rd;
				while ((rd = input.read(buf)) > 0) {
					output.write(buf, 0, rd);
				}
			} finally {
				try {
					if (output != null) {
						output.close();
					}
				} catch (IOException ignored) {
				}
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
