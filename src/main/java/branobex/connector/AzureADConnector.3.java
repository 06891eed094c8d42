package branobex.connector;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import branobex.tools.Util;

/**
 * <p>
 * Extends the {@link AbstractIQserviceConnector}
 * <p>
 * 
 * It provides methods to establish connection and invoke REST API calls.
 *
 */
public class AzureADConnector extends AbstractIQserviceConnector { 

	/**Microsoft client ID for the application**/
	private String _clientID;
	/** Microsoft client secret for the application **/
	private String _clientSecret;
	/** Microsoft access token.*/
	private String _accessToken;
	/** Microsoft domain name.*/
	private String _domainName;
	/** API version.*/
	private String _api_version;
	/** Access token type */
	private String _tokenType;
	/** Stores the URL */
	private URL _url;
	/** Number of read retries */
	private int _maxReadRetryCount = 5;
	/** Stores the HTTP Url connection */
    private HttpURLConnection _urlConnection;
    /** Output Stream writer*/
    private OutputStreamWriter _outputStreamWriter; 
    /** Buffered reader */
    private BufferedReader _bufferedReader; 
    /** JSONParser */
    private JSONParser _jsonParser;
    /** JSON Object */
    private Object _object;
    /** JSON Object */
    private JSONObject _jsonObject;
    /** boolean value having true when accesstoken call to be made. */
    private boolean _isAccessTokenCall = false;
	   
	/**Logger**/
    private static Log _log = LogFactory.getLog(AzureADConnector.class);

	/** Maximum Read Timeout */
    private int _maxReadTimeout = 180;
    

    boolean _deltaAggregation = false;
    boolean _fetchDeltaKey = false;
	
    /**
     * With the type account, an error message containing "Invalid object identifier" is reported
     * as a missing object.
     */
    private String _objectType = "account"; 	
    private ArrayList<String> _schemaAttributes = new ArrayList<String>();


