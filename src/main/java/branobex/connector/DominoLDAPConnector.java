/*
 * Adapts the generic LDAP connector to a Domino directory: it supplies ready-made account and
 * group schemas for the Domino object classes, sets Domino-specific defaults on the inherited
 * configuration attributes, and hooks object building so that each group's numeric GroupType is
 * rewritten as readable text. Search bases come from configuration, and the special value
 * "rootdse" in any letter case is turned into null before it reaches the inherited search code.
 * Apart from the static logger, the class holds no state of its own, and every override either
 * delegates to LDAPConnector and then adjusts the result, or reads configuration through inherited
 * helpers.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.List;

import javax.naming.directory.Attributes;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * This class extends the LDAPConnector to provide the
 * additional functionality needed to handle Domino groups.
 * 
 * This version overrides the buildObject method to map the
 * numeric Domino GroupType of a group to text.
 *
 */
public class DominoLDAPConnector extends LDAPConnector {

	/**
     * Logger
     */
    private static Log _log = LogFactory.getLog(DominoLDAPConnector.class);
 
    /** Domino object classes **/
    public static final String NATIVE_DOMINO_ACCOUNT = "dominoPerson";
    public static final String NATIVE_DOMINO_GROUP = "dominoGroup";
    
    /** Group Type for Domino Groups. **/
    public static final String ATTR_GROUP_TYPE = "GroupType" ;
    
    /** Constants for this connector type **/
    public static final String CONNECTOR_TYPE = "IBM Lotus Domino";
	
    /**
     * Constructor inherited from LDAPConnector.
     */
    public DominoLDAPConnector(Application application) {
        super(application);
    }

    /**
     * Gets the connector type text
     */
    @Override
    public String getConnectorType() {
    	return CONNECTOR_TYPE;
    }
    
