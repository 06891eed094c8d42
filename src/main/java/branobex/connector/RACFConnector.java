/*
 * Reads a fixed-column text export of user and group security records and turns it into account
 * and group objects, each carrying its direct permissions. Record layouts are keyed by the
 * four-character code at the start of each line. getRecordDefinitions picks the user or group
 * layout set, which is built once per connector and then passed through runAttrCustomizationRule.
 * getIterator first reads the schema's file in full through buildPermissionsMap, which keeps only
 * 0404 and 0505 lines and groups the resulting permissions by USERID; only then does it create
 * RACFFileIterator over the given stream. The iterator skips permission lines, builds a map keyed
 * by NAME for each remaining line, and attaches the matching permission list to each finished
 * object.
 */
package branobex.connector;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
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
 * A connector for IBM Resource Access Control Facility (RACF).
 */
public class RACFConnector extends RecordParsingConnector
{

    ///////////////////////////////////////////////////////////////////////////
    //
    // FIELDS
    //
    ///////////////////////////////////////////////////////////////////////////
    static Log log = LogFactory.getLog(RACFConnector.class);
    /**
     * Value returned by getConnectorType to identify this connector.
     */
    public static final String CONNECTOR_TYPE = "RACF Connector";

    /**
     * Configuration attribute used to customize the group object.
     */
    @Deprecated
	public static final String CONFIG_ATTRIBUTE_RULE= "RACF Attribute Customization Rule";

    /**
     * Attribute key under which buildObject stores the trimmed record id; getDefaultSchemas also
     * makes it the identity and display attribute of both schemas.
     */
    public static final String ATT_NAME="NAME";
    public static final String ATT_PROGRAMMER="PROGRAMMER";
    /**
     * Configuration key read through getStringAttribute for each parsed permission line; when it
     * has a value, the rule it names may replace each Permission built from 0404 or 0505 lines.
     */
    private final static String CONFIG_PERM_CUSTOMIZATION_RULE = "permissionCustomizationRule"; 

    /**
     * Group line layouts keyed by record code; null until getGroupAttributeDefinitions first runs,
     * after which that method returns this same map.
     */
    private Map<String, LineRecord> _groupAttributeMap;
    /**
     * User line layouts keyed by record code; null until getUserAttributeDefinitions first runs,
     * after which that method returns this same map.
     */
    private Map<String, LineRecord> _userAttributeMap;

    /**
     * Only hands the application to the superclass; both layout maps stay null until first
     * requested.
     */
    public RACFConnector(Application application) {
        super(application);
    }
    
    ///////////////////////////////////////////////////////////////////////////
    //
    // ABSTRACT METHOD IMPLEMENTATIONS AND OVERRIDES
    //
    ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public String getConnectorType() {
        return CONNECTOR_TYPE;
    }
    
    /**
     * Builds two schemas, account with native type USER and group with native type GROUP. Both
     * include permissions and use NAME for identity and display. Their attribute lists are
     * converted from the same layouts used to parse lines, so adding a field to a layout also adds
     * an attribute here. getSchemaInternal supplies the schema handed to getRecordDefinitions for
     * each lookup.
     */
    @Override
    public List<Schema> getDefaultSchemas() {
    	List<Schema> schemaList = new ArrayList<Schema>(); 
		Schema userSchema = new Schema("account", "USER");
		userSchema.setIncludePermissions(true);
		userSchema.setDisplayAttribute(ATT_NAME);
		userSchema.setIdentityAttribute(ATT_NAME);
		List<AttributeDefinition> definitions = 
			convertRecordDefinitionsToAttributeDefs(getRecordDefinitions(getSchemaInternal("account")));
		userSchema.setAttributes(definitions);
		schemaList.add(userSchema);
		
		Schema groupSchema = new Schema("group", "GROUP");
		groupSchema.setIncludePermissions(true);
		groupSchema.setDisplayAttribute(ATT_NAME);
		groupSchema.setIdentityAttribute(ATT_NAME);
		List<AttributeDefinition> groupDefs = 
			convertRecordDefinitionsToAttributeDefs(getRecordDefinitions(getSchemaInternal("group")));
		groupSchema.setAttributes(groupDefs);
		schemaList.add(groupSchema);
		
		return schemaList; 
    }
    
    /**
     * Extends the base attribute list with the customization rule setting, so it is offered
     * alongside the inherited options.
     */
    @Override
    public List<AttributeDefinition> getDefaultAttributes() {
        List<AttributeDefinition> config = getBaseAttributes();
		config.add(new AttributeDefinition(CONFIG_ATTRIBUTE_RULE,
                "string",
                "Rule that can be used to add or modify the default RACF definitions.  " +
                "If not specified the default attributes will be used."));
		return config;
	}

    ///////////////////////////////////////////////////////////////////////////
    //
    // RECORD CONSTRUCTION LOGIC 
    //
    ///////////////////////////////////////////////////////////////////////////

