/*
 * Builds lookup tables that turn SuccessFactors codes into display names, one table per
 * CodeNameEnum constant. fetchSFMasterData walks every constant and calls populateSFCodeValues.
 * For some constants that method reuses a map stored as an application attribute; otherwise it
 * fills the client's base OData URL into a template and calls generateReferanceData.
 * generateReferanceData sends a GET and passes the JSON to one of two parseResponse overloads. One
 * reads two flat fields per result, and the other reads the en_US label of each picklist option.
 * Besides app, the only mutable state is isAggregateOperation, which must be set before fetching
 * to change which source is used.
 */
package branobex.connector.successfactors;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

import branobex.connector.ConnectorException;
import branobex.connector.successfactors.odata.SuccessFactorsRestApi;
import branobex.object.Application;

/**
 * This class is used to fetch the Success Factors PickList Information.
 * The information (Key Value Pair), fetched here is required for identity Management.
 * For example:- It set the display names for country id,different DepartmentId etc 
 */
public class SFMasterData {
	private static Log log = LogFactory.getLog(SFMasterData.class);
	/**
	 * JSON property names read from each OData result row; they match the $select lists in the URL
	 * templates below.
	 */
	private static final String NAME_DEFAULT_VALUE="name_defaultValue";
	private static final String EXTERNAL_CODE="externalCode";
	private static final String NAME="name";
	private static final String EXTERNAL_NAME_DEFAULT_VALUE="externalName_defaultValue";
	private static final String CODE="code";
	private static final String ID = "id";
	private static final String PICKLIST_LABELS="picklistLabels";
	private static final String LABEL="label";
	private static final String LOCALE="locale";
	/**
	 * When true, populateSFCodeValues ignores maps stored on the application and always queries
	 * the system; GENDER does not consult this flag.
	 */
	private boolean isAggregateOperation=false;
	private Application app;
	//Urls which is used to fetch key value pair for different entities
	private static final String URL_DEPARTMENT="%sFODepartment?$format=json&$select=externalCode,name_defaultValue";
	/**
	 * Country differs from the FO entities: its key is code and its value is
	 * externalName_defaultValue.
	 */
	private static final String URL_COUNTRY="%sCountry?$format=json&$select=externalName_defaultValue,code";
	private static final String URL_DIVISION = "%sFODivision?$format=json&$select=externalCode,name_defaultValue";
	private static final String URL_BUSINESS_UNIT = "%sFOBusinessUnit?$format=json&$select=externalCode,name_defaultValue";
	private static final String URL_COMPANY = "%sFOCompany?$format=json&$select=externalCode,name_defaultValue";
	private static final String URL_COST_CENTER = "%sFOCostCenter?$format=json&$select=externalCode,name_defaultValue"; 
	/**
	 * Location selects plain name rather than name_defaultValue, so its value attribute is NAME.
	 */
	private static final String URL_LOCATION = "%sFOLocation?$format=json&$select=externalCode,name";
	/**
	 * Picklist templates expand picklistLabels so each option carries its labels with locales;
	 * these are parsed by the three-argument parseResponse.
	 */
	private static final String URL_EMPLOYEE_CLASS = "%sPicklist('EMPLOYEECLASS')/picklistOptions?$format=json&$expand=picklistLabels&$select=externalCode,picklistLabels/label,picklistLabels/locale";
	private static final String URL_EMPLOYEE_TYPE="%sPicklist('employee-type')/picklistOptions?$format=json&$expand=picklistLabels&$select=externalCode,picklistLabels/label,picklistLabels/locale";
	/**
	 * Assignment type selects picklistLabels/id instead of externalCode, so its keys come from the
	 * label id.
	 */
	private static final String URL_ASSIGNMENT_TYPE = "%sPicklist('global_assignment_type')/picklistOptions?$format=json&$expand=picklistLabels&$select=picklistLabels/id,picklistLabels/label,picklistLabels/locale";
	private static final String URL_PHONE_NUMBER_TYPE="%sPicklist('ecPhoneType')/picklistOptions?$format=json&$expand=picklistLabels&$select=externalCode,picklistLabels/label,picklistLabels/locale";
	private static final String URL_EMPLOYEE_STATUS="%sPicklist('employee-status')/picklistOptions?$format=json&$expand=picklistLabels&$select=externalCode,picklistLabels/label,picklistLabels/locale";
	/**
	 * Application attribute that, when present, replaces the built-in gender map.
	 */
	private static final String APPKEY_GENDER="genderKeyValueMap";
	
