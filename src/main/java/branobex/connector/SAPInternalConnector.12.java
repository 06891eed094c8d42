package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.DestinationDataEventListener;
import com.sap.conn.jco.ext.DestinationDataProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * Connector for SAP systems that enumerates role and profile IDs over JCo and builds JCo
 * destination properties from the application's attributes.
 */
public class SAPInternalConnector extends AbstractConnector
{
    private static Log log = LogFactory.getLog(SAPInternalConnector.class);

    
    /* SAP JCO Client connection Flag
     * To make use of Impersonation or SSO feature set _isAuthReq to true
     * together with _authUser and _authPasswd
     * */
    public static boolean _isAuthReq = false;
    /**
     * These impersonation fields are static, so they are shared by every connector instance in the
     * JVM. They only take effect when _isAuthReq is true and both values are non-empty.
     */
    public static String _authUser;
    public static String _authPasswd;
    
  //SAP System is CUA System or not
  public boolean _isCUASystem;

  enum ObjectType
  {// SAP Connector has Three Core Schemas
    UNKNOWN, ACCOUNT, PROFILE, ROLE
  };
  
  private ObjectType _currentObjectType = ObjectType.UNKNOWN;
  

 
  /**
   * Enumerates role or profile IDs, depending on _currentObjectType, and builds one group object
   * per ID.
   */
  protected class SAPJCOGroupIterator extends SAPJCOIterator
  {
    private boolean _separatePermissions;

    public SAPJCOGroupIterator(Schema schema) { 
      super(schema);
      // This flag is read once per iterator, so later changes to the attribute do not affect an
      // iterator that already exists.
      _separatePermissions = getBooleanAttribute("separateIndirectPermissions");
    }

    public ResourceObject getNextObject() throws ConnectorException
    {
      ResourceObject object = null;
      String id = _objectNames.next().toString();
      object = buildGroupObject(_destination, _schema, id, _separatePermissions,
          getRuleState());
      return object;
    }

    /**
     * Returns null rather than an empty iterator when no IDs are found. That includes an UNKNOWN
     * object type, which adds nothing.
     */
    public Iterator<Object> getObjectIds() throws ConnectorException
    { 
      Stack<Object> groupIds = new Stack<Object>();    
      // This overwrites the outer connector's flag on every call, so the last application
      // attribute read always wins.
      _isCUASystem = getBooleanAttribute("IsCUASystem") ;
      
      
      if (!_isCUASystem)
      {
        if (_currentObjectType.equals(ObjectType.ROLE)){
          
          JCoFunction getRoles = getFunction(_destination, "PRGN_ACTIVITY_GROUPS_LOAD_RFC");
          getRoles.getImportParameterList().setValue("SELECT_TEXTS", ' ');
          
          
          // If set to true, then BAPI will skip the Range Table population
          boolean disableRangesParameter = getBooleanAttribute("disableRangesParameterForRoles");
          if (!disableRangesParameter){
            // When ranges are disabled the parameter is left at its default and "*" is not sent.
            getRoles.getImportParameterList().setValue("RANGES_PARAMETER_FOR_SELECT", "*");
          }
          executeFunction(_destination, getRoles);

          JCoTable table = getTable(getRoles, "ACTIVITY_GROUPS_TEXTS");
          for (int i = 0; i < table.getNumRows(); i++)
          {
            table.setRow(i);
            String id = table.getString("AGR_NAME");
            if (Util.isNotNullOrEmpty(id))
            {
              // Rows with an empty AGR_NAME are dropped rather than yielding a blank ID.
              groupIds.push(id);
            }
          } 
        }else if (_currentObjectType.equals(ObjectType.PROFILE)){
          boolean isSingleProfile = true;
          List<String> singleProfileIds = getProfileIds(_destination, isSingleProfile);      
          List<String> compositeProfileIds = getProfileIds(_destination, !isSingleProfile);
          
          // The set removes duplicates between the single and composite lists. Its iteration order
          // is not the order the SAP calls returned.
          Set<String> allProfiles = new HashSet<String>();
          
          if (!Util.isEmpty(singleProfileIds) && !Util.isEmpty(singleProfileIds)){
            for (String singleProfileId : singleProfileIds){
              allProfiles.add(singleProfileId);
            }
          }
          
          if (!Util.isEmpty(compositeProfileIds) && !Util.isEmpty(compositeProfileIds)){
            for (String compProfileId : compositeProfileIds){
              allProfiles.add(compProfileId);
            }
          } 
          groupIds.addAll(allProfiles);
        }   
      }
      else{
        // Both CUA lookups go into a set, so duplicate rows collapse into one ID.
        if (_isCUASystem){
          Set<String> listOfIds = new HashSet<String>();
          if (_currentObjectType.equals(ObjectType.ROLE)){
            listOfIds.addAll(getCUARoleIds(_destination));
          }else if (_currentObjectType.equals(ObjectType.PROFILE)){
            listOfIds.addAll(getCUAProfileIds(_destination));
          }
          groupIds.addAll(listOfIds);
        } 
      }
      return (!Util.isEmpty(groupIds)) ? groupIds.iterator() : null;
    }
  }
  
