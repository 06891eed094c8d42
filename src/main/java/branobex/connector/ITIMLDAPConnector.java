/*
 * Extends the parent directory connector for a directory whose people and accounts carry
 * er-prefixed attributes. When reading entries, buildObject opens its own context to turn role and
 * org-unit DNs into readable names and to map raw status values onto inactive and disabled flags.
 * It picks person or account handling by whether the schema's base DN starts with ou=accounts,.
 * createAccountApplications finds service entries under the configured searchDN and wraps each in
 * an inner Service that looks up its account object class in the service profile tree. It then
 * derives one application per valid service, with that ou=accounts, prefix and an account schema
 * rebuilt from the directory schema, which is read once and cached in a field.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Resolver;
import branobex.object.ResourceObject;
import branobex.tools.GeneralException;
import branobex.tools.ldap.LDAPUtil;
import branobex.tools.ldap.ObjectClass;
import branobex.tools.ldap.Schema;

/**
 * A connector that acts like a TivoliDSConnector but includes special
 * handling for ITIM account attributes.
 */
public class ITIMLDAPConnector extends TivoliDSConnector {

    /**
     * Shared by the inner Service class, getServices and createService to warn about services that
     * are skipped.
     */
    private static final Log log = LogFactory.getLog(ITIMLDAPConnector.class);

    //////////////////////////////////////////////////////////////////////
    //
    // Constants
    //
    //////////////////////////////////////////////////////////////////////

    public static final String CONNECTOR_TYPE = "IBM Tivoli Identity Manager";

    public static final String ATTR_ITIM_GLOBAL_ID = "erglobalid";

    /**
     * Raw multi-valued role DNs read from the entry; buildObject resolves each to its errolename
     * and stores the names under ATTR_ROLES.
     */
    public static final String ATTR_ITIM_ROLES = "erroles";
    public static final String ATTR_ROLES = "ITIM roles";

    /**
     * Org unit DN of a person entry; the user search filter also matches on it, and its ou value
     * is stored under ATTR_ORG_UNIT.
     */
    public static final String ATTR_ITIM_ORG_UNIT = "erparent";
    public static final String ATTR_ORG_UNIT = "ITIM org unit";

    /**
     * Person status is read for person entries and account status for entries under ou=accounts;
     * both are compared as integers with STATUS_INACTIVE.
     */
    public static final String ATTR_ITIM_PERSON_STATUS = "erpersonstatus";
    public static final String ATTR_ITIM_ACCOUNT_STATUS = "erAccountStatus";

    /**
     * Boolean derived from the person status, true only when that status equals STATUS_INACTIVE.
     */
    public static final String ATTR_INACTIVE = "inactive";

    /**
     * Only STATUS_INACTIVE is compared against, so any other value, including the -1 used when the
     * attribute is absent, counts as active.
     */
    public static final int STATUS_ACTIVE = 0;
    public static final int STATUS_INACTIVE = 1;
    
    //////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    //////////////////////////////////////////////////////////////////////

    private Schema schema;

    //////////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    //////////////////////////////////////////////////////////////////////

    public ITIMLDAPConnector(Application application) {
        super(application);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // AbstractConnector
    //
    //////////////////////////////////////////////////////////////////////

    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }

