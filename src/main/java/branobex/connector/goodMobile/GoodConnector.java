/*
 * Reads Good Mobile devices, policy sets, console roles and role members through a SOAP client and
 * turns them into resource objects, and sends enroll, wipe, lock, unlock and policy-set changes
 * back to the server. Every public entry point except getDefaultAttributes starts with init, which
 * builds a fresh GoodClient from the application's host, port, user and password. Whether a target
 * application exists decides the mode: without one, accounts are console role members and groups
 * are roles; with one, accounts are handhelds and groups are policy sets. The outer class and
 * GoodIterator share the mutable fields _result, _roles, _startIndex, _userRoles, _guidNameMap and
 * _isAgg, so one instance should run one lookup or iteration at a time. A group aggregation in
 * device mode stores a policy name-to-GUID map and the default policy GUID on the target
 * application; create and modify read those values back later.
 */
package branobex.connector.goodMobile;

import gmcclientapp.ws.ConsoleEntity;
import gmcclientapp.ws.ExportHandheldItem;
import gmcclientapp.ws.Handheld;
import gmcclientapp.ws.PolicySet;
import gmcclientapp.ws.Role;
import gmcclientapp.ws.ServiceResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.connector.AbstractConnector;
import branobex.connector.ConnectorException;
import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Field;
import branobex.object.Filter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.object.Template;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * ManagedSys connector for Good Mobile MDM solution to
 * retrieve list of Good Mobile devices and policysets and
 * perform actions likes Enabling and disabling ManagedSys routing,
 * policy set update and performing Unlock, Wipe and Disable stop

 */
public class GoodConnector extends AbstractConnector {
    
    ///////////////////////////////
    // Static Variables
    ///////////////////////////////
    
    private static Log log = LogFactory.getLog(GoodConnector.class);

    /**
     * BranoBex provided Context for this session
     */
    private BranoBexContext _context;

    /**
     * Client instance to talk to SOAP service
     */
    private GoodClient _client;

    /**
     * BranoBex Application representing a Good Mobile device
     * 
     * You should not use this variable directly.  If you need
     * this object use the {@link #createDeviceApplication} method
     * so that this gets lazy loaded if it needs to be created
     */
    private Application _app;

    /**
     * BranoBex Application name representing a Good Mobile device
     */
    private String _deviceApp;

    /**
     * Iterator to facilitate object collecting
     */
    private Iterator _result;

    /**
     * Iterator to facilitate getting roles related to a device
     */
    private Iterator<Role> _roles;
    
    /**
     * All roles along with role member(s) which we fetch to determine role
     * related to a user. We will be persisting this for later lookup.
     */
    private Map<String, List<String>> _userRoles;

    /**
     * Boolean value to determine if we are performing "Aggregation" of "Refresh" in
     * this instance of the connector.  True means "Aggregation/Refresh", false means "Provisioning"
     */
    private boolean _isAgg = false;
    
    /**
     * Cached map of policyset name-guid.  We need this map so that we can
     * retrieve the guid value when doing provisioning.
     */
    private Map<String,String> _guidNameMap;
    
    /**
     * Our paging state so far
     */
    private int _startIndex;
    
    /**
     * How many devices to collect during one paging operation
     */
    private int _pageSize;
    
    /**
     * Name of the map holding the policyset name-guid map
     */
    private final String ATTR_POLICY_MAP = "policyMap";
    
    //Name of the attribute in the "master" application holding a value signifying the default PolicySet
    private final String ATTR_DEFAULT_POLICY = "defaultPolicySet";
    
    //Fixed Page size
    private final int PAGE_SIZE = 25;
    
    //Value for wiping App
    private final String WIPE_APP = "Enterprise Data Only";
    
    //Value for wiping Device
    private final String WIPE_DEVICE = "Entire Device";
    
    ///////////////////////////////
    // Good Mobile Defined Schema
    ///////////////////////////////
    
    private static String[] _handheldSchema = {
        "System Identifier",
        "Device Model",
        "Policy Set",
        "Name", 
        "Phone#", 
        "Platform", 
        "GMM Client Version", 
        "S/MIME", 
        "Identifier", 
        "Department", 
        "Handheld OS Version", 
        "Wipe state", 
        "Network name", 
        "Software", 
        "OTA state", 
        "OTA download URL", 
        "Server Name", 
        "Good Messaging server version", 
        "Email server", 
        "Mailbox address (DN)", 
        "Alias", 
        "DN", 
        "Erase Data Requested", 
        "GmxEnabled", 
        "Good Intranet Server", 
        "Applications",
    };

    /**
     * Attribute names of the group schema that createDeviceApplication builds; createPolicyRO
     * fills a map with exactly these five keys, and "GUID" is the group identity.
     */
    private static String[] _policySchema = {
        "Description",
        "GUID",
        "Handheld Count",
        "Name",
        "Default",
    };

    ///////////////////////////////
    // Connector APIs Implementation
    ///////////////////////////////
    
    public GoodConnector(Application application) {
        // The superclass keeps the application, which getApplication and getTargetApplication
        // below depend on.
        super(application);
        // Paging and iteration state starts empty, so the first hasNext of an iterator is the call
        // that fetches data.
        _result = null;
        _startIndex = 0;
        _roles = null;
        // Filled by getRoleMembers and read by createRoleMemberRO; entries build up across calls
        // and are never cleared.
        _userRoles = new HashMap<String, List<String>>();

        //Is there a target Application for the devices?
        Application target = getTargetApplication();
        // With no target application the device application name is derived from this
        // application's name, so an application named "GMC" gives "GMC - Devices"; otherwise the
        // target's own name is used.
        if ( null == target ) {
            _deviceApp = getApplication().getName() + " - Devices";
        } else
            _deviceApp = target.getName();
    }
    
    /**
     * Returns default attributes of the connector (port)
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        // The returned list holds a single definition, the web service port, with "19005" as its
        // default value string; init reads it back with getRequiredIntAttribute("port").
        List<AttributeDefinition> atts = new ArrayList<AttributeDefinition>();
        atts.add(new AttributeDefinition("port", "int", "Good Mobile Conrtol Server Web Service Port", true, "19005"));
        return atts;
    }
    
    /**
     * Called at the start of every public entry point. The BranoBex context is fetched only once,
     * but host, port, user and password are re-read and _client is replaced on every call.
     */
    private void init() throws ConnectorException {
        //Get our context    
        if ( null == _context ) {
            // The context is looked up only while _context is still null, so later calls on the
            // same instance reuse it.
            try {
                _context = BranoBexFactory.getCurrentContext();
            } catch (GeneralException e) {
                // A failed lookup is rethrown as a ConnectorException, so callers handle a single
                // exception type.
                throw new ConnectorException("Problem getting BranoBex Context", e);
            }         
        }

        URL wsdlLocation = null;
        String hostname = null;
        Integer port = null;
        String username = null;
        String password = null;
        
        // All four values are required; a missing one surfaces as a GeneralException and is
        // rewrapped as a ConnectorException before any client is built.
        try { 
            hostname = getRequiredStringAttribute("host");
            port = getRequiredIntAttribute("port");
            username = getRequiredStringAttribute("user");
            // The password is read through the encrypted accessor and goes to GoodClient only; it
            // is never written to the log.
            password = getRequiredEncryptedAttribute("password");
        } catch ( GeneralException ex) {
            throw new ConnectorException(ex);
        }
        try {
            //https://<host>:<port>/PublicService?wsdl
            String url = "https://" + hostname + ":" + port + "/PublicService?wsdl";
            if ( log.isDebugEnabled() )
                log.debug("Good Mobile WSDL Location - " + url);
            // A host value that yields an invalid URL ends here as a MalformedURLException,
            // rethrown as a ConnectorException.
            wsdlLocation = new URL(url);
        } catch (MalformedURLException e) {
            throw new ConnectorException(e);
        }
        //Create our Good Mobile Client
        _client = new GoodClient(wsdlLocation, username, password);   
    }
    