	/**
	 * Only affects later calls to populateSFCodeValues, so call it before fetchSFMasterData.
	 */
	public void setAggregateOperation(boolean isAggregateOperation) {
		this.isAggregateOperation = isAggregateOperation;
	}
	
	/**
	 * Built-in gender names; this same static instance is returned to every caller when the
	 * application has no gender attribute.
	 */
	private static final Map<String, String> GENDER_KV_MAP = new HashMap<String,String>();

	static {
		GENDER_KV_MAP.put("M", "Male");
		GENDER_KV_MAP.put("F", "Female");
		GENDER_KV_MAP.put("O", "Others");
	}
	
	/**
	 * Creates the master data helper for the given IdIQ application.
	 * 
	 * @param app
	 *            IdIQ application
	 */
	public SFMasterData(Application app){ 
		// The application supplies stored maps through getAttributeValue in populateSFCodeValues.
		this.app = app;
	}

	/**
	 * Fetches key and values from success Factors system.  e.g. "1" -> "Unique Country", "4" -> "MEA"
     *
	 * @param _restApi Rest Api Client
	 * @return Map key and values e.g. Map<<DEPARTMENT, XXXXX>,  <COUNTRY, AAAA> >
	 * @throws ConnectorException
	 */

	public Map<CodeNameEnum, Map<String,String>> fetchSFMasterData(SuccessFactorsRestApi _restApi) throws ConnectorException{		
		// EnumMap keeps entries in CodeNameEnum declaration order; a constant whose lookup yields
		// null gets no entry at all.
		final EnumMap<CodeNameEnum, Map<String,String>> masterCodeValueMap = new EnumMap<CodeNameEnum, Map<String,String>>(CodeNameEnum.class);

		Map<String,String> entityMap=null;
		// Lookups run one after another, so the first failure aborts the whole fetch and returns
		// nothing.
		for(CodeNameEnum codeName : CodeNameEnum.values()){
			try{
				entityMap=populateSFCodeValues(codeName,_restApi);
				if(entityMap!=null)
				masterCodeValueMap.put(codeName, entityMap);
			}catch(ConnectorException e){
				// Rethrown as is so it is not wrapped twice; any other exception, such as a failed
				// cast of a stored attribute, is wrapped below.
				throw e;
			}catch(Exception e){
				throw new ConnectorException(e.getMessage(), e);
			}
		}
		// The guard skips walking every map when debug logging is off.
		if(log.isDebugEnabled()){
			printMap(masterCodeValueMap);
		}
		return masterCodeValueMap;
	}

	/**
	 * populateSFCodeValues method returns the key-value pairs for one code name,
	 * taken from the application attributes when present, otherwise fetched from the system.
	 * For code names not handled here it returns null. 
	 * 
	 * @param codeName
	 *            CodeNameEnum object
	 * @param restApiClient
	 *            RestApiClien client
	 * 
	 * @return Map<String, String>
	 * 			 Map object of key-value pairs
	 * @throws ConnectorException
	 */