    /**
     * Starts from the parent's schemas and appends the raw and derived attributes to every schema
     * whose object type is account; group and other schemas come back unchanged, and the same
     * definition instances go into each account schema.
     */
    public List<branobex.object.Schema> getDefaultSchemas() {

        List<branobex.object.Schema> schemaList = super.getDefaultSchemas();

        //
        // Additional ITIM attributes for the account schema
        //
        AttributeDefinition gid = new AttributeDefinition(
                ATTR_ITIM_GLOBAL_ID, "string", "ITIM global identifier");

        AttributeDefinition itimRoles = new AttributeDefinition(
                ATTR_ITIM_ROLES, "string", "ITIM roles DNs");
        // Role DNs and role names are multi-valued because an entry may hold several roles; the
        // org unit and status attributes stay single-valued.
        itimRoles.setMultiValued(true);

        AttributeDefinition roles = new AttributeDefinition(
                ATTR_ROLES, "string", "ITIM roles names");
        roles.setMultiValued(true);

        AttributeDefinition itimOrgUnit = new AttributeDefinition(
                ATTR_ITIM_ORG_UNIT, "string", "ITIM organizational unit DN");

        AttributeDefinition orgUnit = new AttributeDefinition(
                ATTR_ORG_UNIT, "string", "ITIM organizational unit name");

        AttributeDefinition itimPersonStatus = new AttributeDefinition(
                ATTR_ITIM_PERSON_STATUS, "int", "ITIM raw person status");

        AttributeDefinition personStatus = new AttributeDefinition(
                ATTR_INACTIVE, "boolean",
                "ITIM person inactive (based on status)");

        Iterator<branobex.object.Schema> it = schemaList.iterator();

        while (it.hasNext()) {
            branobex.object.Schema schema = it.next();
            String type = schema.getObjectType();
            if ("account".equals(type)) {
                schema.addAttributeDefinition(gid);
                schema.addAttributeDefinition(itimRoles);
                schema.addAttributeDefinition(roles);
                schema.addAttributeDefinition(itimOrgUnit);
                schema.addAttributeDefinition(orgUnit);
                schema.addAttributeDefinition(itimPersonStatus);
                schema.addAttributeDefinition(personStatus);
            }
            else if ("group".equals(type)) {
                // no-op
            }
        }

        return schemaList;
    }

    public List<AttributeDefinition> getDefaultAttributes() {

        List<AttributeDefinition> config = super.getDefaultAttributes();

        // default the search DN to an ITIM-style base
        for (AttributeDefinition def : config) {
            // Only the searchDN entry gets a new default; every other configuration default from
            // the parent passes through as it is.
            if ("searchDN".equals(def.getName())) {
                def.setDefaultValue("erglobalid=00000000000000000000,ou=example,dc=com");
            }
        }

        return config;
    }

    public List<Application.Feature> getSupportedFeatures() {
        List<Application.Feature> features = super.getSupportedFeatures();
        // ENABLE is added to whatever list the parent returns, on top of the parent's own
        // features.
        features.add(Application.Feature.ENABLE);
        return features;
    }

    /**
     * For user types the parent's filter is discarded and replaced by one that keeps entries of
     * that object class whose erparent is either the searchDN itself or any DN ending in
     * ou=orgChart, followed by the searchDN. Example: searchDN ou=org,dc=com and type T give
     * (&(|(erparent=*ou=orgChart,ou=org,dc=com)(erparent=ou=org,dc=com))(objectClass=T)). Other
     * types keep the parent's filter.
     */
    protected String buildDefaultFilterString(String nativeType)
            throws ConnectorException, GeneralException {

        String searchString =
            super.buildDefaultFilterString(nativeType);

        if (isUserType(nativeType)) {
            String searchDN = getRequiredStringAttribute("searchDN");
            searchString = "(&"
                    + "(|" 
                    + "(" + ATTR_ITIM_ORG_UNIT + "=*ou=orgChart," + searchDN + ")"
                    + "(" + ATTR_ITIM_ORG_UNIT + "=" + searchDN + ")"
                    + ")"
                    + "(objectClass=" + nativeType + ")"
                    + ")";
        }

        return searchString;
    }

