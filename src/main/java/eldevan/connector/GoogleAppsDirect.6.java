package eldevan.connector;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.Schema;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provisioning connector that interfaces with Google Apps using the
 * Google REST API. Each provisioning operation builds an HTTPS URL and sends it to Google.
 **/
public class GoogleAppsDirect extends AbstractConnector {

    /**
     * Domain Name of Google Apps account.
     */
    private String _domainName;


    private String _customerID = "my_customer";

    /**
     * If Groups should be aggregated.
     */
    private boolean _grpAgg=false;
    
    /**
     * True if an attribute is multi-valued else false.
     */
    private boolean _isMultiValueAttr = false;

    /**
     * HttpUrlConnection used to make calls for provisioning operations.
     */
    private HttpURLConnection _urlConnection;

    /**
     * Used for buffered reading for HttpUrlConnection to read data.
     */
    private BufferedReader _bufferedReader;

    /**
     * JSONObject used at different places to hold the JSON response received from the server.
     */
    private JSONObject _jsonObject;

    /**
     * Separator used to split the custom schema attribute names.
     */
    private String _separator = ".";

    /**
	 * Root class level logger.
	 */
	private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);
	

	/**
	 * Tag used to fetch Alias' JSONObject objects from JSONObject response.
	 */
	private final static Object ALIAS_TAG;
	
    /**
     * Used to get all User delegates of an account.
     * @param email The email Id of the account.
     * @param state Boolean variable to indicate whether to keep the status attribute in user delegate attribute.
     * @return The list of user delegates.
     * @throws IOException, ParseException, ParserConfigurationException, SAXException Error.
     */
    
	List getUserDelegates(String email, boolean state) throws IOException, ParseException, ParserConfigurationException, SAXException {
		
		if(_log.isDebugEnabled()){
			_log.debug("Inside getUserDelegates for email - " + email);
		}
		
		List emailList = new ArrayList();
		StringBuffer urlBuffer = new StringBuffer("");
		try{
			// An email without "@" is used whole as the user part. Its domain must then come from
			// _domainName, or the URL gets no domain segment.
			String[] name = email.split("@");
			urlBuffer.append("https://apps-apis.google.com/a/feeds/emailsettings/2.0/");
			// A configured domain name takes precedence over the domain in the email.
			if(Util.isNotNullOrEmpty(_domainName)){
				urlBuffer.append(_domainName);
			}
			else if(name!=null && name.length > 1){
				urlBuffer.append(name[1]);
			}

			urlBuffer.append("/"+name[0]);
			urlBuffer.append("/delegation");

			processReadRequest(urlBuffer.toString(),true);
			StringBuffer paramBuffer = new StringBuffer();
		    String inputLine = "";
		    // Reading stops at the first null or empty line, so only the text before a blank line
		    // is parsed.
		    while (Util.isNotNullOrEmpty(inputLine = _bufferedReader.readLine())) {
		    	paramBuffer.append(inputLine);
		    }
		    _bufferedReader.close();
		    
		    //Get the response document in as a decoded String.
		    String responseXML = URLDecoder.decode(paramBuffer.toString(),"UTF-8");
		    
		    //Get the XML document form the String obtained.
		    DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
		    //Reject DOCTYPE declarations so no external entities are resolved.
		    docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		    DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
		    InputSource inputSource = new InputSource();
		    inputSource.setCharacterStream(new StringReader(responseXML));
		    Document document = docBuilder.parse(inputSource);
		    
		    //Get the feed tag nodes from the XML document.
		    NodeList nodes = document.getElementsByTagName("feed");
		    // If the response has no feed element, the next line throws NullPointerException. The
		    // catch below swallows it, and an empty list is returned.
		    Element feedElement = (Element)nodes.item(0);
		    
		    //Get the entry tag node elements(user/email and status elements).
		    NodeList entry = feedElement.getElementsByTagName("entry");
		    String status = "";
		    for(int i=0 ; i < entry.getLength() ;i++){
		    	Element entryElement = (Element)entry.item(i);
		    	
		    	//Get the apps:property tag node elements.
		    	NodeList names = entryElement.getElementsByTagName("apps:property");
		    	String emailID = "";
		    	// Status is reset for each entry, so an entry without a status property never
		    	// inherits the previous entry's status.
		    	status = "";
		    	for(int j=0; j<names.getLength(); j++){
		    		Element appElement = (Element)names.item(j);
		    		
		    		if(appElement!=null){
		    			//Get the user/email id name from XML document.
		    			Attr attribute = appElement.getAttributeNode("name");
		    			if(attribute.getValue().equalsIgnoreCase("address")){
		    				attribute = appElement.getAttributeNode("value");
		    				emailID = attribute.getValue();
		    			}
		    			
		    			//Get the user/email status from XML document.
		    			if(attribute.getValue().equalsIgnoreCase("status")){
		    				attribute = appElement.getAttributeNode("value");
		    				status = attribute.getValue();
		    			}
		    		}
		    	}
		    	//Form the user delegates with status.
		    	if(state){
		    		// The format is the address followed by the status in parentheses, separated
		    		// by one space.
		    		emailList.add(emailID + " ("+status+")");
		    	}
		    	else{
			    	//Form the user delegates without status.
		    		emailList.add(emailID);
		    	}
		    }
		}
		catch (Exception e) {
			// Any failure is logged only at debug level. Delegates collected before the failure
			// are still returned, so a failed read looks like a short or empty list.
			if (_log.isDebugEnabled()) {
				_log.debug("Failed to get user delegates : " + e.getMessage() + " for user - " + email);
			}
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting getUserDelegates");
		}
		return emailList;
	}

	/**
	 * Used to update the custom schema attributes of a user.
	 * @param email The email id of the user.
	 * @param customSchemaMap The custom schema properties added for an attribute custom schemas.
	 * @param customSchemaObject The existing custom schema properties for an attribute custom schemas.
	 * @param customSchemaOpMap The operation for each custom schema property.
	 * @throws IOException, ParseException, ParserConfigurationException, SAXException Error.
	 */
	void updateCustomSchemaAttribute(String email,Map<String,Object> customSchemaMap, Object customSchemaObject,Map<String,Item.Operation> customSchemaOpMap)
	throws IOException, ParseException, ParserConfigurationException, SAXException {

		if(_log.isDebugEnabled()){
			_log.debug("Inside updateCustomSchemaAttribute for email - " + email);
		}
		
		
		StringBuffer urlBuffer = new StringBuffer("");
		StringBuffer paramBuffer = null;

		Set<String> keys = customSchemaMap.keySet();
		JSONObject customschemaObj = new JSONObject();
		JSONObject schemaObj = new JSONObject();
		urlBuffer = new StringBuffer("");
		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/"+email);
		Object value= null;
		int type=0;
		Item.Operation op= null;

		for (String key : keys){
			type=0;
			String keyCopy =key;
			// addRemoveCustomschema sets this flag per key. Resetting it here stops a multi-valued
			// key from making the next single-valued key be handled as a list.
			_isMultiValueAttr = false;
			paramBuffer = new StringBuffer("");
			// The same two JSON objects are reused for every key, so they are cleared first. Each
			// PUT then carries only the current key's attribute: one request per key.
			customschemaObj.clear();
			schemaObj.clear();

			// A value that is neither a List nor a String makes this cast throw
			// ClassCastException.
			if(customSchemaMap.get(key) instanceof List){ 
				value = (List)customSchemaMap.get(key);
			}
			else{
				value = (String)customSchemaMap.get(key);
			}

			// The key must hold at least three segments joined by _separator; segment 0 is
			// ignored, segment 1 names the schema and segment 2 the attribute. For example,
			// "x.Employment.dept" gives schema "Employment" and attribute "dept". String.replace
			// is literal, so "." is not a regex here, and any ";" already in the key also acts as
			// a split point.
			String[] val = key.replace(_separator, ";").split(";");
			String attribute = val[2];
			String schema = val[1];
			Object existingValue = null;
			// Every key must have an entry in customSchemaOpMap, or op.equals throws
			// NullPointerException. Any operation other than Add or Remove is handled as Set (type
			// 0).
			op = customSchemaOpMap.get(keyCopy);
			//Check for Add, Remove operations on the custom schema attribute.
			if (op.equals(Item.Operation.Add))
				type = 1;
			else if (op.equals(Item.Operation.Remove))
				type = 2;
			switch (type){
			case 0:		
				if(_log.isDebugEnabled()){
					_log.debug("Set Custom schema for email - " + email);
				}
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,0);
				break;
			case 1:
				if(_log.isDebugEnabled()){
					_log.debug("Add Custom schema " + key +" for email - " + email);
				}
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,1);
				break;

			case 2:
				if(_log.isDebugEnabled()){
					_log.debug("Remove Custom schema " + key +" for email - " + email);
				}
				existingValue = addRemoveCustomschema(email, customSchemaObject, keyCopy, value,2);
				break;
			default:
				break;
			}
			JSONObject object = new JSONObject();
			object.put(attribute,existingValue);
						
			schemaObj.put(schema,object);
			customschemaObj.put("customSchemas",schemaObj);
			paramBuffer = new StringBuffer("");//Used to for method SET and POST to write data in Body of HTTP request.
			paramBuffer.append(customschemaObj.toString());

			int responseCode = processUpdateRequest(urlBuffer.toString(),false,"PUT",paramBuffer,false);
			// Add counts as successful only on 200. Set and Remove also accept 204. The first
			// failing key throws, and keys already sent stay applied.
			boolean checkCode = type==1?((responseCode == HttpURLConnection.HTTP_OK)):
				(responseCode==HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT);

			if(responseCode == HttpURLConnection.HTTP_NO_CONTENT && type == 2 && _log.isDebugEnabled()){
				_log.debug("HTTP_NO_CONTENT while updating customschema for  email - " + email);
			}
			if (!checkCode) {
				if(_log.isErrorEnabled()){
					_log.error("In updateCustomSchemaAttribute - HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
				}
				throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
			}						
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting updateCustomSchemaAttribute");
		}
	}

	/**
	 * Used to construct the multi and non mutli valued custom schemas attributes based on operations.
	 * @param email The email id of the user for which the custom schemas all to be added.
	 * @param customSchemaObject The existing value of attribute fetched from the user object.
	 * @param keyCopy The attribute FQ path.
	 * @param value The attribute value.
	 * @param op Operation on custom schema attribute.
	 * @return  The resultant object to be set in custom schema attribute.
	 */
	public Object addRemoveCustomschema(String email,Object customSchemaObject,String keyCopy, Object value, int op){
		if(_log.isDebugEnabled()){
			_log.debug("Entering addRemoveCustomschema for email - " + email);
		}
		Object existingValue = null;
		List<String> attrListAdd = new ArrayList<String>();
		attrListAdd.add(keyCopy);
		try{
			// Only Add and Remove start from the user's current value. Set starts from an empty
			// list, so it replaces the whole value.
			if(0!=op)
				existingValue = getJsonObjectAttributes((JSONObject)customSchemaObject,attrListAdd).get(keyCopy);

			// When there is no current value, the schema attribute with the same name (ignoring
			// case) decides whether the value is multi-valued. If no attribute matches, the
			// caller's false stays. A current value that is a List is always multi-valued.
			if(existingValue==null){
				existingValue = new ArrayList<String>();
				List<Schema.Attribute> attrList = getSchema().getAttributes();
				for(Schema.Attribute attr : attrList){
					if(attr.getName().equalsIgnoreCase(keyCopy)){
						_isMultiValueAttr = attr.isMulti();
						break;
					}
				}
			}
			else if(existingValue instanceof List){
				_isMultiValueAttr = true;
			}
			if(0==op){
				if(_isMultiValueAttr){
					if(value instanceof List){
						((List)existingValue).addAll((List)value);
					}
					else{
						((List)existingValue).add(value);					
					}
				}
				else{
					// For a single-valued Set, the new value replaces the old one as given.
					existingValue = (Object)value;
				}
			}
			// Multi-valued Add and Remove change the current list in place. removeAll drops every
			// equal entry, while remove drops only the first.
			if(_isMultiValueAttr && 0 != op){
				if(value instanceof List){				
					if(2==op)
						((List)existingValue).removeAll((List)value);
					else
						((List)existingValue).addAll((List)value);						
				}
				else{				
					if(2==op)
						((List)existingValue).remove(value);
					else
						((List)existingValue).add(value);
				}
			}
			else if(0!=op){
				// A single-valued Remove yields null, which clears the attribute in the request. A
				// single-valued Add overwrites the value.
				if(2==op)
					existingValue = null;
				else
					existingValue = (String)value;
			}
			//Wrap each multi-valued entry as a {"value": ...} object.
			if(_isMultiValueAttr){			
				List<Object> multiObject = new ArrayList<Object>();
				// Every entry must be a String. For example, ["a","b"] becomes
				// [{"value":"a"},{"value":"b"}].
				for(String s : (List<String>)existingValue){
					JSONObject obj = new JSONObject();
					obj.put("value", s);
					multiObject.add(obj);
				}
				existingValue = multiObject;
			}

		}catch (IOException | ParseException | ParserConfigurationException e) {
			if (_log.isErrorEnabled()){
				_log.error("Exception occurred  in addRemoveCustomschema - ",e);
			}
			throw new ConnectorException(e);
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting addRemoveCustomschema for email - " + email);
		}
		return existingValue;

	}
	
	/**
	 * Used to add or remove alias from an account.
	 * @param email The email id of the user.
	 * @param aliasList List of user aliases to be changed.
	 * @param requestType The HTTP method of the request.
	 * @param type 1 to add, 2 to remove.
	 * @throws IOException, ParseException, ParserConfigurationException, SAXException Error.
	 */
	void addRemoveUserAliases(String email,List aliasList,String requestType,int type)
	throws IOException, ParseException, ParserConfigurationException, SAXException {

		if(_log.isDebugEnabled()){
			_log.debug("Inside addRemoveUserAliases for email - " + email);
		}

		//Used to construct URL base on operation code.
		StringBuffer urlBuffer = new StringBuffer("");
		StringBuffer paramBuffer = new StringBuffer("");

		//Process each alias depending on operation type.
		for(int i=0;i<aliasList.size();i++){
			paramBuffer = new StringBuffer("");
			urlBuffer = new StringBuffer("");
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
			urlBuffer.append(email+"/aliases");

			// A type other than 1 or 2 sends the plain aliases URL with requestType and an empty
			// body.
			switch(type){
			case 1:
				if(_log.isDebugEnabled()){
					_log.debug("Add User Aliases for email - " + email);
				}

				//Add alias to a user account.
				JSONObject object = new JSONObject();
				object.put(ALIAS_TAG,aliasList.get(i));
				paramBuffer = new StringBuffer("");//Used to for method SET and POST to write data in Body of HTTP request.
				paramBuffer.append(object.toString());

				break;
			case 2:
				if(_log.isDebugEnabled()){
					_log.debug("Remove User Aliases for email - " + email);
				}

				//Remove alias to a user account.
				urlBuffer.append("/"+aliasList.get(i));
				paramBuffer = null;

				break;
			}

			// One request is sent per alias. The first failure throws, and aliases processed
			// before it stay changed.
			int responseCode = processUpdateRequest(urlBuffer.toString(),false,requestType,paramBuffer,false);
			// Add needs 200, while Remove also accepts 204.
			boolean checkCode = type==1?((responseCode == HttpURLConnection.HTTP_OK)):
				(responseCode==HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT);
			if(responseCode == HttpURLConnection.HTTP_NO_CONTENT && type == 2 && _log.isDebugEnabled()){
				_log.debug("HTTP_NO_CONTENT for alias - " + aliasList.get(i));
			}
			if (!checkCode) {
				if(_log.isErrorEnabled()){
					_log.error("In addRemoveUserAliases for alias - " + aliasList.get(i) + "HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
				}
				throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
			}
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting addRemoveUserAliases");
		}
	}

	/**
	 * Used to get all user aliases of an account.
	 * @param email The email id of the user.
	 * @return List of aliases of an account.
	 * @throws IOException, ParseException, ParserConfigurationException, SAXException Error.
	 */
	List getUserAliases(String email) throws IOException, ParseException, ParserConfigurationException, SAXException{

		if(_log.isDebugEnabled()){
			_log.debug("Inside getUserAliases for email - " + email);
		}

		List aliasList = new ArrayList();
		StringBuffer urlBuffer = new StringBuffer("");
		try{
			urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
			urlBuffer.append(email + "/aliases");
			processReadRequest(urlBuffer.toString(),false);
			Map<String, Object> objectMap = _jsonObject;
			if(_jsonObject!=null){
				List objectList =  (List)objectMap.get("aliases");
				// A response without "aliases" gives an empty list. Null or empty alias values are
				// skipped.
				if(objectList!=null){
					for(Iterator<Map<String, Object>> iterator = objectList.iterator(); iterator.hasNext();) {
						Map<String,Object> map = iterator.next();
						String alias = (String)map.get(ALIAS_TAG);
						if(Util.isNotNullOrEmpty(alias)){
							aliasList.add(alias);
						}
					}
				}
			}
		}
		catch(Exception e){
			// All failures are swallowed here, so a failed read looks the same as a user without
			// aliases.
			if(_log.isDebugEnabled()){
				_log.debug("Failed to get user aliases: " + e.getMessage() + "For user : " + email);
			}
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting getUserAliases");
		}
		return aliasList;
	}

	/**
	 * Used to get the specific Role from google Apps.
	 * @param nativeIdentifier The role name associated with the role.
	 * @return The map containing all attribute values of a role.
	 * @throws IOException, ParseException Error.
	 */
	private Map<String, Object> getRole(String nativeIdentifier)throws IOException, ParseException {

		if(_log.isDebugEnabled()){
			_log.debug("Inside getRole - " + nativeIdentifier);
		}

		Map<String, Object> map = null;
		StringBuffer urlBuffer = new StringBuffer("");
		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/customer/");
		urlBuffer.append(_customerID);
		urlBuffer.append("/roles");
		urlBuffer.append("/"+nativeIdentifier);
		processReadRequest(urlBuffer.toString(),false);
		// This is a shallow copy of the shared response field, so the returned map is not the
		// _jsonObject instance itself. A null response makes this line throw NullPointerException.
		map = new HashMap<String, Object>(_jsonObject);

		if(_log.isDebugEnabled()){
			_log.debug("Exiting getRole - " + map);
		}
		return map;
	}

	/**
	 * Used to get the specific group from google Apps.
	 * @param groupEmail The email associated with the group.
	 * @return The map containing all attribute values of a group.
	 * @throws IOException, ParseException Error.
	 */
	private Map<String, Object> getGroup(String groupEmail)throws IOException, ParseException {

		if(_log.isDebugEnabled()){
			_log.debug("Inside getGroup for group email - " + groupEmail);
		}

		
        StringBuffer urlBuffer = new StringBuffer("");
		urlBuffer.append("https://www.googleapis.com/groups/v1/groups/");
		urlBuffer.append(groupEmail+"?alt=json");
		
		Map<String, Object> map =null;
		// With group aggregation on, the multithreaded read returns its map directly rather than
		// through the shared _jsonObject field.
		if(_grpAgg)
		    map =  processReadRequestMultithreaded(urlBuffer.toString(),false);
		else
		{
		    processReadRequest(urlBuffer.toString(),false);
		    map = new HashMap<String, Object>(_jsonObject);
		}
		filterAttributes(map);
		
		if(_log.isDebugEnabled()){
			_log.debug("Exiting getGroup");
		}
		return map;
	}

	/**
	 * Used to disable the specified Google User.
	 * @param nativeIdentifier The email Id of the user.
	 * @param options Operation options.
	 */
	@Override
	public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException,ObjectNotFoundException {

		//Setting operation for logging.
		LoggerUtil.setOperation("Disable");

		if(_log.isDebugEnabled()){
			_log.debug("Inside disable for nativeIdentifier - " + nativeIdentifier);
		}

		// true suspends the account.
		Result result = enableDisable(nativeIdentifier, true);

		if(_log.isDebugEnabled()){
			_log.debug("Exiting disable");
		}

		return result;
	}

	/**
	 * Used to enable the specified Google User.
	 * @param nativeIdentifier The email Id of the user.
	 * @param options Operation options.
	 */
	@Override
	public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException,
	ObjectNotFoundException {

		LoggerUtil.setOperation("Enable");
		if(_log.isDebugEnabled()){
			_log.debug("Inside enable for native Identifier - " + nativeIdentifier);
		}

		// false lifts the suspension.
		Result result = enableDisable(nativeIdentifier, false);
		if(_log.isDebugEnabled()){
			_log.debug("Exiting enable");
		}

		return result;
	}

	/**
	 * Used to enable and disable google user based on native identifier passed.
	 * @param identifier The email id of the user.
	 * @param statusFlag True to disable the user, false to enable.
	 * @return The result of enable or disable operation.
	 * @throws ConnectorException, ObjectNotFoundException Error.
	 */
	public Result enableDisable(String identifier, boolean statusFlag) throws ConnectorException, ObjectNotFoundException {

		if(_log.isDebugEnabled()){
			_log.debug("Exiting enableDisable for native Identifier - " + identifier);
		}
		String message;


		Result result = new Result(Result.Status.Committed);
		try {
			changeStatus(identifier, statusFlag);
		} catch (IOException e) {
			message = getErrorMessage(e);
			if (_log.isErrorEnabled()){
				_log.error("IOException occurred in enableDisable for nativeIdentifier - " + identifier + message,e);
			}

			// IOException and other general exceptions may return Retry when shouldRetry allows
			// it. ParseException never retries. ObjectNotFoundException is rethrown unchanged.
			if (shouldRetry(e, null))
				return new Result(Result.Status.Retry);
			throw new ConnectorException("Exception occurred. Error message - " + message);
		} catch (ParseException e) {
			message = getErrorMessage(e);
			if (_log.isErrorEnabled())
				_log.error("ParseException occurred in enableDisable for nativeIdentifier - " + identifier + message,e);
			throw new ConnectorException("Exception occurred. Error message - " + message);
		} catch (ObjectNotFoundException e) {
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException occurred in enableDisable for nativeIdentifier - " + identifier + e.getMessage(),e);
			throw e;
		} catch (Exception e) {
			message = getErrorMessage(e);
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in enableDisable for nativeIdentifier - " + identifier+ message,e);
			if (shouldRetry(e, null))
				return new Result(Result.Status.Retry);
			throw new ConnectorException("Exception occurred. Error message - " + message);
		}
		if(_log.isDebugEnabled()){
			_log.debug("Exiting enableDisable");
		}

		return result;
	}

	/**
	 * Disable or enable a google apps account based on status flag set.
	 * @param nativeIdentifier email id of google user.
	 * @param status status set is true for disable and false for enable.
	 * @throws IOException, ParseException Error.
	 */
	void changeStatus(String nativeIdentifier, boolean status) throws IOException, ParseException {

		if(_log.isDebugEnabled()){
			_log.debug("Inside changeStatus for nativeIdentifier - " + nativeIdentifier);
		}

		init();
		/*
		 * create URL buffer
		 */
		StringBuffer urlBuffer = new StringBuffer();
		urlBuffer.append("https://www.googleapis.com/admin/directory/v1/users/");
		urlBuffer.append(nativeIdentifier);

		/*
		 * Create parameter for method PUT to post data in body.
		 */
		StringBuffer paramBuffer = new StringBuffer();
		// The flag is sent as a JSON string, so true produces {"suspended": "true"}.
		paramBuffer.append("{\"suspended\": \""+status+"\"}");
		int responseCode = processUpdateRequest(urlBuffer.toString(),false,"PUT",paramBuffer,false);
		// 404 is checked before the generic check so callers receive ObjectNotFoundException
		// rather than ConnectorException.
		if(responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException occurred in changeStatus for nativeIdentifier - " + nativeIdentifier);
			throw new ObjectNotFoundException();
		}
		if (responseCode != HttpURLConnection.HTTP_OK) {
			if (_log.isErrorEnabled()){
				_log.error("In changeStatus for nativeIdentifier - " + nativeIdentifier + "HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
			}
			throw new ConnectorException("HTTP not ended OK. Reponse Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage());
		}

		if(_log.isDebugEnabled()){
			_log.debug("Exiting changeStatus");
		}
	}

}
