package branobex.connector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Filter;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.search.MapMatcher;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;

/**
 * Example connector for accounts and groups backed by a static in-memory data source.
 */
public class ExampleConnector extends AbstractConnector {

    //////////////////////////////////////////////////////////////////////
    //
    //  Static strings
    //
    //////////////////////////////////////////////////////////////////////

    private static Log log = LogFactory.getLog(ExampleConnector.class);

    private static final String ATTR_DESCRIPTION = "description";
    private static final String ATTR_EMAIL = "email";
    private static final String ATTR_FIRSTNAME = "firstName";
    private static final String ATTR_ID = "id";
    private static final String ATTR_LASTNAME = "lastName";
    private static final String ATTR_COLLEGE = "college";
    private static final String ATTR_LOGINID = "loginId";
    private static final String ATTR_MEMBERS = "members";
    private static final String ATTR_PASSWORD = "password";

    private static final String NATIVE_USER_TYPE = "user";
    private static final String NATIVE_GROUP_TYPE = "group";

    /**
     * Shared by every connector instance. It maps an object type ("account" or "group") to objects
     * keyed by their identity value, which is the email address.
     */
    private static volatile Map<String,Map<String, Map<String, Object>>> _dataSource;

    public static final String CONNECTOR_TYPE = "Example Connector";


    public ExampleConnector (Application app) {
        super(app);
        // The static map is built once and published whole, so instances on other threads never
        // see it missing or half filled.
        buildStaticDataSource();
    }

    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * Define the application's default(native) schemas.
     */
    public List<Schema> getDefaultSchemas() {

        List<Schema> schemaList = new ArrayList<Schema>();

        //define a schema for Account objects
        Schema userSchema = new Schema("account", NATIVE_USER_TYPE);

        //Identity Attribute is required. This is the attribute name used
        //to uniquely identity the resource object.
        userSchema.setIdentityAttribute(ATTR_EMAIL);

        // TODO: ensure values being specified is valid!
        //displayAttributes
        userSchema.setDisplayAttribute(ATTR_LOGINID);

				//add attributes to Account schema
        userSchema.addAttributeDefinition(ATTR_LOGINID, "string","Login ID");
        // The email is the identity attribute, so its value must be unique and must match the keys
        // used in the data source.
        userSchema.addAttributeDefinition(ATTR_EMAIL, "string", "email address");

        // Declared multi-valued so the comma-separated group string from buildUserMap is turned
        // into a list.
        AttributeDefinition groups = new AttributeDefinition("groups", "string", "List of groups");
        groups.setMultiValued(true);
        userSchema.addAttributeDefinition(groups);

        userSchema.addAttributeDefinition(ATTR_FIRSTNAME, "string", "first name");
        userSchema.addAttributeDefinition(ATTR_LASTNAME, "string", "last name");
        userSchema.addAttributeDefinition(ATTR_COLLEGE, "string", "college attended");
        schemaList.add(userSchema);

        //define a Schema for Group objects.
        Schema groupSchema = new Schema("group", NATIVE_GROUP_TYPE);
        //identity attribute
        groupSchema.setIdentityAttribute(ATTR_EMAIL);
        //display attribute
        groupSchema.setDisplayAttribute(ATTR_ID);

        //add attributes to Group schema
        groupSchema.addAttributeDefinition(ATTR_ID, "string", "Group Id");
        groupSchema.addAttributeDefinition(ATTR_EMAIL, "string", "Group Email address");
        groupSchema.addAttributeDefinition(ATTR_DESCRIPTION, "string", "Description");
        
        // Declared multi-valued so the comma-separated member string is turned into a list.
        AttributeDefinition members = new AttributeDefinition(ATTR_MEMBERS, "string", "List of group Members");
        members.setMultiValued(true);
        groupSchema.addAttributeDefinition(members);
        schemaList.add(groupSchema);

        return schemaList;
    }

    /**
     * Define the application's default configuration
     */
    public List<AttributeDefinition> getDefaultAttributes() {

        List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
        AttributeDefinition exampleAttr = new AttributeDefinition(
                                     "Example configuration item", 
                                     "string", 
                                     "Configuration item",
                                     false,
                                     "example1");

        config.add(exampleAttr);

        return config;
    }

