package eldevan.connector;

import connector.common.Util;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorException;
import eldevan.Item;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import eldevan.Schema;
import eldevan.connector.peoplesoft.PeopleSoft;

/**
 *
 * This is a connector for PeopleSoft that lets you manipulate users
 * and roles through PeopleSoft Component Interfaces.
 */
public class PeopleSoftConnector extends AbstractConnector
{

	/**
	 * Tracks the operation in progress; read() re-initializes the component interfaces unless this
	 * is ITERATE.
	 */
	private enum PsftOperations {
		GET,
		ITERATE;
		
	}
	private Class<?> _oAPI;
	private PeopleSoft.ComponentInterface _ci;
	private PeopleSoft.ComponentInterface _routeControlCI; // an extra object to create PeopleSoft interface for role route control 
	private boolean _serverConnected;
	private Map<String, Object> mapAttVal;
	private String _ciName;
	private Map<String, String> _routeControlWithDescp;
	private String _ciNameRouteControl;
    /**
     * Get-key property names per component interface name, recorded on the first successful key
     * walk so later lookups skip the key-info collection.
     */
    private Map<String, List<String>> _ciGetKeys;
    private PeopleSoft.PropertyInfoCollection _accntPropInfoCol;
    private PeopleSoft.PropertyInfoCollection _grpPropInfoCol;
    private PeopleSoft.PropertyInfoCollection _routeControlUnderRCPropInfoCol;
    /**
     * Set by parseException() when a failure looks like a session, network or timeout error; such
     * errors are rethrown instead of going to errorHandler().
     */
    private boolean _isNetworkError;
    /**
     * Role attribute maps by role name, used by getRolesRouteControl() to avoid repeating
     * getIdentity() for the same role.
     */
    private Map<String, Map<String, Object>> _cachedRoleObjectMap;
    PsftOperations _psftOpr;
    
    
  /**
   * Cancels pending changes on the interface; failures are logged rather than thrown, so this can
   * run during cleanup. A null ci does nothing.
   */
  private void resetCI(PeopleSoft.ComponentInterface ci) 
  {
	  if (null != ci)
		  {
		      try
		      {
		          if(log.isInfoEnabled())
		          	log.info("Calling Cancel of Component interface..");
		          ci.cancel();
		      }
		      catch (Exception e)
		      {
		      	if(log.isErrorEnabled())
		      		log.error("Caught exception trying to cancel component interface.", e);
		      }
		  }
  }
  
  private void saveCIAndGetHandle(PeopleSoft.ComponentInterface ci,String id) 
  {
      this.saveCI(ci, id);
      this.resetCI(ci);
      this.getCI(ci,id);
  }
  
  private void saveCI() 
  {

	   boolean resultOper = _ci.save();
        if (!resultOper)
        { 
            errorHandler();
        }
	  
	};
	
	/**
	 * Saves, then cancels and re-gets the record so the interface holds the stored state. A failed
	 * save goes to errorHandler() before the re-get.
	 */
	private void saveCI(PeopleSoft.ComponentInterface ci,String id) 
	{

		   boolean resultOper = ci.save();
	        if (!resultOper)
	        { 
	            errorHandler();
	        }
	        
	        this.resetCI(ci);
	        this.getCI(ci,id);
  };  

  /**
   * Re-reads the record for id using the get keys cached for the interface configured for the
   * current object type. Those keys must already be in _ciGetKeys.
   */
  public void getCI(PeopleSoft.ComponentInterface ci,String id)
  {


    Map<String, Object> dataMap = new HashMap<String, Object>();
    dataMap.put(this.getIdentityAttribute(), id);
     String ciName = this.config.getTypedAttribute("componentInterface", objectType);
      List<String> lstGetKeys = _ciGetKeys.get(ciName);
      setCachedGetKeys(dataMap, lstGetKeys);
      ci = _ci;
      ci.get();
  }

  
	/**
	 * 
     * @ignore 
	  * @see eldevan.AbstractConnector#getSupportedFeatures(java.lang.
	  * String)
	  */
    public List<Feature> getSupportedFeatures(String objectType)
	{

     // Every object type reports the same feature list.
     List<Feature> features = new ArrayList<Feature>();

     features.add(Feature.CREATE);
     features.add(Feature.GET);
     features.add(Feature.ITERATE);
     features.add(Feature.DELETE);
     features.add(Feature.UPDATE);
     features.add(Feature.SET_PASSWORD);
     features.add(Feature.ENABLE);

     features.add(Feature.DISCOVER_SCHEMA);

     return features;
	}
    