    /**
     * Lets the parent build the object, then enriches account entries only. A second context from
     * connect() serves the role and org-unit lookups and is closed in the finally block even when
     * a lookup fails; a GeneralException from those steps is rewrapped as ConnectorException.
     */
    protected ResourceObject buildObject(LdapContext context, Attributes attrs,
                                         branobex.object.Schema schema,
                                         String identity)
            throws ConnectorException {

        LdapContext ctx = null;

        ResourceObject obj = null;
        try {
            obj = super.buildObject(context, attrs, schema, identity);
            ctx = connect();

            if (isAccount(schema)) {

                // Person handling applies unless the schema's base DN begins with ou=accounts,,
                // the same prefix createAccountApplications puts on its derived applications'
                // searchDN.
                boolean isPerson = isPersonSchema(schema);

                if (isPerson) {
                    // When the entry has no role DNs, no role-name attribute is set at all; a role
                    // DN whose entry no longer exists resolves to null and is left out of the
                    // names.
                    List<String> roleDNs = obj.getAttributes().getList(ATTR_ITIM_ROLES);
                    if (null != roleDNs) {
                        List<String> roleNames = new ArrayList<>();
                        obj.put(ATTR_ROLES, roleNames);
                        for (String roleDN : roleDNs) {
                            String roleName = getRoleName(ctx, roleDN);
                            if (null != roleName) {
                                roleNames.add(roleName);
                            }
                        }
                    }

                    String orgUnitDN = obj.getStringAttribute(ATTR_ITIM_ORG_UNIT);
                    if (null != orgUnitDN) {
                        // getOrgUnitName returns null when the org-unit entry is missing, so the
                        // name attribute can be stored as null.
                        String orgName = getOrgUnitName(ctx, orgUnitDN);
                        obj.put(ATTR_ORG_UNIT, orgName);
                    }

                    // An absent status reads as -1, which is not STATUS_INACTIVE, so the person
                    // counts as active. Example: erpersonstatus 1 gives inactive true plus the
                    // disabled flag; 0 gives inactive false and no flag.
                    int personStatus = obj.getAttributes().getInt(ATTR_ITIM_PERSON_STATUS, -1);
                    boolean inactive = (STATUS_INACTIVE == personStatus);
                    obj.put(ATTR_INACTIVE, inactive);

                    // also mark inactive persons as disabled
                    if (inactive) {
                        // The disabled flag is only ever set to true here; an active person gets
                        // no flag rather than false.
                        obj.put("IIQDisabled", Boolean.valueOf(true));
                    }
                } else {
                    // mark the account disabled according to erAccountStatus
                    int accountStatus = obj.getAttributes().getInt(ATTR_ITIM_ACCOUNT_STATUS, -1);
                    boolean inactive = (STATUS_INACTIVE == accountStatus);
                    if (inactive) {
                        obj.put("IIQDisabled", Boolean.valueOf(true));
                    }
                }
            }
        }
        catch (GeneralException e) {
            throw new ConnectorException(e);
        }
        finally {
            if (null != ctx) {
                closeContext(ctx);
            }
        }

        return obj;
    }

    /**
     * Defaults to person; only a base DN whose lower-cased form starts with ou=accounts, means
     * account entries, so OU=Accounts,... matches as well.
     */
    private boolean isPersonSchema(branobex.object.Schema schema)
            throws ConnectorException {

        boolean isPersonSchema = true;

        String baseDN = getBaseDN(schema);
        if (baseDN.toLowerCase().startsWith("ou=accounts,")) {
            isPersonSchema = false;
        }

        return isPersonSchema;
    }

    /**
     * Reads errolename from the role entry at roleDN. On failure the cause chain is walked to its
     * end; if any cause is a NameNotFoundException the role is treated as gone and null is
     * returned, while any other failure is rethrown unchanged.
     */
    private String getRoleName(DirContext ctx, String roleDN)
            throws GeneralException {

        String ATTR_ERROLE_NAME = "errolename";
        String roleName = null;

        try {
            // read the attribute directly from the entry's DN
            roleName = LDAPUtil.getAttributeValue(ctx, roleDN, ATTR_ERROLE_NAME);
        }
        catch (GeneralException e) {
            Throwable cause = e.getCause();
            while ((null != cause) && (!(cause instanceof NameNotFoundException))) {
                cause = cause.getCause();
            }
            if (null != cause && cause instanceof NameNotFoundException) {
                roleName = null;
            }
            else {
                throw e;
            }
        }

        return roleName;
    }

    /**
     * Same missing-entry handling as getRoleName, but reads the ou value of the org-unit entry.
     */
    private String getOrgUnitName(DirContext ctx, String orgUnitDN)
            throws GeneralException {

        String ATTR_ORG_UNIT_NAME = "ou";
        String orgName = null;

        try {
            // read the attribute directly from the entry's DN
            orgName = LDAPUtil.getAttributeValue(ctx, orgUnitDN, ATTR_ORG_UNIT_NAME);
        }
        catch (GeneralException e) {
            Throwable cause = e.getCause();
            while ((null != cause) && (!(cause instanceof NameNotFoundException))) {
                cause = cause.getCause();
            }
            if (null != cause && cause instanceof NameNotFoundException) {
                orgName = null;
            }
            else {
                throw e;
            }
        }

        return orgName;
    }