	public Map<String,String> populateSFCodeValues(CodeNameEnum codeName,SuccessFactorsRestApi restApiClient) throws ConnectorException{
		Map<String,String> entityMap=null;
		// Each template begins with %s directly followed by the entity name, so this base must
		// already end with its separator.
		String restClientUrl = restApiClient.get_restOdataUrl();

		switch(codeName){
		case DEPARTMENT:
			// Department, country and location are always fetched from the system and never taken
			// from application attributes.
			entityMap=generateReferanceData(String.format(URL_DEPARTMENT,restClientUrl),CodeNameEnum.DEPARTMENT,EXTERNAL_CODE,NAME_DEFAULT_VALUE,restApiClient);
			break;
		case COUNTRY:
			entityMap=generateReferanceData(String.format(URL_COUNTRY,restClientUrl),CodeNameEnum.COUNTRY,CODE,EXTERNAL_NAME_DEFAULT_VALUE,restApiClient);
			break; 
		case DIVISION:
			// A stored map is reused only outside aggregation and only when the attribute, keyed
			// by the constant's toString, is non-null; during aggregation the system is always
			// queried.
			if(!(isAggregateOperation) && (app.getAttributeValue(CodeNameEnum.DIVISION.toString()))!=null){
				entityMap=(Map)app.getAttributeValue(CodeNameEnum.DIVISION.toString());
			}else{
				entityMap=generateReferanceData(String.format(URL_DIVISION,restClientUrl),CodeNameEnum.DIVISION,EXTERNAL_CODE,NAME_DEFAULT_VALUE,restApiClient);
			}
			break;
		case BUSINESS_UNIT:
			if(!(isAggregateOperation) && (app.getAttributeValue(CodeNameEnum.BUSINESS_UNIT.toString()))!=null){
				entityMap=(Map)app.getAttributeValue(CodeNameEnum.BUSINESS_UNIT.toString());
			}else{
				entityMap=generateReferanceData(String.format(URL_BUSINESS_UNIT,restClientUrl),CodeNameEnum.BUSINESS_UNIT,EXTERNAL_CODE,NAME_DEFAULT_VALUE,restApiClient);
			}
			break;
		case COMPANY:
			if(!(isAggregateOperation) && (app.getAttributeValue(CodeNameEnum.COMPANY.toString()))!=null){
				entityMap=(Map)app.getAttributeValue(CodeNameEnum.COMPANY.toString());
			}else{
				entityMap=generateReferanceData(String.format(URL_COMPANY,restClientUrl),CodeNameEnum.COMPANY,EXTERNAL_CODE,NAME_DEFAULT_VALUE,restApiClient);
			}
			break;
		case COST_CENTER:
			if(!(isAggregateOperation) && (app.getAttributeValue(CodeNameEnum.COST_CENTER.toString()))!=null){
				entityMap=(Map)app.getAttributeValue(CodeNameEnum.COST_CENTER.toString());
			}else{
				entityMap=generateReferanceData(String.format(URL_COST_CENTER,restClientUrl),CodeNameEnum.COST_CENTER,EXTERNAL_CODE,NAME_DEFAULT_VALUE,restApiClient);
			}
			break;
		case LOCATION:
			entityMap=generateReferanceData(String.format(URL_LOCATION,restClientUrl),CodeNameEnum.LOCATION,EXTERNAL_CODE,NAME,restApiClient);
			break;
		case EMPLOYEE_CLASS:
			if(!(isAggregateOperation) && (app.getAttributeValue(CodeNameEnum.EMPLOYEE_CLASS.toString()))!=null){
				entityMap=(Map)app.getAttributeValue(CodeNameEnum.EMPLOYEE_CLASS.toString());
			}else{
				entityMap=generateReferanceData(String.format(URL_EMPLOYEE_CLASS,restClientUrl),CodeNameEnum.EMPLOYEE_CLASS,EXTERNAL_CODE,PICKLIST_LABELS,restApiClient);
			}
			break;
		case EMPLOYEE_TYPE:
			if(!(isAggregateOperation) && (app.getAttributeValue(CodeNameEnum.EMPLOYEE_TYPE.toString()))!=null){
				entityMap=(Map)app.getAttributeValue(CodeNameEnum.EMPLOYEE_TYPE.toString());
			}else{
				entityMap=generateReferanceData(String.format(URL_EMPLOYEE_TYPE,restClientUrl),CodeNameEnum.EMPLOYEE_TYPE,EXTERNAL_CODE,PICKLIST_LABELS,restApiClient);
			}
			break;
		case ASSIGNMENT_TYPE:
			if(!(isAggregateOperation) && (app.getAttributeValue(CodeNameEnum.ASSIGNMENT_TYPE.toString()))!=null){
				entityMap=(Map)app.getAttributeValue(CodeNameEnum.ASSIGNMENT_TYPE.toString());
			}else{
				// Passing ID makes the picklist parser read the key from the en_US label's id
				// instead of the option's externalCode.
				entityMap=generateReferanceData(String.format(URL_ASSIGNMENT_TYPE,restClientUrl),CodeNameEnum.ASSIGNMENT_TYPE,ID,PICKLIST_LABELS,restApiClient);
			}
				break;
		case BUSINESS_PHONE:
			if(!(isAggregateOperation) && (app.getAttributeValue(CodeNameEnum.BUSINESS_PHONE.toString()))!=null){
				entityMap=(Map)app.getAttributeValue(CodeNameEnum.BUSINESS_PHONE.toString());
			}else{
				// Business phone values come from the phone type picklist.
				entityMap=generateReferanceData(String.format(URL_PHONE_NUMBER_TYPE,restClientUrl),CodeNameEnum.BUSINESS_PHONE,EXTERNAL_CODE,PICKLIST_LABELS,restApiClient);
			}
			break;
		case EMPLOYEE_STATUS:
			if(!(isAggregateOperation) && (app.getAttributeValue(CodeNameEnum.EMPLOYEE_STATUS.toString()))!=null){
				entityMap=(Map)app.getAttributeValue(CodeNameEnum.EMPLOYEE_STATUS.toString());
			}else{
				entityMap=generateReferanceData(String.format(URL_EMPLOYEE_STATUS,restClientUrl),CodeNameEnum.EMPLOYEE_STATUS,EXTERNAL_CODE,PICKLIST_LABELS,restApiClient);
			}
				break;
		case GENDER:
			// Gender never queries the system: an application override wins whatever the aggregate
			// flag is, otherwise M, F and O map to the built-in names.
			if(app.getAttributeValue(APPKEY_GENDER)!=null){
				entityMap=(Map)app.getAttributeValue(APPKEY_GENDER);
			}else{
				entityMap=GENDER_KV_MAP;
			}
			break;
		// Unhandled constants leave entityMap null, so fetchSFMasterData stores nothing for them.
		default:
		}
		return entityMap;

	}

