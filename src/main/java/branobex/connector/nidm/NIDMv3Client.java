/*
 * Reads users, groups, drivers and entitlements from an identity-management web service through an
 * IRemoteVdx stub, and turns each returned entry into plain Java maps. Every method follows the
 * same path: build the list of attribute names to request, build a query expression from the
 * application's "3.0" attribute mapping (falling back to fixed defaults), call vdxStub.query, then
 * walk the returned Entry objects, using each entry's key as its identifier. runQuery and
 * queryGroups pass every returned attribute to NovellUtil.examineAttributeData. fetchDrivers and
 * getEntitlements read only the first string of the single attribute they request. Apart from the
 * static logger the class holds no state, so the methods can be called in any order.
 */
package branobex.connector.nidm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.CollectorServices;
import branobex.connector.nidm.vdx.Attribute;
import branobex.connector.nidm.vdx.AttributeArray;
import branobex.connector.nidm.vdx.EntityAttributeMap;
import branobex.connector.nidm.vdx.Entry;
import branobex.connector.nidm.vdx.EntryArray;
import branobex.connector.nidm.vdx.IRemoteVdx;
import branobex.connector.nidm.vdx.StringArray;
import branobex.object.Application;

/**
 * Client used to access NIDM v3.0
 */
@Deprecated
public class NIDMv3Client {

    /**
     * Entity names passed as the first argument of vdxStub.query for the user and group queries.
     */
    public static final String USER_ENTITY = "user";
    public static final String GROUP_ENTITY = "group";

    /**
     * Map key under which each entry's key is stored; queryGroups uses it too, so user maps and
     * group maps both carry their identifier under "dn".
     */
    public static final String USER_KEY = "dn";

    private static Log log = LogFactory.getLog(NIDMv3Client.class);