	/**
	 * 
	 * @throws ConnectorException
     * @ignore 
	 * @see eldevan.AbstractConnector#discoverSchema()
	 */
    public Schema discoverSchema() throws ConnectorException {
    	
  	if (log.isInfoEnabled())
	    {
	        log.info("PeopleSoftConnector :: discoverSchema() : START");
	    }

    		// Incase schema discovery needs to be called before 
    		// any other method, establish connection to the server.

    	 try
      {
    		
            // Schema discovery may run before any other call, so connect here when a configuration
            // exists but no API handle has been created.
            if ( (null != this.config) && ( null == this._oAPI ) ){
                this.initializeAllCI();
            }
            if (!_serverConnected)
            {
            		if (log.isErrorEnabled())
        	    {
                log.error("Connection to the server could not be established...");
        	    }  
                throw new ConnectorException( "Connection to the server could not be established..." );
            }
            
              Schema schema = new Schema();
      		 	  PeopleSoft.PropertyInfoCollection propInfoCollection = _ci.getPropertyInfoCollection();
      	      schema = getPSSchema(propInfoCollection,schema);
      	      
      	  	
      }
      catch (ConnectorException e)
      {
        errorHandler(e);
      }
      finally
      {
        // Cancels the interface even after a failure, so later calls start without pending state.
        this.resetCI();
      }

    
  	if (log.isInfoEnabled())
	    {
	        log.info("PeopleSoftConnector :: discoverSchema() : END");
	    }
  	
        return this.schema;
    }
    
    
    
    
 private Schema getPSSchema(PeopleSoft.PropertyInfoCollection propInfoCollection, Schema schema) throws ConnectorException
    {
    
	  	if (log.isInfoEnabled())
		    {
		        log.info("PeopleSoftConnector :: getPSSchema() : START");
		    }

    	  
    	  try
    	  {
    		
		   // An interface with no properties cannot yield a schema, so that case is reported as an
		   // error.
		   long attCount = propInfoCollection.getCount();
		   if(attCount == 0)
			   throw new ConnectorException("No attributes found for the Component Interface Specified");
		   
		   for ( long l = 0; l < attCount; ++l){
			    PeopleSoft.PropertyInfo propInfo = propInfoCollection.item(l);
			    String attName = propInfo.getName();
			    long dataType = propInfo.getType();
	      	Schema.Type type=null;
		      
		      switch((int)dataType ){
		      
		          case 0:
		          	type=Schema.Type.STRING;
		              break;
		              
		          case 1:
		          	type=Schema.Type.STRING;
		              break;	  
		              
		          case 2:
		          	type=Schema.Type.LONG;
		              break;
		          
		          case 3:
		          	type=Schema.Type.LONG;
		              break;	  
		         
		          case 4:
		          	type=Schema.Type.DATE;
		              break;
		              
		          case 5:
		          	type=Schema.Type.TIME;
		              break;
		              
		          case 6:
		          	type=Schema.Type.DATETIME;
		              break;


		          // Any type code outside 0 to 6 is treated as a string.
		          default:
		          	type=Schema.Type.STRING;
		              break;
			      } 
		
	          
		      schema.addAttribute(attName,type);
			    
			 boolean recurse = false;
			 if (recurse){
				  boolean attIsCollection = propInfo.isCollection();
				  if ( attIsCollection ){
				    PeopleSoft.PropertyInfoCollection complexCollection = propInfo.getPropertyInfoCollection();
				    getPSSchema(complexCollection,schema);
				      }
			 	}
		   }
    	 
    	  }
    	   catch (ConnectorException e)
    	   {
				        errorHandler(e);
		    }
    	 
    	  
    	  
    	  if (log.isInfoEnabled())
    	    {
    	        log.info("PeopleSoftConnector :: getPSSchema() : END");
    	    }
    	  
    	  
    	  return schema;
    	  
    }
    