    /**
     * Get the schema attributes.
     */
    @Override
    public List<Schema> getDefaultSchemas() {
        // A new list is built on every call and always holds exactly two schemas, account first
        // and group second, and both use "dn" as their identity attribute.
        List<Schema> schemaList = new ArrayList<Schema>();
        Schema userSchema = null;
        Schema groupSchema = null;
        
        /* Account Schema */
        userSchema = new Schema("account", NATIVE_DOMINO_ACCOUNT);
        userSchema.setDisplayAttribute("displayName");
        userSchema.setIdentityAttribute("dn");
        userSchema.addAttributeDefinition("creatorsName", "string", "Name of the admin that created the account");
        userSchema.addAttributeDefinition("C", "string", "Country");
        userSchema.addAttributeDefinition("businessCategory", "string", "business category");
        userSchema.addMultiValuedAttributeDefinition("carLicense", "string", "vehicle license or registration plate");        
        // This single AttributeDefinition instance is added to the account schema here and to the
        // group schema further down, so any later change to it, such as its multi-valued flag,
        // shows up in both schemas.
        AttributeDefinition cn = new AttributeDefinition("cn", "string", "common name(s) for which the entity is known by");
        cn.setMultiValued(true); // 'cn' is multi-valued
        userSchema.addAttributeDefinition(cn);
        userSchema.addAttributeDefinition("dn", "string", "distinguished name for which the entity is known by");
        userSchema.addAttributeDefinition("departmentNumber", "string", "identifies a department within an organization");
        userSchema.addAttributeDefinition("Comment", "string", "descriptive information");                
        userSchema.addAttributeDefinition("destinationIndicator", "string", "destination indicator");                
        userSchema.addAttributeDefinition("displayName", "string", "preferred name to be used when displaying entries");                
        userSchema.addAttributeDefinition("employeeNumber", "string", "numerically identifies an employee within an organization");                
        userSchema.addAttributeDefinition("employeeType", "string", "type of employment for a person");                
        userSchema.addMultiValuedAttributeDefinition("facsimileTelephoneNumber", "string", "Facsimile (Fax) Telephone Number");                
        userSchema.addAttributeDefinition("FirstName", "string", "first name(s) for which the entity is known by");

        // groups attribute stores entitlements / memberOf info for accounts
        AttributeDefinition groups = new AttributeDefinition("groups", "string", "List of groups a user is a member");
        // Marked multi-valued because an account can belong to many groups, and the definition is
        // created by hand so that the flag can be set before it is added.
        groups.setMultiValued( true );
        userSchema.addAttributeDefinition( groups );

        userSchema.addAttributeDefinition("homeFax", "string", "home fax number");                
        userSchema.addAttributeDefinition("homePhone", "string", "home telephone number");                
        userSchema.addAttributeDefinition("homePostalAddress", "string", "home postal address");                
        userSchema.addAttributeDefinition("initials", "string", "initials of some or all of names, but not the surname(s).");                        
        userSchema.addAttributeDefinition("internationaliSDNNumber", "string", "international ISDN number");                                
        userSchema.addAttributeDefinition("l", "string", "city");                                
        userSchema.addAttributeDefinition("InternetAddress", "string", "RFC822 Mailbox");                                
        userSchema.addAttributeDefinition("middleName", "string", "Middle name");                                
        userSchema.addAttributeDefinition("manager", "string", "DN of manager");                                
        userSchema.addAttributeDefinition("mobile", "string", "mobile telephone number");                                
        userSchema.addAttributeDefinition("O", "string", "organization this object belongs to");                                
        userSchema.addAttributeDefinition("OU", "string", "organizational unit this object belongs to");                                
        userSchema.addAttributeDefinition("pager", "string", "pager telephone number");                                
        userSchema.addAttributeDefinition("physicalDeliveryOfficeName", "string", "Physical Delivery Office Name");                                
        userSchema.addAttributeDefinition("postOfficeBox", "string", "Post Office Box");                                
        userSchema.addAttributeDefinition("postalAddress", "string", "postal address");                                
        userSchema.addAttributeDefinition("postalCode", "string", "postal code");                                
        userSchema.addAttributeDefinition("preferredDeliveryMethod", "string", "preferred delivery method");                                
        userSchema.addAttributeDefinition("preferredLanguage", "string", "preferred written or spoken language for a person");                                
        userSchema.addAttributeDefinition("registeredAddress", "string", "registered postal address");                                
        userSchema.addAttributeDefinition("roomNumber", "string", "room number");                                
        userSchema.addAttributeDefinition("Assistant", "string", "DN of secretary");
        userSchema.addAttributeDefinition("seeAlso", "string", "DN of related object");
        userSchema.addAttributeDefinition("sn", "string", "last (family) name(s) for which the entity is known by");
        userSchema.addAttributeDefinition("st", "string", "state or province which this object resides in");
        userSchema.addAttributeDefinition("street", "string", "street address of this object");
        userSchema.addAttributeDefinition("telephoneNumber", "string", "Telephone Number");
        userSchema.addAttributeDefinition("teletexTerminalIdentifier", "string", "Teletex Terminal Identifier");
        userSchema.addAttributeDefinition("telexNumber", "string", "Telex Number");
        userSchema.addAttributeDefinition("Title", "string", "title associated with the entity");
        userSchema.addAttributeDefinition("uid", "string", "user identifier");
        
        // objectClass is declared multi-valued and only on the account schema; the group schema
        // has no objectClass definition.
        AttributeDefinition objectClass = new AttributeDefinition("objectClass", "string", "object classes of the entity");
        objectClass.setMultiValued(true);
        userSchema.addAttributeDefinition(objectClass);
        schemaList.add(userSchema);
        
        
        /* Group Schema */
        groupSchema = new Schema("group", NATIVE_DOMINO_GROUP);
        // The group display attribute is "DisplayName" with a capital D, matching the definition
        // added below, while the account schema uses "displayName"; changing either spelling means
        // changing the matching definition as well.
        groupSchema.setDisplayAttribute("DisplayName");
        groupSchema.setIdentityAttribute("dn");

        /* Common name is included here because it is multi-valued */
        groupSchema.addAttributeDefinition(cn);
        // The local variable says unique members, but the attribute it defines is named "member".
        AttributeDefinition uniqueMembers = new AttributeDefinition("member", "string", "unique member of a group");
        uniqueMembers.setMultiValued(true);
        groupSchema.addAttributeDefinition(uniqueMembers);
        groupSchema.addAttributeDefinition("dn", "string", "Directory Path");
        groupSchema.addAttributeDefinition("O", "string", "organization this object belongs to");
        groupSchema.addAttributeDefinition("OU", "string", "organizational unit this object belongs to");
        groupSchema.addAttributeDefinition("ListOwner", "string", "owner (of the object)");
        groupSchema.addAttributeDefinition("Comment", "string", "descriptive information");
        groupSchema.addAttributeDefinition("DisplayName", "string", "Display Name of the object");
        // GroupType is declared as a string and not a number because mapGroupType replaces the
        // directory's numeric value with a text label before objects reach callers.
        groupSchema.addAttributeDefinition("GroupType", "string", "Type of the object");
        groupSchema.addAttributeDefinition("LocalAdmin", "string", "Administrator of the object");
        groupSchema.addAttributeDefinition("DocumentAccess", "string", "Accessof the object");
        schemaList.add(groupSchema);
        return schemaList;
    }

