package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoParameterList;
import com.sap.conn.jco.JCoTable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

@SuppressWarnings({ "rawtypes" })
public class SAPInternalConnector extends AbstractConnector {

    /** Language used when reading descriptions; 'E' is used when empty **/

    public static String _descriptionLanguage = null;

    /**
	 *
	 * This method is responsible to populate the single CUA role attribute
	 * values based on schema attribute names
	 *
	 *
	 * CUA role class will only contain one entity which is only standard
	 * SAP role
	 *
	 * @param  destination      SAP JCoDestination object
	 * @param  id               single CUA role ID which needs to be in the
	 *                          below format
	 *                          system_name\role_sap_id\role_type (X for
	 *                          composite)
	 * @param  attrs            object to hold schema attribute name and value
	 *                          pair
	 * @param  attrNames        attribute names provied in the application
	 *                          schema of the application configuration
	 * @return                  ret Attributes
	 * @throws ConnectorException If the SAP table query fails.
	 */

	public Attributes<String, Object> populateCUARoleObject(
			JCoDestination destination, String id,
			Attributes<String, Object> attrs, List<String> attrNames)
			throws ConnectorException {

		String cuaSystemName = null;
		String role = null;
		String desc = null;
        String roleType = "Single";

		List<String> tokens = splitIdIntoTokens(id);
		int tokenSize = 0;

		// A role id needs at least a system and a role token. With fewer, both stay null and only
		// the defaults below apply. The size is captured inside the condition so the three-token
		// check can reuse it.
		if (!Util.isEmpty(tokens) && (tokenSize = tokens.size()) > 1) {
			cuaSystemName = tokens.get(0);
			role = tokens.get(1);

			if (tokenSize == 3) {
				roleType = tokens.get(2);

				// Only a third token of "X" (after trim) becomes "Composite". Any other third
				// token is kept verbatim as the type, and a missing one leaves "Single".
				if (roleType.trim().equals("X")) {
					roleType = "Composite";
				}

			}
		}

		// CUA role system subsystem
		if (attrNames.contains("Subsystem") && Util.isNotNullOrEmpty(cuaSystemName)) {
			// Name and Type are written only inside this block, so they appear only when Subsystem
			// is also requested and a system name is present.
			attrs.put("Subsystem", cuaSystemName.trim());

			// CUA role name
			if (attrNames.contains("Name") && Util.isNotNullOrEmpty(role)) {
				// The name joins system and role with a backslash, e.g. "SYS" and "ROLE" give
				// "SYS\ROLE".
				attrs.put("Name", cuaSystemName.trim() + "\\" + role.trim());

			}
			// CUA role type
			if (attrNames.contains("Type") && Util.isNotNullOrEmpty(role)) {
				attrs.put("Type", roleType);
			}
		}

		// CUA role description
		if (attrNames.contains("Description") && Util.isNotNullOrEmpty(role) && Util.isNotNullOrEmpty(cuaSystemName)) {
			ArrayList<String> conditions = new ArrayList<String>();
			new HashSet<String>();
			// Values are quote-escaped before going into the Open SQL literal, e.g. O'NEIL becomes
			// 'O''NEIL'.
			conditions.add("AGR_NAME = '" + escapeLiteral(role.trim()) + "'");
			conditions.add("SUBSYSTEM = '" + escapeLiteral(cuaSystemName.trim()) + "'");

			// _descriptionLanguage is static, so one value applies to every connector instance.
			// Null or empty falls back to 'E'.
			if (Util.isNotNullOrEmpty(_descriptionLanguage)) {
				conditions.add("LANGU = '" + escapeLiteral(_descriptionLanguage) + "'");
			} else {
				conditions.add("LANGU = 'E'");
			}

			List<String> fields = new ArrayList<String>();
			fields.add("TEXT");

			String delimiter = "\\";
			String resultName = "DATA";
			List<String> result = this.querySAPTable(destination,
					"USRSYSACTT", conditions, fields, resultName, delimiter);

			if (!Util.isEmpty(result)) {
				// Only the first returned row is used as the description.
				desc = result.get(0);

				if (Util.isNotNullOrEmpty(desc)) {
					attrs.put("Description", desc.trim());
				}

			}
		}

		return attrs;

	}