    /**
     * Each entry is compared with whole exception messages to decide whether a failed read is
     * retried.
     */
    private List<String> _retryableErrorsOnAgg = null;

    
    /**
	 * <p>
	 * Returns the license of original {@code Map}.
	 * 
	 * @param map
	 * 		{@code Map} fetched from REST API call.
	 * @param useId
	 * 		boolean value, true to use ids instead of names.
	 * @return {@code Map} processed map with License details.
	 */
    private Map<String,Object> getLicense(Map<String,Object> map, boolean useId) {
    	if(_log.isDebugEnabled())
			_log.debug("Enter getLicense");
    	
    	List<String> assignedLicenses = new ArrayList<String>();
    	List<String> assignedPlansByName = new ArrayList<String>();
    	Map<String,String> tempList = new HashMap<String,String>();
	    List<Map<String,Object>> assignedList = new ArrayList<Map<String,Object>>();
	    Map<String,String> planObjectIdToNameMap = new HashMap<String,String>();
	    Map<String,String> disabledLicenseWithSku = new HashMap<String,String>();
    	
    	
    	// The assignedLicenses pass must run before assignedPlans. It fills tempList (skuId to
    	// name) and disabledLicenseWithSku (planId to skuId), and getPlanName uses both in the
    	// second pass.
    	if(map.containsKey("assignedLicenses")){
    		
	        assignedList =  (List<Map<String,Object>>)map.get("assignedLicenses");
	        
	        ArrayList<String> disabledLicense = new ArrayList<String>();
    		ArrayList<String> planSkus = new ArrayList<String>();
    		ArrayList<String> planNames = new ArrayList<String>();
    		
    		
	        Map<String, Object> disabledLicenseMap = new HashMap<String,Object>();
	        
			if (!Util.isEmpty(assignedList)) {
				for (Map<String, Object> singleLicense : assignedList) {
								
					String skuId = (String) singleLicense.get("skuId"); 				
					
					String name = getSkuName(skuId);
					
					// An sku with no resolvable name is left out of tempList but is still added to
					// assignedLicenses.
					if(Util.isNotNullOrEmpty(name)){
						tempList.put(skuId, name);
					}
					
					if(useId){
						name = skuId;
					} 
					
					assignedLicenses.add(name);	
									
					if(singleLicense.get("disabledPlans")!=null){						
						ArrayList<String> disabledIds = (ArrayList<String>)singleLicense.get("disabledPlans");
						disabledLicenseMap.put(name,disabledIds);
						
						if(disabledIds.size() > 0){
							for (String planId : disabledIds) {
								if(Util.isNotNullOrEmpty(planId)){
									planSkus = getPlanName(tempList,planId,skuId,null);
									if(!Util.isEmpty(planSkus)){
										// In id mode, planId is added once per entry returned by
										// getPlanName. For example, two entries add planId twice.
										if(useId){
											planNames.clear();
											for(int i=0; i<planSkus.size(); i++){
												planObjectIdToNameMap.put(planSkus.get(i),planId);
												planNames.add(planId);
											}

											disabledLicense.addAll(planNames);
											
										} else {
											disabledLicense.addAll(planSkus);
										}
									}
									
									if(Util.isNotNullOrEmpty(skuId)){
										disabledLicenseWithSku.put(planId,skuId);
									}
								}
							}
						}	
					}
				}
				
				// The processed list replaces the raw value only when the attribute is in the
				// schema and the list is non-empty. Otherwise the attribute is removed.
				if(_schemaAttributes.contains("assignedLicenses") && assignedLicenses.size() > 0){
					map.put("assignedLicenses", assignedLicenses);						
				} else {
					map.remove("assignedLicenses");
				}
				// disabledPlans and disabledLicensePlanMap are set together. When the condition
				// fails, the raw disabledPlans value is left as it was.
				if(_schemaAttributes.contains("disabledPlans") && disabledLicense.size() > 0){ 					
					map.put("disabledPlans", disabledLicense);
					map.put("disabledLicensePlanMap", disabledLicenseMap);
				}			
			}
    	}
		List<Map<String,Object>> licenseList = null;
		if(map.containsKey("assignedPlans")){
			ArrayList<String> planSkus = new ArrayList<String>();
    		ArrayList<String> planIds = new ArrayList<String>();
		
			licenseList =  (List<Map<String,Object>>)map.get("assignedPlans");					
			if(!Util.isEmpty(licenseList)){
				Iterator<Map<String,Object>> licenseIterator =  licenseList.iterator();
				ArrayList<String> enabledLicense = new ArrayList<String>();				
						
				while(licenseIterator.hasNext()){
					
					Map<String,Object> licenseObjectMap = licenseIterator.next();
					
					String servicePlanId = (String)licenseObjectMap.get("servicePlanId");							
					planSkus = getPlanName(tempList,servicePlanId,null,disabledLicenseWithSku);
	    			
					ArrayList<String> planNames = new ArrayList<String>();
					planNames.addAll(planSkus);

					if(!Util.isEmpty(planSkus) && Util.isNotNullOrEmpty(servicePlanId)){
						
						if(useId){
							planIds.clear();
							for(int i=0; i<planSkus.size(); i++){
								planObjectIdToNameMap.put(planSkus.get(i),servicePlanId);
								planIds.add(servicePlanId);
							}
						}
						
						// Only plans whose capabilityStatus is Enabled, compared
						// case-insensitively, end up in assignedPlans and assignedPlanByName.
						if (licenseObjectMap.containsKey("capabilityStatus") && licenseObjectMap.get("capabilityStatus").toString().equalsIgnoreCase("Enabled")) {
							if (useId){
								enabledLicense.addAll(planIds);	
							} else { 
								enabledLicense.addAll(planNames);
							}
								
							// assignedPlanByName always holds names, even in id mode.
							assignedPlansByName.addAll(planNames);
						}				
					}
				}
				
				if(_schemaAttributes.contains("assignedPlans") && enabledLicense.size() > 0){ 					
					map.put("assignedPlans", enabledLicense);
				} else {
					map.remove("assignedPlans");
				}				
			}
		}
		
		// provisionedPlans is always dropped from the result.
		if(map.containsKey("provisionedPlans")){
			map.remove("provisionedPlans");
		}
		
		if(!Util.isEmpty(assignedPlansByName)){
			map.put("assignedPlanByName",assignedPlansByName);
			if(_log.isDebugEnabled())
				_log.debug("ASSINGED_PLANS_BYNAME added to map");
		}
		
		// The id map is only published in id mode.
		if(useId){
			map.put("planIdToNameMap", planObjectIdToNameMap);
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Exit getLicense");
		}
		return map;
     }
	    

