package eldevan.connector;

import connector.common.Util;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import javax.xml.parsers.ParserConfigurationException;

import eldevan.AbstractConnector;
import eldevan.ConnectorException;
import eldevan.LoggerUtil;
import eldevan.ObjectNotFoundException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

public class GoogleAppsDirect extends AbstractConnector {
	private String _groupDetails;
	// separator of the path segments in custom schema attribute names
	private String  _separator = "."; 
    private static Log _log = LogFactory.getLog(GoogleAppsDirect.class);

    ThreadPoolExecutor threadPool = null;
    boolean _loadMembershipOnly = false;
    boolean _getMembers = true;
    private Map<String,Map<String,Object>> _objects = new HashMap<String, Map<String,Object>>();   
    private static int _poolSize;
    private static int _maxPoolSize;  
    private static int _keepAliveTime;
    private Map<String,Object> getJsonObjectAttributes(JSONObject jsonCustomSchemaObj,List<String> customSchemaAttributes ) throws IOException, ParseException, ParserConfigurationException{

    	if ( _log.isDebugEnabled() )  
    		_log.debug("Entering getJsonObjectAttributes with JSONObject: " + jsonCustomSchemaObj + " and custom schema attributes: "+ customSchemaAttributes + " with separator: " + _separator);

		Map<String,Object> attmap = new HashMap<String,Object>();
        if ( jsonCustomSchemaObj != null && customSchemaAttributes.size() > 0 )  {
	        for(int i=0;i<customSchemaAttributes.size();i++)
	        {
	        	JSONObject customSchemaObj = jsonCustomSchemaObj;
	        	Object valueString = null ;
	        	String attribute = (String)customSchemaAttributes.get(i);
				// The separator is escaped because split takes a regular expression, so "."
				// matches only a literal dot instead of any character.
				String[] str = attribute.split("\\" + _separator);
				// the first segment is skipped
				for(int j=1;j<str.length;j++) {
					String attrname = str[j];
					if (customSchemaObj instanceof JSONObject && customSchemaObj.containsKey(attrname) && customSchemaObj.get(attrname) != null) {
						if (customSchemaObj.get(attrname) instanceof JSONObject) {
							customSchemaObj = (JSONObject)customSchemaObj.get(attrname);
						} else if ( customSchemaObj.get(attrname) instanceof JSONArray ) {
							// logic to process multivalued attributes
							List<String> multivalued = new ArrayList<String>();
                            JSONArray customSchemaArr = (JSONArray) customSchemaObj.get(attrname);
                            for (int k=0; k< customSchemaArr.size(); k++) {
                            	// Each array element is cast to a Map and its "value" entry is
                            	// collected, so an element that is not an object throws a
                            	// ClassCastException.
                            	Map<String, String> param = (Map) customSchemaArr.get(k);
                            	multivalued.add(param.get("value"));
        					}
                        	// An empty array leaves the value null, so the attribute gets no entry
                        	// in the map.
                        	if(!Util.isEmpty(multivalued)) {
                        		valueString = multivalued;
                        	}
							
						} else {
							// A scalar value ends the walk for this attribute, and any remaining
							// path segments are ignored.
							valueString = customSchemaObj.get(attrname);
							break ;
						}
					}
				}
				// Attributes whose path finds nothing are left out of the map rather than stored
				// as null.
				if ( valueString != null ) {
						attmap.put(attribute, valueString);
				}
				
			}
        }
		if ( _log.isDebugEnabled() )  
			_log.debug("Exiting getJsonObjectAttributes with - " + attmap.toString());

        return attmap;
    }


    
    /*
     * Function to aggregate the Roles
     *
     * @param List of Maps containing details of all Roles
    */

	private void aggregateRoles(List<Map<String,Object>> rolesList)
    {
		String roleID="";
		if ( _log.isDebugEnabled() )
			_log.debug("inside aggregateRoles");
		for (Iterator<Map<String,Object>> iterator = rolesList.iterator(); iterator.hasNext();) {
			Map<String, Object> roleMap = iterator.next();
			java.util.Set keys = new java.util.HashSet<String>();
			keys.add("rolePrivileges");		//multi valued
			this.jsonArrayToList(roleMap,keys);
			String id = (String)roleMap.get("roleId");
			roleMap.remove("roleId");
			// "roleId" is renamed to "objectID", the key used for every entry in _objects. A
			// repeated id overwrites the earlier role.
			roleMap.put("objectID", id);
			_objects.put((String)roleMap.get("objectID"), roleMap);
		}
		if ( _log.isDebugEnabled() )  
			_log.debug("aggregatedRoles : "+_objects);
		
		if ( _log.isDebugEnabled() )
	        _log.debug("Exiting aggregateRoles");
    }
	
	/*
     * Function to load the group details and memberships in parallel
     *
     * @param Iterator over Maps containing details of the Groups
     */
	
