/*
 * Reads a Top Secret security export one line at a time and builds account or group objects from
 * it, keyed by each line's four-character record code. Every line starts with a heading that holds
 * the code, a two-character resource id, a continue flag and the ACID. A shared static table maps
 * each code to the column ranges of its fields, and that table can be reshaped by the attribute
 * customization rule. TSSCFileIterator parses each heading, skips configured codes, and parses
 * fields through the table. It merges consecutive lines that share an ACID and filters objects
 * whose ACID TYPE does not match the schema. Permission records 2001–2005 read ahead to pick up
 * their rights line and an optional 2015 facility line, and any line they read but cannot use is
 * handed back through _dirtyLine.
 */
package branobex.connector;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Permission;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * A connector for the Top Secret mainframe security system.
 *
 */
public class TopSecretConnector extends RecordParsingConnector
{
    ////////////////////////////////////////////////////////////////////////
    //
    // Static
    //
    ////////////////////////////////////////////////////////////////////////

    static Log log = LogFactory.getLog(TopSecretConnector.class);

    /**
     * Value returned by getConnectorType to identify this connector.
     */
    public static final String CONNECTOR_TYPE = "Top Secret Connector";

    @Deprecated
    public static final String CONFIG_ATTRIBUTE_RULE = "Top Secret Attribute Customization Rule";

    /**
     * Configuration key for the ACID TYPE values that count as groups; the iterator constructor
     * reads it as a required list and turns any GeneralException into a ConnectorException.
     */
    public static final String CONFIG_GROUP_TYPES = "groupTypes";
    /**
     * Configuration key for the ACID TYPE values that count as accounts, read the same way as
     * CONFIG_GROUP_TYPES when each iterator is built.
     */
    public static final String CONFIG_ACCOUNT_TYPES = "accountTypes";

    /**
     * Record type codes that should be skipped, not added to the cache.
     */
    private static final String CONFIG_RECORD_TYPES_TO_SKIP =
            "recordTypesToSkip";

    /**
     * Record code skipped by default; it is used only when recordTypesToSkip is not configured at
     * all.
     */
    private static final String DATA_DELIMITER = "0001";

    /**
     * Map key for the ACID taken from heading offsets 14 to 22 of every line; sameRecord compares
     * it to group lines, and both default schemas use it as the identity attribute.
     */
    public static final String ATT_ACID = "ACID";

    /**
     * Map key for the 0200 record's columns 33–40; filter trims this value and checks it against
     * the account or group type list.
     */
    public static final String ATT_ACID_TYPE = "ACID TYPE";

    /**
     * Map key for the four-character record code at heading offsets 4 to 8; buildObject looks it
     * up in the skip list and in the record definitions.
     */
    public static final String ATT_RECID1 = "recordId1";

    /**
     * Map key for the two characters at heading offsets 8 to 10.
     */
    public static final String ATT_RECID2 = "resourceIdentifier";

    public static final String ATT_CONTINUE = "continueFlag";

    /**
     * Map key for the 0100 record's name field, used as the display attribute of both schemas.
     */
    public static final String ATT_NAME = "NAME";

    /**
     * This is a map of LineRecord objects that map Top Secret
     * attribute ids to attribute definitions.
     */
    protected static Map<String, LineRecord> _defaultAttributeMap;

    /**
     * Set only after _defaultAttributeMap has been completely filled.
     */
    private static volatile boolean _defaultAttributeMapBuilt;

