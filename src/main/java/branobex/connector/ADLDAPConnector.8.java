package branobex.connector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.naming.AuthenticationException;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.connector.activedirectory.ADUtil;
import branobex.connector.activedirectory.ConnectionManager;
import branobex.connector.activedirectory.ConnectionManager.SaslContext;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Field;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.RpcRequest;
import branobex.object.RpcResponse;
import branobex.object.Schema;
import branobex.object.Template;
import branobex.tools.GeneralException;
import branobex.tools.Message;
import branobex.tools.Util;

/**
 * Active Directory connector built on top of the LDAP connector.
 */
public class ADLDAPConnector extends LDAPConnector {
  private static Log _log = null;

  static{
    _log = LogFactory.getLog(ADLDAPConnector.class);
  }

  public static String ATTR_PRIMARY_GROUP_ID = "primaryGroupID";
  public static String ATTR_ACCOUNT_FLAGS = "accountFlags";
  public static String ATTR_MEMBER_OF = "memberOf";
  
  private boolean _setAttributeLevelResult = false;

  String _lastSentRoIdentity;
  String _createdOnServer = null; 
  Map<String, String> _serverMap = new HashMap<String, String>();
  
  private Control[] _ldapRequestControls;
  
  private void handleObjectRequest(AbstractRequest objectReq) throws Exception{
	  
	if (_log.isDebugEnabled()) {
		_log.debug(get_requestID() + " Entering handleObjectRequest");
	}
	  
    Map<String, Object> App = null;
    Map<String, Object> Data = new HashMap<String, Object>();

    // The application is deep-copied so that encoding passwords and rewriting exchangeversion
    // below never alter the connector's own Application object.
    Application appObj = (Application)getConnectorServices().deepCopy(getApplication());
    App = appObj.getAttributes();

    EncodePasswords(App);
    
    // Check exchangeVersion value
    if(App.get("exchangeversion")!=null && !"DEFAULT".equalsIgnoreCase(App.get("exchangeversion").toString()) 
    		&& !"|2007|2010|".contains("|"+App.get("exchangeversion").toString()+"|")){
    	
    	App.put("exchangeversion", "2013");
    }
     
    // Make sure enforcePasswordPolicy is passed as a String
    if(App.get("enforcePasswordPolicy")!=null && !(App.get("enforcePasswordPolicy") instanceof String)){
    	App.put("enforcePasswordPolicy", App.get("enforcePasswordPolicy").toString());
    }

    Data.put("Application", App);
    
    // The field is only assigned when the setting is non-empty. Otherwise it keeps whatever an
    // earlier call left, which starts as false.
    String strSetAttributeLevelResult = (String) App.get("setAttributeLevelResult");
    if(Util.isNotNullOrEmpty(strSetAttributeLevelResult)){
    	_setAttributeLevelResult = Util.atob(strSetAttributeLevelResult);
    }
    
    // Split list valued memberOf requests into one request per group
    if(_setAttributeLevelResult){
    	
    	List<AttributeRequest> attrRequests = objectReq.getAttributeRequests();
    	
        if (null != attrRequests) {
            int nAttrReq = attrRequests.size();
            // The loop counts down from the size taken before it starts, so the per-group requests
            // that objectReq.add appends are never revisited and split again.
            while( 0 <= --nAttrReq ) {
                AttributeRequest attrReq = attrRequests.get(nAttrReq);
                // Only a value whose class is exactly ArrayList is split. Other List types and
                // single values pass through unchanged.
                if(ATTR_MEMBER_OF.equalsIgnoreCase(attrReq.getName()) && ArrayList.class.equals(attrReq.getValue().getClass())) {
                	ArrayList<String> listGrpName = new ArrayList<String>();
                	listGrpName = (ArrayList)attrReq.getValue();
                	for(String grp: listGrpName){
                		AttributeRequest newAttrReq = new AttributeRequest();
                		newAttrReq.setName(attrReq.getName());
                		newAttrReq.setValue(grp);
                		newAttrReq.setOp(attrReq.getOp());
                		newAttrReq.put("assignment", "true");
                		objectReq.add(newAttrReq);
                	}
                	objectReq.remove(attrReq);
                }
            }
        }
    }

    // The rest of the method works on this copy, so secrets are encoded and booleans converted
    // only in what is sent. objectReq keeps the caller's values, and returned results are matched
    // against those values further down.
    AbstractRequest req = (AbstractRequest)getConnectorServices().deepCopy(objectReq);

    List<Template> templates = getApplication().getTemplates();

    ListIterator itr = (templates!=null )?templates.listIterator():null;
    ArrayList<String> booleanAttributeList = new ArrayList<String>();
    ArrayList<String> stringAttributeList = new ArrayList<String>();
    Template.Usage obj = null;

    // Default to Modify when no operation is set
    if(req.getOp() == null){
    	req.setOp(ObjectOperation.Modify);
    }
    if (ObjectOperation.Create.equals(req.getOp())){
    	obj = Template.Usage.Create;
    	// The create check only runs in attribute-level mode; otherwise a Create stays a Create.
    	if(_setAttributeLevelResult){
    		// A real create of a user/contact carries a 'password' attribute
    		// (or objectType contact), a group create carries distinguishedName.
    		boolean isCreateRequest = false;
    		
    		if("group".equals(objectReq.getType())){
    			List<AttributeRequest> objAttrReqs = objectReq.getAttributeRequests();
    			Iterator<AttributeRequest> attrReqItr = objAttrReqs.iterator();
    			
    			// Only handle distinguishedName here
    			while(attrReqItr.hasNext()){
    				AttributeRequest attrReq = attrReqItr.next();
    				if("distinguishedName".equals(attrReq.getName())){
    					isCreateRequest = true;
    					break;
    				}
    			}
    		}
    		else{
    			
    			List<AttributeRequest> objAttrReqs = objectReq.getAttributeRequests();
    			Iterator<AttributeRequest> attrReqItr = objAttrReqs.iterator();
    			
    			// Search for objectType and password attributes
    			while(attrReqItr.hasNext()){
    				AttributeRequest attrReq = attrReqItr.next();
    				
    				if("password".equals(attrReq.getName()) || ("objectType".equalsIgnoreCase(attrReq.getName()) 
    						&& ("contact".equalsIgnoreCase(String.valueOf((Object) attrReq.getValue()))))){
    					isCreateRequest = true;
    					break;
    				}
    			}
    		}
    		
    		// Set the operation to Modify and template usage to Update
    		// if it is not a valid create request
    		if(!isCreateRequest){
    			req.setOp(ObjectOperation.Modify);
    			obj = Template.Usage.Update;
    		}
    		else{
    			obj = Template.Usage.Create;
    		}
    	}
    }
    else if (ObjectOperation.Modify.equals(req.getOp())){
    	obj = Template.Usage.Update;
    }
    else if (ObjectOperation.Delete.equals(req.getOp())){
    	obj = Template.Usage.Delete;
    }

    // Only the first template whose usage matches is read; the break stops any later template of
    // the same usage from adding fields.
    while (itr!=null && itr.hasNext() ){
        Template temp = (Template)itr.next();
        if(!temp.getUsage().equals(obj)) continue;

        List<Field> Fields = temp.getFields();
        ListIterator<Field> itrField = Fields.listIterator();

        while (itrField.hasNext()){
            Field fd = (Field)itrField.next();
            if(fd!=null){
                if(fd.isType("boolean")){
                    booleanAttributeList.add(fd.getName());
                }else if(fd.isType("string")){
                    stringAttributeList.add(fd.getName());  
                }
            }
        }
        break;
    } 

    // If the object request includes custom attributes, handle them based on their types.
    Schema objSchema=null;
    if("group".equals(objectReq.getType())){
    	objSchema = getApplication().getSchema("group");
    }
    else{
    	objSchema = getApplication().getAccountSchema();
    }
    
    if (objSchema!=null){

        List<AttributeDefinition> schemaAtt = objSchema.getAttributes();

        ListIterator<AttributeDefinition> itrSchema = schemaAtt.listIterator();
        while (itrSchema.hasNext()){
            AttributeDefinition temp = (AttributeDefinition)itrSchema.next();
            if(temp!=null){
                if(temp.isType("boolean")){
                    booleanAttributeList.add(temp.getInternalOrName());
                }else if(temp.isType("string")){
                    stringAttributeList.add(temp.getInternalOrName());
                }
            }
        }
    }
    List<AttributeRequest> attrRequests = req.getAttributeRequests();
    if (attrRequests!=null && attrRequests.size()> 0){
        ListIterator<AttributeRequest> iterator=attrRequests.listIterator();
        while (iterator.hasNext()){
            AttributeRequest attrReq=iterator.next();
            // Secrets are encoded before the boolean check. A null secret aborts the whole request
            // instead of sending an empty value.
            if (ProvisioningPlan.isSecret(attrReq.getName())) {
                // Secret values are sent encoded
                if (attrReq.getValue() == null) {
                	Exception ex = new Exception("Null value for attribute " + attrReq.getName());
                	if (_log.isErrorEnabled()) {
                		_log.error(get_requestID() + " ", ex);
                	}
                    throw ex;
                }
                
                String encodedValue = RPCService.encode(attrReq.getValue().toString());
                attrReq.setValue(encodedValue);
            }
            
            if(booleanAttributeList.contains(attrReq.getName())){
                attrReq.setValue(Util.otob(attrReq.getValue()));           
            }
            
            if ("password".equalsIgnoreCase(attrReq.getName())) {
                // Any non-null SkipPreExpire value, including "false", drops the preExpire
                // argument.
                if(getApplication().getAttributeValue("SkipPreExpire")!=null){
                	attrReq.remove("preExpire");
                }
                
                if (attrReq.getArguments() != null &&
                        attrReq.getArguments().containsKey("currentPassword")) {
                    String encodedValue = RPCService.encode((String)attrReq.getArguments().get("currentPassword"));
                    attrReq.getArguments().put("currentPassword", encodedValue); 
                }
            }
        }
    }
    
    if(_log.isTraceEnabled()){
   	 _log.trace(get_requestID() + " Provisioning plan to be executed: " + req.toXml());
    }
   
    // Calling removeSpacesFromDNWithoutCaseChange method on
    // nativeIdentity
    String nativeIdentity = req.getNativeIdentity();
    req.setNativeIdentity(removeSpacesFromDNWithoutCaseChange(nativeIdentity));
    
    if(_log.isTraceEnabled()){
    	_log.trace(get_requestID() + " Native Identity Before : " + nativeIdentity + " After: " +  req.getNativeIdentity() + " removing spaces.");
    }

    Data.put("Request", req);
    
    IncludeRules(req.getOp().toString(), Data);

    RPCService service = ConnectionManager.getService(getApplication());

    if(_setAttributeLevelResult){
    	// In attribute-level mode the service is told not to check for errors, and each
    	// attribute's returned result is read below instead.
    	service.checkForErrors(false);
    }

    RpcRequest request = new RpcRequest("ADConnector",
    		"provision",
            Data);
    RpcResponse response = service.execute(request);

    Map attrs = response.getResultAttributes();
    
    if(!Util.isEmpty(attrs)){
    	
    	// Remember, per domain, the DC on which the object was created/updated
    	String domainDN = ADUtil.getDomainDNFromSearchDN(req.getNativeIdentity());
    	if (_log.isDebugEnabled()) {
    		_log.debug(get_requestID() + " Domain DN for the native identity is " + domainDN);
    	}
    	
        _createdOnServer = (String)attrs.get("createdOnServer");
        _serverMap.put(domainDN.toLowerCase(), _createdOnServer);
        
        Map<String, Object> groupDCs = Util.otom(attrs.get("groupDCs"));
        
        if (!Util.isEmpty(groupDCs)) {
        	for(String groupDomainDN : groupDCs.keySet()) {
        		// Group domain controllers never replace a server already recorded for a domain,
        		// and null entries are skipped.
        		if (groupDCs.get(groupDomainDN) != null && !_serverMap.containsKey(groupDomainDN.toLowerCase())) {
        			_serverMap.put(groupDomainDN.toLowerCase(), groupDCs.get(groupDomainDN).toString());
        		}
        	}
        }
        
        if(_log.isInfoEnabled()){
        	if (_createdOnServer != null){
        		_log.info(get_requestID() + " _createdOnServer: " + _createdOnServer);
        	}
        	if(groupDCs != null) {
	        	_log.info(get_requestID() + " Got " + groupDCs.size() + " group DCs after provisiong ");
	        	for (String key : groupDCs.keySet()) 
	        		_log.info(get_requestID() + " Got " + groupDCs.get(key) + " for domain " + key);
        	}
        }
    }
    if(_setAttributeLevelResult){
    	// Get return req
    	AbstractRequest objectReqResponse = (AbstractRequest)response.getResultAttributes().get("returnRequest");

    	List<AttributeRequest> attrReqs = objectReq.getAttributeRequests();
    	if(attrReqs != null && objectReqResponse != null){
	    	List<AttributeRequest> attrReqsResponse = objectReqResponse.getAttributeRequests();
	
	    	if(attrReqsResponse!= null && attrReqsResponse.size() > 0)
	    	{
	    		ListIterator<AttributeRequest> itrAttrReqsResponse = attrReqsResponse.listIterator();
	    		// This pairs the returned requests with objectReq's requests by position, so it
	    		// relies on the service returning them in the order sent.
	    		ListIterator<AttributeRequest> itrAttrReqs = attrReqs.listIterator();
	
	    		while(itrAttrReqsResponse.hasNext()){
	    			AttributeRequest attrReqResp = itrAttrReqsResponse.next();
	    			AttributeRequest attrReq = itrAttrReqs.next();
	
	    			if(isEqualAttrReq(attrReqResp, attrReq)){
	    				setAttrReqResult(attrReqResp, attrReq, response);
	    			}
	    			else
	    			{
	    				// Use reverse iteration
	    				for (int i = attrReqs.size() - 1; i >= 0; i--) {
	    					AttributeRequest tempAttrReq = attrReqs.get(i);
	    					if(isEqualAttrReq(attrReqResp, tempAttrReq)){
	    						setAttrReqResult(attrReqResp, tempAttrReq, response);
	    					}
	    				}
	    			}
	    		}
	    	}
    	}
    }
    else{
    	// Process service response
    	ProvisioningResult provResult = processResponse(response);
    	
        objectReq.setResult(provResult);
    }  
	if (_log.isDebugEnabled()) {
		_log.debug(get_requestID() + " Exiting handleObjectRequest");
	}
  
  }