  /**
   * Reads SUBSYSTEM, AGR_NAME and COL_AGR from USRSYSACT with no conditions. Each returned string
   * is taken whole as a role ID.
   */
  private Set<String> getCUARoleIds(JCoDestination destination) throws ConnectorException
  { 
    ArrayList<String> conditions = new ArrayList<String>();
    Set<String> ids = new HashSet<String>();
    List<String> fields = new ArrayList<String>();
    
    fields.add("SUBSYSTEM");
    fields.add("AGR_NAME");
    fields.add("COL_AGR");
    
    // The Java literal is a single backslash character, used as the column delimiter.
    String delimiter = "\\";
    List<String> result = querySAPTable(destination, "USRSYSACT", conditions, fields, "DATA", delimiter);
    
    if(!Util.isEmpty(result))
    {
      ids.addAll(result);
    }
    
    return ids;
  }
  
  private Set<String> getCUAProfileIds(JCoDestination destination) throws ConnectorException
  { 
    ArrayList<String> conditions = new ArrayList<String>();
    Set<String> ids = new HashSet<String>();
    
    // Only single (S) and composite (C) profiles are selected.
    conditions.add("TYP = 'S' OR TYP = 'C'");
    
    List<String> fields = new ArrayList<String>();
    
    fields.add("SUBSYSTEM");
    fields.add("PROFN");
    fields.add("TYP");
    
    String delimiter = "\\";
    List<String> result = querySAPTable(destination, "USRSYSPRF", conditions, fields, "DATA", delimiter);
    
    if(!Util.isEmpty(result))
    {
      ids.addAll(result);
    }
    
    return ids;
  }
  