    ////////////////////////////////////////////////////////////////////////
    //
    // CONSTRUCTORS
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Constructor
     *
     * @param app the application this connector works on
     */
    public TopSecretConnector(Application app)
    {
        super(app);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // ABSTRACT METHOD IMPLEMENTATION
    //
    ////////////////////////////////////////////////////////////////////////

    /**
     * Returns the type of connector this is.
     */
    public String getConnectorType()
    {
        return CONNECTOR_TYPE;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Iterator
    //
    ////////////////////////////////////////////////////////////////////////

    @Override
    protected CloseableIterator<ResourceObject> getIterator(InputStream is, 
       Schema schema, Map<String,Object> options) throws ConnectorException {
        // A new iterator is built on each call, so the type lists and skip list are read again
        // from configuration every time.
        return new TSSCFileIterator(is, schema, options);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // DEFAULT SCHEMA AND CONFIG
    //
    ////////////////////////////////////////////////////////////////////////

    @Override
    public List<Schema> getDefaultSchemas()
    {
        // ACID comes from every line's heading rather than from any record definition, so it is
        // added to both schemas by hand. Both schemas show NAME and identify by ACID.
        List<Schema>  schemaList = new ArrayList<Schema>();

        Schema userSchema = new Schema(Connector.TYPE_ACCOUNT, "USER");
        userSchema.setDisplayAttribute(ATT_NAME);
        userSchema.setIdentityAttribute(ATT_ACID);

        // The account definitions come from the shared record table passed through the
        // customization rule with the account schema, and are then turned into attribute
        // definitions.
        List<AttributeDefinition> definitions =
            convertRecordDefinitionsToAttributeDefs(getRecordDefinitions(getSchemaInternal(Connector.TYPE_ACCOUNT)));

        definitions.add(new AttributeDefinition(ATT_ACID, "string"));
        userSchema.setAttributes(definitions);
        schemaList.add(userSchema);

        Schema groupSchema = new Schema(Connector.TYPE_GROUP, "PROFILE");
        groupSchema.setDisplayAttribute(ATT_NAME);
        groupSchema.setIdentityAttribute(ATT_ACID);

        // The group definitions are derived separately, with the group schema passed to the
        // customization rule, so the two schemas hold separate lists and the rule can treat each
        // type differently.
        List<AttributeDefinition> groupDefs =
            convertRecordDefinitionsToAttributeDefs(getRecordDefinitions(getSchemaInternal(Connector.TYPE_GROUP)));

        groupDefs.add(new AttributeDefinition(ATT_ACID, "string"));
                                    
        userSchema.setAttributes(definitions);
        groupSchema.setAttributes(groupDefs);
        schemaList.add(groupSchema);

        return schemaList;
    }

    @Override
    public List<AttributeDefinition> getDefaultAttributes()
    {
        // Starts from the base connector attributes and appends the Top Secret settings to that
        // list.
        List<AttributeDefinition>config = getBaseAttributes();

        List<String> defAccts = new ArrayList<String>();
        defAccts.add("USER");
        // Defaults to the single type USER. isCorrectType compares the trimmed ACID TYPE against
        // this list, so an account schema keeps only lines whose type text is exactly USER.
        AttributeDefinition acctTypes  = new AttributeDefinition(
            CONFIG_ACCOUNT_TYPES, "string",
            "The object types that should map to an account object.", true,
            defAccts);
        acctTypes.setMulti(true);
        config.add(acctTypes);

        // Object types that map to group objects
        List<String> defGroups = new ArrayList<String>();
        defGroups.add("GROUP");
        defGroups.add("PROFILE");
        // Defaults to GROUP and PROFILE, so an object typed PROFILE is kept by the group schema
        // and dropped by the account schema.
        AttributeDefinition groupTypes  = new AttributeDefinition(
            CONFIG_GROUP_TYPES, "string",
            "The object types that should map to an group object.", true,
            defGroups);
        groupTypes.setMulti(true);
        config.add(groupTypes);

        config.add(new AttributeDefinition("Attribute Customization Rule", "string",
           "Rule that can be used to add or modify the default attribute " +
           "definitions.  If not specified the default attributes definitions " +
           "will be used."));

        return config;
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // RecordParsingConnector Overrides
    //
    ////////////////////////////////////////////////////////////////////////

    @Override
    protected Map<String, LineRecord> getRecordDefinitions(Schema schema)
    {
        // Always starts from the static default table, which is built on first use and shared by
        // every connector instance.
        Map<String, LineRecord> attrMap = getDefaultTopSecretRecordDefs();

        // The customization rule receives the schema and the shared default map, and its result is
        // what callers get as the record definitions.
        return runAttrCustomizationRule(schema, attrMap);
    }

    /**
     * Returns a map of the default attributes for the Top Secret system.
     * A best effort has been made to ensure that the default attribute
     * definitions are correct.
     */
    private Map<String, LineRecord> getDefaultTopSecretRecordDefs()
    {
        // Stored as static so we synchronize around it.
        if ( !_defaultAttributeMapBuilt ) {
            // Can't think of a good way to externalize these. 
            synchronized(TopSecretConnector.class) {
            // Double-checked initialization. The volatile flag lets later calls skip the lock. The
            // null check inside the lock stops a second thread that waited on the lock from
            // building the table again.
            if ( _defaultAttributeMap == null ) {
            // The map is assigned before it is filled, so another thread could find it non-null
            // but half filled. Only the volatile flag, set after filling, marks it as ready.
            _defaultAttributeMap = new HashMap();

            // Each LineRecord is registered under its four-character record code and lists fields
            // by name plus start and end column. Most fields start at column 33, after the heading
            // columns that parseHeading reads.
            addRecordDef(_defaultAttributeMap, new LineRecord("0100", new LineRecordField("NAME",  33, 64, 32)));
            // The 0200 record supplies ACID TYPE, the value filter uses to tell accounts from
            // groups.
            LineRecord type = new LineRecord("0200", new LineRecordField(ATT_ACID_TYPE, 33, 40));
            type.addField(new LineRecordField("ACID SIZE",  41, 48));
            addRecordDef(_defaultAttributeMap, type);
            LineRecord dept = new LineRecord("0300", new LineRecordField("DEPT ACID",  33, 40));
            dept.addField(new LineRecordField("DEPT NAME",  41, 72));
            addRecordDef(_defaultAttributeMap, dept);
            LineRecord div  = new LineRecord("0400", new LineRecordField("DIV ACID",  33, 40));
            div.addField(new LineRecordField("DIV NAME",  41, 72));
            addRecordDef(_defaultAttributeMap, div);
            LineRecord zone = new LineRecord("0450", new LineRecordField("ZONE ACID",  33, 40));
            zone.addField(new LineRecordField("ZONE NAME",  41, 72));
            addRecordDef(_defaultAttributeMap, zone);
            LineRecord dc    = new LineRecord("0500", new LineRecordField("DATE CREATED",  33, 40));
            dc.addField(new LineRecordField("DATE LAST MODIFIED",  41, 48));
            dc.addField(new LineRecordField("TIME LAST MODIFIED",  49, 53));
            addRecordDef(_defaultAttributeMap, dc);
            addRecordDef(_defaultAttributeMap, new LineRecord("0501", new LineRecordField("EXPIRES",  33, 40)));
            addRecordDef(_defaultAttributeMap, new LineRecord("0502", new LineRecordField("SUSPENDED",  33, 40)));
            // The 0600 and 0650 records hold one ACID each and are added with addMultiValuedField
            // rather than addField.
            LineRecord profiles = new LineRecord("0600");
            profiles.addMultiValuedField(new LineRecordField("PROFILE ACID", 33, 48));
            addRecordDef(_defaultAttributeMap, profiles);
            LineRecord groups = new LineRecord("0650");
            groups.addMultiValuedField(new LineRecordField("GROUP ACID", 33, 48));
            addRecordDef(_defaultAttributeMap, groups);
            LineRecord fct = new LineRecord("0675", new LineRecordField("FCT/PREFIX(OWNED)", 33, 76));
            addRecordDef(_defaultAttributeMap, fct);
            // Sixteen boolean flags in consecutive 8-column slots, from MULTIPW at 33–40 to
            // ASUSPEND at 153–160. coerceToBoolean below treats a flag as set when its slot holds
            // any non-blank text.
            LineRecord attrs = new LineRecord("0700");
            attrs.addBooleanField(new LineRecordField("MULTIPW", 33, 40));
            attrs.addBooleanField(new LineRecordField("NOADSP", 41, 48));
            attrs.addBooleanField(new LineRecordField("AUDIT", 49, 56));
            attrs.addBooleanField(new LineRecordField("NOPWCHG", 57, 64));
            attrs.addBooleanField(new LineRecordField("OIDCARD", 65, 72));
            attrs.addBooleanField(new LineRecordField("TRACE", 73, 80));
            attrs.addBooleanField(new LineRecordField("SUSPEND", 81, 88));
            attrs.addBooleanField(new LineRecordField("MRO", 89, 96, 8));
            attrs.addBooleanField(new LineRecordField("CONSOLE", 97, 104));
            attrs.addBooleanField(new LineRecordField("GAP", 105, 112));
            attrs.addBooleanField(new LineRecordField("DUFXTR", 113, 120));
            attrs.addBooleanField(new LineRecordField("DUFUPD", 121, 128));
            attrs.addBooleanField(new LineRecordField("TSOMPW", 129, 136));
            attrs.addBooleanField(new LineRecordField("NOATS", 137, 144));
            attrs.addBooleanField(new LineRecordField("ACEDEFAU", 145, 152));
            attrs.addBooleanField(new LineRecordField("ASUSPEND", 153, 160));
            addRecordDef(_defaultAttributeMap, attrs);
            // Seven more boolean flags in the same 8-column layout, from NODSNCHK at 33–40 to
            // NOSUSPEN at 81–88.
            LineRecord bypass = new LineRecord("0800");
            bypass.addBooleanField(new LineRecordField("NODSNCHK", 33, 40));
            bypass.addBooleanField(new LineRecordField("NOVOLCHECK", 41, 48));
            bypass.addBooleanField(new LineRecordField("NOLCFCHK", 49, 56));
            bypass.addBooleanField(new LineRecordField("NOSUBCHK", 57, 64));
            bypass.addBooleanField(new LineRecordField("NORESCHK", 65, 72));
            bypass.addBooleanField(new LineRecordField("NOVMDCHK", 73, 80));
            bypass.addBooleanField(new LineRecordField("NOSUSPEN", 81, 88));
            addRecordDef(_defaultAttributeMap, bypass);
            LineRecord lastUsed = new LineRecord("0900", new LineRecordField("DATE LAST USED", 33, 40));
            lastUsed.addField(new LineRecordField("TIME LAST USED", 41, 45));
            lastUsed.addField(new LineRecordField("CPU", 46, 49));
            lastUsed.addField(new LineRecordField("FAC", 50, 57));
            lastUsed.addField(new LineRecordField("COUNT", 58, 62));
            addRecordDef(_defaultAttributeMap, lastUsed);
            addRecordDef(_defaultAttributeMap, new LineRecord("1000", new LineRecordField("MASTER FACILITY",  33, 40)));
            LineRecord lockTime = new LineRecord("1100", new LineRecordField("LOCK TIME(MINUTES)", 33, 37));
            lockTime.addField(new LineRecordField("LOCK TIME FACILITY",  38, 45));
            addRecordDef(_defaultAttributeMap, lockTime);
            addRecordDef(_defaultAttributeMap, new LineRecord("1200", new LineRecordField("LANGUAGE PREFERENCE CODE",  33, 33)));
            addRecordDef(_defaultAttributeMap, new LineRecord("1300", new LineRecordField("TIME ZONE",  33, 35)));
            LineRecord dsn = new LineRecord("1400", new LineRecordField("DSN/PREFIX(OWNED)",  33, 86));
            addRecordDef(_defaultAttributeMap, dsn);
            LineRecord volser = new LineRecord("1500", new LineRecordField("VOLSER(OWNED)",  33, 38));
            volser.addField(new LineRecordField("ATTRIBUTES",  39, 40));
            volser.addField(new LineRecordField ("VOLSER(OWNED)2", 41, 46));
            volser.addField(new LineRecordField("ATTRIBUTES2",  47, 48));
            addRecordDef(_defaultAttributeMap, volser);
            LineRecord vmdisks = new LineRecord("1600", new LineRecordField("VMMDISK",  33, 58));
            addRecordDef(_defaultAttributeMap, vmdisks);
            LineRecord resource    = new LineRecord("1700", new LineRecordField("RESOURCE CLASS NAME",  33, 80));
            addRecordDef(_defaultAttributeMap, resource);
            LineRecord resource2   = new LineRecord("1800", new LineRecordField("RESOURCE CLASS NAME2",  33, 92));
            addRecordDef(_defaultAttributeMap, resource2);
            LineRecord whoowns = new LineRecord("1900", new LineRecordField("WHO OWNS RESOURCE", 33, 92));
            addRecordDef(_defaultAttributeMap, whoowns);   
            LineRecord whohas = new LineRecord("1950", new LineRecordField("WHO HAS RESOURCE", 33, 92));
            addRecordDef(_defaultAttributeMap, whohas);
            LineRecord whohasfac = new LineRecord("1975", new LineRecordField("WHO HAS FACILITY", 33, 67));
            addRecordDef(_defaultAttributeMap, whohasfac);

            // Used for creating permissions
            LineRecord xaacid = new LineRecord("2001", new LineRecordField("XA ACID", 33, 64));
            // Marking a record as a permission attribute sends its lines through
            // parsePermissionFields in buildObject. That method proceeds only for codes 2001
            // through 2005, which are exactly the five records marked here.
            xaacid.setPermissionAttribute(true);
            addRecordDef(_defaultAttributeMap, xaacid);
            LineRecord xadataset = new LineRecord("2002", new LineRecordField("XA DATASET", 33, 102));
            xadataset.setPermissionAttribute(true);
            addRecordDef(_defaultAttributeMap, xadataset);
            LineRecord xavolumn = new LineRecord("2003", new LineRecordField("XA VOLUMN", 33, 64));
            xavolumn.setPermissionAttribute(true);
            addRecordDef(_defaultAttributeMap, xavolumn);
            LineRecord xaminidisk = new LineRecord("2004", new LineRecordField("XA MINIDISK", 33, 64));
            xaminidisk.setPermissionAttribute(true);
            addRecordDef(_defaultAttributeMap, xaminidisk);
            LineRecord xax = new LineRecord("2005", new LineRecordField("XA", 33, 100));
            xax.setPermissionAttribute(true);
            addRecordDef(_defaultAttributeMap, xax);

            // Access rights for the XAAcid, Dataset, Volume, etc..
            LineRecord xauth = new LineRecord("2006", new LineRecordField("XAUTH", 33, 202));
            // 2006 is not marked as a permission attribute, so buildObject parses it as an
            // ordinary field.
            addRecordDef(_defaultAttributeMap, xauth);
            LineRecord whohasxauth  = new LineRecord("2007", new LineRecordField("WHOHAS XAUTH", 33, 109));
            addRecordDef(_defaultAttributeMap, whohasxauth);
            LineRecord whohasadmin  = new LineRecord("2008", new LineRecordField("WHOHAS ADMIN", 33, 102));
            addRecordDef(_defaultAttributeMap, whohasadmin);
            // 2011 and 2021 are also plain fields when they appear on their own. When one directly
            // follows a permission line, parsePermissionFields consumes it as the rights list
            // instead: up to offset 255 for 2011 and 72 for 2021.
            LineRecord accessLevels = new LineRecord("2011", new LineRecordField("ACCESSLEVELS", 33, 256));
            addRecordDef(_defaultAttributeMap, accessLevels);

            LineRecord xauthdays = new LineRecord("2012", new LineRecordField("XAUTHDAYS", 33, 61));
            addRecordDef(_defaultAttributeMap, xauthdays);
            LineRecord xauthlib = new LineRecord("2013", new LineRecordField("XAUTH LIBRARY", 33, 78));
            addRecordDef(_defaultAttributeMap, xauthlib);
            LineRecord xauthprivpgm = new LineRecord("2014", new LineRecordField("XAUTH PRIVPGM", 33, 77));
            addRecordDef(_defaultAttributeMap, xauthprivpgm);
            // parsePermissionFields reads this 2015 definition straight from the default table to
            // append facility text to a permission target.
            LineRecord xauthfac = new LineRecord("2015", new LineRecordField("XAUTH FAC", 33, 112));
            addRecordDef(_defaultAttributeMap, xauthfac);
            LineRecord action = new LineRecord("2016", new LineRecordField("ACTION", 33, 104));
            addRecordDef(_defaultAttributeMap, action);
            // Contains the rest of the access rights for the XAAcid, Dataset, Volume, etc..
            LineRecord accessLevels2 = new LineRecord("2021", new LineRecordField("ACCESSLEVELS2", 33, 72));
            addRecordDef(_defaultAttributeMap, accessLevels2);

            addRecordDef(_defaultAttributeMap, new LineRecord("2025", new LineRecordField("RESTRICT", 33, 56)));
            LineRecord sysId = new LineRecord("2026");
            sysId.addMultiValuedField(new LineRecordField("SYSID", 33, 36));
            addRecordDef(_defaultAttributeMap, sysId);
            addRecordDef(_defaultAttributeMap, new LineRecord("2100", new LineRecordField("LCF FACILITY", 33, 40)));
            addRecordDef(_defaultAttributeMap, new LineRecord("2200", new LineRecordField("SOURCES", 33, 64)));
            LineRecord opident = new LineRecord("2300", new LineRecordField("OPIDENT", 33, 35));
            opident.addField(new LineRecordField("OPPRTY", 36,38));
            addRecordDef(_defaultAttributeMap, opident);
            LineRecord sitran = new LineRecord("2301", new LineRecordField("SITRAN", 33, 48));
            addRecordDef(_defaultAttributeMap, sitran);
            LineRecord instdata = new LineRecord("2600", new LineRecordField("INSTDATA", 36, 290));
            addRecordDef(_defaultAttributeMap, instdata);
            LineRecord depdivacids = new LineRecord("2800", new LineRecordField("ACID WITHIN DEPT/DIV/ZONE", 33, 72));
            addRecordDef(_defaultAttributeMap, depdivacids);

            addRecordDef(_defaultAttributeMap, new LineRecord("2901", new LineRecordField("FACILITIES", 33, 112)));
            addRecordDef(_defaultAttributeMap, new LineRecord("2902", new LineRecordField("ACIDS2", 33, 121)));
            addRecordDef(_defaultAttributeMap, new LineRecord("2903", new LineRecordField("LISTDATA", 33, 121)));
            addRecordDef(_defaultAttributeMap, new LineRecord("2904", new LineRecordField("MISC1", 33, 121)));
            addRecordDef(_defaultAttributeMap, new LineRecord("2905", new LineRecordField("MISC9", 33, 121)));
            addRecordDef(_defaultAttributeMap, new LineRecord("2906", new LineRecordField("RESOURCES", 33, 121)));
            addRecordDef(_defaultAttributeMap, new LineRecord("2908", new LineRecordField("MISC2", 33, 121)));
            addRecordDef(_defaultAttributeMap, new LineRecord("2909", new LineRecordField("SCOPE", 33, 48)));
            addRecordDef(_defaultAttributeMap, new LineRecord("2910", new LineRecordField("MISC8", 33, 80)));
            LineRecord password = new LineRecord("3000", new LineRecordField("PASSWORD", 33, 40));
            password.addField(new LineRecordField("PASSWORD EXPIRES DATE", 41, 48));
            password.addField(new LineRecordField("PASSWORD INTERVAL", 49, 51));
            password.addField(new LineRecordField("PASSWORD FACILITY", 52, 59));
            addRecordDef(_defaultAttributeMap, password);
            addRecordDef(_defaultAttributeMap, new LineRecord("3090", new LineRecordField("XAUTH MODE", 33, 40)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3200", new LineRecordField("PHYSKEY", 33, 290)));

            // TODO: Add handling for the fields using this code.
            LineRecord program = new LineRecord("3260");
            program.addMultiValuedField(new LineRecordField("PROGRAM", 57, 64));
            addRecordDef(_defaultAttributeMap, program);

            addRecordDef(_defaultAttributeMap, new LineRecord("3500", new LineRecordField("TSOLPROC", 33, 40)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3501", new LineRecordField("TSOLACCT", 33, 72)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3502", new LineRecordField("TSOJCLASS", 33, 33)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3503", new LineRecordField("TSOMCLASS", 33, 33)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3504", new LineRecordField("TSOLSIZE", 33, 39)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3505", new LineRecordField("TSOUDATA", 33, 36)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3506", new LineRecordField("TSODEFPRFG", 33, 35)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3507", new LineRecordField("TSOOPT", 33, 68)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3508", new LineRecordField("TSOCOMMAND", 33, 112)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3509", new LineRecordField("TSODEST", 33, 40)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3510", new LineRecordField("TSOHCLASS", 33, 33)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3511", new LineRecordField("TSOMSIZE", 33, 39)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3512", new LineRecordField("TSOSCLASS", 33, 33)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3513", new LineRecordField("TSOUNIT", 33, 40)));
            addRecordDef(_defaultAttributeMap, new LineRecord("3600", new LineRecordField("SMSSTOR", 33, 48)));

            // TODO: Need to associate the date with the facility name
            LineRecord facility = new LineRecord("3700");
            facility.addMultiValuedField(new LineRecordField("FACILITY NAME", 33, 40));
            facility.addField(new LineRecordField("FACILITY UNTIL DATE", 41, 48));
            addRecordDef(_defaultAttributeMap, facility);
            addRecordDef(_defaultAttributeMap, new LineRecord("3703", new LineRecordField("ADMIN BY", 33, 63)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4000", new LineRecordField("WAACCOUNT", 33, 290)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4001", new LineRecordField("WANAME", 33, 95)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4002", new LineRecordField("BUILDING", 33, 95)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4003", new LineRecordField("DEPARTMENT", 33, 95)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4004", new LineRecordField("ROOM NUMBER", 36, 95)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4005", new LineRecordField("ADDRESS1", 36, 95)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4006", new LineRecordField("ADDRESS2", 36, 95)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4007", new LineRecordField("ADDRESS3", 36, 95)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4008", new LineRecordField("ADDRESS4", 36, 95)));

            LineRecord segment = new LineRecord("4010");
            segment.addMultiValuedField(new LineRecordField("SEGMENT", 33, 40));
            addRecordDef(_defaultAttributeMap, segment);
            addRecordDef(_defaultAttributeMap, new LineRecord("4401", new LineRecordField("UID", 33, 42)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4402", new LineRecordField("GID", 33, 42)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4403", new LineRecordField("HOME", 33, 100)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4404", new LineRecordField("OMVSPGM", 33, 100)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4405", new LineRecordField("DLFTGRP", 33, 40)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4520", new LineRecordField("DIGITAL CERT NAME", 33, 40)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4521", new LineRecordField("DIGITAL CERT STARTS", 33, 40)));
            addRecordDef(_defaultAttributeMap, new LineRecord("4522", new LineRecordField("DIGITAL CERT EXPIRES", 33, 40)));
            }
            // The flag is set inside the lock only after the table is complete. It is also set,
            // harmlessly again, when a waiting thread finds the table already built.
            _defaultAttributeMapBuilt = true;
            }
        }
        // Returns the shared static map itself, so every caller gets the same instance.
        return _defaultAttributeMap;
    }

    @Override
    protected boolean coerceToBoolean(String val) {
        // The acf2 parser uses values but the TS parser just looks for a presence,
        // so we just need to see if the value has data!
        String value = (val != null) ? val.trim() : null;
        // For example, null stays null and gives false, while " Y " trims to "Y" and gives true.
        return (Util.getString(value) != null);
    }

    ////////////////////////////////////////////////////////////////////////
    //
    // Iterator
    //
    ////////////////////////////////////////////////////////////////////////

    protected class TSSCFileIterator extends RecordParsingConnector.AbstractRecordIterator {
        /**
         * Account type values from configuration, checked by isCorrectType when the schema is the
         * account type.
         */
        List<String> _accountTypes;
        /**
         * Group type values from configuration, checked by isCorrectType when the schema is the
         * group type.
         */
        List<String> _groupTypes;
        /**
         * Record codes whose lines buildObject drops. After construction it is never null.
         */
        List<String> _typesToSkip;

        public TSSCFileIterator(InputStream is, Schema schema, Map<String,Object> options)
                throws ConnectorException {
            // The base iterator is set up first. This constructor then reads the configuration
            // lists it needs before any line is built.
            super(is, schema, options);
            try {
                _accountTypes = TopSecretConnector.this.getRequiredListAttribute(CONFIG_ACCOUNT_TYPES);
                _groupTypes = TopSecretConnector.this.getRequiredListAttribute(CONFIG_GROUP_TYPES);
            } catch (GeneralException e) {
                throw new ConnectorException(e);
            }
            
            // A configured list replaces the default entirely. For example, setting it to just
            // 0600 means 0001 lines are no longer skipped.
            _typesToSkip = TopSecretConnector.this.getListAttribute(CONFIG_RECORD_TYPES_TO_SKIP);
            if ( _typesToSkip == null ) {
                _typesToSkip = new ArrayList<String>();
                _typesToSkip.add(DATA_DELIMITER);
            }        
        }

        @Override
        protected Map<String,Object> buildObject(String line) throws ConnectorException {
            // Every line first gets its heading values: record code, resource id, optional
            // continue marker and ACID.
            Map<String,Object> object = parseHeading(line);
            String code = (String) object.get(ATT_RECID1);

            // A skipped code returns null instead of a map, so that line yields nothing.
            if (_typesToSkip != null && _typesToSkip.contains(code)) {
                return null;
            }

            // Looks up the code in the inherited record definition map, which holds the customized
            // definitions rather than the raw default table.
            LineRecord attr = _tsAttributes.get(code);
            if ( attr != null ) {
            	// Permission records may read further lines. A line read ahead but not consumed
            	// comes back here and is kept in _dirtyLine so it is not lost.
            	if ( attr.isPermissionAttribute() ) {
            		String nextLine = parsePermissionFields(attr, object, line, _reader);
		            if ( nextLine != null ) {
		            	if ( log.isDebugEnabled() )
		            		log.debug("This line came back from parse Permissions as dirty [" + nextLine + "] could be normal.");
		            	_dirtyLine = nextLine;
		            }
	            } else {
	                // Ordinary records take all their field values from the current line only.
	                parseFields(attr, object, line);
	            }
            } else {
                // An unknown code is not an error; the map still carries the heading values.
                if (log.isDebugEnabled())
                    log.debug("Couldn't find mapping for [" + code + "]");
                
                if (log.isInfoEnabled()) {
                    // Unknown codes are collected only when info logging is on, and each code is
                    // stored once.
                    if (!_codesNotFound.contains(code)) {
                        _codesNotFound.add(code);
                    }
                }
            }

            // The object is returned even when no definition was found, holding only the heading
            // values.
            return object;
        }

        @Override
        protected boolean filter(Map<String,Object> map) throws GeneralException {

            // ACID TYPE comes from the 0200 record's columns, so a map built without that record
            // has no type.
            String type = Util.getString(map, ATT_ACID_TYPE);
            // A missing type only logs a warning. The map is not dropped here and still goes to
            // shouldFilter.
            if ( type == null ) {
                if (log.isWarnEnabled()) {
                    log.warn("TopSecret file found a null object TYPE!" + map);
                }
            }
            else {
                // Trims the padding from the fixed-width column before comparing, so "USER    "
                // becomes "USER" and can match the configured list.
                type = Util.getString(type.trim());
                // If this is not the correct type then we want to filter out this stuff.
                if ( !isCorrectType(_schema, type) ) {
                    if (log.isDebugEnabled())
                        log.debug("Filtering incorrect type! [" + type +"]");
                    // Returning true drops the object because its type belongs to the other schema
                    // or to neither.
                    return true;
                }
            }

            // Apply the configured filter
            return shouldFilter(map);
        }

        @Override
        protected boolean sameRecord(Map<String,Object> newMap) {
            // Stays false when either map is null, such as for the first line, when there is no
            // previous record yet.
            boolean same = false;

            if (newMap != null && _lastRecord != null) {
                // Lines with the same ACID belong to the same record.
                String acid1 = (String) _lastRecord.get(ATT_ACID);
                String acid2 = (String) newMap.get(ATT_ACID);

                if (log.isDebugEnabled()) {
                    log.debug("SAME [" + acid1 + "] acid2[" + acid2 + "]");
                }

                // Uses an exact, case-sensitive comparison. A previous record without an ACID
                // never matches.
                if (acid1 != null && acid1.compareTo(acid2) == 0) {
                    same = true;
                }
            }

            return same;
        }

        /**
         * For example, with the account schema and the default list, type USER returns true and
         * PROFILE returns false; with the group schema, PROFILE returns true.
         */
        private boolean isCorrectType(Schema schema, String type) {
            String objectType = schema.getObjectType();
            if ( objectType.compareTo(Connector.TYPE_ACCOUNT) == 0 ) {
                if ( _accountTypes.contains(type) )
                    return true;
            } else if ( objectType.compareTo(Connector.TYPE_GROUP) == 0 ) {
                if ( _groupTypes.contains(type) )
                    return true;
            }
            // Schemas of any other object type match nothing, so filter drops all their objects.
            return false;
        }

        /**
         * This method is designed to do nothing more than parse out the permission from a set of fields.
         * Which is a bit of a pain because some of the permissions are stored on two-lines so we have
         * to read ahead a bit and in some cases back out.
         *
         * @return The line in the input file after we stop parsing the
         *         permission lines.  This will be null if all the fields
         *         were clean.
         *
         */
        public String parsePermissionFields(LineRecord attr, Map<String,Object> object, String line,
                                            BufferedReader reader)
             throws ConnectorException
        {
            // Stays null when every line read here is consumed, and also for records this method
            // does not handle.
            String nextLine = null;
            List<LineRecordField> fields = attr.getFields();
            // Only records with exactly one field are handled. Others return null without reading
            // ahead.
            if ( fields != null && fields.size() == 1 )
            {
                String id = attr.getId();
                // Any single-field record outside codes 2001–2005 returns null here, before any
                // line is read.
                if ( id.compareTo("2001") != 0 && id.compareTo("2002") != 0 && id.compareTo("2003") != 0 &&
                     id.compareTo("2004") != 0 && id.compareTo("2005") != 0 ) {
                	return null;
                }

                LineRecordField field = fields.get(0);
                // The target is the text of the permission line's only field, such as the ACID,
                // dataset or volume being granted.
                String target = parseValue(field, line);
                // The 2011 is usually on the next line so let's get it.
                String rightsStr = getNextLine();

                // If no further line comes back, parseHeading returns an empty map, recid is null,
                // and the else branch returns null.
                Map<String,Object> heading = parseHeading(rightsStr);
                String recid = (String) heading.get(ATT_RECID1);
                // If it was 2011 we need to get the next n number of 8 byte chunks.
                if ( recid != null && (recid.compareTo("2011") == 0 ||
                    recid.compareTo("2021") == 0) ) {

                    // Ok we have a 2011 line and we can parse it.
                    // The access records are located on the same line as the 2011 (as of this writing)
                    int maxend = 72;
                    // 2011 lines carry rights up to offset 255; 2021 lines carry them only up to
                    // 72.
                    if ( recid.compareTo("2011") == 0 )
                        maxend = 255;
                    // The rights list is built only from the line right after the permission line.
                    List<String> rights = parseRights(rightsStr,maxend);

                    if ( field != null && rights != null ) {
                        // This is only necessary if it is the TS/XA 2005, but
                        // let's optimize this later.
                        nextLine = getNextLine();
                        // Reads one more line to check for a 2015 facility line. If it is not
                        // 2015, it is returned and kept as the dirty line.
                        Map<String,Object> checkHeader = parseHeading(nextLine);
                        
                        String nextRecid = (String) checkHeader.get(ATT_RECID1);
                        
                        // If this is a 2015 we should consume it
                        // and append it to the original field
                        if ( nextRecid != null && nextRecid.compareTo("2015") == 0) {
                            // if the next is 2015, they are providing facility information (usually) so
                            // lets append this to the permission for clarity.  Technically we could
                            // get additional 2015 fields after this one so this may not correctly
                            // associate all multiple 2015 values, but for now lets just do this.
                            LineRecord recDef = _defaultAttributeMap.get("2015");
                            // Uses the uncustomized default 2015 definition, whatever the
                            // customization rule has changed.
                            if ( recDef != null ) {
                                List<LineRecordField> facFields = recDef.getFields();
                                if ( Util.size(facFields) > 0 ) {
                                    LineRecordField facField = facFields.get(0);
                                    if ( facField != null ) {
                                        String facility = parseValue(facField, nextLine);
                                        if ( Util.getString(facility) != null ) {
                                            if (target != null)
                                                target = target.trim();
                                            // Trims the target, then appends the facility after
                                            // one space. For example, "PAYROLL.DATA   " with
                                            // facility CICSPROD becomes "PAYROLL.DATA CICSPROD".
                                            target = target + " " + facility;
                                        }
                                    }
                                }
                            }
                            // Clear the nextLine so as to not emit a warning as
                            // we have successfully consumed the 2015
                            nextLine = null;
                        }
                        // There are usually a lot of blank spaces so try to remove
                        // all of the double space words from the target.  Who knows, we may
                        // have to tweek this as the data becomes clearer.
                        // The description field is usually the only field that has a 5 parts
                        // like this TY-11 TRANS  TYPE SERVICE  PACK       100 UNIX SWITCH and
                        // this would keep it all on the same line....
                        target = target.replaceAll("\\b\\s{2,}\\b"," ");
                        // Each permission line yields one Permission. Map.put replaces any
                        // directPermissions list already in this map.
                        Permission perm = new Permission(rights, target);
                        List<Permission> permList = new ArrayList<Permission>();
                        permList.add(perm);
                        object.put("directPermissions", permList);
                     }
                } else {
                    // Not a rights line, hand it back so it gets processed
                    // as its own record.
                    nextLine = rightsStr;
                }
             }

            // Returns a line read ahead but not used. That is either the non-rights line after the
            // permission, or the line after the rights that was not 2015.
            return nextLine;
        }

        private List<String> parseRights(String rightStr, int maxend) {
            ArrayList<String> rights = new ArrayList<String>();
            // Rights sit in 8-character windows starting at offset 32. Each window is passed to
            // parseValue as start and end offsets.
            int start = 32;
            int end = start + 8;
            // Some times we have a different length of lines
            // so we need to account for that.
            if ( rightStr.length() < maxend )
                maxend = rightStr.length();

            do {
                String right = parseValue(rightStr, start, end);
                // Windows for which parseValue returns null are skipped. The rest are trimmed of
                // their padding.
                if ( right != null )
                    rights.add(right.trim());
                start += 8;
                end += 8;
            } while ( end <= maxend);

            if (log.isDebugEnabled())
                log.debug("Parsed Rights[" + Util.listToCsv(rights) + "]");

            return rights;
        }

        /**
         * Method to parse the heading of the line
         */
        public Map<String,Object> parseHeading(String line)
        {
            // Returns an empty map for a null line. Callers read the record code from it as null.
            Map<String,Object> map = new HashMap<String,Object>();

            if ( line != null ) {
                // A non-null line must be at least 12 characters long, or String.substring throws
                // StringIndexOutOfBoundsException.
                String recordId1 = line.substring(4,8);
                putValue(map, ATT_RECID1, recordId1);

                String recordId2 = line.substring(8,10);
                putValue(map, ATT_RECID2, recordId2);

                // Offset 11 holds the continue flag. Any non-blank character there adds
                // continue=true to the map, and a blank adds nothing.
                String continueFlag = Util.getString(line.substring(11,12));
                if ( continueFlag != null )
                   map.put("continue", "true");

                // The ACID is read through parseValue for offsets 14 to 22, rather than by a
                // direct substring like the other heading values.
                String acid = parseValue(line,14,22);
                putValue(map,ATT_ACID, acid);
            }

            return map;
        }
    }
}
