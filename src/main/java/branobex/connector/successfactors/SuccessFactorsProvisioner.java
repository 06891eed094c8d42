/*
 * Handles MODIFY provisioning plans for SuccessFactors accounts. provision validates each request,
 * sorts the recognised attributes into a provisionMap and passes that map to a configured rule,
 * which receives a freshly authenticated SOAP and REST session. The public provisionEmail,
 * provisionPhone and provisionUsername methods resolve the person's external id (through a SOAP
 * CompoundEmployee query, retried as a contingent worker) or the user id, then send one OData
 * upsert POST per value. _soapApi and _restApi are assigned only inside
 * handleSuccessFactorsOperations, so these public methods depend on that call having run first.
 * The connection settings come from the aggregator's sfConfigMap.
 */
package branobex.connector.successfactors;

import com.google.gson.JsonObject;
import com.successfactors.sfapi.server.SFWebServiceFaultException;
import com.successfactors.sfapi.sfobject.SFObject;

import connector.common.Util;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axiom.om.OMElement;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import branobex.connector.ConnectorException;
import branobex.connector.InvalidConfigurationException;
import branobex.connector.InvalidRequestException;
import branobex.connector.SuccessFactorsConnector;
import branobex.connector.successfactors.IMSFExceptionHandlerService.ExceptionOperationTypes;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.connector.successfactors.sfapi.SuccessFactorsSoapApi;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.Operation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;
import branobex.tools.SensitiveTraceReturn;

/**
 * This class is to enable provisioning operations for SuccessFactors
 * connectorImpl.
 *
 */
public class SuccessFactorsProvisioner {

	private static Log log = LogFactory.getLog(SuccessFactorsProvisioner.class);
	/**
	 * Both sessions stay null until handleSuccessFactorsOperations authenticates them, and each
	 * authentication replaces the previous session object.
	 */
	private SuccessFactorsSoapApi _soapApi;
	private SuccessFactorsRestApi _restApi;
	private Application _app;
	/**
	 * Derived in initializeSFApi from the application's baseUrl and soapApiVersion attributes.
	 */
	private String _soapURL;
	private String _soapVersion;
	/**
	 * Receives every exception raised in provisionPhone, tagged as a MODIFY operation.
	 */
	private IMSFExceptionHandlerService sfExceptionHandler;
	/**
	 * The constructor replaces this empty map with the aggregator's map object. It is read for
	 * companyId, userName, password, apiTimeout and restOdataUrl, and is passed whole to the REST
	 * client.
	 */
	Map<String, String> sfConfigMap = new HashMap<String, String>();
	SuccessFactorsConnector _sfObj;
	List<String> attributesToUpdateList = Arrays.asList("BusinessPhone",
			"BusinessPhoneCountryCode", "BusinessExtension", "Cell",
			"CellCountryCode", "CellExtension", "Fax", "FaxCountryCode",
			"FaxExtension");
	/**
	 * provision sends attribute names found in these three lists to the BusinessPhone, CellPhone
	 * or Fax holder respectively, so each name must appear in exactly one list.
	 */
	List<String> updateBusinessPhoneList = Arrays.asList("BusinessPhone",
			"BusinessPhoneCountryCode", "BusinessExtension");
	List<String> updateCellPhoneList = Arrays.asList("Cell",
			"CellCountryCode", "CellExtension");
	List<String> updateFaxList = Arrays.asList("Fax", "FaxCountryCode",
			"FaxExtension");
	/**
	 * Supplies the configuration map, getConfigParameter, and the account lookup used by
	 * provisionUsername.
	 */
	private SuccessFactorsAccountAggregator successFactorAggregator = null ;


	/**
	 * Shares the aggregator's configuration map by reference, so no settings are read until
	 * getConfigParameter runs later.
	 */
	public SuccessFactorsProvisioner(Application app,SuccessFactorsConnector successFactorConnectorImpl) {
		_app = app;
		_sfObj = successFactorConnectorImpl;
		this.sfExceptionHandler = new SFExceptionHandlerService();

		this.successFactorAggregator = new SuccessFactorsAccountAggregator(_app, successFactorConnectorImpl);
		sfConfigMap = successFactorAggregator.sfConfigMap;
	}

	private String getApplicationAttributes(String attribute) {
		return _app.getAttributes().getString(attribute);
	}