  /**
   * Single profiles come back prefixed with "SINGLE#" and composite profiles come back unprefixed.
   * For example, "ZS_USER_RO Read only" becomes "SINGLE#ZS_USER_RO" when isSingleProfile is true.
   */
  private List<String> getProfileIds(JCoDestination destination, boolean isSingleProfile) throws ConnectorException 
  {
    List<String> profileIdList = new ArrayList<String>();
    
    if(log.isDebugEnabled())
      log.debug("Getting list of IDs of profile object, isSingleProfile = " +isSingleProfile );
    
    JCoFunction functionHelpValuesGet = getFunction(destination, "BAPI_HELPVALUES_GET");
    functionHelpValuesGet.getImportParameterList().setValue("OBJTYPE", "USER");
    functionHelpValuesGet.getImportParameterList().setValue("METHOD", "GETDETAIL");
    functionHelpValuesGet.getImportParameterList().setValue("PARAMETER", "PROFILES");
    
    JCoStructure returnStructure = getImportStructure(functionHelpValuesGet, "EXPLICIT_SHLP", false); 
    
    if (isSingleProfile){
      returnStructure.setValue("SHLPNAME", "PROFILES_SINGLE_ACTIVE");
    }
    else{
      returnStructure.setValue("SHLPNAME", "PROFILES_COMPOSITE_ACTIVE");
    } 
    returnStructure.setValue("SHLPTYPE", "SH");
    
    // The selection row restricts help values to TYP = 'S' for single profiles or TYP = 'C' for
    // composite ones.
    JCoTable optionsTable = functionHelpValuesGet.getTableParameterList().getTable("SELECTION_FOR_HELPVALUES");
    optionsTable.appendRow();
    optionsTable.setValue("SELECT_FLD", "TYP");
    optionsTable.setValue("SIGN", "I");
    optionsTable.setValue("OPTION", "EQ");
    if (isSingleProfile){ 
      optionsTable.setValue("LOW", "S");
    }else{
      optionsTable.setValue("LOW", "C");
    }
    
    executeFunction(destination, functionHelpValuesGet);   
    JCoTable table = getTable(functionHelpValuesGet, "HELPVALUES"); 
    int tableSize = table.getNumRows();
    
    if(log.isDebugEnabled())
      log.debug("BAPI executed, now extracing ID of profiles, List size is : " +tableSize );
    
    for (int i = 0; i < tableSize; i++)
    { 
      table.setRow(i);
      String id = table.getString("HELPVALUES");
      
      if (Util.isNotNullOrEmpty(id))
      {
        if(log.isDebugEnabled())
          log.debug("Fetching Profile : "+ id);
        
        String ids[] = id.split(" ");
        // A value made only of spaces splits to an empty array and is skipped.
        if (!Util.isEmpty(ids)){
          String profile = ids[0]; // ids[0] contains Profile ID e.g ZS_USER_RO  ids[1] contains Profile Description
          if(log.isDebugEnabled())
            log.debug("Profile name extracted : "+ profile);
          
          if (isSingleProfile)
            profile = "SINGLE#" + profile; 
          
          profileIdList.add(profile);
        }
      }
    }
    
    return profileIdList;
  }

  private class SAPJCODestinationProvider implements DestinationDataProvider
  {
    private DestinationDataEventListener _eventListener = null;

    private Map<String, Properties> _appProperties = new HashMap<String, Properties>();

    public SAPJCODestinationProvider() {}

    public Properties getDestinationProperties(String destinationName)
    {
      // Returns null for a destination that has never been set or whose properties were removed.
      return _appProperties.get(destinationName);
    }

    public void setApplicationAttributes(Application app)
        throws GeneralException, ConnectorException
    {
      String destName = app.getName();
      Attributes<String, Object> attrs = app.getAttributes();
      Properties newProperties = getProperties(attrs);

      if (newProperties == null)
      {
        // if we have no properties for this connection, then
        // we don't want to keep a cached version, so let's
        // remove it from the cache
        _eventListener.deleted(destName);
      }
      else
      {
        // update the properties cache for the
        // connection properties
        _appProperties.put(destName, newProperties);
        //make sure that we don't have a NPE from the code below
        if(null == _eventListener) {
          // When this is thrown, the cache already holds the new properties, but JCo has not been
          // told about the change.
          throw new ConnectorException("Destination Listener not initialized. Please make sure that all required libraries are in path.");
        }
        // tell jco that we have a change in our connection properties
        _eventListener.updated(destName);
      }

    }

    public void setDestinationDataEventListener(
        DestinationDataEventListener eventListener)
    {
      _eventListener = eventListener;
    }

    public boolean supportsEvents()
    {
      // Returning true is what makes JCo hand over its listener through
      // setDestinationDataEventListener.
      return true;
    }

    /**
     * Throws for both a missing value and an empty value.
     */
    public String getRequiredStringAttributeFromAttrs(String name,
        Attributes<String, Object> attrs) throws GeneralException
    { 
      String value = getStringAttributeFromAttrs(name, attrs);
      if (Util.isNullOrEmpty(value))
        throw new GeneralException("Required String attribute : " + name
            + " value was null. It must have a valid value.");
      return value;
    }

