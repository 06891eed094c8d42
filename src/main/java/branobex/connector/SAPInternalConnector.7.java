package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.tools.Util;

public class SAPInternalConnector extends AbstractConnector {

    private static Log log = LogFactory.getLog(SAPInternalConnector.class);
    public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = SAPConnector.ATTRIBUTE_MAPPER;
    private HashMap<String, String> _licenseMap;

   
    /**
     * Returns string for values with escaped character, i.e. ' is returned as ''
     */
    public static String escapeSpecialCharactor(String name) {
        String nameModified = null;
        if(name.indexOf("'") > -1) {
            nameModified = name.replace("'", "''");
            return nameModified;
        }
        return name;
    }

    /**
     * Return map of license data for specific user
     * 1. On a CUA system from the UCLASSSYS table, with the receiving system name as prefix
     * 2. Directly from the UCLASS structure for a standalone system
     * @param destination
     * @param identity
     * @param _isCUASystem
     * @param getDetail
     * @return
     * @throws ConnectorException
     */
    private Attributes<String, Object> getLicenseDataOfUser(JCoDestination destination, String identity,
                                                            boolean _isCUASystem, JCoFunction getDetail)
                                                                          
                                                                   throws ConnectorException {
        Attributes<String, Object> licenseAttrs = new Attributes<String, Object>();
        List<String> license = new ArrayList<String>();
        String licenseType = null;
        String systemName = null;
        if (_isCUASystem) {
            if (log.isDebugEnabled()) {
                log.debug("Fetching the license data from CUA system for user " + identity);
            }
            // On a CUA system each row of UCLASSSYS is one receiving system. A value reads
            // "RCVSYSTEM\description", so the same license type on two systems gives two distinct
            // entries.
            JCoTable ucalsssysTable = getDetail.getTableParameterList().getTable("UCLASSSYS");
            if (ucalsssysTable != null) {
                int rows = ucalsssysTable.getNumRows();
                for (int licenseRow = 0; licenseRow < rows; licenseRow++) {
                    ucalsssysTable.setRow(licenseRow);
                    systemName = ucalsssysTable.getString("RCVSYSTEM");
                    licenseType = ucalsssysTable.getString("LIC_TYPE");
                    // Only license types already present in _licenseMap are reported; unknown
                    // types are dropped without a log entry. The map has to be filled, for example
                    // by getLicenseDescription, before this runs.
                    if (_licenseMap.containsKey(licenseType)) {
                        license.add(systemName + "\\" + _licenseMap.get(licenseType));
                    }
                }
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("Fetching the license data from NON-CUA system for user " + identity);
            }
            JCoStructure ucalssStructure = getDetail.getExportParameterList().getStructure("UCLASS");
            Attributes<String, Object> uclassAttrs = buildAttributesFromStructure(ucalssStructure);
            if (!Util.isEmpty(uclassAttrs)) {
                // buildAttributesFromStructure keys its map by display name, so LIC_TYPE must be
                // looked up through the mapper too.
                licenseType = uclassAttrs.getString(ATTRIBUTE_MAPPER.getDisplayName("LIC_TYPE"));
                if (_licenseMap.containsKey(licenseType)) {
                    license.add(_licenseMap.get(licenseType));
                }
            }
        }
        // A single license is stored as a plain String and several as a List, so readers must
        // handle both shapes. With no license the attribute is left out entirely.
        if (!license.isEmpty()) {
            licenseAttrs.put(ATTRIBUTE_MAPPER.getDisplayName("Contractual User Type ID"),
                             (license.size() == 1) ? license.get(0) : license);
        }
        if (log.isDebugEnabled()) {
            log.debug("Attribute [Contractual User Type ID] USER[" + identity + "] License[" + license + "].");
        }
        return licenseAttrs;
    }

