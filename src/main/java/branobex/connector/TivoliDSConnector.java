/*
 * Adapts the generic LDAP connector to one directory server type. Connection pooling is switched
 * off at construction, and the connector reports a fixed type string. User lookups return either a
 * configured attribute list or built-in defaults. The inherited default schemas and attributes are
 * also rewritten: accounts map to organizationalPerson, and groups map to groupOfNames with member
 * as the membership attribute.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Schema;

/** 
 * Connector for Tivoli Directory Server
 * <ConnectorConfig>
 * <Unstructured>
 * <ImplementedInterfaces>
 * <string>branobex.connector.Connector</string>
 * </ImplementedInterfaces>
 * <ConnectorType>IBM Tivoli Directory Server</ConnectorType>
 * </Unstructured>
 * <Description>Connector for Tivoli Directory Server</Description>
 * </ConnectorConfig>
 */
public class TivoliDSConnector extends LDAPConnector {

    //////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * The logger.
     */
    private static Log _log = LogFactory.getLog(TivoliDSConnector.class);

    /**
     * Connector type.
     */
    public static final String CONNECTOR_TYPE = "IBM Tivoli Directory Server";

    
    //////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    //////////////////////////////////////////////////////////////////////

    public TivoliDSConnector(Application application) {
        super(application);
        
        // Connection pooling is turned off for this directory type.
        disableConnectionPooling();
    }
    
    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }
    
    /**
     * Get the auth search attributes.  These are the attributes that
     * will be returned when looking up user objects.
     */
    @Override
    protected List<String> getAuthSearchAttrs() throws SchemaNotDefinedException {
        
        // A configured list replaces the defaults entirely, so configuring ["uid"] returns just
        // ["uid"] and never adds cn or mail.
        List<String> configuredAttrs =
            getListAttribute("authSearchAttributes");
        List<String> attrs = new ArrayList<String>();
        if (null != configuredAttrs) {
            attrs.addAll(configuredAttrs);
        } else {
            // The fallback order is the account display attribute, then cn, uid and mail, each
            // added once; with display attribute "cn" the result is [cn, uid, mail].
            Schema userSchema = getSchema("account");
            if (null != userSchema) {
                String nameAttr = userSchema.getDisplayAttribute();
                if (!attrs.contains(nameAttr)) {
                    attrs.add(nameAttr);
                }
            }
            if (!attrs.contains("cn")) {
                attrs.add("cn");
            }
            if (!attrs.contains("uid")) {
                attrs.add("uid");
            }
            if (!attrs.contains("mail")) {
                attrs.add("mail");
            }
        }
        return attrs;
    }
    
    @Override
    public List<Schema> getDefaultSchemas() {
        // The parent's schema objects are changed in place, and the same list is returned.
        List<Schema> schemas = super.getDefaultSchemas();
        for (Schema schema : schemas) {
            if (isAccount(schema)) {
               schema.setNativeObjectType("organizationalPerson");                
            } else if (isGroup(schema)) {
                schema.setNativeObjectType("groupOfNames");                
                
                for (AttributeDefinition def : schema.getAttributes()) {
                    // groupOfNames holds its members in member rather than uniqueMember, so
                    // matching definitions are renamed to keep group membership reads aligned with
                    // the object class.
                    if ("uniqueMember".compareTo(def.getInternalOrName()) == 0) {
                        def.setName("member");
                    }
                }
            }
        }

        return schemas;
    }
    

    @Override
    public List<AttributeDefinition> getDefaultAttributes() {

        // A null list from the parent is returned unchanged.
        List<AttributeDefinition> config = super.getDefaultAttributes();

        if (null != config) {
            for (AttributeDefinition def : config) {
                String name = def.getInternalOrName();
                if (null != name) {
                    // This default mirrors the uniqueMember-to-member rename in getDefaultSchemas,
                    // so group membership uses the same attribute in both places.
                    if ("groupMemberAttribute".compareTo(name) == 0) {
                        def.setDefaultValue("member");
                    }
                }
            }
        }

        return config;
    }

}