    /**
     * Return an id to definition object map for the exchanged format for
     * the group attributes.
     * 
     * @return A map of id to definition for the group attributes.
     */
    private Map<String, LineRecord> getGroupAttributeDefinitions() {
        // Builds the group layouts on the first call only; every later call returns the cached
        // field itself, so any change to the returned map lasts for the life of the connector.
        if ( _groupAttributeMap != null )
            return _groupAttributeMap;

        _groupAttributeMap = new HashMap<String, LineRecord>();
        //"0100"
        LineRecord groupBasicData = new LineRecord("0100");
        // The basic group line. Positions 6 to 13 hold the id, the same span buildObject reads to
        // key the record. Fields added with addBoolean are flags, and this class's coerceToBoolean
        // override turns a trimmed yes, in any case, into true and every other value into false.
        groupBasicData.add(new LineRecordField("NAME", 6, 13));
        groupBasicData.add(new LineRecordField("SUPERIOR_GROUP", 15, 22));
        groupBasicData.add(new LineRecordField("CREATE_DATE", 24, 33));
        groupBasicData.add(new LineRecordField("OWNER_ID", 35, 42));
        groupBasicData.add(new LineRecordField("UACC", 44, 51));
        groupBasicData.addBoolean(new LineRecordField("NOTERMUACC", 53, 56));
        groupBasicData.add(new LineRecordField("INSTALL_DATA", 58, 312));
        groupBasicData.add(new LineRecordField("GROUP_MODEL", 314, 357));
        groupBasicData.addBoolean(new LineRecordField("UNIVERSAL", 359, 362));
        addRecordDef(_groupAttributeMap, groupBasicData);

        //"0101"
        LineRecord subGroup = new LineRecord("0101");
        // Each 0101 line carries a single subgroup name, so the field is declared multi-valued for
        // a group that has several such lines; the same holds for the other one-value codes below.
        subGroup.addMultiValuedField(new LineRecordField("SUBGROUPNAME", 15, 22));
        addRecordDef(_groupAttributeMap, subGroup);

        //"0102"
        LineRecord members = new LineRecord("0102");
        members.addMultiValuedField(new LineRecordField("MEMBERS", 15, 22));
        addRecordDef(_groupAttributeMap, members);
        
        //"0120"
        LineRecord omvs = new LineRecord("0120");
        omvs.addMultiValuedField(new LineRecordField("OMVS_GID", 15, 24));
        addRecordDef(_groupAttributeMap, omvs);
        
        //"0130"
        LineRecord ovm = new LineRecord("0130");
        ovm.addMultiValuedField(new LineRecordField("OVM_GID", 15, 24));
        addRecordDef(_groupAttributeMap, ovm);
        
        //"0141"
        LineRecord tme = new LineRecord("0141");
        tme.addMultiValuedField(new LineRecordField("TME_ROLE", 15, 260));
        addRecordDef(_groupAttributeMap, tme);
        
        //"0151"
        LineRecord custom = new LineRecord("0151");
        custom.addMultiValuedField(new LineRecordField("CSDATA_CUSTOM", 15, 1152));
        addRecordDef(_groupAttributeMap, custom);

        // Appends the 0404 and 0505 permission layouts, so group definitions also carry them.
        // buildPermissionsMap looks them up by code, and buildObject recognises them as permission
        // records and skips them.
        addPermissionBasedRecordDefs(_groupAttributeMap);
        
        return _groupAttributeMap;
    }