    /**
     * Gets license description from TUTYP table for various license ids.
     * Two columns from TUTYP table determines license description based on following priority:
     * First prioritiy - UTYPLONGTEXT (Column name in TUTYP)
     * Second prioritiy - UTYPTEXT (Column name in TUTYP)
     * Third prioritiy - USERTYP(Column name in TUTYP)
     * @param destination
     * @param licenseTypes
     * @throws ConnectorException
     */
    private void getLicenseDescription(JCoDestination destination, List<String> licenseTypes)
                                                                                             throws ConnectorException {
        List<String> conditions = new ArrayList<String>();
        List<String> fields = new ArrayList<String>(1);
        if (!Util.isEmpty(licenseTypes)) {
            for (String licenseType : licenseTypes) {
                // Each license type becomes its own condition line for querySAPTable.
                conditions.add("USERTYP IN ('" + licenseType + "')");
            }
        }
        conditions.add("LANGU = '" + getLanguage() + "'");
        fields.add("USERTYP");
        fields.add("UTYPLONGTEXT");
        fields.add("UTYPTEXT");
        // Each returned row joins the fields in the order USERTYP, UTYPLONGTEXT, UTYPTEXT with
        // "#". The index checks below depend on that order.
        List<String> names = querySAPTable(destination, "TUTYP", conditions, fields, "DATA", "#");
        if (!Util.isEmpty(names)) {
            for (String name : names) {
                // Rows without a separator carry no description and are skipped.
                if (name.contains("#")) {
                    // String.split drops trailing empty strings. "A##Basic" gives [A, "", Basic]
                    // and uses Basic, while a row with both texts empty ends up mapping the type
                    // to itself.
                    String[] licenseInfo = name.split("#");
                    String licenceType = null;
                    String licLongDescription = null;
                    String licDescription = null;
                    if (!Util.isEmpty(licenseInfo)) {
                        int currentArray = 0;
                        for (String currentLicenseInfo : licenseInfo) {
                            if (currentArray == 0) {
                                licenceType = currentLicenseInfo;
                            }
                            if (currentArray == 1) {
                                licLongDescription = currentLicenseInfo;
                            }
                            if (currentArray == 2) {
                                licDescription = currentLicenseInfo;
                            }
                            currentArray++;
                        }
                        if (!Util.isEmpty(licLongDescription)) {
                            // A later row for the same type overwrites an earlier one.
                            _licenseMap.put(licenceType, licLongDescription.trim());
                        } else if (!Util.isEmpty(licDescription)) {
                            _licenseMap.put(licenceType, licDescription.trim());
                        } else {
                            _licenseMap.put(licenceType, licenceType);
                        }
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("LicenseMap :" + _licenseMap);
        }
    }
  
   
    
  /**
   * Builds Map of attributes (une) with their mapped display-value from SAPConnector for a given RFC JCoStructure
   *
   * @param data JCoStructure of the row(record) to consider
   *                 
   * @return built Map
   */
  public Attributes<String, Object> buildAttributesFromStructure(JCoStructure data) {
      Attributes<String, Object> map = new Attributes<String, Object>();
      if (data != null) {
          JCoRecordFieldIterator fields = data.getRecordFieldIterator();
          map = buildAttributesFromFieldIterator(fields);
      }
      return map;
  }

  /**
   * Builds Map of attributes (une) with their mapped display-value for a given RFC JCoTable
   *
   * @param table  JCoTable to iterate over, the first row of the table is considered
   *
   * @return built Map
   */
  public Attributes<String, Object> buildAttributesFromTable(JCoTable table) throws ConnectorException {
    Attributes<String, Object> map = new Attributes<String, Object>();
    // Only the first row is read. The cursor is moved there so the field values read through the
    // iterator come from row 0.
    if (table != null && !table.isEmpty()) {
      JCoRecordFieldIterator fields = table.getRecordFieldIterator();
      table.firstRow();
      map.putAll(buildAttributesFromFieldIterator(fields));
          }
    return map;
      }

 /**
  * Builds a Map of attributes (une) with their mapped display-value from a JCoRecordFieldIterator
  *
  * @param fields   JCoRecordFieldIterator from JCoStructure or JCoTable
  * @return built Map
  */
  public Attributes<String, Object> buildAttributesFromFieldIterator(JCoRecordFieldIterator fields) {
    Attributes<String, Object> map = new Attributes<String, Object>();
    if (fields != null) {
      while (fields.hasNextField()) {
        JCoRecordField field = fields.nextRecordField();
        String name = field.getName();
      String type = field.getTypeAsString();
      String val = Util.getString(field.getString());
      if (log.isTraceEnabled()) {
        log.trace("Attribute [" + name + "] Type[" + type + "] val[" + val + "].");
      }

      // Only map fields that have a name and a value
      if (Util.isNotNullOrEmpty(name) && Util.isNotNullOrEmpty(val)) {
        String displayName = resolveDisplayName(name);
        if (Util.isNotNullOrEmpty(displayName)) {
          // Skip empty SAP dates
          if (val.compareTo("0000-00-00") != 0) {
            map.put(displayName, val);
          }
        } else if (log.isTraceEnabled()) {
          log.trace("Could not find mapping for [" + name + "]");
        }
                  }
                }
              }
    return map;
            }
  
  /**
   * Resolve the passed-in une to a display-value
   * @param name the un-mapped Sap name to resolve as a String
   * @return the mapped display name, or the passed-in name if no mapping exists
   */
  public String resolveDisplayName(String name) {
    // When the mapper has no entry, the raw SAP field name is used as the key.
    String displayName = ATTRIBUTE_MAPPER.getDisplayName(name);
    if (Util.isNullOrEmpty(displayName)) {
      displayName = name;
      if (log.isDebugEnabled()) {
        log.debug("Could not find mapping for [" + name + "]");
      }
    }
    return displayName;
    }
  
  /**
   * Fills an RFC JCoStructure's values from the AttributeRequests.
   *
   * @param data
   * @param attrIterator
   *            The iterator of AttributeRequests to be served up
   *
   */
  public void buildStructureFromAttributes(JCoStructure data, ListIterator<ProvisioningPlan.AttributeRequest> attrIterator) {
    if (data != null) {
      JCoRecordFieldIterator fieldIterator = data.getRecordFieldIterator();
      if (null != fieldIterator) {
        // Fields are keyed by display name so that attribute requests, which use display names,
        // find their field. If two fields resolve to the same name, the later field wins.
        HashMap<String, JCoRecordField> map = new HashMap<String, JCoRecordField>();

        while (fieldIterator.hasNextField()) {
          JCoRecordField field = fieldIterator.nextRecordField();
          String dispName = resolveDisplayName(field.getName());
          if (Util.isNotNullOrEmpty(dispName)) {
            map.put(dispName, field);
          } else {
            map.put(field.getName(), field);
          }
        }
        // With no attribute iterator the structure is left unchanged.
        if (null != attrIterator)
          buildStructureFromAttributeIterator(map, attrIterator);
      }
    }
  }

}
