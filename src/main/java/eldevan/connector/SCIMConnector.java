package eldevan.connector;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.unboundid.scim.data.AttributeValueResolver;
import com.unboundid.scim.data.BaseResource;
import com.unboundid.scim.data.Entry;
import com.unboundid.scim.data.GroupResource;
import com.unboundid.scim.data.ServiceProviderConfig;
import com.unboundid.scim.data.UserResource;
import com.unboundid.scim.marshal.json.JsonMarshaller;
import com.unboundid.scim.schema.AttributeDescriptor;
import com.unboundid.scim.schema.CoreSchema;
import com.unboundid.scim.schema.ResourceDescriptor;
import com.unboundid.scim.sdk.InvalidResourceException;
import com.unboundid.scim.sdk.OAuthToken;
import com.unboundid.scim.sdk.PageParameters;
import com.unboundid.scim.sdk.ResourceNotFoundException;
import com.unboundid.scim.sdk.Resources;
import com.unboundid.scim.sdk.SCIMAttribute;
import com.unboundid.scim.sdk.SCIMAttributeValue;
import com.unboundid.scim.sdk.SCIMEndpoint;
import com.unboundid.scim.sdk.SCIMException;
import com.unboundid.scim.sdk.SCIMObject;
import com.unboundid.scim.sdk.SCIMService;
import com.unboundid.scim.sdk.ServerErrorException;
import com.unboundid.scim.sdk.UnauthorizedException;

import connector.common.Util;
import connector.common.oauth2.TokenGeneratorFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.StreamingOutput;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.glassfish.jersey.apache.connector.ApacheConnectorProvider;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.json.JSONObject;

import branobex.tools.SensitiveTraceReturn;

/**
 * Connector for a SCIM service; each public operation re-creates the HTTP service, so changes to
 * configuration or the cached token apply on the next call.
 */