    /**
     * Return an id to definition object map for the exchanged format for
     * the user attributes.
     * 
     * @return A map of id to definition for the user attributes.
     */
    private Map<String, LineRecord> getUserAttributeDefinitions() {
        // Builds the user layouts on the first call only; later calls return the same cached map.
        if ( _userAttributeMap != null )
            return _userAttributeMap;

        _userAttributeMap = new HashMap<String, LineRecord>();
        //"0200"
        LineRecord userBasicData = new LineRecord("0200"); 
        // Positions 6 to 13 hold the user id, the same span buildObject reads for NAME. The
        // following fields are laid out one position apart: for example, CREATE_DATE ends at 24
        // and OWNER_ID starts at 26.
        userBasicData.add(new LineRecordField("NAME", 6, 13));
        userBasicData.add(new LineRecordField("CREATE_DATE", 15, 24));
        userBasicData.add(new LineRecordField("OWNER_ID", 26, 33));
        userBasicData.addBoolean(new LineRecordField("ADSP", 35, 38));
        userBasicData.addBoolean(new LineRecordField("SPECIAL", 40, 43));
        userBasicData.addBoolean(new LineRecordField("OPER", 45, 48));
        userBasicData.addBoolean(new LineRecordField("REVOKE", 50, 53));
        userBasicData.addBoolean(new LineRecordField("GRPACC", 55, 58));
        userBasicData.add(new LineRecordField("PWD_INTERVAL", 60, 62));
        userBasicData.add(new LineRecordField("PWD_DATE", 64, 73));
        userBasicData.add(new LineRecordField("PROGRAMMER", 75, 94));
        userBasicData.add(new LineRecordField("DEFGRP_ID", 96, 103));
        userBasicData.add(new LineRecordField("LASTJOB_TIME", 105, 112));
        userBasicData.add(new LineRecordField("LASTJOB_DATE", 114, 123));
        userBasicData.add(new LineRecordField("INSTALL_DATA", 125, 379));
        userBasicData.addBoolean(new LineRecordField("UAUDIT", 381, 384));
        userBasicData.addBoolean(new LineRecordField("AUDITOR", 386, 389));
        userBasicData.addBoolean(new LineRecordField("NOPWD", 391, 394));
        userBasicData.addBoolean(new LineRecordField("OIDCARD", 396, 399));
        userBasicData.add(new LineRecordField("PWD_GEN", 401, 403));
        userBasicData.add(new LineRecordField("REVOKE_CNT", 405, 407));
        userBasicData.add(new LineRecordField("MODEL", 409, 452));
        userBasicData.add(new LineRecordField("SECLEVEL", 454, 456));
        userBasicData.add(new LineRecordField("REVOKE_DATE", 458, 467));
        userBasicData.add(new LineRecordField("RESUME_DATE", 469, 478));
        userBasicData.addBoolean(new LineRecordField("ACCESS_SUN", 480, 483));
        userBasicData.addBoolean(new LineRecordField("ACCESS_MON", 485, 488));
        userBasicData.addBoolean(new LineRecordField("ACCESS_TUE", 490, 493));
        userBasicData.addBoolean(new LineRecordField("ACCESS_WED", 495, 498));
        userBasicData.addBoolean(new LineRecordField("ACCESS_THU", 500, 503));
        userBasicData.addBoolean(new LineRecordField("ACCESS_FRI", 505, 508));
        userBasicData.addBoolean(new LineRecordField("ACCESS_SAT", 510, 513));
        userBasicData.add(new LineRecordField("START_TIME", 515, 522));
        userBasicData.add(new LineRecordField("END_TIME", 524, 531));
        userBasicData.add(new LineRecordField("SEC_LABELS", 533, 540));
        userBasicData.add(new LineRecordField("ATTRIBS", 542, 549));
        userBasicData.addBoolean(new LineRecordField("PWDENV_EXISTS", 551, 554));
        userBasicData.addBoolean(new LineRecordField("PWD_ASIS", 556, 559));
        userBasicData.add(new LineRecordField("PHR_DATE", 561, 570));
        userBasicData.add(new LineRecordField("PHR_GEN", 572, 574));
        userBasicData.add(new LineRecordField("CERT_SEQN", 576, 585));
        userBasicData.addBoolean(new LineRecordField("PPHENV_EXISTS", 587, 590));
        addRecordDef(_userAttributeMap, userBasicData);
        
        //"0201"
        LineRecord userCategories = new LineRecord("0201");
        // Categories, classes and groups each come one per line under their own code, hence
        // multi-valued fields.
        userCategories.addMultiValuedField(new LineRecordField("CATEGORIES", 15, 19));
        addRecordDef(_userAttributeMap, userCategories);
        //"0202"
        LineRecord userClasses = new LineRecord("0202");
        userClasses.addMultiValuedField(new LineRecordField("CLASSES", 15, 22));
        addRecordDef(_userAttributeMap, userClasses);
        //"0203"
        LineRecord userGroups = new LineRecord("0203");
        userGroups.addMultiValuedField(new LineRecordField("GROUPS", 15, 22));
        addRecordDef(_userAttributeMap, userGroups);
        //"0207"
        LineRecord userCert = new LineRecord("0207");
        userCert.addMultiValuedField(new LineRecordField("CERTIFICATE", 15, 293));
        addRecordDef(_userAttributeMap, userCert);
        //"0208"
        LineRecord mapping = new LineRecord("0208");
        mapping.addMultiValuedField(new LineRecordField("ASSOCIATED_MAPPING", 15, 293));
        addRecordDef(_userAttributeMap, mapping);
        //"0210"
        LineRecord dfpRecord = new LineRecord("0210");
        dfpRecord.addMultiValuedField(new LineRecordField("DFP_DATA_RECORDS", 15, 49));
        addRecordDef(_userAttributeMap, dfpRecord);

        //"0220"
        LineRecord tso = new LineRecord("0220");
        // Fields added with plain add are single-valued. A one-position field such as
        // TSO_HOLD_CLASS starts and ends at 146.
        tso.add(new LineRecordField("TSO_ACCOUNT_NAME", 15, 54));
        tso.add(new LineRecordField("TSO_COMMAND", 56, 135));
        tso.add(new LineRecordField("TSO_DEST", 137, 144));
        tso.add(new LineRecordField("TSO_HOLD_CLASS", 146, 146));
        tso.add(new LineRecordField("TSO_JOB_CLASS", 148, 148));
        tso.add(new LineRecordField("TSO_LOGIN_PROC", 150, 157));
        tso.add(new LineRecordField("TSO_LOGIN_SIZE", 159, 168));
        tso.add(new LineRecordField("TSO_MSG_CLASS", 170, 170));
        tso.add(new LineRecordField("TSO_LOGON_MAX", 172, 181));
        tso.add(new LineRecordField("TSO_PERF_GROUP", 183, 192));
        tso.add(new LineRecordField("TSO_SYSOUT_CLASS", 194, 194));
        tso.add(new LineRecordField("TSO_USER_DATA", 196, 203));
        tso.add(new LineRecordField("TSO_UNIT_NAME", 205, 212));
        tso.add(new LineRecordField("TSO_SECLABEL", 214, 221));
        addRecordDef(_userAttributeMap, tso);
        
        //"0230"
        LineRecord cics = new LineRecord("0230");
        cics.add(new LineRecordField("CICS_OPIDENT", 15, 17));
        cics.add(new LineRecordField("CICS_OPPRTY", 19, 23));
        cics.addBoolean(new LineRecordField("CICS_NOFORCE", 25, 28));
        cics.add(new LineRecordField("CICS_TIMEOUT", 30, 34));
        addRecordDef(_userAttributeMap, cics);
        //"0231"
        LineRecord cicsOpClasses = new LineRecord("0231");
        cicsOpClasses.addMultiValuedField(new LineRecordField("CICS_OP_CLASSES", 15, 17));
        addRecordDef(_userAttributeMap, cicsOpClasses);
        //"0232"
        LineRecord cicsRslKeys = new LineRecord("0232");
        cicsRslKeys.addMultiValuedField(new LineRecordField("CICS_RSL_KEY", 15, 19));
        addRecordDef(_userAttributeMap, cicsRslKeys);
        //"0233"
        LineRecord cicsTslKeys = new LineRecord("0233");
        cicsTslKeys.addMultiValuedField(new LineRecordField("CICS_TSL_KEY", 15, 19));
        addRecordDef(_userAttributeMap, cicsTslKeys);
        
        //"0240"
        LineRecord lang = new LineRecord("0240");
        lang.add(new LineRecordField("PRIMARY_LANGUAGE", 15, 17));
        lang.add(new LineRecordField("SECONDARY_LANGUAGE", 19, 21));
        addRecordDef(_userAttributeMap, lang);
        
        //"0260"
        LineRecord workattr = new LineRecord("0260");
        workattr.add(new LineRecordField("AREA_NAME", 15, 74));
        workattr.add(new LineRecordField("BUILDING", 76, 135));
        workattr.add(new LineRecordField("DEPARTMENT", 137, 196));
        workattr.add(new LineRecordField("ROOM", 198, 257));
        workattr.add(new LineRecordField("ADDRESS1", 259, 318));
        workattr.add(new LineRecordField("ADDRESS2", 320, 379));
        workattr.add(new LineRecordField("ADDRESS3", 381, 440));
        workattr.add(new LineRecordField("ADDRESS4", 442, 501));
        workattr.add(new LineRecordField("ACCOUNT_NUMBER", 503, 757));
        addRecordDef(_userAttributeMap, workattr);

        //"0270"
        LineRecord omvs = new LineRecord("0270");
        omvs.add(new LineRecordField("MVS_UID", 15, 24));
        omvs.add(new LineRecordField("MVS_HOME_PATH", 26, 1048));
        omvs.add(new LineRecordField("MVS_PROGRAM", 1050, 2072));
        omvs.add(new LineRecordField("MVS_MAX_CPUTIME", 2074, 2083));
        omvs.add(new LineRecordField("MVS_MAX_ASSSIZE", 2085, 2094));
        omvs.add(new LineRecordField("MVS_MAX_FILEPROC", 2096, 2105));
        omvs.add(new LineRecordField("MVS_MAX_PROC", 2107, 2116));
        omvs.add(new LineRecordField("MVS_MAX_THREADS", 2118, 2127));
        omvs.add(new LineRecordField("MVS_MAX_MAP_STORAGE", 2129, 2138));
        omvs.add(new LineRecordField("MVS_MEM_LIMIT", 2140, 2148));
        omvs.add(new LineRecordField("MVS_SHMEM_LIMIT", 2150, 2158));
        addRecordDef(_userAttributeMap, omvs);
        
        //"0280"
        LineRecord netview = new LineRecord("0280");
        netview.add(new LineRecordField("NETVIEW_IC", 15, 269));
        netview.add(new LineRecordField("NETVIEW_CONSOLE_NAME", 271, 278));
        netview.add(new LineRecordField("NETVIEW_CTL", 280, 287));
        netview.addBoolean(new LineRecordField("NETVIEW_MSGRECVR", 289, 292));
        netview.addBoolean(new LineRecordField("NETVIEW_NGMFADMN", 294, 297));
        netview.add(new LineRecordField("NETVIEW_NGMFVSPN", 299, 306));
        addRecordDef(_userAttributeMap, netview);
        
        //"0281"
        LineRecord netvwopclass = new LineRecord("0281");
        netvwopclass.addMultiValuedField(new LineRecordField("NETVIEW_OPCLASS", 15, 19));
        addRecordDef(_userAttributeMap, netvwopclass);
        
        //"0282"
        LineRecord netvwDomain = new LineRecord("0282");
        netvwDomain.addMultiValuedField(new LineRecordField("NETVIEW_DOMAINS", 15, 19));
        addRecordDef(_userAttributeMap, netvwDomain);
        
        //"0290"
        LineRecord dceRecord = new LineRecord("0290");
        dceRecord.add(new LineRecordField("DCE_UUID", 15, 50));
        dceRecord.add(new LineRecordField("DCE_NAME", 52, 1074));
        dceRecord.add(new LineRecordField("DCE_HOMECELL", 1076, 2098));
        dceRecord.add(new LineRecordField("DCE_HOMEUUID", 2100, 2135));
        dceRecord.addBoolean(new LineRecordField("DCE_AUTOLOGIN", 2137, 2140));
        addRecordDef(_userAttributeMap, dceRecord);
        
        //"02A0"
        LineRecord ovmRecord = new LineRecord("02A0");
        ovmRecord.add(new LineRecordField("OVM_UID", 15, 24));
        ovmRecord.add(new LineRecordField("OVM_HOME_PATH", 26, 1048));
        ovmRecord.add(new LineRecordField("OVM_PROGRAM", 1050, 2072));
        ovmRecord.add(new LineRecordField("OVM_FSROOT", 2074, 3096));
        addRecordDef(_userAttributeMap, ovmRecord);

        //"02B0"
        LineRecord lnotesRecord = new LineRecord("02B0");
        lnotesRecord.add(new LineRecordField("LNOTES_SHORTNAME", 15, 78));
        addRecordDef(_userAttributeMap, lnotesRecord);
        
        //"02C0"
        LineRecord ndsRecord = new LineRecord("02C0");
        ndsRecord.add(new LineRecordField("NDS_UNAME", 15, 260));
        addRecordDef(_userAttributeMap, ndsRecord);
        
        //"02D0"
        LineRecord kerberosRecord = new LineRecord("02D0");
        kerberosRecord.add(new LineRecordField("KERB_NAME", 15, 254));
        kerberosRecord.add(new LineRecordField("KERB_MAXLIFE", 256, 265));
        kerberosRecord.add(new LineRecordField("KERB_KEY_VER", 267, 269));
        kerberosRecord.addBoolean(new LineRecordField("KERB_ENCRYPT_DES", 271, 274));
        kerberosRecord.addBoolean(new LineRecordField("KERB_ENCRYPT_DES3", 276, 279));
        kerberosRecord.addBoolean(new LineRecordField("KERB_ENCRYPT_DESD", 281, 284));
        kerberosRecord.addBoolean(new LineRecordField("KERB_ENCRYPT_A128", 286, 289));
        kerberosRecord.addBoolean(new LineRecordField("KERB_ENCRYPT_A256", 291, 294));
        // Starts at 351, so the positions between KERB_ENCRYPT_A256 and this field are not mapped
        // to any attribute.
        kerberosRecord.add(new LineRecordField("KERB_KEY_FROM", 351, 358));
        addRecordDef(_userAttributeMap, kerberosRecord);
        
        //"02E0"
        LineRecord userProxy = new LineRecord("02E0");
        userProxy.add(new LineRecordField("LDAP_HOST", 15, 1037));
        userProxy.add(new LineRecordField("LDAP_BIND_DN", 1039, 2061));
        addRecordDef(_userAttributeMap, userProxy);

        //"02F0"
        LineRecord eim = new LineRecord("02F0");
        eim.add(new LineRecordField("EIM_LDAPPROFFILE", 15, 260));
        addRecordDef(_userAttributeMap, eim);
        
        //"02G1"
        LineRecord custom = new LineRecord("02G1");
        custom.addMultiValuedField(new LineRecordField("CSDATA_CUSTOM", 15, 1152));
        addRecordDef(_userAttributeMap, custom);

        //"0404" - Dataset Access Attributes.
        LineRecord datasetAccess = new LineRecord("0404");
        // Marking 0404 as a permission record makes buildObject return null for such lines, so
        // dataset access reaches objects only through the permissions map.
        datasetAccess.setPermissionAttribute(true);
        datasetAccess.add(new LineRecordField("TARGET", 6, 49));
        datasetAccess.add(new LineRecordField("RIGHT", 67, 74));
        datasetAccess.add(new LineRecordField("USERID", 58, 65));
        datasetAccess.add(new LineRecordField("ACESSCNT", 76, 80));
        addRecordDef(_userAttributeMap, datasetAccess);
        //"0505" - Application Access Attributes.
        LineRecord appAccess = new LineRecord("0505");
        // Marked as a permission record like 0404, so 0505 lines are also parsed only by
        // buildPermissionsMap.
        appAccess.setPermissionAttribute(true);
        appAccess.add(new LineRecordField("TARGET", 6, 251));
        appAccess.add(new LineRecordField("CLASSNAME", 253, 260));
        appAccess.add(new LineRecordField("USERID", 262, 269));
        appAccess.add(new LineRecordField("RIGHT", 271, 278));
        appAccess.add(new LineRecordField("ACESSCNT", 280, 284));
        addRecordDef(_userAttributeMap, appAccess);
        
        addPermissionBasedRecordDefs(_userAttributeMap);
        
        return _userAttributeMap;
    }
    