    /**
   	 * <p>
   	 * Returns the group membership and roles of original {@code Map}.
   	 *  
   	 * @param map
   	 * 		{@code Map} fetched from REST API call.
   	 * @return {@code Map} processed map with group membership and roles related details.
   	 * @throws Exception 
   	 */
	@SuppressWarnings("unchecked")
	private Map<String,Object> processGroupMembership(Map<String, Object> map) throws Exception
	{
		if (_log.isDebugEnabled())
			_log.debug("Enter processGroupMembership");
		
		String groupMembershipSkipToken = null;
		String objectId = null;
		
		ArrayList<String> groups = new ArrayList<String>();
		ArrayList<String> roles = new ArrayList<String>();
		
		do {
			objectId = (String)map.get("objectId");
			String objectNativeID = null;
			String objectType = null;
			
			StringBuffer urlBuffer = new StringBuffer("https://graph.windows.net");
			urlBuffer.
			append(new StringBuilder().
			append("/").
			append(_domainName).
			append("/").append("users").append("/").
			append(objectId).append("/").
			append("memberOf").append("?").toString());
			urlBuffer.append("api-version="+_api_version);
			urlBuffer.append("&$top=999");
			if (Util.isNotNullOrEmpty(groupMembershipSkipToken)) 
			{
				if (_log.isDebugEnabled())
					_log.debug("Skip token is not null, fetching next page");
				urlBuffer.append("&$skiptoken=" + groupMembershipSkipToken);
			}
			
			  // A token is fetched lazily on the first page if none is held yet.
			  if (Util.isNullOrEmpty(_accessToken)){
	   
					init();
			   } 		
				
			    // When objectId is empty, no request is made, the skip token stays null, and the
			    // loop ends after one pass.
			    if(Util.isNotNullOrEmpty(objectId)){				
				try {	
					
					processReadRequest(urlBuffer.toString());
					
					// The copy matters because the next request overwrites _jsonObject.
					Map<String, Object> objectMap = new HashMap<String,Object>(_jsonObject);
					
					List<Map<String, Object>> objectList = null;
					objectList = (List<Map<String,Object>>)objectMap.get("value");
					
					if (!Util.isEmpty(objectList)){
						Iterator<Map<String,Object>> iterator = objectList.iterator();
						while (iterator.hasNext()) {
							
							boolean mailEnabled = false;							
							Map<String,Object> groupsMap = iterator.next();
							
							objectNativeID = (String)groupsMap.get("objectId");
							objectType = (String)groupsMap.get("objectType");
							// Only groups that are not mail-enabled are collected, by objectId. A
							// group entry without mailEnabled fails the Boolean unboxing.
							if (_schemaAttributes.contains("groups") && objectType.equalsIgnoreCase("group")){ 							
								mailEnabled = (Boolean)groupsMap.get("mailEnabled");
								
								if (mailEnabled == false) {									
									groups.add(objectNativeID);									
								}							
							}							
							// Roles are collected by displayName, not by id.
							if (_schemaAttributes.contains("roles") && objectType.equalsIgnoreCase("role")){								
								String displayName = (String)groupsMap.get("displayName");								
								roles.add(displayName);							
							}	
						}
					}
					
					// Paging continues while the response carries odata.nextLink. The loop ends
					// when a page has no next link.
					if (objectMap.containsKey("odata.nextLink") && objectMap.get("odata.nextLink").toString() != null){
						groupMembershipSkipToken = getSkipToken(objectMap.get("odata.nextLink").toString());
					} else {
						groupMembershipSkipToken = null;
					}
					
					if (_log.isDebugEnabled() && !Util.isEmpty(groups))
						_log.debug("Number of group membership fetched so far:" + groups.size());
					
				} catch (IOException e) {
					if (_log.isErrorEnabled())
						_log.error("Error occurred while processing groupMembership",e);
				} catch (ParseException e) {
					if (_log.isErrorEnabled())				
					_log.error("Error occurred while processing groupMembership",e);
				}
					
			}
		} while (Util.isNotNullOrEmpty(groupMembershipSkipToken));
		
		// The keys are set only when something was found, so an empty result leaves any existing
		// groups or roles value untouched.
		if (groups.size() > 0) {
			map.put("groups", groups);
		}
		if (roles.size() > 0){
			map.put("roles", roles);			
	  	}
		
		if (_log.isDebugEnabled()) {
			_log.debug("Exit processGroupMembership");
		}

		return map;
	}
		    
    
    /**
	 * Builds the Group ObjectType {@code Map} from original {@code Map}.
	 * 
	 * @param map
	 * 		{@code Map} fetched from REST API call.
	 * @return {@code Map} processed map with all required attributes for group object.
	 */
	private Map<String, Object> buildGroupObject(Map<String, Object> map) {
		if (_log.isDebugEnabled()) {
			_log.debug("Enter buildGroupObject");
		}

		// The keys are copied first so entries can be removed from the map while iterating without
		// a ConcurrentModificationException.
		ArrayList<String> keySet = new ArrayList<String>(map.keySet());

		for (String attributeName : keySet) {

			// Attributes outside the schema and attributes with null values are dropped.
			if (!_schemaAttributes.contains(attributeName)) {
				map.remove(attributeName);
				continue;
			}
			if (map.get(attributeName) == null) {
				map.remove(attributeName);

			} 
		}

		if (_log.isDebugEnabled()) {
			_log.debug("Exit buildGroupObject");
		}

		return map;
	}


