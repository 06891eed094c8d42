package branobex.connector;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;
import branobex.connector.azuread.DeltaObjectCache;
import branobex.connector.azuread.LocalObjectsCache;
import branobex.object.Application;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningResult;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * 
 * AzureAD Connector class.
 *
 */
public class AzureADConnector  extends AbstractIQserviceConnector {

    private String _api_version;
    private HttpURLConnection _urlConnection; 
    
    private static Log _log = LogFactory.getLog(AzureADConnector.class);
    private JSONObject _jsonObject;
    
    public GenericCache _cache;
    
    /** Delta aggregation attributes and types **/
    public static String CHANGED_OBJECT_ID="changedObjectIDs";
    public static String DELETED_OBJECT_ID="deletedObjectIDs"; 
    private boolean _isContinueOnError = false;    
    
    private void handleEntitlementReq(String nativeIdentifier, ProvisioningPlan.AttributeRequest item, ProvisioningResult result, String attributeName) throws Exception {
        
        if (_log.isDebugEnabled()){_log.debug("Enter handleEntitlementReq");}
		ProvisioningResult itemResult = new ProvisioningResult();
		itemResult.setStatus(ProvisioningResult.STATUS_COMMITTED);
		String errorMsg = null;
		List<ProvisioningPlan.AttributeRequest>  itemList = null;
		// A list value is split into one request per non-empty value. An empty list gives no
		// iterations, and no result is set on the item.
		if(item.getValue() instanceof List) {
			List<String> valueList = (List<String>) item.getValue();
			itemList = handleListValue(valueList, item.getName(), item.getOperation());
		}
		else {
			itemList = new ArrayList<>();
			itemList.add(item);
		}
		
		for(ProvisioningPlan.AttributeRequest singleItem : itemList ) {
            if(attributeName.equalsIgnoreCase("groups"))
            errorMsg = addRemoveEntitlement(nativeIdentifier, singleItem,"group");
            else if(attributeName.equalsIgnoreCase("roles"))
            errorMsg = addRemoveEntitlement(nativeIdentifier, singleItem,"role");
            else if(attributeName.equalsIgnoreCase("assignedLicenses"))
            	errorMsg = addRemoveSku(nativeIdentifier, singleItem);
            else if(attributeName.equalsIgnoreCase("assignedPlans"))
            	errorMsg = addRemoveLicensePlan(nativeIdentifier, singleItem);
            if(Util.isNotNullOrEmpty(errorMsg) ) {
            	itemResult.addError(errorMsg);
            	shouldRetry(null, errorMsg, itemResult);
            }
            	
            // Every sub-request shares itemResult, so errors from all values build up on the one
            // result set on the original item.
            item.setResult(itemResult);
		}
        if (_log.isDebugEnabled()){_log.debug("Exit handleEntitlementReq");}
    }
    