    /**
     * Adds the two permission layouts shared by the user and group maps. 0404 lines name a dataset
     * in TARGET with USERID and RIGHT further along; 0505 lines name a resource together with its
     * class. buildPermissionsMap reads exactly these two codes and expects TARGET, RIGHT, USERID,
     * ACESSCNT and, for 0505, CLASSNAME.
     */
    private void addPermissionBasedRecordDefs(Map<String, LineRecord> map) {
        //"0404" - Dataset Access Attributes.
        LineRecord datasetAccess = new LineRecord("0404");
        datasetAccess.setPermissionAttribute(true);
        datasetAccess.add(new LineRecordField("TARGET", 6, 49));
        datasetAccess.add(new LineRecordField("RIGHT", 67, 74));
        datasetAccess.add(new LineRecordField("USERID", 58, 65));
        datasetAccess.add(new LineRecordField("ACESSCNT", 76, 80));
        addRecordDef(map, datasetAccess);
        //"0505" - Application Access Attributes.
        LineRecord appAccess = new LineRecord("0505");
        appAccess.setPermissionAttribute(true);
        appAccess.add(new LineRecordField("TARGET", 6, 251));
        appAccess.add(new LineRecordField("CLASSNAME", 253, 260));
        appAccess.add(new LineRecordField("USERID", 262, 269));
        appAccess.add(new LineRecordField("RIGHT", 271, 278));
        appAccess.add(new LineRecordField("ACESSCNT", 280, 284));
        addRecordDef(map, appAccess);
    }

