package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Attributes;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.Message;
import branobex.tools.Util;

@SuppressWarnings("unchecked")
public class SAPInternalConnector extends AbstractConnector {

	private static Log log = LogFactory.getLog(SAPInternalConnector.class);

	/**
	 * Shares the display-name mapping with SAPConnector.
	 */
	public static final SAPConnector.AttributeMapper ATTRIBUTE_MAPPER = SAPConnector.ATTRIBUTE_MAPPER;

	/** true if CUA system **/
	public boolean _isCUASystem;

	/** true if licence is valid **/
	public boolean _validLicence = true;

	/** SAP password value used to productive password **/
	public String _prodPasswordValue;

	public boolean _isCUASetEmpty = false;

	List<String> licenseList = new ArrayList<String>();

	/**
	 * Reads the current account, fills BAPI_USER_CHANGE and the role and profile assign functions
	 * from the attribute requests, and executes them. Warnings for items already removed go into
	 * the request result.
	 */
	public void modify(ProvisioningPlan.AbstractRequest accountReq) throws ObjectNotFoundException, ConnectionFailedException,
			ConnectorException {
		JCoDestination destination = connect();
		List<String> paramList = null;
		List<String> rCommList = null;
		List<String> faxList = null;
		List<String> pgList = null;
		List<String> prtList = null;
		List<String> rfcList = null;
		List<String> rMailList = null;
		List<String> eMailList = null;
		List<String> ssfList = null;
		List<String> telList = null;
		List<String> tlxList = null;
		List<String> ttxList = null;
		List<String> urlList = null;
		List<String> x400List = null;
		List<String> userGroupList = null;
		List<String> roleList = null;
		List<String> profileList = null;
		List<String> locRoleList = null;
		List<String> locProfileList = null;
		List<String> roleDetailList = null;
		List<String> userLicenseList = null;
		boolean roleFound = false;
		boolean profileFound = false;
		boolean localRoleFound = false;
		boolean localProfileFound = false;
		ProvisioningResult result = new ProvisioningResult();
		List<Message> warnList = new ArrayList<Message>();

		// Role types to be filled in while reading the account
		Map<String, Object> roleType = new HashMap<String, Object>();
		roleType.put("Child Roles", null);
		roleType.put("Roles", null);

		// child roles of the account are left out of the role list
		ResourceObject object = getObject("account", accountReq.getNativeIdentity().toUpperCase(), roleType);
		paramList = object.getStringList("Parameters");
		rCommList = object.getStringList("Remote Communication List");
		faxList = object.getStringList("Fax List");
		pgList = object.getStringList("Pager SMS List");
		prtList = object.getStringList("Printer List");
		rfcList = object.getStringList("Remote Function Call List");
		rMailList = object.getStringList("Remote Mail List");
		eMailList = object.getStringList("E-Mail List");
		ssfList = object.getStringList("Secure Store and Forward List");
		telList = object.getStringList("Telephone List");
		tlxList = object.getStringList("Telex List");
		ttxList = object.getStringList("Teletex List");
		urlList = object.getStringList("URL Homepage List");
		x400List = object.getStringList("X.400 List");
		userGroupList = object.getStringList("User Groups");
		userLicenseList = object.getStringList("Contractual User Type ID");

		// In a CUA system, roles are read as local roles with dates. Otherwise, Roles and Role
		// Details come from the account read above.
		if (_isCUASystem) {
			String id = accountReq.getNativeIdentity();
			locRoleList = getCUARolesWithDates(destination, id);
			locProfileList = object.getStringList("Profiles");
		} else if (!_isCUASystem) {
			roleList = object.getStringList("Roles");
			roleDetailList = object.getStringList("Role Details");
			List<String> childRoles =  (List<String>) roleType.get("Child Roles");
			// Child roles are removed only when both lists hold entries.
			if (!Util.isEmpty(childRoles) && !Util.isEmpty(roleList)) {
				roleList.removeAll(childRoles);
			}

			profileList = object.getStringList("Profiles");
		}

		JCoFunction userData = getFunction(destination, "BAPI_USER_CHANGE");
		// The user name is upper-cased here and for the account read, but not for the assign
		// functions below.
		userData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity().toUpperCase());
		List<ProvisioningPlan.AttributeRequest> attrRequests = accountReq.getAttributeRequests();
		// With no attribute requests, nothing is sent to SAP and only warnings already collected
		// are handled.
		if (!Util.isEmpty(attrRequests)) {
			// Each structure gets a fresh iterator so that every builder starts from the first
			// attribute request.
			ListIterator<ProvisioningPlan.AttributeRequest> attrIterator = attrRequests.listIterator();
			JCoStructure logonData = this.getImportStructure(userData, "LOGONDATA", false);
			this.buildStructureFromAttributes(logonData, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure logonDataX = this.getImportStructure(userData, "LOGONDATAX", false);
			// Each X structure holds the change flags for its data structure, so BAPI_USER_CHANGE
			// updates only the fields marked there.
			this.buildXStructureFromAttributes(logonDataX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure defaults = this.getImportStructure(userData, "DEFAULTS", false);
			this.buildStructureFromAttributes(defaults, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure defaultsX = this.getImportStructure(userData, "DEFAULTSX", false);
			this.buildXStructureFromAttributes(defaultsX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure addressData = this.getImportStructure(userData, "ADDRESS", false);
			this.buildStructureFromAttributes(addressData, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure addressDataX = this.getImportStructure(userData, "ADDRESSX", false);
			this.buildXStructureFromAttributes(addressDataX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure company = this.getImportStructure(userData, "COMPANY", false);
			this.buildStructureFromAttributes(company, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure companyX = this.getImportStructure(userData, "COMPANYX", false);
			this.buildXStructureFromAttributes(companyX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure snc = this.getImportStructure(userData, "SNC", false);
			this.buildStructureFromAttributes(snc, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure sncX = this.getImportStructure(userData, "SNCX", false);
			this.buildXStructureFromAttributes(sncX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure password = this.getImportStructure(userData, "PASSWORD", false);
			this.buildStructureFromAttributes(password, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure passwordX = this.getImportStructure(userData, "PASSWORDX", false);
			this.buildXStructureFromAttributes(passwordX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure refUser = this.getImportStructure(userData, "REF_USER", false);
			this.buildStructureFromAttributes(refUser, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure refUserX = this.getImportStructure(userData, "REF_USERX", false);
			this.buildXStructureFromAttributes(refUserX, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure alias = this.getImportStructure(userData, "ALIAS", false);
			this.buildStructureFromAttributes(alias, attrIterator);

			attrIterator = attrRequests.listIterator();
			JCoStructure aliasX = this.getImportStructure(userData, "ALIASX", false);
			this.buildXStructureFromAttributes(aliasX, attrIterator);

			// The result picks which password branch runs below.
			String prodPass = this.getImportString(userData, "PRODUCTIVE_PWD", false);

			boolean isUnlockOnChgPwd = this.getBooleanAttribute("unlockOnChangePassword");
			if (prodPass == null) {

				// No productive password parameter: only unlock on a password change
				attrIterator = attrRequests.listIterator();
				ProvisioningPlan.AttributeRequest attrReq = null;
				while (attrIterator.hasNext()) {

					attrReq = attrIterator.next();

					if (null != attrReq) {

						String attrName = attrReq.getName();

						if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("BAPIPWD"))) {
							if (isUnlockOnChgPwd) {
								unlockAccount(accountReq, destination);
							}
							// Only the first password request is acted on, so the account is
							// unlocked at most once.
							break;

						}
					}
				}

			} else {

				/* For a password change request:
				 * if preExpire is passed and the password is not to be productive,
				 * PRODUCTIVE_PWD is set to "" (reset mode),
				 * else PRODUCTIVE_PWD is set to the productive password value.
				 */

				attrIterator = attrRequests.listIterator();

				ProvisioningPlan.AttributeRequest attrReq = null;
				boolean isPreExpire = false;
				boolean isProdPwd = false;
				boolean isChangePassword = false;
				while (attrIterator.hasNext()) {

					attrReq = attrIterator.next();
					if (null != attrReq) {
						
						if(log.isDebugEnabled()){
							log.debug("inside attribute request change password for user "+ accountReq.getNativeIdentity().toUpperCase());
						}

						String attrName = attrReq.getName();
						Attributes<String, Object> attrAgrument = attrReq.getArguments();

						if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("BAPIPWD"))) {
							if(log.isDebugEnabled()){
								log.debug("This is a Change password request");
							}
							isChangePassword = true;
							// The argument is compared through toString, so both a Boolean true
							// and the string "TRUE" count.
							if (null != attrAgrument && attrAgrument.containsKey("preExpire")
									&& attrAgrument.get("preExpire").toString().equalsIgnoreCase("true")) {
								if(log.isDebugEnabled()){
									log.debug("Change password request sent by admin ,preExpire found ");
								}
								isPreExpire = true;
							}

						} else if (attrName.equals(ATTRIBUTE_MAPPER.getDisplayName("SELF_REGISTER"))) {

							if (attrReq.getValue().toString().equalsIgnoreCase("true")) {
								if(log.isDebugEnabled()){
									log.debug("Change password request with productive flag value as true");
								}
								isProdPwd = true;
							}
						}

					} // END IF null!= attrReq

				} // END while

				// PRODUCTIVE_PWD is set only when a password change is present in the request.
				if (isChangePassword) {

					String appConfigProdPassword = this.getStringAttribute("productivePasswordValue");

					// a configured productive password value makes a preExpire request productive
					if (!Util.isEmpty(appConfigProdPassword)) {
						// A configured productive password value turns every preExpire request
						// into productive mode, whatever SELF_REGISTER says.
						if (isPreExpire)
							isProdPwd = true;
					}

					// Example: preExpire with no productive password value configured and no
					// SELF_REGISTER true gives reset mode. A request without preExpire always gets
					// the productive value.
					if (isPreExpire && !isProdPwd) {
						if(log.isDebugEnabled()){
							log.debug("Change password request of account "+accountReq.getNativeIdentity()+" with reset mode");
						}
						userData.getImportParameterList().setValue("PRODUCTIVE_PWD", "");
					}else{
						if(log.isDebugEnabled()){
							log.debug("Change password request with productive mode with value "+this._prodPasswordValue);
						}
						userData.getImportParameterList().setValue("PRODUCTIVE_PWD", this._prodPasswordValue);

					}

					// Unlocking happens only for a request that changes the password, and only
					// when unlockOnChangePassword is set.
					if (isUnlockOnChgPwd) {
						unlockAccount(accountReq, destination);
					}


				} // END if isChangePassword

			}

			// Set license data and build the source lists of the communication tables
			attrIterator = attrRequests.listIterator();
			ProvisioningPlan.AttributeRequest attr = null;
			String attrName = null;
			List<String> sourceList = null;
			while (attrIterator.hasNext()) {
				attr = attrIterator.next();
				attrName = attr.getName();
				if ("Contractual User Type ID".equals(attrName)) {
					accountReq.getAttributeRequests("Contractual User Type ID");
					// licenseList is overwritten on each license request. Licence data is set only
					// when _validLicence is still true and the list is not empty.
					licenseList = this.checkLicenseExist(destination, attr, userLicenseList);
					if (_validLicence && !Util.isEmpty(licenseList)) {
						this.setLicenseData(licenseList, userData, ProvisioningPlan.ObjectOperation.Modify, destination,
								attrRequests.listIterator());
						setUCLASSX(attrRequests, userData);
					} else if (_isCUASetEmpty) {
						setUCLASSX(attrRequests, userData);
					}
				}
				if ("PARAMETER1".equals(attrName) || "ADDCOMREM".equals(attrName) || "ADDFAX".equals(attrName) || "ADDPAG".equals(attrName)
						|| "ADDPRT".equals(attrName) || "ADDRFC".equals(attrName) || "ADDRML".equals(attrName) || "ADDSMTP".equals(attrName)
						|| "ADDSSF".equals(attrName) || "ADDTEL".equals(attrName) || "ADDTLX".equals(attrName) || "ADDTTX".equals(attrName)
						|| "ADDURI".equals(attrName) || "ADDX400".equals(attrName)) {
					// A single String and a List value are both turned into a list; any other
					// value type gives an empty list and is skipped.
					Object _attrVal = attr.getValue();
					if (_attrVal != null) {
						List<String> attrValList = new ArrayList<String>();
						if (_attrVal instanceof String) {
							attrValList.add((String) _attrVal);
						} else if (_attrVal instanceof java.util.List) {
							attrValList.addAll((java.util.List) _attrVal);
						}
						if (Util.size(attrValList) > 0) {
							if ("PARAMETER1".equals(attrName)) {
								// Util.isEmpty covers both null and empty, so the list merged into
								// below is never null.
								if (Util.isEmpty(paramList)) {
									paramList = new ArrayList<String>();
								}
								sourceList = paramList;
							} else if ("ADDCOMREM".equals(attrName)) {
								if (Util.isEmpty(rCommList)) {
									rCommList = new ArrayList<String>();
								}
								sourceList = rCommList;
							} else if ("ADDFAX".equals(attrName)) {
								if (Util.isEmpty(faxList)) {
									faxList = new ArrayList<String>();
								}
								sourceList = faxList;
							} else if ("ADDPAG".equals(attrName)) {
								if (Util.isEmpty(pgList)) {
									pgList = new ArrayList<String>();
								}
								sourceList = pgList;
							} else if ("ADDPRT".equals(attrName)) {
								if (Util.isEmpty(prtList)) {
									prtList = new ArrayList<String>();
								}
								sourceList = prtList;
							} else if ("ADDRFC".equals(attrName)) {
								if (Util.isEmpty(rfcList)) {
									rfcList = new ArrayList<String>();
								}
								sourceList = rfcList;
							} else if ("ADDRML".equals(attrName)) {
								if (Util.isEmpty(rMailList)) {
									rMailList = new ArrayList<String>();
								}
								sourceList = rMailList;
							} else if ("ADDSMTP".equals(attrName)) {
								if (Util.isEmpty(eMailList)) {
									eMailList = new ArrayList<String>();
								}
								sourceList = eMailList;
							} else if ("ADDSSF".equals(attrName)) {
								if (Util.isEmpty(ssfList)) {
									ssfList = new ArrayList<String>();
								}
								sourceList = ssfList;
							} else if ("ADDTEL".equals(attrName)) {
								if (Util.isEmpty(telList)) {
									telList = new ArrayList<String>();
								}
								sourceList = telList;
							} else if ("ADDTLX".equals(attrName)) {
								if (Util.isEmpty(tlxList)) {
									tlxList = new ArrayList<String>();
								}
								sourceList = tlxList;
							} else if ("ADDTTX".equals(attrName)) {
								if (Util.isEmpty(ttxList)) {
									ttxList = new ArrayList<String>();
								}
								sourceList = ttxList;
							} else if ("ADDURI".equals(attrName)) {
								if (Util.isEmpty(urlList)) {
									urlList = new ArrayList<String>();
								}
								sourceList = urlList;
							} else if ("ADDX400".equals(attrName)) {
								if (Util.isEmpty(x400List)) {
									x400List = new ArrayList<String>();
								}
								sourceList = x400List;
							}
							this.buildSourceListToAssign(sourceList, attrValList, attr);
							// Reset so that a later request whose name does not match cannot reuse
							// this list.
							sourceList = null;
						}
					}
				}
				attrName = null;
			}

			// Finding out source list to prepare table
			attrIterator = attrRequests.listIterator();
			attr = null;
			attrName = null;
			JCoTable table = null;
			sourceList = null;
			while (attrIterator.hasNext()) {
				attr = attrIterator.next();
				attrName = attr.getName();
				if ("PARAMETER1".equals(attrName) || "ADDCOMREM".equals(attrName) || "ADDFAX".equals(attrName) || "ADDPAG".equals(attrName)
						|| "ADDPRT".equals(attrName) || "ADDRFC".equals(attrName) || "ADDRML".equals(attrName) || "ADDSMTP".equals(attrName)
						|| "ADDSSF".equals(attrName) || "ADDTEL".equals(attrName) || "ADDTLX".equals(attrName) || "ADDTTX".equals(attrName)
						|| "ADDURI".equals(attrName) || "ADDX400".equals(attrName)) {

					if ("PARAMETER1".equals(attrName)) {
						sourceList = paramList;
					} else if ("ADDCOMREM".equals(attrName)) {
						sourceList = rCommList;
					} else if ("ADDFAX".equals(attrName)) {
						sourceList = faxList;
					} else if ("ADDPAG".equals(attrName)) {
						sourceList = pgList;
					} else if ("ADDPRT".equals(attrName)) {
						sourceList = prtList;
					} else if ("ADDRFC".equals(attrName)) {
						sourceList = rfcList;
					} else if ("ADDRML".equals(attrName)) {
						sourceList = rMailList;
					} else if ("ADDSMTP".equals(attrName)) {
						sourceList = eMailList;
					} else if ("ADDSSF".equals(attrName)) {
						sourceList = ssfList;
					} else if ("ADDTEL".equals(attrName)) {
						sourceList = telList;
					} else if ("ADDTLX".equals(attrName)) {
						sourceList = tlxList;
					} else if ("ADDTTX".equals(attrName)) {
						sourceList = ttxList;
					} else if ("ADDURI".equals(attrName)) {
						sourceList = urlList;
					} else if ("ADDX400".equals(attrName)) {
						sourceList = x400List;
					}

					// A table is built only from a non-empty merged list; for PARAMETER1 both
					// PARID and PARVA are flagged as changed.
					if (!Util.isEmpty(sourceList)) {
						table = this.getTable(userData, attrName);
						Iterator<String> sourceListIterator = sourceList.iterator();
						this.buildTableFromAttributes(table, attrName, sourceListIterator);
						// Clearing the merged list after its table is built means a second request
						// for the same attribute finds it empty and skips it, so rows are not
						// added to the table twice.
						if (!sourceList.isEmpty()) {
							
							sourceList.clear();
						}
						sourceList = null;
						if ("PARAMETER1".equals(attrName)) {
							this.setColumnValue(userData, "PARAMETERX", "PARID");
							this.setColumnValue(userData, "PARAMETERX", "PARVA");
						} else {
							// the change flag column is the table name without its second character
							StringBuilder sb = new StringBuilder(attrName);
							// Example: "ADDSMTP" gives "ADSMTP", "ADDTEL" gives "ADTEL" and
							// "ADDCOMREM" gives "ADCOMREM".
							sb.deleteCharAt(1);
							this.setColumnValue(userData, "ADDCOMX", sb.toString());
						}
					}
				}
				attrName = null;
			}

			// All assign functions are prepared up front, but each one runs only if its found flag
			// is set below.
			JCoTable userGroups = this.getTable(userData, "GROUPS");

			JCoFunction profileData = getFunction(destination, "BAPI_USER_PROFILES_ASSIGN");
			profileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			JCoTable profiles = this.getTable(profileData, "PROFILES");

			JCoFunction roleData = getFunction(destination, "BAPI_USER_ACTGROUPS_ASSIGN");
			roleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			JCoTable roles = this.getTable(roleData, "ACTIVITYGROUPS");

			JCoFunction locRoleData = getFunction(destination, "BAPI_USER_LOCACTGROUPS_ASSIGN");
			locRoleData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			JCoTable locRoles = this.getTable(locRoleData, "ACTIVITYGROUPS");

			JCoFunction locProfileData = getFunction(destination, "BAPI_USER_LOCPROFILES_ASSIGN");
			locProfileData.getImportParameterList().setValue("USERNAME", accountReq.getNativeIdentity());
			JCoTable locProfiles = this.getTable(locProfileData, "PROFILES");

			// Building source lists of user groups, roles and profiles
			attrIterator = attrRequests.listIterator();
			attr = null;
			attrName = null;
			sourceList = null;
			boolean roleWarnPresent = false;
			boolean profileWarnPresent = false;
			while (attrIterator.hasNext()) {
				attr = attrIterator.next();
				attrName = attr.getName();
				// These names are compared ignoring case, unlike the communication table names
				// above.
				if ("User Groups".equalsIgnoreCase(attrName) || "Roles".equalsIgnoreCase(attrName)
						|| "Profiles".equalsIgnoreCase(attrName) || "LocalRoles".equalsIgnoreCase(attrName)
						|| "LocalProfiles".equalsIgnoreCase(attrName)) {
					Object _attrVal = attr.getValue();
					if (_attrVal != null) {
						List<String> attrValList = new ArrayList<String>();
						if (_attrVal instanceof String) {
							attrValList.add((String) _attrVal);
						} else if (_attrVal instanceof java.util.List) {
							attrValList.addAll((java.util.List) _attrVal);
						}
						if (Util.size(attrValList) > 0) {
							if ("User Groups".equalsIgnoreCase(attrName)) {
								if (Util.isEmpty(userGroupList)) {
									userGroupList = new ArrayList<String>();
								}
								sourceList = userGroupList;
							} else if ("Roles".equalsIgnoreCase(attrName)) {
								if (_isCUASystem) {
									ArrayList<String> finalList = new ArrayList<String>();
									// On Remove, the stored local role list is replaced by the
									// prepared result, so the merge below works on the already
									// reduced list.
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										finalList.addAll(this.prepareRoleList(locRoleList, attrValList, ProvisioningPlan.Operation.Remove));
										locRoleList.clear();
										locRoleList.addAll(finalList);
										if (Util.isEmpty(roleList)) {
											roleList = new ArrayList<String>();
										}
										if (!roleList.contains(_attrVal)) {
											warnList.add(new Message("Role " + _attrVal + " is already removed"));
											roleWarnPresent = true;
										}

									} else if (attr.getOp() == ProvisioningPlan.Operation.Set) {
										finalList.addAll(this.prepareRoleList(locRoleList, attrValList, ProvisioningPlan.Operation.Set));
										attrValList.clear();
										attrValList.addAll(finalList);
									}
									if (Util.isEmpty(locRoleList)) {
										locRoleList = new ArrayList<String>();
									}
									sourceList = locRoleList;
								} else if (!_isCUASystem) {
									ArrayList<String> finalList = new ArrayList<String>();
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										finalList.addAll(this.prepareRoleList(roleDetailList, attrValList, ProvisioningPlan.Operation.Remove));
										// The role details list is replaced with a new list
										// holding only the prepared result, not cleared in place.
										roleDetailList = new ArrayList<String>();
										roleDetailList.addAll(finalList);
										if (Util.isEmpty(roleList)) {
											roleList = new ArrayList<String>();
										}
										if (!roleList.contains(_attrVal)) {
											warnList.add(new Message("Role " + _attrVal + " is already removed"));
											roleWarnPresent = true;
										}
									} else if (attr.getOp() == ProvisioningPlan.Operation.Set) {
										finalList.addAll(this.prepareRoleList(roleDetailList, attrValList, ProvisioningPlan.Operation.Set));
										attrValList.clear();
										attrValList.addAll(finalList);
									}
									if (Util.isEmpty(roleDetailList)) {
										roleDetailList = new ArrayList<String>();
									}
									sourceList = roleDetailList;
								}

							} else if ("Profiles".equalsIgnoreCase(attrName)) {
								if (_isCUASystem) {
									if (Util.isEmpty(locProfileList)) {
										locProfileList = new ArrayList<String>();
									}
									sourceList = locProfileList;
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										if (!locProfileList.contains(_attrVal)) {
											warnList.add(new Message("Profile " + _attrVal + " is already removed"));
											profileWarnPresent = true;
										}
									}
								} else if (!_isCUASystem) {
									if (Util.isEmpty(profileList)) {
										profileList = new ArrayList<String>();
									}
									sourceList = profileList;
									if (attr.getOp() == ProvisioningPlan.Operation.Remove) {
										if (!profileList.contains(_attrVal)) {
											warnList.add(new Message("Profile " + _attrVal + " is already removed"));
											profileWarnPresent = true;
										}
									}
								}
							}
							this.buildSourceListToAssign(sourceList, attrValList, attr);
							sourceList = null;
						}
					}
				}
				attrName = null;
			}
			
			// The summary warnings come after the per-item warnings they refer to.
			if (profileWarnPresent) {
				warnList.add(new Message("Profile deassignment to user " + accountReq.getNativeIdentity()
						+ " was not completely executed"));
			}

			if (roleWarnPresent) {
				warnList.add(new Message("Role deassignment to user " + accountReq.getNativeIdentity()
						+ " not executed completely"));
			}

			// Finding out source list to prepare table
			attrIterator = attrRequests.listIterator();
			attr = null;
			attrName = null;
			table = null;
			sourceList = null;
			while (attrIterator.hasNext()) {
				attr = attrIterator.next();
				attrName = attr.getName();
				if ("User Groups".equalsIgnoreCase(attrName)) {
					table = userGroups;
					sourceList = userGroupList;
				} else if ("Roles".equalsIgnoreCase(attrName)) {
					if (_isCUASystem) {
						localRoleFound = true;
						table = locRoles;
						sourceList = locRoleList;
					} else if (!_isCUASystem) {
						roleFound = true;
						table = roles;
						sourceList = roleDetailList;
					}
				} else if ("Profiles".equalsIgnoreCase(attrName)) {
					if (_isCUASystem) {
						localProfileFound = true;
						table = locProfiles;
						sourceList = locProfileList;
					} else if (!_isCUASystem) {
						profileFound = true;
						table = profiles;
						sourceList = profileList;
					}
				}

				// The found flag above is set even when the list is empty, so a request that
				// leaves no roles or profiles still runs its assign call with an empty table.
				if (!Util.isEmpty(sourceList)) {
					Iterator<String> sourceListIterator = sourceList.iterator();
					this.buildTableFromAttributes(table, attrName, sourceListIterator);
					if (!sourceList.isEmpty()) {
						sourceList.clear();
					}
					sourceList = null;
					if ("User Groups".equalsIgnoreCase(attrName)) {
						this.setColumnValue(userData, "GROUPSX", "USERGROUP");
					}
				}

				attrName = null;
			}

			// BAPI_USER_CHANGE always runs first; each assign function runs only if a matching
			// request set its flag.
			this.executeFunctionForTable(destination, userData, accountReq);
			if (roleFound) {
				this.executeFunctionForTable(destination, roleData, accountReq);
			}
			if (profileFound) {
				this.executeFunctionForTable(destination, profileData, accountReq);
			}
			if (localRoleFound) {
				this.executeFunctionForTable(destination, locRoleData, accountReq);
			}
			if (localProfileFound) {
				this.executeFunctionForTable(destination, locProfileData, accountReq);
			}
		}
		if (!Util.isEmpty(warnList)) {
			List<Message> warningList = new ArrayList<Message>();
			// Warnings already on the request come first, then this call's warnings.
			if (null != accountReq.getResult() && !Util.isEmpty(accountReq.getResult().getWarnings())) {
				warningList = accountReq.getResult().getWarnings();
			}

			Iterator it = warnList.iterator();
			while (it.hasNext()) {
				warningList.add((Message) it.next());
			}
			result.addWarning(warningList);
			// The new result replaces any earlier one on the request; only its warnings are
			// carried over.
			accountReq.setResult(result);
		}
	}

}