    /**
     * Verifies connectivity and configured password with source system
     * 
     * @throws ConnectorException - thrown if exception occurs
     */
    @Override
    public void testConfiguration() throws ConnectorException {
        // init must run first so that _client exists and reflects the current configuration.
        init();
        
        try {
            // getAllServers only serves as a connectivity and credential probe; its result is
            // discarded, and any Throwable, including JVM errors, is reported as a connection
            // failure.
            _client.getAllServers();
        } catch (Throwable t) {
            throw new ConnectorException("Unable to connect to Good Mobile Server",t);
        }
    }

    /* 
     * Get back a specific Map representing a Resource Object
     */
    @Override
    public ResourceObject getObject(String objectType, String identity, Map<String,Object> options) throws ConnectorException{
        
        // init runs on every lookup, which replaces _client even when an iterator on this instance
        // is still using it.
        init();
        
        // The presence of a target application selects the mode: null means console roles and
        // members, non-null means handhelds and policy sets.
        Application app = getTargetApplication();
        
        //We are aggregating directly from Good Mobile, not using the "Devices" Application
        if ( null == app ) {
            // In console mode an "account" is a console user who belongs to at least one role.
            if ( "account".equals(objectType) ) {
                
                //Only User Administrators managing users
                if ( getRoleMembers() ) {
                    while ( _result.hasNext() ) {
                        ConsoleEntity user = (ConsoleEntity)_result.next();
                        if ( user.getGuid().equals(identity) ) {
                            return createRoleMemberRO(user);
                        }
                    }   
                }
                // Reached when there are no roles, no members, or no GUID matches.
                throw new ObjectNotFoundException();
            } else if ( "group".equals(objectType) ) {
                
                //Only User Administrators managing roles
                if ( getRoles() ) {
                    while ( _roles.hasNext() ) {
                        Role role = _roles.next();
                        if ( role.getGuid().equals(identity) ) {
                            return createRoleRO(role);
                        }
                    }   
                }
                throw new ObjectNotFoundException();
            } else 
                throw new ConnectorException("Illegal Object Type " + objectType);
        }

        // In device mode an "account" is a handheld, and identity is its GUID.
        if ( "account".equals(objectType) ) {
            //Account is a Handheld Device
            ExportHandheldItem handheldItem;
            List<String> apps;            
            try {
                // Both calls must succeed; any failure, runtime or not, is logged and reported as
                // not found, so an unreachable server looks the same as an unknown GUID.
                handheldItem = _client.exportHandheld(identity);
                apps = _client.getAppsForHandheld(identity);
            } catch (RuntimeException e) {
                if ( log.isErrorEnabled() )
                    log.error(e);
                throw new ObjectNotFoundException();
            } catch (Throwable e) {
                if ( log.isErrorEnabled() )
                    log.error(e);
                throw new ObjectNotFoundException();
            }
            
            // Unlike the aggregation path in next, a failure to read the application list here
            // fails the whole lookup.
            return createHandheldRO(handheldItem, apps);
        } else if ( "group".equals(objectType) ) {
            //Group is a Policy Set
            if ( getPolicySets() ) {
                while ( _result.hasNext() ) {
                    PolicySet policy =  (PolicySet)_result.next();
                    if ( policy.getGuid().equals(identity) ) {
                        return createPolicyRO(policy);
                    }
                }      
            }
            // Reached when there are no policy sets or no GUID matches.
            throw new ObjectNotFoundException();
        } else 
            throw new ConnectorException("Illegal Object Type " + objectType);
    }

    /**
     * Every field built here is marked review required; the display name comes localized from
     * getMsg.
     */
    private Field createField(String attrName, String displayName,
            String attrType, String defaultVal, Boolean required) {
        if ( log.isDebugEnabled())
            log.debug("Creating Field - " + attrName
                                      + ", " + displayName
                                      + ", " + attrType
                                      + ", " + defaultVal
                                      + ", " + required);
        Field field = new Field();
        field.setName(attrName);
        field.setDisplayName(displayName);
        field.setType(attrType);
        field.setDefaultValue(defaultVal);
        field.setRequired(required);
        field.setReviewRequired(true);
        return field;
    }

    /**
     * Message keys take no arguments here; the text is localized through Message.
     */
    private String getMsg(String key) {
        Message msg = new Message (key, new Object[] {});
        return msg.getLocalizedMessage();
    }
    
    /**
     * The Unlock template has one required field whose name, "Device ID", must stay equal to the
     * name unlock() looks for in the attribute requests.
     */
    public Template buildUnlockTemplate() {
        Template template = new Template();
        
        template.setName(getMsg("con_prov_policy_gmc_unlock"));
        template.setSchemaObjectType("account");
        template.setUsage(Template.Usage.Unlock);

        List<Field> fields = new ArrayList<Field>();
        // Required, with no default, because unlock() throws when the value is missing or empty.
        Field deviceId = createField("Device ID", getMsg("con_prov_policy_gmc_unlockId"), "string", null, true);
        fields.add(deviceId);
        template.setFields(fields);
        return template;
    }

    /**
     * Wiping is modelled as account deletion; delete() reads the "Wipe" field by that exact name.
     */
    public Template buildWipeTemplate() {
        Template template = new Template();
        
        template.setName(getMsg("con_prov_policy_gmc_wipe"));
        template.setUsage(Template.Usage.Delete);
        template.setSchemaObjectType("account");
            
        List<Field> fields = new ArrayList<Field>();
        // Defaults to WIPE_APP, and only WIPE_DEVICE switches delete() to a full-device wipe; any
        // other value keeps the enterprise-data-only wipe.
        Field wipeField = createField("Wipe", getMsg("con_prov_policy_gmc_wipeField"), "string", WIPE_APP, false);

        // The allowed values are the two constants delete() compares against, so a renamed
        // constant changes both the form and the comparison.
        List<Object> allowedValues = new ArrayList<Object>();
        allowedValues.add(WIPE_APP);
        allowedValues.add(WIPE_DEVICE);
        wipeField.setAllowedValues(allowedValues);

        fields.add(wipeField);
        template.setFields(fields);
        return template;
    }
    
    /**
     * The field names must match the keys create() reads: "DN" is required there, while a missing
     * "GMM Server" lets the service pick one and a missing "Policy Set" is simply not translated.
     */
    public Template buildCreateTemplate() {
        Template template = new Template();

        template.setName(getMsg("con_prov_policy_gmc_enroll"));
        template.setUsage(Template.Usage.Create);
        template.setSchemaObjectType("account");
            
        List<Field> fields = new ArrayList<Field>();
        fields.add(createField("DN", getMsg("con_prov_policy_gmc_enrollDn"), "string", null, true));
        fields.add(createField("GMM Server", getMsg("con_prov_policy_gmc_enrollGmm"), "string", null, false));
        fields.add(createField("Policy Set", getMsg("con_prov_policy_gmc_enrollPolicy"), "string", null, false));
        template.setFields(fields);
        return template;
    }
    