    ///////////////////////////////////////////////////////////////////////////
    //
    // Permission file parser & iterator
    //
    ///////////////////////////////////////////////////////////////////////////
    
    /**
     * This method builds up the permissions map for later use.
     * The permissions map is a Map< userName, List<Permission .. > > .
     * 
     */
    private Map<String, List<Permission>> buildPermissionsMap(InputStream stream, Schema schema)
    throws ConnectorException {
        //<userName, directPermissions>
        Map<String, List<Permission>> permissionsMap = new HashMap<String, List<Permission>>();
        
        // Layouts come from getRecordDefinitions, so an attribute customization rule also shapes
        // how permission lines are split into fields.
        Map<String, LineRecord> recordDefs = getRecordDefinitions(schema);
        
        // Wraps the raw stream in a buffer and reader; both are closed in the finally block.
        BufferedReader reader = createBufferedReader(new BufferedInputStream(stream));
        
        try {
            String line = null;
            int lineNum = 0;
            // Reads the whole file once; the line count is used only in log messages.
            while ( (line=reader.readLine()) != null ) {
                lineNum++;
                String code = null;
                
                // A line shorter than four characters carries no code. It is logged and code stays
                // null; for example, a blank line is skipped this way.
                if (line != null && line.length() >= 4){
                    code = line.substring(0,4);
                } else if (log.isWarnEnabled()){
                    log.warn("Invalid LINE from RACF Feed [" + line + "] found at line [" + lineNum + "]. Skipped...");
                }
                 
                // Skips lines with no code and every line that is not a 0404 or 0505 record; the
                // iterator parses all other lines.
                if (code == null) {
                    if ( log.isWarnEnabled() )
                        log.warn("Could not find a code from ["+line+"] at line ["+lineNum+"]. Skipped...");
                    continue;
                } else if ((code.compareTo("0404") != 0) && (code.compareTo("0505") != 0)) {
                    //not of type 0404 or 0505
                    continue;
                }
                
                //create a record
                LineRecord rec = recordDefs.get(code);

                //parse record & convert to map
                Map<String, Object> map= parseFieldToMap(rec, line);
                // The line has been split by the layout for its code. TARGET and RIGHT must both
                // be present to build a Permission; otherwise the line is only logged.
                String target = (String) map.get("TARGET");
                String right = (String) map.get("RIGHT");
                if(null!=target && null!=right){
                    // Builds an annotation from the optional access count and, for 0505 lines, the
                    // class. For example, ACESSCNT 00012 and CLASSNAME APPL1 give "Access Count
                    // '00012' Class 'APPL1' ", with a trailing space.
                    StringBuilder sb = new StringBuilder();
                    String accessCnt = (String)map.get("ACESSCNT");
                    if(null!=accessCnt){
                        sb.append("Access Count '"+accessCnt+"' ");
                    }
                    //Application Access Record also has class, append that to annotation
                    if(code.compareTo("0505") == 0){
                        String cls = (String) map.get("CLASSNAME");
                        if(null!=cls){
                            sb.append("Class '" + cls + "' ");
                        }
                    }
                    // Permission takes the right first and the target second.
                    Permission perm = new Permission(right,target);
                    
                    // An annotation is set only when at least one optional part was found.
                    if(sb.length()>0){
                        perm.setAnnotation(sb.toString());
                    }
                    
                    // The rule setting is read again for each permission line; when it is present,
                    // the rule's result replaces the Permission built so far.
                    String permCustomizationRule = getStringAttribute(CONFIG_PERM_CUSTOMIZATION_RULE);
                    if (null!=permCustomizationRule){
                        if(log.isDebugEnabled()) {log.debug("Executing Permission Customization Rule: " + permCustomizationRule); }
                        perm = runPermissionCustomizationRule(permCustomizationRule,perm,line);
                    } 
                    
                    // Wraps the new permission in a one-entry list so it can be combined with any
                    // list already stored for this user.
                    List<Permission> newPerms = new ArrayList<Permission>();
                    newPerms.add(perm);

                    List<Permission> perms = null;
                    // Permissions are grouped by the USERID field of the line. A second line for
                    // the same id is combined through mergePermissions; for example, two lines for
                    // U1 end up in one list under U1.
                    String userId = (String) map.get("USERID");
                    perms = permissionsMap.get(userId);
                    if(null!=perms){
                        perms = mergePermissions(perms,newPerms);
                    } else {
                        perms = newPerms;
                    }
                    // Stores the list back even after a merge, because mergePermissions returns
                    // the list to keep.
                    permissionsMap.put(userId, perms);
                } else {
                    if (log.isWarnEnabled()) { 
                        log.warn("Target [" + target + "] or Right [" + right + "] was null after parsing line [" + line +"].");
                    }
                }
                
            }

        } catch (IOException e) {
            // A read failure abandons the whole map and surfaces as ConnectorException, which
            // stops getIterator before any object is produced.
            if (log.isErrorEnabled()) {
                log.error("Problem reading permissions. " + e.getMessage(), e);
            }
            throw new ConnectorException(e);
        } finally {
            // Closes the reader, then the original stream. A failure while closing is only logged,
            // so a fully read map is still returned.
            try {
                if (reader != null) {
                    reader.close();
                }
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e) {
                if (log.isErrorEnabled()) {
                    log.error("Problem closing stream after reading in permission records." + e.getMessage(), e);
                }
            }
        }
        // Serializes the complete map through toXml only when debug logging is on.
        if (log.isDebugEnabled()) {
            log.debug("PermissionsMap:" + toXml(permissionsMap));
        }
        return permissionsMap;
    }