	/**
	 * Configuration has to be loaded before initializeRestApi copies sfConfigMap into the client.
	 * The order authenticate then authorize matches the client's API, and the resulting session is
	 * later handed to the rule and used by executeRestCallForProvision.
	 */
	private void authenticateAndAutherizeRestApi() throws Exception {
		successFactorAggregator.getConfigParameter();
		_restApi =  initializeRestApi();
		_restApi.authenticate();
		_restApi.authorize();
	}

	/**
	 * Builds an OData upsert body for a PerEmail entity. For example, personExternalID 1001 with
	 * emailType B gives the uri PerEmail(personIdExternal='1001',emailType='B'), together with
	 * isPrimary, personIdExternal and emailAddress. A null or empty address throws before any JSON
	 * is built.
	 */
	private JsonObject constructJsonBodyForEmailProvision(String personExternalID, boolean isPrimary, String attributeName, String attributeValue, String emailType) throws InvalidRequestException {
		JsonObject jsonBody = new JsonObject();
		JsonObject innerJsonBody = new JsonObject();
		if(Util.isNullOrEmpty(attributeValue)) {
			log.error("Empty email address provided -------> " + attributeName);
			throw new InvalidRequestException("Empty email address provided -------> " + attributeName);
		}
		innerJsonBody.addProperty("uri", "PerEmail" + "(" + "personIdExternal" + "='" + personExternalID + "'," + "emailType" + "='"+ emailType +"')");
		jsonBody.addProperty("isPrimary", isPrimary);
		jsonBody.add("__metadata", innerJsonBody);
		jsonBody.addProperty("personIdExternal", personExternalID);
		jsonBody.addProperty("emailAddress", attributeValue);
		log.debug("Json body for email provision is ---> "+jsonBody);
		return jsonBody;
	}

	/**
	 * Builds an upsert body that sets only the username. For example, userID u1 gives the uri
	 * User('u1'). An empty value throws InvalidRequestException.
	 */
	private JsonObject constructJsonBodyForUsernameProvision(String userID, String attributeName, String attributeValue) throws InvalidRequestException {
		JsonObject jsonBody = new JsonObject();
		JsonObject innerJsonBody = new JsonObject();
		if(Util.isNullOrEmpty(attributeValue)) {
			log.error("Empty username provided -------> " + attributeName);
			throw new InvalidRequestException("Empty username provided -------> " + attributeName);
		}

		innerJsonBody.addProperty("uri", "User" + "(" + "'" + userID + "')");
		jsonBody.addProperty("username", attributeValue);
		jsonBody.add("__metadata", innerJsonBody);
		log.debug("Json body for username provision is ---> "+jsonBody);
		return jsonBody;
	}

	/**
	 * Returns null when the query result has no "data" array, which provisionEmail and
	 * provisionPhone treat as the signal to retry as a contingent worker. Each record's extra
	 * elements are serialised to XML and handed to extractPersonExternalID.
	 */
	private String getPersonalExternalID(Map<String, Object> queryResult) throws ConnectorException, IOException {
		SFObject[] data = (SFObject[])queryResult.get("data");
		if(null == data){ return null;}
		String personExternalID = null;
		for (SFObject dataIterator : data){
			OMElement[] omElement = dataIterator.getExtraElement();
			for(OMElement omElementIterator : omElement) {
				personExternalID = extractPersonExternalID(omElementIterator.toString());
				// The break ends the scan of the current record's elements as soon as a non-empty
				// id is found.
				if(Util.isNotNullOrEmpty(personExternalID)){
					break;
				}
			}
		}
		return personExternalID;
	}

	/**
	 * Parses the XML with DOM and checks only the direct children of the root element for
	 * person_id_external. It returns the first non-empty text and null if none is found. The null
	 * or empty input check sits inside the try, but its ConnectorException is not one of the
	 * caught types, so it propagates unchanged. An IOException from parse is not caught here
	 * either.
	 */
	private String extractPersonExternalID(String xmlDataToBeParsed) throws ConnectorException, IOException {
		String personIdExternal = null;
		Document doc;
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		log.debug("XML to be parsed for getting external personal id --->"+xmlDataToBeParsed);
		try {
			// Reject DOCTYPE declarations so no external entities are resolved
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			if(Util.isNullOrEmpty(xmlDataToBeParsed)) {
				throw new ConnectorException("XML to be parsed is null");
			}
			// getBytes uses the platform default charset.
			InputStream is = new ByteArrayInputStream(xmlDataToBeParsed.getBytes());
			doc = builder.parse(is);
			Element element = doc.getDocumentElement();
			if(element == null ) {
				throw new ConnectorException("Unable to get first element of the XML");
			}
			NodeList nodes = element.getChildNodes();
			for(int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if(node.getNodeName().equals("person_id_external")) {
					personIdExternal = node.getTextContent();
					if(Util.isNotNullOrEmpty(personIdExternal)){
						return personIdExternal;
					}
				}
			}
		} catch (ParserConfigurationException pce) {
			log.error("Unable to parse xml ------> " + xmlDataToBeParsed);
			throw new ConnectorException("Unable to parse xml ------>" + xmlDataToBeParsed);
		} catch (SAXException saxe) {
			log.error("Unable to parse xml ------> " + xmlDataToBeParsed);
			throw new ConnectorException("Unable to parse xml ------>" + xmlDataToBeParsed);
		} catch (FileNotFoundException fnf) {
			log.error("Unable to convert xml to fileInputStream  ------> " + xmlDataToBeParsed);
			throw new ConnectorException("Unable to convert xml to fileInputStream  ------> " + xmlDataToBeParsed);
		}
		return personIdExternal;
	}