    /**
     * Query for users
     * @param vdxStub The webservice object for v3.0
     * @param app The NIDM application
     * @return List of employees as maps
     * @throws Exception If an error occurs
     */
    public List<Map<String, Object>> runQuery(IRemoteVdx vdxStub, Application app) throws Exception {

        // Stays empty when the server returns no entries, so callers get an empty list rather than
        // null.
        List<Map<String, Object>> entryList = new ArrayList<Map<String, Object>>();
        EntityAttributeMap map = null;
        AttributeArray attributeArray = null;
        Attribute[] attributeData = null;
        Entry[] entries = null;

        try {

            // Pull the schema 
            List<String> attNames = app.getSchema("account").getAttributeNames();
            // The order of attArray matters: returned values are later named by array position, so
            // value slot y is taken to be attribute attArray[y].
            String[] attArray = attNames.toArray(new String[attNames.size()]);
            StringArray attributes = new StringArray();
            attributes.setString(attArray);

            // An empty string means "no expression yet"; the default below is applied only when
            // the mapping gave nothing usable.
            String expression = "";

            // Checking config
            Map<String, String> attributeMapping = (Map<String, String>) app.getAttributeValue("3.0");
            // A null "3.0" mapping, or a LastName entry that is null or only whitespace, leaves
            // the expression empty so that the default is used.
            if (null != attributeMapping) {
                // Person Exclusion (Lastname is not blank)   
                String cn = attributeMapping.get("LastName");
                if ((null != cn) && !"".equals(cn.trim())) {
                    // Selects entries whose mapped last-name attribute starts with anything; e.g.
                    // mapping LastName to "sn" gives "sn STARTWITH '*'". The trim is only used for
                    // the blank check, so the mapped value goes into the expression as it is.
                    expression = cn + " STARTWITH '*'";
                }
            }
            // If not yet set use LastName
            if (expression.equals("")) {
                expression = "LastName STARTWITH '*'";
            }


            // Pull the initial map back from the server
            map = vdxStub.query(USER_ENTITY, attributes, expression);
            // The user entity is queried for the account schema's attributes. getEntries() is used
            // directly, while a null entry list inside it is treated as "no users".
            EntryArray entryArray = map.getEntries();
            entries = entryArray.getEntry();
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    Map<String, Object> entryMap = new HashMap<String, Object>();
                    // The entry's key becomes the "dn" value of the map.
                    String string = entries[i].getKey();

                    entryMap.put(USER_KEY, string);
                    if (log.isDebugEnabled()) {
                        log.debug("dn = " + string);
                    }

                    // Values arrive as an array parallel to the requested names; null slots are
                    // skipped, so the map gets no key for those attributes.
                    attributeArray = entries[i].getValues();
                    attributeData = attributeArray.getAttribute();

                    for (int y = 0; y < attributeData.length; y++) {
                        if (attributeData[y] != null) {
                            // Hands the attribute, its positional name and entryMap to
                            // NovellUtil.examineAttributeData. For example, with attArray[2] =
                            // "mail", the third returned slot is handled as mail.
                            NovellUtil.examineAttributeData(attributeData[y], attArray[y], entryMap);
                        }
                    }

                    entryList.add(entryMap);
                }
            }

        } catch (Exception ex) {

            // Failures from the schema lookup, the cast or the web service call reach the caller
            // unchanged.
            throw ex;
        }

        return entryList;
    }

    /**
     * Query for groups
     * @param vdxStub The webservice object for v3.0
     * @param app The NIDM application
     * @return List of groups as maps
     * @throws Exception If an error occurs
     */
    public List<Map<String, Object>> queryGroups(IRemoteVdx vdxStub, Application app) throws Exception {

        List<Map<String, Object>> entryList = new ArrayList<Map<String, Object>>();
        EntityAttributeMap map = null;
        AttributeArray attributeArray = null;
        Attribute[] attributeData = null;
        Entry[] entries = null;

        if (log.isDebugEnabled()) {
            log.debug("Calling runQuery()");
        }
        try {

            // Groups are requested with the group schema's attributes, in the same positional
            // order used below to name the returned values.
            List<String> attNames = app.getSchema("group").getAttributeNames();
            String[] attArray = attNames.toArray(new String[attNames.size()]);
            StringArray attributes = new StringArray();
            attributes.setString(attArray);
 
            String expression = "";

            // Checking config
            Map<String, String> attributeMapping = (Map<String, String>) app.getAttributeValue("3.0");
            if (null != attributeMapping) {
                // Group Exclusion (Description is not blank)   
                String cn = attributeMapping.get("Description");
                if ((null != cn) && !"".equals(cn.trim())) {
                	// Builds a condition that holds on either side of the comparison, so the
                	// attribute's value does not narrow the result. E.g. with Description mapped
                	// to "desc" it reads "desc != 'a' OR desc = 'a'".
                	expression = cn + " != 'a' OR " +cn+" = 'a'";
                }
            }
            // If not yet set use Description
            if (expression.equals("")) {
            	expression = "Description != 'a' OR Description = 'a'";
            }

            // Pull the initial map back from the server
            map = vdxStub.query(GROUP_ENTITY, attributes, expression);
            EntryArray entryArray = map.getEntries();
            entries = entryArray.getEntry();
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    Map<String, Object> entryMap = new HashMap<String, Object>();
                    String string = entries[i].getKey();

                    // Groups reuse the "dn" key, so callers read group and user identifiers the
                    // same way.
                    entryMap.put(USER_KEY, string);
                    if (log.isDebugEnabled()) {
                        log.debug("dn = " + string);
                    }

                    attributeArray = entries[i].getValues();
                    attributeData = attributeArray.getAttribute();

                    for (int y = 0; y < attributeData.length; y++) {
                        if (attributeData[y] != null) {
                            NovellUtil.examineAttributeData(attributeData[y], attArray[y], entryMap);
                        }
                    }

                    entryList.add(entryMap);
                }
            }

        } catch (Exception ex) {

            throw ex;
        }

        return entryList;

    }

    /**
     * Pull back the drivers from the configuration
     * @param vdxStub The webservice for the configuration
     * @param novellApp The Novell IDM application
     * @return a list of drivers, each with its id and name
     * @throws Exception thrown if there is an error
     */
    List<Map<String,String>> fetchDrivers(IRemoteVdx vdxStub, Application novellApp) throws Exception {

        List<Map<String, String>> driverList = new ArrayList<Map<String, String>>();

        EntityAttributeMap map = null;
        EntryArray entryArray = null;
        Entry[] entries = null;
        AttributeArray attributeArray = null;
        Attribute[] attributeData = null;

        try {

            // Unlike runQuery, this method reads the mapping through a CollectorServices built
            // from the application's attributes.
            CollectorServices _service = new CollectorServices(novellApp.getAttributes());

            StringArray attributes = new StringArray();
            String strCN = "";
            String strObjectClass =""; 
            String strDirXmlDriver="";
               
            // Get customizable attributes from Service Definition in configuration 
            // Version 3.0    
            Map<String, String> attributeMapping = (Map<String, String>) _service.getAttribute("3.0");
            // Each of the three names is replaced only by a non-blank mapping value. A missing
            // mapping or a blank value keeps the default set below; e.g. {"cN":" "} still leaves
            // strCN as "cN".
            if (null != attributeMapping) {         
            	String cn = attributeMapping.get("cN");
            	if ((null != cn) && !"".equals(cn.trim())) {
            		strCN=cn;
            	}
            	String objectClass = attributeMapping.get("objectClass");
            	if ((null != objectClass) && !"".equals(objectClass.trim())) {
            		strObjectClass=objectClass;	
            	}
            	String dirXmlDriver = attributeMapping.get("dirXML-Driver");
            	if ((null != dirXmlDriver) && !"".equals(dirXmlDriver.trim())) {
            		strDirXmlDriver=dirXmlDriver;	
            	}
            }
            // If not yet set use default
            if (strCN.equals("")) {
            	strCN= "cN";
            }
            if (strObjectClass.equals("")) {
            	strObjectClass="objectClass";
            }
            if (strDirXmlDriver.equals("")) {
            	strDirXmlDriver= "dirXML-Driver";
            }

            // Only the name attribute is requested, so each entry is expected to yield just that
            // attribute below.
            attributes.setString(new String[] { strCN }); 

            // With the defaults this reads "cN !='' AND objectClass ='DirXML-Driver'", keeping
            // only driver objects with a non-empty name.
            String finalExpression = strCN+" !='' AND "+strObjectClass+" ='DirXML-Driver'";
            
            // Pull the initial map back from the server
            map = vdxStub.query(strDirXmlDriver, attributes, finalExpression);
            // The queried entity is the configured dirXML-Driver name, which defaults to
            // "dirXML-Driver".
            entryArray = map.getEntries();
            entries = entryArray.getEntry();
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                    
                    Map<String, String> driver = new HashMap<String, String>();
                    
                    String dnKey = entries[i].getKey();
                    // The entry key becomes the driver id; getEntitlements treats an entitlement
                    // whose key ends with such an id as belonging to that driver.
                    driver.put("id", dnKey);
                    
                    attributeArray = entries[i].getValues();
                    attributeData = attributeArray.getAttribute();

                    for (int y = 0; y < attributeData.length; y++) {
                        if (attributeData[y] != null) {
                            // The name is the attribute's first string. If several non-null slots
                            // came back, the last one overwrites "name"; a driver with no non-null
                            // slot gets only "id".
                            driver.put("name", attributeData[y].getStrings().getString()[0]);
                        }
                    }

                    driverList.add(driver);
                }
            }

        } catch (Exception ex) {

            throw ex;
        }

        return driverList;
    }

    /**
     * Pull back the entitlements of a driver from the configuration
     * @param vdxStub The webservice for the configuration
     * @param novellApp The Novell IDM application
     * @param driverId The id of the driver the entitlements belong to
     * @return a map of entitlement names to their keys
     * @throws Exception thrown if there is an error
     */
    Map<String,String> getEntitlements(IRemoteVdx vdxStub, Application novellApp, String driverId) throws Exception {

        // Maps entitlement names to their entry keys; a later entitlement with the same name
        // replaces an earlier one.
        Map<String,String> entitlementMap = new HashMap<String,String>();

        EntityAttributeMap map = null;
        EntryArray entryArray = null;
        Entry[] entries = null;

        AttributeArray attributeArray = null;
        Attribute[] attributeData = null;
      
        try {

            CollectorServices _service = new CollectorServices(novellApp.getAttributes());

            StringArray attributes = new StringArray();
            String strCN = "";
            String strObjectClass =""; 
            String strDirXmlDriver="";
            
            Map<String, String> attributeMapping = (Map<String, String>) _service.getAttribute("3.0");
            if (null != attributeMapping) {          
            	String cn = attributeMapping.get("cN");
            	if ((null != cn) && !"".equals(cn.trim())) {
            		strCN=cn;
            	}
            	String objectClass = attributeMapping.get("objectClass");
            	if ((null != objectClass) && !"".equals(objectClass.trim())) {
            		strObjectClass=objectClass;	
            	}
            	String dirXmlDriver = attributeMapping.get("dirXML-Driver");
            	if ((null != dirXmlDriver) && !"".equals(dirXmlDriver.trim())) {
            		strDirXmlDriver=dirXmlDriver;	
            	}
            }
            // If not yet set use default
            if (strCN.equals("")) {
            	strCN= "cN";
            }
            if (strObjectClass.equals("")) {
            	strObjectClass="objectClass";
            }
            if (strDirXmlDriver.equals("")) {
            	strDirXmlDriver= "dirXML-Driver";
            }

            attributes.setString(new String[] { strCN });

            // Same shape as the driver query but matches 'DirXML-Entitlement'; with the defaults
            // this reads "cN !='' AND objectClass ='DirXML-Entitlement'".
            String finalExpression = strCN+" !='' AND "+strObjectClass+" ='DirXML-Entitlement'";

            
            // Pull the initial map back from the server
            map = vdxStub.query(strDirXmlDriver, attributes, finalExpression);
            // The query returns entitlements for every driver; narrowing to one driver happens
            // below, on the client.
            entryArray = map.getEntries();
            entries = entryArray.getEntry();
            if (entries != null) {
                for (int i = 0; i < entries.length; i++) {
                                        
                    String dnKey = entries[i].getKey();
                    // An entitlement is kept when its key ends with driverId. E.g. key
                    // "cn=Admins,cn=ADDriver,o=sys" matches driverId "cn=ADDriver,o=sys". This is
                    // a plain string suffix test.
                    if (dnKey.endsWith(driverId)) {
                      
                        attributeArray = entries[i].getValues();
                        attributeData = attributeArray.getAttribute();

                        for (int y = 0; y < attributeData.length; y++) {
                            if (attributeData[y] != null) {
                                // The entitlement's first name string becomes the map key, and its
                                // entry key becomes the value.
                                entitlementMap.put(attributeData[y].getStrings().getString()[0],dnKey);
                            }
                        }
                    }
                }
            }

        } catch (Exception ex) {

            // Any failure, including a missing "3.0" mapping cast or a web service error, reaches
            // the caller unchanged.
            throw ex;
        }

        return entitlementMap;
    }
}