    /**
     * Returns the device application named name, loading it from the context or building and
     * saving a new one. The result is cached in _app, and once _app is set it is returned whatever
     * name is passed.
     */
    private Application createDeviceApplication( String name ) throws ConnectorException {
        // A null name is rejected before any lookup.
        if ( null == name ) {
            if ( log.isErrorEnabled() )
                log.error("Missing Target Application name");
            throw new ConnectorException("Missing Target Application name");
        }

        if ( null == _app ) {
            try {
                Application app = null;
                // The context lookup is by name; a null result falls through to building a new
                // application below.
                app = (Application)_context.getObject(Application.class, name);
                _app = app;
            } catch (GeneralException e) {
                if ( log.isErrorEnabled() )
                    log.error("Problem fetching Appliction object for " + _deviceApp);
                // A lookup failure returns null rather than throwing; the only caller, the
                // GoodIterator constructor, ignores the return value.
                return null;
            }

            if ( null == _app ) {
                // Building and saving happen while holding the class-wide lock, so connector
                // instances in the same class loader create device applications one at a time.
                synchronized( GoodConnector.class ) {
                    // The new application is proxied through this connector's application and
                    // copies its owner, type and features, then adds PROVISIONING and UNLOCK so
                    // the device templates below can be used.
                    Application proxy = getApplication();

                    Application app = new Application();
                    app.setName(name);
                    app.setProxy(proxy);
                    app.setOwner(proxy.getOwner());
                    app.setType(proxy.getType());
                    app.setFeatures(proxy.getFeatures());
                    app.addFeature(Application.Feature.PROVISIONING);
                    app.addFeature(Application.Feature.UNLOCK);

                    if ( log.isDebugEnabled() )
                        log.debug("Adding Account Schema for Application " + name);
                    
                    List<AttributeDefinition> actAttrs = new ArrayList<AttributeDefinition>();         
                    // Every handheld attribute is a string, except that "Policy Set" is a managed
                    // entitlement and "Applications" is multi-valued, which matches the list
                    // createHandheldRO stores under that key.
                    for (int i = 0; i < _handheldSchema.length; i++) {
                        String atrName = _handheldSchema[i];
                        AttributeDefinition atrDef = new AttributeDefinition(atrName, "string");
                        if ( atrName.equals("Policy Set") ) {
                            atrDef.setManaged(true);
                            atrDef.setEntitlement(true);
                        } else if ( atrName.equals("Applications") )
                            atrDef.setMulti(true);
                        actAttrs.add(atrDef);
                    }
                    // The account identity is "System Identifier", which createHandheldRO fills
                    // with the handheld GUID; the group attribute "Policy Set" links accounts to
                    // the group schema through the policy set GUID.
                    Schema actSchema = new Schema("account", "Handheld", actAttrs);
                    actSchema.setIdentityAttribute("System Identifier");
                    actSchema.setDisplayAttribute("Device Model");
                    actSchema.setGroupAttribute("Policy Set", "group");
                    app.setSchema(actSchema);

                    if ( log.isDebugEnabled() )
                        log.debug("Adding Group Schema for Application " + name);
                    
                    List<AttributeDefinition> grpAttrs = new ArrayList<AttributeDefinition>();         
                    for (int i = 0; i < _policySchema.length; i++) {
                        grpAttrs.add(new AttributeDefinition(_policySchema[i], "string"));
                    }

                    // The group identity is "GUID", the same value that createHandheldRO stores
                    // under "Policy Set", so devices and policy sets correlate.
                    Schema grpSchema = new Schema("group", "Policy Set", grpAttrs);
                    grpSchema.setIdentityAttribute("GUID");
                    grpSchema.setDisplayAttribute("Name");
                    app.setSchema(grpSchema);
                    
                    if ( log.isDebugEnabled() )
                        log.debug("Adding Provisioning Policies for Application " + name);

                    // Templates are added in the order Create, Delete (wipe), Unlock.
                    List<Template> templates = new ArrayList<Template>();
                    
                    Template create = buildCreateTemplate();
                    templates.add(create);
                    
                    Template delete = buildWipeTemplate();
                    templates.add(delete);

                    Template unlock = buildUnlockTemplate();
                    templates.add(unlock);
                    
                    app.setOldTemplates(templates);
                    
                    // _app is assigned before the save, so the in-memory application is returned
                    // even when the save fails.
                    _app = app;
                    
                    // The transaction is committed right away so the device application exists
                    // before any device is aggregated into it.
                    try {
                        _context.saveObject(_app);
                        _context.commitTransaction();
                    } catch (GeneralException e) {
                        // A save failure is only logged; the caller still gets the unsaved
                        // application.
                        if ( log.isErrorEnabled() )
                            log.error("Problem saving Device Appliction object " + _deviceApp);
                    }
                }
            }
        }
    
        return _app;
    }
    
    /**
     * Walks every role, collects each role's members, records the role GUIDs of each user in
     * _userRoles, and points _result at the distinct users. It returns false when there are no
     * roles or no members, and leaves _result as it was in that case. It always drains _roles.
     */
    private boolean getRoleMembers() {
        if ( getRoles() ) {
            List<ConsoleEntity> userList = new ArrayList<ConsoleEntity>();
            while ( _roles.hasNext() ) {
                Role role = _roles.next();
                // One service call per role; an exception here is not caught and leaves _userRoles
                // partly updated.
                List<ConsoleEntity> members = _client.listRoleMembers(role.getGuid());
                if ( 0 != members.size() ) {
                    if ( log.isDebugEnabled() )
                        log.debug("Found " + members.size() + " member(s) for role " + role.getName());
                    Iterator<ConsoleEntity> it = members.iterator();
                    while ( it.hasNext() ) {
                        ConsoleEntity user = it.next();
                        String guid = user.getGuid();
                        // A user found in roles R1 and R2 ends with the entry user→[R1, R2]; the
                        // contains check keeps a role from being listed twice when this method
                        // runs again.
                        List<String> roleList = _userRoles.get(guid);
                        if ( null == roleList )
                            roleList = new ArrayList<String>();
                        if ( !roleList.contains(role.getGuid()) )
                            roleList.add(role.getGuid());
                        _userRoles.put(guid, roleList);
                        
                        //Is this an existing user?
                        Boolean isUser = false;
                        // Users are de-duplicated by GUID with a linear scan, so a member of
                        // several roles appears once in the result; the cost grows with the square
                        // of the number of members.
                        Iterator<ConsoleEntity> itUser = userList.iterator();
                        while ( itUser.hasNext() ) {
                            ConsoleEntity userExist = itUser.next();
                            if ( userExist.getGuid().equals(guid) ) {
                                isUser = true;
                                break;
                            }
                        }
                        
                        if ( !isUser ) 
                            userList.add(user);
                    }
                }
            }
            // An empty member list reports false even when roles exist.
            if ( 0 != userList.size() ) {
                _result = userList.iterator();
                return true;
            }
        }
        return false;
    }
    
