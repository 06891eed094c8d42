// Stand-in for the host platform class branobex.launch.WebInfClassLoader (the loader of the host's web application classes).
package branobex.launch;

import java.net.URL;
import java.net.URLClassLoader;

public class WebInfClassLoader extends URLClassLoader {

	public WebInfClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
}