  /**
  * Helper method to compare 2 attribute requests
  */
 protected boolean isEqualAttrReq(AttributeRequest attrReqResp, AttributeRequest attrReq){
     boolean bRet = true;

     if(attrReqResp.getName().equals(attrReq.getName()))
     {
         // If both values are empty the requests are equal, otherwise compare the values
         if((attrReq.getValue() != null && attrReq.getValue()!= "") || (attrReqResp.getValue() != null && attrReqResp.getValue() != "")){
             bRet = attrReqResp.getValue().equals(attrReq.getValue());
             
             // Secret values differ, so they are treated as equal
             if(!bRet && ProvisioningPlan.isSecret(attrReq.getName())){
                 bRet = true;
             }
         }
     }
     else
     {
         bRet = false;
     }

     if(_log.isTraceEnabled() && bRet){
    	 _log.trace(get_requestID() + " Attributes " + attrReqResp.getName() + " & " + attrReq.getName() + " are same.");
     }
     return bRet;
 }
 
 /**
  * Helper method to set the result of an attribute request from the returned one
  * @throws GeneralException 
  */
 protected void setAttrReqResult(AttributeRequest attrReqResp, AttributeRequest attrReq, RpcResponse response) throws GeneralException{
 	 ProvisioningResult setAttrResult = new ProvisioningResult();
 	 
 	 if(attrReqResp.getResult() != null){
     	if(attrReqResp.getResult().getStatus() != null){
         	setAttrResult.setStatus(attrReqResp.getResult().getStatus());
     	}
     	
     	if(attrReqResp.getResult().getErrors() != null)
     	{
     		setAttrResult.addError((Message)attrReqResp.getResult().getErrors().get(0));
     	} 
     	
     	// A failed status is passed to shouldRetry, which may adjust setAttrResult before it is
     	// attached.
     	if("failed".equals(setAttrResult.getStatus())){
     		shouldRetry(null, setAttrResult.getErrors().toString(), setAttrResult);
    	 }
     	
    	if(_log.isTraceEnabled()){
           	 _log.trace(get_requestID() + " Setting status " + setAttrResult.getStatus() + " for attribute " + attrReq.getName());
    	}
        attrReq.setResult(setAttrResult);
 	}
     else
     {
     	// No result for this attribute: let processResponse report the
     	// response errors, then fail
         processResponse(response);

 		_log.error(get_requestID() + " Error(s) provisioning result is not set for attribute - " + attrReqResp.getName());
         throw new GeneralException("Error(s) provisioning result is not set for attribute - " + attrReqResp.getName());
     }

     return;
 }
 