    /**
     * On a non-empty list, _roles becomes a fresh iterator; an empty list leaves the previous
     * _roles in place and returns false.
     */
    private boolean getRoles() {
        List<Role> result = _client.listRoles();
        if ( 0 != result.size() ) {
            if ( log.isDebugEnabled() )
                log.debug("Found " + result.size() + " role(s)");
            _roles = result.iterator();
            return true;
        }
        return false;
    }
    
    /**
     * Fills the shared _result with every policy set, with no paging; an empty list leaves _result
     * as it was.
     */
    private boolean getPolicySets() {
        List<PolicySet> result = _client.listPolicySets();
        if ( 0 != result.size() ) {
            if ( log.isDebugEnabled() )
                log.debug("Found " + result.size() + " policy sets(s)");
            _result = result.iterator();
            return true;
        }
        return false;
    }
    
    /**
     * Asks for one page starting at _startIndex and advances the index by _pageSize before looking
     * at the result. With a page size of 25, successive calls ask for 0, 25, 50 and so on. An
     * empty page returns false and leaves the exhausted iterator in _result.
     */
    private boolean getHandhelds() {
        List<Handheld> result = _client.getAPageOfHandhelds(_startIndex, _pageSize);
        _startIndex += _pageSize;
        if ( 0 != result.size() ) {
            if ( log.isDebugEnabled() )
                log.debug("Found " + result.size() + " device(s)");
            _result = result.iterator();
            return true;            
        }
        return false;
    }
    
    /**
     * Logs each non-null entry at debug level without checking the level itself; callers check
     * isDebugEnabled first.
     */
    private void printAttrMap(Map<String, Object> printMap) {
        Iterator<String> iterator = printMap.keySet().iterator();   
        while (iterator.hasNext()) {
            String key = iterator.next().toString();   
            Object value = printMap.get(key);
            if ( null != value )
                log.debug(key + " " + value);   
        }
    }
    
    /**
     * Builds a console user object against this connector's own account schema; "Roles" lists the
     * role GUIDs gathered by getRoleMembers and is left out when the user has none recorded.
     */
    private ResourceObject createRoleMemberRO(ConsoleEntity member) {
        
        //Build a Map representing the user
        Map<String, Object> roleMember = new HashMap<String, Object>();
        roleMember.put("Alias", member.getAlias());
        roleMember.put("Display Name", member.getDisplayName());
        roleMember.put("DN", member.getDn());
        roleMember.put("Email", member.getEmailAddress());
        String guid = member.getGuid();
        roleMember.put("GUID", guid);
        roleMember.put("Native GUID", member.getNativeGuid());
        // This only has data after getRoleMembers has run on this instance; both the lookup and
        // the aggregation paths call it before reaching here.
        List<String> roles = _userRoles.get(guid);
        if ( null != roles && !roles.isEmpty() )
            roleMember.put("Roles", roles);

        if ( log.isDebugEnabled() ) 
            printAttrMap(roleMember);

        Application app = getApplication();
        
        Schema schema = app.getAccountSchema();

        //Build Resource Object
        ResourceObject ro = this.buildResourceObjectFromMap(schema, roleMember);

        return ro;
    }
        
    /**
     * Roles are built against the group schema of this connector's own application, not the device
     * application.
     */
    private ResourceObject createRoleRO(Role role) {
        
        //Build a Map representing the role
        Map<String, Object> roleMap = new HashMap<String, Object>();
        roleMap.put("Description", role.getDescription());
        roleMap.put("GUID", role.getGuid());
        roleMap.put("Name", role.getName());

        if ( log.isDebugEnabled() ) 
            printAttrMap(roleMap);

        Application app = getApplication();
        
        Schema schema = app.getGroupSchema();

        //Build Resource Object
        ResourceObject ro = this.buildResourceObjectFromMap(schema, roleMap);

        return ro;
    }

    /**
     * Builds a policy set object against the target application's group schema. As side effects it
     * records the name-to-GUID pair during aggregation and stores the default policy GUID on the
     * application. It returns null when there is no target application or when saving the default
     * fails.
     */
    private ResourceObject createPolicyRO(PolicySet policy) {
        
        //Build a Map representing the policy
        Map<String, Object> policyMap = new HashMap<String, Object>();
        policyMap.put("Description", policy.getDescription());
        String guid = policy.getGuid();
        policyMap.put("GUID", guid);
        // The count and the Default flag go into the map as returned by the service, not as
        // strings.
        policyMap.put("Handheld Count", policy.getHandheldCount());
        String name = policy.getName();
        policyMap.put("Name", name);
        Boolean isDefault = policy.isDefault();
        policyMap.put("Default", isDefault);

        Application app = getTargetApplication();
        
        if ( null == app ) {
            if ( log.isErrorEnabled() )
                log.error("Problem fetching Appliction object");
            return null;
        }

        //If we are aggregating, preserve a Map of NAME-GUID
        if ( _isAgg ) {
            // Keyed by name: two policy sets with the same name leave only the GUID of the one
            // returned last. hasNext later stores this map on the application for create() to
            // translate names.
            _guidNameMap.put(name, guid);
        }

        //If this is the "default" then make sure the application has an attribute of "defaultPolicySet" holding its guid
        if ( isDefault ) {
            // The default GUID is written only while the attribute is empty; a value already
            // present is kept even if the service now reports another default. modify() reads this
            // attribute when a policy set is removed.
            String defaultPolicy = app.getStringAttributeValue(ATTR_DEFAULT_POLICY);
            if ( Util.isNullOrEmpty(defaultPolicy) ) {
                //Set the guid as the value of the attribute
                app.setAttribute(ATTR_DEFAULT_POLICY, guid);
                try {
                    _context.saveObject(app);
                    _context.commitTransaction();
                } catch (GeneralException e) {
                    if ( log.isErrorEnabled() )
                        log.error("Problem saving Application object " + app.getName() + " for " + ATTR_DEFAULT_POLICY + " changes");
                    // A failed save drops this policy set from the result by returning null.
                    return null;
                }
            }
        }
        
        if ( log.isDebugEnabled() ) 
            printAttrMap(policyMap);

        ResourceObject ro = null;

        // app is non-null here because the null case returned above.
        if ( null != app ) {
            Schema schema = app.getGroupSchema();
            //Build Resource Object
            ro = this.buildResourceObjectFromMap(schema, policyMap);
        }
        
        return ro;
    }

