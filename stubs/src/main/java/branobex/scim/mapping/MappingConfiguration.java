// Stand-in for the host platform class branobex.scim.mapping.MappingConfiguration (the schema mappings a grabber supplies).
package branobex.scim.mapping;

import java.util.Collections;
import java.util.List;

public class MappingConfiguration {

	public interface ConfigurationGrabber {
		List<SchemaMapping> grab();
	}

	private final ConfigurationGrabber _grabber;

	public MappingConfiguration(ConfigurationGrabber grabber) {
		_grabber = grabber;
	}

	public SchemaMapping getSchemaPropertyMapping(String urn) {
		List<SchemaMapping> list = _grabber.grab();
		for (SchemaMapping m : list == null ? Collections.<SchemaMapping>emptyList() : list)
			if (m != null && urn != null && urn.equals(m.getUrn())) return m;
		return null;
	}
}