	/**
	 * Queries CompoundEmployee by person_id, with the value quoted through escapeSfqlLiteral. In
	 * the non-contingent branch, a result without data is not an error; it yields null so the
	 * caller can retry with isContingentWorker='true'. In the contingent branch, missing data
	 * fails at once. Exceptions raised inside the try are re-thrown through the catch clauses
	 * below, so most of them arrive wrapped in ConnectorException.
	 */
	private String getExternalPersonalID(String nativeIdentity,boolean isContingentWorker) throws ConnectorException, IOException {
		Map<String, Object> queryResult = new HashMap<String, Object>();
		try {
			if(isContingentWorker){
				queryResult = _soapApi.initialQuery("select person from CompoundEmployee where person_id='"+escapeSfqlLiteral(nativeIdentity)+"' and "+"isContingentWorker='true'",
						"1");
				SFObject[] data = (SFObject[])queryResult.get("data");
				if(null == data){
					log.error("No data exists for the provided user, please check nativeIdentity --------> " + nativeIdentity);
					throw new InvalidRequestException("No data exists for the provided user, please check nativeIdentity ----------> " + nativeIdentity);
				}
			}else{
				queryResult = _soapApi.initialQuery("select person from CompoundEmployee where person_id='"+escapeSfqlLiteral(nativeIdentity)+"'", "1");
			}

			if(queryResult == null) {
				log.error("Invalid native identity is being passed -----> " + nativeIdentity);
				throw new InvalidConfigurationException("Invalid native identity is being passed -----> " + nativeIdentity);
			}
		}catch (InvalidConfigurationException e) {
			// Re-wraps the exception so it keeps its configuration-error type and is not turned
			// into a generic ConnectorException by the last clause.
			throw new  InvalidConfigurationException(e);
		}catch (SFWebServiceFaultException sfwsfe) {
			// A SOAP fault becomes an unchecked exception whose text carries the fault's error
			// code and message.
			throw new RuntimeException("Provided user don't have permission"+sfwsfe.getFaultMessage().getSFWebServiceFault().getErrorCode()+" error message- "+sfwsfe.getFaultMessage().getSFWebServiceFault().getErrorMessage());
		}
		catch(Exception e) {
			throw new ConnectorException(e);
		}
		return getPersonalExternalID(queryResult);
	}

	/**
	 * Doubles each single quote so the value stays inside the quoted literal, for example O'Brien
	 * becomes O''Brien. A null value passes through as null.
	 */
	private static String escapeSfqlLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Creates a new SOAP client and logs it in on every call, discarding any earlier session.
	 */
	private void authenticateSoapApi() throws RemoteException  {
		_soapApi = initializeSFApi();
		_soapApi.authenticate();
	}

	/**
	 * The version defaults to v1 when the attribute is null. For example, baseUrl X with no
	 * version configured gives X/sfapi/v1/soap. The credentials and timeout are read from
	 * sfConfigMap, so getConfigParameter must have filled it first.
	 */
	private SuccessFactorsSoapApi initializeSFApi() {
		this._soapVersion = getApplicationAttributes("soapApiVersion");
		if (this._soapVersion == null) {
			this._soapVersion = "v1";
		}

		this._soapURL = getApplicationAttributes("baseUrl") + "/sfapi/" + this._soapVersion + "/soap";
		log.info("SOAP url being fired is ------->" + this._soapURL);
		return new SuccessFactorsSoapApi(_soapURL, sfConfigMap.get("companyId"), sfConfigMap.get("userName"),
				sfConfigMap.get("password"),sfConfigMap.get("apiTimeout"));
	}