    public Map<String, Object> processMapForIDTypesAttribute(Map<String, Object> mapForIDTypes)
    {
		// Only the first IDTypes entry, and only the first element of its Attributes, are
		// examined. An empty first entry drops IDTypes entirely.
		List<HashMap> mapList = (List<HashMap>) mapForIDTypes.get("IDTypes");

    	
		if(!Util.isEmpty(mapList))
		{
	    	if(Util.isEmpty(mapList.get(0)))
	    	{
	    		  mapForIDTypes.remove("IDTypes");
	    	}
	    	else
	    	{
	            Iterator<HashMap> hashMapItr = mapList.iterator();
					if(hashMapItr.hasNext())
					{
	
						Map mapForIDType = hashMapItr.next();
						List<Map> mapListAttributes=(List<Map>) mapForIDType.get("Attributes");
						if(Util.isEmpty(mapListAttributes.get(0)))
				    	{
							if(log.isDebugEnabled())
								log.debug(" Removing the empty attribute values of IDType attribute.");
							
							// With no attribute values, a blank IDType makes the whole entry
							// meaningless, so IDTypes is removed; otherwise only the empty
							// Attributes are dropped.
							if(Util.isNullOrEmpty((String) mapForIDType.get("IDType")))
							{
								mapForIDTypes.remove("IDTypes");
							}
							else
							{
								mapForIDType.remove("Attributes");

							}
						}

					}
	    	}// end of outer else

		}//(!Util.isEmpty(mapList))

	 return mapForIDTypes;   
    }    
    
    /**
     * This method is designed to read item on the basis of componentInterface and return attributes in the form of Hash map
     * 
     * @param identity
     * @return returns result of the read operation
     * @throws ConnectorException
     * @throws ObjectNotFoundException
     * @throws UnsupportedOperationException
     */

    public Map<String, Object> read(String identity) throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException
    {
	    	Map<String, Object> map = null;
	    	
	    
	    	if (log.isInfoEnabled())
		    {
		        log.info("PeopleSoftConnector :: read(): START");
		    }
	    	
		    LoggerUtil.setNativeIdentity(identity);
	    	
			if (null == identity)
			{
					throw new IllegalArgumentException("nativeIdentitifier is required");
			}
			if (log.isInfoEnabled())
    	{
    	    log.info(" read() on Native ID :" + identity);
    	}
		
			
			try
      {
    		
			// During iteration the interfaces stay as they are, so each read does not reconnect.
			if(_psftOpr !=PsftOperations.ITERATE)
				this.initializeAllCI();
			
				// Group identities go through route-control handling, which also accepts names
				// without a "::" suffix.
				if("group".equals(objectType) && Util.isNotNullOrEmpty(identity))
				{
					map = getRolesRouteControl(identity);
				}
				else
					map = getIdentity(identity);
	
	  	}
			catch (ObjectNotFoundException e)
			{
			
				// Not-found is passed on to the caller rather than reaching errorHandler().
				throw new ObjectNotFoundException(e);
			}
      catch (ConnectorException e)
      {
    	  if (log.isDebugEnabled())
  	  	{
        log.debug("Exception ", e);
  	  	}
				parseException(e);
      			// Network-type failures are rethrown; any other ConnectorException goes to
      			// errorHandler().
      			if(_isNetworkError)
      				throw e;
    	 errorHandler(e);
      }
			catch (Exception e)
			{
				// Any other exception is only logged at debug level, and read() returns whatever
				// map holds, which may be null.
				if (log.isDebugEnabled())
      	{
        
        log.debug("Exception while read for nativeIdentity " + identity, e);

      	}
			}
      finally
      {
        this.resetCI();
        
      }

    
  	if (log.isInfoEnabled())
	    {
	        log.info("PeopleSoftConnector :: read(): END");
	    }
    
    return map;
}
    
    /**
     * Loads one route control and stores its description under its name. Throws
     * ObjectNotFoundException when the get fails or the read returns nothing.
     */
    private void fetctRouteControlObject(String id) throws ObjectNotFoundException
	{
    	if (log.isDebugEnabled())
			  {
			      log.debug("PeopleSoftConnector :: fetctRouteControlObject()");
			  }
		
		Map<String, Object> routeControlMap =null;
		
		 Map<String, Object> dataMap = new HashMap<String, Object>();
		    dataMap.put("RouteControl", id);
		    

			setGetKeys(_routeControlCI, dataMap, _ciNameRouteControl);
		

		boolean roleId=this._routeControlCI.get();
		if (roleId)
		{
				log.info("Native ID :" + id + " found");
			
		    	routeControlMap=  readItemForRouteControl(_routeControlCI);
		}
		
		if(!Util.isEmpty(routeControlMap))
		{
			// A description is cached only when both the name and the description come back.
			if(routeControlMap.containsKey("RouteControl") && routeControlMap.containsKey("RouteControlDescription"))
			{
				this._routeControlWithDescp.put((String)routeControlMap.get("RouteControl") , (String)routeControlMap.get("RouteControlDescription"));

			}
				this.resetCI(this._routeControlCI);
		}
		else
		throw new ObjectNotFoundException(
		             objectType + " : " + id + " does not exist ");
		

	}
    