    private void setOtherMail(String natvieIdentifier, ProvisioningPlan.AttributeRequest itemObject, boolean isModify, ProvisioningResult result) {
        
        if (_log.isDebugEnabled()){_log.debug("Enter setOtherMail");}
        Object itemValue = itemObject.getValue();
        ProvisioningPlan.Operation op = itemObject.getOperation();
        List<String> existingValue = null;
        List<String> otherMails = new ArrayList<>();
        StringBuffer paramBuffer = new StringBuffer();
        String objectURL = getBaseUrl(natvieIdentifier);
        
        try {
            // A single string may hold several addresses separated by ";". Any other value is used
            // as a list.
            if(itemValue != null && itemValue instanceof String && Util.isNotNullOrEmpty(itemValue.toString())) {
                String stringVal = itemValue.toString();
                if(stringVal.contains(";"))
                    otherMails.addAll(Arrays.asList(stringVal.split(";")));
                else
                    otherMails.add(stringVal);
            }
            else
                otherMails = (List<String>) itemValue;
            
            // On modify, the user's current otherMails are read from _jsonObject after the read
            // request, so Add and Remove can work on the full list.
            if(isModify) {
                processReadRequest(objectURL);
                Map<String, Object> fetchedObjectMap =new HashMap<String, Object>(_jsonObject);
                if(!Util.isEmpty(fetchedObjectMap) && fetchedObjectMap.containsKey("otherMails")) {
                    existingValue = (List<String>) fetchedObjectMap.get("otherMails");
                }
            }
            // Add appends the existing addresses to the new ones. Any other operation that is not
            // Remove sends the given list as the whole value.
            if(op.equals(ProvisioningPlan.Operation.Add)) {
                if(!Util.isEmpty(existingValue))
                    otherMails.addAll(existingValue);
            }
            else if(op.equals(ProvisioningPlan.Operation.Remove)) {
                if(!Util.isEmpty(existingValue)) {
                    // Matching is case-insensitive and removes the stored spelling. For example,
                    // existing [a@x, b@x] with remove "A@X" sends [b@x].
                    for(String mail : otherMails) {
                        boolean found =false;
                        String matchedMail = null;
                        for(String strMail : existingValue) {
                            if(strMail.equalsIgnoreCase(mail)) {
                                found =true;
                                matchedMail = strMail;
                                break;
                            }
                        }
                        // An address not on the user is recorded as an error, but the PATCH still
                        // goes out with the remaining list.
                        if(found)
                            existingValue.remove(matchedMail);
                        else
                            result.addError("Existing otherMail list doesn't contain "+ mail);
                    }
                    otherMails = existingValue;
                }
                else {
                    result.addError("Invalid operation, otherMails is not set for the user "+ natvieIdentifier);
                }
            }
            
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("otherMails", otherMails);
            paramBuffer.append(jsonObject.toString());
            
            int responseCode = processUpdateRequest(objectURL,"PATCH", paramBuffer, false);
            HttpURLConnection connection = _urlConnection;
            // 204 is the only response code treated as success for this PATCH.
            if(responseCode != 204) {
                String errorMsg = "Error occurred while setting 'otherMails' value. ResponseCode: "+responseCode +" "+ getErrorMessage();
                if(_log.isDebugEnabled()) {
                    _log.debug(errorMsg);
                }
                result.addError(errorMsg);
            }
        }
        catch (Exception exp) {
            if(_log.isErrorEnabled()){
                _log.error("Error occurred while setting 'otherMails'. ", exp);
              }
            result.addError("Error occurred while setting 'otherMails. "+ getExceptionMessage(exp));
        }        
        if (_log.isDebugEnabled()){_log.debug("Exit setOtherMail");}
    }
    
    private List<ProvisioningPlan.AttributeRequest> handleListValue(List<String> objectList, String name, ProvisioningPlan.Operation op) {
        if (_log.isDebugEnabled()){_log.debug("Enter handleListValue");}
        List<ProvisioningPlan.AttributeRequest> listOfItem = new ArrayList<>();
        for (String objValue : objectList) {
            // Null or empty values are dropped, and an empty name yields an empty list.
            if (Util.isNotNullOrEmpty(objValue) && Util.isNotNullOrEmpty(name)) {
                ProvisioningPlan.AttributeRequest item = new ProvisioningPlan.AttributeRequest(name,
                        op,
                        objValue);
                listOfItem.add(item);
            }
        }
        if (_log.isDebugEnabled()){_log.debug("Exit handleListValue");}
        return listOfItem;
    }

