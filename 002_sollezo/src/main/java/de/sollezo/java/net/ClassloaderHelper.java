package de.sollezo.java.net;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Adds folders and jars to the class path of the running application.
 */
public class ClassloaderHelper {

	private ClassloaderHelper() {
	}

	/**
	 * Adds the given URL to the system class loader: on Java 8 by
	 * URLClassLoader.addURL, on Java 9+ by the application class loader's
	 * appendToClassPathForInstrumentation (needs
	 * --add-opens java.base/jdk.internal.loader=ALL-UNNAMED).
	 */
	public static void addURLToSystemClassloader(URL url) throws Exception {
		ClassLoader loader = ClassLoader.getSystemClassLoader();
		if (loader instanceof URLClassLoader) {
			Method addURL = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
			addURL.setAccessible(true);
			addURL.invoke(loader, url);
		} else {
			Method append = loader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
			append.setAccessible(true);
			File file;
			try {
				file = new File(url.toURI());
			} catch (URISyntaxException ex) {
				// an unencoded "file:" URL, as the runners build for the lib jars
				file = new File(url.getPath());
			}
			append.invoke(loader, file.getPath());
		}
	}
}