	/**
	 *
	 * This method is responsible to populate the CUA profile attribute values
	 * based on schema attribute names
	 *
	 * CUA Profile class will only contain one entity which is only standard
	 * SAP profile
	 *
	 * @param  destination      SAP JCoDestination object
	 * @param  id               single CUA profile ID which needs to be in the
	 *                           below format
	 *                          system_name\profile_name\profile_type
	 * @param  attrs            object to hold schema attribute name and value
	 *                          pair
	 * @param  attrNames        attribute names provied in the applcaition
	 *                          schema of the application configuration
	 *
	 * @return                  ret Attributes   
	 */

	public Attributes<String, Object> populateCUAProfileObject(
			JCoDestination destination, String id,
			Attributes<String, Object> attrs, List<String> attrNames)
			throws ConnectorException {

		String[] idParts = null;
		idParts = id.split("\\\\");
		String cuaSystemName = null;
		String profile = null;
		String type = null;
        List<String> tokens = splitIdIntoTokens(id);

		// A profile id needs all three tokens. With two, system, profile and type all stay null,
		// and no Subsystem, Name or Type is set.
		if (!Util.isEmpty(tokens) && tokens.size() > 2) {
			cuaSystemName = tokens.get(0);
			profile = tokens.get(1);
			type = tokens.get(2);

		}

		// CUA profile system
		if (attrNames.contains("Subsystem") && Util.isNotNullOrEmpty(cuaSystemName)) {
			attrs.put("Subsystem", cuaSystemName.trim());

			// cua profile name
			if (attrNames.contains("Name") && Util.isNotNullOrEmpty(profile)) {
				String prof = cuaSystemName.trim() + "\\"
						+ profile.trim();
				attrs.put("Name", prof);
				// ID is stored with the same "SYS\PROFILE" value as Name.
				attrs.put("ID", prof);
			}
		}

		// cua profile type
		if (attrNames.contains("Type") && Util.isNotNullOrEmpty(type)) {
			type = type.trim();
			String profileType = null;

			// S, C and G are matched case-insensitively. Any other code is passed through
			// unchanged as the type.
			if (type.equalsIgnoreCase("S")) {
				profileType = "Single";
			} else if (type.equalsIgnoreCase("C")) {
				profileType = "Composite";
			} else if (type.equalsIgnoreCase("G")) {
				profileType = "Generated";
			} else {
				profileType = type;
			}

			if (Util.isNotNullOrEmpty(profileType)) {
				attrs.put("Type", profileType);
			}
		}

		// cua profile description
		if (attrNames.contains("Description")) {
			List<String> conditions = new ArrayList<String>();
			List<String> fields = new ArrayList<String>();

			
			// PROFN and LANGU go into a single condition entry joined by AND.
			if(Util.isNotNullOrEmpty(_descriptionLanguage)) {
				conditions.add("PROFN = '" + escapeLiteral(profile)
						+ "' AND LANGU = '"
						+ escapeLiteral(_descriptionLanguage) + "'");
			}
			else {
				conditions.add("PROFN = '" + escapeLiteral(profile)
						+ "' AND LANGU = 'E'");
			}
			fields.add("PTEXT");
			String resultName = "DATA";
			List<String> resultData = querySAPTable(destination, "USRSYSPRFT",
					conditions, fields, resultName, "#");

			if (!Util.isEmpty(resultData)) {
				String description = resultData.get(0);
				// The description is stored as returned, without trimming.
				attrs.put("Description", description);
			}
		}

		return attrs;
	}
	
	 // Splits an id on single backslashes and keeps at most the first three tokens; anything after
	 // the third is dropped. For example "SYS\ROLE\X" gives [SYS, ROLE, X] and "SYS\ROLE" gives
	 // [SYS, ROLE].
	 private List<String> splitIdIntoTokens(String str) {
		    List<String> tokens = new ArrayList<String>();
		    // The regex "\\\\" matches one literal backslash. String.split drops trailing empty
		    // strings, so "SYS\ROLE\" yields only two tokens.
		    String[] tokenArray = str.split("\\\\");
		    int tokenArraySize = tokenArray.length;
		    for (int i = 0; i < tokenArraySize; i++) {
		    	if(i==0)
		    	tokens.add(0,tokenArray[0]);
		    	if(i==1)
		    	tokens.add(1,tokenArray[1]);
		    	if(i==2)
		    	tokens.add(2,tokenArray[2]);
		  
		    }
		    return tokens;

	  }