    /**
	 * <p>
	 * It reads the urlString via HTTP Connection.
	 * 
	 * @param urlString
	 * 		Request url.
	 * @throws ConnectorException 
	 * @throws ParseException 
	 * @throws IOException 
	 */
	private void processReadRequest(String urlString) throws IOException, ParseException, ConnectorException{		

		try{
					
			
			int nRetryCount = 1;
						
			if (_log.isDebugEnabled())
				_log.debug("Enter Process Read Request");
			
			boolean bRetry = processRead(urlString);
			
			// There is one first call plus up to _maxReadRetryCount repeats. With the default of
			// 5, that is at most 6 calls to processRead.
			while (bRetry && nRetryCount <= _maxReadRetryCount)
			{
				bRetry = processRead(urlString);
				Random randomGenerator = new Random();
				
				if (_log.isDebugEnabled())
					_log.debug("Applying retry mechanism : Retry count : " + nRetryCount);
				// The pause grows as 2^n seconds plus up to one extra second of random jitter.
				// Retry 1 waits 2000 to 3000 ms, and retry 5 waits 32000 to 33000 ms. The pause
				// comes after each repeated call, not before it.
				int sleepInterval = (1 << nRetryCount) * 1000 + randomGenerator.nextInt(1001);
				if (_log.isDebugEnabled())
					_log.debug("Sleep Interval : " + sleepInterval + "");
				try
				{
					Thread.sleep(sleepInterval);
				}
				catch (InterruptedException ex)
				{
					if (_log.isErrorEnabled())
						_log.error("Inside the catch block of while loop..",ex);
				} 
				nRetryCount++;
	
			}
			// If the last attempt still asked for a retry, every attempt failed. The general catch
			// below wraps this error in a ConnectorException.
			if (bRetry && nRetryCount > _maxReadRetryCount)
			{
				throw new Exception ("Exception occurred while trying to receive data from Server. Number of retries exceeded.");
			}
		} 
		catch (ObjectNotFoundException exObjNot) {
			
			if (_log.isErrorEnabled())
				_log.error("ObjectNotFoundException Exception occurred.  ",exObjNot);
			throw exObjNot;
		}
		catch (Exception ex)
		{
			if (_log.isErrorEnabled())
				_log.error("Exception occurred in processReadRequest.  ",ex);
			throw new ConnectorException(
					"Exception occurred in processReadRequest.  Error - " + getExceptionMessage(ex));		
		}
		
		if (_log.isDebugEnabled())
			_log.debug("Exit Process Read Request");
		
	}