    /**
     * Builds one new application per valid service found under searchDN, each derived from this
     * connector's application through the resolver. The connection is closed in finally and naming
     * errors become ConnectorException; with no valid service the list is empty.
     */
    public List<Application> createAccountApplications(Resolver resolver,
                                                       String appNamePrefix,
                                                       String appNameSuffix)
        throws GeneralException, ConnectorException {

        List<Application> apps = new ArrayList<>();
        Application itimApp = super.getApplication();

        DirContext ctx = null;
        try {
            ctx = connect();

            List<Service> services = getServices(ctx);

            for (Service service : services) {

                Application newApp = (Application) itimApp.derive(resolver);
                newApp.clearPersistentIdentity();
                apps.add(newApp);

                String name = service.getName();
                // A single space joins prefix, service name and suffix unless the affix already
                // has a space at that edge. Example: prefix Dir and service Mail give Dir Mail,
                // prefix "Dir " gives the same, and suffix Prod then gives Dir Mail Prod.
                if (null != appNamePrefix) {
                    String space = " ";
                    if (appNamePrefix.endsWith(" ")) {
                        space = "";
                    }
                    name = appNamePrefix + space + name;
                }
                if (null != appNameSuffix) {
                    String space = " ";
                    if (appNameSuffix.startsWith(" ")) {
                        space = "";
                    }
                    name = name + space + appNameSuffix;
                }

                newApp.setName(name);

                newApp.setType(CONNECTOR_TYPE);
                newApp.setConnector(ITIMLDAPConnector.class.getName());

                String baseDN = getRequiredStringAttribute("searchDN");
                // ou=accounts, is the prefix isPersonSchema tests for on a schema's base DN.
                String searchDN = "ou=accounts," + baseDN;
                newApp.setAttribute("searchDN", searchDN);

                String accountClass = service.getAccountObjectClass();
                // The iteration filter matches only the service's account object class.
                String filter = "(objectClass=" + accountClass + ")";
                newApp.setAttribute("iterateSearchFilter", filter);

                List<branobex.tools.ldap.AttributeDefinition> attrDefs = service.getAttributeDefinitions();
                // Replaces the account schema copied from the source application with one built
                // from the directory schema for this service.
                setupAccountSchema(newApp, attrDefs);

                newApp.addFeature(Application.Feature.ENABLE);
                newApp.addFeature(Application.Feature.PASSWORD);
                newApp.addFeature(Application.Feature.PROVISIONING);
            }
        }
        catch (NamingException ne) {
            throw new ConnectorException(ne);
        }
        finally {
            if (null != ctx) {
               closeContext(ctx);
            }
        }

        return apps;
    }

    /**
     * Walks the application's schemas: each non-account schema is removed through the iterator,
     * and each account schema has its attributes cleared and rebuilt from attrDefs, all typed
     * string.
     */
    private void setupAccountSchema(Application app, 
                                    List<branobex.tools.ldap.AttributeDefinition> attrDefs) {

        List<branobex.object.Schema> schemas = app.getSchemas();
        Iterator<branobex.object.Schema> it = schemas.iterator();

        while (it.hasNext()) {
            branobex.object.Schema schema = it.next();
            if ("account".equals(schema.getObjectType())) {
                schema.getAttributes().clear();

                boolean foundDN = false;
                boolean foundCN = false;

                for (branobex.tools.ldap.AttributeDefinition attrDef : attrDefs) {

                    if ("dn".equals(attrDef.getName())) {
                        foundDN = true;
                    }
                    if ("cn".equals(attrDef.getName())) {
                        foundCN = true;
                    }

                    AttributeDefinition def = new AttributeDefinition();
                    def.setName(attrDef.getName());
                    def.setDescription(attrDef.getDescription());
                    // cn is forced single-valued even when the directory marks it multi-valued;
                    // other attributes keep the directory's setting.
                    def.setMultiValued(attrDef.isMulti() && !"cn".equals(attrDef.getName()));
                    def.setType("string");
                    schema.addAttributeDefinition(def);
                }

                // Without a cn attribute the display attribute falls back to eruid.
                if (!foundCN) {
                    schema.setDisplayAttribute("eruid");
                }

                // A dn definition is appended when the directory schema has none, so every rebuilt
                // account schema ends up with one.
                if (!foundDN) {
                    AttributeDefinition def = new AttributeDefinition();
                    def.setName("dn");
                    def.setDescription("Distinguished name");
                    schema.addAttributeDefinition(def);
                }
            } else {
                it.remove();
            }
        }
    }