	/**
	 * Never throws for a bad plan. Every exception, including a failed validation, is logged and
	 * turned into a new result with status "failed" and the exception text. provisionMap and the
	 * three phone holders are declared outside the loop, so entries collected for one request are
	 * still present when later requests run the rule. The result returned is the one from the last
	 * request processed.
	 */
	public ProvisioningResult provision(ProvisioningPlan plan)
			throws ConnectorException {

		ProvisioningResult provisioningResult = new ProvisioningResult();
		Map<String, Object> provisionMap = new HashMap<String, Object>();
		BusinessPhone businessPhone = null;
		CellPhone cellPhone = null;
		Fax fax = null;
		try {
			// A null plan is reported through the catch block below as a failed result, not thrown
			// to the caller.
			if(null == plan) throw new ConnectorException("Empty provision plan is passed");
			List<AbstractRequest> abstractRequestList = plan.getAllRequests();
			if(Util.isEmpty(abstractRequestList)) {
				throw new InvalidRequestException("Invalid plan, empty AccountRequest detected " + _sfObj.logPlan(plan));
			}
			Map<String, Object> attributeRequestMap  = new HashMap<String, Object>();
			// Requests are checked one at a time, so an invalid request stops the plan after
			// earlier requests have already run the rule.
			for (AbstractRequest abstractRequest : abstractRequestList) {
				if(abstractRequest.isEmpty()) {
					throw new InvalidRequestException("Invalid plan detected " + _sfObj.logPlan(plan));
				}
				if(Util.isEmpty(abstractRequest.getNativeIdentity())) {
					throw new InvalidRequestException("Invalid plan, empty NativeIdentity detected " + _sfObj.logPlan(plan));
				}

				ObjectOperation objectOperation = abstractRequest.getOp();
				if(null == objectOperation) {
					throw new InvalidRequestException("Invalid plan, empty operation in AccountRequest detected " + _sfObj.logPlan(plan));
				}
				// Only MODIFY is accepted, compared without regard to case; any other operation
				// fails the whole plan.
				if(objectOperation.name().equalsIgnoreCase("MODIFY")) {
					List<AttributeRequest> attributeRequest = abstractRequest.getAttributeRequests();
					if(Util.isEmpty(attributeRequest)) {
						throw new InvalidRequestException("Invalid plan, empty attributeRequest in plan detected " + _sfObj.logPlan(plan));
					}
					Iterator<AttributeRequest> attributeRequestIterator = attributeRequest.iterator();

					while(attributeRequestIterator.hasNext()) {
						AttributeRequest attributeRequests = attributeRequestIterator.next();
						Operation attributeRequestOperation = attributeRequests.getOp();
						if(null == attributeRequestOperation) {
							throw new InvalidRequestException("Invalid plan, empty operation in AttributeRequest detected " + _sfObj.logPlan(plan));
						}
						String name = attributeRequests.getName();
						if(Util.isEmpty(name)) {
							throw new InvalidRequestException("Invalid plan, empty AttributeRequestName in plan detected " + _sfObj.logPlan(plan));
						}
						// Names that match none of these branches are recorded only in
						// attributeRequestMap and never reach the rule through provisionMap.
						if(name.equals("PrimaryEmailAddress")){
							provisionMap.put("PrimaryEmailAddress",attributeRequests);
						} else if (updateBusinessPhoneList.contains(name)) {
							// The set* helpers never return null, so the null checks always pass.
							// The same holder is stored again each time, collecting every field of
							// its group seen in this plan.
							businessPhone = setBusinessPhone(businessPhone,	attributeRequests,name);
							if(businessPhone != null){
								provisionMap.put("UpdatePhone",businessPhone);
							}
						} else if (updateCellPhoneList.contains(name)) {
							cellPhone = setCellPhone(cellPhone,attributeRequests,name);
							if(cellPhone != null){
								provisionMap.put("UpdateCell",cellPhone);
							}
						} else if (updateFaxList.contains(name)) {
							fax = setFax(fax, attributeRequests, name);
							if(fax != null){
								provisionMap.put("UpdateFax",fax);
							}
						} else if(name.equals("Username")){
							provisionMap.put("Username",attributeRequests);
						}
						// attributeRequestMap holds each attribute's XML-form value and is used
						// here only for the debug log.
						String value = attributeRequests.getValueXmlAttribute();
						attributeRequestMap.put(name, value);
					}
					String provisioningRule = null;
					// The rule name comes from the connector attribute
					// successFactorsOperationProvisioning. A null or empty name produces a failed
					// result inside handleSuccessFactorsOperations, not an exception.
					provisioningRule = _sfObj.getStringAttribute("successFactorsOperationProvisioning");
					provisioningResult = handleSuccessFactorsOperations(provisioningRule,_app.getAccountSchema(), plan, abstractRequest,provisionMap);
					log.debug("Content of attributeRequestMap are "+attributeRequestMap.toString());
				} else {
					throw new ConnectorException(objectOperation + " operation is not supported for SuccessFactors as of now");
				}
			}
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			// A new result replaces any result already received from the rule, so only the error
			// is reported.
			provisioningResult = new ProvisioningResult();
			provisioningResult.addError(e.toString());
			provisioningResult.setStatus("failed");
		}
		return provisioningResult;
	}