    /**
     * Defines Connector supported Features
     */
    public List<Application.Feature> getSupportedFeatures() {

        List<Application.Feature> features = new ArrayList<Application.Feature>();
        // Only authentication and search are declared. Both read the static maps, and no method
        // here writes to them.
        features.add(Application.Feature.AUTHENTICATE);
        features.add(Application.Feature.SEARCH);
        return features;
    }

    /**
     * Get an individual object based on the objectType name and
     * a resource identity.  For this example app, we can assume that
     * identity specified is the native identifier for the resource.
     * options are a set of name/value pairs that allow you to specify
     * specific request options
     */
    public ResourceObject getObject(String objectType,
                                    String identity,
                                    Map<String,Object> options)
                                    throws SchemaNotDefinedException,
                                    ObjectNotFoundException,
                                    ConnectionFailedException,
                                    ConnectorException {

        //lookup the schema for the specified object type.
        Schema schema = getSchema(objectType);

        //lookup an object in our list of objects for this type.
        Map<String, Map<String,Object>> objectSource =
                            _dataSource.get(objectType);

        // The type must be one of the keys built in buildStaticDataSource, "account" or "group".
        // These match the object types of the default schemas.
        if (objectSource == null) {
            //this is most likely a developer error.
            throw new ConnectorException("Object source for: " +
                                          objectType + " was null.");
        }

        Map<String,Object> object = objectSource.get(identity);
        // Lookup is by the identity value (the email) and is an exact, case-sensitive match.
        if (object == null) {
            throw new ObjectNotFoundException("Object of type "+objectType+
                                              " and named "+identity+
                                              " was not found!");
        }

        //ok, we got a reference to the object.  Build the ResourceObject
        ResourceObject ro = buildObject(schema, object, options);

        return ro;
    }

    /**
     * Get an iterator over a collection of objects of the specified type.
     * filter is optional.
     * options are a set of name/value pairs that allow you to specify
     * specific request options
     */
    public CloseableIterator<ResourceObject> iterateObjects(String objectType,
                                                  Filter filter,
                                                  Map<String,Object> options)
        throws ConnectorException {
    
				//lookup the schema for the specified object type
				Schema schema = getSchema(objectType);

				//lookup an object in our list of objects for this type
				Map<String,Map<String,Object>> objectSource = _dataSource.get(objectType);

				if (objectSource == null) {
					//this is most likely a developer error.
					throw new ConnectorException("Object source for: " + objectType + 
								" was null.");
				}
        
        // The iterator reads the live map values of the shared data source, which is built once.
        return new MapDataSourceIterator(schema, objectSource, filter, options);
    }

    /**
     * Authenticate a user to the remote resource.
     * This is complete custom connector specific to this application.
     */
    public ResourceObject authenticate(String userName, String password)
    throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException {
				//get the user from the list of users.
				Map<String, Map<String, Object>>userMap = _dataSource.get("account");

				// Accounts are keyed by email, so userName must be the email address, not the
				// login ID.
				Map<String,Object> user = userMap.get(userName);
				if (user == null) {
					//couldn't find the the user identity.
					throw new ObjectNotFoundException("User: "+userName + " was not found");
				}

				//check the password.  Usually, passwords are encrypted.
				String pass = (String)user.get(ATTR_PASSWORD);
				// compareTo requires a non-null password. Matching is exact and case-sensitive.
				if (password.compareTo(pass) == 0) {
					//ok, now build a ResourceObject to return.
					Schema schema = getSchema("account");
					// Null options makes buildAttributes return every schema attribute.
					return buildObject(schema, user, null);

				} 
				else {
					//incorrect password
					throw new AuthenticationFailedException("Password was invalid for user: "
                + userName);
				}
			}

    /**
     * validate the connector configuration,
     * there wouldn't really be any validation to do here for a custom
     * map data source.
     */
    public void testConfiguration() throws ConnectionFailedException,
    ConnectorException {
        //nothing to do here.
    }

    // DataSourceIterator definition utalize the MapMatcher class to implement
    // filtering