	/**
	 * <p>
	 * It executes the urlString via HTTP Connection.
	 * 
	 * @param urlString
	 * 		Request url.
	 * @return {@code Boolean} value true to retry for URL execution and false to not retry for URL execution.
	 * @throws ParseException 
	 * @throws IOException 
	 */
	private boolean processRead(String urlString) throws IOException, ParseException, Exception {	
		
		if(_log.isDebugEnabled())
			_log.debug("Enter processRead");
		
		boolean bRetryRequest = false;
		try{
			int responseCode=HttpURLConnection.HTTP_BAD_REQUEST;

			_url  = new URL(urlString);			
			_urlConnection = (HttpURLConnection) _url.openConnection();
			// _maxReadTimeout is in seconds. The default of 180 gives a read timeout of 180000 ms.
			_urlConnection.setReadTimeout(1000 * _maxReadTimeout); 
			
			_urlConnection.setRequestProperty("Accept", "application/json");			
			_urlConnection.setRequestMethod("GET");
	     
				_urlConnection.setRequestProperty("Authorization", _tokenType +" "+_accessToken);
			
			// The two delta flags add service-specific headers that limit the response to changed
			// properties or to the delta token.
			if(_deltaAggregation){
				_urlConnection.setRequestProperty("ocp-aad-dq-include-only-changed-properties", "true");
			}
			
			if(_fetchDeltaKey){
				_urlConnection.setRequestProperty("ocp-aad-dq-include-only-delta-token", "true");
			}
			
			_urlConnection.setDoOutput(true); 
			_urlConnection.setDoInput(true);
			
			if(_log.isDebugEnabled())	    	
				_log.debug("URL Connection - " + _urlConnection.toString());
			
		    responseCode = _urlConnection.getResponseCode();
		    
		    if(_log.isDebugEnabled())	    	
				_log.debug("responseCode - " + responseCode);
		    
		    if( _urlConnection.HTTP_OK == responseCode){			       
			       processResponse();
		    }		    
		    else if (_urlConnection.HTTP_UNAUTHORIZED == responseCode){
		    	bRetryRequest = true;
				
		    	if(_log.isDebugEnabled())	    	
					_log.debug("inside HTTP_UNAUTHORIZED");
		    	
		    	if(_log.isDebugEnabled())	    	
					_log.debug("calling init again");
		    	
		    	init();
				
				if(_log.isDebugEnabled())	    	
					_log.debug("After init .. ");				
			} else
		     
		     if (_urlConnection.HTTP_UNAVAILABLE == responseCode
					|| _urlConnection.HTTP_CLIENT_TIMEOUT == responseCode
					|| _urlConnection.HTTP_BAD_GATEWAY == responseCode
					|| _urlConnection.HTTP_GATEWAY_TIMEOUT == responseCode
					|| _urlConnection.HTTP_INTERNAL_ERROR == responseCode
					|| _urlConnection.HTTP_FORBIDDEN == responseCode )	    
		     {
		    	 if(_log.isDebugEnabled())	    	
						_log.debug("Received response code " + responseCode + ". Retrying...");
		    	 
		    	 bRetryRequest = true;		    	 
		     } else
		      	 
		      if (_urlConnection.HTTP_NOT_FOUND == responseCode){		    		
		    	  if(_log.isErrorEnabled())	    	
						_log.error("Object was not found");		    	 
					throw new ObjectNotFoundException();
		      }			      		      				     
		    else {	    	
		     	String errorMsg = "Response Code - " + responseCode + " Error - " + _urlConnection.getResponseMessage() + " " + getErrorMessage();
		     	
				if(_log.isErrorEnabled())	    	
					_log.error(errorMsg);
				
				// For accounts, the service reports an unknown id in the error text rather than
				// with a 404. This check turns that case into the same ObjectNotFoundException as
				// a 404.
				if(_objectType.equalsIgnoreCase("account") && errorMsg.contains("Invalid object identifier")){
					throw new ObjectNotFoundException();
				}
				
				throw new ConnectorException(errorMsg);
		    }
		} catch (ObjectNotFoundException objectNotFoundExp){
			
			if(_log.isErrorEnabled())	    	
				_log.error("Object was not found", objectNotFoundExp);
			
			throw objectNotFoundExp;
			
		} catch(SocketTimeoutException ex){
	    	if(_log.isErrorEnabled())	    	
				_log.error("Exception in reading " + urlString, ex);
			bRetryRequest = true;
	    } catch (ParseException parsEx){
	    	if(_log.isErrorEnabled())	    	
				_log.error("Parse exception occurred in reading. Retrying.. " + urlString, parsEx);
	    	bRetryRequest = true;
	    } catch(Exception e)	{
	    	if(_log.isErrorEnabled())	    	
				_log.error("General exception in reading " + urlString, e);
	    	
	    	if(Util.isEmpty(_retryableErrorsOnAgg)){
	    		if(_log.isDebugEnabled())
	    			_log.debug("retryableErrorsOnAgg is not configured");
	    		
	    		throw new ConnectorException(getExceptionMessage(e));
	    	}
	    	
	    	// The match is on the full exception message through List.contains, not on a
	    	// substring.
	    	if (e.getMessage() != null && _retryableErrorsOnAgg.contains(e.getMessage())) {
				bRetryRequest = true;
				
				if(_log.isDebugEnabled())
					_log.debug("Retrying for " + e.getMessage());
			} else {
				if(_log.isDebugEnabled())
					_log.debug("Non retryable error "+ e.getMessage());
				throw new ConnectorException(getExceptionMessage(e));
			}
		    	
		    	
	    } finally{
	    	
	    	if (_bufferedReader != null)
			{
	    		_bufferedReader.close();
	    		_bufferedReader = null;
			}
	    	
	    	if(_jsonParser!=null){
	    		_jsonParser = null;
	    	}	    	
	    }
		      
	    if(_log.isDebugEnabled())
			_log.debug("Exit processRead");
	       return bRetryRequest;
	}
	 