	/**
	 * Creates the holder on first use and fills in the one field that name selects. For example,
	 * requests for Fax 555 and FaxExtension 12 leave one holder with both fields set and the
	 * country code null. A value that is not a String throws ClassCastException, which provision
	 * reports as a failure.
	 */
	private Fax setFax(Fax fax,AttributeRequest attributeRequests, String name) {
		if(fax == null){
			fax = new Fax();
		}
		String value = (String) attributeRequests.getValue();
		if(name.equals("Fax")){
			fax.setFax(value);
		}
		if(name.equals("FaxCountryCode")){
			fax.setFaxCountryCode(value);
		}
		if(name.equals("FaxExtension")){
			fax.setFaxExtension(value);
		}
		return fax;
	}

	/**
	 * Same pattern as setFax for the Cell, CellCountryCode and CellExtension fields.
	 */
	private CellPhone setCellPhone(CellPhone cellPhone,AttributeRequest attributeRequests, String name) {
		if(cellPhone == null){
			cellPhone = new CellPhone();
		}
		String value = (String) attributeRequests.getValue();
		if(name.equals("Cell")){
			cellPhone.setCellPhone(value);
		}
		if(name.equals("CellCountryCode")){
			cellPhone.setCellCountryCode(value);
		}
		if(name.equals("CellExtension")){
			cellPhone.setCellExtension(value);
		}
		return cellPhone;
	}

	/**
	 * Same pattern as setFax. BusinessPhoneCountryCode is stored through setBusinessCountryCode.
	 */
	private BusinessPhone setBusinessPhone(BusinessPhone businessPhone,AttributeRequest attributeRequests, String name) {
		if(businessPhone == null){
			businessPhone = new BusinessPhone();
		}
		String value = (String) attributeRequests.getValue();
		if(name.equals("BusinessPhone")){
			businessPhone.setBusinessPhone(value);
		}
		if(name.equals("BusinessPhoneCountryCode")){
			businessPhone.setBusinessCountryCode(value);
		}
		if(name.equals("BusinessExtension")){
			businessPhone.setBusinessExtension(value);
		}
		return businessPhone;
	}

	/**
	 * A missing rule name returns a failed result before any network call is made. Configuration
	 * loading and both authentications happen outside the try, so their failures propagate to
	 * provision's catch. Failures inside the rule become a failed result that carries the
	 * exception message.
	 */
	private ProvisioningResult handleSuccessFactorsOperations(String provisionigOperationRule,Schema schema,ProvisioningPlan plan,AbstractRequest request,Map<String, Object> provisionMap) throws Exception {
		ProvisioningResult result = new ProvisioningResult();
		if (Util.isNullOrEmpty(provisionigOperationRule)) {
			log.info("ProvisioningRule must be specified.");
			result.setStatus("failed");
			result.addError(new Message("error_message_custom_provisioning_configuration"));
			return result;
		}
		// The configuration must be loaded before either client is built, because both read
		// sfConfigMap. The SOAP session comes before REST, matching the order in which
		// provisionEmail and provisionPhone later use them.
		successFactorAggregator.getConfigParameter();
		authenticateSoapApi();
		authenticateAndAutherizeRestApi();
		try {
			// These keys form the rule's inputs. successFactorsRestSession gives the rule the
			// authorised REST client used by the public provision helpers.
			Map<String, Object> ruleContext = new HashMap<String, Object>();
			ruleContext.put("application", _sfObj.getApplication());
			ruleContext.put("schema", schema);
			ruleContext.put("plan", plan);
			ruleContext.put("connector", _sfObj);
			ruleContext.put("provisionMap", provisionMap);
			ruleContext.put("successFactorsRestSession", _restApi);
			if(request != null){
				ruleContext.put("request", request);
			}
			Object ruleProvisionObject = _sfObj.getConnectorServices().runRule(provisionigOperationRule, ruleContext);
			if(ruleProvisionObject instanceof ProvisioningResult){
				result = (ProvisioningResult)ruleProvisionObject;
				// Attaching the rule's result to the request makes it visible on the plan as well
				// as through the return value.
				if(null != request) {
					request.setResult(result);
				}
			}else{
				// Any other return value, including null, is counted as committed and only logged.
				result.setStatus("committed");
				log.info("ProvisioningRule must return a ProvisioningResult.");
			}
		} catch (Exception e) {
			result.setStatus("failed");
			result.addError(e.getMessage());
		}
		return result;
	}