    /**
     * Run a Permission Customization Rule that will be used to modify the permission record. 
     * The rule gets a copy of the permission and the raw line it was parsed from.
     * If the rule does not return a Permission the original one is kept.
     * 
     * @param permMapCustomizationRule
     * @param permission
     * @param line
     */
    private Permission runPermissionCustomizationRule(String permMapCustomizationRule, Permission permission, String line) {
        // Places permission.clone() and the raw line into the rule context under the keys
        // permission and line.
        try {
            Map<String, Object> ruleContext = new HashMap<String, Object>();
            ruleContext.put("permission", permission.clone());
            ruleContext.put("line", line);
            Object ruleResult  = runRule(permMapCustomizationRule, ruleContext);

            // Only a Permission result replaces the input; any other result, including null, keeps
            // the original permission.
            if (ruleResult != null && ruleResult instanceof Permission) {
                permission = (Permission) ruleResult;                    
            } else {
                log.error("Permission Map Customization Rule didn't return a map, using the original.");
            }
        } catch (GeneralException e) {
            // A rule failure is logged and the original permission is returned, so parsing
            // continues with the next line.
            if (log.isErrorEnabled()) log.error("Error running rule. " + e.getMessage(), e);
        }
        return permission;
    }

    
    /**
     * Reads the permission file for this schema before creating the iterator, so each object the
     * iterator returns can be given its permissions; the passed stream is used only for the
     * objects themselves.
     */
    @Override
    protected CloseableIterator<ResourceObject> getIterator(InputStream stream,
                                                            Schema schema, Map<String, Object> options)
    throws ConnectorException {
        return new RACFFileIterator(stream, schema, buildPermissionMap(schema), options);
    }