  @Override
  protected boolean isPasswordExpirationException(AuthenticationException e) {
    boolean pe = super.isPasswordExpirationException(e);
    if (!pe) {
      String str = e.toString();
      if ((str.contains("LDAP: error code 49 -") && str.contains("data 773"))
          ||
          (str.contains("data 532"))
          ) {
        pe = true;
      }
    }
    return pe;
  }
  
  /**
   * Each map key is a bit mask, and its name is listed when all of its bits are set in
   * controlFlags. For example, "514" is 512 + 2, so the names for keys 2 and 512 are listed and a
   * key of 4 is not.
   */
  public static void resolveAccountStates(ResourceObject obj, String controlFlags, String computedControlFlags){
      
      Map<Integer, String> uacMap = getUserAccessControlMap();
      long uacValue = Util.atol(controlFlags);
      Iterator<Integer> keys = uacMap.keySet().iterator(); 
      
      List<String> enabledFlags = new ArrayList<String>();
      
      while(keys.hasNext()) {
          Integer key = keys.next();
          String attributeName = uacMap.get(key);
          if((uacValue & key.intValue()) == key.intValue()){
              enabledFlags.add(attributeName);
          }
       }

      // accountFlags is only written when at least one flag is set. IIQDisabled and IIQLocked
      // depend on those exact names.
      if(enabledFlags.size() > 0){
          obj.put(ATTR_ACCOUNT_FLAGS, enabledFlags);
          if(enabledFlags.contains("User Account is Disabled")){
              obj.put("IIQDisabled", new Boolean(true));
          }
          if(enabledFlags.contains("Account is Locked Out")){
              obj.put("IIQLocked", new Boolean(true));
          }
      }
      
      if(computedControlFlags!=null){
          long computed = Util.atol(computedControlFlags);
          // Bit 16 of the computed flags also marks the account locked, even when controlFlags
          // does not.
          if((computed & 16) == 16){
              obj.put("IIQLocked", new Boolean(true));
          }
      }
      
  }
  