public class SCIMConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(SCIMConnector.class);
    /**
     * The log-level flags are read once, when the instance is created, so a later change to the
     * log level does not affect the debug, warn and error guards that use them.
     */
    private boolean _debugEnabled = log.isDebugEnabled();
    private boolean _warnEnabled = log.isWarnEnabled();
    private boolean _errorEnabled = log.isErrorEnabled();
    /**
     * Cached OAuth2 access token, set by getAccessToken; once it is non-null, createService uses
     * it as a Bearer token for every auth type except basic and apiToken.
     */
    private String generatedToken;
    /**
     * Set to true by the first token regeneration and not cleared anywhere in this class, so a
     * second 401 on the same instance is thrown as a ConnectorException instead of retried.
     */
    private boolean isRegenerateFlow;

    /**
     * Configuration keys read through getString, getRequiredString and getInt.
     */
    public static final String CONFIG_HOST = "host";
    public static final String CONFIG_USER = "user";
    public static final String CONFIG_PASSWORD = "password";
    
    /**
     * Names of the JVM proxy properties; getSCIMService reads the same names from System
     * properties, preferring the https variant over the http one.
     */
    public static final String HTTPS_PROXYHOST = "https.proxyHost";
    public static final String HTTPS_PROXYPORT = "https.proxyPort";
    public static final String HTTPS_NO_PROXY_HOSTS = "https.nonProxyHosts";
    public static final String HTTPS_PROXYUSER = "https.proxyUser";
    public static final String HTTPS_PROXYPASSWORD = "https.proxyPassword";

    public static final String HTTP_PROXYHOST = "http.proxyHost";
    public static final String HTTP_PROXYPORT = "http.proxyPort";
    public static final String HTTP_NO_PROXY_HOSTS = "http.nonProxyHosts";
    public static final String HTTP_PROXYUSER = "http.proxyUser";
    public static final String HTTP_PROXYPASSWORD = "http.proxyPassword";

    /**
     * Auth type values accepted by createService; when authType is missing it defaults to basic.
     */
    public static final String CONFIG_OAUTH_BEARER_TOKEN = "oauthBearerToken";
    public static final String OAUTH_ACCESS_TOKEN = "access_token";
    public static final String CONFIG_AUTH_TYPE = "authType";
    public static final String AUTH_TYPE_BASIC = "basic";
    public static final String AUTH_TYPE_OAUTH_V1 = "oauthV1";
    public static final String AUTH_TYPE_OAUTH_V2 = "oauth2";
    public static final String AUTH_TYPE_OAUTH_API_TOKEN = "apiToken";
    public static final String CONFIG_OAUTH_TOKEN_INFO = "oauthTokenInfo";
    public static final String CONFIG_CONTENT_TYPE = "contentType";
    /**
     * Only "xml" changes the media types; any other value, or none, leaves the service defaults.
     */
    public static final String CONTENT_TYPE_JSON = "json";
    public static final String CONTENT_TYPE_XML = "xml";
    public static final String CONFIG_PAGE_SIZE = "pageSize";

    /**
     * Attribute names shared between the connector maps and the SCIM resources.
     */
    public static final String ATT_GROUPS = "groups";
    public static final String ATT_ACTIVE = "active";
    public static final String ATT_ID = "id";
    public static final String ATT_PASSWORD = "password";
    
    /**
     * Multi-valued complex attributes that readComplexMultiValued, getAttrType and the write paths
     * flatten into dotted keys of the form name.type.primary-or-secondary.subattribute.
     */
    private static final String ATT_ADDRESSES = "addresses";
    private static final String ATT_EMAILS = "emails";
    private static final String ATT_PHNOS = "phoneNumbers";
    private static final String ATT_IMS = "ims";
    private static final String ATT_PHOTOS = "photos";
    private static final String ATT_ROLES = "roles";
    private static final String ATT_ENTITLEMENTS = "entitlements";
    
    /**
     * "memberGroups" is a derived view over "members" that holds only the entries typed Group.
     */
    public static final String ATT_MEMBERS = "members";
    public static final String ATT_MEMBER_GROUPS = "memberGroups";

    /**
     * Sub-attribute names of SCIM multi-valued entries; "operation" with the value "delete" marks
     * a value to remove in a PATCH body.
     */
    public static final String SUB_ATT_VALUE = "value";
    public static final String SUB_ATT_DISPLAY = "display";
    public static final String SUB_ATT_TYPE = "type";
    public static final String SUB_ATT_PRIMARY = "primary";
    public static final String SUB_ATT_OPERATION = "operation";

    /**
     * A user's group entry counts as direct when its type is "direct" or missing; userToMap drops
     * "indirect" entries.
     */
    public static final String GROUP_TYPE_DIRECT = "direct";
    public static final String GROUP_TYPE_INDIRECT = "indirect";

    public static final String MEMBER_TYPE_USER = "User";
    public static final String MEMBER_TYPE_GROUP = "Group";
    
    /**
     * Configuration keys that control which attributes are requested, skipped, added from
     * extensions, renamed, and whether complex values are flattened.
     */
    private static final String QUERY_ACCOUT_SCHEMA_ATTR = "queryAccountSchemaAttributes";
    private static final String QUERY_GROUP_SCHEMA_ATTR = "queryGroupSchemaAttributes";
    private static final String SKIP_SCHEMA_ATTR = "skipSchemaAttributes";
    private static final String EXTENSION_SCHEMA_ATTR = "extensionSchemaAttributes";
    private static final String SCHEM_ATTR_MAPPING = "scimAttrMapping";
    private static final String ENABLE_COMPLEX_ATTR_SUPPORT = "enableComplexAttributeSupport";
    /**
     * Separator for flattened keys; the write paths split those keys on a literal dot.
     */
    private static final String DOT =".";
    private static final String SECONDARY = "secondary";
    private static final String DELETE = "delete";
    /**
     * Connector-state key that caches whether the server supports HTTP PATCH.
     */
    private static final String HTTP_PATCH_SUPPORT = "HttpPatchSupport";
    
    /** This map is to maintain complex attribute values to add while update operation is called */
    private Map<String, Object> complexAttributeProvisioningMap = new HashMap<String, Object>();
    /** This map is to maintain complex attribute values to remove while update operation is called */
    private Map<String, Object> complexValuesToRemMap = new HashMap<String, Object>();
    
    /** This method is used to get supported object types of connector - Given below */
    @Override
    public List<String> getSupportedObjectTypes() {
        // Returns a new list on every call, so callers may change it freely.
        List<String> types = new ArrayList<String>();
        types.add("account");
        types.add("group");
        return types;
    }

    /** This method is used to get supported features of connector - Given below */
    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // The same feature set is returned for both object types; the objectType argument is not
        // consulted.
        List<Connector.Feature> features = new ArrayList<Connector.Feature>();
        features.add(Connector.Feature.GET);
        features.add(Connector.Feature.ITERATE);
        features.add(Connector.Feature.CREATE);
        features.add(Connector.Feature.UPDATE);
        features.add(Connector.Feature.DELETE);
        features.add(Connector.Feature.ENABLE);
        features.add(Connector.Feature.SET_PASSWORD);
        features.add(Connector.Feature.DISCOVER_SCHEMA);
        return features;
    }

    /**
     * {@inheritDoc}
     *
     * @see eldevan.AbstractConnector#testConnection()
     */
    @Override
    public void testConnection() throws ConnectorException {
        // Tries the service provider config first and falls back to a one-item group query when
        // the server answers 404.
        if (_debugEnabled) {
            log.debug("Entering testConnection()...");
        }

        // Just get the service provider config to test the connection
        SCIMService svc = createService();
        try {
            // A successful call proves that the URL and the credentials both work.
            svc.getServiceProviderConfig();
        } catch(UnauthorizedException ue) {
            // regenerateAccessToken throws unless the auth type is oauth2 and no regeneration has
            // happened yet, so this recursion runs at most one extra pass.
            regenerateAccessToken(ue);
            
            //token regenerated, call this method again
            testConnection();
        } catch (SCIMException e) {
            // if the SCIM config call returns 404, try querying one group
            if (e.getStatusCode() != 404) {
                // Any status other than 404 fails the test at once; only a missing config endpoint
                // earns the group-query fallback.
                throw new ConnectorException("Test connection failed. " + e.getMessage());
            }
            // Some servers do not expose the service provider config, so listing groups serves as
            // the probe.
            try {
                SCIMEndpoint<GroupResource> endpoint = svc.getGroupEndpoint();
                PageParameters pageParams = null;
                // When paging is configured, the probe asks for a single group starting at index
                // 1; without paging it sends a plain query, which may return every group.
                if (getInt(CONFIG_PAGE_SIZE, -1) > 0) {
                    pageParams = new PageParameters(1,1);
                }
                // Only the success of the call matters; the returned groups are discarded.
                endpoint.query(null, null, pageParams);
            }catch (UnauthorizedException ue) {
                regenerateAccessToken(ue);
                
                //token regenerated, call this method again
                testConnection();
            } catch (SCIMException ex) {
                // A failure of the fallback query is reported with that query's own message, not
                // the original 404.
                throw new ConnectorException("Test connection failed. " + ex.getMessage());
            }
        }

        if (_debugEnabled) {
            log.debug("Exiting testConnection()...");
        }
    }

    /** This method is used to get attributes from schema */
    @Override
    public Schema discoverSchema() throws ConnectorException {
        // Reads every resource schema from the server and turns the one matching the current
        // object type into a Schema with "id" as identity attribute.
        Schema schema = null;
        SCIMService svc = createService();
        SCIMEndpoint<ResourceDescriptor> schemaEndpoint =
                                                   svc.getResourceSchemaEndpoint();
        try {
            // A null filter lists all resource descriptors the server publishes.
            Resources<ResourceDescriptor> resources = schemaEndpoint.query(null);
            Iterator<ResourceDescriptor> it = resources.iterator();
            ResourceDescriptor rd = null;
            // The loop stops at the first match: "account" takes the descriptor named "User" and
            // "group" takes "Group", both compared case-sensitively.
            while (it.hasNext() && null == rd) {
                ResourceDescriptor current = it.next();
                if ("account".equals(getObjectType()) &&
                        "User".equals(current.getName()))
                {
                    rd = current;
                } else
                if ("group".equals(getObjectType()) &&
                        "Group".equals(current.getName()))
                {
                    rd = current;
                }
            }
            // Any other object type, or a server without the matching descriptor, ends here with
            // an exception.
            if (null == rd) {
                throw new ConnectorException(
                       "Could not load schema for " + getObjectType());
            }
            schema = new Schema();
            schema.setIdentityAttribute("id");
            schema.setObjectType(getObjectType());

            // Add all of the attributes
            for (AttributeDescriptor ad : rd.getAttributes()) {
                // Each descriptor attribute becomes a schema attribute with its name, its
                // multi-valued flag and a mapped type; sub-attributes are not listed separately.
                Schema.Attribute attr = new Schema.Attribute();
                attr.setName(ad.getName());
                attr.setMulti(ad.isMultiValued());
                attr.setType(mapType(ad.getDataType()));
                schema.addAttribute(attr);
            }
        } catch(UnauthorizedException ue) {
            // After a token refresh the whole discovery runs again and its schema replaces the
            // null one.
            regenerateAccessToken(ue);
            
            //token regenerated, call this method again
            schema = discoverSchema();
        } catch (SCIMException e) {
            throw new ConnectorException(e);
        }

        return schema;
    }

    /**
     * Maps SCIM data types onto schema types: BINARY and COMPLEX become STRING and DECIMAL becomes
     * LONG, while a null data type yields a null type instead of an error.
     */
    private static Schema.Type mapType(AttributeDescriptor.DataType dataType) {
        Schema.Type type = null;
        if (null != dataType) {
            switch(dataType) {
            case BINARY:
                type = Schema.Type.STRING;
                break;
            case BOOLEAN:
                type = Schema.Type.BOOLEAN;
                break;
            case COMPLEX:
                type = Schema.Type.STRING;
                break;
            case DATETIME:
                type = Schema.Type.DATETIME;
                break;
            case DECIMAL:
                type = Schema.Type.LONG;
                break;
            case INTEGER:
                type = Schema.Type.INT;
                break;
            case STRING:
                type = Schema.Type.STRING;
                break;
            default :
                throw new ConnectorException("Unknown data type: " + dataType);
            }
        }
        return type;
    }

    /**
     * This method returns the object representation from the underlying data
     * source.
     * 
     * @param id
     *            identification of object to be read
     * @return A Map describing the data read
     * @throws ConnectorException
     *             if there was a problem reading the object
     * @throws ObjectNotFoundException
     *             if the object was not found
     * @see eldevan.Connector#read(java.lang.String)
     */
    @Override
    public Map<String, Object> read(String id) throws ConnectorException,
            ObjectNotFoundException {
        
        // Fetches one resource by id and converts it to a map; accounts are fetched with a
        // restricted attribute list, groups in full.
        Map<String, Object> map = null;
        BaseResource object = null;
        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        try {
            // For accounts only the attributes configured under queryAccountSchemaAttributes are
            // requested; getQuerySchemaAttributes returns an empty list when none are configured,
            // and an empty array is then passed.
            if ("account".equals(objectType)) {
            	List<String> attributeList = getQuerySchemaAttributes();
                object = endpoint.get(id, null, attributeList.toArray(new String[attributeList.size()]));
            }
            else {
            	// Groups are fetched without an attribute list so that members are always
            	// returned.
            	object = endpoint.get(id);
            }
            if (_debugEnabled) {
                logResource( object );
            }
            // The mapped result contains only attributes that exist in the connector schema; see
            // readAttributes.
            map = objectToMap(object);

        } catch (ResourceNotFoundException e) {
            // A 404 from the SDK becomes ObjectNotFoundException, so callers can tell a missing
            // object from other failures.
            throw new ObjectNotFoundException(e);

        } catch(UnauthorizedException ue )
        {
            // After regeneration the read runs again with a new service carrying the new token.
            regenerateAccessToken(ue);
            
            //token regenerated, call this method again
            map = read( id );
        }
        catch (SCIMException e) {
        	// The resource may still be null here when the get itself failed; logResource then
        	// returns null and the log shows "null".
        	log.error("Json Response: " + logResource( object ));
            throw new ConnectorException(e);
        }
        return map;
    }

    /**
     * This method returns an iterator over the objects matching the given
     * filter
     * 
     * @param filter
     *            a Filter that represents the desired set of Objects
     * @return An Iterator that iterates over a Filtered set of Objects
     * @throws ConnectorException
     *             if there was a problem filtering the Objects
     * @see eldevan.Connector#iterate(eldevan.Filter)
     */
    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter)
            throws ConnectorException {
        // Paging and the remote query start lazily on the first hasNext or next call; a non-null
        // filter is rejected by the constructor.
        return new PagingIterator(filter);
    }

    /**
     * Picks the converter by the resource's runtime class; anything else, including null, raises
     * ConnectorException.
     */
    private Map<String, Object> objectToMap(BaseResource object) {
        if (object instanceof UserResource) {
            return userToMap((UserResource) object);

        } else if (object instanceof GroupResource) {
            return groupToMap((GroupResource) object);
        }
        throw new ConnectorException("Unknown object type - " + object);
    }

    /**
     * Builds the account map, then rewrites "groups" to hold only direct group ids and adds the
     * "*disabled*" flag.
     */
    private Map<String, Object> userToMap(UserResource user) {
        Map<String, Object> map = readAttributes(user);

        // Read the groups from the user.
        @SuppressWarnings("rawtypes")
		List<Map> fullGroups = (List<Map>) map.get(ATT_GROUPS + "_objects");
        // "groups_objects" holds the raw group entries written by readMultiValued; without it the
        // account has no group data and "groups" is left as read.
        if (null != fullGroups){
            List<String> groups = new ArrayList<String>();
            for (@SuppressWarnings("rawtypes") Map fullGroup : fullGroups) {
                String group = (String) fullGroup.get(SUB_ATT_VALUE);
                String type = (String) fullGroup.get(SUB_ATT_TYPE);
                // An entry without a type is treated as direct; for example {value: g1} and
                // {value: g2, type: direct} are kept, while {value: g3, type: indirect} is
                // dropped.
                boolean isDirect = (null == type ||
                                     GROUP_TYPE_DIRECT.equals(type));
                if ((null != group) && isDirect ) {
                groups.add(group);
                }
            }
            // This replaces the list readMultiValued put under "groups", which still contained
            // indirect groups.
            map.put(ATT_GROUPS, groups);
        }

        // SCIM default boolean to true.  Must get it from the resource.
        boolean isActive = true;
        // The check covers only the core 1.0 schema URN; an "active" attribute under another
        // schema does not change the default.
        if (user.getScimObject().hasAttribute("urn:scim:schemas:core:1.0",
                ATT_ACTIVE))
        {
            isActive = user.isActive();
        }
        // "*disabled*" is the inverse of active, so a user without the attribute is reported as
        // enabled.
        map.put("*disabled*", !isActive);

        return map;
    }

    /**
     * Converts a group and exposes its group-typed members under "memberGroups"; user members stay
     * only in the raw members data.
     */
    private Map<String, Object> groupToMap(GroupResource group) {
        Map<String, Object> map = readAttributes(group);

        // Need to separate users and groups.
        @SuppressWarnings("unchecked")
		List<Map<String, Object>> members = (List<Map<String, Object>>) map.get(ATT_MEMBERS + "_objects");
        // For example, members [{value:u1,type:User},{value:g9,type:Group}] gives memberGroups
        // [g9].
        List<String> memberGroups = getValuesByType(members, MEMBER_TYPE_GROUP);
        // The key is added only when at least one nested group exists, so its absence means none.
        if (!memberGroups.isEmpty()) {
            map.put(ATT_MEMBER_GROUPS, memberGroups);
        }

        return map;
    }

	/**
	 * Returns the "value" of every entry whose "type" equals the given type exactly; a null list
	 * gives an empty list, never null.
	 */
	private static List<String> getValuesByType(List<Map<String, Object>> objects, String type) {
        List<String> values = new ArrayList<String>();
        if (null != objects) {
            for (Map<String, Object> current : objects) {
                if (type.equals(current.get(SUB_ATT_TYPE))){
                values.add((String) current.get(SUB_ATT_VALUE));
                }
            }
        }
        return values;
    }


    /**
     * Walks the connector schema, not the resource, so attributes the schema does not list are
     * never read, and getSchema must return a schema before any read.
     */
    private Map<String, Object> readAttributes(BaseResource resource) {
        Map<String, Object> map = new HashMap<String, Object>();
        Schema schema = getSchema();
        for (Schema.Attribute attr : schema.getAttributes()) {
            String attrName = attr.getName();
            SCIMAttribute scimAttr = findAttribute(resource, attrName);
            if (null != scimAttr) {
                read(map, attrName, scimAttr);
            }
        }
        return map;
    }

    /**
     * Looks an attribute up first as a top-level attribute under each schema URN of the object,
     * then as a sub-attribute of any complex attribute.
     */
    private SCIMAttribute findAttribute(BaseResource resource, String attrName) {
        SCIMAttribute attr = null;
        SCIMObject object = resource.getScimObject();

        // Try to find the attribute without knowing the sub attribute.
        Set<String> schemas = object.getSchemas();
        // getSchemas returns a set, so when the same name exists under two URNs whichever comes
        // first in the iteration wins.
        for (String scimSchema : schemas) {
            attr = object.getAttribute(scimSchema, attrName);
            if (null != attr) {
                break;
            }
        }

        // If not found, try adding a valid sub-attribute.
        if (null == attr) {
            // Example: "givenName" is not top-level, but the complex "name" descriptor has such a
            // sub-attribute, so the value of name.givenName is returned.
            Collection<AttributeDescriptor> ads =
                                resource.getResourceDescriptor().getAttributes();
            for (AttributeDescriptor currentAd : ads) {
                if (AttributeDescriptor.DataType.COMPLEX.equals(
                                                    currentAd.getDataType()))
                {
                	// The configured scimAttrMapping may rename the schema attribute to the SCIM
                	// sub-attribute name before the lookup.
                	String subName = mapSubAttributeName(currentAd.getName(), attrName);
                    AttributeDescriptor subAd = findSubAttribute(currentAd, subName);
                    if (null != subAd) {
                        // Found the correct sub-attribute.  Look up the attribute.
                        SCIMAttribute parentAttr =
                             object.getAttribute(currentAd.getSchema(), currentAd.getName());
                        if (null != parentAttr) {
                            // getValue takes the first value of the parent, so for a multi-valued
                            // complex parent only its first entry is searched.
                            attr = parentAttr.getValue().getAttribute(subName);
                            if (null != attr) {
                                break;
                            }
                        }
                    }
                }
            }
        }

        return attr;
    }
    
    /**
     * Translates a connector attribute name into a SCIM sub-attribute name through
     * scimAttrMapping, a map from parent attribute to a map of connector name to SCIM name.
     */
    private String mapSubAttributeName(String parentName, String subName){
    	String mapped = subName;
    	
    	@SuppressWarnings("unchecked")
		Map<String, Map<String,String>> subAttributeMap = (Map<String, Map<String,String>>)config.getAttribute(SCHEM_ATTR_MAPPING);
    	// Example: with scimAttrMapping {name: {firstName: givenName}}, the pair (name, firstName)
    	// returns givenName; an unmapped pair returns the input name unchanged.
    	if(subAttributeMap != null){
    		Map<String, String> subattr = subAttributeMap.get(parentName);
	    	if(subattr != null){
	    		String value = subattr.get(subName);
		    	if(value != null){
		    		mapped = value;
		    	}
	    	}
    	}
    	return mapped;
    }

    private void read(Map<String, Object> map, String attrName,
            SCIMAttribute attr) {
        // Writes one SCIM attribute into the result map; attributes with no values leave no key at
        // all.
        AttributeDescriptor desc = attr.getAttributeDescriptor();
        AttributeDescriptor.DataType dataType = desc.getDataType();
        SCIMAttributeValue[] values = attr.getValues();
        if (null == values || 0 == values.length) {
            return;
        }
        SCIMAttributeValue value = attr.getValue();
        // Multi-valued attributes produce lists and companion keys; single values are handled
        // below.
        if (desc.isMultiValued()) {
            readMultiValued(map, attrName, attr);
        } else {
            // A single complex value is flattened: its sub-attributes are added under their own
            // names, so name {givenName, familyName} yields keys "givenName" and "familyName", not
            // "name".
            if (value.isComplex()) {
                Map<String, Object> complex = readComplex(value);
                map.putAll(complex);
            } else {
                map.put(attrName, readSimple(value, dataType));
            }
        }
    }

    /**
     * Reads a multi-valued attribute into three forms: the raw entries, a list of simple values,
     * and the primary value, plus dotted per-type keys from readComplexMultiValued.
     */
    private void readMultiValued(Map<String, Object> map, String attrName, SCIMAttribute attr) {
        AttributeDescriptor desc = attr.getAttributeDescriptor();
        // Guards direct callers such as readComplex; read already checks this.
        if (! desc.isMultiValued()) {
            throw new ConnectorException("Expected a multi-valued attribute: " + attr);
        }
        AttributeDescriptor.DataType dataType = desc.getDataType();

        // An attribute can be either complex or not.  A complex attribute,
        // needs to be kept an object in target attribute.  Simple attributes,
        // on the other hand, must become "values" and added to the target.
        List<Object> fullObjects = new ArrayList<Object>();
        List<String> values = new ArrayList<String>();
        Object primary = null;
        for(SCIMAttributeValue current : attr.getValues() ) {
            Object childVal = readSimpleOrComplex(current, dataType);
            fullObjects.add(childVal);
            if (childVal instanceof Map) {
                @SuppressWarnings("unchecked")
				Map<String, Object> childMap = (Map<String, Object>) childVal;
                // Entries without "value" fall back to "display", so a display-only entry still
                // appears in the simple list.
                String childSimpleValue = (String) childMap.get(SUB_ATT_VALUE);
                if (null == childSimpleValue) {
                    childSimpleValue = (String) childMap.get(SUB_ATT_DISPLAY);
                }
                if (null != childSimpleValue) {
                    values.add(childSimpleValue);
                }

                // The primary flag may come back as a Boolean or as the string "true"; any other
                // form counts as not primary.
                Object primaryObj = childMap.get(SUB_ATT_PRIMARY);
                boolean isPrimary = false;
                if (null != primaryObj) {
                    if (primaryObj instanceof Boolean) {
                        isPrimary = (Boolean) primaryObj;
                    } else
                    if (primaryObj instanceof String) {
                        isPrimary = "true".equals(primaryObj);
                    }
                }
                // When several entries are marked primary, the last one wins; an entry with no
                // simple value stores its whole map as the primary.
                if (isPrimary) {
                    primary = (null != childSimpleValue) ?
                                                        childSimpleValue : childVal;
                }
            }
        }
        if(!attrName.equalsIgnoreCase(ATT_GROUPS)||!attrName.equalsIgnoreCase(ATT_ROLES) ||!attrName.equalsIgnoreCase(ATT_ENTITLEMENTS)){
        	// Adds dotted keys for each complex entry, e.g. "emails.work.primary.value", each
        	// holding a list of values.
        	readComplexMultiValued(map, fullObjects, attrName);
        }                
        // The legacy keys (name, name_objects, name_primary) are written when complex support is
        // off, and always for groups, roles and entitlements because userToMap, groupToMap and the
        // update paths read them there.
        if(!Util.otob(config.getAttribute(ENABLE_COMPLEX_ATTR_SUPPORT))||attrName.equalsIgnoreCase(ATT_GROUPS)||attrName.equalsIgnoreCase(ATT_ROLES) ||attrName.equalsIgnoreCase(ATT_ENTITLEMENTS)){
        	map.put(attrName + "_objects", fullObjects);
        	// An empty list is never stored, so a missing key means no simple values.
        	if (!values.isEmpty()) {
        		map.put(attrName, values);
        	}
        	if (null != primary) {
        		map.put(attrName + "_primary", primary);
        	}
        }       
    }
    
    /**
     * Flattens complex entries into keys of the form attr[.type][.primary|.secondary].sub, each
     * mapping to a list so that entries sharing a key accumulate; non-map entries are skipped.
     */
    private static void readComplexMultiValued(Map<String, Object> map, List<Object> fullObjects, String attrName) {
    	List<Object> lstlValue = null;
    	for(Object fullObj : fullObjects) {
    		if(fullObj instanceof Map) {
    			Map<String, Object> attrMap = (Map<String, Object>)fullObj;
    			// When an entry has no type of its own, getAttrType chooses one from the keys
    			// already written to the map.
    			String attrType = getAttrType(attrMap, map, attrName);
    			if(log.isDebugEnabled()) {
    				log.debug("Attribute type is: " + attrType);
    			}
    			String baseAttrName = attrName;
    			if(Util.isNotNullOrEmpty(attrType)) {
    				baseAttrName = attrName + DOT + attrType;
    			}
    			// A primary sub-attribute whose string form equals "true" in any case adds
    			// ".primary"; any other value adds ".secondary"; without the sub-attribute no
    			// segment is added.
    			if(attrMap.containsKey(SUB_ATT_PRIMARY)) {
    				String primary = Util.otos(attrMap.get(SUB_ATT_PRIMARY));
    				if(Util.isNotNullOrEmpty(primary) && primary.equalsIgnoreCase("true")){
    					baseAttrName = baseAttrName + DOT + SUB_ATT_PRIMARY;
    				} else {
    					baseAttrName = baseAttrName + DOT + SECONDARY;
    				}
    			}
    			if(log.isDebugEnabled()) {
    				log.debug("Base Attribute Name is: " + baseAttrName);
    			}
    			
    			// The primary and type sub-attributes are encoded in the key itself, so they are
    			// not written as keys of their own.
    			for(Map.Entry<String, Object> attr : attrMap.entrySet()) {
    				if(!attr.getKey().equalsIgnoreCase(SUB_ATT_PRIMARY) && !attr.getKey().equalsIgnoreCase(SUB_ATT_TYPE)) {
    					// Example: {value: a@x, type: work, primary: true} adds "a@x" to the list
    					// under "emails.work.primary.value", creating the list when absent.
    					if(map.containsKey(baseAttrName + DOT + attr.getKey())) {
    						lstlValue = (List<Object>)map.get(baseAttrName + DOT + attr.getKey());
        				} else {
        					lstlValue = new ArrayList<Object>();
        				}
        				lstlValue.add(attr.getValue());
        				if(log.isDebugEnabled()) {
        					log.debug("Adding value: "+ lstlValue + " for attribute " + baseAttrName + DOT + attr.getKey());
        				}
        				map.put(baseAttrName + DOT + attr.getKey(), lstlValue);
    				}
    			}
    		}
    	}
    }
    
    /**
     * Chooses the type segment for addresses, emails, phone numbers, ims and photos; any other
     * attribute gets null and so no type segment.
     */
    private static String getAttrType(Map<String, Object> attrMap, Map<String, Object> map, String attrName) {
    	if(attrName.equalsIgnoreCase(ATT_ADDRESSES)) {
    		return getAddressAttrType(attrMap, map, attrName);
    	} else if(attrName.equalsIgnoreCase(ATT_EMAILS)) {
    		return getEmailsAttrType(attrMap, map, attrName);
    	} else if(attrName.equalsIgnoreCase(ATT_PHNOS)) {
    		return getPhNoAttrType(attrMap, map, attrName);
    	} else if(attrName.equalsIgnoreCase(ATT_IMS)) {
    		return getImsAttrType(attrMap, map, attrName);
    	} else if(attrName.equalsIgnoreCase(ATT_PHOTOS)) {
    		return getPhotosAttrType(attrMap, map, attrName);
    	}
    	return null;
    }
    
    /**
     * An explicit non-empty type wins; otherwise the first of home, work, other whose three key
     * variants (plain, primary, secondary) are not all present yet is chosen, testing "formatted".
     */
    private static String getAddressAttrType(Map<String, Object> attrMap, Map<String, Object> map, String attrName) {
    	if(Util.isNotNullOrEmpty(Util.otos(attrMap.get(SUB_ATT_TYPE)))) {
    		return (String)attrMap.get(SUB_ATT_TYPE);
    	}
    	// Example: if addresses.home.formatted, addresses.home.primary.formatted and
    	// addresses.home.secondary.formatted already exist, the address becomes "work"; when all
    	// three types are full it gets null.
    	if(map.containsKey(attrName + ".home" + DOT + "formatted") && map.containsKey(attrName + ".home" + DOT + "primary" + DOT + "formatted") && map.containsKey(attrName + ".home" + DOT + "secondary" + DOT + "formatted")) {
    		if(map.containsKey(attrName + ".work" + DOT + "formatted") && map.containsKey(attrName + ".work" + DOT + "primary" + DOT + "formatted") && map.containsKey(attrName + ".work" + DOT + "secondary" + DOT +"formatted")) {
    			if(map.containsKey(attrName + ".other" + DOT + "formatted") && map.containsKey(attrName + ".other" + DOT + "primary" + DOT + "formatted") && map.containsKey(attrName + ".other" + DOT + "secondary" + DOT +"formatted")) {
    				return null;
    			} else {
    				return "other";
    			}
    		} else {
    			return "work";
    		}
    	}
    	return  "home";
    }
    
    /**
     * Same selection as for addresses but keyed on "value": home, then work, then other, and null
     * once all three types have every variant.
     */
    private static String getEmailsAttrType(Map<String, Object> attrMap, Map<String, Object> map, String attrName) {
    	if(Util.isNotNullOrEmpty(Util.otos(attrMap.get(SUB_ATT_TYPE)))) {
    		return (String)attrMap.get(SUB_ATT_TYPE);
    	}
    	if(map.containsKey(attrName + ".home" + DOT + "value") && map.containsKey(attrName + ".home" + DOT + "primary" + DOT + "value") &&  map.containsKey(attrName + ".home" + DOT + "secondary" + DOT + "value")) {
    		if(map.containsKey(attrName + ".work" + DOT + "value") && map.containsKey(attrName + ".work" + DOT + "primary" + DOT + "value") && map.containsKey(attrName + ".work" + DOT + "secondary" + DOT + "value")) {
    			if(map.containsKey(attrName + ".other" + DOT + "value") && map.containsKey(attrName + ".other" + DOT + "primary" + DOT +"value") && map.containsKey(attrName + ".other" + DOT + "secondary" + DOT + "value")) {
    				return null;
    			} else {
    				return "other";
    			}
    		} else {
    			return "work";
    		}
    	}
    	return "home";
    }
    
    /**
     * Same selection with six types tried in order home, work, mobile, fax, pager, other; an
     * untyped number gets the first type whose value keys are not all present.
     */
    private static String getPhNoAttrType(Map<String, Object> attrMap, Map<String, Object> map, String attrName) {
    	if(Util.isNotNullOrEmpty(Util.otos(attrMap.get(SUB_ATT_TYPE)))) {
    		return (String)attrMap.get(SUB_ATT_TYPE);
    	}
    	if(map.containsKey(attrName + ".home" + DOT + "value") && map.containsKey(attrName + ".home" + DOT + "primary" + DOT + "value") && map.containsKey(attrName + ".home" + DOT + "secondary" + DOT + "value")) {
    		if(map.containsKey(attrName + ".work" + DOT + "value") && map.containsKey(attrName + ".work" + DOT + "primary" + DOT + "value") && map.containsKey(attrName + ".work" + DOT + "secondary" + DOT + "value")) {
    			if(map.containsKey(attrName + ".mobile" + DOT + "value") && map.containsKey(attrName + ".mobile" + DOT + "primary" + DOT + "value") && map.containsKey(attrName + ".mobile" + DOT + "secondary" + DOT + "value")){
    				if(map.containsKey(attrName + ".fax" + DOT + "value") && map.containsKey(attrName + ".fax" + DOT + "primary" + DOT + "value") && map.containsKey(attrName + ".fax" + DOT + "secondary" + DOT + "value")){
    					if(map.containsKey(attrName + ".pager" + DOT + "value") && map.containsKey(attrName + ".pager" + DOT + "primary" + DOT + "value") && map.containsKey(attrName + ".pager" + DOT + "secondary" + DOT + "value")){
    						if(map.containsKey(attrName + ".other" + DOT + "value") && map.containsKey(attrName + ".other" + DOT +"primary" + DOT + "value")  && map.containsKey(attrName + ".other" + DOT +"secondary" + DOT +"value")) {
    							return null;
    						} else {
    							return "other";
    						}
    					} else {
    						return "pager";
    					}
    				} else {
    					return "fax";
    				}
    			} else {
    				return "mobile";
    			}
    		} else {
    			return "work";
    		}
    	}
    	return "home";
    }
    
    /**
     * For ims only the plain ".value" key is checked: the first of the eight types aim through
     * yahoo with no such key is chosen, and null once all eight are taken.
     */
    private static String getImsAttrType(Map<String, Object> attrMap, Map<String, Object> map, String attrName) {
    	if(Util.isNotNullOrEmpty(Util.otos(attrMap.get(SUB_ATT_TYPE)))) {
    		return (String)attrMap.get(SUB_ATT_TYPE);
    	}
    	if(!map.containsKey(attrName + ".aim" + DOT + "value")) {
    		return "aim";
    	} else if(!map.containsKey(attrName + ".gtalk" + DOT + "value")) {
    		return "gtalk";
    	} else if(!map.containsKey(attrName + ".icq" + DOT + "value")) {
    		return "icq";
    	} else if(!map.containsKey(attrName + ".xmpp" + DOT + "value")) {
    		return "xmpp";
    	} else if(!map.containsKey(attrName + ".msn" + DOT + "value")) {
    		return "msn";
    	} else if(!map.containsKey(attrName + ".skype" + DOT + "value")) {
    		return "skype";
    	} else if(!map.containsKey(attrName + ".qq" + DOT + "value")) {
    		return "qq";
    	} else if(!map.containsKey(attrName + ".yahoo" + DOT + "value")) {
    		return "yahoo";
    	}
    	return null;
    }
    
    /**
     * Untyped photos become "photo", then "thumbnail", then null once both keys exist.
     */
    private static String getPhotosAttrType(Map<String, Object> attrMap, Map<String, Object> map, String attrName) {
    	if(Util.isNotNullOrEmpty(Util.otos(attrMap.get(SUB_ATT_TYPE)))) {
    		return (String)attrMap.get(SUB_ATT_TYPE);
    	}
    	if(!map.containsKey(attrName + ".photo" + DOT + "value")) {
    		return "photo";
    	} else if(!map.containsKey(attrName + ".thumbnail" + DOT + "value")) {
    		return "thumbnail";
    	}
    	return null;
    }

    /**
     * Dispatches on the value itself rather than the descriptor, so a complex value is read as a
     * map whatever the declared type.
     */
    private Object readSimpleOrComplex(SCIMAttributeValue value, AttributeDescriptor.DataType dataType) {
        Object val = null;
        if (value.isComplex()) {
            val = readComplex(value);
        } else {
            val = readSimple(value, dataType);
        }
        return val;
    }

    /**
     * Converts one simple value by its declared type; COMPLEX and any other type not listed raise
     * ConnectorException.
     */
    private static Object readSimple(SCIMAttributeValue value,
            AttributeDescriptor.DataType dataType) {
        Object val = null;
        switch (dataType) {
        case BINARY:
            val = value.getBinaryValue();
            break;
        case BOOLEAN:
            val = value.getBooleanValue();
            break;
        case DATETIME:
            val = value.getDateValue();
            break;
        case DECIMAL:
            val = value.getDecimalValue();
            break;
        case INTEGER:
            val = value.getIntegerValue();
            break;
        case STRING:
            val = value.getStringValue();
            break;
        default :
            throw new ConnectorException("Unhandled data type: " + dataType);
        }
        return val;
    }

    /**
     * Converts a complex value to a map keyed by sub-attribute name; multi-valued sub-attributes
     * go through readMultiValued into the same map, so their companion keys sit beside the simple
     * sub-attributes.
     */
    private Map<String, Object> readComplex(SCIMAttributeValue value) {
        if (!value.isComplex()) {
            throw new ConnectorException("Expected a complex value: " + value);
        }

        Map<String, Object> map = new HashMap<String, Object>();

        Map<String, SCIMAttribute> attrMap = value.getAttributes();
        if (null != attrMap) {
            for (SCIMAttribute subAttr : attrMap.values()) {
                AttributeDescriptor subDesc = subAttr.getAttributeDescriptor();
                if (subDesc.isMultiValued()) {
                    readMultiValued(map, subAttr.getName(), subAttr);
                } else {
                    Object subVal = readSimpleOrComplex(subAttr.getValue(),
                            subDesc.getDataType());
                    map.put(subAttr.getName(), subVal);
                }
            }
        }

        return map;
    }

    /**
     * This method creates an object in the underlying data source. Both the ID
     * of the Object to be created as well as the Items to set can be specified.
     * These two params provide a way for freeform data sources such as LDAP to
     * specify simple create options since the Connector API is modelled around
     * the richer IdentityIQ Provisioning API which offers much more complex
     * operations.
     * 
     * @param id
     *            identification of the object to be created, or null
     * @param items
     *            list of Item objects specifying the object attributes that
     *            should be set
     * @return A Result indicating the status of the create
     * @throws ConnectorException
     *             if there was a problem creating the object
     * @throws ObjectAlreadyExistsException
     *             if the object already exists
     * @see eldevan.Connector#create(java.lang.String, java.util.List)
     */
    @Override
    public Result create(String id, List<Item> items)
            throws ConnectorException, ObjectAlreadyExistsException {
        
        // Create and update share createOrUpdate; the flag only picks POST versus PATCH or PUT and
        // whether the current resource is read first.
        return createOrUpdate(id, items, true /* create */);
    }

    /**
     * This method modifies attributes of an object already existing in the
     * underlying data source.
     * 
     * @param id
     *            the identification of the object to be updated
     * @param items
     *            a List of Item objects
     * @return A Result indicating the status of the update
     * @throws ConnectorException
     *             if there was a problem modifying the object
     * @throws ObjectNotFoundException
     *             if the object was not found
     * @see eldevan.Connector#update(java.lang.String, java.util.List)
     */
    @Override
    public Result update(String id, List<Item> items)
            throws ConnectorException, ObjectNotFoundException {

        // enableDisable and setPassword also route here, so they use the same PATCH or PUT choice.
        return createOrUpdate(id, items, false /* update */);
    }

    /**
     * This method deletes the object identified by the <code>id</code>
     * parameter in the underlying data source.
     * 
     * @param id
     *            a String that identifies the object to be deleted
     * @param options
     *            a Map of optional parameters; must not be null but can be
     *            empty
     * @return A Result indicating the status of the delete
     * @throws ConnectorException
     *             if there was a problem deleting the object
     * @throws ObjectNotFoundException
     *             if the object was not found
     * @see eldevan.Connector#delete(java.lang.String, java.util.Map)
     */
    @Override
    public Result delete(String id, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {

        // The result starts as Committed and is replaced only when the delete call fails.
        Result result = new Result(Result.Status.Committed);

        SCIMEndpoint<BaseResource> endpoint = getEndpoint();
        try {
            endpoint.delete(id, null);
        } catch(UnauthorizedException ue) {
            regenerateAccessToken(ue);
            
            //token regenerated, call this method again
            result = delete(id, options);
        } catch (SCIMException e) {
            // A SCIMException carrying status 204 is treated as a successful delete; any other
            // status goes to handleProvisionException, which throws unless the cause is a refused
            // connection, so a missing object is not reported as ObjectNotFoundException here.
            if (e.getStatusCode() != 204) {
                result = handleProvisionException(e);
            }
        }

        return result;
    }

    /**
     * This method enables an object in the underlying data source.
     * 
     * @param id
     *            a String that identifies an object to enable
     * @param options
     *            a Map of optional parameters; must not be null but can be
     *            empty
     * @return A Result indicating the status of the enable
     * @throws ConnectorException
     *             if there was a problem enabling the object
     * @throws ObjectNotFoundException
     *             if the object was not found
     * @see eldevan.Connector#enable(java.lang.String, java.util.Map)
     */
    @Override
    public Result enable(String id, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {
        return enableDisable(id, true);
    }

    /**
     * This method disables an object in the underlying data source.
     * 
     * @param id
     *            a String that identifies an object to disable
     * @param options
     *            a Map of optional parameters; must not be null but can be
     *            empty
     * @return A Result indicating the status of the disable
     * @throws ConnectorException
     *             if there was a problem disabling the object
     * @throws ObjectNotFoundException
     *             if the object was not found
     * @see eldevan.Connector#disable(java.lang.String, java.util.Map)
     */
    @Override
    public Result disable(String id, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {
        return enableDisable(id, false);
    }

    /**
     * Expressed as a one-item Set on "active" so enabling follows the normal update path,
     * including the PATCH check and the PUT read-modify-write.
     */
    private Result enableDisable(String id, boolean enable)
            throws ConnectorException, ObjectNotFoundException {
        List<Item> items = new ArrayList<Item>(1);
        items.add(new Item(ATT_ACTIVE, Item.Operation.Set, enable));
        return update(id, items);
    }

    /**
     * This method sets a password on an object in the underlying Application.
     * 
     * @param id
     *            String ID of object on which the password should be set
     * @param newPassword
     *            String new password
     * @param currentPassword
     *            String current password; may be null
     * @param expiration
     *            Date expiry date of password; may be null
     * @param options
     *            Map of additional options; may be null
     * @return A Result indicating the status of the password change
     * @throws ConnectorException
     *             if there was a problem setting the password
     * @throws ObjectNotFoundException
     *             if the object was not found
     * @see eldevan.Connector#setPassword(java.lang.String,
     *      java.lang.String, java.lang.String, java.util.Date, java.util.Map)
     */
    @Override
    public Result setPassword(String id, String newPassword,
            String currentPassword, Date expiration, Map<String, Object> options)
            throws ConnectorException, ObjectNotFoundException {
        // The new password is sent as a Set on the SCIM "password" attribute through update.
        List<Item> items = new ArrayList<Item>(1);
        items.add(new Item(ATT_PASSWORD, Item.Operation.Set, newPassword));
        return update(id, items);
    }
    
    
    /**
     * Writes resource attributes first and group memberships second; group changes are then
     * applied through each group resource rather than the user.
     */
    private Result createOrUpdate(String id, List<Item> items, boolean create)
            throws ConnectorException {
        Result result = null;

        // Split the request in two: the resource attributes (except for
        // groups) are written to the resource, and group memberships are
        // updated afterwards through the group resources.
        List<Item> nonGroupItems = new ArrayList<Item>();
        List<Item> groupItems = new ArrayList<Item>();
        String userName = null;
        // Only items named exactly "groups" are split off; "memberGroups" on a group object stays
        // with the resource items and unmapGroupHierarchy rewrites it.
        for (Item item : items) {
            if (ATT_GROUPS.equals(item.getName())) {
                groupItems.add(item);
            } else {
                // The userName is remembered so the alias-error handler can look up an account
                // created despite an error.
                if (item.getName().equals("userName"))
                {
                    userName = (String)item.getValue();
                }
                nonGroupItems.add(item);
            }
        }

        BaseResource returnedResource = null;
        BaseResource resource = null;
        String objectId = id;
        // When every item is a groups item, no resource call is made and result stays null.
        if (!nonGroupItems.isEmpty()) {
            SCIMEndpoint<BaseResource> endpoint = getEndpoint();
            try {
                // Create builds a new resource from the items and POSTs it.
                if (create) {
	                if (_debugEnabled) {
	                    log.debug("Creating resource by HTTP POST method");
	                }
	                resource = requestToResource(id, nonGroupItems, create, endpoint);
                    if (_debugEnabled) {
                        logResource(resource);
                    }
	                
	                returnedResource = endpoint.create(resource);
                }
                else if(isHttpPatchSupported()) {
                	resource = endpoint.newResource();
                	returnedResource = doPatch(id, resource, endpoint, nonGroupItems);
                }
                else {
	                if (_debugEnabled) {
	                    log.debug("Updating resource by HTTP PUT method: " + id );
	                }

                	resource = requestToResource(id, nonGroupItems, create, endpoint);
                	boolean pingHack = true;
                    if (pingHack && null == resource.getId()) {
                        // Fall back to the externalId when the resource has no id.
                        String external = resource.getExternalId();
                        if (_warnEnabled) {
                            log.warn(
                   "Ping hack - using externalId as id: " + external);
                        }
                        resource.setId(external);
                    }
                    if (_debugEnabled) {
                        logResource(resource);
                    }
		                
	                returnedResource = endpoint.update(resource, null, (String[]) null);
                }
                // The id from the server's response, not the caller's id, is the member id used
                // for group updates.
                objectId = returnedResource.getId();

                result = new Result(Result.Status.Committed);
                // The committed result carries the returned resource mapped like a read.
                result.setObject(objectToMap(returnedResource));
            } catch (UnauthorizedException ue  ) {
                // The whole request is retried after a token refresh, including any group items.
                regenerateAccessToken(ue);
                
                //token regenerated, call this method again
                result = createOrUpdate(id, items, create);
            }catch (SCIMException e) {
            	// Errors go to a handler that may recover a committed result when the message says
            	// an alias is not defined, and otherwise throws or returns a Retry result.
            	result = handleSalesForceAliasError(result, returnedResource, create, id, objectId, userName, e, resource);
            }
        }

        // Only update groups if the first pass succeeded in SUBMITTED state.
        boolean success = (null == result || result.isSubmitted());
        // Group changes run only when no resource call was made (result null) or the result
        // reports submitted.
        if (success && !groupItems.isEmpty()) {
            // The returned resource is passed along so convertSetToAddRemove can read current
            // groups without a second request; it is null when no resource call was made.
            Result groupResult = modifyGroups(objectId, groupItems, returnedResource);
            if (null != groupResult) {
                // Propagate the group result to the group items but clear out
                // the group object.
                groupResult.setObject(null);
                // Each group item gets the group result without its object, so the user map is not
                // replaced by group data.
                for (Item item : groupItems) {
                    item.setResult(groupResult);
                }
            }
        }

        return result;
    }
    
    /**
     * This method handles undefined alias error for salesforce account entity
     * @throws ConnectorException
     */
    private Result handleSalesForceAliasError(Result result, BaseResource returnedResource,
			boolean create, String id, String objectId,String userName, SCIMException e, BaseResource resource)  {
    	// Recovers from "alias is not defined" errors on accounts by reading back the object;
    	// other errors are logged with the request JSON and handed to handleProvisionException.
    	SCIMEndpoint<BaseResource> endpoint = getEndpoint();
    	try {
    	// For an update, the account is fetched again and its current state is returned as
    	// committed.
    	if (e.getMessage() != null && "account".equals(objectType) && e.getMessage().contains("alias is not defined") && !create) {
    		try {
    			List<String> attributeList = getQuerySchemaAttributes();
    			returnedResource = endpoint.get(id, null, attributeList.toArray(new String[attributeList.size()]));
    			objectId = returnedResource.getId();

    			result = new Result(Result.Status.Committed);
    			result.setObject(objectToMap(returnedResource));
    		}
    		catch(ResourceNotFoundException re) {
    			// If the account no longer exists, a committed result is built by hand that marks
    			// the id disabled and inactive.
    			Map<String, Object> map = new HashMap<String, Object>();
    			map.put(ATT_ID, id);
    			map.put("*disabled*", true);
    			map.put(ATT_ACTIVE, false);
    			result = new Result(Result.Status.Committed);
    			result.setObject(map);
    		}
    	}
    	else if (e.getMessage() != null && "account".equals(objectType) && e.getMessage().contains("alias is not defined") && create) {
    		// For a create the id is not known, so the account is looked up by an equality filter
    		// on userName, e.g. userName eq "jdoe"; the first match is used.
    		String accountFilter = "userName eq \"" + userName + "\"";
    		Resources<BaseResource> resources = null;
    		List<String> attributeList = getQuerySchemaAttributes();
			resources = endpoint.query(accountFilter, null, null, attributeList.toArray(new String[attributeList.size()]));
    		if(resources != null) {
    			Iterator<BaseResource> it = resources.iterator();
    		    if(it!= null && it.hasNext()) {
    		    	returnedResource = it.next();
    		    }
    		}
    		// No match means the create really failed, so the original exception is handled.
    		if(returnedResource == null) {
    			if (_errorEnabled) {
    				log.error("Resource not found by userName: " + userName, e);
    			}
    			result = handleProvisionException(e);
    		}
    		else {
    		objectId = returnedResource.getId();
    		result = new Result(Result.Status.Committed);
    		result.setObject(objectToMap(returnedResource));
    		}
    	}
    	else {

    		if (_errorEnabled) {
    			log.error("Problem creating or updating. Json Request: " + logResource( resource ), e);
    		}
    		result = handleProvisionException(e);
    	}
    	}
        catch(UnauthorizedException ue) {
        	regenerateAccessToken(ue);
            
            //token regenerated, call this method again
        	result = handleSalesForceAliasError(result, returnedResource, create, id, objectId, userName, e, resource);
        }
    	catch(SCIMException ex) {
            if (_errorEnabled) {
                log.error("Problem while get account: " + id + ". " + ex.getMessage() + "\n Json request: " + logResource( resource ), ex);
            }
            result = handleProvisionException(ex);
        }
    	return result;
    } 

    /**
     * Returns a Retry result only for a ServerErrorException whose text contains
     * "java.net.connectexception" in any case; every other exception is rethrown as
     * ConnectorException, so a non-null return always means Retry.
     */
    private Result handleProvisionException(SCIMException e)
            throws ConnectorException {
        Result result = null;
        if (e instanceof ServerErrorException) {
           String errorMsg = e.toString();     
           if (null != errorMsg && errorMsg.toLowerCase().contains("java.net.connectexception"))
           {
               // Connection failures are returned as retryable.
               result = new Result();
               result.setStatus(Result.Status.Retry);
               result.add(e);
           }
        }
        if (null == result) {
            throw new ConnectorException(e);
        }
        return result;
    }

    /**
     * Builds the resource to POST or PUT: for an update the current server copy is fetched and the
     * items are merged into it, for a create a fresh resource is used.
     */
    private BaseResource requestToResource(String id, List<Item> items, boolean create, SCIMEndpoint<BaseResource> endpoint) throws UnauthorizedException, SCIMException {
    	BaseResource resource = null;
    	boolean patchSupported = false;
        // With patchSupported false the test reduces to !create, so every update starts from the
        // server's current copy and attributes not named in the items survive the PUT.
        if (!patchSupported && !create) {
            // Get the current version of the resource and set values in the
            // current resource.
        	if("account".equals(objectType)) {
        		// Accounts are fetched with getAttributesToUpdate: all core User attributes plus
        		// extensions minus skipped ones, so skipped attributes are absent from the PUT
        		// body.
        		List<String> attributeList = getAttributesToUpdate();
            	resource = endpoint.get(id, null, attributeList.toArray(new String[attributeList.size()]));
        	}
        	else if("group".equals(objectType)) {
        		resource = endpoint.get(id);
        	}
        } else {
            // Create a new resource from scratch.
            resource = endpoint.newResource();
        }

        if (null != items) {
            Map<String, Object> attrMap = new HashMap<String, Object>();
            // The removal map is reset per request; it keeps the values seen before each Remove
            // for removeComplexAttributeValue.
            complexValuesToRemMap.clear();

            // Read the current map so we can combine it when adding to an existing list.
            Map<String, Object> resourceMap = readAttributes(resource);

            for (Item item : items) {
                // A "memberGroups" item is rewritten into a "members" item before the operation is
                // applied.
                item = unmapGroupHierarchy(item, resourceMap);
                Object val = null;
                switch(item.getOperation()) {
                // Add appends to the existing values without removing duplicates; for example
                // existing [a] plus add [b, a] gives [a, b, a].
                case Add:
                    {
                    List<Object> vals = readExistingValues(item.getName(), attrMap, resourceMap);
                    val = addValues(vals, getAsList(item.getValue()));
                    }
                    break;
                // Remove records the pre-removal values under the item name, then removes the
                // item's values; example: existing [a, b, c] minus [b] gives [a, c].
                case Remove:
                	{
                    List<Object> vals = readExistingValues(item.getName(), attrMap, resourceMap);
                	      
                	// On a second Remove for the same name, the whole current list is appended as
                	// one nested element of the recorded list.
                	if(complexValuesToRemMap.containsKey(item.getName())) {
                		List<Object> lstlValues = (List<Object>)complexValuesToRemMap.get(item.getName());
                		lstlValues.add(vals);
                		complexValuesToRemMap.put(item.getName(), lstlValues);
                	} else {
                		if(!Util.isEmpty(vals)) {
                			List<Object> lstlValuesToRemove = new ArrayList<Object>();
                			lstlValuesToRemove.addAll(vals);
                			complexValuesToRemMap.put(item.getName(), lstlValuesToRemove);
                		}
                	}
                	val = removeValues(vals, getAsList(item.getValue()));
                	}
                	break;
                case Set:
                    // Set replaces the value entirely; a null value later removes the attribute in
                    // setAttributeValues.
                    val = item.getValue();
                    break;
                default :
                    throw new ConnectorException("Unhandled operation: " + item);
                }
                // Shapes the value to the schema's cardinality before it is written.
                val = ensureCardinality(item.getName(), val);

                // The "*password*" item is written to the SCIM "password" attribute.
            	if(item.getName().equalsIgnoreCase("*password*")) {
                	// Later items with the same name overwrite earlier ones in attrMap, though
                	// readExistingValues lets Add and Remove build on earlier results first.
                	attrMap.put(ATT_PASSWORD, val);
                }
            	else
            	{
            		  attrMap.put(item.getName(), val);
            	}
            	
            }
            if(log.isDebugEnabled())
            	log.debug("complexValuesToRemMap values "+complexValuesToRemMap);
            	
            // writeToResource clears and refills complexAttributeProvisioningMap with dotted keys
            // it cannot map to a descriptor.
            writeToResource(attrMap, resource);
            if(!Util.isEmpty(complexAttributeProvisioningMap)) {
            	// Dotted complex keys are written only after the plain attributes, so their
            	// full-attribute replacement is what the resource ends up with.
            	writeComplexAttrsToResource(resource);
            }
        }
        return resource;
    }
    
    /**
     * Sorts the deferred dotted keys by attribute prefix into one map per complex attribute and
     * writes each group as a whole; keys with a null value instead trigger removal of recorded
     * values.
     */
    private void writeComplexAttrsToResource(BaseResource resource) {
    	Map<String, Object> emailsMap = new HashMap<String, Object>();
    	Map<String, Object> addressesMap = new HashMap<String, Object>();
    	Map<String, Object> photosMap = new HashMap<String, Object>();
    	Map<String, Object> imsMap = new HashMap<String, Object>();
    	Map<String, Object> phoneNumbersMap = new HashMap<String, Object>();
    	Map<String, Object> rolesMap = new HashMap<String, Object>();
    	Map<String, Object> groupsMap = new HashMap<String, Object>();
    	Map<String, Object> entitlementsMap= new HashMap<String, Object>();
    	Map<String, Map<String, Object>> attrDataMap = new HashMap<String, Map<String, Object>>();
    	
    	for(Map.Entry<String, Object> entry : complexAttributeProvisioningMap.entrySet()) {
    		if(entry.getValue() != null){
		    	// Matching is by startsWith, so "emails.work.value" lands in the emails map; keys
		    	// matching none of the eight prefixes are dropped.
		    	if(entry.getKey().startsWith(ATT_EMAILS)) {
		    		emailsMap.put(entry.getKey(), entry.getValue());
		    	} else if(entry.getKey().startsWith(ATT_ADDRESSES)) {
		    		addressesMap.put(entry.getKey(), entry.getValue());
		    	} else if(entry.getKey().startsWith(ATT_PHOTOS)) {
		    		photosMap.put(entry.getKey(), entry.getValue());
		    	} else if(entry.getKey().startsWith(ATT_IMS)) {
		    		imsMap.put(entry.getKey(), entry.getValue());
		    	} else if(entry.getKey().startsWith(ATT_PHNOS)) {
		    		phoneNumbersMap.put(entry.getKey(), entry.getValue());
		    	}
		    	else if(entry.getKey().startsWith(ATT_ROLES)) {
		    		rolesMap.put(entry.getKey(), entry.getValue());
		    	}
		    	else if(entry.getKey().startsWith(ATT_ENTITLEMENTS))
		    	{
		    		entitlementsMap.put(entry.getKey(), entry.getValue());
		    	}
		    	else if(entry.getKey().startsWith(ATT_GROUPS))
		    	{
		    		groupsMap.put(entry.getKey(), entry.getValue());
		    	}
    		}
    		else
    		{
    			if(log.isDebugEnabled())
    				log.debug("Proceeding with removing "+ entry.getKey() +" from SCIMObject");
    			// A null value asks to remove the values recorded for this key in
    			// complexValuesToRemMap from the current attribute.
    			removeComplexAttributeValue(entry.getKey(), entry.getValue(), resource);
    		}
		}
    	attrDataMap.put(ATT_EMAILS, emailsMap);
    	attrDataMap.put(ATT_ADDRESSES, addressesMap);
    	attrDataMap.put(ATT_PHOTOS, photosMap);
    	attrDataMap.put(ATT_IMS, imsMap);
    	attrDataMap.put(ATT_PHNOS, phoneNumbersMap);
    	attrDataMap.put(ATT_ROLES, rolesMap);
    	attrDataMap.put(ATT_ENTITLEMENTS, entitlementsMap);
    	attrDataMap.put(ATT_GROUPS, groupsMap);
    	
    	// Each non-empty group replaces the whole SCIM attribute of that name on the resource.
    	setComplexAttributeValues(attrDataMap, resource);
    }
    
    /**
     * Rewrites a multi-valued complex attribute without the entries whose "value" sub-attribute
     * appears in the list recorded for this key; example: emails a, b, c with recorded [b] keep a
     * and c.
     */
    private void removeComplexAttributeValue(String attributeToRemove, Object value, BaseResource resource) {
    	SCIMObject scimObject = resource.getScimObject();    	
    	ResourceDescriptor rd = resource.getResourceDescriptor();
    	AttributeDescriptor mainDescriptor = null;
    	SCIMAttributeValue[] complexVal = null;
    	String[] subAdName =attributeToRemove.split("\\.");	
    	// Returns at once when the Remove step recorded nothing for this key.
    	List<Object> lstlToRemove = (List<Object>)complexValuesToRemMap.get(attributeToRemove);
    	
    	/** return back from method if no remove attribute found from complexValuesToRemMap */
    	if(Util.isEmpty(lstlToRemove))
		    return;
    	int attributeCounter = 0, complexValCounter = 0;
    	
		    for (AttributeDescriptor current : rd.getAttributes()) 
		    {	
		        // The first dotted segment, e.g. "emails" in "emails.work.value", selects the
		        // top-level descriptor.
		        if (subAdName[0].equals(current.getName())) 
		            {
		                 mainDescriptor = current;
		                break;
		            }
		    }
    	
	    	SCIMAttribute attr = scimObject.getAttribute(mainDescriptor.getSchema(), mainDescriptor.getName());
	        if (null != attr) 
	        	complexVal = attr.getValues();                
	
	        // The array is sized for all current entries, then the kept ones are copied into a
	        // trimmed array.
	        SCIMAttributeValue[] scimMutliAttrArray= new SCIMAttributeValue[complexVal.length];
	        for (SCIMAttributeValue scimAttrValue: complexVal) 
	        {
	                // Each entry must have a "value" sub-attribute; the comparison is on its
	                // string form.
	                String scimValue = scimAttrValue.getAttribute("value").getValue().getStringValue();
	                
	                log.debug("Current Value :" + scimValue);
	                if(lstlToRemove != null && !(lstlToRemove.contains(scimValue))) 
	                {
	                	log.debug("Adding Value back :" + scimValue);
	                	scimMutliAttrArray[attributeCounter] = complexVal[complexValCounter];
	                    attributeCounter++;
	                }                                        
	                complexValCounter++;
	        }
	            
	         /** removes empty attribute space at the end of array */
	        SCIMAttributeValue[] finalMutliAttrArray = new SCIMAttributeValue[attributeCounter];
	        System.arraycopy(scimMutliAttrArray, 0, finalMutliAttrArray, 0, attributeCounter);
	        
	        // When no entry is kept, the attribute is removed entirely instead of being set to an
	        // empty array.
	        if (attributeCounter == 0) {
	        	if(log.isDebugEnabled())
	        		log.debug("No attributes found to be set, removing the complete schema for " + mainDescriptor.getName());
	
	       		scimObject.removeAttribute(mainDescriptor.getSchema(), mainDescriptor.getName());
	    	}
	        else {
		    	if(log.isDebugEnabled()) {
		    		log.debug("Setting new values for schema: " + mainDescriptor.getName());
		    	}
		        scimObject.setAttribute(SCIMAttribute.create(mainDescriptor, finalMutliAttrArray));
		    }
	        
    }
    /**
     * Returns every core SCIM User attribute name, plus configured extension attributes, minus
     * configured skipped ones; example: with skipSchemaAttributes [photos] the list holds all core
     * names except photos.
     */
    public List<String> getAttributesToUpdate()
	{     
     List<String> attributeList = new ArrayList<String>();
     List<String> skipAttrList = (List<String>) config.getAttribute(SKIP_SCHEMA_ATTR);
     List<String> extensionAttrList = (List<String>) config.getAttribute(EXTENSION_SCHEMA_ATTR);
     Collection<AttributeDescriptor> userAttributes = new ArrayList<AttributeDescriptor>();
     userAttributes = CoreSchema.USER_DESCRIPTOR.getAttributes();
	    
		for(AttributeDescriptor descriptor : userAttributes)
		{
			String name = descriptor.getName();
			attributeList.add(name);
		}
		
		 if (extensionAttrList != null && extensionAttrList.size() >0)
	        {
	        	attributeList.addAll(extensionAttrList);
	        }
	        
	        if (skipAttrList != null && skipAttrList.size() > 0 && attributeList != null)
	        {
	        	// removeAll drops every occurrence, so an extension name that also appears in the
	        	// skip list is dropped too.
	        	attributeList.removeAll(skipAttrList);
	        }     
        
        return attributeList;
	}
    
    /**
 	* This method returns the list of schema attributes to request for the current object type
 	*/
    public List<String> getQuerySchemaAttributes()
    {
    	// Chooses queryAccountSchemaAttributes for accounts and queryGroupSchemaAttributes for
    	// anything else; a missing or non-list value gives an empty list, and the configured list
    	// itself is returned, not a copy.
    	Object attrs = null;
    	List<String> schemaAttrs = new ArrayList<String>();
    	if ("account".equals(objectType)) {
    		attrs = config.getAttribute(QUERY_ACCOUT_SCHEMA_ATTR);
    	}
    	else {
    		attrs = config.getAttribute(QUERY_GROUP_SCHEMA_ATTR);
    	}
    	if (attrs != null && (attrs instanceof List<?>))
    		schemaAttrs = (List<String>)attrs;
    	
    	if (_debugEnabled) {
    		log.debug("Supported SCIM attributes: " + schemaAttrs);
    	}
    	return schemaAttrs;
    }

    /**
     * Turns a "memberGroups" item into a "members" item; for Set it keeps the current user members
     * and replaces only the group members.
     */
    private Item unmapGroupHierarchy(Item item, Map<String, Object> resource) {
        Item mapped = item;
        if (ATT_MEMBER_GROUPS.equals(item.getName())) {
            if (Item.Operation.Set.equals(item.getOperation())) {
                // If a set operation against a group, combine the current
                // users-only list with the set of groups to set.
                @SuppressWarnings("unchecked")
				List<Map<String,Object>> members  = (List<Map<String,Object>>)
                                  resource.get(ATT_MEMBERS + "_objects");
                // Example: members [{u1, User}, {g1, Group}] with Set memberGroups [g2] becomes
                // members [{u1, User}, {g2, Group}].
                List<String> userMembers = getValuesByType(members,
                              MEMBER_TYPE_USER);
                List<String> groupMembers = getAsStringList(item.getValue());

                List<Map<String, Object>> allMembers =
                                       new ArrayList<Map<String, Object>>();
                if (null != userMembers) {
                    for (String user : userMembers) {
                        allMembers.add(toMultiValueEntry(user, MEMBER_TYPE_USER));
                    }
                }
                if (null != groupMembers) {
                    for (String group : groupMembers) {
                        allMembers.add(toMultiValueEntry(group, MEMBER_TYPE_GROUP));
                    }
                }

                // The rebuilt list holds typed maps, so setAttributeValues takes each entry's
                // value from the map.
                mapped = new Item(ATT_MEMBERS, item.getOperation(), allMembers);

            } else {
                // Add and Remove pass the value through to members unchanged.
                mapped = new Item(ATT_MEMBERS, item.getOperation(), item.getValue());
            }
        }
        return mapped;
    }

    /**
     * Builds one multi-valued entry of the form {value, type}.
     */
    private static Map<String, Object> toMultiValueEntry(String value, String type) {
        Map<String, Object> entry = new HashMap<String, Object>();
        entry.put(SUB_ATT_VALUE, value);
        entry.put(SUB_ATT_TYPE, type);
        return entry;
    }

    /**
     * Finds the current values for an attribute, preferring values already produced for earlier
     * items of this request over the server's copy; returns null when neither has any.
     */
    @SuppressWarnings("rawtypes")
	private List<Object> readExistingValues(String attrName, Map<String, Object> readMap, Map<String, Object> resourceMap) {
        // check in attrMap first as it can contain values from different attributes
    	Object val = readMap.get(attrName + "_objects");
        // The raw "_objects" form is preferred to the simple list so complex entries keep their
        // sub-attributes when merged.
        if (null == val) {
            val = readMap.get(attrName);
        }
        
    	// The server copy is consulted only when no earlier item touched the attribute; e.g. two
    	// Add items on "roles" build on each other.
    	if (null == val) {
    		val = resourceMap.get(attrName + "_objects");
    		if (null == val) {
        		val = resourceMap.get(attrName);
        	}
    	}

        return (null != val) ? getAsList(val) : null;
    }

    /**
     * Returns a new list: existing values first, then the added ones; either argument may be null.
     */
    private static List<Object> addValues(List<Object> existing, List<Object> add) {
        List<Object> vals = new ArrayList<Object>();
        if (null != existing) {
            vals.addAll(existing);
        }
        if (null != add) {
            vals.addAll(add);
        }
        return vals;
    }

    /**
     * For each value to remove, deletes the first matching entry: maps match on "value", nested
     * lists match when any string inside equals it, other objects match by equals; changes and
     * returns the existing list, and a null list stays null.
     */
    private static List<Object> removeValues(List<Object> existing, List<Object> remove)
    {
        if ((null != existing) && (null != remove)) {
            for (Object removeMe : remove) {
                boolean removed = false;
                for (Iterator<Object> it = existing.iterator();
                        it.hasNext() && !removed;)
                {
                    Object current = it.next();
                    if (current instanceof Map) {
                    	@SuppressWarnings("unchecked")
						Map<String, Object> map = (Map<String, Object>) current;
                        String val = (String) map.get(SUB_ATT_VALUE);
                        if (null != val && val.equals(removeMe)) {
                            it.remove();
                            removed = true;
                        }
                    }
                    else if (current instanceof List) {
                    	@SuppressWarnings("unchecked")
						List<Object> lstlValues = (List<Object>)current;
                    	for(Object obj : lstlValues) {
                    		String val = (String)obj;
                    		if(null != val && val.equals(removeMe)) {
                    			it.remove();
                    			removed = true;
                    		}
                    	}
                    }
                    else {
                        if ((null != current) && (current.equals(removeMe))) {
                            it.remove();
                            removed = true;
                        }
                    }
                }
            }
        }
        return existing;
    }

    /**
     * Shapes a value to the schema's cardinality: multi-valued attributes get a list,
     * single-valued ones get a scalar; attributes not in the schema count as single-valued.
     */
    private Object ensureCardinality(String attrName, Object val) {
        Object returnVal = val;
        boolean multi = false;
        
        Schema schema = getSchema();
        if (null != schema) {
            Schema.Attribute attr = null;
            for (Schema.Attribute current : schema.getAttributes()) {
                if (attrName.equals(current.getName())) {
                    attr = current;
                    break;
                }
            }
            if (null != attr) {
                multi = attr.isMulti();
            }
        }

        // A scalar for a multi-valued attribute is wrapped by getAsList, e.g. "a" becomes [a].
        if (multi) {
            if (!(val instanceof List)) {
                returnVal = getAsList(val);
            }
        } else {
            // Not a multi-valued attribute.
            if (val instanceof List) {
                List<?> l = (List<?>) val;
                if (l.size() > 1) {
                    log.warn("Unexpected multiple values for single valued attribute - " + attrName);
                } else {
                    returnVal = (! l.isEmpty()) ? l.get(0) : null;
                }
            }
        }
        return returnVal;
    }

    /**
     * Applies group-membership items by updating each group's members list with this member id;
     * returns the result of the last group updated.
     */
    private Result modifyGroups( String memberId, List<Item> groupItems,
            BaseResource userResource)
            throws ConnectorException {
        Result result = null;

        // A single Set item is first turned into Add and Remove items against the current
        // memberships.
        groupItems = convertSetToAddRemove(memberId, userResource, groupItems);

        // update and getEndpoint follow objectType, so it is switched to "group" for the group
        // calls and restored in finally even on failure.
        String prevObjectType = objectType;
        setObjectType("group");
        try {

            // Group up the requests by group and update.  Each group may be
            // added to or removed from.
            Map<String, List<Item>> requestsByGroup = new HashMap<String, List<Item>>();
            // Items are grouped per group id; e.g. Add [g1, g2] and Remove [g3] give three groups,
            // each with one members item for memberId.
            for (Item item : groupItems) {
               
                // create an Item for each group
            	List<Object> groupIds = getAsList(item.getValue());
                for (Object groupIdObj : groupIds ) {
                    String groupId = (String) groupIdObj ;
                    List<Item> itemsForGroup = requestsByGroup.get(groupId);
                    if (null == itemsForGroup) {
                        itemsForGroup = new ArrayList<Item>();                        
                        requestsByGroup.put(groupId, itemsForGroup);
                    }
                    // Add the member that needs to be updated.
                    Item groupItem = new Item(ATT_MEMBERS, item.getOperation(), memberId);
                    itemsForGroup.add(groupItem);
                }
            }

            // Groups are updated in HashMap order, which is not the order of the items.
            for (Map.Entry<String, List<Item>> entry : requestsByGroup.entrySet()) {
                String groupId = entry.getKey();
                List<Item> itemsForGroup = entry.getValue();

                if(_debugEnabled) {
                    log.debug("update group "+groupId + " for: " + itemsForGroup);
                }
                
                // Each group update goes through createOrUpdate, so it uses PATCH or a full PUT of
                // the group like any other update.
                result = update(groupId, itemsForGroup);
            }
        } catch (Exception e) {
            if(_errorEnabled)
            	log.error("Exception for " + memberId + " in modifyGroups " + e.getMessage(), e);
            
            throw new ConnectorException("Exception in modifyGroups for " + memberId + " " + e.getMessage(), e);
        } finally {
            setObjectType(prevObjectType);
        }

        return result;
    }

    /**
     * Converts a single Set item for groups into Add and Remove items based
     * on the current group memberships.
     */
    private List<Item> convertSetToAddRemove(String memberId, BaseResource userResource,
            List<Item> groupItems)
    {
        // Converts one Set of groups into Add and Remove items by comparing with the current
        // direct groups; Add and Remove item lists pass through unchanged.
        List<Item> items = groupItems;

        if (!groupItems.isEmpty() &&
                Item.Operation.Set.equals(groupItems.get(0).getOperation()))
        {
            // Only the first item's operation is checked; a Set mixed with other items is rejected
            // here.
            if (1 != groupItems.size()) {
                throw new ConnectorException("Expected one Set item: " + groupItems);
            }

            // Need to figure out the current group memberships.  To do this,
            // read the user.
            Map<String, Object> user = null;
            // The resource returned by create or update is used when available; otherwise the
            // account is read with objectType set to "account" and restored afterwards.
            if (null != userResource) {
                user = objectToMap(userResource);
            } else {
                String prevType = getObjectType();
                try {
                    setObjectType("account");
                    user = read(memberId);
                } finally {
                    setObjectType(prevType);
                }
            }
            
            // userToMap keeps only direct groups under "groups", so indirect groups are never
            // removed here.
            List<String> current = (List<String>) user.get(ATT_GROUPS);
            List<String> desired = getAsStringList(groupItems.get(0).getValue());

            // Default missing lists to empty.
            current = (null != current) ? current : new ArrayList<String>();
            desired = (null != desired) ? desired : new ArrayList<String>();

            // Calculate the required state.
            List<String> toAdd = new ArrayList<String>(desired);
            toAdd.removeAll(current);
            List<String> toRemove = new ArrayList<String>(current);
            toRemove.removeAll(desired);

            // Convert the items.
            items = new ArrayList<Item>();
            for (String groupId : toAdd) {
                items.add(new Item(ATT_GROUPS, Item.Operation.Add, groupId));
            }
            for (String groupId : toRemove) {
                items.add(new Item(ATT_GROUPS, Item.Operation.Remove, groupId));
            }
        }

        return items;
    }
    
   
    /**
     * Writes each prepared attribute onto the resource; names that are neither a descriptor nor a
     * sub-attribute but start with a complex attribute name are deferred to
     * complexAttributeProvisioningMap.
     */
    private void writeToResource(Map<String, Object> toWrite, BaseResource resource) {
        SCIMObject scimObject = resource.getScimObject();
        ResourceDescriptor rd = resource.getResourceDescriptor();
        // Cleared here on every call, so deferred keys from a previous request never leak into
        // this one.
        complexAttributeProvisioningMap.clear();       
        
        for (Map.Entry<String, Object> entry: toWrite.entrySet()) {
            String attrName = entry.getKey();
            Object value = entry.getValue();
            String[] subAdName = null; 
            AttributeDescriptor ad = null;
            AttributeDescriptor subAd = null;

            // Find the descriptor by simple name.
            for (AttributeDescriptor current : rd.getAttributes()) {
                // Exact, case-sensitive match on the top-level descriptor name.
                if (attrName.equals(current.getName())) {
                    ad = current;
                    break;
                }
            }

            // If not found, search for attribute with a sub-attribute matching
            // the name.
            if (null == ad) {
                // Complex descriptors are tried in schema order: a matching sub-attribute (after
                // scimAttrMapping) wins; otherwise a name starting with the descriptor's name,
                // such as "emails.work.value", is deferred and the search stops.
                for (AttributeDescriptor current : rd.getAttributes()) {
                    if (AttributeDescriptor.DataType.COMPLEX.equals(current.getDataType())) {
                    	String subName = mapSubAttributeName(current.getName(), attrName);
                    	subAdName = getSubName(current.getName(), attrName);
                        subAd = findSubAttribute(current, subName);
                        if (null != subAd) {
                            ad = current;
                            break;
                        } else if(!Util.isEmpty(subAdName)) {
                        	complexAttributeProvisioningMap.put(attrName, value);
                        	break;
                        }
                    }
                }
            }

            if (_debugEnabled) {
                log.debug("Found attribute descriptor for " + attrName + " -> " + ad);
            }
            // Deferred names and names that match nothing leave ad null and are not written here.
            if (null != ad) {
                setAttributeValues(ad, subAd, value, scimObject);
            }
        }
    }
    
    /**
     * Splits a dotted name when it starts with the parent name, e.g. ("emails",
     * "emails.work.value") gives [emails, work, value]; otherwise returns null.
     */
    private static String[] getSubName(String parent, String attrName) {
    	if(attrName.startsWith(parent)) {
    		return attrName.split("\\.");
    	}
		return null;
	}
    
    /**
     * Case-sensitive search among the descriptor's sub-attributes; returns null when none matches.
     */
    private static AttributeDescriptor findSubAttribute(AttributeDescriptor ad, String subName) {
        for (AttributeDescriptor currentSub : ad.getSubAttributes()) {
            if (subName.equals(currentSub.getName())) {
            	return currentSub;
            }
        }
		return null;
	}
    
    /**
     * Writes the grouped complex values; addresses are handled on their own because several keys
     * combine into one address entry, while the other seven attributes get one entry per value.
     */
    private void setComplexAttributeValues(Map<String, Map<String, Object>> attrMap, BaseResource resource) {
    	SCIMObject scimObject = resource.getScimObject();
        ResourceDescriptor rd = resource.getResourceDescriptor();
        String[] complexAttrs = {ATT_EMAILS, ATT_PHNOS, ATT_IMS, ATT_PHOTOS, ATT_ROLES, ATT_ENTITLEMENTS, ATT_GROUPS};
        Map<String, Object> addressesMap = attrMap.get(ATT_ADDRESSES);
        if(!Util.isEmpty(addressesMap)) {
        	updateSCIMObjectforAddresses(ATT_ADDRESSES, addressesMap, scimObject, rd);
        }
    	for(String complexAttr : complexAttrs) {
        	Map<String, Object> complexAttrMap = attrMap.get(complexAttr);
        	if(!Util.isEmpty(complexAttrMap)) {
        		updateSCIMObjectforComplexAttr(complexAttr, complexAttrMap, scimObject, rd);
        	}
        }
	}
    
    /**
     * Combines keys such as "addresses.home.streetAddress" into one complex value per address
     * type, adds a "type" sub-attribute, and replaces the whole addresses attribute.
     */
    private void updateSCIMObjectforAddresses(String attrName, Map<String, Object> valueMap, SCIMObject scimObject, ResourceDescriptor rd) {
    	Map<String, Object> addressGroup = new HashMap<String, Object>();
    	Map<String, Object> homeAddresses = new HashMap<String, Object>();
    	Map<String, Object> workAddresses = new HashMap<String, Object>();
    	Map<String, Object> otherAddresses = new HashMap<String, Object>();
    	
    	for(Map.Entry<String, Object> entry: valueMap.entrySet()) {
    		String[] subType = entry.getKey().split("\\.");
    		// The third dotted segment names the sub-attribute; e.g. addresses.home.locality = X
    		// and addresses.home.postalCode = 1 give one home entry with both.
    		if(entry.getKey().startsWith(ATT_ADDRESSES+".home")) {
              	homeAddresses.put(subType[2], entry.getValue());
            } else if (entry.getKey().startsWith(ATT_ADDRESSES+".work")) {
            	workAddresses.put(subType[2], entry.getValue());
            } else if (entry.getKey().startsWith(ATT_ADDRESSES+".other")) {
            	otherAddresses.put(subType[2], entry.getValue());
            }
        }
    	if(!Util.isEmpty(homeAddresses)) {
    		addressGroup.put(ATT_ADDRESSES+".home", homeAddresses);
    	}
    	if(!Util.isEmpty(workAddresses)) {
    		addressGroup.put(ATT_ADDRESSES+".work", workAddresses);
    	}
    	if(!Util.isEmpty(otherAddresses)) {
    		addressGroup.put(ATT_ADDRESSES+".other", otherAddresses);
    	}
    	
        AttributeDescriptor subDescriptor = null;
        AttributeDescriptor mainDescriptor = null;
        // One array slot per address type that has at least one key.
        SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[addressGroup.size()];
        int counter = 0;

        for (AttributeDescriptor current : rd.getAttributes()) {
            if (attrName.equals(current.getName())) {
                mainDescriptor = current;
                break;
            }
        }
        	for (Map.Entry<String, Object> entry: addressGroup.entrySet()) {
        		String[] subType = entry.getKey().split("\\.");
        		// Each sub-attribute value is cast to String, so the prepared values must already
        		// be strings.
        		Map<String, Object> address = (Map<String, Object>) entry.getValue();
        		List<SCIMAttribute> lstlSubAttributes = new ArrayList<SCIMAttribute>();
        		populateSubAttrList(mainDescriptor, subDescriptor, 
    					SUB_ATT_TYPE, subType[1], lstlSubAttributes);
	        	for( Map.Entry<String, Object> subAttr : address.entrySet()) {
	        		populateSubAttrList(mainDescriptor, subDescriptor, 
	        				subAttr.getKey(), (String) subAttr.getValue(), lstlSubAttributes);
	        	}
	        	scimMutliAttrArray[counter] = SCIMAttributeValue.createComplexValue(lstlSubAttributes);
        		counter++;
        	}
        scimObject.setAttribute(SCIMAttribute.create(mainDescriptor, scimMutliAttrArray));
    }
    
    /**
     * Builds a multi-valued complex attribute with one entry per string value and replaces the
     * whole attribute on the object.
     */
    private void updateSCIMObjectforComplexAttr(String attrName, Map<String, Object> valueMap, SCIMObject scimObject, ResourceDescriptor rd) {
    	AttributeDescriptor subDescriptor = null;
        AttributeDescriptor mainDescriptor = null;
        int counter = 0, multiValueSize = 0;
        // The array size counts each String value once and each List by its size; the filling loop
        // below counts the same way, so the two must stay in step.
        for (Map.Entry<String, Object> entry: valueMap.entrySet()) {
        	if(entry.getValue() instanceof String){
        		multiValueSize++;
        	} else if(entry.getValue() instanceof List) {
            	List<String> lstlValues = (List<String>)entry.getValue();
            	multiValueSize += lstlValues.size();
            }
        }
        SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[multiValueSize];

        for (AttributeDescriptor current : rd.getAttributes()) {
            if (attrName.equals(current.getName())) {
                mainDescriptor = current;
                break;
            }
        }
            for (Map.Entry<String, Object> entry: valueMap.entrySet()) {
            	if(entry.getValue() instanceof String){
		    		// Example: emails.work.value = [a, b] yields two entries, each {type: work,
		    		// value}.
		    		createMultiValuedSCIMAttribute(entry.getKey(), mainDescriptor, 
		    		subDescriptor, scimMutliAttrArray, counter, (String) entry.getValue(), false);
		    		counter++;
		    	} else if(entry.getValue() instanceof List) {
		        	List<String> lstlValues = (List<String>)entry.getValue();
		        	for(String value : lstlValues) {
		        		createMultiValuedSCIMAttribute(entry.getKey(), mainDescriptor, 
			    		subDescriptor, scimMutliAttrArray, counter, value, false);
			    		counter++;
		        	}
		        }
	        }
	        scimObject.setAttribute(SCIMAttribute.create(mainDescriptor, scimMutliAttrArray));
    }
    /**
     * Decodes the dotted key into sub-attributes: four or more segments give type, primary flag
     * and sub-attribute; three give primary flag or type plus sub-attribute; two give only the
     * sub-attribute.
     */
    private void createMultiValuedSCIMAttribute(String attrName, AttributeDescriptor mainDescriptor, 
    		AttributeDescriptor subDescriptor, SCIMAttributeValue[] scimMutliAttrArray, 
    		int counter, String value, Boolean isRemove) {
    	List<SCIMAttribute> lstlSubAttributes = new ArrayList<SCIMAttribute>();
    	String[] subAdName = attrName.split("\\.");
    	if (log.isDebugEnabled())
		{
			log.debug("Adding " + value + " to lstlSubAttributes");
		}
    	// Example: "emails.work.primary.value" with "a@x" gives {type: work, primary: true, value:
    	// a@x}.
    	if(subAdName.length > 3) {
    		populateSubAttrList(mainDescriptor, subDescriptor,
					SUB_ATT_TYPE, subAdName[1], lstlSubAttributes);
	    	
	    	populateSubAttrList(mainDescriptor, subDescriptor,
	    			SUB_ATT_PRIMARY, subAdName[2], lstlSubAttributes);
	    	populateSubAttrList(mainDescriptor, subDescriptor,
	    			subAdName[3], value, lstlSubAttributes);
    	} else if(subAdName.length > 2) {
    		// Example: "emails.secondary.value" gives {primary: false, value}, while
    		// "emails.home.value" gives {type: home, value}.
    		if(subAdName[1].equalsIgnoreCase("primary") || subAdName[1].equalsIgnoreCase(SECONDARY)) {
    			populateSubAttrList(mainDescriptor, subDescriptor, SUB_ATT_PRIMARY, subAdName[1], lstlSubAttributes);
    		} else {
    			populateSubAttrList(mainDescriptor, subDescriptor,
    					SUB_ATT_TYPE, subAdName[1], lstlSubAttributes);
    		}
	    	populateSubAttrList(mainDescriptor, subDescriptor,
	    			subAdName[2], value, lstlSubAttributes);
    	} else if(subAdName.length > 1) {
    		populateSubAttrList(mainDescriptor, subDescriptor,
	    			subAdName[1], value, lstlSubAttributes);
    	}
    	
    	// Remove entries also carry operation = delete, which marks them for deletion in a PATCH
    	// body.
    	if(isRemove)
    	{
    		populateSubAttrList(mainDescriptor, subDescriptor,
					SUB_ATT_OPERATION, DELETE, lstlSubAttributes);
    	}

    	// The entry is written into the caller's array at the given index; the caller advances the
    	// index.
    	scimMutliAttrArray[counter] = SCIMAttributeValue.createComplexValue(lstlSubAttributes);
    	if (log.isDebugEnabled())
		{
			log.debug("Added MultiValuedSCIMAttribute  " + scimMutliAttrArray[counter]);
		}
    }
    
    
    /**
     * Appends one sub-attribute built from the named descriptor of the main attribute; the
     * subDescriptor argument is replaced by that lookup.
     */
    private void populateSubAttrList(AttributeDescriptor mainDescriptor, AttributeDescriptor subDescriptor,
    		String descriptorName, String subAdValue, List<SCIMAttribute> lstlSubAttributes) {
    	subDescriptor = findSubAttribute(mainDescriptor,  descriptorName);
    		if(log.isDebugEnabled()) {
    			log.debug("Creating subAttribute for " + descriptorName +
    					" with value as "+ subAdValue);
    		}
    	// For the primary sub-attribute the text "primary" in any case means true and anything
    	// else, e.g. "secondary", means false.
    	if(descriptorName.equalsIgnoreCase(SUB_ATT_PRIMARY)) {
    		if(subAdValue.equalsIgnoreCase(SUB_ATT_PRIMARY)) {
    			lstlSubAttributes.add(SCIMAttribute.create(subDescriptor,
    			 		new SCIMAttributeValue []
    		 			{createSimpleAttrVal(subDescriptor, true)}));
    		} else {
    			lstlSubAttributes.add(SCIMAttribute.create(subDescriptor,
        		 		new SCIMAttributeValue []
     			 			{createSimpleAttrVal(subDescriptor, false)}));
    		}
    	} else {
    		lstlSubAttributes.add(SCIMAttribute.create(subDescriptor,
     		 		new SCIMAttributeValue []
  			 			{createSimpleAttrVal(subDescriptor, subAdValue)}));
    	}
    }

    /**
     * Writes a value either into one sub-attribute of a single complex attribute or as the whole
     * attribute; a null value clears the sub-attribute or removes the attribute.
     */
    private void setAttributeValues(AttributeDescriptor ad, AttributeDescriptor subAd,
            Object value, SCIMObject scimObject) {
        // Example: name holds givenName and familyName; setting givenName keeps familyName and
        // replaces givenName with the new value.
        if (AttributeDescriptor.DataType.COMPLEX.equals(ad.getDataType()) && subAd != null) {
            // If there are existing entries for the attribute, extract them and
            // set them on the object again after removing the sub-attribute.
            Collection<SCIMAttribute> subs = null;
            SCIMAttribute attr = scimObject.getAttribute(ad.getSchema(), ad.getName());
            if (null != attr) {
                // Only the first value of the existing complex attribute is used as the starting
                // set of sub-attributes.
                SCIMAttributeValue complexVal = attr.getValue();
                Map<String, SCIMAttribute> subMap = complexVal.getAttributes();
                subs = new ArrayList<SCIMAttribute>(subMap.values());
            }
            subs = (null != subs) ? subs : new ArrayList<SCIMAttribute>();

            // Remove the specified sub attribute.
            removeSubAttribute(subAd, subs);
            if (null != value) {
                SCIMAttributeValue subAttrVal = createSimpleAttrVal(subAd, value);
                subs.add(SCIMAttribute.create(subAd,
                    new  SCIMAttributeValue []{subAttrVal}));
            }

            // If we have any subs remaining, add them.  If not, remove.
            if (!subs.isEmpty()) {
                SCIMAttributeValue subAttrs = SCIMAttributeValue.createComplexValue(subs);
                scimObject.setAttribute(SCIMAttribute.create(ad,
                        new SCIMAttributeValue [] { subAttrs }));
            } else {
                scimObject.removeAttribute(ad.getSchema(), ad.getName());
            }
        } else {
            if (null == value) {
                scimObject.removeAttribute(ad.getSchema(), ad.getName());
            } else {
                SCIMAttributeValue[] attrVals = null;
                if (ad.isMultiValued()) {
                    // Each element becomes a value built with the "value" sub-attribute's
                    // descriptor; a map element contributes its "value" entry.
                    List<Object> values = getAsList(value);
                    attrVals = new SCIMAttributeValue[values.size()];
                    for (int i = 0; i < attrVals.length; i++) {
                        Object current = values.get(i);
                        Object val = null;
                        String type = null;
                        if (current instanceof Map) {
                        	@SuppressWarnings("unchecked")
							Map<String, Object> map = (Map<String, Object>) current;
                            val = map.get(SUB_ATT_VALUE);
                            type = (String) map.get(SUB_ATT_TYPE);
                        } else {
                            val = current;
                            type = getMultivaluedType(ad);
                        }
                        subAd = findSubAttribute(ad, SUB_ATT_VALUE);
                        attrVals[i] = createSimpleAttrVal(subAd, val);
                    }
                } else {
                    attrVals = new SCIMAttributeValue[1];
                    // Single-valued attributes become one value of the descriptor's own type.
                    attrVals[0] = createSimpleAttrVal(ad, value);
                }
                scimObject.setAttribute(SCIMAttribute.create(ad, attrVals));
            }
        }
    }

    /**
     * Removes every sub-attribute with the same name, not only the first.
     */
    private static void removeSubAttribute(AttributeDescriptor subAd, Collection<SCIMAttribute> subs) {
        if (null != subs) {
            for (Iterator<SCIMAttribute> it = subs.iterator(); it.hasNext();) {
                SCIMAttribute attr = it.next();
                if (subAd.getName().equals(attr.getName())) {
                    it.remove();
                }
            }
        }
    }

    /**
     * Returns "work" for emails, phoneNumbers and addresses, "User" for members, and null for the
     * rest.
     */
    private static String getMultivaluedType(AttributeDescriptor ad) {
        String type = null;
        String attrName = ad.getName();
        if (ATT_EMAILS.equals(attrName) || ATT_PHNOS.equals(attrName) || ATT_ADDRESSES.equals(attrName)) {
            type = "work";
        } else
        if (ATT_MEMBERS.equals(ad.getName())) {
            type = MEMBER_TYPE_USER;
        }
        return type;
    }

    /**
     * Builds one SCIM value for the descriptor: multi-valued descriptors go through the SDK Entry
     * resolvers, single-valued ones through typed factories that cast the Java value.
     */
    private SCIMAttributeValue createSimpleAttrVal(AttributeDescriptor ad, Object value) {
        SCIMAttributeValue attrVal = null;

        if (ad.isMultiValued())
        {
            AttributeValueResolver resolver = null;
            // Only BINARY, BOOLEAN, DATETIME and STRING have a resolver; other types log a warning
            // and return null.
            switch (ad.getDataType()) {
            case BINARY:
                resolver = Entry.BINARIES_RESOLVER;
                break;
            case BOOLEAN:
                resolver = Entry.BOOLEANS_RESOLVER;
                break;
            case DATETIME:
                resolver = Entry.DATES_RESOLVER;
                break;
            case STRING:
                resolver = Entry.STRINGS_RESOLVER;
                break;
            default :
                if (log.isWarnEnabled()) {
                    log.warn("Unhandled data type for " + ad.getName() + " - " + ad.getDataType());
                }
                break;
            }
            try {
                if (null != resolver) {
                    attrVal = resolver.fromInstance(ad, value);
                }
            } catch (InvalidResourceException e) {
                throw new ConnectorException(e);
            }
        }
        else {
            // The value must already have the matching Java type, e.g. a Boolean for BOOLEAN and a
            // String for DECIMAL or INTEGER; a wrong type fails with ClassCastException.
            switch (ad.getDataType()) {
            case BINARY:
                attrVal = SCIMAttributeValue.createBinaryValue((byte[]) value);
                break;
            case BOOLEAN:
                attrVal = SCIMAttributeValue.createBooleanValue((Boolean) value);
                break;
            case DATETIME:
                attrVal = SCIMAttributeValue.createDateValue((Date) value);
                break;
            case DECIMAL:
                attrVal = SCIMAttributeValue.createValue(ad.getDataType(), (String) value);
                break;
            case INTEGER:
                attrVal = SCIMAttributeValue.createValue(ad.getDataType(), (String) value);
                break;
            case STRING:
                attrVal = SCIMAttributeValue.createStringValue((String) value);
                break;
            default:
                if (log.isWarnEnabled()) {
                    log.warn("Unhandled data type for " + ad.getName() + " - " + ad.getDataType());
                }
                break;
            }
        }

        return attrVal;
    }
    
    /**
     * Builds a new SCIMService for the configured host, choosing credentials in this order: basic,
     * apiToken, cached generated token, oauth2, then a configured bearer token.
     */
    private SCIMService createService() throws ConnectorException {
    	SCIMService service = null;

    	String baseUrl = getRequiredString(CONFIG_HOST);
        String authType = getString(CONFIG_AUTH_TYPE);
        authType = (null != authType) ? authType : AUTH_TYPE_BASIC;
        String bearerToken = getString(CONFIG_OAUTH_BEARER_TOKEN);

        // Create the SCIMService instance with the configured base URI.
        URI uri = null;
        try {
            // A malformed host URL is reported as ConnectorException before any request is made.
            uri = new URI(baseUrl);
        } catch (URISyntaxException e) {
            throw new ConnectorException(e.getMessage(), e);
        }
        if (AUTH_TYPE_BASIC.equals(authType)) {
            // Create the basic credential.
            String username = getRequiredString(CONFIG_USER);
            // Basic auth needs both user and password; getRequiredString is used for each.
            String password = getRequiredString(CONFIG_PASSWORD);
            service = getSCIMService(uri, null, username, password);
        } else if(AUTH_TYPE_OAUTH_API_TOKEN.equals(authType)) {
        	// apiToken mode sends the value of the "apiToken" configuration key as a Bearer token.
        	service = getSCIMService(uri, new OAuthToken(OAuthToken.Type.Bearer,
                    getString(AUTH_TYPE_OAUTH_API_TOKEN)), null, null);      
        } else if( generatedToken != null ) {
        	// A token cached by getAccessToken is reused before anything else is tried, for any
        	// auth type other than basic and apiToken.
        	service = getSCIMService(uri, new OAuthToken(OAuthToken.Type.Bearer,
                    generatedToken), null, null);            	        	
        }
        else if( AUTH_TYPE_OAUTH_V2.equals(authType)) {
        	// oauth2 without a cached token reads the stored token info, or fetches a new token
        	// when none is stored.
        	service = getSCIMService(uri, new OAuthToken(OAuthToken.Type.Bearer,
                    getAccessToken(false)), null, null);            	
        } 
        else if (null != bearerToken) {
            // Create the OAuth credential.
            OAuthToken.Type type = AUTH_TYPE_OAUTH_V1.equals(authType) ?
                      OAuthToken.Type.OAuth : OAuthToken.Type.Bearer;
            
            // A static bearer token is sent with the OAuth scheme for oauthV1 and as Bearer for
            // any other type.
            service = getSCIMService(uri, new OAuthToken(type, bearerToken), null, null);

        } else {
            // Reached when the auth type is not basic, apiToken or oauth2 and no token is cached
            // or configured.
            throw new ConnectorException("Unknown auth type: " + authType);
        }

        // Use XML when configured; otherwise the service default applies.
        String contentType = getString(CONFIG_CONTENT_TYPE);
        if (CONTENT_TYPE_XML.equals(contentType)) {
            // XML replaces both the Accept and Content-Type headers; JSON needs no change.
            service.setAcceptType(MediaType.APPLICATION_XML_TYPE);
            service.setContentType(MediaType.APPLICATION_XML_TYPE);
        }

        return service;
    	
    }
    
    /**
     * This method is used to fetch new tokens when access token is expired
     * @throws ConnectorException
     */
    private void  regenerateAccessToken(UnauthorizedException ue) throws ConnectorException 
	{
    	// Fetches a new OAuth2 token after a 401, at most once per instance; any other case turns
    	// the 401 into a ConnectorException so callers stop retrying.
    	if (_debugEnabled) {
			log.debug("Starting token regeneration ");
		}
		String authType = getString( CONFIG_AUTH_TYPE );
		if(AUTH_TYPE_OAUTH_V2.equals(authType) && !isRegenerateFlow) {
			// The flag is set before the fetch, so a failing fetch also prevents later retries.
			isRegenerateFlow = true;
			getAccessToken(true); 
			
			if (_debugEnabled) {
				log.debug("Tokens regenerated");
			}
		}
		else {
			throw new ConnectorException(ue.getMessage(),ue);
		}
	}
    
    /**
     * Returns the OAuth2 access token, taking it from the token info stored in configuration
     * unless none is stored or a new one is forced, and caches it in generatedToken.
     */
    @SensitiveTraceReturn
	private String getAccessToken( boolean enForce ) throws ConnectorException {
		if (_debugEnabled) {
			log.debug("Entering getAccessToken()");
		}
		
		// First check if a generated access token is available, if not then get the token
		Type typeOfHashMap = new TypeToken<Map<String, Object>>() { }.getType();
		
		// Deserialize connector state JSON into HashMap for handing
		Map<String, Object> tokenMap = new Gson()
				.fromJson( config.getString( CONFIG_OAUTH_TOKEN_INFO), typeOfHashMap);
		
		// Gson returns null for a missing JSON string, which triggers token generation just as the
		// enForce flag does.
		if( tokenMap == null || enForce )
		{
			try 
			{
				// The token generator receives the whole configuration map; any failure becomes a
				// ConnectorException.
				tokenMap = TokenGeneratorFactory.getTokenInfo( config.getConfig() );
			} 
			catch (Exception e) 
			{
				throw new ConnectorException("Token generation failed. " + e.getMessage(), e);
			}
			
			// Store as connector state to retrieve in subsequent calls.
			// Serialize HashMap into JSON before storing in connector state
			setConnectorState( CONFIG_OAUTH_TOKEN_INFO, new Gson().toJson( tokenMap));
			// Saving makes the new token info available to later connector instances, which skip
			// the generation step.
			saveConnectorState();		
		}
		
		// The stored map must contain "access_token"; its value becomes the token createService
		// uses next.
		generatedToken = (String) tokenMap.get( OAUTH_ACCESS_TOKEN );
		
		if( _debugEnabled ) {
    		log.debug("Exiting getAccessToken() ");
    	}
    	return generatedToken;		
	}
    
    
    /**
     * Helper method to get the correct endpoint based on the object type.
     */
    private <R extends BaseResource> SCIMEndpoint<R> getEndpoint() throws ConnectorException {
        // Each call builds a new service, so a token refreshed since the last call is picked up.
        SCIMService svc = createService();

        if ("account".equals(objectType)) {
            return (SCIMEndpoint<R>) svc.getUserEndpoint();

        } else if ("group".equals(objectType)) {
            return (SCIMEndpoint<R>) svc.getGroupEndpoint();

        } else {
            throw new ConnectorException("Unhandled object type - " + objectType);
        }
    }
    
    /**
     * Sends a SCIM PATCH with the attributes to set and the names to remove, both built from the
     * items by createPatchAttributes.
     */
    private BaseResource doPatch(String id, BaseResource resource, SCIMEndpoint<BaseResource> endpoint, List<Item> items) throws SCIMException {
    	if (_debugEnabled) {
    		log.debug("Entering doPatch() for id: " + id);
    	}
    	BaseResource baseResource = null;
    	Map<String,Object> patchAttributes = createPatchAttributes(items, resource);
    	List<SCIMAttribute> attributesToUpdate = (List<SCIMAttribute>)patchAttributes.get("attributesToUpdate");
    	List<String> attributeToRemove = (List<String>)patchAttributes.get("attributesToRemove");
    	// In debug mode the non-password attributes are copied onto the local resource only so
    	// that logResource can show them; they are not sent from here.
    	if(_debugEnabled) {
    		if(attributeToRemove != null && !attributeToRemove.isEmpty()) {
	    		for(String attr : attributeToRemove) {
	    			log.debug("Attributes to be removed: " + attr);
	    		}
    		}
    		
    		SCIMObject scimObject = resource.getScimObject();
    		if(attributesToUpdate != null && !attributesToUpdate.isEmpty()) {
	    		for(SCIMAttribute attr : attributesToUpdate) {
	    			if(attr != null && !attr.getName().equals(ATT_PASSWORD)) {
	    				scimObject.addAttribute(attr);
	    				log.debug("Attributes to be updated:\n " + attr);
	    			}
	    		}
    		}
    	}
    	if (_debugEnabled) {
            logResource( resource );
        }
    	try {
    		// The update call takes the id, the attributes to set and the attribute names to
    		// remove.
    		baseResource = endpoint.update(id, null, attributesToUpdate, attributeToRemove);
    	} 
    	catch(UnauthorizedException ue) {
	        	// After a refresh a new endpoint carries the new token and the whole patch is
	        	// rebuilt and resent.
	        	regenerateAccessToken(ue);
	            
	            //token regenerated, call this method again
        		baseResource = doPatch(id, resource, getEndpoint(), items);
        }
    	catch(SCIMException e) {
    		// A group patch rejected with REQUIRED_FIELD_MISSING is resent with the group's
    		// current displayName added.
    		if (e.getMessage() != null && "group".equals(objectType) && (e.getMessage().contains("REQUIRED_FIELD_MISSING"))) {
    			/**
    			 * Get the displayName of group from endpoint and update group as name is mandatory field
    			 */
    			String[] requestedAttributes = { "displayName" };
    			baseResource = endpoint.get(id, null, requestedAttributes );
    			SCIMAttribute scimAttr = findAttribute(baseResource, "displayName");
    			attributesToUpdate.add(scimAttr);
    			baseResource = endpoint.update(id, null, attributesToUpdate, attributeToRemove);
    		}
    		else {
        		log.error("Json Patch request: " + logResource( resource ));
                // Other errors are logged with the request JSON and rethrown to createOrUpdate's
                // error handling.
                throw e;
            }
        }
    	if( _debugEnabled ) {
    		log.debug("Exiting doPatch() for id: " + id);
    	}
    	return baseResource;    	
    }
    
    /**
     * Converts items into PATCH lists: attributes to set (including multi-valued entries marked
     * for delete) and single-valued attribute names to remove, returned in a map under
     * "attributesToUpdate" and "attributesToRemove".
     */
    private Map<String, Object> createPatchAttributes(List<Item> items, BaseResource resource) {
    	if (_debugEnabled) {
    		log.debug("Entering createPatchAttributes()... ");
    	}
    	Map<String, Object> patchAttributes = new HashMap<String, Object>();
    	List<SCIMAttribute> attributesToUpdate = new ArrayList<SCIMAttribute>();
    	List<String> attributesToRemove = new ArrayList<String>();
    	ResourceDescriptor rd = resource.getResourceDescriptor();
    	Map<String, List<SCIMAttribute>> complexAttributes = new HashMap<String, List<SCIMAttribute>>();
    	Map<String,Map<String, List<Object>>> setComplexMultivaluedMap = new HashMap<String, Map<String, List<Object>>>();
    	Map<String,Map<String, List<Object>>> remComplexMultivaluedMap = new HashMap<String, Map<String, List<Object>>>();
    	
        for(Item item : items)
        {
        	Item.Operation op = item.getOperation();
        	AttributeDescriptor ad = null;
        	AttributeDescriptor subAd = null;
        	for (AttributeDescriptor currentAd : rd.getAttributes())
        	{
			    // A top-level match is tried first by exact name.
			    if (currentAd != null && currentAd.getName().equals(item.getName())) 
			    {
			    	ad = currentAd;
			    	// Each value becomes a complex {value} entry; Remove adds operation = delete
			    	// so the server deletes that entry instead of adding it.
			    	if(ad.isMultiValued()) {
			    		SCIMAttributeValue[] attrVals = null;
                        List<Object> values = getAsList(item.getValue());
                        attrVals = new SCIMAttributeValue[values.size()];
                        for (int i = 0; i < attrVals.length; i++) {
	                        	List<SCIMAttribute> complexAttrs = new ArrayList<SCIMAttribute>();
	                        	Object value = values.get(i);
	                        	subAd = findSubAttribute(ad, "value");
	                        	SCIMAttribute scimAttr = SCIMAttribute.create(subAd, new SCIMAttributeValue[]{SCIMAttributeValue.createValue(subAd.getDataType(), value.toString())});
	                        	complexAttrs.add(scimAttr);
	                        	if(op == Item.Operation.Remove) {
	                        		subAd = findSubAttribute(ad, "operation");
	                        		SCIMAttribute removeScimAttr = SCIMAttribute.create(subAd, new SCIMAttributeValue[]{SCIMAttributeValue.createValue(subAd.getDataType(), "delete")});
	                        		complexAttrs.add(removeScimAttr);
	                        	}
	                        	attrVals[i] = SCIMAttributeValue.createComplexValue(complexAttrs);
	                        }
                        	// values of one attribute from several items go into one attribute
                        	for (Iterator<SCIMAttribute> it = attributesToUpdate.iterator(); it.hasNext();) {
                        		SCIMAttribute prev = it.next();
                        		if (prev.getName().equals(ad.getName())) {
                        			List<SCIMAttributeValue> all = new ArrayList<SCIMAttributeValue>(Arrays.asList(prev.getValues()));
                        			all.addAll(Arrays.asList(attrVals));
                        			attrVals = all.toArray(new SCIMAttributeValue[0]);
                        			it.remove();
                        		}
                        	}
                        	SCIMAttribute st = SCIMAttribute.create(ad, attrVals);
                        	attributesToUpdate.add(st);
			    	} 
			    	else {
				    	SCIMAttributeValue value = createSimpleAttrVal(ad, item.getValue());
				    	SCIMAttribute scimAttr = SCIMAttribute.create(ad, new SCIMAttributeValue[]{value});
				    	// Removing a single-valued attribute sends only its name; the built value
				    	// is then not used.
				    	if(op == Item.Operation.Remove) {
				    		attributesToRemove.add(item.getName());
				    	}
				    	else {
				    		attributesToUpdate.add(scimAttr);
				    	}
				        break;
			    	}
			    }
			}
        	
        	/** If no top-level attribute matched, look for a sub-attribute of a complex attribute,
        	 * or collect the value for a multi-valued complex attribute */
            if(ad == null) {
			    // Without a top-level match the item may name a sub-attribute of a complex
			    // attribute, after scimAttrMapping, or a dotted key under one.
			    for (AttributeDescriptor currentAd : rd.getAttributes()) {
			        if(AttributeDescriptor.DataType.COMPLEX.equals(currentAd.getDataType())) {
			        	String subName = mapSubAttributeName(currentAd.getName(), item.getName());
			        	String[] subAdName = getSubName(currentAd.getName(), item.getName());
			            subAd = findSubAttribute(currentAd, subName);
			            if(subAd != null && !attributesToUpdate.contains(currentAd)) {
			                // Sub-attributes of the same complex parent are collected and later
			                // sent together as one complex value, e.g. givenName and familyName
			                // under name.
			                ad = currentAd;
			                SCIMAttributeValue value = createSimpleAttrVal(subAd, item.getValue());
			                SCIMAttribute st = SCIMAttribute.create(subAd, new SCIMAttributeValue[]{value});
			                List<SCIMAttribute> list = new ArrayList<SCIMAttribute>();
			                if (complexAttributes.get(currentAd.getName()) != null){
			                	list = complexAttributes.get(currentAd.getName());
			                }
			                list.add(st);
			                complexAttributes.put(currentAd.getName(), list);
			                break;
			        	} 
			        	else if(!Util.isEmpty(subAdName)) {
			        		// Dotted keys such as "emails.work.value" are collected per first
			        		// segment and per full key; Remove goes to the remove map, every other
			        		// operation to the set map.
			        		if(item.getOperation() == Item.Operation.Remove) {
			        			Map<String,List<Object>> remMap = null;
			        			if(remComplexMultivaluedMap.containsKey(subAdName[0])) {
			        				remMap = remComplexMultivaluedMap.get(subAdName[0]);
				        			if(remMap.containsKey(item.getName())) {
				    					List<Object> objVals = remMap.get(item.getName());
				    					objVals.add(item.getValue());
				    					remMap.put(item.getName(), objVals);
				    				} else {
				    					List<Object> objVals = new ArrayList<Object>();
				    					objVals.add(item.getValue());
				    					remMap.put(item.getName(), objVals);
				    				}
				        			remComplexMultivaluedMap.put(subAdName[0], remMap);
				    				break;
			        			} else {
			        				List<Object> objVals = new ArrayList<Object>();
			    					objVals.add(item.getValue());
			        				remMap = new HashMap<String, List<Object>>();
			    					remMap.put(item.getName(), objVals);
			    					remComplexMultivaluedMap.put(subAdName[0], remMap);
			    					break;
			        			}
			        		} else {
			        			Map<String,List<Object>> setMap = null;
			        			if(setComplexMultivaluedMap.containsKey(subAdName[0])) {
			        				setMap = setComplexMultivaluedMap.get(subAdName[0]);
				        			if(setMap.containsKey(item.getName())) {
				    					List<Object> objVals = setMap.get(item.getName());
				    					objVals.add(item.getValue());
				    					setMap.put(item.getName(), objVals);
				    				} else {
				    					List<Object> objVals = new ArrayList<Object>();
				    					objVals.add(item.getValue());
				    					setMap.put(item.getName(), objVals);
				    				}
				        			setComplexMultivaluedMap.put(subAdName[0], setMap);
				    				break;
			        			} else {
			        				List<Object> objVals = new ArrayList<Object>();
			    					objVals.add(item.getValue());
			        				setMap = new HashMap<String, List<Object>>();
			    					setMap.put(item.getName(), objVals);
			    					setComplexMultivaluedMap.put(subAdName[0], setMap);
			    					break;
			        			}
			        		}
			        	}
			        }
			    }
			}
        }
        // Builds one complex attribute per parent from the collected sub-attributes, in schema
        // order.
        if(!complexAttributes.isEmpty()) {
        	for(AttributeDescriptor current : rd.getAttributes()) {
        		if(complexAttributes.containsKey(current.getName())) {
        			List<SCIMAttribute> list = complexAttributes.get(current.getName());
        			SCIMAttributeValue complexValue = SCIMAttributeValue.createComplexValue(list);
			    	SCIMAttribute st = SCIMAttribute.create(current, new SCIMAttributeValue[]{complexValue});
			    	attributesToUpdate.add(st);
        		}
			}
        }
        // Dotted keys become full multi-valued attributes, with set entries first and
        // delete-marked entries after.
        if(!Util.isEmpty(setComplexMultivaluedMap) || !Util.isEmpty(remComplexMultivaluedMap)) {
        	processMultiValuedComplexAttr(setComplexMultivaluedMap, remComplexMultivaluedMap, attributesToUpdate,rd);
        }
        patchAttributes.put("attributesToUpdate", attributesToUpdate);
        patchAttributes.put("attributesToRemove", attributesToRemove);
        if(_debugEnabled) {
        	log.debug("Exiting createPatchAttributes()... ");
        }		
		return patchAttributes;
    }
    /**
     * This method processes multivalued complex types and eliminate unnecessary add and remove values (both add and remove)
     */
    private void processMultiValuedComplexAttr(Map<String,Map<String, List<Object>>> setComplexMultivaluedMap, Map<String,Map<String, List<Object>>> remComplexMultivaluedMap, List<SCIMAttribute> attributesToUpdate, ResourceDescriptor rd) {
    	// Cancels values that appear in both the set and the remove lists of the same key, then
    	// builds one PATCH attribute per complex attribute that still has values.
    	String[] complexAttrs = {ATT_EMAILS, ATT_PHNOS, ATT_IMS, ATT_PHOTOS, ATT_ADDRESSES, ATT_ROLES, ATT_ENTITLEMENTS, ATT_GROUPS};
    	for(String complexAttr : complexAttrs){
    		Map<String, List<Object>> setAttrMap = setComplexMultivaluedMap.get(complexAttr);
        	Map<String, List<Object>> remAttrMap = remComplexMultivaluedMap.get(complexAttr);
        	
        	/** To remove duplicate values from both add and remove map */
        	if(!Util.isEmpty(remAttrMap) && !Util.isEmpty(setAttrMap)){
	        	for(Map.Entry<String, List<Object>> entry : setAttrMap.entrySet()) {
	    			if(remAttrMap.containsKey(entry.getKey())) {
	    				List<Object> lstlToSet = entry.getValue();
	    				List<Object> lstlToRem = remAttrMap.get(entry.getKey());
	    				// A copy of the set list is taken first because the set list is changed
	    				// before the remove list is filtered.
	    				List<Object> lstlTempSet  = new ArrayList<Object>(entry.getValue());
	    				// Example: set [a, b] and remove [b, c] become set [a] and remove [c]; a
	    				// list that becomes empty is removed from its map.
	    				lstlToSet.removeAll(lstlToRem);
	    				lstlToRem.removeAll(lstlTempSet);
	    				remAttrMap.put(entry.getKey(), lstlToRem);
	    				if(Util.isEmpty(lstlToRem)) {
	    					remAttrMap.remove(entry.getKey());
	    				} else {
	    					remAttrMap.put(entry.getKey(), lstlToRem);
	    				}
	    				if(Util.isEmpty(lstlToSet)) {
	    					setAttrMap.remove(entry.getKey());
	    				} else {
	    					setAttrMap.put(entry.getKey(), lstlToSet);
	    				}
	    			}
	    		}
	        	setComplexMultivaluedMap.put(complexAttr, setAttrMap);
	        	remComplexMultivaluedMap.put(complexAttr, remAttrMap);
        	}
    	}
    	if(_debugEnabled){
    		log.debug("Attribute to set Map for patch: " + setComplexMultivaluedMap);
    		log.debug("Attribute to remove Map for patch: " + remComplexMultivaluedMap);
    	}
    	
    	/** converting multivalued attributes into SCIMAttributes */
    	for(String complexAttr : complexAttrs){
    		// Addresses combine several keys into one entry per type, so they take their own
    		// builder.
    		if(!Util.isEmpty(setComplexMultivaluedMap.get(complexAttr)) ||  !Util.isEmpty(remComplexMultivaluedMap.get(complexAttr))) {
    			if(complexAttr.equalsIgnoreCase(ATT_ADDRESSES)) {
        			attributesToUpdate.add(createSCIMAddressesForPatch(complexAttr, 
        					setComplexMultivaluedMap.get(complexAttr), 
        					remComplexMultivaluedMap.get(complexAttr), rd));
        		} else {
        			attributesToUpdate.add(createSCIMAttrbuteForPatch(complexAttr,
        					setComplexMultivaluedMap.get(complexAttr), 
        					remComplexMultivaluedMap.get(complexAttr), rd));
        		}
    		}
    	}
    }
    
    /**
     * Builds the addresses PATCH attribute: one entry per address type to set, followed by one
     * delete-marked entry per type to remove.
     */
    private SCIMAttribute createSCIMAddressesForPatch(String attrName, Map<String, List<Object>> setValueMap, Map<String, List<Object>> remValueMap, ResourceDescriptor rd) {
    	AttributeDescriptor subDescriptor = null;
        AttributeDescriptor mainDescriptor = null;
        int setSize = 0, remSize = 0, counter = 0;
    	Map<String, Object> addressGroupForSet = new HashMap<String, Object>();
    	Map<String, Object> addressGroupForRem = new HashMap<String, Object>();
    	
    	if(!Util.isEmpty(setValueMap)) {
    		setAddressesMap(addressGroupForSet, setValueMap);
    	}
    	if(!Util.isEmpty(remValueMap)) {
    		setAddressesMap(addressGroupForRem, remValueMap);
    	}
	    if(!Util.isEmpty(addressGroupForSet)) {
	    	setSize = addressGroupForSet.size();
	    }
	    if(!Util.isEmpty(addressGroupForRem)) {
	    	remSize = addressGroupForRem.size();
	    }
	    SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[setSize + remSize];
        
        for (AttributeDescriptor current : rd.getAttributes()) {
            if (attrName.equals(current.getName())) {
                mainDescriptor = current;
                break;
            }
        }
        
        // The returned index continues into the remove entries, so set and remove entries share
        // one array without overlap.
        counter = setSCIMMultiAttrArray(scimMutliAttrArray, addressGroupForSet, 
		         			mainDescriptor, subDescriptor, counter, false);
        setSCIMMultiAttrArray(scimMutliAttrArray, addressGroupForRem, 
     			mainDescriptor, subDescriptor, counter, true);
             
        return SCIMAttribute.create(mainDescriptor, scimMutliAttrArray);
    }
    
    /**
     * Fills one complex entry per address type into the array starting at count and returns the
     * next free index; e.g. two set types starting at 0 return 2.
     */
    private Integer setSCIMMultiAttrArray(SCIMAttributeValue[] scimMutliAttrArray, Map<String, Object> mapToSet, 
    		AttributeDescriptor mainDescriptor, AttributeDescriptor subDescriptor, Integer count, Boolean isRemove) {
    	for (Map.Entry<String, Object> entry: mapToSet.entrySet()) {
    		String[] subType = entry.getKey().split("\\.");
    		Map<String, Object> address = (Map<String, Object>) entry.getValue();	        		    		
    		List<SCIMAttribute> lstlSubAttributes = new ArrayList<SCIMAttribute>();
    		populateSubAttrList(mainDescriptor, subDescriptor, 
					SUB_ATT_TYPE, subType[1], lstlSubAttributes);
    		
    		if(isRemove) {
    			populateSubAttrList(mainDescriptor, subDescriptor,
    					SUB_ATT_OPERATION, DELETE, lstlSubAttributes);
    		}
			
	    	for( Map.Entry<String, Object> subAttr : address.entrySet()) {
	    		// Each sub-attribute holds a list of collected values; String elements add one
	    		// sub-attribute each and nested lists add one per string.
	    		List<Object> lstlObjects = (List<Object>)subAttr.getValue();
	    		for(Object value : lstlObjects) {
	    			if(value instanceof String){
			    		populateSubAttrList(mainDescriptor, subDescriptor, 
		    					subAttr.getKey(), (String) value, lstlSubAttributes);
			    	} else if(value instanceof List) {
			        	List<String> lstlValues = (List<String>)value;
			        	for(String scimValue : lstlValues) {
			        		populateSubAttrList(mainDescriptor, subDescriptor, 
			    					subAttr.getKey(), scimValue, lstlSubAttributes);
			        	}
			        }
	    		}
	        }
	    		scimMutliAttrArray[count] = SCIMAttributeValue.createComplexValue(lstlSubAttributes);
	    		count++;
        	}
    	return count;
    }
    
    /**
     * Groups "addresses.<type>.<sub>" keys into per-type maps of sub-attribute to value list; only
     * home, work and other are kept.
     */
    private void setAddressesMap(Map<String, Object> mapToSet, Map<String, List<Object>> currentMap) {
    	Map<String, Object> homeAddresses = new HashMap<String, Object>();
    	Map<String, Object> workAddresses = new HashMap<String, Object>();
    	Map<String, Object> otherAddresses = new HashMap<String, Object>();
    	
    	if(!Util.isEmpty(currentMap)) {
	    	for(Map.Entry<String, List<Object>> entry: currentMap.entrySet()) {
	    		String[] subType = entry.getKey().split("\\.");
	    		if(entry.getKey().startsWith(ATT_ADDRESSES+".home")) {
	              	homeAddresses.put(subType[2], entry.getValue());
	            } else if (entry.getKey().startsWith(ATT_ADDRESSES+".work")) {
	            	workAddresses.put(subType[2], entry.getValue());
	            } else if (entry.getKey().startsWith(ATT_ADDRESSES+".other")) {
	            	otherAddresses.put(subType[2], entry.getValue());
	            }
	        }
	    	if(!Util.isEmpty(homeAddresses)) {
	    		mapToSet.put(ATT_ADDRESSES+".home", homeAddresses);
	    	}
	    	if(!Util.isEmpty(workAddresses)) {
	    		mapToSet.put(ATT_ADDRESSES+".work", workAddresses);
	    	}
	    	if(!Util.isEmpty(otherAddresses)) {
	    		mapToSet.put(ATT_ADDRESSES+".other", otherAddresses);
	    	}
    	}
    }
    
    /**
     * Builds a PATCH attribute for a multi-valued complex attribute other than addresses: one
     * entry per value to set, then one delete-marked entry per value to remove.
     */
    private SCIMAttribute createSCIMAttrbuteForPatch(String attrName, Map<String, List<Object>> setValueMap, Map<String, List<Object>> remValueMap, ResourceDescriptor rd) {
    	AttributeDescriptor subDescriptor = null;
        AttributeDescriptor mainDescriptor = null;
        int setSize = 0, remSize = 0, counter = 0;
        
        if(!Util.isEmpty(setValueMap)) {
            setSize = getActualValueCount(setValueMap);
        }
        if(!Util.isEmpty(remValueMap)) {
            remSize = getActualValueCount(remValueMap);
        }
        // getActualValueCount counts values the same way as the loops below, so every slot of the
        // array gets filled.
        SCIMAttributeValue[] scimMutliAttrArray = new SCIMAttributeValue[setSize + remSize];

        for (AttributeDescriptor current : rd.getAttributes()) {
            if (attrName.equals(current.getName())) {
                mainDescriptor = current;
                break;
            }
        }
        if(!Util.isEmpty(setValueMap)){
	        for (Map.Entry<String, List<Object>> entry: setValueMap.entrySet()) {
	    		List<Object> lstlObjects = entry.getValue();
	    		for(Object value : lstlObjects) {
		    		if(value instanceof String){
		    			createMultiValuedSCIMAttribute(entry.getKey(), mainDescriptor, 
		    			subDescriptor, scimMutliAttrArray, counter, (String) value, false);
		    			counter++;
			    	} else if(value instanceof List) {
			        	List<String> lstlValues = (List<String>)value;
			        	for(String scimValue : lstlValues) {
			        		createMultiValuedSCIMAttribute(entry.getKey(), mainDescriptor, 
			    			subDescriptor, scimMutliAttrArray, counter, scimValue, false);
			    			counter++;
			        	}
			        }
		    	}
		    }
        }
        if(!Util.isEmpty(remValueMap)){
	        for (Map.Entry<String, List<Object>> entry: remValueMap.entrySet()) {
	    		List<Object> lstlObjects = entry.getValue();
	    		for(Object value : lstlObjects) {
	    			if(value instanceof String){
			    		createMultiValuedSCIMAttribute(entry.getKey(), mainDescriptor, 
		    			subDescriptor, scimMutliAttrArray, counter, (String) value, true);
		    			counter++;
			    	} else if(value instanceof List) {
			        	List<String> lstlValues = (List<String>)value;
			        	for(String scimValue : lstlValues) {
			        		createMultiValuedSCIMAttribute(entry.getKey(), mainDescriptor, 
			    			subDescriptor, scimMutliAttrArray, counter, scimValue, true);
			    			counter++;
			        	}
			        }
	    		}
	    	}
        }
        return SCIMAttribute.create(mainDescriptor, scimMutliAttrArray);
    }
    
    /**
     * Counts String values once and List values by their size; values of any other type are not
     * counted.
     */
    private int getActualValueCount(Map<String, List<Object>> map) {
    	int count = 0;
    	if(!Util.isEmpty(map)) {
	    	for (Map.Entry<String, List<Object>> entry: map.entrySet()) {
	    		List<Object> lstlObjects = entry.getValue();
	    		for(Object value : lstlObjects) {
	    			if(value instanceof String){
			    		count++;
			    	} else if(value instanceof List) {
			        	List<String> lstlValues = (List<String>)value;
			        	count = count + lstlValues.size();
			        }
	    		}
	    	}
    	}
    	return count;
    }
    /**
     * @return boolean true/false based on check for patch support for connector
     * This method checks of HTTP patch support based on connector state attribute -
     * if attribute is not present, then it creates a service and checks for support attribute.
     */
    public boolean isHttpPatchSupported() {
    	// The support flag is cached in connector state under HttpPatchSupport; only when it is
    	// empty is the server's service provider config asked, and its answer is stored.
    	String isHttpPatchSupported = getString(HTTP_PATCH_SUPPORT);
    	if(Util.isNullOrEmpty(isHttpPatchSupported)) {
    		SCIMService svc = createService(); 
            try {
    			if(svc == null)
    				return false;
    	    	ServiceProviderConfig sc = svc.getServiceProviderConfig();
    	    	// A config without a patch section counts as no PATCH support.
    	    	boolean value = sc.getPatchConfig() == null ? false : sc.getPatchConfig().isSupported();
    	    	setConnectorState(HTTP_PATCH_SUPPORT, value);
            	saveConnectorState();
    	    	return value;
    		} 
            catch (SCIMException e) {
            	// Any SCIM error while asking stores false, so the server is not asked again and
            	// updates use PUT.
            	setConnectorState(HTTP_PATCH_SUPPORT, false);
            	saveConnectorState();
    			return false;
    		}
    	} else {
    		// A cached value other than the exact string "true" means no PATCH.
    		if(isHttpPatchSupported.equals("true"))
    			return true;
    		else
    			return false;
    	}
    }
    
    /**
     * This iterator is used to page through the results returned when
     * querying all objects.
     */
    private class PagingIterator implements Iterator<Map<String, Object>> {

        /**
         * Page state: pageSize comes from configuration (at most zero means one unpaged query),
         * startIdx is the 1-based SCIM start index of the next page, exhausted stops further
         * queries, and it walks the current page.
         */
        private int pageSize;
        private int startIdx;
        private boolean exhausted;
        private SCIMEndpoint<BaseResource> endpoint;
        private Iterator<BaseResource> it;

        /**
         * Only unfiltered iteration is supported; the endpoint is chosen once from the object type
         * current at construction.
         */
        public PagingIterator(Filter filter) throws ConnectorException {
            if (null != filter) {
                throw new ConnectorException("Filtering currently not supported.");
            }
            this.pageSize = getInt(CONFIG_PAGE_SIZE, -1);
            this.startIdx = 1;

            this.endpoint = getEndpoint();
        }

        /**
         * Runs the next query only when the current page is used up and more pages remain;
         * otherwise returns the current iterator, or null when everything has been read.
         */
        private Iterator<BaseResource> getIterator() throws ConnectorException {
            if (!exhausted && (null == it)) {
                Resources<BaseResource> resources = null;
                PageParameters pageParams = null;
                if (pageSize > 0) {
                    pageParams = new PageParameters(startIdx, pageSize);
                    if (log.isDebugEnabled()) {
                        log.debug("Setting startIndex: " + startIdx +
                                " and page size: " + pageSize);
                    }
                }
                
                try {
                	// Paged queries request the same configured attribute list as read.
                	List<String> attributeList = getQuerySchemaAttributes();
                	String filter = null;
                	if ("account".equals(objectType)) {
                		// An optional SCIM filter comes from accountFilterString or
                		// groupFilterString, trimmed; an empty value means no filter.
                		filter = Util.isNotNullOrEmpty(config.getString("accountFilterString")) ? ( config.getString("accountFilterString")).trim() : null;
                	} else {
                		filter = Util.isNotNullOrEmpty(config.getString("groupFilterString")) ? (config.getString("groupFilterString")).trim() : null;
	            	}
                    resources = endpoint.query(filter, null, pageParams, attributeList.toArray(new String[attributeList.size()]));
                    it = resources.iterator();
                    // Without paging a single query returns everything, so the iterator is marked
                    // exhausted at once.
                    exhausted = true;
                    if (pageSize > 0) {
                        // Example: pageSize 100 and 250 results total: after the first page
                        // startIdx is 101 (100 read), then 201 (200 read), then 301 (300 read, at
                        // least 250), so the third page is the last.
                        startIdx += pageSize;
                        long total = resources.getTotalResults();
                        long numRetrieved = startIdx - 1;
                        exhausted = (numRetrieved >= total);
                    }
                } catch (InvalidResourceException e) {
                    if (log.isErrorEnabled()) {
                        log.error("Invalid response or no resource received. " + e.getMessage());
                    }
                    throw new ConnectorException("Invalid response or no resource received. " + e.getMessage(), e);
                } catch(UnauthorizedException ue) {
                    // The endpoint is rebuilt so the retried query carries the new token.
                    regenerateAccessToken(ue);
                    endpoint = getEndpoint();
                    //token regenerated, call this method again
                    it = getIterator();
                } catch (SCIMException e) {
                    throw new ConnectorException(e);
                }
            }
            return it;
        }

        /**
         * A finished page iterator is dropped so getIterator fetches the next page; the result is
         * false once the last page is empty.
         */
        @Override
        public boolean hasNext() {
            if ((null != it) && !it.hasNext()) {
                it = null;
            }
            Iterator<BaseResource> it = getIterator();
            return (null != it) && (it.hasNext());
        }

        /**
         * Converts each resource as read does; trace logging prints its JSON.
         */
        @Override
        public Map<String, Object> next() {
            BaseResource resource = getIterator().next();
            if (log.isTraceEnabled()) {
                logResource(resource);
            }
            return objectToMap(resource);
        }

        /**
         * Removal is not supported, since results come from the remote server.
         */
        @Override
        public void remove() {
            throw new UnsupportedOperationException("Remove not supported.");
        }
    }
    
    /**
     * Configures a Jersey client with an Authorization filter, optional proxy settings from JVM
     * properties, and buffered request bodies, then wraps it in a SCIMService for the given URI.
     */
    private SCIMService getSCIMService( final URI uri, OAuthToken oAuthToken, String username,
    						  String password ) 
    {
    	if (log.isDebugEnabled()) {
    		log.debug("Entering getSCIMService");
    	}
    	
    	// The proxy URI uses https only when https.proxyHost is set; each proxy setting prefers
    	// its https.* property and falls back to http.*.
    	final String scheme = 
        	Util.isNotNullOrEmpty(System.getProperty("https.proxyHost")) ? "https" : "http";
    	
    	String proxyHost = Util.isNotNullOrEmpty(System.getProperty("https.proxyHost")) ?
           		System.getProperty("https.proxyHost") : System.getProperty("http.proxyHost");
    	String proxyPort = Util.isNotNullOrEmpty(System.getProperty("https.proxyPort")) ? 
    			System.getProperty("https.proxyPort") : System.getProperty("http.proxyPort");
    	Integer proxyPortNum = null;
        // A port that is set but not numeric fails the service creation with a ConnectorException.
        if(Util.isNotNullOrEmpty(proxyPort)) {
        try {
        	proxyPortNum = Integer.parseInt(proxyPort);
        	} catch (NumberFormatException e) {
            	throw new ConnectorException("The port used for proxy setting is not in a valid format. " + e.getMessage(), e);
            }
        }
    	
    	String proxyUser = Util.isNotNullOrEmpty(System.getProperty("https.proxyUser")) ?
            		System.getProperty("https.proxyUser") : System.getProperty("http.proxyUser");
    	String proxyPass = Util.isNotNullOrEmpty(System.getProperty("https.proxyPassword")) ?
            		System.getProperty("https.proxyPassword") : System.getProperty("http.proxyPassword");
    	 
    	// Hosts that bypass the proxy
    	String noProxyHost = 
        	Util.isNotNullOrEmpty(System.getProperty("https.nonProxyHosts")) ?  
			System.getProperty("https.nonProxyHosts") : System.getProperty("http.nonProxyHosts");
				
		if (log.isDebugEnabled()) {
			log.debug("Retrieved parameters");
			log.debug("username " + username);
			log.debug("scheme "+ scheme);
			log.debug("proxyHost " + proxyHost);
			log.debug("proxyPort " + proxyPort);
			log.debug("proxyUser " + proxyUser);
			log.debug("noProxyHost " + noProxyHost);
		}
						
		ClientConfig clientConfig = new ClientConfig();
		// The Apache connector provider is set so that the Jersey proxy properties below take
		// effect.
		clientConfig.connectorProvider(new ApacheConnectorProvider());
		
        if( oAuthToken != null )
        {
        	if (log.isDebugEnabled()) {
        		log.debug("Adding OAUTH header");
        	}
        	clientConfig.register( new ClientRequestFilter() {
                @Override
                public void filter( ClientRequestContext clientRequestContext ) throws IOException {
                    // The header is added on every request through the filter, using the token's
                    // own formatting of scheme and value.
                    clientRequestContext.getHeaders()
                                        .add( "Authorization", oAuthToken.getFormattedValue() );
                }
            });
        }
        else
        {
        	if (log.isDebugEnabled()) {
        		log.debug("Applying basic authentication");
        	}
        	// Basic credentials are user:password encoded in Base64 with the platform's default
        	// charset.
        	final String authorization = new String(Base64.encodeBase64((username + ":" + password).getBytes()));
        	clientConfig.register( new ClientRequestFilter() {
                @Override
                public void filter( ClientRequestContext clientRequestContext ) throws IOException {
                    clientRequestContext.getHeaders()
                                        .add( "Authorization", "Basic " + authorization );
                }
            });
        }
        
        // The proxy is used only when a proxy host is configured and the target host matches no
        // non-proxy pattern.
        if( Util.isNotNullOrEmpty( proxyHost ) && 
            checkNoProxyhost( noProxyHost, uri.getHost()) )
        {
    		if (log.isDebugEnabled()) {
    			log.debug("Adding proxy host information");
    		}
    		
    		URI proxyUri = null;
    		try {
    			proxyUri = new URI(scheme, null, proxyHost, proxyPortNum, null, null, null);
    		} catch (URISyntaxException e) {
    			throw new ConnectorException("Error in creating proxy URI. " + e.getMessage(), e);
    		}

    		clientConfig.property("jersey.config.client.proxy.uri", proxyUri);
            if(Util.isNotNullOrEmpty( proxyUser ))
            {
        		if (log.isDebugEnabled()) {
        			log.debug("Adding proxy user information");
        		}
        		
        		clientConfig.property("jersey.config.client.proxy.username", proxyUser);
            }
            
            if (Util.isNotNullOrEmpty( proxyPass )) 
            {
        		if (log.isDebugEnabled()) {
        			log.debug("Adding proxy password information");
        		}
        		
        		clientConfig.property("jersey.config.client.proxy.password", proxyPass);
            }
        }
        // Buffered entity processing lets the client send a Content-Length header instead of
        // chunked bodies.
        clientConfig.property("jersey.config.client.request.entity.processing", RequestEntityProcessing.BUFFERED);
        
        if (log.isDebugEnabled()) {
    		log.debug("Exiting getSCIMService");
    	}

        return new SCIMService( uri, clientConfig);
    }

    /**
     * Returns false when the host fully matches one of the "|"-separated non-proxy patterns, which
     * bypasses the proxy, and true otherwise.
     */
    private boolean checkNoProxyhost( String noProxyHost, String host )
    {
    	if (log.isDebugEnabled()) {
    		log.debug("Entering checkNoProxyhost");
    	}
    	
    	List<String> noProxyHostList = null;
    	if( Util.isNotNullOrEmpty( noProxyHost ) )
		{
			String str = noProxyHost;
			// Pattern.quote is needed because "|" would otherwise be a regex alternation.
			String [] noProxyHostArr = str.split( Pattern.quote("|") );	
	 		
	 		if (log.isDebugEnabled()) {
        		log.debug("Creating no proxy host list");
        	}
	 		
	 			noProxyHostList = Collections.synchronizedList( new ArrayList<String>( Arrays.asList( noProxyHostArr ) ) ); 				
			}
    		
    		if( !Util.isEmpty( noProxyHostList ) ) {
    			if (log.isDebugEnabled()) {
    				log.debug("Finding host match from no proxy host list");
    			}
    			
    			Iterator<String> it = noProxyHostList.listIterator();
    			while( it.hasNext())
    			{
    			String skipProxyStr = it.next();		
				// Each entry is used as a regex; a leading "*" is prefixed with "\w", so
				// "*.internal" becomes "\w*.internal" and matches "svc.internal", with the dot
				// matching any character.
				if( skipProxyStr.startsWith("*") ) {
					skipProxyStr = "\\w" + skipProxyStr;
				}
    				Pattern pattern = Pattern.compile(skipProxyStr);
    				Matcher matcher = pattern.matcher( host );
    				// matches requires the whole host to match, not only a part of it.
    				if( matcher.matches() )
    				{
    					if (log.isDebugEnabled()) {
    						log.debug("match found " + skipProxyStr);
    					}
    					
    					return false;
    				}
    			}
    		}
    		
    		if (log.isDebugEnabled()) {
        		log.debug("Exiting checkNoProxyhost");
        	}
    		
    		return true;
    	}

    /**
     * Returns the resource as JSON with a top-level "password" replaced by "*****", and logs it in
     * debug mode; returns null for a null resource, for a content type other than json, or when
     * serialization fails.
     */
    private String logResource(final BaseResource resource) {
    	String rawJson = null;
    	if( _debugEnabled ) {
    		log.debug("Entering logResource()..." );
    	}
    	
    	try {
    		String contentType = getString(CONFIG_CONTENT_TYPE);
    		// With no content type configured, JSON is assumed and the resource is serialized.
    		if (null == resource || ( contentType != null && !contentType.equalsIgnoreCase(CONTENT_TYPE_JSON)) ) {
    			return null;
    		}

    		StreamingOutput output = new StreamingOutput() {
    			public void write(OutputStream outputStream) throws IOException, WebApplicationException {
    				try {
    					// The SDK JSON marshaller writes into an in-memory buffer, which is parsed
    					// back into a JSONObject so the password can be masked.
    					JsonMarshaller marshaller = new JsonMarshaller();
    					marshaller.marshal(resource, outputStream);
    				} catch (Exception e) {
    					if (log.isErrorEnabled()) {
    						log.error("Bad Request", e);
    					}
    				}
    			}
    		};

    		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
    		output.write(outStream);
    		JSONObject json = new JSONObject(new String(outStream.toByteArray(), "UTF-8"));
    		
    		if( json != null ) {
    			// Only a top-level "password" key is masked; nested values are logged as they are.
    			if(json.has(ATT_PASSWORD)) {
    				json.remove(ATT_PASSWORD);
    				json.put(ATT_PASSWORD, "*****");
    			}
    			 rawJson = json.toString();    				
    		}
    		
    		if( _debugEnabled ) {
	    		log.debug("Resource: \n" + json );
	    	}
    	}
    	catch( Exception e ) {
    		if( log.isErrorEnabled() ) {
    			log.error("Unable to log resource", e );
    		}
    	}
    	
    	if( _debugEnabled ) {
    		log.debug("Exiting logResource()..." );
    	}
    	return rawJson;
    }
 }