    /**
     * Holds one discovered service: its name, its custom object class, the context it was found
     * through, and its account object class, looked up lazily and cached. The context must still
     * be open while getAccountObjectClass and getAttributeDefinitions run.
     */
    private class Service {

        private DirContext ctx;
        private String name;
        private String customObjectClass;
        private String accountObjectClass;

        private Service(DirContext ctx, String name, String customObjectClass) {
            this.ctx = ctx;
            this.name = name;
            this.customObjectClass = customObjectClass;
        }

        /**
         * Invalid when the name or custom class is missing, or when no service profile yields an
         * account class; the check calls getAccountObjectClass, which also fills the field
         * getAttributeDefinitions reads.
         */
        public boolean isValid() throws GeneralException, NamingException {
            boolean valid = true;
            if ((null == this.name) || (null == this.customObjectClass)) {
                if (log.isWarnEnabled()) {
                    log.warn("Service " + name + " has no name or custom object class");
                }
                valid = false;
            }
            else if (null == getAccountObjectClass()) {
                if (log.isWarnEnabled()) {
                    log.warn("Service " + name + " has no account object class");
                }
                valid = false;
            }

            return valid;
        }

        public String getName() {
            return this.name;
        }

        public String getCustomObjectClass() {
            return customObjectClass;
        }

        /**
         * Searches the service profile subtree for the profile whose ercustomclass is this
         * service's custom class and caches its eraccountclass. The base drops the first RDN of
         * searchDN: erglobalid=7,ou=org,dc=com becomes ou=serviceProfile,ou=itim,ou=org,dc=com.
         * With no match the field stays null and a later call searches again; a second match
         * raises GeneralException.
         */
        public String getAccountObjectClass()
                throws GeneralException, NamingException {

            if (null == accountObjectClass) {
                String searchDN = getRequiredStringAttribute("searchDN");
                int firstComma = searchDN.indexOf(',');
                searchDN = "ou=serviceProfile,ou=itim" + searchDN.substring(firstComma);
                String filter = "(ercustomclass=" + this.customObjectClass + ")";
    
                SearchControls ctrls = new SearchControls();
                ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);
    
                NamingEnumeration<SearchResult> results = ctx.search(searchDN, filter, ctrls);
                if (hasMore(results)) {
                    SearchResult result = results.next();
                    Attributes attrs = result.getAttributes();
                    Attribute attr = attrs.get("eraccountclass");
                    if (null != attr) {
                        accountObjectClass = (String)attr.get();
                    }
                    if (hasMore(results)) {
                       throw new GeneralException("Expected only on service profile definiton: " + this.customObjectClass);
                    }
                }
            }

            return accountObjectClass;
        }