	@SensitiveTraceReturn
	private SuccessFactorsRestApi initializeRestApi() {
		return new SuccessFactorsRestApi(sfConfigMap);
	}

	/**
	 * Provision Email address for an existing SuccessFactors account.
	 * @param nativeIdentity
	 * @param isPrimary
	 * @param emailObject
	 * @throws ConnectorException
	 * @throws IOException
	 */
	public void provisionEmail(String nativeIdentity, boolean isPrimary, Object emailObject, String emailType) throws ConnectorException, IOException {
		// The lookup tries a regular employee first and then a contingent worker, failing only
		// when both return nothing. emailObject must be an AttributeRequest whose value is a
		// String, as stored under PrimaryEmailAddress by provision. Every exception, including
		// ConnectorException, is wrapped in a new ConnectorException.
		boolean isContingentWorker = false;
		JsonObject jsonBody = null;
		String personExternalID = null;
		try {
			personExternalID = getExternalPersonalID(nativeIdentity, isContingentWorker);
			if(Util.isNullOrEmpty(personExternalID)){
				// The second lookup fails on its own when no contingent-worker data exists, so the
				// empty check below covers the case where the query returns data but no
				// person_id_external.
				isContingentWorker = true;
				personExternalID=getExternalPersonalID(nativeIdentity, isContingentWorker);
				if(Util.isNullOrEmpty(personExternalID)) {
					log.error("No data exists for the provided user, please check nativeIdentity --------> " + nativeIdentity);
					throw new InvalidRequestException("No data exists for the provided user, please check nativeIdentity ----------> " + nativeIdentity);
				}
			}
			AttributeRequest emailAttrReq = (AttributeRequest) emailObject;
			String attributeName = emailAttrReq.getName();
			String attributeValue = (String) emailAttrReq.getValue();
			jsonBody = constructJsonBodyForEmailProvision(personExternalID,isPrimary, attributeName, attributeValue,emailType);
			executeRestCallForProvision(jsonBody,attributeName);
		} catch (Exception e) {
			throw new ConnectorException(e);
		}
	}

	/**
	 * Provision Phone Account for an existing SuccessFactors account.
	 * @param nativeIdentity
	 * @param isPrimary
	 * @param phoneObject
	 * @param phoneType
	 * @throws ConnectorException
	 */
	public void provisionPhone(String nativeIdentity, boolean isPrimary, Object phoneObject, String phoneType) throws ConnectorException {
		// Resolves the external id the same way as provisionEmail, then dispatches on the runtime
		// type of phoneObject. An object of none of the three types sends nothing. Exceptions are
		// not re-thrown here; they go to sfExceptionHandler, whose handling decides the outcome.
		boolean isContingentWorker = false;
		String personExternalID = null;
		try {
			personExternalID = getExternalPersonalID(nativeIdentity, isContingentWorker);
			if(Util.isNullOrEmpty(personExternalID)){
				isContingentWorker = true;
				personExternalID=getExternalPersonalID(nativeIdentity, isContingentWorker);
				if(Util.isNullOrEmpty(personExternalID)) {
					log.error("No data exists for the provided user, please check nativeIdentity --------> " + nativeIdentity);
					throw new InvalidRequestException("No data exists for the provided user, please check nativeIdentity ----------> " + nativeIdentity);
				}
			}
			if(phoneObject instanceof BusinessPhone){
				executePostForBusinessPhone(isPrimary, phoneObject, phoneType,	personExternalID);
			}
			if(phoneObject instanceof CellPhone){
				executePostForCellPhone(isPrimary, phoneObject, phoneType,personExternalID);
			}
			if(phoneObject instanceof Fax){
				executePostForFax(isPrimary, phoneObject, phoneType,personExternalID);
			}
		} catch (Exception e) {
			sfExceptionHandler.handleException(e, nativeIdentity,ExceptionOperationTypes.MODIFY);
		}
	}