	/**
	 * generateReferanceData method executes the GET request for the given url and parses
	 * the response into key-value pairs. 
	 * 
	 * @param url
	 *            url to query
	 * @param codeName
	 *            CodeNameEnum object
	 * @param externalCode
	 *            name of the key attribute
	 * @param defaultValue
	 *            name of the value attribute
	 * @param restApiClient
	 *            RestApiClient client
	 * 
	 * @return Map<String,String>
	 * 			  key-value pairs, or null when nothing was fetched
	 * @throws ConnectorException
	 */
	public Map<String,String> generateReferanceData(String url,CodeNameEnum codeName,String externalCode,String defaultValue,SuccessFactorsRestApi restApiClient) throws ConnectorException{
		// Stays null when the response is null or the record is not found, and the caller then
		// omits this constant.
		Map<String,String> entityMap = null;
		try{
			
			HashMap<String, String> map=new HashMap<String,String>();
			map.put("Content-Type", "application/json;charset=utf-8");
			
			String response = restApiClient.executeGetRequest(url, map);
			
			if(response!=null){
				// PICKLIST_LABELS as the value attribute, compared ignoring case, routes to the
				// nested picklist parser; any other name uses the flat two-field parser.
				if(defaultValue.equalsIgnoreCase(PICKLIST_LABELS)){
					entityMap=parseResponse(response,restApiClient,externalCode);
				}else{
					entityMap = parseResponse(response,externalCode,defaultValue,restApiClient);
				}	
			}
		}catch(Exception e){
			// A missing picklist is only logged
			if(e.getMessage()!=null && (e.getMessage().contains("COE_RECORD_NOT_FOUND") || e.getMessage().contains("COE_ENTITY_NOT_FOUND"))){
				log.error("Picklist doesn't exist for:- "+codeName);
				log.error("Picklist Url used for ["+codeName+"] is :"+url);
			}else{
				// Only the two not-found codes, matched by text in the message, are tolerated;
				// every other failure, including parse errors from either parser, becomes a
				// ConnectorException that stops fetchSFMasterData.
				throw new ConnectorException(e.getMessage(), e);
			}
		}
		return entityMap;
	}

	/**
	 * parseResponse method parses a JSON response into key-value pairs. 
	 * 
	 * @param queryOutput
	 *            JSON response
	 * @param code
	 *            code String object
	 * @param defaultValue
	 *            defaultValue String object
	 * @param restApiClient
	 *            RestApiClient client
	 * 
	 * @return Map<String,String> hashMap
	 * @throws ConnectorException
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })

	public Map<String,String> parseResponse(String queryOutput,String code,String defaultValue,SuccessFactorsRestApi restApiClient) throws ConnectorException{
		String labelValue;
		Iterator<?> parentItr;
		// The result is empty rather than null when the response holds no results array.
		Map<String,String> entityMap = new HashMap<String,String>();
		JSONParser parser = new JSONParser();
		try
		{
			org.json.simple.JSONObject jsonObj= (org.json.simple.JSONObject)parser.parse(queryOutput);
			// Expects the OData v2 envelope {"d":{"results":[...]}}; a missing "d" throws, and
			// generateReferanceData wraps that failure.
			org.json.simple.JSONObject jsonObjchild=(org.json.simple.JSONObject)jsonObj.get("d");
			List<Object> jsonArray=(List)jsonObjchild.get("results");
			if(jsonArray!=null){
				for(parentItr = jsonArray.iterator();parentItr.hasNext();)
				{
					// Reset per row so a row lacking the value attribute maps its key to an empty
					// string.
					labelValue="";
					org.json.simple.JSONObject jsonObjOfUserName=(org.json.simple.JSONObject)parentItr.next();
					if(jsonObjOfUserName.get(defaultValue)!=null){
						labelValue = (String)jsonObjOfUserName.get(defaultValue);						
					}
					// Rows without a key are skipped, and a repeated key overwrites the earlier
					// entry; e.g. {"externalCode":"D1","name_defaultValue":"Sales"} gives D1 to
					// Sales, and without the name it gives D1 to "".
					if(jsonObjOfUserName.get(code)!=null){
						entityMap.put((String)jsonObjOfUserName.get(code),labelValue);					
					}	
				}
			}
		}
		catch (org.json.simple.parser.ParseException e)
		{
			throw new ConnectorException("Error occurred while parsing respose. "+e.getMessage(), e);
		}
		return entityMap;
	}

	/**
	 * parseResponse method parses a picklist JSON response into key-value pairs,
	 * using the en_US label of each option. 
	 * 
	 * @param queryOutput
	 *            JSON response
	 * @param restApiClient
	 *            RestApiClient client
	 * @param codeKeyName
	 *            name of the key attribute
	 * 
	 * @return Map<String,String> hashMap
	 * @throws ConnectorException
	 */