  /**
   * This returns true only when the schema defines both memberOf and primaryGroupID.
   */
  private boolean primaryGroupLookup(Schema schema) {

    AttributeDefinition memberOf = schema.getAttributeDefinition(ATTR_MEMBER_OF);
    AttributeDefinition primaryGroup = schema.getAttributeDefinition(ATTR_PRIMARY_GROUP_ID);

    if (memberOf != null && primaryGroup != null) {
      return true;
    }
    return false;
  }
  
  @Override
  public List<Application.Feature> getSupportedFeatures() {
		List<Application.Feature> features = super.getSupportedFeatures();
		features.add(Application.Feature.UNSTRUCTURED_TARGETS);
		features.add(Application.Feature.UNLOCK);
		features.add(Application.Feature.ENABLE);
		return features;
  }
  
  
  @Override
  protected void preSearch(DirContext context,
		Name name, String filter, SearchControls cons)
				throws NamingException {
	  	// Must cast to LdapContext to use LDAPv3 controls
	  	if (null != context && context instanceof LdapContext) {
	  		LdapContext ldapCtx = (LdapContext)context;
	  		// The current controls are saved so that postSearch can restore them after this
	  		// search.
	  		_ldapRequestControls = ldapCtx.getRequestControls();
	  		
	  		// Add the user defined extended controls to the existing request controls
	  		Object userDefinedControlOidsObj = getListAttribute("ldapExtendedControls");
	  		if (null != userDefinedControlOidsObj && userDefinedControlOidsObj instanceof List) {
	  			List<String> userDefinedControlOids = (List)userDefinedControlOidsObj;
	  			if (!Util.isEmpty(userDefinedControlOids)) {
	  				if (_log.isInfoEnabled()) {
	  					_log.info("User has defined " + userDefinedControlOids.size() + " extended controls. Controls are " + userDefinedControlOids.toString());
	  				}
	  				// The new array holds the existing controls first and then one control per
	  				// configured OID. For example, 2 existing controls and 3 OIDs give 5 slots.
	  				Control[] ldapControls = new Control[userDefinedControlOids.size() + (_ldapRequestControls != null ? _ldapRequestControls.length : 0)];
	  				int index = 0;
	  				if (null != _ldapRequestControls) {
	  					for (Control control : _ldapRequestControls) {
	  						ldapControls[index++] = control;
	  					}
	  				}
	  				for (String controlOid : userDefinedControlOids) {
	  					ldapControls[index++] = new GenericLDAPControl(controlOid);
	  				}
	  				ldapCtx.setRequestControls(ldapControls);
	  			}
	  		}
	  	}
  }