	/**
	 * Sends up to three separate upserts, each carrying a single field, in this order: number,
	 * extension, country code. Empty fields are skipped. For example, fax 555, an empty extension
	 * and country code 1 give two POSTs, one with phoneNumber and one with countryCode. A failed
	 * POST stops the remaining ones.
	 */
	private void executePostForFax(boolean isPrimary, Object phoneObject,String phoneType, String personExternalID) throws Exception {
		JsonObject jsonBody;
		String attributeName;
		Fax faxObject = (Fax) phoneObject;
		String fax = faxObject.getFax();
		String faxExt = faxObject.getFaxExtension();
		String faxCountryCode = faxObject.getFaxCountryCode();

		if(!Util.isEmpty(fax)){
			attributeName="Fax";
			jsonBody=constructJsonBodyForPhoneProvision(personExternalID,isPrimary,"phoneNumber", fax, phoneType);
			executeRestCallForProvision(jsonBody,attributeName);
		}
		if(!Util.isEmpty(faxExt)){
			attributeName="FaxExtension";
			jsonBody=constructJsonBodyForPhoneProvision(personExternalID,isPrimary,"extension", faxExt, phoneType);
			executeRestCallForProvision(jsonBody,attributeName);
		}
		if(!Util.isEmpty(faxCountryCode)){
			attributeName="FaxCountryCode";
			jsonBody=constructJsonBodyForPhoneProvision(personExternalID,isPrimary,"countryCode", faxCountryCode, phoneType);
			executeRestCallForProvision(jsonBody,attributeName);
		}
	}

	/**
	 * Same sequence as executePostForFax, using the Cell, CellExtension and CellCountryCode
	 * values.
	 */
	private void executePostForCellPhone(boolean isPrimary, Object phoneObject,String phoneType, String personExternalID) throws Exception {
		JsonObject jsonBody;
		String attributeName;
		CellPhone cellObject = (CellPhone)phoneObject;
		String cellPhoneNumber = cellObject.getCellPhone();
		String cellExt = cellObject.getCellExtension();
		String cellCountryCode = cellObject.getCellCountryCode();

		if(!Util.isEmpty(cellPhoneNumber)){
			attributeName="Cell";
			jsonBody=constructJsonBodyForPhoneProvision(personExternalID,isPrimary,"phoneNumber", cellPhoneNumber, phoneType);
			executeRestCallForProvision(jsonBody,attributeName);
		}
		if(!Util.isEmpty(cellExt)){
			attributeName="CellExtension";
			jsonBody=constructJsonBodyForPhoneProvision(personExternalID,isPrimary,"extension", cellExt, phoneType);
			executeRestCallForProvision(jsonBody,attributeName);
		}
		if(!Util.isEmpty(cellCountryCode)){
			attributeName="CellCountryCode";
			jsonBody=constructJsonBodyForPhoneProvision(personExternalID,isPrimary,"countryCode", cellCountryCode, phoneType);
			executeRestCallForProvision(jsonBody,attributeName);
		}
	}

	/**
	 * Same sequence as executePostForFax, using the business number, extension and country code.
	 */
	private void executePostForBusinessPhone(boolean isPrimary,Object phoneObject, String phoneType, String personExternalID) throws Exception {
		JsonObject jsonBody;
		String attributeName;
		BusinessPhone businessObject = (BusinessPhone)phoneObject;
		String businessPhoneNumber = businessObject.getBusinessPhone();
		String businessExt = businessObject.getBusinessExtension();
		String businessCountryCode = businessObject.getBusinessCountryCode();

		if(!Util.isEmpty(businessPhoneNumber)){
			attributeName="BusinessPhone";
			jsonBody=constructJsonBodyForPhoneProvision(personExternalID,isPrimary,"phoneNumber", businessPhoneNumber, phoneType);
			executeRestCallForProvision(jsonBody,attributeName);
		}
		if(!Util.isEmpty(businessExt)){
			attributeName="BusinessExtension";
			jsonBody=constructJsonBodyForPhoneProvision(personExternalID,isPrimary,"extension", businessExt, phoneType);
			executeRestCallForProvision(jsonBody,attributeName);
		}
		if(!Util.isEmpty(businessCountryCode)){
			attributeName="BusinessPhoneCountryCode";
			jsonBody=constructJsonBodyForPhoneProvision(personExternalID,isPrimary,"countryCode", businessCountryCode, phoneType);
			executeRestCallForProvision(jsonBody,attributeName);
		}
	}