	private byte[] UuidToGuidByteArray(UUID uuid) {
    	if (_log.isDebugEnabled()){_log.debug("Enter UuidToGuidByteArray");}
    	    
    	    ByteBuffer bytebuffObj = ByteBuffer.wrap(new byte[16]);

            // Place higher-level UUID bits into the buffer
            bytebuffObj.putLong(uuid.getMostSignificantBits());
            // Place lower-level UUID bits into the buffer            
            bytebuffObj.putLong(uuid.getLeastSignificantBits());
            
            byte[] guidFormatObj = bytebuffObj.array();
            // reverse the byte order of the first three GUID fields
            byte swap = guidFormatObj[0];
            guidFormatObj[0] = guidFormatObj[3];
            guidFormatObj[3] = swap;
            swap = guidFormatObj[1];
            guidFormatObj[1] = guidFormatObj[2];
            guidFormatObj[2] = swap;
            swap = guidFormatObj[4];
            guidFormatObj[4] = guidFormatObj[5];
            guidFormatObj[5] = swap;
            swap = guidFormatObj[6];
            guidFormatObj[6] = guidFormatObj[7];
            guidFormatObj[7] = swap;
            
            if (_log.isDebugEnabled()){_log.debug("Exit UuidToGuidByteArray");}
              return guidFormatObj;
	}

    private Schema getSchema(ProvisioningPlan.AbstractRequest req) {
        Schema schema;
        // Any request that is not an AccountRequest is resolved against the group schema.
        if (req instanceof ProvisioningPlan.AccountRequest ) {
            schema = getApplication().getSchema("account");
        }
        else { //Group Request
            schema = getApplication().getSchema("group");
        }
        return schema;
    }
    
    private Map<String,Object> EncodePasswords() throws Exception {
      Map<String,Object> app = new HashMap<String,Object> ();
      Application appObj = (Application) getConnectorServices().deepCopy(getApplication());

      app = appObj.getAttributes();
      
      // password and clientSecret, when present, are replaced by their RPCService.encode form in
      // the returned map; other attributes are returned unchanged.
      if (app.get("password") != null) {
          String encodedValue = RPCService.encode(app.get("password").toString());
          app.put("password", encodedValue);
      }
      
      if(app.get("clientSecret") != null) {
          String encodedValue = RPCService.encode(app.get("clientSecret").toString());
          app.put("clientSecret", encodedValue);
      }
      
      return app;
    }
    
    public void setErrorMessage(String errorMSg, ProvisioningResult result) {
        
        result.addError(errorMSg);
        // Besides recording the error, this marks the whole result as failed.
        result.setStatus(ProvisioningResult.STATUS_FAILED);
        if(_log.isErrorEnabled()){
            _log.error(errorMSg);
        }
    }
    
    public String getExceptionMessage(Exception expObj) {
    	String message=null;
        // The cause's text is preferred; if there is no cause, the message is used, and if there
        // is no message either, the exception's own toString.
        message =  (expObj.getCause() !=null)? (expObj.getCause().toString()) : (expObj.getMessage() !=null)? expObj.getMessage(): expObj.toString();
        return message;
    }
    
    
    /**
     * Iterates over delta aggregated groups/accounts.
     */
    
    public class DeltaSyncIterator  extends AbstractObjectIterator<branobex.object.ResourceObject> {
        
        Schema _schema = null;
        String _objectType = null;
        String _cookie = null;
        String _prevCookie = null;
        String _nextLink = null;
        Set _changedObjectID = null;
        Set _deletedObjectID = new HashSet();
        boolean _isPartitionedAgg = false;
        boolean _cookieUpdated = false;
        
        String _deltaAttribute = "accountDeltaLink";
        