    /**
     * Returns null when attrs is empty or the value is empty.
     */
    public String getStringAttributeFromAttrs(String name,
        Attributes<String, Object> attrs)
    {
      String str = null;
      if (!Util.isEmpty(attrs))
      {
        String val = ((String) attrs.getString(name));
        //note: preserve leading/trailing whitespace
        if (Util.isNotNullOrEmpty(val) && val.length() > 0)
          str = val;
      }
      return str;
    }

    private Properties getProperties(Attributes<String, Object> attrs)
        throws GeneralException
    {
      Properties props = new Properties();
      if (attrs != null)
      {
        String host = null;
        // In load balancer mode no host is set here. Any server settings must then come from the
        // jco.* pass-through below.
        boolean isLoadBalancerModeON = attrs.getBoolean("loadBalancerMode");

        if (!isLoadBalancerModeON)
        { // Without load balancing, connect to a specific application server host
          host = getRequiredStringAttributeFromAttrs("host", attrs);
          props.setProperty(DestinationDataProvider.JCO_ASHOST, host);
        }

        // The attribute key is the JCo constant itself, so a configured certificate also reaches
        // the properties through the jco.* pass-through.
        String x509cert = getStringAttributeFromAttrs(DestinationDataProvider.JCO_X509CERT,
            attrs);

        // X509 Cert and user are mutually exclusive thus don't set if X509 Cert
        if (Util.isNullOrEmpty(x509cert))
        {
          if (_isAuthReq && Util.isNotNullOrEmpty(_authUser) && Util.isNotNullOrEmpty(_authPasswd) ){
            // use the impersonation credentials instead of the application's user and password
            props.setProperty(DestinationDataProvider.JCO_USER, _authUser);
            props.setProperty(DestinationDataProvider.JCO_PASSWD, _authPasswd);
          }
          else
          { // OR
            // The user is optional, but the password is required. The stored password is decrypted
            // before it is handed to JCo.
            String user = getStringAttributeFromAttrs("user", attrs);
            props.setProperty(DestinationDataProvider.JCO_USER, user);
            
            
            String password = getRequiredStringAttributeFromAttrs("password", attrs);
            String decryptedPassword = getDecryptedAttributeValue(password);
            props.setProperty(DestinationDataProvider.JCO_PASSWD, decryptedPassword);
          }          
        }
        boolean isTraceOn = attrs.getBoolean("trace");

        if (isTraceOn)
        {
          props.setProperty("jco.client.trace", "1");
        }
        else
        {
          props.setProperty("jco.client.trace", "0");
        }
        // clientNumber and systemID are required and throw when they are missing or empty.
        String clientNumber = getRequiredStringAttributeFromAttrs("clientNumber",
            attrs);
        props.setProperty(DestinationDataProvider.JCO_CLIENT, clientNumber);

        String systemNumber = getRequiredStringAttributeFromAttrs("systemID",
            attrs);
        props.setProperty(DestinationDataProvider.JCO_SYSNR, systemNumber);
        String lang = getStringAttributeFromAttrs("clientLanguage", attrs);
        if (Util.isNullOrEmpty(lang))
        {
          // The logon language defaults to "EN" when none is configured.
          lang = "EN";
        }

        props.setProperty(DestinationDataProvider.JCO_LANG, lang);

        String router = getStringAttributeFromAttrs("router", attrs);
        if (Util.isNotNullOrEmpty(router))
          props.setProperty(DestinationDataProvider.JCO_SAPROUTER, router);

        // pass through any explicitly configured jco.* properties
        Iterator<String> keys = attrs.keySet().iterator();
        // These keys are applied last, so any configured jco.* attribute overrides a value set
        // above, such as the trace level or the language.
        while (keys.hasNext())
        {
          String key = keys.next();
          if (key.startsWith("jco.")) 
          {
            String val = attrs.getString(key);
            if (Util.isNotNullOrEmpty(val))
              props.setProperty(key, val);
          }
        }
      }
      // Never returns null. With null attrs the result is an empty Properties.
      return props;
    }

	
    
  }
}
