package eldevan.connector;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads a connector implementation from the separate jars of its application type: the entries
 * (jars or class directories) of the system property connector.classpath.TYPE, else the jars in
 * the directory lib/TYPE. One loader per application type. A class asks the system loader first,
 * then the jars, unless a loading option for its name says otherwise.
 */
public class CustomClassLoader extends URLClassLoader {

	public enum LoadingOptions { LOAD_FROM_SYSTEM, LOAD_FROM_JARS }

	private static Log log = LogFactory.getLog(CustomClassLoader.class);

	private static final Map<String, CustomClassLoader> LOADERS = new HashMap<String, CustomClassLoader>();

	private final String appType;
	private final boolean trace;
	private final Map<String, LoadingOptions> options = new HashMap<String, LoadingOptions>();

	private CustomClassLoader(String appType, boolean trace) {
		super(new URL[] {}, CustomClassLoader.class.getClassLoader());
		this.appType = appType;
		this.trace = trace;
	}

	public static synchronized CustomClassLoader getInstance(String appType, boolean trace) {
		CustomClassLoader loader = LOADERS.get(appType);
		if (loader == null) {
			loader = new CustomClassLoader(appType, trace);
			LOADERS.put(appType, loader);
		}
		return loader;
	}

	public void setCustomloadingOption(String className, LoadingOptions option) {
		options.put(className, option);
	}

	public void setClassPath() throws MalformedURLException {
		String path = System.getProperty("connector.classpath." + appType);
		File[] entries;
		if (path != null) {
			String[] parts = path.split(File.pathSeparator);
			entries = new File[parts.length];
			for (int i = 0; i < parts.length; i++)
				entries[i] = new File(parts[i]);
		} else {
			entries = new File("lib", appType).listFiles((dir, name) -> name.endsWith(".jar"));
		}
		for (File f : entries == null ? new File[0] : entries) {
			if (trace)
				log.trace("class path of " + appType + ": " + f);
			addURL(f.toURI().toURL());
		}
	}

	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		LoadingOptions option = options.get(name);
		if (trace)
			log.trace("loading " + name + (option != null ? " (" + option + ")" : ""));
		if (option == LoadingOptions.LOAD_FROM_SYSTEM)
			return getSystemClassLoader().loadClass(name);
		if (option == LoadingOptions.LOAD_FROM_JARS) {
			Class<?> c = findLoadedClass(name);
			if (c == null) {
				try {
					c = findClass(name);
				} catch (ClassNotFoundException e) {
					return super.loadClass(name, resolve);
				}
			}
			if (resolve)
				resolveClass(c);
			return c;
		}
		return super.loadClass(name, resolve);
	}
}