	/**
	 * Provision username for an existing SuccessFactors account.
	 * @param nativeIdentity
	 * @param attributeName
	 * @param attributeValue
	 * @throws ConnectorException
	 */
	public void provisionUsername(String nativeIdentity, String attributeName, String attributeValue) throws ConnectorException {
		JsonObject jsonBody = null;
		try {
			successFactorAggregator.resetServerDateFields();
			successFactorAggregator.setIsProvisionOperation(true);
			ResourceObject resourceGetObject = successFactorAggregator.getObject("account", nativeIdentity, new HashMap<String, Object>());
			String userId = (String)resourceGetObject.getAttribute("Userid");
			if(!Util.isEmpty(userId)) {
				jsonBody = constructJsonBodyForUsernameProvision(userId, attributeName, attributeValue);
				executeRestCallForProvision(jsonBody,attributeName);
			}
		} catch (Exception e) {
			throw new ConnectorException(e);
		}finally {
			successFactorAggregator.setIsProvisionOperation(false);
		}
	}

	/**
	 * Posts the body to restOdataUrl joined directly with
	 * upsert?$format=json&purgeType=incremental, with no separator added. Any HTTP status other
	 * than 200 is an error. With a 200 and a non-empty body, the httpCode of the first entry in
	 * the d array decides the outcome. For example, {"d":[{"httpCode":500,"message":"m"}]} throws
	 * with code 500 and message m. A 200 with an empty body counts as success.
	 */
	private void executeRestCallForProvision(JsonObject jsonBody, String attributeName) throws Exception {
		if(jsonBody == null ){
			log.error("Json Body map for provision operation is null");
			throw new ConnectorException("Json Body map for provision operation is null");
		} else {
			StringBuffer response = new StringBuffer();
			int status = _restApi.executePostRequest((sfConfigMap.get("restOdataUrl") + "upsert?$format=json&purgeType=incremental"),jsonBody.getAsJsonObject().toString(),response);
			log.debug("response status for provision operation is-"+status);
			if(status == 200) {
				if(response.length() > 0 ){
					JSONObject jsonResponse = new JSONObject(response.toString());
					JSONArray jsonResponseArray = (JSONArray) jsonResponse.get("d");
					JSONObject returnJsonObject = jsonResponseArray.getJSONObject(0);
					int httpCode = (int) returnJsonObject.get("httpCode");
					if (!(httpCode >= 200 && httpCode < 300)) {
						log.error("Error in provisioning of "+attributeName);
						throw new ConnectorException("Error in provisioning the httpcode: " + httpCode+" error messsage: "+returnJsonObject.get("message"));
					}
				}
				log.info("Provisioning of "+attributeName+ " successful");
			} else {
				log.error("Error in provisioning of "+attributeName);
				throw new ConnectorException("Error in provisioning of "+attributeName);
			}
		}
	}

	/**
	 * The emptiness check applies to the JSON field name, not the value; the callers skip empty
	 * values before calling. For example, id 1001, phoneType P, field extension and value 12 give
	 * the uri PerPhone(personIdExternal='1001',phoneType='P') with isPrimary, personIdExternal and
	 * extension 12.
	 */
	private JsonObject constructJsonBodyForPhoneProvision(String personExternalID,boolean isPrimary, String attributeName, String attributeValue, String phoneType) throws InvalidRequestException {
		JsonObject jsonBody = new JsonObject();
		JsonObject innerJsonBody = new JsonObject();
		if(Util.isNullOrEmpty(attributeName)){
			log.error("Empty phone information provided -------> " + attributeName);
			throw new InvalidRequestException("Empty phone information provided -------> " + attributeName);
		}
		innerJsonBody.addProperty("uri","PerPhone" + "(" + "personIdExternal" + "='" + personExternalID + "'," + "phoneType" + "='"+ phoneType +"')");
		jsonBody.addProperty("isPrimary", isPrimary);
		jsonBody.add("__metadata", innerJsonBody);
		jsonBody.addProperty("personIdExternal", personExternalID);
		jsonBody.addProperty(attributeName, attributeValue);
		log.debug("Json body for phone provision is ---> "+jsonBody);
		return jsonBody;
	}
}
