/*
 * Builds a mapping configuration whose schema-property mappings come from the connector
 * configuration and are read lazily by a nested grabber passed to the base class.
 */
package eldevan.connector.scim2;

import java.util.List;

import eldevan.ConnectorConfig;

import branobex.scim.mapping.MappingConfiguration;
import branobex.scim.mapping.SchemaMapping;

public class SCIM2ClientMappingConfiguration extends MappingConfiguration {

	public static final String SCIM2_CLIENT_CONFIGURATION_SCHEMA_MAPPINGS="schemaPropertyMappings";	
	
	private static class SCIM2ClientConfigurationGrabber implements ConfigurationGrabber {
		private ConnectorConfig connectorConfig;
		private List<SchemaMapping> config;
		SCIM2ClientConfigurationGrabber(ConnectorConfig connectorConfig) {
		    this.connectorConfig = connectorConfig;
        }
		
		/**
		 * Reads the attribute on the first call and caches it; if the attribute is absent the
		 * cache stays null, so each later call reads it again.
		 */
		public List<SchemaMapping> grab() {
            if (this.config==null) {
                config=(List<SchemaMapping>) connectorConfig.getAttribute(SCIM2_CLIENT_CONFIGURATION_SCHEMA_MAPPINGS);
            }
            return config;
        }
    }

    public SCIM2ClientMappingConfiguration(ConnectorConfig connectorConfig) {
        super(new SCIM2ClientConfigurationGrabber(connectorConfig));
    }
	
}