    private Map<String, Object> getRolesRouteControl(String identity) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException
    {
    	Map<String, Object> map=null;
    	if (log.isDebugEnabled())
	    {
	        log.debug("PeopleSoftConnector :: getRolesRouteControl(): START \n getRolesRouteControl() on Native ID :"+identity);
	    }
    	
    	try
    	{
			String roleName=identity;
			String routeControlName=null;
			Map<String, Object> routeControlObjectMap=null;
			
			// if the role name has routecontrol as suffix then it will be present after :: e.g.	PM1::PMRC1
			if(identity.indexOf("::")>-1)
			{
				 roleName= identity.substring(0, identity.indexOf("::"));
				routeControlName= identity.substring( identity.indexOf("::")+2, identity.length());

				
				// The route control is fetched only while the description cache is empty. After
				// that, a name not already cached gets no route-control attributes.
				if(Util.isEmpty(this._routeControlWithDescp))
				{
					this.fetctRouteControlObject(routeControlName);
				}
				
				if  (this._routeControlWithDescp.containsKey(routeControlName))
				{
					routeControlObjectMap = new HashMap<String, Object>();
					routeControlObjectMap.put("RouteControl", routeControlName);
					routeControlObjectMap.put("RouteControlDescription", this._routeControlWithDescp.get(routeControlName));
					
				}
			}
			Map<String, Object> roleObjectMap = new HashMap<String, Object>();
			
			if(this._cachedRoleObjectMap.containsKey(roleName))
				
				roleObjectMap = this._cachedRoleObjectMap.get(roleName);
			else
			{
				roleObjectMap = this.getIdentity(roleName);
				// The cache is replaced before the put, so it holds at most one role: the last one
				// read.
				this._cachedRoleObjectMap = new HashMap<String, Map<String,Object>>();
				this._cachedRoleObjectMap.put(roleName, roleObjectMap);
			}
			
			map=  this.mergeRolesAndRouteControlsMap(roleObjectMap, routeControlObjectMap);
			
			// The merge returns null when the role lacks ROLENAME, which is reported here as not
			// found.
			if (Util.isEmpty(map))
			{
				throw new ObjectNotFoundException(objectType + " : " + identity + " does not exist ");
			}
			// The identity attribute keeps the full "role::routecontrol" string, not just the role
			// name.
			map.put(schema.getIdentityAttribute(), identity);
    	}
    	catch (ObjectNotFoundException e)
		{							
			throw e;
		}
		catch (ConnectorException e)
		{
			parseException(e);
				if(_isNetworkError)
					throw e;
			errorHandler(e);
		}

        finally
      {
        this.resetCI();
      }

  
    if (log.isInfoEnabled())
  {
      log.info("PeopleSoftConnector :: getRolesRouteControl(): END");
  }
    
    return map;
   
  }
	/**
	 * Returns null unless the role map has ROLENAME. Route-control entries are added last, so they
	 * overwrite any role keys with the same name.
	 */
	private Map<String, Object> mergeRolesAndRouteControlsMap(Map<String, Object> roleObjectMap, Map<String, Object> routeControlObjectMap)
	{
		Map<String, Object> resourceObjectMap = null;
		if(!Util.isEmpty(roleObjectMap))
		{
			if(roleObjectMap.containsKey("ROLENAME"))
			{
				resourceObjectMap = new HashMap<String, Object>();
				resourceObjectMap.putAll(roleObjectMap);
				
				if (log.isDebugEnabled())
    	  {					
    			log.debug("Role details populated ");
    	  }
				if(!Util.isEmpty(routeControlObjectMap) )
				{
					resourceObjectMap.putAll(routeControlObjectMap);
					if (log.isDebugEnabled())
    	  	{					
    			log.debug("Route Control details populated ");
    	  	}
				}
			}
		}
		
		return resourceObjectMap;
	}

	

