// Stand-in for the identity-vault SOAP binding runtime (com.novell.soa.ws, not served): called members only.
package com.novell.soa.ws.binding;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.axis.encoding.TypeMappingRegistryImpl;

/** Type mapping registry that also holds the vendor marshaler of each mapped Java class. */
public class DefaultTypeMappingRegistry extends TypeMappingRegistryImpl {
	private final Map<String, String> marshalers = new HashMap<String, String>();

	/** Each value: "javaClass serializer deserializer namespace localName encoding". */
	public void importTypeMappings(Properties props) throws Exception {
		for (Object v : props.values()) {
			String[] f = v.toString().trim().split("\\s+");
			if (f.length < 3)
				throw new Exception("bad type mapping: " + v);
			marshalers.put(f[0], f[1]);
		}
	}

}
