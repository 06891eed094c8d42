package branobex.connector;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;
import branobex.tools.Util;

public class OracleEBSConnector extends JDBCConnector {
	private static Log log = LogFactory
			.getLog(OracleEBSConnector.class);

	private boolean _useResponsibilityWithApplication;
	/**
	 * Splits a combined responsibility id into its responsibility and application parts.
	 */
	private String _responsibilityApplicationSeparator;

	/**
	 * Static, so the flag is shared by every connector instance rather than held per instance.
	 */
	private static boolean _isRole = false;

	private int loggedInUserId;

	/**
	 * _currObjType picks the branch taken in modify.
	 */
	enum ObjectType {
		UNKNOWN, ACCOUNT, RESPONSIBILITY, ROLE;
	}

	enum OraApplType {
		ORA_APPL_KEY,
		ORA_APPL_NAME,
		ORA_APPL_ID,
		ORA_APPL_DG,
		ORA_APPL_DGAPPL,
		ORA_APPL_DGAPPL_NAME,
		ORA_APPL_MENU_NAME,
		ORA_APPL_MENU_ID,
		ORA_APPL_WEBH,
		ORA_APPL_WEBA,
		ORA_APPL_RG,
		ORA_APPL_RG_NAME,
		ORA_APPL_RGAPPL,
		ORA_APPL_RGAPPL_NAME,
		ORA_APPL_RESP_ID
	}

	private ObjectType _currObjType = ObjectType.UNKNOWN;
	/**
	 * _displayDateformatter reads incoming dates and _dateformatter writes the converted form.
	 */
	private SimpleDateFormat _dateformatter, _displayDateformatter;

	public void modify(Connection connection,
			ProvisioningPlan.AbstractRequest objectReq, Schema schema) throws ConnectorException,
			ObjectNotFoundException, SQLException {
		// modify always passes false, so both setters take their update path from here.
		boolean isAdd = false;
		// Every type other than ACCOUNT, UNKNOWN included, is handled as a responsibility.
		if (_currObjType == ObjectType.ACCOUNT) {
			setUserAttributes(connection, objectReq, isAdd, schema);
		} else {
			setGroupAttributes(connection, objectReq, isAdd, schema);
		}
	}