    private Map<String, Object> getIdentity(String id)
            throws ConnectorException, ObjectNotFoundException,
            UnsupportedOperationException
    {
    	Map<String, Object> map = null;

    	if (log.isInfoEnabled())
	    {
	        log.info("PeopleSoftConnector :: getIdentity(): START");
	    }
    	
		if (null == id)
		{
				throw new IllegalArgumentException("nativeIdentitifier is required");
		}
		if (log.isDebugEnabled())
		{
	    	log.debug(" readIdentity() on Native ID :" + id);
		}


		try
    {	
				       
        // Connects lazily when no API handle exists yet, so getIdentity() can be called directly.
        if ( null == this._oAPI ){
            this.configure(this.objectType, this.config);
            this.connectToServer();
        }	
        

	        Map<String, Object> dataMap = new HashMap<String, Object>();
	        dataMap.put(this.getIdentityAttribute(), id);
	        mapAttVal.putAll(dataMap);
	    	List<String> lstGetKeys = _ciGetKeys.get(_ciName);
	    	
	        // The first lookup for this interface walks its key-info collection and caches the key
	        // names; later lookups set values from the cache.
	        if(null==lstGetKeys)
	        {
	        	setGetKeys(dataMap);
	    	}
	        else
		    {
	        	this.setCachedGetKeys(dataMap, lstGetKeys);		        	
	    	}
	        
	        
	        boolean gotUser = _ci.get();
	        if (!gotUser)
	        {
	            throw new ObjectNotFoundException( " Entity does not exist " + id );
	        }
	        
	        if (log.isInfoEnabled())
    	  {
    		 log.info(objectType + " ID :" + id + " found");
    	  }
	        
	          map = readItem(_ci);
	          // Empty IDTypes values are stripped before the account or group attributes are
	          // derived.
	          map = processMapForIDTypesAttribute(map);
	          buildResourceObjects(map,objectType);
	          // The identity attribute is added only when the read produced attributes.
	          if ( (null != map) && ( !(map.isEmpty()) ) ){
	              map.put(schema.getIdentityAttribute(), id);
	          }
    }
    catch (ObjectNotFoundException e)
    {
    	
      throw new ObjectNotFoundException( " Entity does not exist " + id );
    }
    catch (ConnectorException e)
    {
			parseException(e);
				if(_isNetworkError)
					throw e;
      errorHandler(e);
    }
    finally
    {
      this.resetCI();
    }

    
  	if (log.isInfoEnabled())
	    {
	        log.info("PeopleSoftConnector :: getIdentity(): END");
	    }
    return map;
    }
    
   private void buildResourceObjects(Map<String, Object> map, String objectType)
   {
	   	if (log.isInfoEnabled())
		    {
		        log.info("PeopleSoftConnector :: buildResourceObjects(): START");
		    }
	   if("account".equals(this.objectType))
  	{
      	// Password fields are removed from read results.
      	map.remove("Password");
      	map.remove("ConfirmPassword");
      	
      	Object emailsObj = map.get("EmailAddresses");
      	if (null != emailsObj)
      	{
          		List emails = asList(emailsObj);
          		if (!emails.isEmpty())
          		{
          	  		String primary = null;
          	  		for (Object emailObj : emails)
          	  		{
          	      		Map emailMap = (Map) emailObj;
          	      		String address = (String) emailMap.get("EmailAddress");
          	      		String primaryStr = (String) emailMap.get("PrimaryEmail");
          	      		boolean isPrimary  = "Y".equals(primaryStr);
          	      		// The first address flagged "Y" wins; an unflagged address counts only
          	      		// when it is the sole entry. Example: two entries with neither flagged
          	      		// leave PrimaryEmailAddress null.
          	      		if ( (null != address) && (isPrimary || 1 == emails.size()) )
          	      		{
          	          		primary = address;
          	          		break;
          	      		}
          	  		}
          	  
          	  		map.put("PrimaryEmailAddress", primary);
          		}
      	}
      	
      	Object acctLock = map.get("AccountLocked");
      	// AccountLocked "1" is reported as disabled; any other value leaves IIQDisabled unset.
      	if ( (null != acctLock) && "1".equals(acctLock.toString()) )
          map.put("IIQDisabled", new Boolean(true));
      	
      	if(map.get("Roles")!=null)
      		this.copyRoleNamesList(map, "Roles", "RoleName_1", "roleNames");
      
	  }
      else if("group".equals(this.objectType))
      {
          this.copyNamesList(map, "PSROLECLASS", "CLASSID", "RolePermissionLists");
          this.copyNamesList(map, "PSROLECANGRANT", "GRANTROLENAME", "Roles that can be granted");
          this.copyNamesList(map, "PSROLEGRANTORVW", "GRANTROLENAME_1", "Roles that can grant");

      }
      
      else if("group".equals(objectType))
      {
          this.copyNamesList(map, "PSROLECLASS", "CLASSID", "RolePermissionLists");
      }
   }
    