    /**
     * Maps an exported handheld onto the device account schema; the keys mirror _handheldSchema
     * one for one.
     */
    private ResourceObject createHandheldRO(ExportHandheldItem handheldItem, List<String> apps) {
        
        //Build a Map representing the handheld
        Map<String, Object> handheld = new HashMap<String, Object>();
        handheld.put("System Identifier", handheldItem.getGUID());
        handheld.put("Device Model", handheldItem.getHandheldID());
        // The policy set GUID, not its name, matching the group identity so the entitlement
        // resolves to a policy set object.
        handheld.put("Policy Set", handheldItem.getPolicySetGUID());
        handheld.put("Name", handheldItem.getDisplayName());
        handheld.put("Phone#", handheldItem.getPhone());
        handheld.put("Platform", handheldItem.getHandheldType());
        handheld.put("GMM Client Version", handheldItem.getClientVersion());
        handheld.put("S/MIME", handheldItem.isSmimeEnabled());
        handheld.put("Identifier", handheldItem.getSerialNo());
        handheld.put("Department", handheldItem.getDepartment());
        handheld.put("Handheld OS Version", handheldItem.getOsVersion());
        handheld.put("Wipe state", handheldItem.getEraseDataState());
        handheld.put("Network name", handheldItem.getNetworkID());
        handheld.put("Software", handheldItem.getSoftware());
        handheld.put("OTA state", handheldItem.getOTAProvisioningStatus());
        handheld.put("OTA download URL", handheldItem.getOTAURL());
        handheld.put("Server Name", handheldItem.getServerName());
        handheld.put("Good Messaging server version", handheldItem.getGoodMessagingServerVersion());
        handheld.put("Email server", handheldItem.getExchangeServer());
        handheld.put("Mailbox address (DN)", handheldItem.getMailboxDn());
        handheld.put("Alias", handheldItem.getAliasName());
        handheld.put("DN", handheldItem.getDN());
        handheld.put("Erase Data Requested", handheldItem.isEraseDataRequested());
        handheld.put("GmxEnabled", handheldItem.isGmxEnabled());
        handheld.put("Good Intranet Server", handheldItem.getGoodIntranetServer());
        // apps may be null when next() could not read the application list; the attribute is then
        // empty rather than failing the device.
        handheld.put("Applications", apps);

        if ( log.isDebugEnabled() ) 
            printAttrMap(handheld);

        Application app = getTargetApplication();
        
        // Without a target application there is no schema to build against, so the device is
        // reported as null.
        if ( null == app ) {
            if ( log.isErrorEnabled() )
                log.error("Problem fetching Appliction object");
            return null;
        }

        ResourceObject ro = null;
        // app is non-null here because the null case returned above.
        if ( app != null ) {
            Schema schema = app.getAccountSchema();
            //Build Resource Object
            ro = this.buildResourceObjectFromMap(schema, handheld);
        }
        
        return ro;
    }
  
    /**
     * Inner class to facilitate object collecting
     */
    private class GoodIterator implements CloseableIterator<ResourceObject> {
        
        /**
         * Either "account" or "group"; the constructor rejects anything else.
         */
        private String _objType;
        
        /**
         * True when a target application exists, meaning handhelds and policy sets are iterated
         * rather than role members and roles.
         */
        private boolean _isHandheld;
                
        /**
         * Builds the iterator state on the outer connector. It selects the mode, makes sure the
         * device application exists in console mode, and reads the page size.
         */
        public GoodIterator(String objType) throws ConnectorException {
            // init builds a fresh client before the first fetch.
            init();
            // Turns on name-to-GUID collection in createPolicyRO; the flag lives on the connector
            // and is never set back to false.
            _isAgg = true;
            _objType = objType;
            // Checked before any application work, so an invalid type has no side effects beyond
            // init.
            if ( !"account".equals(_objType) && !"group".equals(_objType)) 
                throw new ConnectorException("Illegal Object Type " + _objType);

            //Is there a target Application for the devices?
            Application target = getTargetApplication();
            // With no target, role members and roles are collected from this application, and the
            // device application is created under the derived name if it does not exist yet.
            if ( null == target ) {
                _isHandheld = false;
                //Collecting role members and roles; make sure the device application exists
                //Create Device App - getApplication().getName() + " - Devices"
                _deviceApp = getApplication().getName() + " - Devices";
                createDeviceApplication(_deviceApp);
            } else {
                _isHandheld = true;
                // Only a group aggregation in device mode gets a fresh name-to-GUID map, so each
                // such run starts from an empty map.
                if ( "group".equals(_objType) )
                    _guidNameMap = new HashMap<String,String>();
                //Collecting devices and policy sets for the target application
                _deviceApp = target.getName();
            }

            // A "pageSize" attribute overrides the default of 25; for example "50" gives pages of
            // 50, and a non-numeric value throws NumberFormatException from the constructor.
            Object size = getApplication().getAttributeValue("pageSize");
            if ( null == size )
                _pageSize = PAGE_SIZE;            
            else
                _pageSize = Integer.parseInt(size.toString());
        }
        
        /** 
         * @return true if there is a available to be iterated.  Invoked between calls of next().
         * For devices, once the current page is exhausted the next page is fetched
         * to find out whether more records exist.
         */
        @Override
        public boolean hasNext() {
            // Data is fetched lazily here; next() only reads the iterator this method has filled.
            if ( _isHandheld ) {
                if ( "account".equals(_objType) ) {
                    // Devices: the current page is used until empty, then the next page is
                    // fetched; the first empty page ends the iteration.
                    if ( null != _result && true == _result.hasNext() ) 
                        return true;
                    else
                        return getHandhelds();
                } else {
                    // Policy sets are fetched in one call on first use; once they are exhausted,
                    // the collected name-to-GUID map is saved on the target application.
                    if ( null != _result )  {
                        if ( _result.hasNext() )
                            return true;
                        else {
                            //Write out our policy map
                            Application app = getTargetApplication();
                            // The save repeats each time hasNext is called after exhaustion; a
                            // failed save is only logged and iteration still ends.
                            if ( !Util.isEmpty(_guidNameMap) ) {
                                app.setAttribute(ATTR_POLICY_MAP,_guidNameMap);
                                try {
                                    _context.saveObject(app);
                                    _context.commitTransaction();
                                } catch (GeneralException e) {
                                    if ( log.isErrorEnabled() )
                                        log.error("Problem saving Application object " + app.getName() + " for " + ATTR_POLICY_MAP + " changes");
                                }
                            }
                            return false;
                        }
                    } else
                        return getPolicySets();
                }
            } else {
                // Role members are built once by getRoleMembers; after that the iterator simply
                // drains.
                if ( "account".equals(_objType) ) {
                    if ( null != _result )
                        return _result.hasNext();
                    else {
                        if (getRoleMembers())
                            return true;
                        else 
                            return false;
                    }
                } else {
                    // Roles are fetched on first use; the iterator then drains without refetching.
                    if ( null != _roles )
                        return _roles.hasNext();
                    else
                        return getRoles();
                }
            }
        }
        
        @Override
        public ResourceObject next () {            
            // next() depends on a prior hasNext() that returned true, because on a fresh iterator
            // _result and _roles are still null until hasNext fills them.
            if ( _isHandheld ) {
                if ( "account".equals(_objType) ) {
                    Handheld handheld = (Handheld)_result.next();
                    String handheldGuid = handheld.getGuid();
                    // A failure exporting the device is not caught and escapes from next(), while
                    // a failure reading its applications is only logged.
                    ExportHandheldItem handheldItem = _client.exportHandheld(handheldGuid); 
                    List<String> apps = null;
                    try {
                        apps = _client.getAppsForHandheld(handheldGuid);
                    } catch (Throwable ex) {
                        if ( log.isErrorEnabled() )
                            log.error("Problem getting applications for handheld of " + handheldItem.getDisplayName());
                    }
                    if ( log.isDebugEnabled() ) {
                        log.debug("Device for " + handheldItem.getDisplayName() 
                                  + " guid " + handheldItem.getGUID() 
                                  + " id " + handheldItem.getHandheldID()
                                  + " type " + handheldItem.getHandheldType());
                    }
                    return createHandheldRO(handheldItem, apps);
                } else {
                    // The policy set is turned into a resource object by createPolicyRO, which
                    // also records its name and GUID.
                    PolicySet policy =  (PolicySet)_result.next();
                    if ( log.isDebugEnabled() )
                        log.debug("Policy name " + policy.getName() + " guid " + policy.getGuid() + " device count " + policy.getHandheldCount());
                    return createPolicyRO(policy);
                }
            } else {
                if ( "account".equals(_objType) ) {
                    // Members come from the de-duplicated list built by getRoleMembers, so each
                    // console user is returned once.
                    ConsoleEntity member =  (ConsoleEntity)_result.next();
                    if ( log.isDebugEnabled() )
                        log.debug("Role member name " + member.getDisplayName() + " guid " + member.getNativeGuid());
                    return createRoleMemberRO(member);
                } else {
                    // Roles are read from _roles, separately from _result.
                    Role role =  _roles.next();
                    if ( log.isDebugEnabled() )
                        log.debug("Role name " + role.getName() + "  guid " + role.getGuid());
                    return createRoleRO(role);
                }
            }
        }
        