  @Override
  protected void postSearch(DirContext context,
		Name name, String filter, SearchControls cons)
				throws NamingException {
	  	// Must cast to LdapContext to use LDAPv3 controls
	  	if (null != context && context instanceof LdapContext) {
	  		LdapContext ldapCtx = (LdapContext)context;
	  		// This restores the controls saved by preSearch, so every preSearch must be followed
	  		// by postSearch on the same connector.
	  		ldapCtx.setRequestControls(_ldapRequestControls);
	  	}
  }
  
	@Override
	protected DirContext getNewInstance(DirContext dirContext) throws Exception {
		DirContext newInstance = null;
		// A SASL context is rebuilt with all of its original settings. Every other context type
		// goes to the parent.
		if (dirContext instanceof SaslContext) {
			SaslContext oldContext = (SaslContext) dirContext;
			newInstance = ConnectionManager.createSaslContext(oldContext.getUser(), oldContext.getPassword(), oldContext.getAdConfig(), oldContext.getRpcService(),
					oldContext.getDomainControllerAddress(), oldContext.isGcCall(), oldContext.getEnvironmentSettings(), oldContext.isCacheTicket(), oldContext.getBindType());
		} else {
			newInstance = super.getNewInstance(dirContext);
		}
		return newInstance;
	}
	
