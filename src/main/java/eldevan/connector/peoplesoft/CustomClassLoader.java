package eldevan.connector.peoplesoft;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

import eldevan.Log;

/*
 * URL class loader which holds the list of class loader jar and
 * will be loaded whenever a class is instantiated.
 */
public class CustomClassLoader extends URLClassLoader {
	/*
	 * HashMap to cache the classes loaded from the added jars
	 */
	private HashMap<String, Class<?>> classes = new HashMap<String, Class<?>>();

	/*
	 * ref to system class loader
	 */
	private ClassLoader _system;

	/*
	 * Log variable to log the messages
	 */
	private Log log;

	File[] jarList = null;

	/**
	 * Creates the class loader without a parent and adds the given
	 * jar files to its search path.
	 */
	public CustomClassLoader(File[] url) {

		// With a null parent, the only delegation is the explicit findSystemClass and _system
		// calls below. The jars are added in init, not passed here.
		super(new URL[] {}, null);
		this.jarList = url;
		_system = getSystemClassLoader();
		init();

	}

	public void setLog(Log log) {
		this.log = log;
	}

	/**
	 * Adds the URL of each jar in the jar list to the search path of
	 * this class loader, so their classes can be loaded later when
	 * instantiated.
	 */
	public void init() {
		try {
			for (int i = 0; i < jarList.length; i++)
				super.addURL(jarList[i].toURL());
		} catch (Exception e) {
			log.trace("Exception in the init method ", e);
		}

	}

	/**
	 * Loads the class from the cache, then from the system class loader,
	 * and finally from the added jars. Only classes found in the added
	 * jars are cached, to avoid loading them again and again.
	 */
	@Override
	protected synchronized Class<?> loadClass(String name, boolean resolve)
			throws ClassNotFoundException {

		// setLog must be called before any class is loaded, because log is used without a null
		// check.
		if (log.isTraceEnabled())
			log.trace("in load class method... ");
		Class clazz = null;
		clazz = classes.get(name);

		if (null != clazz) {
			if (log.isTraceEnabled())
				log.trace("in load class from cache " + name);
			return clazz;
		}
		try {
			// findSystemClass throws rather than returning null when a class is missing, so the
			// catch leads on to the added jars. A class on the system path always wins over a copy
			// in the jars.
			clazz = findSystemClass(name);
			if (null != clazz) {
				if (log.isTraceEnabled())
					log.trace("loading from system classloader...." + name);
				return clazz;
			}
		} catch (Exception e) {
			if (log.isTraceEnabled())
				log.trace("exception found " + e.getMessage());
		}

		if (clazz == null)
			try {
				if (log.isTraceEnabled())
					log.trace("loading from  customclassloader " + name);

				clazz = findClass(name);

				// Only jar-loaded classes are cached. findClass throws instead of returning null,
				// so no null entry is ever stored.
				classes.put(name, clazz);
			} catch (ClassNotFoundException ex) {
				if (log.isTraceEnabled())
					log.trace("class not found " + name);
				throw ex;
			}

		if (resolve) {
			resolveClass(clazz);
		}

		return clazz;
	}

	/*
	 * Gets the required resource on the classpath.
	 */
	@Override
	public final URL getResource(String name) {
		// Resources search the added jars first and the system loader second, the reverse of the
		// order in loadClass.
		URL resource = findResource(name);

		if (resource == null && _system != null) {
			resource = _system.getResource(name);
		}

		return resource;
	}
}