        @Override
        public void close () {
            // Acts on whichever shared iterator is non-null, checking _result first.
            if ( null != _result )
                _result.remove();
            else if ( null != _roles )
                _roles.remove();
        }
    }
    
    /**
     * Builds Iterator to facilitate object collecting for aggregation
     * 
     * @return CloseableIterator<ResourceObject> of Accounts or Groups
     * @throws ConnectorException - thrown if exception occurs
     */
    @Override
    public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String,Object> options) throws ConnectorException {

        ///////////////////////////////
        // Build Iterator
        ///////////////////////////////
        return new GoodIterator(objectType);    
    }

    /**
     * Asks the service for a temporary unlock code for the handheld whose GUID is the native
     * identity. The code becomes the result's request ID.
     */
    private ProvisioningResult unlock( ProvisioningPlan.AccountRequest request) throws ConnectorException {
        ProvisioningResult result = new ProvisioningResult();
        
        String id = request.getNativeIdentity();
        String deviceId = null;
        
        if (log.isInfoEnabled())
            log.info("Getting temporary unlock code for device with GUID " + id);

        // Only "Device ID" is used; other attributes are warned and skipped, and a repeated
        // "Device ID" keeps the last value.
        List<ProvisioningPlan.AttributeRequest> attrs = request.getAttributeRequests();

        Iterator<ProvisioningPlan.AttributeRequest> it = attrs.iterator();
        while (it.hasNext()) {
            ProvisioningPlan.AttributeRequest attrReq = it.next();

            if ( attrReq.getName().equals("Device ID")) {
                deviceId = attrReq.getValue().toString();
            } else {
                if ( log.isWarnEnabled() )
                    log.warn("Ignoring attribute " + attrReq.getName());
            }
        }
        
        // A missing or empty device ID stops the request before any service call.
        if ( Util.isNullOrEmpty(deviceId) ) {
            throw new ConnectorException("Unable to find Device ID in account attributes");
        }
            
        // Both the handheld GUID and the device ID supplied in the request go to the service.
        ServiceResult sr = _client.getHandheldTemporaryUnlockCode(id, deviceId);
        
        String code = sr.getStringResult();
        result.setRequestID(code);

        // Soft errors mean the server accepted the request without completing it, so the result is
        // queued and each message is added as a warning; otherwise the result is committed.
        List<String> warnings = sr.getSoftErrors();
        if (null != warnings && !warnings.isEmpty()) {
            //The Good Mobile API was not able to perform the unlock, will try later
            result.setStatus(ProvisioningResult.STATUS_QUEUED);
            for (String warningMessage : warnings) {
                result.addWarning(warningMessage);
                if ( log.isWarnEnabled() )
                    log.warn("Warning while getting temporary unlock " + id + ": " + warningMessage);
            }
        } else {
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        }
                
        return result;
    }
    
    /**
     * Assigns one policy set to one handheld; a non-empty warning list gives a queued result,
     * while null or empty gives committed.
     */
    private ProvisioningResult setHandheldsPolicySets( String handheldGUID, String policySetGUID) {
        ProvisioningResult result = new ProvisioningResult();
        
        List<String> warnings = _client.setHandheldsPolicySets(handheldGUID, policySetGUID);
        if (null != warnings && !warnings.isEmpty()) {
            result.setStatus(ProvisioningResult.STATUS_QUEUED);
            for (String warningMessage : warnings) {
                result.addWarning(warningMessage);
                if ( log.isWarnEnabled() )
                    log.warn("Warning while setting Policy Set " + policySetGUID + " for Device " + handheldGUID + ": " + warningMessage);
            }
        } else {
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        }     
        
        return result;
    }

    /**
     * Applies "Policy Set" attribute requests to the device and attaches a result to each such
     * attribute request. Add sets the named GUID, and a second Add throws. A Remove after an Add
     * is skipped with a warning. A Remove otherwise resets the device to the application's default
     * policy set.
     */
    private void modify( ProvisioningPlan.AccountRequest request) throws ConnectorException {
        ProvisioningResult result = new ProvisioningResult();
        
        String id = request.getNativeIdentity();
        
        String policyGuid = null;
        
        // These flags carry across the loop: once an Add has been seen, every later Remove is
        // ignored and a later Add throws.
        Boolean policyAdded = false;
        Boolean policyRemoved = false;

        List<ProvisioningPlan.AttributeRequest> attrs = request.getAttributeRequests();
        Iterator<ProvisioningPlan.AttributeRequest> it = attrs.iterator();
        while (it.hasNext()) {
            ProvisioningPlan.AttributeRequest attrReq = it.next();
            if ( !attrReq.getName().equals("Policy Set"))  {
                if ( log.isWarnEnabled() )
                    log.warn("Ignoring attribute " + attrReq.getName());
                continue;
            } else if ( ProvisioningPlan.Operation.Add.equals(attrReq.getOp()) ) {
                //Good Mobile allows only one Policy Set per Device
                if ( policyAdded ) {
                    // Good Mobile allows one policy set per device, so a second Add in the same
                    // request fails the whole account request.
                    throw new ConnectorException("Policy Set " + policyGuid + " already added to Device " + id + ". Cannot set multiple Policy Sets for a single Device.");
                }
                policyAdded = true;

                policyGuid = attrReq.getValue().toString();
            } else if ( ProvisioningPlan.Operation.Remove.equals(attrReq.getOp()) ) {
                if ( policyAdded ) {
                    // Example: [Add P2, Remove P1] assigns P2 and only warns about P1, with no
                    // service call for the removal.
                    String warnMsg = "Policy Set " + policyGuid + " already added to device " + id + ". Ignoring Removal of Policy Set " + attrReq.getValue().toString();
                    if ( log.isWarnEnabled() )
                        log.warn(warnMsg);
                    result.addWarning(warnMsg);
                    continue;
                }

                //Must have been a Remove of existing Policy Set. Must set back to Default Policy Set.
                policyRemoved = true;

                //Fetch the Application to getting the Default Policy Set
                Application app = getTargetApplication();
                // The target application is tried first; only without one is the application named
                // in the request loaded from the context.
                try {
                    if ( null == app )
                        app = (Application)_context.getObject(Application.class, request.getApplication());
                }
                catch (Exception e) {
                    throw new ConnectorException(e);
                }
                // Removal needs the default policy GUID that createPolicyRO stored during group
                // aggregation, so without a prior aggregation this throws.
                if ( null == app ) 
                    throw new ConnectorException("Unable to find Application " + request.getApplication());
                //Fetch attribute "defaultPolicySet"
                Object policy = app.getAttributeValue(ATTR_DEFAULT_POLICY);
                if ( null == policy )
                    throw new ConnectorException("Unable to find Default Policy Set");
                
                // Example: [Remove P1, Add P2] first assigns the default, then assigns P2, which
                // is two service calls.
                policyGuid = policy.toString();
            }
                
            //Set Policy
            result = setHandheldsPolicySets(id, policyGuid);

            //Get the Resource Object if this was a Remove
            if (policyRemoved) {
                // After a removal the device is read again so the result carries its refreshed
                // state; getObject runs init, which replaces _client. A failed read only adds a
                // warning.
                try {
                    ResourceObject ro = getObject("account", id, null);
                    result.setObject(ro);
                } catch (ConnectorException e) {
                    String errMsg = "Problem creating Resource Object for Device " + id;
                    if ( log.isErrorEnabled() )
                        log.error(errMsg, e);
                    result.addWarning(errMsg);
                }
            }

            // Each attribute request gets its own result; modify returns nothing, so these
            // per-attribute results are the only place service warnings appear.
            attrReq.setResult(result);
        }
    }
    
    /**
     * Disable sends a lock to the handheld named by the native identity; warnings make the result
     * queued, otherwise it is committed.
     */
    private ProvisioningResult disable( ProvisioningPlan.AccountRequest request) throws ConnectorException {
        ProvisioningResult result = new ProvisioningResult();
        
        String id = request.getNativeIdentity();
        
        if (log.isInfoEnabled())
            log.info("Sending lock message to device with GUID " + id);
        List<String> warnings = _client.lockHandheld(id);
        if (null != warnings && !warnings.isEmpty()) {
            //The Good Mobile API was not able to perform the lock, will try later
            result.setStatus(ProvisioningResult.STATUS_QUEUED);
            for (String warningMessage : warnings) {
                result.addWarning(warningMessage);
                if ( log.isWarnEnabled() )
                    log.warn("Warning while locking " + id + ": " + warningMessage);
            }
        } else {
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        }   
        
        return result;
    }

    /**
     * Wipes the device and then disables it. The wipe defaults to enterprise data only unless a
     * "Wipe" value or the application's default asks for the entire device.
     */
    private ProvisioningResult delete( ProvisioningPlan.AccountRequest request) throws ConnectorException, GeneralException {
        ProvisioningResult result = new ProvisioningResult();
        
        String id = request.getNativeIdentity();
        // The wipe stays enterprise-data-only unless a value equal to WIPE_DEVICE is found.
        Boolean justAppData = true;

        List<ProvisioningPlan.AttributeRequest> atrReq = request.getAttributeRequests();
        if ( !Util.isEmpty(atrReq) ) {
            Iterator<ProvisioningPlan.AttributeRequest> itr = atrReq.iterator();
            while (itr.hasNext()) {
                ProvisioningPlan.AttributeRequest attr = itr.next();
                // Only the first "Wipe" attribute is read; the loop stops there and ignores any
                // later attributes.
                if ( attr.getName().equals("Wipe")) {
                    String wipeValue = attr.getValue().toString();
                    if ( !Util.isNullOrEmpty(wipeValue) ) {
                        if ( WIPE_DEVICE.equals(wipeValue) )
                            justAppData = false;
                    }
                    break;
                } else {
                    if ( log.isWarnEnabled() )
                        log.warn("Ignoring attribute " + attr.getName());
                }
            }
        } else { 
            //Determine Wipe Value by tracing back to Application 
            //  a. Determining Application from the request
            //  b. using that Application name, get the application object
            //  c. from application object, get the "defaultWipeFromCertification" value
            String appName = request.getApplicationName();
            // With no attribute requests, as for a removal raised by a certification, the choice
            // comes from the application attribute "defaultWipeFromCertification".
            Application app;
            app = (Application)_context.getObject(Application.class, appName);
            // A missing application throws before anything is sent to the device.
            if ( null == app )
                throw new ConnectorException("Unable to find application named[" + appName + "]");
            
            String wipeCert = app.getStringAttributeValue("defaultWipeFromCertification");
            if ( !Util.isNullOrEmpty(wipeCert) ) {
                if ( WIPE_DEVICE.equals(wipeCert) )
                    justAppData = false;
            }            
        }

        if (log.isInfoEnabled())
            log.info("Sent wipe message to device with GUID " + id);
        // The wipe is sent first; its warnings set the status to queued and are kept on the
        // result.
        List<String> warnings = _client.wipeHandheld(id, justAppData);
        if (null != warnings && !warnings.isEmpty()) {
            //The Good Mobile API was not able to perform the wipe, will try later
            result.setStatus(ProvisioningResult.STATUS_QUEUED);
            for (String warningMessage : warnings) {
                result.addWarning(warningMessage);
                if ( log.isWarnEnabled() )
                    log.warn("Warning while wiping " + id + ": " + warningMessage);
            }
        } else {
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        }   

        if (log.isInfoEnabled())
            log.info("Disabling device with GUID " + id);
        // The disable is always attempted, even when the wipe reported warnings.
        warnings = _client.disableHandheld(id);
        if (null != warnings && !warnings.isEmpty()) {
            //The Good Mobile API was not able to perform the disabled, will try later
            result.setStatus(ProvisioningResult.STATUS_QUEUED);
            for (String warningMessage : warnings) {
                result.addWarning(warningMessage);
                if ( log.isWarnEnabled() )
                    log.warn("Warning while disabling " + id + ": " + warningMessage);
            }
        } else if ( !ProvisioningResult.STATUS_QUEUED.equals(result.getStatus()) ) {
            result.setStatus(ProvisioningResult.STATUS_COMMITTED);
        }   
        
        return result;
    }

    /**
     * Turns the enroll attributes into a parameter map for enableHandheld. The GMM server is
     * resolved to a GUID and the policy set name is translated to a GUID where possible. A
     * returned handheld GUID gives a queued result, while none gives a failed one.
     */
    private ProvisioningResult create(ProvisioningPlan.AccountRequest request) throws ConnectorException {
        ProvisioningResult result = new ProvisioningResult();

        List<ProvisioningPlan.AttributeRequest> attrs = request.getAttributeRequests();

        if ( Util.isEmpty(attrs) )
            throw new ConnectorException("Unable to find account attributes");
        
        // Keys are the attribute names from the create template; values are string forms, and a
        // later attribute with the same name replaces an earlier one.
        Map<String, String> params = new HashMap<String,String>();
        Iterator<ProvisioningPlan.AttributeRequest> it = attrs.iterator();
        while (it.hasNext()) {
            ProvisioningPlan.AttributeRequest atrReq = it.next();
            String name = atrReq.getName();

            Object valueO = atrReq.getValue();
            if ( null != valueO ) {
                String value = valueO.toString();
                params.put(name, value);
            } else {
                if (log.isInfoEnabled()) {
                    log.warn("Unable to find value for " + name);
                    params.put(name, null);
                }
            }
        }
        
        String gmmServerGuid;
        // DN is the only required value; it is missing when the attribute is absent or its value
        // is null.
        if ( null == params.get("DN") ) 
            throw new ConnectorException("Unable to find DN in account attributes");
        
        String gmmServer = params.get("GMM Server");
        if ( Util.isNullOrEmpty(gmmServer) ) {
            if ( log.isWarnEnabled() )
                log.warn("Unable to find GMM Server in account attributes. Trying to locate single GMM Server.");
            
            //Get a GMM Server
            try {
                // A null name asks pickAGMMServer to choose a server itself; runtime exceptions
                // keep their cause, while other throwables become a generic message.
                gmmServerGuid = _client.pickAGMMServer(null);
            } catch (RuntimeException re) {
                throw new ConnectorException(re);
            } catch (Throwable e) {
                throw new ConnectorException("Unable to find GMM server");
            }            
        } else {
            try {
                gmmServerGuid = _client.pickAGMMServer(gmmServer);
            } catch (RuntimeException re) {
                throw new ConnectorException(re);
            } catch (Throwable e) {
                throw new ConnectorException("Unable to find GMM server " + gmmServer);
            }            
        }
        // An empty or null GUID from the service is treated as no server found.
        if ( Util.isNullOrEmpty(gmmServerGuid)) {
            throw new ConnectorException("Unable to find GMM server " + gmmServer);
        }
        // The server name in the map is replaced by its GUID before the map is sent.
        params.put("GMM Server", gmmServerGuid);

        //Lookup the PolicySet
        String policy = params.get("Policy Set");
        // A policy set name is translated through the "policyMap" attribute that group aggregation
        // stored on the device application; if no GUID is found, the name is passed on unchanged.
        if ( Util.isNotNullOrEmpty(policy) ) {
            //Must have specified a policyset, use the policymap we stored on the application
            String appName = request.getApplicationName();
            try {
                Application app = (Application)_context.getObject(Application.class, appName);
                //Get our policy Map
                Object policyObj = app.getAttributeValue(ATTR_POLICY_MAP);
                if ( null != policyObj ) {
                    // The stored value is cast without a type check to a map from policy names to
                    // GUIDs.
                    Map<String,String> policyMap = (Map)policyObj;
                    //Now, find the guid
                    String policyGuid = policyMap.get(policy);
                    if ( Util.isNotNullOrEmpty(policyGuid) )
                        params.put("Policy Set", policyGuid);
                    else {
                        if ( log.isDebugEnabled() )
                            log.debug("Policy GUID for Policy " + policy + " not found in the Application Attribute " + ATTR_POLICY_MAP);
                    }
                } else {
                    if ( log.isWarnEnabled() )
                        log.warn("Policy Map not found in Device Application " + appName);
                }
            } catch (GeneralException ge) {
                if ( log.isWarnEnabled() )
                    log.warn("Problem fecthing Application " + appName + " while reading Policy Map.", ge);            
            }
        }

        if (log.isInfoEnabled())
            log.info("Enabling device for " + request.getNativeIdentity());
        // The service returns the new handheld's GUID when it accepts the enrollment.
        String handheldGuid = _client.enableHandheld(params);
        if ( (null != handheldGuid) && !handheldGuid.isEmpty() ) {
            // Enrollment finishes on the device, so a successful call is reported as queued, not
            // committed.
            result.setStatus(ProvisioningResult.STATUS_QUEUED);
        } else {
            String errMsg = "Unable to enable device for " + params.get("DN");
            if ( log.isErrorEnabled() )
                log.error(errMsg);
            result.addError(errMsg);
            result.setStatus(ProvisioningResult.STATUS_FAILED);
        }   

        return result;
    }

    /**
     * Called by IIQ to provision a user against this Connector
     * 
     * @param plan
     *            An object holding all the goodness of what we need to build
     *            new account request.
     * @return ProvisioningResult
     *         The result of the last processed account request.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException, GeneralException {

        // Holds the result of the latest account request; with no account requests it stays null.
        ProvisioningResult result = null;

        //Initalize SOAP Client
        Boolean isUser = false;
        try {
            // Any init failure, configuration or context, is returned as one error result, with
            // shouldRetry deciding whether the request may be retried.
            init();
        } catch (Exception e) {
            result = new ProvisioningResult();
            if ( log.isErrorEnabled() )
                log.error(e);
            shouldRetry(e, null, result);
            result.addError(e);
            return result;
        }

        List<ProvisioningPlan.AccountRequest> requests = plan.getAccountRequests();
        
        // Requests are handled in order, and each one replaces result, so an error in an earlier
        // request is not in the returned value when a later one completes.
        Iterator<ProvisioningPlan.AccountRequest> it = requests.iterator();
        while ( it.hasNext() ) {
            ProvisioningPlan.AccountRequest actReq = it.next();
            ProvisioningPlan.ObjectOperation operation = actReq.getOp();

            try {
            //Fetch the Application object
            String appName = actReq.getApplicationName();
            Application app;
                // The application named in the request decides what can be provisioned; a missing
                // application becomes an error result for this request through the catch below.
                app = (Application)_context.getObject(Application.class, appName);
            if ( null == app )
                throw new GeneralException("Unable to find application named[" + appName + "]");
            
            //Only the device application (which has a proxy) can be provisioned
            if ( null == app.getProxy() ) {
                isUser = true;
                throw new UnsupportedOperationException(operation + " method is not implemented for User entity");
            }

                // Create enrolls, Delete wipes and disables, Modify changes the policy set,
                // Disable locks and Unlock issues a code; any other operation is refused.
                if (ProvisioningPlan.ObjectOperation.Create.equals(operation)) {
                    result = create(actReq);
                } else if (ProvisioningPlan.ObjectOperation.Delete.equals(operation)) {
                    result = delete(actReq);
                } else if (ProvisioningPlan.ObjectOperation.Modify.equals(operation)) {
                    // modify reports through the attribute requests, so the account-level result
                    // is committed whatever those attribute results say.
                    modify(actReq);
                    result = new ProvisioningResult();
                    result.setStatus(ProvisioningResult.STATUS_COMMITTED);
                } else if (ProvisioningPlan.ObjectOperation.Disable.equals(operation)) {
                    result = disable(actReq);
                } else if (ProvisioningPlan.ObjectOperation.Unlock.equals(operation)) {
                    result = unlock(actReq);
                } else {
                    throw new UnsupportedOperationException(operation + " method is not implemented");
                }
            } catch (Exception e) {
                // Exceptions, including refused operations, become an error result whose retry
                // flag is left to shouldRetry.
                result = new ProvisioningResult();
                if ( log.isErrorEnabled() )
                    log.error(e.getMessage());
                shouldRetry(e, null, result);
                result.addError(e);
            } catch (Throwable t) {
                // Non-exception throwables, such as errors from the SOAP layer, are wrapped in a
                // ConnectorException so shouldRetry and addError get an exception type.
                result = new ProvisioningResult();
                if ( log.isErrorEnabled() )
                    log.error("Failed in Provisioning", t);
                ConnectorException ce = new ConnectorException("Failed in Provisioning", t);
                shouldRetry(ce, null, result);
                result.addError(ce);
            }            
        }

        // The XML form of the returned result is logged only at debug level.
        if ( log.isDebugEnabled() )
            log.debug("Provisioning Result - " + result.toXml());

        return result;
    }

}