   // Flags session, network and timeout failures as network errors; logs anything else.
   public void parseException(Exception e)
	{
		  StringWriter sWriter = new StringWriter();
		  PrintWriter pWriter = new PrintWriter(sWriter);
		  // Printing the whole trace also captures nested cause messages for the text search.
		  e.printStackTrace(pWriter);
		  
		  String strStackTrace = sWriter.toString();
		   
		  if (strStackTrace.indexOf("Invalid Session") != -1 
				  || strStackTrace.indexOf("Network Error") != -1
				  || strStackTrace.indexOf("Timeout Error") != -1)
		  {
			  _isNetworkError = true;
		  }
		  else
		  {
    			if (log.isInfoEnabled())
    	  {    		 
    		 log.info("parseException():: Exception is ", e);
    	  } 
		  }

		  
	}
	
       private void setGetKeys(Map<String, Object> dataMap) throws ConnectorException 
        {

			  	if (log.isDebugEnabled())
			    {
			        log.debug("PeopleSoftConnector :: setGetKeys() : START");
			    }
		  
            PeopleSoft.PropertyInfoCollection getKeys = _ci.getGetKeyInfoCollection();
            setKeyValues(getKeys, dataMap,true,false);

	  	
			  	if (log.isDebugEnabled())
			    {
			        log.debug("PeopleSoftConnector :: setGetKeys() : END");
			    }
        }
       
       private void setGetKeys(PeopleSoft.ComponentInterface ci,Map<String, Object> dataMap) throws ConnectorException
       {
    	   
		  	if (log.isDebugEnabled())
		    {
		        log.debug("PeopleSoftConnector :: setGetKeys() : START");
		    }
	  
        PeopleSoft.PropertyInfoCollection getKeys = ci.getGetKeyInfoCollection();
        setKeyValues(getKeys, dataMap,true,false,ci);
	  	
		  	if (log.isDebugEnabled())
		    {
		        log.debug("PeopleSoftConnector :: setGetKeys() : END");
		    }
    }
       
     private void setGetKeys(PeopleSoft.ComponentInterface ci,Map<String, Object> dataMap,String ciName) throws ConnectorException
     {
    	   
		  	if (log.isDebugEnabled())
		    {
		        log.debug("PeopleSoftConnector :: setGetKeys() : START");
		    }
	  
      PeopleSoft.PropertyInfoCollection getKeys = ci.getGetKeyInfoCollection();
      setKeyValues(getKeys, dataMap,true,false,ci,ciName);
	  	
		  	if (log.isDebugEnabled())
		    {
		        log.debug("PeopleSoftConnector :: setGetKeys() : END");
		    }
    }