    protected class MapDataSourceIterator extends AbstractObjectIterator {

        private Map<String,Object> _options;
        private Iterator<Map<String,Object>> _iterator;
        private Filter _filter;
        private MapMatcher _matcher;

        public MapDataSourceIterator( Schema schema,
                                      Map<String,Map<String,Object>> source,
                                      Filter filter,
                                      Map<String,Object> options)
            throws ConnectorException {

            super(schema);
        
            _iterator = null;
            _options = options;

            _filter = filter;
            _matcher = null;
            if (_filter != null) {
                _matcher = new MapMatcher(_filter);
            }
            Collection<Map<String,Object>> values = null;
            // A null source leaves _iterator null, and hasNext then reports false, which gives an
            // empty iteration.
            if (source != null) {
                values = source.values();
                if (values != null) {
                    // With a filter, every value is matched eagerly here, so a matcher error
                    // surfaces from the constructor rather than from next().
                    if (_matcher != null) {
                        ArrayList<Map<String,Object>> filtered = new ArrayList<Map<String,Object>>();
                        for (Map<String,Object> item : values) {
                            if (matchesFilter(item)) {
                                filtered.add(item);
                            }
                        }
                        _iterator = filtered.iterator();
                    } else {
                        // Without a filter, iteration runs over the map's live values view, not a
                        // copy.
                        _iterator = values.iterator();
                    }
                }
            }
        }

        /**
         * Check to see if the specified map matches the filter
         * @throws ConnectorException
         */
        private boolean matchesFilter(Map<String,Object> item) throws ConnectorException {
            // GeneralException is wrapped because the constructor only declares
            // ConnectorException.
            boolean matches = false;
            try {
                matches = _matcher.matches(item);
            } catch (GeneralException ge) {
                throw new ConnectorException(ge);
            }
            return matches;
        }
        
        /**
         * Returns true if the iterator contains more elements
         */
        public boolean hasNext() {

            boolean hasNext = false;
            if (_iterator != null) {
                try {
                    // Any failure from the underlying iterator is rethrown unchecked, because
                    // hasNext cannot declare checked exceptions.
                    hasNext = _iterator.hasNext();
                } catch (Exception e) {
                    //failures of the underlying iterator are rethrown unchecked
                     throw new RuntimeException(e);
                }
            }

            return hasNext;
        }

        /**
         * Return the next objects.  Each object is returned as a property map.
         */
        public ResourceObject next() {
            ResourceObject obj = null;

            try {
                // Checking hasNext first keeps a null or exhausted iterator from being called. The
                // object stays null in that case, and the NoSuchElementException below is thrown.
                if (hasNext()) {
                    Map<String,Object> map = _iterator.next();
                    obj = buildObject(getSchema(), map, _options);
                }
            } catch (ConnectorException ce) {
                //throw in runtime to avoid modifying the interface
                throw new RuntimeException(ce);
            }

            // buildObject always creates an object, so null here means only that nothing was left
            // to return.
            if (obj == null) {
                throw new NoSuchElementException("No more matching elements");
            }

            return obj;
        }

        public void close() {
            // After close, hasNext returns false and next throws NoSuchElementException.
            _iterator = null;
        }
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Internal methods to build ResourceObjects
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Build a ResourceObject out of a Map.
     * This map object contains key, value pairs representing
     * the attributes for a user.
     */
    private ResourceObject buildObject(Schema schema,
                                       Map<String,Object> object,
                                       Map<String, Object>options)
                                       throws ConnectorException {
        //Identity
        String identityAttribute = schema.getIdentityAttribute();
        // The cast requires the identity value to be a String. For both schemas this is the email.
        String id = (String) object.get(identityAttribute);

        //Display name
        String displayAttribute = schema.getDisplayAttribute();
        // This is the login ID for accounts and the id for groups. A missing key gives a null
        // name.
        String name = (String) object.get(displayAttribute);

        //objet type from the schema
        String type = schema.getObjectType();
    
        ResourceObject ro = new ResourceObject(id, name, type);

        //get the attributes for the object
        Attributes<String,Object> attrs = buildAttributes(schema, object, options);

        //wire up the attributes to the resource object
        ro.setAttributes(attrs);

        return ro;
    }