        /**
         * Collects attributes from the account class and its non-abstract superclasses, then from
         * eraccountitem and ermanageditem without superclasses, keeping first-seen order. It reads
         * accountObjectClass directly, so getAccountObjectClass must have run first, as isValid
         * does for every service getServices returns.
         */
        public List<branobex.tools.ldap.AttributeDefinition> getAttributeDefinitions() throws GeneralException, NamingException {

            final String ACCOUNT_ITEM_CLASS = "eraccountitem";
            final String MANAGED_ITEM_CLASS = "ermanageditem";

            // Using a Collection to unique-ify the attributes and still preserve their ordering 'LinkedHashSet'
            Collection<branobex.tools.ldap.AttributeDefinition> allAttrs = new LinkedHashSet<>();
            // getSchema reads the directory schema once and reuses it for every later service.
            Schema schema = getSchema(ctx);
            ObjectClass clazz = schema.getObjectClass(this.accountObjectClass);

            allAttrs.addAll(getAttributes(clazz, schema, true));
            clazz = schema.getObjectClass(ACCOUNT_ITEM_CLASS);
            allAttrs.addAll(getAttributes(clazz, schema, false));
            clazz = schema.getObjectClass(MANAGED_ITEM_CLASS);
            allAttrs.addAll(getAttributes(clazz, schema, false));

            return new ArrayList<>(allAttrs);
        }
    }

    /**
     * Returns the class's own attributes and, when includeSupers is set, recursively those of each
     * non-abstract superclass, so deeper ancestors are reached only through non-abstract parents.
     * A null class gives an empty list; the result may hold duplicates, which the caller's set
     * removes.
     */
    private List<branobex.tools.ldap.AttributeDefinition> getAttributes(ObjectClass clazz, 
                                                               Schema schema,
                                                               boolean includeSupers)
            throws GeneralException {

        List<branobex.tools.ldap.AttributeDefinition> attrs = new ArrayList<>();
        if (null != clazz) {
            attrs.addAll(clazz.getAllAttributes());
            if (includeSupers) {
                List<String> supers = clazz.getSupers();
                if ((null != supers) && (!supers.isEmpty())) {
                    for (String sup : supers) {
                        ObjectClass superClass = schema.getObjectClass(sup);
                        if (!ObjectClass.Type.ABSTRACT.equals(superClass.getType())) {
                            attrs.addAll(getAttributes(superClass, schema, includeSupers));
                        }
                    }
                }
            }
        }

        return attrs;
    }

    /**
     * Subtree search under searchDN for erServiceItem entries. Entries createService rejects are
     * dropped without a log, while services failing isValid are logged and skipped, so each
     * returned service has a resolved account class.
     */
    private List<Service> getServices(DirContext ctx) throws GeneralException, NamingException {
        List<Service> services = new ArrayList<>();

        String searchDN = getRequiredStringAttribute("searchDN");
        String filter = "(objectClass=erServiceItem)";

        SearchControls ctrls = new SearchControls();
        ctrls.setSearchScope(SearchControls.SUBTREE_SCOPE);

        NamingEnumeration<SearchResult> results = ctx.search(searchDN, filter, ctrls);
        while (hasMore(results)) {
            SearchResult result = results.next();
            Attributes attrs = result.getAttributes();

            Service service = createService(ctx, attrs);
            if (null != service) {
                if (!service.isValid()) {
                    if (log.isWarnEnabled()) {
                        log.warn("Skipping invalid service: " + service.getName());
                    }
                }
                else {
                    services.add(service);
                }
            }
        }

        return services;
    }

    /**
     * Removes the generic classes from the entry's objectClass values; exactly one must remain,
     * and it becomes the custom class. Example: top, erServiceItem, erRemoteServiceItem,
     * fooService leaves fooService. No remaining class or no erservicename gives null silently,
     * more than one gives a warning and null. The match is exact, so differently cased generic
     * class names are not removed.
     */
    public Service createService(DirContext ctx, Attributes attrs) throws NamingException {
        final List<String> CLASSES_TO_IGNORE = Arrays.asList(new String[] { "top", "erManagedItem", "erServiceItem",
                                                                   "erRemoteServiceItem", "erITIMService",
                                                                   "erAccessItem" });

        Service service = null;
        Attribute ocAttr = attrs.get("objectClass");
        List<String> objectClasses = LDAPUtil.getAllAttributeValues(ocAttr);
        objectClasses.removeAll(CLASSES_TO_IGNORE);

        if (!objectClasses.isEmpty()) {
            if (1 != objectClasses.size()) {
                if (log.isWarnEnabled()) {
                    log.warn("Expected only one custom object class: " + objectClasses);
                }
            }
            else {
                Attribute nameAttr = attrs.get("erservicename");
                if (null != nameAttr) {
                    String name = (String)nameAttr.get();
                    String customClass = objectClasses.get(0);

                    if (null != customClass) {
                        service = new Service(ctx, name, customClass);
                    }
                    else {
                        if (log.isInfoEnabled()) {
                            log.info("Ignoring service - no custom class: " + name);
                        }
                    }
                }
            }
        }

        return service;
    }

    /**
     * Loads the directory schema into the field on the first call; later calls return the cached
     * schema whatever context they pass.
     */
    private Schema getSchema(DirContext ctx) throws GeneralException, NamingException {
        if (null == schema) {
            schema = LDAPUtil.getSchema(ctx);
        }

        return schema;
    }
}