        public DeltaSyncIterator(Schema schema) {
            super(schema);
            
            _schema = schema;
            _objectType = getObjectType();
            // Any object type other than "account" reads and writes groupDeltaLink.
            _deltaAttribute = ("account".equals(_objectType))?"accountDeltaLink":"groupDeltaLink";
            
    }
        public void setPartitionedAggregation(boolean isPartitionedAgg) {
            this._isPartitionedAgg = isPartitionedAgg;
        }
        @Override
        public boolean hasNext() {
            
            boolean hasNext = false;
            
            // The delta query runs lazily on the first hasNext() call. After that,
            // _changedObjectID is non-null and the query is not repeated.
            if(_changedObjectID == null) {
                try {
                    performDeltaSearch();
                }
                catch (ConnectorException e) {
                    if(_log.isErrorEnabled()){
                        _log.error("Error occurred in has next " + e);
                    }
                    // ConnectorException is wrapped because hasNext() cannot throw checked
                    // exceptions.
                    throw new RuntimeException("Failed to perfrom delta aggregation "+e);                    
                }
            }
            hasNext = !(Util.isEmpty(_changedObjectID)) || !(Util.isEmpty(_deletedObjectID));
            // The new deltaLink is saved only once both sets are drained and only if a deltaLink
            // page was actually received. The stored state therefore moves forward only after
            // every change has been handed out.
            if(!hasNext && _cookieUpdated && _cookie != null ) {
                if(_log.isInfoEnabled()) {
                    _log.info("Saving deltaLink in application");
                }
                 setConnectorState(_deltaAttribute, _cookie);
                 saveConnectorState();               
            }
            
            return hasNext;
        }
        
        
        private void performDeltaSearch() throws ConnectorException {
            _changedObjectID = new HashSet();
            // _cookie is the deltaLink stored by the previous aggregation. If it is absent, the
            // exception at the end is thrown.
            if(_cookie == null) {
                _cookie = getStringAttribute(_deltaAttribute);
            }
            
            if(!Util.isEmpty(_cookie)  ) {
            	_prevCookie = _cookie;
                if(_log.isInfoEnabled()) {
                    _log.info("Found cookie for "+_objectType +" : "+_cookie);
                
                }
                
                StringBuffer urlBuffer = new StringBuffer("");
                urlBuffer.append(_cookie);
                urlBuffer.append("&api-version="+_api_version);
                invokeDeltaQuery(_changedObjectID, urlBuffer);
                // Pages are followed until a response carries no nextLink; every page adds to the
                // same _changedObjectID set.
                while(_nextLink != null ) {
                    StringBuffer nextLinkURL = new StringBuffer("");
                    nextLinkURL.append(_nextLink);
                    nextLinkURL.append("&api-version="+_api_version);
                    invokeDeltaQuery(_changedObjectID,nextLinkURL);
                }
                if(!Util.isEmpty(_changedObjectID) && !Util.isEmpty(_deletedObjectID))
                    _changedObjectID.removeAll(_deletedObjectID);
                
                // For partitioned aggregation, the id sets and the previous cookie are put in a
                // cache.
                if(_isPartitionedAgg)
                    populateCache();
                
                return;
                
            }
            if(_log.isErrorEnabled()) {
                _log.error("No delta cookie found ," + _objectType +" delta aggregation can't continue");
            }
            
            throw new ConnectorException("At least one full aggregation must be performed to execute delta");
        }
        