    /**
     * Override the LDAPConnector method to embed default
     * attributes to reflect Domino Spec.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // The inherited list is changed in place rather than copied; a null list from the parent
        // is returned as it is, without any change.
        List<AttributeDefinition> config = super.getDefaultAttributes();
        if (config != null) {
            for (AttributeDefinition def : config) {
                String name = def.getInternalOrName();
				// compareTo(...) == 0 is an exact, case-sensitive match, so "user" gets the
				// default "Administrator" and "searchDN" gets an empty default, while a name such
				// as "User" is left alone; entries with a null name are skipped.
				if (name != null) { 
					if ("user".compareTo(name) == 0)
						def.setDefaultValue("Administrator");
                    if ("searchDN".compareTo(name) == 0) 
                        def.setDefaultValue("") ;
				} // if 
            }
        }
        return config ;
    }
   
    /*
     * Override the LDAPConnector method to handle the GroupType.
     */
    @Override
    protected ResourceObject buildObject(LdapContext context, 
                                         Attributes attrs, 
                                         Schema schema, 
                                         String identity) throws ConnectorException {
    	// The parent builds the full object first, and only objects built against the group schema
    	// are then post-processed, so account objects come back exactly as the parent made them.
    	ResourceObject object = super.buildObject(context, attrs,
                schema, identity);
    	
    	if ( isGroup(schema) ) {
    		mapGroupType(object) ;
    	} 
    	
        return object;
    }

    /*
     * Maps the GroupType int to a string.
     */
    private void mapGroupType(ResourceObject obj) {
        // Checks groupType and maps it to Text.
    	String typeStr = obj.getStringAttribute(ATTR_GROUP_TYPE) ;
    	// The rewrite happens only when Util.getString returns non-null for the value; otherwise
    	// GroupType is left exactly as the parent stored it.
    	if ( Util.getString(typeStr) != null ) {
    		String mappedType = "Unknown/Other" ;
    		// Codes 0 to 4 each get their own label and every other result keeps the
    		// "Unknown/Other" default; for example, a value that Util.atoi turns into 2 becomes
    		// "Access Control List only", and one that becomes 7 is stored as "Unknown/Other".
    		int type = Util.atoi(typeStr) ;
    		switch(type) {
    			case 0 : mappedType = "Multi-purpose" ; break ;
    			case 1 : mappedType = "Mail only" ; break ;
    			case 2 : mappedType = "Access Control List only" ; break ;
     			case 3 : mappedType = "Deny List only" ; break ;
     			case 4 : mappedType = "Servers only" ; break ;
    		} // switch 
    		// put replaces the original code on the object, so anything that reads GroupType
    		// afterwards sees only the label and no longer has the number.
    		obj.put(ATTR_GROUP_TYPE, mappedType) ;
    	} // if type not null
    }
    
    /**
     * private function to test for the root DSE
     */
    private boolean isRootDSE(String baseDN) {
        // The comparison ignores case, so "rootdse", "RootDSE" and "ROOTDSE" all count as the root
        // DSE, while null or any other value gives false.
        if ( baseDN != null ) {
            if ( "rootdse".compareToIgnoreCase(baseDN) == 0 ) return true ;
        } // if 
        return false ;
    } // isRootDSE
    
    /**
     * Override for LDAP connector to support empty group search. 
     */
    @Override
    protected String[] getGroupMembershipSearchDn() 
    throws ConnectorException {

        String baseDN = null ;
    	// getAttributes() is called first and its result is discarded before "groupMemberSearchDN"
    	// is read from this connector.
    	getAttributes();
    	baseDN = this.getStringAttribute("groupMemberSearchDN");
        if ( isRootDSE(baseDN) ) baseDN = null ;
        // The result is always a one-element array, and that element is null when the setting is
        // missing or names the root DSE, so the caller must handle a null base.
        return new String[]{ baseDN } ;
    } // getGroupMembershipSearchDn
    
    /**
     * Gets the baseDN for the schema. This is where searches
     * take place.
     * @param schema the schema to search
     * @return the base DN, or null for the root DSE
     * @throws ConnectorException
     */
    @Override
    protected String getBaseDN(Schema schema) 
        throws ConnectorException {

        String baseDN = null ;
        // Only account schemas take the first branch, and every other schema, including anything
        // that is not a group, is read through the second one; the two branches differ only in the
        // boolean passed to getSchemaConfig.
        if ( isAccount(schema) ) {
            baseDN = (String)getSchemaConfig(schema,
                                             "searchDN",
                                             true);
        } else {

            // Treat all other types as  group types
            baseDN = (String)getSchemaConfig(schema,
                                             "searchDN",
                                             false);
        }
        // Mapping the root DSE to null here matches getGroupMembershipSearchDn, so both
        // account/group searches and membership searches treat that setting in the same way.
        if ( isRootDSE(baseDN) ) baseDN = null ;
        return baseDN ;
    } // getBaseDN
    
} // class DominoLDAPConnector
