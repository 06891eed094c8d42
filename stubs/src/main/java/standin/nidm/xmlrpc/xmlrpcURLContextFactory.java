// Stand-in for the SOAP runtime's JNDI naming of web-service clients (scheme xmlrpc:, from the
// identity vault's client runtime, not served): "xmlrpc:soap:SERVICE" gives a new SERVICEImpl.
package standin.nidm.xmlrpc;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/** Found through java.naming.factory.url.pkgs=standin.nidm (jndi.properties). */
public class xmlrpcURLContextFactory implements ObjectFactory {
	public Object getObjectInstance(Object obj, Name name, Context ctx, Hashtable<?, ?> env) throws NamingException {
		// Ignores every argument and returns a new context even when obj is a URL string, which a
		// JNDI URL context factory resolves to the named object.
		return new ServiceContext();
	}

	static class ServiceContext extends InitialContext {
		ServiceContext() throws NamingException {
			super(true);
		}

		@Override
		public Object lookup(String name) throws NamingException {
			String prefix = "xmlrpc:soap:";
			if (!name.startsWith(prefix))
				throw new NameNotFoundException(name + ": only " + prefix + "SERVICE names are bound");
			String cls = name.substring(prefix.length()) + "Impl";
			try {
				return Class.forName(cls).getDeclaredConstructor().newInstance();
			} catch (ClassNotFoundException e) {
				throw new NameNotFoundException(name + ": no service " + cls);
			} catch (Exception e) {
				if (e instanceof java.lang.reflect.InvocationTargetException)
					e = (Exception) e.getCause();
				NamingException ne = new NamingException(name + ": " + e);
				ne.setRootCause(e);
				throw ne;
			}
		}

		@Override
		public Object lookup(Name name) throws NamingException {
			return lookup(name.toString());
		}
	}
}