        public void populateCache() throws ConnectorException  {
            // A remote cache is used when cacheRmiPort is set; otherwise the cache is local to
            // this process.
            if(Util.isNotNullOrEmpty((String) getAttribute("cacheRmiPort"))) {
                _cache =  DeltaObjectCache.newInstance(-1, encodeCacheName(getApplication().getName()),
                        getCacheHosts(),  getCachePort(), getRemoteObjectPort(), -1);
            }
            else {
                _cache = LocalObjectsCache.getNewInstance(getApplication().getName());
            }
            _cache.put(CHANGED_OBJECT_ID, _changedObjectID);
            _cache.put(DELETED_OBJECT_ID, _deletedObjectID);
            _cache.put("prevDeltaCookie", _prevCookie);
            // Size is the two id sets plus 2; for example, 5 changed and 3 deleted ids give 10.
            _cache.put("Cache.TotalSizeKey",_changedObjectID.size()+_deletedObjectID.size()+2);
            
        }
        private void invokeDeltaQuery(Set changedObjectID,  StringBuffer urlBuffer) throws ConnectorException {
            try {
                if(_log.isInfoEnabled()) {
                    _log.info("URL for delta sync query" + urlBuffer );
                }
                
                processReadRequest(urlBuffer.toString());
                
                Map<String, Object> objectMap = new HashMap<String, Object>(_jsonObject);
                // A page with aad.nextLink has more pages after it. A page with aad.deltaLink is
                // the last one, and its link becomes the cookie for the next delta run.
                if(objectMap.containsKey("aad.nextLink") && objectMap.get("aad.nextLink") != null) {
                    _nextLink = objectMap.get("aad.nextLink").toString();
                    if(_log.isInfoEnabled()) {
                        _log.info("NextLink Found : " + _nextLink);
                   }
                }else if(objectMap.containsKey("aad.deltaLink") && objectMap.get("aad.deltaLink") != null) {
                    _nextLink = null;
                    String deltaLink = objectMap.get("aad.deltaLink").toString();
                    if(_log.isInfoEnabled()) {
                        _log.info("deltaLink Found : " + deltaLink);
                    }
                    if(Util.isNotNullOrEmpty(deltaLink)) {
                        _cookieUpdated = true;
                        _cookie = deltaLink;                                
                    }
                }
                
                List<Map<String, Object>> objectList = null;
                
                objectList = (List<Map<String, Object>>) (objectMap.get("value"));
                
                if(!Util.isEmpty(objectList)) {
                    Iterator<Map<String, Object>> iterator = objectList.iterator();
                    while (iterator.hasNext()) {
                        Map<String, Object> map = iterator.next();
                        String interceptionDataType =  map.get("objectType").toString();
                        String objectId = map.get("objectId").toString();
                        switch(interceptionDataType) {
                            case "Group":
                                // Group entries are collected only when iterating groups. User
                                // entries below are collected whatever _objectType is.
                                if("group".equalsIgnoreCase(_objectType)) {
                                    if((map.get("aad.isDeleted") != null && ((Boolean)map.get("aad.isDeleted")) == true) || 
                                            (map.get("aad.isSoftDeleted") != null && ((Boolean)map.get("aad.isSoftDeleted")) == true)) {
                                        if(Util.isEmpty(_deletedObjectID)) {
                                            _deletedObjectID = new HashSet();
                                        }
                                        if(_log.isDebugEnabled()) {
                                            _log.debug("deleted group objectID : "+objectId);
                                        }
                                        // Deleted ids get the "DEL:" prefix; next() strips it
                                        // before building the delete object and adds it back to
                                        // remove the entry.
                                        _deletedObjectID.add("DEL:"+objectId);
                                    }
                                    else {
                                        if(_log.isDebugEnabled()) { 
                                            _log.debug("Created/modified group objectID : "+objectId);
                                        }
                                        changedObjectID.add(objectId);
                                    }
                                }
                                continue;
                            case "User":
                                if((map.get("aad.isDeleted") != null && ((Boolean)map.get("aad.isDeleted")) == true) || 
                                        (map.get("aad.isSoftDeleted") != null && ((Boolean)map.get("aad.isSoftDeleted")) == true)) {
                                    if(_deletedObjectID == null) {
                                        _deletedObjectID = new HashSet();
                                    }
                                    if(_log.isDebugEnabled()) {
                                        _log.debug("deleted user objectID : "+objectId);
                                    }
                                    _deletedObjectID.add("DEL:"+objectId);
                                }
                                else {
                                    if(_log.isDebugEnabled()) {
                                        _log.debug("Created/modified user objectID : "+objectId);
                                    }
                                    changedObjectID.add(objectId);                                    
                                }
                                continue;
                            case "DirectoryLinkChange":
                                // A membership link change marks its target object as changed,
                                // whatever the object type being aggregated.
                                changedObjectID.add(map.get("targetObjectId").toString());
                                if(_log.isDebugEnabled()) {
                                    _log.debug("Link change for user objectID : "+map.get("targetObjectId").toString());
                                }
                                continue;
                            default  :
                                if(_log.isInfoEnabled()) {
                                    _log.info("Ignoring Change in unknown object type"+interceptionDataType);
                                }
                                continue;
                        }
                    } 
                }
            }
            catch (ConnectorException | IOException | ParseException e) { 
                // With continueOnError, _nextLink is left unchanged here, so the paging loop in
                // performDeltaSearch requests the same link again. Otherwise _nextLink is cleared
                // and the error is thrown, so no new cookie is saved.
                if(_isContinueOnError ) {
                  //In case of continue on error, Log error and continue with next link
                    if(_log.isErrorEnabled()) {
                        _log.error("Error occurred in delta aggregation"  + e);
                        _log.error("continueOnError  is set to true , continuing with next link ");
                    }
                  return;
                }
                
                _nextLink = null;
                if(_log.isErrorEnabled()) {
                    _log.error("Failed to follow next link, stopping delta agg", e);
                }
                throw new ConnectorException("Error occurred in delta aggregation"  + e);
            }
            finally {
                if(!Util.isEmpty(_changedObjectID) && _log.isInfoEnabled()) {
                    _log.info("Total change count :"+_changedObjectID.size());
                }
                if(!Util.isEmpty(_deletedObjectID) && _log.isInfoEnabled()) {
                    _log.info("Total deleted count :"+_deletedObjectID.size());
                }
            }
        } 
        @Override
        public Object next() {
            
            branobex.object.ResourceObject ro = null;
            
            // Changed ids are all returned before any deleted id. When both sets are empty, null
            // is returned.
            if(!_changedObjectID.isEmpty()) {
                
                String objectID = _changedObjectID.iterator().next().toString();
                try{
                    if(_log.isDebugEnabled()) {
                        _log.debug("building full RO for :" + objectID);
                    }
                    
                    ro = getObject(_objectType,objectID, null);
                    
                    // A group whose securityEnabled is explicitly false is returned as null, so
                    // callers of next() must accept null.
                    if(ro.getAttributes().get("securityEnabled") !=null &&  !ro.getAttributes().getBoolean("securityEnabled")) {
                        if(_log.isDebugEnabled()) {
                            _log.debug("Returning RO as NULL for Non Security Enabled group: "+objectID);
                        }
                        ro = null;
                    }
                }
                catch (ObjectNotFoundException e) {                    
                    if(_log.isInfoEnabled()) { _log.info("Object not found exception occurred for "+objectID+" , creating deleted account RO");
                    }
                    ro= new branobex.object.ResourceObject();
                    ro.setObjectType(_objectType);
                    ro.setIdentity(objectID);
                    ro.setDelete(true); 
                }
                catch (ConnectorException e) {
                    // Only "Access Denied" failures are skipped, leaving ro null. Any other error
                    // aborts the iteration as a RuntimeException, because next() cannot throw
                    // checked exceptions.
                    if( Util.isNotNullOrEmpty(e.getMessage()) && e.getMessage().contains("Access Denied") ) {
                        if(_log.isInfoEnabled()) {
                            _log.info("Access Denied error occured while building RO for "+objectID+ " ,Skipping account from delta");
                        }
                    }
                    else {
                        if(_log.isErrorEnabled()) {
                            _log.error("Error occured while building RO for "+objectID+ "Error:"+e);
                        }                 
                        throw new RuntimeException("Failed to perfrom delta aggregaton "+e);
                    }
                    
                }                
                // The id is removed whether the fetch succeeded, was skipped or was turned into a
                // delete, so each id is processed only once.
                _changedObjectID.remove(objectID);
                
            } else if(!_deletedObjectID.isEmpty()) {
                String deletedObjectID = _deletedObjectID.iterator().next().toString();
                // The prefix is stripped so the delete object carries the plain object id.
                deletedObjectID = deletedObjectID.substring("DEL:".length());
                if(_log.isDebugEnabled()) {
                    _log.debug("sending delete RO for :" + deletedObjectID);
                }
                ro= new branobex.object.ResourceObject();
                ro.setIdentity(deletedObjectID);
                ro.setObjectType(_objectType);
                ro.setDelete(true);
                
                _deletedObjectID.remove("DEL:"+deletedObjectID);
                
            }
            
                return ro;
        }
    
        @Override
        public void close() {
            _schema = null;
            _objectType = null;
            _cookie = null;
            _nextLink = null;
            _changedObjectID = null;
        }
    }
}