	/**
	 * <p>
	 * It executes the url via HTTP Connection.
	 * 
	 * @param urlString
	 * 		Request url.
	 * @param requestType
	 * 		Type of Request determined by operation
	 * @param paramBuffer
	 * 		Request body, may be null.
	 * @param encoded
	 * 		true to send the body as form-urlencoded.
	 * @return {@code Integer} response code for requested url.
	 * @throws ParseException 
	 * @throws ConnectorException 
	 * @throws IOException 
	 */
	private int processUpdateRequest(String urlString, String requestType, StringBuffer paramBuffer, boolean encoded) throws IOException, ParseException, ConnectorException {				
		if (_log.isDebugEnabled())
			_log.debug("Enter processUpdateRequest");

		int responseCode = HttpURLConnection.HTTP_BAD_REQUEST;
		_url = new URL(urlString);	
		
		if(_log.isDebugEnabled())
			_log.debug("No proxy configured");
		
		_urlConnection = (HttpURLConnection) _url.openConnection();
		
		// A token request needs the client-credentials form fields in the body. The flag is
		// cleared right away, so only this one call carries them. paramBuffer must be non-null
		// when the flag is set.
		if(_isAccessTokenCall){
			paramBuffer.append("resource=https://graph.windows.net");
			paramBuffer.append("&client_id="+_clientID);
			paramBuffer.append("&client_secret="+_clientSecret);
			paramBuffer.append("&grant_type=client_credentials");
			_isAccessTokenCall = false;
		}
		if(paramBuffer!= null)
		    _urlConnection.setRequestProperty("Content-Length", paramBuffer.length() + "");	
		
		_urlConnection.setRequestProperty("Accept","application/json");
		// The JSON content type is the default. It is overwritten below when the body is
		// form-urlencoded.
		_urlConnection.setRequestProperty("Content-Type","application/json");
		
		if(encoded)
			_urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
		
		if(Util.isNotNullOrEmpty(_accessToken)){
			_urlConnection.setRequestProperty("Authorization", _tokenType + " "+ _accessToken);
		}
		
		// HttpURLConnection rejects PATCH as a request method. The request is therefore sent as
		// POST, and the intended method goes in X-HTTP-Method-Override.
		if (requestType.equalsIgnoreCase("PATCH")) {
			_urlConnection.setRequestProperty("X-HTTP-Method-Override", "PATCH");
			_urlConnection.setRequestMethod("POST");
			
		} else {
			_urlConnection.setRequestMethod(requestType);
		}
		
		_urlConnection.setDoOutput(true); 
		_urlConnection.setDoInput(true);	
		
		if(paramBuffer!=null){	
			if (_log.isDebugEnabled())
				_log.debug("inside paramBuffer!=null");
			
			_outputStreamWriter = new OutputStreamWriter(_urlConnection.getOutputStream(),"UTF-8");
			_outputStreamWriter.write(paramBuffer.toString());		
			_outputStreamWriter.flush();
			_outputStreamWriter.close();	
		}

        responseCode = _urlConnection.getResponseCode();
        
        if (_log.isDebugEnabled())
			_log.debug("responseCode - " + responseCode);
         
         // Only 200 and 201 parse a body. Any other code is returned without an exception, and
         // _jsonObject still holds the previous response. Callers must check the returned code
         // before reading it.
         if(_urlConnection.HTTP_OK == responseCode){                       
             processResponse();
         }                   
         else if (_urlConnection.HTTP_CREATED == responseCode){
             processResponse();
         }
         
         if (_log.isDebugEnabled())
			_log.debug("Exit processUpdateRequest");
         
         return responseCode;
          
	}
	
	/**
	 * <p>
	 * It processes result obtained from HTTP connection and parses it.
	 * 
	 * @throws IOException
	 * @throws ConnectorException 
	 * @throws ParseException 
	 */
	private void processResponse() throws IOException, ParseException, ConnectorException{
		
		_bufferedReader = new BufferedReader(new InputStreamReader(_urlConnection.getInputStream(), "UTF-8"));
		if(_log.isDebugEnabled())
			_log.debug("process JSON");			
				
		StringBuffer inputBuffer = new StringBuffer();
		String inputLine = "";		

		// Lines are joined without separators, and reading stops at end of stream or at the first
		// empty line.
		while(Util.isNotNullOrEmpty((inputLine=_bufferedReader.readLine()))){
			inputBuffer.append(inputLine);
		}
		
		_jsonParser = new JSONParser();
		_object = null;				
		_object = _jsonParser.parse(inputBuffer.toString());
				
		// A body that parses to null, such as the literal null, is rejected. Any non-null result
		// is cast to JSONObject, so a top-level array would fail the cast.
		if (_object != null){
			_jsonObject = (JSONObject)_object;
		} else {
			if (_log.isErrorEnabled())
				_log.error("No response received");
			
			throw new ConnectorException("No response received");
		}
	}

	
}