    /**
     * Only a value equal to yes after trimming, ignoring case, is true. For example, " YES " gives
     * true, while "Y", "NO" or null give false.
     */
    @Override
    protected boolean coerceToBoolean(String val){
        if(val!=null && val.trim().compareToIgnoreCase("yes") == 0){
            return true;
        }
        return false;
    }
    
    /**
     * Opens its own stream for the file named by the schema's file name and destination,
     * independent of the stream passed to getIterator.
     */
    private Map<String, List<Permission>> buildPermissionMap(Schema schema) throws ConnectorException {
        Map<String, List<Permission>> permMap = null;
        try {
            /*Get the file stream */  
            String fileDestination = getFileDestination(schema);
            String fileName = getFileName(schema);
            InputStream stream = getFileStream(fileName, fileDestination);
            // A null stream becomes an exception rather than an empty map.
            if(stream == null){
                throw new ConnectorException("Unable to open filestream  for file: " + fileName);    
            }
            permMap = buildPermissionsMap(stream, schema);
            return permMap;
        } catch (Exception e) {
            // Every failure, including the ConnectorException thrown just above, is wrapped in a
            // new ConnectorException.
            throw new ConnectorException(e);
        }
    }

    /**
     * Chooses the user layouts for account schemas and the group layouts for group schemas. For
     * any other schema attrMap stays null and is passed as is to runAttrCustomizationRule, whose
     * result is returned on each call.
     */
    @Override
    protected Map<String, LineRecord> getRecordDefinitions(Schema schema) {
        Map<String, LineRecord> attrMap = null;
  
        if (isAccount(schema)) {
            attrMap = getUserAttributeDefinitions();
        } else if (isGroup(schema)) {
            attrMap = getGroupAttributeDefinitions();
        }
        return runAttrCustomizationRule(schema, attrMap);
    }
 