	@Override
	protected boolean checkForMorePagesOrVirtualPages(ContainerIterator iterator) throws GeneralException, ConnectorException, NamingException, IOException, Exception {
		if (_log.isInfoEnabled() && !Util.isEmpty(_lastSentRoIdentity)) {
			_log.info(get_requestID() + " Last sent RO identity was " + _lastSentRoIdentity);
		}
		return super.checkForMorePagesOrVirtualPages(iterator);
	}
	
  private String lookupPrimaryGroup(LdapContext context, String primaryGroupId, byte[] userSid, String identity)
	              throws ConnectorException {
	  String primaryGroupDn = null;
	  try {
		  // Rebuild the group SID from the user SID and the primary group id
		  String primaryGroupSid = ADUtil.buildPrimaryGroupSID(userSid, primaryGroupId);
		  byte[]  barray = ADUtil.SIDToByteArray(primaryGroupSid);
		  if (_log.isDebugEnabled()) {
			  _log.debug(get_requestID() + " REBUILT-GROUP-SID: " + SIDToString(barray));
		  }
		  
		  if (barray != null) {
			  primaryGroupDn = resolveDN(context, barray, identity);
			  if (_log.isDebugEnabled()) {
				  _log.debug(get_requestID() + " GROUPDN: " + primaryGroupDn);
			  }
		  }
	  } catch (Exception e) {
		  if (_log.isErrorEnabled()) {
			  _log.error(get_requestID() + " Exception looking up primary group - ", e);
		  }
		  throw new ConnectorException("Exception looking up primary group. " + e.toString());
	  }
	  return primaryGroupDn;
  }
}