     /**
      * Build the Attributes of an object from its map, limited to the
      * requested or schema attribute names.
      */

    private Attributes<String,Object> buildAttributes(Schema schema,
                                                      Map mapObject,
                                                      Map<String,Object> options)
                                                      throws ConnectorException {

        //if no options map was sent, create one.
        if (options == null) {
           // A fresh map is used only for the lookup below. The caller's null stays null.
           options = new HashMap<String,Object>();
        }

        List<String> attrNames = null;

        //check to see if only a subset of the attributes are being requested
        attrNames = (List<String>)options.get("attributeNames");

        // "attributeNames" limits the output to a subset. Names that are not defined in the schema
        // never appear, because the loop below walks the schema definitions.
        if (attrNames == null) {
            //check the schema for the attributes to fetch
            attrNames = schema.getAttributeInternalOrNames();
        }

        /**
         * For this connector the data is aligned with the attribute
         * definitions for the object type, so map entries map directly
         * into attributes.
         */
        Attributes<String,Object> attrs = new Attributes<String,Object>();

        /**
         * Go through the attribute definitions and map the
         * attributes in the map to the attributes in the schema.
         */

        List<AttributeDefinition> defs = schema.getAttributes();

        // Output follows schema order. Map keys without a definition, such as "password", are
        // never copied.
        for (AttributeDefinition def : defs) {
            String name = def.getName();

            if (! attrNames.contains(name)) {
                if (log.isDebugEnabled())
                    log.debug("filtering attribute ["+name+"]");
            } else {
                if (log.isDebugEnabled())
                    log.debug("Building attribute ["+name+
                              "] multi '"+def.isMultiValued()+"'");
                
                Object value = mapObject.get(name);

                if (value != null) {
                  // List values are coerced element by element and stay a flat list, so they are
                  // not wrapped again even if the attribute is multi-valued.
                  if (value instanceof List) {
                      List list = new ArrayList();
                      List values = (List)value;
                      for (Object v : values) {
                          list.add(coerceValue(def,v));
                      }
                      value = list;
                  } else {
                      //coerce the value to the attribute definition type
                      value = coerceValue(def, value);

                      // Single values of a multi-valued attribute always leave as a list: strings
                      // go through buildStringList, and anything else goes through buildList.
                      if(def.isMultiValued()) {
                          if (value instanceof String) {
                              //if the attribute is marked as multi-valued and
                              //the native object value is a String,
                              //convert the string to a List.
                            value = buildStringList((String)value, true);
                          } else {
                                //value is not a String, so referencing the
                                //value into a list.
                                value = buildList(value);
                            }
                        }
                    }
                    
                    //put the object in the ResourceObject
                    if ((name != null) && (value!=null))
                    attrs.put(name, value);
                } else {
                    if (log.isDebugEnabled())
                    log.debug("Value for ["+name+"] not found!");
                }
            }
        }

        return attrs;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Static data source
    //
    // This section contains methods for creating some custom data sources
    // to return data.  In real connector implementations, iteration over
    // hierarchical and non-hierarchical data sources would be done within
    // the methods of the connector.
    //
    //////////////////////////////////////////////////////////////////

    /**
     * Create the maps of users and groups, each keyed by
     * its email address.
     */
    private static void buildStaticDataSource() {

        // The build runs only while the map is null. It fills a local map and publishes it at the
        // end, so readers see either no map or a complete one.
        if (_dataSource == null) {
            Map<String,Map<String,Map<String,Object>>> dataSource =
                new HashMap<String,Map<String,Map<String,Object>>>();
            Map<String,Object> account1 =
                buildUserMap("fadams", "Flozell", "Adams",
                             "Michigan State", "offense");
            //the identity attribute is the email address
            Map<String, Map<String,Object>> userMap =
                new HashMap<String,Map<String,Object>>();
            addToMap(userMap, account1, ATTR_EMAIL);

            Map<String,Object> account2 =
                buildUserMap("mbarber", "Marion", "Barber",
                             "Minnesota", "offense,specialteams");
            addToMap(userMap, account2, ATTR_EMAIL);

            Map<String,Object> account3 =
                buildUserMap("mgramatica", "Martin", "Gramatica",
                             "Kansas State", "offense,specialteams");
            addToMap(userMap, account3, ATTR_EMAIL);

            Map<String,Object> account4 =
                buildUserMap("tromo", "Tony", "Romo",
                             "E. Illinois", "offense,specialteams");
            addToMap(userMap, account4, ATTR_EMAIL);

            Map<String,Object> account5 =
                buildUserMap("tnewman", "Terrence", "Newman",
                             "Kansas State", "defense");
            addToMap(userMap, account5, ATTR_EMAIL);

            Map<String,Object> account6 =
                buildUserMap("jjones", "Julius", "Jones",
                             "Notre Dame", "offense");
            addToMap(userMap, account6, ATTR_EMAIL);

            //add this data source to the global map.
            dataSource.put("account", userMap);

            //////////////////////////////////////////////////////////////
            // Group datasource
            //////////////////////////////////////////////////////////////

            Map<String,Object> group1 =
                buildGroupMap("offense", "group for offensive players",
                              "offense@dallascowboys.com",
                              "fadams,mbarber,mgramatica,tromo,jjones");
            //Identity Attribute is email address
            Map<String,Map<String,Object>> groupMap =
                new HashMap<String,Map<String,Object>>();
            addToMap(groupMap, group1, ATTR_EMAIL);

            Map<String,Object> group2 =
                buildGroupMap("defense", "group for defensive players",
                              "defense@dallascowboys.com",
                              "tnewman");
            addToMap(groupMap, group2, ATTR_EMAIL);
            
            Map<String,Object> group3 =
                buildGroupMap("special teams", "group for special teams players",
                              "specialteams@dallascowboys.com",
                              "mbarber,mgramatica,tromo");
            addToMap(groupMap, group3, ATTR_EMAIL);

            dataSource.put(NATIVE_GROUP_TYPE, groupMap);
            _dataSource = dataSource;
        }
    }

    /**
     * Build the attribute map for an account.
     */
    private static Map<String,Object> buildUserMap (String loginId,
                                                    String firstName,
                                                    String lastName,
                                                    String college,
                                                    String groups) {

        Map<String,Object> user = new HashMap<String,Object>();
        user.put(ATTR_LOGINID,  loginId);
        // The password is stored equal to the login ID, so authenticate succeeds when the password
        // is the login ID.
        user.put(ATTR_PASSWORD, loginId);
        user.put(ATTR_FIRSTNAME, firstName);
        user.put(ATTR_LASTNAME, lastName);

        //combine first and last name to make email address
        String email = firstName+"."+lastName+"@dallascowboys.com";

        // The email doubles as the map key. Two users with the same first and last name would
        // collide, and the later one would replace the earlier.
        user.put(ATTR_EMAIL, email); //this is the identity attribute
        user.put(ATTR_COLLEGE, college);
        // Groups are kept as one comma-separated string. The account schema marks "groups"
        // multi-valued, so buildAttributes passes this string to buildStringList.
        user.put("groups", groups);

        return user;
    }
    
    private static Map<String,Object> buildGroupMap (String id,
                                                     String description,
                                                     String email,
                                                     String members) {
        Map<String,Object> user = new HashMap<String,Object>();
        user.put(ATTR_ID,  id);
        user.put(ATTR_DESCRIPTION, description);
        user.put(ATTR_EMAIL, email);
        // Members are login IDs, not the email identity used as the account map key. They cannot
        // be passed directly to getObject("account", ...).
        user.put(ATTR_MEMBERS, members);
        
        return user;
    }

    /**
     * Given a map of objects and an object, add the object to the map
     * keyed by the value of the given identifier attribute.
     */
    private static void addToMap (Map<String,Map<String,Object>> objectSource,
                                               Map<String,Object> object,
                                               String identifier) {

        // HashMap.put replaces any entry with the same key, so a duplicate identity value silently
        // drops the earlier object.
        objectSource.put((String)object.get(identifier), object);
    }
}