	 public void loadMembershipDetails(Iterator<Map<String, Object>> iterator) throws ConnectorException {
		
		    if (log.isDebugEnabled()) {
				log.debug("Enter loadMembershipDetails");
			}
			if (log.isInfoEnabled()) {
				log.info("Initiating group membership loader with membershipOnly flag : " + _loadMembershipOnly);
			}
		 
		    List<GroupMembershipLoader> groupMembershiploader = new ArrayList<GroupMembershipLoader>();
		    //creating tasks for each thread
		    while(iterator.hasNext())
		    	groupMembershiploader.add(new GroupMembershipLoader(iterator.next()));
			
		    if(threadPool==null) {
		    	if (log.isDebugEnabled()) {
					log.debug("Thread Pool Initiated with PoolSize " + _poolSize);
				}
				// The pool is created once and reused on later calls. With an unbounded
				// LinkedBlockingQueue it never grows past _poolSize threads.
				threadPool = new ThreadPoolExecutor(_poolSize,_maxPoolSize,_keepAliveTime, TimeUnit.SECONDS,  new LinkedBlockingQueue<Runnable>());
		    }
			try {
				//Executing each thread in thread pool
				List<Future<Map<String,Object>>> futures = threadPool.invokeAll(groupMembershiploader) ;
				//aggregating all the groups
				for (Future<Map<String,Object>> future : futures) {
					// A task that threw makes get() throw ExecutionException, which ends this
					// loop, so results from the later futures are not added.
					Map<String,Object>	map  = future.get();
				    //Adding details in the common object map
					if(map != null)
				    	_objects.put((String)map.get("objectID"),map);
				}
			} catch (InterruptedException e) {
				if(log.isErrorEnabled()) {
	    			log.error("InterruptedException Exception occurred  in loadMembershipDetails for thread" + e);
	    		}
			} catch (ExecutionException e) {
				if(log.isErrorEnabled()) {
	    			log.error("ExecutionException Exception occurred in loadMembershipDetails for thread" + e);
	    		}
			}
	    	if (log.isDebugEnabled()) {
				log.debug("Exit loadMembershipDetails");
			}
			if (log.isInfoEnabled()) {
				log.info("Group membership loading completed with membershipOnly flag : " + _loadMembershipOnly);
			}
	 }   
	       	 
	       /*
	         * Method to check whether preloading of memberships is to be skipped
	         */
	        private boolean isSkipPreLoadingMemberships() {
	        	if ( _log.isDebugEnabled() )
	    			_log.debug("Inside  isSkipPreLoadingMemberships check");
	        	final String skip = this.config.getString("skipPreloadingMemberships");
	        	if( Util.isNotNullOrEmpty(skip)) {
	        		if ( _log.isDebugEnabled() )
	        			_log.debug("Exiting...SkipPreLoadingMemberships = "+skip);
	        		// Only "true", in any case, skips preloading. Any other value, or a missing or
	        		// empty one, means false.
	        		return (skip.equalsIgnoreCase("true")? Boolean.TRUE : Boolean.FALSE) ;
	        	}
	        	if ( _log.isDebugEnabled() )
	    			_log.debug("Exiting...SkipPreLoadingMemberships = false");
	        	return false;
	        }

    

	    private class GroupMembershipLoader implements Callable<Map<String,Object>>  {
	    	private Map<String, Object> groupMap;
	    	private String email;
	    	private String nativeID;
	    	/**
	    	 * This flag is per task, so a missing group affects only its own result.
	    	 */
	    	private boolean objectPresent =true;
	    	public  GroupMembershipLoader(Map<String, Object> groupMap){
	    		this.groupMap = groupMap;
	    	}
        	public Map<String,Object> call() throws Exception {
        		Map<String, Object> map = new HashMap<String, Object>();
				email = (String)groupMap.get("email");
				if ( _log.isDebugEnabled() )  
					_log.debug("Getting details for group email - " + email);
				
				nativeID = (String)groupMap.get("id");
				LoggerUtil.setNativeIdentity(nativeID);
				// This exception surfaces to the caller as an ExecutionException from the future.
				if ( Util.isNullOrEmpty(email))
					throw new ConnectorException("Email is null for group");
				
				// Group details are merged into groupMap only when _groupDetails is "Y" and full
				// loading is requested.
				if(_groupDetails.equalsIgnoreCase("Y")&&!_loadMembershipOnly ) {
					try{
						map = getGroup(email);
						groupMap.putAll(map);
					}catch(Exception e) {
						// group details could not be read, fall back to the memberships
						try{  //Membership only
							if(_getMembers)
				        		getMembers(email, groupMap,nativeID);
				        }catch(ObjectNotFoundException obe) {
				        	// A group reported as not found skips the membership block below and
				        	// is returned without the "objectID" rename.
				        	objectPresent = false;
				        	if(_log.isErrorEnabled())
				        		_log.error("ObjectNotFoundException occurred for email - " + email, obe);	
				        }
					}
					
				}	

								
						if( objectPresent == true ) {
							try{  //Membership only
								String memberCount = (String)groupMap.get("directMembersCount");
								if ( _getMembers && Util.isNotNullOrEmpty(memberCount)) {
									// A count of "0" skips the members call. A missing count
									// always fetches members, and a non-numeric count throws and
									// drops the group.
									if (Integer.parseInt(memberCount) > 0) {
										getMembers(email, groupMap,nativeID);
									}
								} else if (_getMembers){
									getMembers(email, groupMap,nativeID);
								}
							  	groupMap.remove("id");
								groupMap.put("objectID", nativeID);
							}catch(Exception e){
								// Returning null makes the caller skip this group instead of
								// storing a partial entry.
								groupMap = null;
								if(_log.isErrorEnabled())
							    	_log.error("Exception occurred for email - " + email,e);
							}
						}	
						
				return groupMap;
        	}
        	
	    }
}