	@SuppressWarnings({ "unchecked", "rawtypes" })

	public Map<String,String> parseResponse(String queryOutput,SuccessFactorsRestApi restApiClient,String codeKeyName) throws ConnectorException{
		Iterator<?> parentItr,childItr;
		Map<String,String> entityMap = new HashMap<String,String>();
		JSONParser parser=new JSONParser();
		try
		{
			org.json.simple.JSONObject jsonObj= (org.json.simple.JSONObject)parser.parse(queryOutput);
			org.json.simple.JSONObject jsonObjchild=(org.json.simple.JSONObject)jsonObj.get("d");
			List<Object> jsonArray=(List)jsonObjchild.get("results");
			if(jsonArray!=null){
				for(parentItr = jsonArray.iterator();parentItr.hasNext();)
				{
					// Reset per option; if no key is found, the label is stored under the
					// empty-string key.
					String code="";
					org.json.simple.JSONObject jsonObjOfUserName=(org.json.simple.JSONObject)parentItr.next();
					// The expanded navigation property is an object whose own results array holds
					// the option's labels.
					org.json.simple.JSONObject pickListResult=(org.json.simple.JSONObject)jsonObjOfUserName.get(PICKLIST_LABELS);
					List<Object> jsonArrayPickList=(List)pickListResult.get("results");
					if(jsonArrayPickList!=null){
						for(childItr = jsonArrayPickList.iterator();childItr.hasNext();)
						{

							org.json.simple.JSONObject pickListDetails=(org.json.simple.JSONObject)childItr.next();
							// Only the first en_US label is used, and break stops the scan;
							// options without an en_US label add nothing.
							if(pickListDetails.get(LOCALE).equals("en_US"))
							{
								// The key source follows codeKeyName: e.g. an option with
								// externalCode FT and labels de_DE and en_US "Full Time" yields FT
								// to Full Time.
								if((codeKeyName.equals(EXTERNAL_CODE))&& (jsonObjOfUserName.get(EXTERNAL_CODE))!=null){
									code=(String)jsonObjOfUserName.get(EXTERNAL_CODE);
								}else if((codeKeyName.equals(ID)) && (pickListDetails.get(ID)!=null)){
									code=(String)pickListDetails.get(ID);
								}
								// A missing label text is stored as an empty string.
								entityMap.put(code,((pickListDetails.get(LABEL)!=null) ? (String)pickListDetails.get(LABEL):""));
								break;
							}
						}
					}
				}
			}
		}
		catch (org.json.simple.parser.ParseException e)
		{
			throw new ConnectorException("Error occurred while parsing respose. "+e.getMessage(), e);
		}
		return entityMap;
	}
	/**
	 * printMap method  
	 * 
	 * Prints all key value pairs
	 * @param codeValueMap
	 *            Map<CodeNameEnum, Map<String, String>> map 
	 * 
	 * @return void
	 */
	private void printMap(Map<CodeNameEnum, Map<String,String>> codeValueMap){
		Iterator<String>iterator;
		String key;
		// Every constant is logged, including those absent from the map, which get a null marker
		// line.
		for(CodeNameEnum codeName : CodeNameEnum.values()){
			log.debug("==================== "+codeName.toString()+" =====================");
			if(codeValueMap.get(codeName)!= null && codeValueMap.get(codeName).keySet()!=null){
				iterator=codeValueMap.get(codeName).keySet().iterator();
				while(iterator.hasNext()){
					key=iterator.next().toString();
					log.debug("key==>"+key+" value==>"+codeValueMap.get(codeName).get(key));				
				}
			}else{
				log.debug("====================== "+codeName.toString()+" code value map is null ==============================");
			}
		}
	}
}