	/**
	 * Doubles single quotes so that a value can be placed inside a quoted
	 * literal of an Open SQL condition.
	 */
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}


	/**
	 *
	 * This method is responsible to retrieve the associated profiles with the
	 * role object and returns the list of profiles
	 *
	 *
	 *
	 * @param  destination              SAP JCoDestination object
	 * @param  id                       SAP role id
	 *
	 * @return                          List<String>
	 * @throws ConnectorException If the SAP table query fails.
	 */

	public List<String> getProfilesOfRoles(JCoDestination destination, String id)
	throws ConnectorException {

		List<String> conditions = new ArrayList<String>();
		conditions.add("AGR_NAME = '" + escapeLiteral(id)
				+ "'");
		List<String> fields = new ArrayList<String>();
		String resultName = "DATA";
		fields.add("PROFILE");

		String delimiter = ",";
		List<String> profileList = querySAPTable(destination, "AGR_PROF",
				conditions, fields, resultName, delimiter);

		return profileList;

	}

	/**
	 *
	 * This method is responsible to populate the profile attribute values based
	 * on schema attribute names
	 *
	 * Profile class may contain one entity which is single type profile or more
	 * than one which is composite type profile
	 *
	 * @param  destination      SAP JCoDestination object
	 * @param  id               SAP profile name, prefixed with "SINGLE#" for
	 *                          a single profile
	 * @param  attrs            object to hold schema attribute name and value
	 *                          pair
	 * @param  attrNames        attribute names provied in the applcaition
	 *                          schema of the application configuration
	 *
	 * @return                  Attributes  
	 */


	public Attributes<String, Object> populateProfileObject(
			JCoDestination destination, String id,
			Attributes<String, Object> attrs, List<String> attrNames)
			throws ConnectorException {

		List<String> conditions = new ArrayList<String>();
		List<String> fields = new ArrayList<String>();

		boolean isSingleProfile = false;

		// The "SINGLE#" marker selects the Single type. substring(7) removes its seven characters,
		// e.g. "SINGLE#P1" becomes "P1".
		int pos = id.indexOf("SINGLE#");
		if (pos != -1) {
			id = id.substring(7);
			isSingleProfile = true;
		}

		// query where condition
		conditions.add("PROFN = '" + escapeLiteral(id) + "'");

		if (attrNames.contains("Name")) {
			attrs.put("Name", id);
		}

		if (attrNames.contains("Type")) {
			if (isSingleProfile) {
				attrs.put("Type", "Single");

			} else {
				attrs.put("Type", "Composite");

				if (attrNames.contains("Child Profiles")) {
					// fields is reused across queries, so it must be emptied before each new
					// column list.
					fields.clear();

					fields.add("SUBPROF");
					List<String> childProfilesList = querySAPTable(destination,
							"UST10C", conditions, fields, "DATA", "#");

					List<String> childProfiles = new ArrayList<String>();

					if (!Util.isEmpty(childProfilesList)) {

						for (String prof : childProfilesList) {

							List<String> condition = new ArrayList<String>();
							List<String> field = new ArrayList<String>();

							String descr = null;

							field.add("PTEXT");
							condition.add("PROFN = '" + escapeLiteral(prof) + "'");
							// Child profile texts are always read in 'E', regardless of
							// _descriptionLanguage.
							condition.add("LANGU = 'E'");
							List<String> descList = querySAPTable(destination,
									"USR11", condition, field, "DATA", "#");
							if (!Util.isEmpty(descList)) {

								descr = descList.get(0);
								if (Util.isNotNullOrEmpty(descr)) {
									// Each child is shown as "NAME (text)" when a text exists,
									// otherwise as the bare name.
									childProfiles.add(prof + " (" + descr + ")");
								} else {
									childProfiles.add(prof);

								}

							} else {
								childProfiles.add(prof);

							}

						}

						// Child Profiles is set only when UST10C returned at least one row.
						attrs.put("Child Profiles", childProfiles);
					}
				}
			}
		}

		String description = null;

		// Description
		if (attrNames.contains("Description")) {
			fields.clear();

			fields.add("PTEXT");

			if(Util.isNotNullOrEmpty(_descriptionLanguage)){
				conditions.add("LANGU = '" + escapeLiteral(_descriptionLanguage)
						+ "'");
			}
			else
			{
				conditions.add("LANGU = 'E'");
			}

			List<String> descList = querySAPTable(destination, "USR11",
					conditions, fields, "DATA", "#");
			if (!Util.isEmpty(descList)) {
				description = descList.get(0);
			}

			// Description is put even when no row was found, so the key may hold null.
			attrs.put("Description", description);
		}

		// The description appended here comes from the block above, so ID gains " (text)" only
		// when Description is also requested. For example "P1" with text "Admin" gives "P1
		// (Admin)".
		if (attrNames.contains("ID")) {
			String profileName = id;

			if (Util.isNotNullOrEmpty(description)) {
				profileName = id + " (" + description + ")";
			}

			attrs.put("ID", profileName);
		}

		return attrs;
	}

	/**
	 *
	 * Build the resource object, running the configured build map rule first.
	 *
	 * @param  destination  JCoDestination
	 * @param  schema       Schema
	 * @param  attrs        Attributes
	 * @param  state        Map<String,Object>
	 * @return             	The Final ResourceObject builed with the Application BuildMap  
	 */
	@SuppressWarnings("unchecked")
	public ResourceObject buildResourceObject(JCoDestination destination,
			Schema schema, Attributes<String, Object> attrs,
			Map<String, Object> state) throws ConnectorException {
		Map<String, Object> map = null;

		String buildRule = getStringAttribute("buildMapRule");
		if (Util.isNotNullOrEmpty(buildRule)) {
			Map<String, Object> ruleContext = new HashMap<String, Object>();
			ruleContext.put("application", getApplication());
			ruleContext.put("connector", this);
			ruleContext.put("destination", destination);
			ruleContext.put("schema", schema);
			ruleContext.put("object", attrs);
			ruleContext.put("state", state);
			Object ruleResult;
			try {
				ruleResult = runRule(buildRule, ruleContext);
				// A Map returned by the rule replaces the attributes entirely. Any other result,
				// including null, leaves the original attributes in place.
				if (ruleResult != null && ruleResult instanceof Map<?, ?>) {
					map = (Map<String, Object>) ruleResult;
					attrs = new Attributes<String, Object>(map);
				}
			} catch (GeneralException e) {
				// Rule failures are rethrown as ConnectorException so callers handle one exception
				// type.
				throw new ConnectorException(e);
			}
		}

		return defaultTransformObject(schema, attrs);
	}
	
	
	/**
	 *
	 * This method is responsible for identifying the role type.
	 * 
	 * @param  destination		JCoDestination object
	 * @param  id				String id
	 * 
	 * @return					"Composite" or "Single"    
	 */
    private String getRoleType(JCoDestination destination, String id) throws ConnectorException {
        String roleType = "Single";   
        List<String> fields = new ArrayList<String>();
        fields.add("AGR_NAME");
        List<String> conditions = new ArrayList<String>();
        conditions.add("AGR_NAME = '" + escapeLiteral(id) + "'");
        // A role counts as composite when AGR_FLAGS has a COLL_AGR flag set to 'X' for it. Any
        // matching row is enough.
        conditions.add("FLAG_TYPE = 'COLL_AGR'");
        conditions.add("FLAG_VALUE = 'X'");
        List<String> names = this.querySAPTable(destination, "AGR_FLAGS", conditions, fields, "DATA");
        
        if (Util.size(names) > 0) {
        	roleType = "Composite";
        }

        return roleType;
    }

    /**
	 *
	 * This method is responsible to retrieve the Description and the Long
	 * Description from the SAP Role.
	 *
	 *
	 * @param  String id
	 * @param  Attributes attrs 
	 * @param  List attrNames 
	 *
	 * @throws ConnectorException If loading or executing the function fails.
	 */
	
    @SuppressWarnings("unchecked")
	private void getDescriptionData(JCoDestination destination, String id, Attributes<String, Object> attrs, List<String> attrNames) throws ConnectorException {
        //Get the Description & Long Description
        JCoFunction functionRfcReadTable = getFunction(destination, "RFC_READ_TABLE");

        functionRfcReadTable.getImportParameterList().setValue("QUERY_TABLE", "AGR_TEXTS");
        functionRfcReadTable.getImportParameterList().setValue("DELIMITER", "#");
      
        //Building the RFC_READ_TABLE Function
        JCoTable fieldsTable = functionRfcReadTable.getTableParameterList().getTable("FIELDS");
        
        fieldsTable.appendRow();
        fieldsTable.setValue("FIELDNAME", "TEXT");
        JCoTable optionsTable = functionRfcReadTable.getTableParameterList().getTable("OPTIONS");
        optionsTable.appendRow();
        optionsTable.setValue("TEXT", "AGR_NAME = '" + escapeLiteral(id) + "'");
        // RFC_READ_TABLE joins OPTIONS rows into one WHERE clause, so the second row must start
        // with " AND".
        optionsTable.appendRow();
    	if(Util.isNotNullOrEmpty(_descriptionLanguage)) {
            optionsTable.setValue("TEXT", " AND SPRAS = '" + escapeLiteral(_descriptionLanguage) + "'");
    	} else {
            optionsTable.setValue("TEXT", " AND SPRAS = 'E'");
    	}

        try {
			functionRfcReadTable.execute(destination);
		} catch (JCoException e) {
            throw new ConnectorException(e);
		}       
        
		List<String> lines = new ArrayList<String>();
        
        //Taking the Results
        JCoTable dataTable = functionRfcReadTable.getTableParameterList().getTable("DATA");
        int rows = dataTable.getNumRows();

        for (int i = 0 ; i < rows ; i++){
            dataTable.setRow(i);
            // Each DATA row carries its whole record in the WA column.
            String val = dataTable.getString("WA");
            lines.add(val);            
        }
        
        if (!Util.isEmpty(lines)) {                
            
    		if (attrNames.contains("Description") && lines.size() > 0 ) {

    	         // The first text line is the short description.
    	         String description = lines.get(0);              
                 attrs.put("Description", description);        	
        		
        	}
            // the lines after the first one form the long description
            if (attrNames.contains("Long Description") && Util.size(lines) > 1){
                int linesSize = lines.size();
                String longDescription = "";
                // The remaining lines are joined with a space after each, so the result keeps a
                // trailing space. For example lines [A, B, C] give "B C ".
                for (int index=1; index < linesSize;index ++) {
                        longDescription += lines.get(index) + " ";
                }
                if (Util.isNotNullOrEmpty(longDescription)) {
                        attrs.put("Long Description", longDescription);
                }
            }
        }
    }

    /**
     * 
     * Get the generated profile of a role 
     * 
     * @param  destination		JCoDestination object
     * @param  id				String id
     * 
     * @return String
     * @throws ConnectorException If the SAP table query fails.				
	 */		
    private String getGeneratedProfile(JCoDestination destination, String id) throws ConnectorException {
        List<String> conditions = new ArrayList<String>();
        conditions.add("AGR_NAME = '" + escapeLiteral(id) + "'");

        List<String> fields = new ArrayList<String>();
        fields.add("PROFILE");
        
    	List<String> lines = this.querySAPTable(destination, "AGR_PROF", conditions, fields, "DATA", null);

        String generatedProfile = null;
        
        if (!Util.isEmpty(lines)) {
        	// Only the first AGR_PROF row is taken as the generated profile.
        	generatedProfile = lines.get(0);
            
        } 
        
        return generatedProfile;
    }
    
    /**
	 *
	 * This method is responsible for filter direct assigned tcodes with child tcodes.
	 * 
	 * @param  List<String> direct child	Direct and Child Assign Tcodes. 
	 * 
	 * @return  List<String>
	 */
	private List<String> filterDirectAssignedCodes(List<String> direct, List<String> child) {
			
	    // When either list is empty, the child list itself is returned rather than a copy.
	    List<String> filtered = child;
	    
	    if (!Util.isEmpty(direct) && !Util.isEmpty(child)) {
	   		filtered = new ArrayList<String>();
	    	for (String tcode : child) {
	    		// Child tcodes absent from the direct list are kept in their original order,
	    		// duplicates included.
	    		if (!direct.contains(tcode)) {
	    			filtered.add(tcode);
	    		}
	    	}
	    }
	    
	    return filtered;
	}
    
	private boolean isCompositeRole(Attributes<String,Object> obj) {
		// A null or missing Type compares unequal and yields false.
		if("Composite".equals(obj.getString("Type")))
			return true;
		else 
			return false;
	}

	/**
	 * Get the child roles from a SAP role.
	 * 
	 * @param destination  JCODestination object
	 * @param id    		roleID (In SAP technical ID)
	 * 
	 * @return List<String>, or null when there are no child roles
	 * @throws ConnectorException If loading or executing the function fails.
	 */
	protected List<String> getChildRoles(JCoDestination destination, String id) throws ConnectorException {

		List<String> children = null;

		try {
			JCoFunction getChildrenRoles = null;
			getChildrenRoles = getFunction(destination, "COLL_ACTGROUPS_GET_ACTGROUPS");
			getChildrenRoles.getImportParameterList().setValue("ACTIVITY_GROUP", id);
			// A blank flag value means false in ABAP, so role texts are not requested.
			getChildrenRoles.getImportParameterList().setValue("READ_TEXTS", " ");
		
			getChildrenRoles.execute(destination);
			checkForExceptions(getChildrenRoles);
		
			children = getColumnValues(getChildrenRoles, "ACTIVITY_GROUPS_ATTR", "CHILD_AGR");
		} catch (JCoException e) {
			throw new ConnectorException(e);
		}

		// An empty child list is reported as null, not as an empty list.
		return !Util.isEmpty(children)? children : null;
	}

	/**
	 * Get the TCODEs of a role.
	 * 
	 * @param  destination  JCODestination object
	 * @param  id  String
	 * 
	 * @return  List<String>, or null when there are no tcodes
     * @throws ConnectorException If loading or executing the function fails.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected List<String> getTcodes(JCoDestination destination, String id)
			throws ConnectorException {
		JCoFunction function = null;
		function = getFunction(destination, "MENU_AGR_TREE_READ_HIERARCHY");
		
		//Import Parameters
		function.getImportParameterList().setValue("ACTIVITY_GROUP", id);
		
		//Getting just the data from TCodes
		JCoParameterList exportParameters = function.getTableParameterList();
		
		// Deactivating these tables tells JCo not to transfer them, so only TCODES is exchanged.
		if(exportParameters!=null){
			exportParameters.setActive("URLS", false);
			exportParameters.setActive("TEXTS", false);
			exportParameters.setActive("ADD_DETAILS", false);
			exportParameters.setActive("NODES", false);
		}
		
		executeFunction(destination,function );

		List<String> tcodes = getColumnValues(function, "TCODES", "TCODE");

		// No tcodes is reported as null.
		return !Util.isEmpty(tcodes)? tcodes : null;
	}
	
	/**
	 * Get the tcodes of a role from the AGR_TCODES table.
	 * @param  destination  JCODestination
	 * @param  id  String
	 * 
	 * @return  List<String>, or null when there are no tcodes
	 * @throws ConnectorException If there are errors with the query. (Column not found, table not found, etc.).
	 */
	protected List<String> getTcodesFromTable(JCoDestination destination, String id) throws ConnectorException {
		List<String> cols = new ArrayList<String>();

		cols.add("TCODE");
		ArrayList<String> conditions = new ArrayList<String>();
		conditions.add("AGR_NAME = '" + escapeLiteral(id) + "'");

		// A null delimiter is passed, so the column values come back without a separator.
		List<String> tcodes =  querySAPTable(destination, "AGR_TCODES", conditions, cols, "DATA", null);
		return !Util.isEmpty(tcodes) ? tcodes : null;
	}

	/**
	 * Get a language defined within the application.
	 * 
	 * @return String with a language.
	 */
	protected String getLanguage() {
		String lang = getStringAttribute("clientLanguage");
		if (Util.isNullOrEmpty(lang)) {
			// When clientLanguage is unset, the two-letter default "EN" is returned. The table
			// queries above use the one-letter 'E' instead.
			lang = "EN";
		}
		return lang;
	}

}
