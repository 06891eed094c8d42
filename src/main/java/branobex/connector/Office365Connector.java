/*
 * Connects the platform to an Office 365 tenant by forwarding each operation as an RPC request to
 * a remote IQService. Each operation copies the application attributes into an "Application" map,
 * replaces the password with its RPCService-encoded form, adds the schema attribute names and
 * identity attributes, and sends it under the service name Office365Connector with an operation
 * name such as getObject, provision or authenticate. Returned maps become ResourceObjects through
 * buildObject, which also marks disabled accounts. Provisioning sends one RPC per request and, for
 * creates, waits and then re-reads the new object. Iteration pages through results with an inner
 * iterator that carries the request id from one call to the next.
 */
package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.UUID;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Field;
import branobex.object.Filter;
import branobex.object.Filter.CompositeFilter;
import branobex.object.Filter.LeafFilter;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.object.Template;
import branobex.tools.CloseableIterator;
import branobex.tools.ConvertTools;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class Office365Connector extends AbstractConnector {

	/**
	 * Used for debug and error output; provisioning plans reach it only after their passwords are
	 * masked.
	 */
	private static Log _log = LogFactory.getLog(Office365Connector.class);

	/**
	 * Service name carried by every RpcRequest this class builds, including those sent by the
	 * inner iterator.
	 */
	private static final String RPC_SERVICE = "Office365Connector";

	/**
	 * Values written under the objectType key by addObjectTypeMapping; "user" is also the name of
	 * the connection user attribute in getDefaultAttributes.
	 */
	public static final String CONFIG_NATIVE_USER = "user";
	public static final String CONFIG_NATIVE_GROUP = "group";
	
	/**
	 * Read from each returned map; only a true value makes buildObject add IIQDisabled=true.
	 */
	public static final String ATTR_DISABLED = "BlockCredential";
	/**
	 * Key used both to send the target identity to getObject and to read the identity the
	 * IQService returns after a create.
	 */
	public static final String RETURNED_NATIVE_IDENTITY = "nativeIdentity";
	public static final String ATTR_GROUP_IDENTITY_ATTRIBUTE = "groupIdentityAttribute";
	public static final String ATTR_ACCOUNT_IDENTITY_ATTRIBUTE = "accountIdentityAttribute";
	/**
	 * Substring searched for in GeneralException messages by getObject to turn a remote failure
	 * into ObjectNotFoundException.
	 */
	public static final String ERROR_OBJECT_NOT_FOUND = "User Not Found";
	/**
	 * Consumed and removed in handleObjectRequest; when true, an immutableID attribute request
	 * with a generated value is added in its place.
	 */
	public static final String ATTR_IS_FEDERATED_DOMAIN = "isFederatedDomain";
	public static final String ATTR_IMMUTABLEID = "immutableID";
	public static final String CONNECTOR_TYPE = "Office365";

	public Office365Connector(Application application) {
		super(application);
	}

	// ----------------------------------------------
	// //
	// Schema and Configuration //
	// ----------------------------------------------
	// //

	@Override
	public String getConnectorType() {
		return CONNECTOR_TYPE;
	}

	/**
	 * Default "account" (native "user") and "group" schemas.
	 */
	@Override
	public List<Schema> getDefaultSchemas() {
		List<Schema> schemaList = new ArrayList<Schema>();

		// The object type names "account" and "group" are the ones looked up by name throughout
		// this class, so renaming them breaks getSchema lookups.
		Schema userSchema = new Schema("account", "user");
		// UserID is the account identity; handleObjectRequest and getObject read the identity
		// attribute back from the application's schemas and send it as accountIdentityAttribute.
		userSchema.setIdentityAttribute("UserID");
		userSchema.setDisplayAttribute("DisplayName");

		userSchema.addAttributeDefinition("FirstName", "string", "First Name");
		userSchema.addAttributeDefinition("LastName", "string", "Last name");
		userSchema.addAttributeDefinition("DisplayName", "string", "Display Name");
		userSchema.addAttributeDefinition("UserID", "string", "User name");
		userSchema.addAttributeDefinition("Title", "string", "Job title");
		userSchema.addAttributeDefinition("Department", "string", "Department");
		userSchema.addAttributeDefinition("Office", "string", "Office number");
		userSchema.addAttributeDefinition("PhoneNumber", "string", "Office phone");
		userSchema.addAttributeDefinition("MobilePhone", "string", "Mobile phone");
		userSchema.addAttributeDefinition("Fax", "string", "Fax number");
		userSchema.addAttributeDefinition("StreetAddress", "string", "Street address");
		userSchema.addAttributeDefinition("City", "string", "City");
		userSchema.addAttributeDefinition("State", "string", "State or province");
		userSchema.addAttributeDefinition("PostalCode", "string", "ZIP or postal code");
		userSchema.addAttributeDefinition("Country", "string", "Country");
		userSchema.addAttributeDefinition("isLicensed", "boolean", "User has License");
		// Same name as ATTR_DISABLED, so this attribute drives the IIQDisabled flag set in
		// buildObject.
		userSchema.addAttributeDefinition("BlockCredential", "boolean", "Sign-in blocked");

		userSchema.addAttributeDefinition("LiveId", "string", "LiveId");
		userSchema.addAttributeDefinition("ObjectId", "string", "ObjectId");
		userSchema.addAttributeDefinition("PasswordNeverExpires", "boolean", "Password Never Expires");
		userSchema.addAttributeDefinition("StrongPasswordRequired", "boolean", "Strong Password Required");

		userSchema.addAttributeDefinition("UsageLocation", "string", "User location");
		userSchema.addAttributeDefinition("AlternateEmailAddresses", "string", "Alternate email address");
		userSchema.addAttributeDefinition("PreferredLanguage", "string", "preferred written or spoken language for a person");

		userSchema.addAttributeDefinition("Licenses", "string", "Licenses");

		userSchema.addAttributeDefinition("ImmutableID", "string", "This is the ID that is required to be federated with Office 365.");
		userSchema.addAttributeDefinition("LastDirSyncTime", "string", "The date and time of the last directory synchronization.");
		userSchema.addAttributeDefinition("LicenseReconciliationNeeded", "boolean", "Whether or not the user currently has a mailbox without a license.");
		userSchema.addAttributeDefinition("OverallProvisioningStatus", "string", "Whether or not the user has been provisioned for their services.");
		userSchema.addAttributeDefinition("ValidationStatus", "string", "Whether or not the user has any errors.");
		userSchema.addAttributeDefinition("Errors", "string", "These are validation errors that may resultin loss of services.");
		userSchema.addAttributeDefinition("isBlackBerryUser", "boolean", "Whether or not the user has a BlackBerry device");

		// Entitlements
		AttributeDefinition groups = new AttributeDefinition("groups", "string", "List of groups assigned to a user");
		// Group memberships are an entitlement, multi-valued and flagged as group-typed, tying
		// each value to the group schema below.
		groups.setEntitlement(true);
		groups.setMulti(true);
		groups.setGroup(true);
		userSchema.addAttributeDefinition(groups);
		schemaList.add(userSchema);

		Schema groupSchema = new Schema("group", "group");
		// Groups are identified by DisplayName, which is sent as groupIdentityAttribute with every
		// RPC.
		groupSchema.setIdentityAttribute("DisplayName");
		groupSchema.setDisplayAttribute("DisplayName");

		groupSchema.addAttributeDefinition("DisplayName", "string", "Display Name");
		groupSchema.addAttributeDefinition("Description", "string", "Description");
		groupSchema.addAttributeDefinition("GroupType", "string", "GroupType");
		groupSchema.addAttributeDefinition("ObjectId", "string", "ObjectId");
		groupSchema.addAttributeDefinition("ObjectId", "string", "ObjectId");
		groupSchema.addAttributeDefinition("CommonName", "string", "Common Name");
		groupSchema.addAttributeDefinition("IsSystem", "boolean", "Whether or not this group is a system group.");
		groupSchema.addAttributeDefinition("LastDirSyncTime", "string", "The date and time that the group was last synched.");
		groupSchema.addAttributeDefinition("ManagedBy", "string", "The owner of the group.");
		groupSchema.addAttributeDefinition("ValidationStatus", "string", "Whether or not the group has any errors.");

		// Members
		AttributeDefinition members = new AttributeDefinition("members", "string", "List of users assigned to a group");
		// Membership on the group side is multi-valued but not flagged as an entitlement.
		members.setMulti(true);
		groupSchema.addAttributeDefinition(members);
		schemaList.add(groupSchema);
		return schemaList;
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		// Each entry gives a name, type, description, a required flag and, where present, a
		// default; the port is a string here but getService reads it as a required integer.
		List<AttributeDefinition> config = new ArrayList<AttributeDefinition>();
		config.add(new AttributeDefinition("IQServiceHost", "string", "Host where the IQService is installed", true, "host.example.com"));
		config.add(new AttributeDefinition("IQServicePort", "string", "TCP/IP Port where the IQService is listening", true, "5050"));
		config.add(new AttributeDefinition(CONFIG_NATIVE_USER, "string", "Connection User", true, "user@abc.onmicrosoft.com"));
		config.add(new AttributeDefinition("password", "secret", "Connection User's Password", true));
		config.add(new AttributeDefinition("pageSize", "string", "Number of entries to request per page from the IQService", false, "500"));
		return config;
	}

	// --------------------------------------------
	// //
	// Features, Operations Supported//
	// ----------------------------------------------
	// //

	/**
	 * The static list of features we support see @Feature
	 */
	@Override
	public List<Application.Feature> getSupportedFeatures() {
		// Only these four features are reported; authentication is implemented below but not
		// listed.
		List<Application.Feature> features = new ArrayList<Application.Feature>();
		features.add(Application.Feature.MANAGER_LOOKUP);
		features.add(Application.Feature.ENABLE);
		features.add(Application.Feature.PASSWORD);
		features.add(Application.Feature.PROVISIONING);
		return features;
	}

	// ----------------------------------------------
	// //
	// Operations //
	// ----------------------------------------------
	// //

	/**
	 * Validate the configuration
	 */
	@Override
	public void testConfiguration() throws ConnectorException {
		// Success is simply the absence of an exception from execute; any GeneralException from
		// building the service or the call is wrapped in ConnectorException.
		try {

			RPCService service = getService();
			Map<String, Object> Data = new HashMap<String, Object>();
			// Works on a copy, so encoding the password here leaves the connector's own attribute
			// map unchanged; a null password makes toString throw before any call is sent.
			Map<String, Object> App = new HashMap<String, Object>(getAttributes());
			String encodedValue = RPCService.encode(App.get("password").toString());
			App.put("password", encodedValue);
			// The IQService receives the account schema's attribute names so it knows which
			// attributes to report.
			App.put("schemaAttributes", this.getSchema("account").getAttributeInternalOrNames());
			Data.put("Application", App);

			RpcRequest request = new RpcRequest(RPC_SERVICE, "testConfiguration", Data);
			service.execute(request);
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Fetches a single object through an rpc call to the IQService.
	 */
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws SchemaNotDefinedException, ObjectNotFoundException,
			ConnectionFailedException, ConnectorException {
		// A null object type falls back to "account", which handleObjectRequest relies on when a
		// request carries no type.
		if (objectType == null) {
			objectType = "account";
		}
		ResourceObject obj = null;
		Schema schema = getSchema(objectType);

		try {
			RPCService service = getService();
			Map<String, Object> App = new HashMap<String, Object>(getAttributes());
			// Adds objectType "group" or "user"; a schema that is neither gets no objectType
			// entry.
			this.addObjectTypeMapping(schema, App);
			Map<String, Object> Data = new HashMap<String, Object>();
			String encodedValue = RPCService.encode(App.get("password").toString());
			App.put("password", encodedValue);
			App.put(RETURNED_NATIVE_IDENTITY, identity);
			App.put(ATTR_GROUP_IDENTITY_ATTRIBUTE, this.getApplication().getSchema("group").getIdentityAttribute());
			App.put(ATTR_ACCOUNT_IDENTITY_ATTRIBUTE, this.getApplication().getSchema("account").getIdentityAttribute());
			App.put("schemaAttributes", schema.getAttributeInternalOrNames());

			Data.put("Application", App);
			RpcRequest request = new RpcRequest(RPC_SERVICE, "getObject", Data);

			RpcResponse response = service.execute(request);
			Map attrs = response.getResultAttributes();

			// When the response carries no result attributes, obj stays null and null is returned;
			// only a result map lacking "object" raises ObjectNotFoundException.
			if (attrs != null) {
				Map map = (Map) attrs.get("object");
				if (map == null) {
					throw new ObjectNotFoundException(identity);
				}

				obj = buildObject(schema, map);
			}
			return obj;
		} catch (GeneralException e) {
			// A missing object is reported as a GeneralException whose message
			// contains "User Not Found".
			if (e.getMessage().contains(ERROR_OBJECT_NOT_FOUND)) {
				// Any other failure text, or the not-found text anywhere in the message, decides
				// between the two exception types.
				throw new ObjectNotFoundException(identity);
			} else {
				throw new ConnectorException(e);
			}
		}
	}

	/**
	 * Builds the object through defaultTransformObject, then adds IIQDisabled only when
	 * BlockCredential is true; a false or absent value adds nothing rather than false.
	 */
	private ResourceObject buildObject(Schema schema, Map<String, Object> map) {
		ResourceObject obj = defaultTransformObject(schema, map, true);

		if (Util.getBoolean(map, ATTR_DISABLED)) {
			obj.put("IIQDisabled", new Boolean(true));
		}

		return obj;
	}

	/**
	 * Returns an iterator that fetches the objects in blocks from the
	 * IQService.
	 */
	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType, Filter filter, Map<String, Object> options) throws ConnectorException {

		// prepare must run before the iterator is handed out, because getNextBlock uses the
		// service that the constructor leaves null.
		Schema schema = this.getSchema(objectType);

		Office365Iterator itr = new Office365Iterator(schema, filter, options);
		itr.prepare();
		return itr;
	}

	/**
	 * Sends every request of the plan to the IQService. The results are set
	 * on the individual requests.
	 * 
	 * @throws ConnectorException
	 */
	@Override
	public ProvisioningResult provision(ProvisioningPlan plan) throws ConnectorException {
		// Outcomes are stored on each request through setResult; the local result variable is
		// reused as the current request's result while looping.
		ProvisioningResult result = new ProvisioningResult();
		
		if (_log.isDebugEnabled()) {
			_log.debug("Start provisioning");
		}

		if (plan != null) {
			try {
				//Masking password information from the log.
				ProvisioningPlan planCopy = (ProvisioningPlan) plan.deepCopy(BranoBexFactory.getCurrentContext());
				// The masking below works on a deep copy, so the real plan sent to the IQService
				// keeps its password values and only planCopy is logged.
				List<ProvisioningPlan.AbstractRequest> accts = planCopy.getAllRequests();
				if (Util.size(accts) > 0) {
					for (ProvisioningPlan.AbstractRequest account : accts) {
						List<AttributeRequest> attrRequests = account.getAttributeRequests();
						if ((attrRequests != null) && (attrRequests.size() > 0)) {
							ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
							while (iterator.hasNext()) {
								AttributeRequest attrReq = iterator.next();
								// Both the plain and the wrapped password names are matched
								// case-insensitively, and a currentPassword argument is masked as
								// well.
								if ("password".equalsIgnoreCase(attrReq.getName())
										|| "*password*".equalsIgnoreCase(attrReq.getName())) {
									attrReq.setValue("*****");
									// masking the current password if it is there
									if (attrReq.getArgs() != null
											&& attrReq.getArgs().containsKey("currentPassword")) {
										attrReq.getArgs().put("currentPassword", "*****");
									}
								}
							}
						}
					}
				}
				// log the request without any password information
				if (_log.isDebugEnabled()) {
					_log.debug("Provisioning plan: " + planCopy.toXml());
				}

				// Requests are handled one at a time; an exception in one is logged, added to that
				// request's result, passed to shouldRetry, and the loop continues with the next
				// request.
				List<ProvisioningPlan.AbstractRequest> objects = plan.getAllRequests();
				if (Util.size(objects) > 0) {
					for (ProvisioningPlan.AbstractRequest object : objects) {
						try {
							this.handleObjectRequest(object);
						} catch (Exception e) {
							if (_log.isErrorEnabled()) {
								_log.error("\nException occured in handling accountRequest. ", e);
							}
							// Reuses any result already on the request so earlier errors or
							// objects are kept alongside the new error.
							if (object.getResult() != null) {
								result = object.getResult();
							} else {
								result = new ProvisioningResult();
							}
							result.addError(e.getMessage());
							shouldRetry(e, null, result);
							object.setResult(result);
							continue;
						}
						// handleObjectRequest sets a result on success, so this normally takes
						// that result, including any re-read object, and marks it committed.
						if (object.getResult() != null) {
							result = object.getResult();
						}
						result.setStatus("committed");
						object.setResult(result);
					}
				}
			} catch (Exception e) {
				if (_log.isErrorEnabled()) {
					_log.error("\nException occured in handling accountRequest. ", e);
				}
				result.addError(e.getMessage());
				result.setStatus("failed");
				throw new ConnectorException(e);
			}
			if (_log.isDebugEnabled()) {
				_log.debug("Provisioning completed.");
			}
		}
		return null;
	}

	// Handliing the object based on type.
	private void handleObjectRequest(ProvisioningPlan.AbstractRequest objectReq) throws Exception {
		// Builds the Application map, prepares a copy of the request, sends it as a "provision"
		// RPC with any matching rules, checks the response for errors, and for creates re-reads
		// the new object into the result that it stores on the original request.
		ProvisioningResult provResult = new ProvisioningResult();
		ObjectOperation op = objectReq.getOp();
		// A request without an operation is treated as Modify, which also lets the forced password
		// change request be added.
		if (op == null)
			op = ObjectOperation.Modify;
		Map<String, Object> App = new HashMap<String, Object>(getAttributes());
		Map<String, Object> Data = new HashMap<String, Object>();
		String encodedValue = RPCService.encode(App.get("password").toString());
		App.put("password", encodedValue);
		App.put("schemaAttributes", this.getSchema("account").getAttributeInternalOrNames());
		App.put(ATTR_GROUP_IDENTITY_ATTRIBUTE, this.getApplication().getSchema("group").getIdentityAttribute());
		App.put(ATTR_ACCOUNT_IDENTITY_ATTRIBUTE, this.getApplication().getSchema("account").getIdentityAttribute());
		Data.put("Application", App);
		// The deep copy takes all edits below (encoding, boolean conversion, added and removed
		// requests), so the caller's request only gains its result.
		ProvisioningPlan.AbstractRequest req = (ProvisioningPlan.AbstractRequest) objectReq
				.deepCopy(BranoBexFactory.getCurrentContext());

		List<Template> templates = this.getApplication().getTemplates();
		// Collects field names from the first template whose usage is Create; the break stops
		// after that template, so later Create templates are not read.
		ListIterator<Template> itr = (templates != null ? templates.listIterator() : null);
		ArrayList<String> booleanAttributeList = new ArrayList<String>();
		ArrayList<String> stringAttributeList = new ArrayList<String>();
		Template.Usage obj = Template.Usage.Create;
		while (itr != null && itr.hasNext()) {
			Template temp = itr.next();
			if (temp.getUsage().equals(obj)) {
				List<Field> Fields = temp.getFields();
				ListIterator<Field> itrField = Fields.listIterator();

				while (itrField.hasNext()) {
					Field fd = itrField.next();
					if (fd != null) {
						if (fd.isType("boolean")) {
							booleanAttributeList.add(fd.getName());
						} else if (fd.isType("string")) {
							stringAttributeList.add(fd.getName());
						}
					}
				}
				break;
			}
		}

		List<AttributeRequest> attrRequests = req.getAttributeRequests();
		ProvisioningPlan.AttributeRequest forceChangeRequest = new AttributeRequest();
		ProvisioningPlan.AttributeRequest immutableID = null;
		ProvisioningPlan.AttributeRequest federatedDomain = null;
		if ((attrRequests != null) && (attrRequests.size() > 0)) {
			ListIterator<AttributeRequest> iterator = attrRequests.listIterator();
			while (iterator.hasNext()) {
				ProvisioningPlan.AttributeRequest attrRequest = iterator.next();
				String attrName = attrRequest.getName();
				// A missing attribute operation defaults to Add before the request is sent.
				if (attrRequest.getOperation() == null) {
					attrRequest.setOperation(Operation.Add);
				}

				// Secret values are encoded before sending; a null secret throws, which provision
				// records as that request's error.
				if (ProvisioningPlan.isSecret(attrName)) {
					if (attrRequest.getValue() == null) {
						Exception ex = new Exception("Null value for attribute " + attrRequest.getName());
						throw ex;
					}
					String secretValue = RPCService.encode(attrRequest.getValue().toString());
					attrRequest.setValue(secretValue);
				}

				// Fields typed boolean in the Create template are converted with Util.otob, so a
				// string value such as "true" is sent as a Boolean.
				if (booleanAttributeList.contains(attrRequest.getName())) {
					attrRequest.setValue(Util.otob(attrRequest.getValue()));
				}

				// Force Change Password
				if ((attrName.equalsIgnoreCase("*password*") || attrName.equalsIgnoreCase("password"))
						&& this.getApplication().getAttributeValue("SkipPreExpire") == null) {
					forceChangeRequest.setName("ForceChangePassword");
					forceChangeRequest.setValue(attrRequest.getBoolean("preExpire"));
					forceChangeRequest.setOp(Operation.Add);
				}

				// Create the immutableID attrubute if isFederatedDomain=true
				if (attrName.equalsIgnoreCase(ATTR_IS_FEDERATED_DOMAIN)) {
					federatedDomain = attrRequest;
					// The value must be a non-null Boolean; the cast does not parse strings.
					boolean attrVal = (boolean) attrRequest.getValue();
					if (attrVal) {
						if (_log.isDebugEnabled()) {
							_log.debug("isFederatedDomain = true");
						}
						// Create immutableID attribute
						String immutableIDValue = generateImmutableID();
						// generateImmutableID returns null when encoding fails, and then no
						// immutableID request is added.
						if (Util.isNotNullOrEmpty(immutableIDValue)) {
							immutableID = new ProvisioningPlan.AttributeRequest();
							immutableID.setName(ATTR_IMMUTABLEID);
							immutableID.setValue(immutableIDValue);
							immutableID.setOp(Operation.Set);
						}
					} else {
						if (_log.isDebugEnabled()) {
							_log.debug("isFederatedDomain = false");
						}
					}
				}

			}
		}
		// The forced password change is sent for every operation except Create, and only when a
		// password request set its name above.
		if (!op.equals(ObjectOperation.Create)) {
			if (forceChangeRequest.getName() != null) {
				req.add(forceChangeRequest);
			}
		}

		if (federatedDomain != null) {
			if (_log.isDebugEnabled()) {
				_log.debug("Removing isFederatedDomain from the provisioning policy");
			}
			// Removed after the loop has finished walking the attribute list, so the IQService
			// never receives isFederatedDomain.
			req.remove(federatedDomain);
		}

		if (immutableID != null) {
			req.add(immutableID);
		}

		Data.put("Request", req);

		// Rules are picked by the operation name, for example "Create" or "Modify".
		this.IncludeRules(op.toString(), Data);

		RPCService service = getService();
		RpcRequest request = new RpcRequest(RPC_SERVICE, "provision", Data);
		RpcResponse response = service.execute(request);
		// processResponse throws on reported errors, so a failed provision never reaches the
		// re-read and no result is set here.
		this.processResponse(response);

		// For creates, waits createAccountTimeLag seconds (default 2) before reading the new
		// object back; for example a value of "5" sleeps 5000 ms, and a non-numeric value throws
		// NumberFormatException.
		if (op.toString().equals("Create")) {
			int seconds = 2;
			String returnID = null;
			// The identity returned by the IQService is used only when the request had no native
			// identity of its own.
			if (response != null && objectReq.getNativeIdentity() == null
					&& response.getResultAttributes().get(RETURNED_NATIVE_IDENTITY) != null) {
				returnID = response.getResultAttributes().get(RETURNED_NATIVE_IDENTITY).toString();
			}
			if (this.getStringAttribute("createAccountTimeLag") != null) {
				seconds = Integer.parseInt(this.getStringAttribute("createAccountTimeLag"));
			}
			Thread.sleep(seconds * 1000);
			// A null request type makes getObject fall back to the account schema.
			ResourceObject rObject = this.getObject(objectReq.getType(), returnID != null ? returnID : objectReq.getNativeIdentity(), null);
			provResult.setObject(rObject);
		}
		objectReq.setResult(provResult);
	}

	/**
	 * Does nothing unless the nativeRules attribute exists; it must be a list of rule names, and
	 * each found rule whose type matches the operation is attached as preScript or postScript.
	 */
	private void IncludeRules(String operation, Map<String, Object> Data) throws Exception {
		if (this.getAttributes().containsKey("nativeRules")) {

			String strOperation = "";
			// Disable, enable and unlock share the modify rules; for example "Disable" looks for
			// types "rule_type_before_modify" and "rule_type_after_modify".
			if (operation.equalsIgnoreCase("disable") || operation.equalsIgnoreCase("enable")
					|| operation.equalsIgnoreCase("unlock")) {
				strOperation = "modify";
			} else {
				strOperation = operation;
			}

			String strPreScriptType = "rule_type_before_" + strOperation;
			String strPostScriptType = "rule_type_after_" + strOperation;

			for (Object strRuleName : (ArrayList) this.getAttributes().get("nativeRules")) {
				Rule ruleObj = (Rule) BranoBexFactory.getCurrentContext().getObject(Rule.class, (String) strRuleName);
				// Rule names that do not resolve are skipped; when several rules match one type,
				// the last one in the list replaces the earlier ones in Data.
				if (ruleObj != null) {
					// Works on a copy so decrypting and re-encoding the rule password does not
					// change the stored rule.
					Rule rule = (Rule) ruleObj.deepCopy(BranoBexFactory.getCurrentContext());
					Rule.Type ruleType = rule.getType();
					String password = (String) rule.getAttributeValue("password");
					if (password != null) {
						// The stored value is decrypted first, then encoded the same way as the
						// connection password.
						rule.setAttribute("password", RPCService.encode(this.getDecryptedAttributeValue(password)));
					}
					if (ruleType.getMessageKey().equalsIgnoreCase(strPreScriptType)) {
						Data.put("preScript", rule);
					} else if (ruleType.getMessageKey().equalsIgnoreCase(strPostScriptType)) {
						Data.put("postScript", rule);
					}
				}
			}

		}
	}

	/**
	 * Similar to provisioning we call the rpc in the service to do the
	 * authentication. We support auth at the user level not the group level so
	 * the schema is hardcoded
	 */
	@Override
	public ResourceObject authenticate(String username, String password)
			throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {
		// Checks the given credentials through an "authenticate" RPC against the account schema
		// and returns the user's object, or raises not-found or expired-password exceptions.
		ResourceObject obj = null;
		Schema schema = this.getSchema("account");
		try {
			RPCService service = getService();
			Map<String, Object> App = new HashMap<String, Object>(getAttributes());
			Map<String, Object> Data = new HashMap<String, Object>();
			String encodedValue = RPCService.encode(App.get("password").toString());
			// The encoded connection password and the user's password are both placed in Data,
			// under the two names getService registers as encrypted attributes.
			Data.put("password", encodedValue);
			Data.put("*password*", password);

			Data.put("identity", username);
			App.put("schemaAttributes", this.getSchema("account").getAttributeInternalOrNames());

			Data.put("Application", App);
			RpcRequest request = new RpcRequest(RPC_SERVICE, "authenticate", Data);
			RpcResponse response = service.execute(request);
			Map attrs = response.getResultAttributes();

			// A missing result map and a result map without "object" both give
			// ObjectNotFoundException.
			if (attrs == null) {
				throw new ObjectNotFoundException("Could not locate object :" + username + " on the Office 365.");
			} else {
				Map map = (Map) attrs.get("object");
				if (map == null) {
					throw new ObjectNotFoundException("Could not locate object :" + username + " on the Office 365.");
				} else {
					obj = buildObject(schema, map);
					// A true ForceChangePassword flag turns a successful login into
					// ExpiredPasswordException, which still carries the built object.
					if (attrs.containsKey("ForceChangePassword")) {
						boolean changePwd = (boolean) attrs.get("ForceChangePassword");
						if (changePwd) {
							ExpiredPasswordException ex = new ExpiredPasswordException(username);
							ex.setResourceObject(obj);
							throw ex;
						}
					}
				}
			}
		} catch (ExpiredPasswordException e) {
			// Rethrown as they are; any other GeneralException is wrapped in ConnectorException.
			throw e;
		} catch (ObjectNotFoundException e) {
			throw e;
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}
		return obj;
	}

	/**
	 * Raises a GeneralException listing all reported errors joined with listToCsv; nothing is
	 * checked unless the response reports errors.
	 */
	private void processResponse(RpcResponse response) throws GeneralException {
		if (response.hasErrors()) {
			List<String> errors = response.getErrors();
			if (errors != null && errors.size() > 0) {
				String str = Util.listToCsv(errors);
				throw new GeneralException("Error(s) reported back from the IIQService." + str);
			}
			List<String> messages = response.getMessages();
			if (messages != null && messages.size() > 0) {
				messages.addAll(messages);
			}
		}
	}

	/**
	 * Tells the IQService whether the request is about users or groups; only getObject and the
	 * iterator call it.
	 */
	private void addObjectTypeMapping(Schema schema, Map<String, Object> attrs) {
		if (this.isGroup(schema)) {
			attrs.put("objectType", CONFIG_NATIVE_GROUP);
		} else if (this.isAccount(schema)) {
			attrs.put("objectType", CONFIG_NATIVE_USER);
		}
	}

	/**
	 * Builds the rpc service client for the configured IQService host and
	 * port. Password attributes are sent encrypted.
	 */
	protected RPCService getService() throws ConnectorException {
		// The initial port value is replaced by the configured one; a failure to read either
		// attribute ends in ConnectorException.
		String host = null;
		int port = 5050;
		try {
			host = getStringAttribute("IQServiceHost");
			port = getRequiredIntAttribute("IQServicePort");
		} catch (GeneralException e) {
			throw new ConnectorException(e);
		}

		RPCService service = new RPCService(host, port);
		service.setConnectorServices(this.getConnectorServices());
		// Both password names are registered as encrypted, matching the keys that authenticate and
		// provisioning send.
		service.addEncryptedAttribute("password");
		service.addEncryptedAttribute("*password*");
		return service;
	}

	/**
	 * Builds an immutable ID from a random UUID encoded as Base64; a 36-character UUID gives 48
	 * Base64 characters when each character takes one byte. Any exception is logged and null is
	 * returned.
	 */
	private String generateImmutableID() {
		String immutableID = null;
		try {
			String uuid = UUID.randomUUID().toString();
			if ((uuid != null) && (!uuid.equals(""))) {
				uuid = ConvertTools.convertToBase64StringFromString(uuid, null);
			}
			immutableID = uuid;
			if (_log.isDebugEnabled()) {
				_log.debug("immutableID genrated " + immutableID);
			}
		} catch (Exception e) {
			if (_log.isErrorEnabled()) {
				_log.error("Error ocured while genrating ImmutableID", e);
			}
		}
		return immutableID;
	}

	/**
	 * Each rpc call returns a block of objects as a list of maps, which is
	 * then looped over.
	 */
	@SuppressWarnings("unchecked")
	protected class Office365Iterator extends AbstractObjectIterator {

		/**
		 * Set from each response's isComplete; once true, no further blocks are requested.
		 */
		private boolean _complete;
		/**
		 * Null for the first call, then taken from each response and sent with the next request so
		 * the IQService continues the same listing.
		 */
		private String _requestId = null;
		private List<String> _errors;
		/**
		 * Warnings gathered across all blocks and logged once when iteration ends.
		 */
		private List<String> _messages;

		private RPCService _service;
		private Iterator<Map> _objects;

		private Filter _filter;
		/**
		 * One-element lookahead filled by hasNext and cleared by next.
		 */
		private Map _nextObject;

		public Office365Iterator(Schema schema, Filter filter, Map<String, Object> options) {
			super(schema);
			_complete = false;
			_filter = filter;
			_nextObject = null;

			_service = null;
			_objects = null;
		}

		/**
		 * Must be called before hasNext, since getNextBlock uses _service without checking it.
		 */
		public void prepare() throws ConnectorException {
			_service = getService();
		}

		@Override
		public boolean hasNext() {
			// Repeated calls to hasNext without next return true without fetching again.
			if (_nextObject != null) {
				return true;
			}
			boolean hasNext = false;
			try {
				// A new block is fetched only when the current one is used up and the last
				// response did not report completion.
				if (_objects == null || !_objects.hasNext()) {
					List<Map> nextBlock = null;

					if (!_complete) {
						nextBlock = this.getNextBlock();
					}

					if (nextBlock != null) {
						_objects = nextBlock.iterator();
					} else {
						_objects = null;
					}
				}

				if (_objects != null && _objects.hasNext()) {
					_nextObject = _objects.next();
					if (_nextObject != null) {
						hasNext = true;
					}
				} else {
					_log.debug("COMPLETE.");
				}

				// Runs each time iteration ends, so errors are raised and warnings logged at the
				// end of the listing.
				if (!hasNext) {
					processErrorsAndWarnings();
				}
			} catch (GeneralException e) {
				// hasNext cannot throw checked exceptions, so remote failures surface as
				// RuntimeException.
				throw new RuntimeException(e);
			}
			return hasNext;
		}

		@Override
		public ResourceObject next() {

			// next never fetches on its own; callers must call hasNext first, or this exception is
			// thrown.
			if (_nextObject == null) {
				throw new NoSuchElementException("No more matching elements");
			}

			Map current = _nextObject;
			_nextObject = null;
			return buildObject(_schema, current);
		}

		/**
		 * Only composite filters are read: the first child whose property matches the name
		 * case-insensitively supplies the value, and any other filter gives null.
		 */
		private String getFilterValue(String AttrName) {
			String value = null;
			if (_filter instanceof Filter.CompositeFilter) {
				CompositeFilter compFilter = (Filter.CompositeFilter) _filter;
				for (Filter filter : (List<Filter>) compFilter.getChildren()) {
					LeafFilter lf = (Filter.LeafFilter) filter;
					if (lf.getProperty().equalsIgnoreCase(AttrName)) {
						value = (String) lf.getValue();
						break;
					}
				}
			}
			return value;
		}

		private List<Map> getNextBlock() throws GeneralException {
			List<Map> objects = null;

			Map<String, Object> App = new HashMap<String, Object>(getAttributes());
			addObjectTypeMapping(_schema, App);

			Map<String, Object> Data = new HashMap<String, Object>();
			String encodedValue = RPCService.encode(App.get("password").toString());
			App.put("password", encodedValue);
			App.put(ATTR_GROUP_IDENTITY_ATTRIBUTE, getApplication().getSchema("group").getIdentityAttribute());
			App.put(ATTR_ACCOUNT_IDENTITY_ATTRIBUTE, getApplication().getSchema("account").getIdentityAttribute());

			if (_filter != null) {
				// Only the UserID condition is sent to the IQService; a filter without one sends a
				// null filter value.
				App.put("filter", getFilterValue("UserID"));
			}

			App.put("schemaAttributes", _schema.getAttributeInternalOrNames());
			Data.put("Application", App);

			RpcRequest request = new RpcRequest(RPC_SERVICE, "iterateObjects", Data);

			if (_requestId != null)
				request.setRequestId(_requestId);

			if (_log.isDebugEnabled())
				_log.debug("RPC Request" + Office365Connector.this.toXml(request));

			RpcResponse response = _service.execute(request);

			if (response != null) {
				if (_log.isDebugEnabled())
					_log.debug("RPC Response " + Office365Connector.this.toXml(response));

				// Errors stop the iteration right away, while warnings are stored for the end.
				processResponse(response);
				_requestId = response.getRequestId();
				_complete = response.isComplete();

				Map attrs = response.getResultAttributes();
				if (attrs != null) {
					// Each block arrives as a list of attribute maps under objectList; a response
					// without result attributes yields a null block.
					objects = (List<Map>) attrs.get("objectList");
				} else {
					objects = null;
				}

				return objects;
			} else {
				throw new GeneralException("NULL Response returned from the remote rpc.");
			}
		}

		/**
		 * Raises stored errors as one GeneralException, otherwise logs stored warnings joined with
		 * listToCsv.
		 */
		private void processErrorsAndWarnings() throws GeneralException {
			if (_errors != null && _errors.size() > 0) {
				String str = Util.listToCsv(_errors);
				throw new GeneralException("Error(s) reported back from the IIQService." + str);
			}

			if (_messages != null && _messages.size() > 0) {
				String str = Util.listToCsv(_messages);
				_log.warn(str);
			}
		}

		/**
		 * Unlike the outer processResponse, keeps reported messages in _messages so they can be
		 * logged when iteration ends.
		 */
		private void processResponse(RpcResponse response) throws GeneralException {
			if (response.hasErrors()) {
				List<String> errors = response.getErrors();
				if (errors != null && errors.size() > 0) {
					String str = Util.listToCsv(errors);
					throw new GeneralException("Error(s) reported back from the IIQService." + str);
				}
				List<String> messages = response.getMessages();
				if (messages != null && messages.size() > 0) {
					if (_messages == null) {
						_messages = new ArrayList<String>();
					}
					_messages.addAll(messages);
				}
			}
		}

		@Override
		public void close() {
			// Does nothing when prepare never created the service.
			if (_service != null)
				_service.close();
		}
	}
}