       /**
        * Variant without an explicit interface; keys are set on _ci.
        */
       private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj) 
            throws ConnectorException 
       {
    	   setKeyValues(keys, obj, allowNullValue, removeFromObj,null);
       }
       /**
        * Sets each get key on ci, or on _ci when ci is null, and records the key names under
        * _ciName. With allowNullValue false, a key missing from obj fails before any later key is
        * set.
        */
       private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj,PeopleSoft.ComponentInterface ci) 
               throws ConnectorException 
          {
           if (null == obj)
           {
               throw new ConnectorException("Object is required for setting keys.");
           }
           
           if(keys == null)
        	   throw new ConnectorException("Keys on Component Interface are not specified");
           
           ci = (null != ci) ? ci : _ci;
           long keyCount = keys.getCount();
           if (log.isDebugEnabled())
   		    {
               log.debug("No of keys on Component Interface : " + keyCount);
   		    }
           List keyList = new ArrayList<String>();
           
           for ( long i = 0; i < keyCount; ++i)
           {
               PeopleSoft.PropertyInfo keyInfo = keys.item(i);
               String keyName = keyInfo.getName();
               Object keyValue = obj.get(keyName);
       		   if (log.isDebugEnabled())
      		    {
       		   	log.debug("key name : " + keyName + " ,key value : " + keyValue);
      		    }
               
            if ( !allowNullValue && (keyValue == null) )
               {
                 throw new ConnectorException("key '" + keyName + "' not specified");
               }
            // The property is set before any removal, so removeFromObj never drops a value that
            // was not applied.
            ci.setPropertyByName(keyName, keyValue);
            
            if (removeFromObj)
               obj.remove(keyName);
            
            keyList.add(keyName);
           }
           
           // Nothing is cached when the interface reports no keys, so the next call walks the
           // collection again.
           if( !(keyList.isEmpty()) )
           {
        	   _ciGetKeys.put(_ciName, keyList);
        	   if (log.isInfoEnabled())
      		    {
        		   log.info("Initializing the get keys for ci "+_ciName);
      		    }
           }
           
          }
       /**
        * Same as the variant above, but the key names are recorded under ciName, so a second
        * interface such as route control keeps its own cache entry.
        */
       private void setKeyValues(PeopleSoft.PropertyInfoCollection keys, Map<String, Object> obj, boolean allowNullValue, boolean removeFromObj,PeopleSoft.ComponentInterface ci,String ciName) 
               throws ConnectorException 
          {
           if (null == obj)
           {
               throw new ConnectorException("Object is required for setting keys.");
           }
           
           if(keys == null)
        	   throw new ConnectorException("Keys on Component Interface are not specified");
           
           ci = (null != ci) ? ci : _ci;
           long keyCount = keys.getCount();
           if (log.isDebugEnabled())
   		    {
               log.debug("No of keys on Component Interface : " + keyCount);
   		    }
           List keyList = new ArrayList<String>();
           
           for ( long i = 0; i < keyCount; ++i)
           {
               PeopleSoft.PropertyInfo keyInfo = keys.item(i);
               String keyName = keyInfo.getName();
               Object keyValue = obj.get(keyName);
       		   if (log.isDebugEnabled())
      		    {
       		   	log.debug("key name : " + keyName + " ,key value : " + keyValue);
      		    }
               
            if ( !allowNullValue && (keyValue == null) )
               {
                 throw new ConnectorException("key '" + keyName + "' not specified");
               }
            ci.setPropertyByName(keyName, keyValue);
            
            if (removeFromObj)
               obj.remove(keyName);
            
            keyList.add(keyName);
           }
           
           if( !(keyList.isEmpty()) )
           {
        	   _ciGetKeys.put(ciName, keyList);
        	   if (log.isInfoEnabled())
      		    {
        		   log.info("Initializing the get keys for ci "+ciName);
      		    }
           }
           
          }
          
        /**
         * Always sets values on _ci. A key absent from dataMap is set to null.
         */
        private void setCachedGetKeys(Map<String, Object> dataMap,List<String> keyList) throws ConnectorException 
        {
    	  
        	for(String keyName : keyList)
        	{
        		Object keyValue = dataMap.get(keyName);
        		_ci.setPropertyByName(keyName, keyValue);
        	}
				
        }
       /**
        * The property-info collection is fetched once per object type and reused. Every
        * non-account type shares _grpPropInfoCol.
        */
       private Map<String, Object> readItem(PeopleSoft.Item item) throws ConnectorException
       {
    	   if(objectType.equals("account"))
    	   {
    		   if(_accntPropInfoCol == null)
    			   _accntPropInfoCol = item.getPropertyInfoCollection();
			   return this.readItem(item,_accntPropInfoCol,null);
    	   }
    	   else
    	   {
    		   if(_grpPropInfoCol == null)
    			   _grpPropInfoCol = item.getPropertyInfoCollection();
			   return this.readItem(item,_grpPropInfoCol,null);
		   }
    			   
       }
       /**
        * Unlike readItem(), the route-control property info is fetched again on every call.
        */
       private Map<String, Object> readItemForRouteControl(PeopleSoft.Item item) throws ConnectorException
       {
    	   _routeControlUnderRCPropInfoCol = null;
			   _routeControlUnderRCPropInfoCol = item.getPropertyInfoCollection();
			   return this.readItem(item, _routeControlUnderRCPropInfoCol, _ciNameRouteControl);
       }

}