	/**
	 * Parses with the display format and re-formats with _dateformatter. A parse failure is
	 * wrapped as ConnectorException.
	 */
	private String checkDateFormat(String srcDate)
			throws ConnectorException {
		String destDate = null;
		try {
			java.util.Date date = _displayDateformatter.parse(srcDate);
			destDate = _dateformatter.format(date);
			if (log.isDebugEnabled())
				log.debug("Converted src date " + srcDate + " to dest date "
						+ destDate);
			return destDate;
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	
	}

	/**
	 * This method sets the value for attributes that have to be added/removed/updated for an object of type user
	 */
	@SuppressWarnings("unchecked")
	private void setUserAttributes(Connection connection,
			ProvisioningPlan.AbstractRequest objectReq, boolean isAdd, Schema schema)
			throws ConnectorException, SQLException {
		try {
			String nativeIdentity = objectReq.getNativeIdentity();
			// Every later call uses the upper-cased identity.
			nativeIdentity = nativeIdentity.toUpperCase();
	
			// With no connection passed in, one is opened from the schema.
			if (connection == null)
				connection = getConnection(schema, null);
	
			List<ProvisioningPlan.AttributeRequest> provisioning_list = objectReq
					.getAttributeRequests();
			String objAttrName = null;
			Object objAttrValue = null;
			ProvisioningPlan.AttributeRequest provElements = null;
			ProvisioningPlan.Operation op = null;
			String opName = null;
			String startDate = null;
			String endDate = null;
			Map<String, String> attrMap = new HashMap<String, String>();
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_roles = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>>();
			HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>> hMap_responsibilities = new HashMap<String, HashMap<ProvisioningPlan.AttributeRequest, Object>>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleAddList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleSetList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_roleRemoveList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_respAddList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_respSetList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			HashMap<ProvisioningPlan.AttributeRequest, Object> hMap_respRemoveList = new HashMap<ProvisioningPlan.AttributeRequest, Object>();
			ProvisioningPlan.AttributeRequest partyIDRequest = null;
			if (provisioning_list != null) {
				ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = provisioning_list
						.listIterator();
                boolean isPasswordChangeRequest = false;
				while (itrProvList.hasNext()) {
					provElements = itrProvList.next();
					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();

					// A "preExpire" argument of "true" on any request marks the change as
					// pre-expiring. It also makes attrMap non-empty, which forces the adjustUser
					// path.
					Object expire = provElements.get("preExpire");
					if(null!=expire && expire.toString().equals("true")){
						attrMap.put("PASSWORD_PRE_EXPIRY", "true");
					}
					
					op = provElements.getOp();
					opName = op.name();
					// The password value is kept out of the debug log.
					if (log.isDebugEnabled() && !objAttrName.equals("password"))
						log.debug("objAttrName:objAttrValue ==> "
								+ objAttrName + ":" + objAttrValue
								+ " operation " + opName);
					if ((op.equals(ProvisioningPlan.Operation.Add))
							|| (op.equals(ProvisioningPlan.Operation.Set))) {
						log.debug("opName " + opName);
						if (objAttrName.equalsIgnoreCase("password")) {
							attrMap.put("password", (String) objAttrValue);
	                        isPasswordChangeRequest = true;
						} else if (objAttrName.equalsIgnoreCase("START_DATE")) {
							startDate = getFormattedDate(objAttrValue);
							attrMap.put("START_DATE", startDate);
						} else if (objAttrName.equalsIgnoreCase("END_DATE")) {
							endDate = getFormattedDate(objAttrValue);
							attrMap.put("END_DATE", endDate);
						} else if (objAttrName.equalsIgnoreCase("DESCRIPTION")) {
							attrMap.put("DESCRIPTION", (String) objAttrValue);
						} else if (objAttrName.equalsIgnoreCase("EMAIL_ADDRESS")) {
							attrMap.put("EMAIL_ADDRESS", (String) objAttrValue);
						} else if (objAttrName.equalsIgnoreCase("FAX")) {
							attrMap.put("FAX", (String) objAttrValue);
						} else if (objAttrName.equalsIgnoreCase("SUPPLIER_ID")) {
							attrMap.put("SUPPLIER_ID", (String) objAttrValue);
						} else if (objAttrName.equalsIgnoreCase("PASSWORD_EXPR")) {
							attrMap.put("PASSWORD_EXPR", (String) objAttrValue);
						} else if (objAttrName
								.equalsIgnoreCase("PASSWORD_NO_OF_DAYS")) {
							attrMap.put("PASSWORD_NO_OF_DAYS",
									(String) objAttrValue);
						} else if (objAttrName
								.equalsIgnoreCase("PASSWORD_MODE")) {
							attrMap.put("PASSWORD_MODE",
									objAttrValue.toString());
						} else if (objAttrName.equalsIgnoreCase("EMPLOYEE_ID")) {
							// On create, when disableOldFNDAccounts is on, the employee's other
							// active records are disabled before the id is stored.
							if (isAdd && null != objAttrValue) {
								boolean disableOldFNDRecords = getBooleanAttribute("disableOldFNDAccounts");
								
								if(disableOldFNDRecords){
									List<String> activeUsersList = getOldFNDActiveRecords(connection, objAttrValue.toString());
									
									if(log.isDebugEnabled()) log.debug("Existing active records for employee id: "+objAttrValue.toString()+" are "+activeUsersList);
									if(disableUsers(connection, activeUsersList, true)){
										log.debug("Existing accounts are disabled successfully.");
									}
								}
							}
							attrMap.put("EMPLOYEE_ID", objAttrValue.toString());
						} else if (objAttrName.equalsIgnoreCase("person_party_id")) {
							partyIDRequest = provElements;
						}
					} 
					// Roles and responsibilities are checked outside the Add/Set test, so Remove
					// is honoured for them. For the scalar attributes above, Remove is ignored.
					if (objAttrName.equalsIgnoreCase("RESPONSIBILITIES")) {
						// Each request object is its own key, so two requests with the same
						// operation are both kept.
						if (opName.equals("Add"))
							hMap_respAddList.put(provElements, objAttrValue);
						else if (opName.equals("Set"))
							hMap_respSetList.put(provElements, objAttrValue);
						else if (opName.equals("Remove"))
							hMap_respRemoveList.put(provElements, objAttrValue);
	
					}
					if (objAttrName.equalsIgnoreCase("ROLES")) {
						if (opName.equals("Add"))
							hMap_roleAddList.put(provElements, objAttrValue);
						else if (opName.equals("Set"))
							hMap_roleSetList.put(provElements, objAttrValue);
						else if (opName.equals("Remove"))
							hMap_roleRemoveList.put(provElements, objAttrValue);
					}
				}
				// Only non-empty operation buckets are stored, so handleRoles never receives an
				// empty bucket. HashMap has no iteration order, so the order of these puts does
				// not set the processing order.
				if (!hMap_roleAddList.isEmpty())
					hMap_roles.put("Add", hMap_roleAddList);
				if (!hMap_roleRemoveList.isEmpty())
					hMap_roles.put("Remove", hMap_roleRemoveList);
				if (!hMap_roleSetList.isEmpty())
					hMap_roles.put("Set", hMap_roleSetList);
				if (!hMap_respAddList.isEmpty())
					hMap_responsibilities.put("Add", hMap_respAddList);
				if (!hMap_respRemoveList.isEmpty())
					hMap_responsibilities.put("Remove", hMap_respRemoveList);
				if (!hMap_respSetList.isEmpty())
					hMap_responsibilities.put("Set", hMap_respSetList);
	
				if (isAdd) {
					createUser(nativeIdentity, attrMap, hMap_roles, connection);
					if (!hMap_roles.isEmpty()) {
						// _isRole is set just before each handleRoles call. That call then sees
						// which of the two maps it was given. Roles are always handled before
						// responsibilities.
						_isRole = true;
						this.handleRoles(nativeIdentity, hMap_roles, connection);
					}
					if (!hMap_responsibilities.isEmpty()) {
						_isRole = false;
						this.handleRoles(nativeIdentity, hMap_responsibilities,
								connection);
					}
					if (null != partyIDRequest)
						setPersonPartyID(nativeIdentity, partyIDRequest,
								connection);
				} else {
					// An empty attrMap means the request held only role or responsibility changes,
					// so no user update is run. Any password Add or Set fills attrMap, so
					// isPasswordChangeRequest is always false in this branch.
					if (attrMap.isEmpty()) {
						initializeSession(connection,isPasswordChangeRequest);
						if (!hMap_roles.isEmpty()) {
							_isRole = true;
							this.handleRoles(nativeIdentity, hMap_roles,
									connection);
						}
						if (!hMap_responsibilities.isEmpty()) {
							_isRole = false;
							this.handleRoles(nativeIdentity,
									hMap_responsibilities, connection);
						}
	
					} else {

                        String pwd_expire = attrMap.get("PASSWORD_PRE_EXPIRY");

                        // Without the proxy feature, a pre-expired password change resets the logged-in user id.
                        if (!ifProxyFeatureEnabled() && isPasswordChangeRequest && null != pwd_expire && pwd_expire.equalsIgnoreCase("true")) {
                            loggedInUserId = -1;
                        }
                        adjustUser(nativeIdentity, attrMap, hMap_roles, connection, isPasswordChangeRequest);

						if (!hMap_roles.isEmpty()) {
							_isRole = true;
							this.handleRoles(nativeIdentity, hMap_roles,
									connection);
						}
						if (!hMap_responsibilities.isEmpty()) {
							_isRole = false;
							this.handleRoles(nativeIdentity,
									hMap_responsibilities, connection);
						}
					}
					if (null != partyIDRequest)
						setPersonPartyID(nativeIdentity, partyIDRequest,
								connection);
				}
			}
	
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
		
	}

	/**
	 * A String value passes through as text. A Date is first rendered with the display format.
	 * Both are then parsed by the display format and re-emitted in the storage format. A null
	 * value returns null. A value of any other type throws ClassCastException, which the
	 * ConnectorException catch does not handle.
	 */
	private String getFormattedDate(Object objAttrValue)
			throws ConnectorException {
		String tempDate = null;
		try {
			if (null != objAttrValue) {
				if (objAttrValue.getClass().equals(String.class))
					tempDate = (String) objAttrValue;
				else {
					java.util.Date dateObj = (java.util.Date) objAttrValue;
					tempDate =  _displayDateformatter.format(dateObj);
				}
			}
			
			// Empty text is returned unchanged without parsing.
			if(Util.isNotNullOrEmpty(tempDate))
			tempDate = checkDateFormat(tempDate);
			return tempDate;
		} catch (ConnectorException e) {
			if (log.isErrorEnabled())
				log.error(
						"Date which is to be formatted : " + tempDate
								+ " caught exception", e);
			// Only the message is carried forward, while the full exception is logged above.
			throw new ConnectorException(e.getMessage());
		} 
	}

	/**
	 * Like setUserAttributes, but names are matched case-sensitively here, while the user path
	 * ignores case.
	 */
	private void setGroupAttributes(Connection connection,
			ProvisioningPlan.AbstractRequest objectReq, boolean isAdd, Schema schema)
			throws ConnectorException {
		
		try {
			if (connection == null)
				connection = getConnection(schema, null);
			
			String nativeIdentity = objectReq.getNativeIdentity();
			List<ProvisioningPlan.AttributeRequest> provisioning_list = null;
			provisioning_list = objectReq
					.getAttributeRequests();
			ProvisioningPlan.AttributeRequest provElements = null;
			String objAttrName = null;
			Object objAttrValue = null;
			Map<String, String> attrMap = new HashMap<String, String>();
			String startDate = null;
			String endDate = null;
			// A null or empty request list changes nothing and is only logged.
			if (provisioning_list != null && !provisioning_list.isEmpty()) {
				ListIterator<ProvisioningPlan.AttributeRequest> itrProvList = provisioning_list
						.listIterator();
				while (itrProvList.hasNext()) {
					provElements = itrProvList.next();
					objAttrName = provElements.getName();
					objAttrValue = provElements.getValue();

					ProvisioningPlan.Operation op = provElements.getOp();
					String opName = op.name();
					if (opName.equals("Add") || opName.equals("Set")) {
						if (objAttrName.equals("RESPONSIBILITY_NAME"))
							attrMap.put("RESPONSIBILITY_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("RESPONSIBILITY_KEY"))
							attrMap.put("RESPONSIBILITY_KEY",
									(String) objAttrValue);
						else if (objAttrName.equals("DESCRIPTION"))
							attrMap.put("DESCRIPTION", (String) objAttrValue);
						else if (objAttrName.equals("START_DATE")) {
							startDate = getFormattedDate(objAttrValue);
							attrMap.put("START_DATE", startDate);
						} else if (objAttrName.equals("END_DATE")) {
							endDate = getFormattedDate(objAttrValue);
							attrMap.put("END_DATE", endDate);
						} else if (objAttrName.equals("APPLICATION_NAME"))
							attrMap.put("APPLICATION_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("VERSION"))
							attrMap.put("VERSION", (String) objAttrValue);
						else if (objAttrName.equals("DATA_GROUP_NAME"))
							attrMap.put("DATA_GROUP_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("DATA_GROUP_APPL_NAME"))
							attrMap.put("DATA_GROUP_APPL_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("REQUEST_GROUP_NAME"))
							attrMap.put("REQUEST_GROUP_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("REQUEST_GROUP_APPL_NAME"))
							attrMap.put("REQUEST_GROUP_APPL_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("VERSION"))
							attrMap.put("VERSION", (String) objAttrValue);
						else if (objAttrName.equals("WEB_HOST_NAME"))
							attrMap.put("WEB_HOST_NAME", (String) objAttrValue);
						else if (objAttrName.equals("WEB_AGENT_NAME"))
							attrMap.put("WEB_AGENT_NAME",
									(String) objAttrValue);
						else if (objAttrName.equals("MENU_NAME"))
							attrMap.put("MENU_NAME", (String) objAttrValue);

					}
				}
	
				if (isAdd) {
					createResponsibility(nativeIdentity, attrMap, connection);
				} else {
					adjustResponsibility(nativeIdentity, attrMap, connection);
				}
	
			} else {
				if (log.isDebugEnabled())
					log.debug("provisioning list is empty ");
			}
				
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	@SuppressWarnings("resource")
	private void getCurrentResponsibilityData(String respname,
			HashMap<String, String> data, Connection connection)
			throws ConnectorException {

		StringBuilder sb = new StringBuilder();
		// Dates come back as YYYYMMDD text, not as date values.
		sb.append("select r.responsibility_key,r.responsibility_name, r.web_host_name,r.web_agent_name ,to_char(r.start_date,'YYYYMMDD')  as START_DATE ,to_char(r.end_date,'YYYYMMDD') as END_DATE, r.description, d.data_group_name, da.application_name, m.menu_name ,r.version ");
		sb.append(" from fnd_data_groups d, fnd_application_vl da, fnd_menus m, fnd_responsibility_vl r ");
		sb.append(" where r.application_id = da.application_id and r.data_group_id = d.data_group_id and r.menu_id"
				+ " = m.menu_id " + "and r.responsibility_id =?");

		PreparedStatement statement = null;
		ResultSet result = null;
		try {
			if (log.isDebugEnabled())
				log.debug("query is " + sb.toString());
			statement = getStatement(connection, sb.toString());
			// respname must be numeric text. Otherwise Integer.parseInt throws, and the failure
			// surfaces as ConnectorException.
			if(null!=respname)
			statement.setLong(1, Integer.parseInt(respname));
			result = executeStatement(statement, true);
	
	
			// When no row matches, data stays empty. When several rows match, the last one wins.
			while (result.next()) {
				data.put("RESPONSIBILITY_KEY",
						result.getString("RESPONSIBILITY_KEY"));
				data.put("WEB_HOST_NAME", result.getString("WEB_HOST_NAME"));
				data.put("RESPONSIBILITY_NAME",
						result.getString("RESPONSIBILITY_NAME"));
				data.put("WEB_AGENT_NAME", result.getString("WEB_AGENT_NAME"));
				data.put("START_DATE", result.getString("START_DATE"));
				data.put("END_DATE", result.getString("END_DATE"));
				data.put("DESCRIPTION", result.getString("DESCRIPTION"));
				data.put("DATA_GROUP_NAME", result.getString("DATA_GROUP_NAME"));
				data.put("MENU_NAME", result.getString("MENU_NAME"));
				data.put("VERSION", result.getString("VERSION"));
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		} finally{
			// Statement and result are closed even when the query fails.
			closeStatement(statement);
			closeResult(result);
		}
	}

	private void adjustResponsibility(String nativeIdentity,
			Map<String, String> hmap, Connection connection) throws ConnectorException,
			SQLException, Exception {
		// With _useResponsibilityWithApplication set, the native identity is kept as is once
		// extractNativeIdentityForResponsibility accepts it. Otherwise the combined id comes from
		// an ORA_APPL_RESP_ID lookup. A null from either path ends in the "does not exist"
		// exception.
		String resp_appl_id = (_useResponsibilityWithApplication) ? 
				(extractNativeIdentityForResponsibility(nativeIdentity) != null ? nativeIdentity : null) 
				: checkOraApplType(OraApplType.ORA_APPL_RESP_ID,nativeIdentity, connection, null, true);
				
		if (null != resp_appl_id) {
			// The combined id must contain the separator, or indexOf gives -1 and substring
			// throws. index + 1 skips one character, so with separator "|" the id "20420|1" gives
			// resp_id "20420" and appl_id "1".
			int index = resp_appl_id.indexOf(_responsibilityApplicationSeparator);
			String resp_id = resp_appl_id.substring(0, index);
			String appl_id = resp_appl_id.substring(index + 1, resp_appl_id.length());
			
			HashMap<String, String> data = new HashMap<String, String>();
			// The current values are loaded first and requested values are laid over them below.
			// Fields the request leaves out keep their stored values, and a request can never
			// clear a field to null.
			getCurrentResponsibilityData(resp_id, data,connection);
			// These lookups take the bare resp_id, not the combined id.
			String request_grp_name = checkOraApplType(OraApplType.ORA_APPL_RG_NAME,
					resp_id,connection,null,true);
			data.put("REQUEST_GROUP_NAME", request_grp_name);
			String request_grp_appl_name = checkOraApplType(
					OraApplType.ORA_APPL_RGAPPL_NAME, resp_id,connection,null,true);
			data.put("REQUEST_GROUP_APPL_NAME", request_grp_appl_name);
			String data_grp_appl_name = checkOraApplType(OraApplType.ORA_APPL_DGAPPL_NAME, resp_id,connection,null,true);
			data.put("DATA_GROUP_APPL_NAME", data_grp_appl_name);
			
			if (log.isDebugEnabled())
				log.debug("Map before chaning " + data);
			
			if(hmap.get("START_DATE")!=null)
				data.put("START_DATE", hmap.get("START_DATE"));
			if(hmap.get("RESPONSIBILITY_KEY")!=null)
				data.put("RESPONSIBILITY_KEY", hmap.get("RESPONSIBILITY_KEY"));
			if(hmap.get("DATA_GROUP_NAME")!=null)
				data.put("DATA_GROUP_NAME", hmap.get("DATA_GROUP_NAME"));
			if(hmap.get("MENU_NAME")!=null)
				data.put("MENU_NAME", hmap.get("MENU_NAME"));
			if(hmap.get("DESCRIPTION")!=null)
				data.put("DESCRIPTION", hmap.get("DESCRIPTION"));
			if(hmap.get("WEB_HOST_NAME")!=null)
				data.put("WEB_HOST_NAME", hmap.get("WEB_HOST_NAME"));
			if(hmap.get("WEB_AGENT_NAME")!=null)
				data.put("WEB_AGENT_NAME", hmap.get("WEB_AGENT_NAME"));
			if(hmap.get("END_DATE")!=null)
				data.put("END_DATE", hmap.get("END_DATE"));
			if(hmap.get("REQUEST_GROUP_NAME")!=null)
				data.put("REQUEST_GROUP_NAME", hmap.get("REQUEST_GROUP_NAME"));
			if(hmap.get("REQUEST_GROUP_APPL_NAME")!=null)
				data.put("REQUEST_GROUP_APPL_NAME", hmap.get("REQUEST_GROUP_APPL_NAME"));
			if(hmap.get("DATA_GROUP_APPL_NAME")!=null)
				data.put("DATA_GROUP_APPL_NAME", hmap.get("DATA_GROUP_APPL_NAME"));
			
			// A requested name is passed through getResponsibilityOrAppName before it replaces the
			// stored one.
			if(hmap.get("RESPONSIBILITY_NAME")!=null){
				data.put("RESPONSIBILITY_NAME", getResponsibilityOrAppName(hmap.get("RESPONSIBILITY_NAME"), true));
			}
			
			String version = hmap.get("VERSION");
			
			// A blank or absent VERSION keeps the stored value. Any other text must be one of the
			// three display names, which map to the codes "4", "W" and "M". Anything else is
			// rejected.
			if(null!=version && version.trim().length()>0){
				
				if(version.equalsIgnoreCase("Oracle Application"))
					version = "4";
				else if(version.equalsIgnoreCase("Self_Service Web Application"))
					version = "W";
				else if(version.equalsIgnoreCase("Oracle Mobile Application"))
					version = "M";
				else
					throw new ConnectorException(" Received invalid application version " +version);
				
				data.put("VERSION", version);
			}
	
			modifyResponsibility(resp_id, appl_id,resp_id, data, connection);

		} else
			throw new ConnectorException("Responsibility " + nativeIdentity
					+ " does not exist on server");

	}

}