    ///////////////////////////////////////////////////////////////////////////
    //
    // OBJECT PARSING & ORGANIZATION LOGIC
    //
    //////////////////////////////////////////////////////////////////////////
    protected class RACFFileIterator  extends AbstractRecordIterator {

        /**
         * USERID-to-permissions map built by buildPermissionsMap before the iterator starts; it is
         * looked up by each object's identity value.
         */
        Map<String, List<Permission>> _permissionsMap;
        /**
         * Key used both to find an object's permissions and to decide whether two lines belong to
         * the same object.
         */
        String _identityAttribute;
        
        /**
         * 
         * @param is
         * @param schema
         * @param perms map containing the permissions
         * @param options
         * @throws ConnectorException
         */
        public RACFFileIterator(InputStream is, Schema schema, 
                                Map<String, List<Permission>> perms, Map<String, Object> options) throws ConnectorException { 
            // The superclass receives the stream, schema and options. The identity attribute is
            // taken from the schema, which getDefaultSchemas sets to NAME.
            super(is, schema, options);
            _permissionsMap = perms;
            _identityAttribute = schema.getIdentityAttribute();
        }


        /**
         * Get the next complete record from the input stream.
         * 
         * @return A complete record containing all the object's info,
         *         null if no more exist in the stream.
         * @throws ConnectorException
         * @throws GeneralException 
         */
        @Override
        public Map<String, Object> getNextCompleteRecord() throws ConnectorException, GeneralException {
            // Lets the superclass assemble the object, then adds directPermissions when the map
            // holds a non-empty list for the object's identity value. For example, an object named
            // U1 with two stored permissions gets both, while an object with none gets no
            // directPermissions key. This lookup, unlike sameRecord, is case-sensitive.
            Map<String, Object> obj = super.getNextCompleteRecord();

            if (obj != null) {
                String name = (String) obj.get(_identityAttribute);
                
                if (name != null) {
                    List<Permission> perms = _permissionsMap.get(name);
                    if (Util.size(perms) > 0){
                        obj.put("directPermissions",perms);
                    }
                    
                }
            }
            return obj;
        }

        @Override
        protected boolean sameRecord(Map<String, Object> newMap) {
            
            // Two lines belong to the same object when their identity values match ignoring case,
            // as U1 and u1 do. With no previous record or no new map the answer is false.
            boolean same = false;

            if ((null!=newMap) && (_lastRecord!= null)) {
              String id1 = (String) _lastRecord.get(_identityAttribute);
              String id2 = (String) newMap.get(_identityAttribute);
              if (log.isDebugEnabled()) {
                  log.debug("id1 [" + id1 + "] id2 [" + id2 + "]");
              }
              if ((id1 != null) && id1.compareToIgnoreCase(id2) == 0) {
                  same = true;
              }
            }
            return same;
        }
        
        @Override
        protected Map<String, Object> buildObject(String line) throws ConnectorException {
            
            Map<String, Object> object = null;
            // The first four characters select the layout from _tsAttributes.
            String code = line.substring(0,4);
            
            // An unknown code gives a null object. When info logging is on, each distinct unknown
            // code is recorded once in _codesNotFound.
            LineRecord attr = _tsAttributes.get(code);
            if (attr != null) {
                //permission records are handled separately, skip them here.
                if(attr.isPermissionAttribute()){
                    return object;
                }
                object = new HashMap<String, Object>();
                //retrieve the key - record name.
                String name = RACFConnector.this.parseValue(new LineRecordField("NAME", 6, 13), line);
                if (name != null) {
                    name = name.trim();
                }
                if (name != null) {
                    object.put(ATT_NAME, name);
                } else {
                    throw new ConnectorException("Invalid line found could not parse record id from line [" + line + "]");
                }
                //retrieve all the attributes for this record. 
                parseFields(attr, object, line);
                
            } else if (log.isInfoEnabled() && !_codesNotFound.contains(code) ){
               _codesNotFound.add(code);
            }
            return object;
        }

        /**
         * Delegates to shouldFilter, whose result decides whether this map is filtered.
         */
        @Override
        protected boolean filter(Map<String, Object> map)
                throws GeneralException {
            return shouldFilter(map);
        }

    }

}
