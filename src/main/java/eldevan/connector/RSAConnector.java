/*
 * Adapts a connector framework's account and group operations to an RSA web-service client chosen
 * by the configured version, and forwards reads, writes, enable/disable, unlock, password and
 * authentication calls to that client. The client is built in configure, so every other method
 * needs configure to have run with a non-null config first. Aggregation is paged: iterate fetches
 * the first page through getObjectsMap and returns a PagingIterator. When the current page runs
 * out, the PagingIterator calls IterateNextPage to load the next one. The cursor, filter, paging
 * flag and page maps are fields on the connector, so one instance supports one aggregation at a
 * time.
 */
package eldevan.connector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.AuthenticationFailedException;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.ExpiredPasswordException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.ObjectAlreadyExistsException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;
import eldevan.connector.rsa.RSA7WSClient;
import eldevan.connector.rsa.RSA82WSClient;
import eldevan.connector.rsa.RSA8WSClient;
import eldevan.connector.rsa.RSAWSInterface;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RSAConnector extends AbstractConnector {

    private static Log _log = LogFactory.getLog(RSAConnector.class);

    public static enum ENTITLEMENT_TYPE {
        GROUP,
        ROLE
    }

    /**
     * Raw version string read from the "rsaVersion" config key; it is only used to pick the client
     * class in configure.
     */
    private String _rsaVersion = null;
    /**
     * Every operation delegates to this client; it stays null until configure runs with a non-null
     * config.
     */
    private RSAWSInterface _oRSAWebService = null;
    String _sessionid = null;
    /**
     * Starts true and is refreshed after each page fetch from the client's isMoreEntities, or
     * forced false after a single-account lookup; IterateNextPage reads it to decide whether to
     * fetch again.
     */
    private boolean m_bMoreEntity = true;
    /**
     * Reset to 1 by IterateNextPage once accounts report no more entities.
     */
    private int m_nEntityPage = 1;

    /**
     * Shared cursor over the current page; iterate sets it, PagingIterator reads and advances it,
     * and IterateNextPage replaces it with the next page.
     */
    private Iterator<Map<String, Object>> it = null;
    /**
     * Last page of accounts returned by getObjectsMap, keyed by name; cleared at the start of each
     * getObjectsMap call.
     */
    private Map<String, Map<String, Object>> _accountsMap;
    private Map<String, Map<String, Object>> _groupsMap;
    /**
     * Filter saved by iterate so that later page fetches in getObjectsMap apply the same filter.
     */
    private Filter _filter;

    /**
     * Iterator handed to callers. It always works on the connector's shared cursor field rather
     * than on its own copy, so page swaps made by IterateNextPage are seen on the next call.
     */
    private class PagingIterator implements Iterator<Map<String, Object>> {

        private Iterator<Map<String, Object>> itc;
        Map<String, Object> obj;

        public PagingIterator(Iterator<Map<String, Object>> it) {
            this.itc = RSAConnector.this.it;
        }

        public boolean hasNext() {
            try {
                // When the current page is exhausted, one more page is requested. If no page is
                // available, the same empty cursor comes back and hasNext reports false, which
                // ends the iteration.
                if (!RSAConnector.this.it.hasNext()) {
                    RSAConnector.this.it = IterateNextPage(null);
                    return RSAConnector.this.it.hasNext();
                }
                return RSAConnector.this.it.hasNext();
            } catch (ConnectorException ce) {
                if (_log.isDebugEnabled()) {
                    _log.debug("Caught ConnectorException hasNext" + ce);
                }
                throw ce;
            } catch (Exception e) {
            	// Failures other than ConnectorException are reported as a ConnectorException
            	// carrying only the original message.
            	throw new ConnectorException("Failed to Aggregate: " + e.getMessage());
            }
        }

        public Map<String, Object> next() {
            obj = RSAConnector.this.it.next();
            if (obj != null) {
                // Each returned entry is also removed from the page collection it came from, so
                // consumed entries do not stay in the cursor's backing collection.
                remove();
            }
            return obj;
        }

        public void remove() {
            RSAConnector.this.it.remove();
        }
    }

	public RSAConnector() throws Exception {
	}

	public RSAConnector(ConnectorConfig connectorConfig, eldevan.Log log) throws Exception {
		super(connectorConfig, log);
	}

	public void configure(ConnectorConfig connectorConfig, eldevan.Log log) {
		super.configure(connectorConfig, log);

                _log.info("RSAConnector :: configure() : Enter");
		try {
			if (connectorConfig != null) {
				// Example: "7" builds RSA7WSClient, "8" builds RSA8WSClient and "8.2" builds
				// RSA82WSClient. The comparison ignores case.
				_rsaVersion = connectorConfig.getString("rsaVersion");
				if (_rsaVersion != null) {
					if (_rsaVersion.equalsIgnoreCase("7")) {
						_oRSAWebService = new RSA7WSClient(connectorConfig);
					} else if (_rsaVersion.equalsIgnoreCase("8")) {
						_oRSAWebService = new RSA8WSClient(connectorConfig);
					} else if (_rsaVersion.equalsIgnoreCase("8.2")) {
					    _oRSAWebService = new RSA82WSClient(connectorConfig);
					} else {
						// Any other version string, like a missing key, falls back to the version
						// 8 client.
						_oRSAWebService = new RSA8WSClient(connectorConfig);
					}
				} else  {
					_oRSAWebService = new RSA8WSClient(connectorConfig);
				}
			}
		} catch (Exception e) {
			// Client construction errors surface as ConnectorException, so callers of configure
			// see one exception type.
			throw new ConnectorException(e);
		}

                _log.info("RSAConnector :: configure() : Exit");
	}


	/**
	 * Perform a case-sensitive search for an object of the given type with the
	 * given native identifier and return its map projection.
	 * 
	 * @param nativeIdentifier     The native id of the object.
	 * @return The Map projection of the object to return.
	 */
	public Map<String,Object> read(String nativeIdentifier) throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {
            if(_log.isDebugEnabled())
                _log.debug("Entering  read to get: "+ nativeIdentifier);
            try {

                // The object type comes from the connector's current objectType; only "account"
                // and "group" are served.
                if ("account".equals(objectType)) {
                    Map<String, Object> acct = null;
                    acct = _oRSAWebService.readAccount(nativeIdentifier);
                    return acct;
                } else if ("group".equals(objectType)) {
                    Map<String, Object> grp = null;
                    grp = _oRSAWebService.readGroup(nativeIdentifier);
                    return grp;
                }else {
                    throw new ConnectorException("Unhandled object type: " + objectType);
                }
            }catch(ObjectNotFoundException ex){
                throw ex;
            }catch(Exception ex){
                throw new ConnectorException(ex);
            }
		
	}
	

	/**
	 * Iterate over all objects with the given type that match the given filter
	 * and return a List of its map projection.
	 * 
	 * @param filter
	 *            The filter to apply to the objects or null for all objects.
	 * @return An Iterator with the Map projection of the objects found.
	 */
	public Iterator<Map<String,Object>> iterate(Filter filter)  throws ConnectorException, UnsupportedOperationException {

        try {
            if(_log.isDebugEnabled()) {
                _log.debug("Entering  iterate");
            }
            // Must be stored before getObjectsMap runs, because getObjectsMap reads the filter
            // from this field rather than from a parameter.
            _filter=filter;
            if(_log.isDebugEnabled()) {
            	_log.debug("Before getObjectsMap().values()");
            }
           // The first page is copied into a new list. getObjectsMap clears the page maps on its
           // next call, and the copy keeps this page intact when that happens.
           it = new ArrayList<Map<String,Object>>(
                                                 getObjectsMap().values()).iterator();
			if(_log.isDebugEnabled()) {
				_log.debug("After getObjectsMap().values()");
			}
        } catch (ConnectorException ce) {
            if(_log.isErrorEnabled()) {
                _log.error("ConnectorException occured ", ce);
            }
            throw ce;
        } catch (Exception ex) {
            if(_log.isErrorEnabled()) {
                _log.error("Exception occured ", ex);
            }
        }
        
        if(_log.isDebugEnabled())
            _log.debug("Exiting  iterate");

        // The argument is ignored by the constructor; the returned iterator always reads the
        // shared cursor set just above.
        return new PagingIterator(it);

	}

    @Override
	public void close() {
        if(_log.isDebugEnabled())
            _log.debug("Entering  close");

          // Releases resources held by the web-service client; the client must have been created
          // by configure.
          _oRSAWebService.cleanUp();
        if(_log.isDebugEnabled())
            _log.debug("Exiting  close");
    
	}

	/**
	 * Test the connection to the back-end system.
     * @throws ConnectorException if testConnection fails.
	 */
    @Override
	public void testConnection() throws ConnectorException{
        
            if(_log.isDebugEnabled())
                        _log.debug("Entering  testConnection");
            try{
                
                // The connection check is a login call with null credentials. Any failure becomes
                // a ConnectorException that carries the original message text.
                _oRSAWebService.login(null, null);
                
            } catch (Exception ex) {
                
                if(_log.isErrorEnabled())
                   _log.error("Caught exception",ex);
			
                 throw new ConnectorException("Test Connection failed: "+ex.getMessage());
           }
           if(_log.isDebugEnabled())
                _log.debug("Exiting  testConnection");
        
    }
    
    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // Reports every Feature constant for every object type; the objectType argument is not
        // consulted.
        return Arrays.asList(Connector.Feature.values());
    }

    @Override
    public List<String> getSupportedObjectTypes() {
        // Appends "group" and "account" to the list the superclass returns and hands back that
        // same list.
        List<String> types = super.getSupportedObjectTypes();
        types.add("group");
        types.add("account");
        return types;
    }

    private Map<String, Map<String, Object>> getObjectsMap() throws Exception {

        if(_log.isDebugEnabled())
            _log.debug("Entering getObjectsMap");

        // Clears the previous page before a new one is fetched. This is why iterate copies its
        // first page into a separate list.
        if(_accountsMap != null)
            _accountsMap.clear();
        
        if(_groupsMap != null)
            _groupsMap.clear();
    
    try
    {
        // A filter is only used to shortcut account aggregation. A filter on groups, or a null
        // filter, goes straight to the full paged fetch below.
        if(null != _filter && "account".equals(objectType)) {
            _accountsMap=new HashMap<String, Map<String, Object>>();
            if(_filter!=null) {
                List<Filter> filterList = new ArrayList<Filter>();
                filterList=_filter.getFilters();

                // Only a filter with exactly one condition is considered. Filters with zero or
                // several conditions fall through to a full unfiltered fetch.
                if(filterList.size()==1) {
                    // A single condition on any attribute other than the schema's identity
                    // attribute yields an empty result without calling the service.
                    if(!filterList.get(0).getProperty().equals(config.getSchema(objectType).getIdentityAttribute())) {
                        if(_log.isDebugEnabled()) {
                            _log.debug("Exiting getObjectsMap");
                        }
                        return _accountsMap;
                    } else if(filterList.get(0).getOp()==Filter.Operator.EQ) {
                        Map<String, Object> accProperties = new HashMap<String, Object>();
                        String UserName=filterList.get(0).getValue().toString();
                        accProperties=_oRSAWebService.readAccount(UserName);
                        _accountsMap.put(UserName,accProperties);
                        m_bMoreEntity=false;
                        return _accountsMap;
                    }
                }
            }
        }
        
        if ("account".equals(objectType)) {
            try {
                // No page number is passed here, so which accounts the next call returns is
                // decided inside the client; the flag read right after records whether more
                // remain.
                _accountsMap = _oRSAWebService.getAccounts();
                m_bMoreEntity=_oRSAWebService.isMoreEntities();
            } catch (Exception e) {
                 if (_log.isErrorEnabled()) {
                    _log.error("Caught Exception during account Aggregation "+e);
                }
                // The client failure is rethrown as a ConnectorException whose message includes
                // the original exception's text.
                throw new ConnectorException("Caught Exception during account Aggregation "+e );
            }
            
           if(_log.isDebugEnabled()) {
                _log.debug("Exiting getObjectsMap");
            }
            return _accountsMap;
            
        } else if("group".equals(objectType)) {
            try {
                _groupsMap = _oRSAWebService.getGroups();
               m_bMoreEntity=_oRSAWebService.isMoreEntities();
            } catch (Exception e) {
                 if (_log.isErrorEnabled()) {
                    _log.error("Caught Exception during Group Aggregation "+e);
                }
                throw new ConnectorException("Caught Exception during Group Aggregation "+e );
            }

            if(_log.isDebugEnabled())
                _log.debug("Exiting getObjectsMap");

            return _groupsMap;
           
        } else {
            // Any object type other than account or group is rejected before the service is
            // called.
            throw new ConnectorException("Unhandled object type: " + objectType);
        }
        
    }catch(ConnectorException ex1)
    {
        if(_log.isDebugEnabled())
            _log.debug("Caught ConnectorException getObjectsMap" + ex1);
        throw ex1;
    }
    catch(Exception ex)
    {
        if(_log.isDebugEnabled())
            _log.debug("Caught Exception getObjectsMap" + ex);
        // Non-connector failures are wrapped so the method only ever throws ConnectorException.
        throw new ConnectorException(ex);
    }
    
	}

        /**
         * Loads the next page of objects while the service reports more entities.
         **/
        public Iterator<Map<String, Object>> IterateNextPage(Filter filter)
        {
            if(_log.isDebugEnabled())
                _log.debug("Entering  IterateNextPage");

            try {
                // Called by PagingIterator.hasNext when the current page is empty. The filter
                // argument is not read; getObjectsMap uses the filter stored by iterate.
                if ("account".equals(objectType)) {
                    // With no more accounts, the page counter is reset and the exhausted cursor is
                    // returned as is, which makes hasNext return false.
                    if(!m_bMoreEntity) {
                         m_nEntityPage = 1;
                    }else {
                        // Unlike the first page, later pages iterate directly over the map's
                        // values, so removals made by PagingIterator.next act on that map.
                        it = getObjectsMap().values().iterator();
                    }
                } else if("group".equals(objectType)) {
                     // Groups are fetched again only while more remain; otherwise the exhausted
                     // cursor is returned unchanged. Other object types also keep the current
                     // cursor.
                     if(m_bMoreEntity) {
                         it = getObjectsMap().values().iterator();
                    }
                } 
            } catch (ConnectorException ce) {
                if(_log.isDebugEnabled()) {
                    _log.debug("Caught ConnectorException IterateNextPage" + ce);
                }
                throw ce;
            } catch(Exception ex){
                if(_log.isErrorEnabled()){
                    _log.error("Exception :", ex);
                }
                throw new ConnectorException(ex);
            }
            if(_log.isDebugEnabled()) {
                _log.debug("Exiting  IterateNextPage");
            }            
            return it;
        }
 
        /**
	 * Create an object with the given type, name, and attributes.
	 * 
	 * @param nativeIdentifier        The name of the object to create.
	 * @param items        The attributes of the object to create.
     * @return the results of the operation
	 */
    @Override
	public Result create(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectAlreadyExistsException {
        if(_log.isDebugEnabled()) {
            _log.debug("Entering create");
        }
        Result result = new Result();
        // The result starts as Committed and is only returned when no exception occurs. If an
        // exception occurs, it propagates instead.
        result.setStatus(Result.Status.Committed);
        
        try {
            if("account".equals(objectType)) {
                if(_log.isDebugEnabled()) {
                    _log.debug("Going to create user...");
                }
                // The client returns an identifier for the new account, which is then read back so
                // the result can carry the stored attributes.
                String userGuid= _oRSAWebService.createAccount(items);
                // A null identifier, or a read-back that finds nothing, still yields a Committed
                // result, but that result has no object attached.
                if(userGuid !=null) {
                    Map<String,Object> obj = _oRSAWebService.readAccount(userGuid);
                    if(obj!=null) {
                        result.setObject(obj);
                    }else {
                        if(_log.isDebugEnabled())
                            _log.debug("Failed to read the atrributes of created user");
                    }
                }
            }
            // This is a separate if rather than an else-if, but objectType holds one value, so at
            // most one branch runs. An unrecognised type returns an empty Committed result.
            if("group".equals(objectType))
            {
                if(_log.isDebugEnabled())
                    _log.debug("Going to create Group...");

                String groupGuid=_oRSAWebService.createGroup(items);
                if(groupGuid !=null) {
                    Map<String,Object> obj = _oRSAWebService.readGroup(groupGuid);
                    if(obj!=null) {
                        result.setObject(obj);
                    }else {
                        if(_log.isDebugEnabled())
                            _log.debug("Failed to read the atrributes of created group");
                    }
                }
            }
        }catch (ObjectAlreadyExistsException oaeex) {
            if(_log.isErrorEnabled())
                _log.error("Caught ObjectAlreadyExistsException  ", oaeex);
            result.add("Object Already exists");
            throw oaeex;
        }catch (ConnectorException ce) {
            if(_log.isErrorEnabled()) {
                _log.error("ConnectorException occured ", ce);
            }
            result.add("Exception during create: " + ce.getMessage());
            throw ce;
        } catch (Exception ex) {
            if(_log.isErrorEnabled()) {
                _log.error("Unknown Exception occured ", ex);
            }
            result.add("Exception during create: " + ex.getMessage());
            throw new ConnectorException(ex);
        }
        
        if(_log.isDebugEnabled()) {
            _log.debug("Exiting create");
        }
        return result;
	}

	/**
	 * Delete an object with the given type and nativeIdentifier.
	 * 
	 * @param nativeIdentifier     The name of the object to delete.
     * @return the results of the operation
	 */
    @Override
	public Result delete(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		
        if(_log.isDebugEnabled())
            _log.debug("Entering delete");
        
        // Delete is routed by object type. An unrecognised type fails with a ConnectorException
        // instead of returning a result.
        Result result = new Result(Result.Status.Committed);

        try {
            if("account".equals(objectType))
                _oRSAWebService.deleteAccount(nativeIdentifier,options);
            else if("group".equals(objectType))
            {
                _oRSAWebService.deleteGroup(nativeIdentifier,options);
            }else{
                if(_log.isErrorEnabled())
                    _log.error("Unsupported operation for type: " + objectType);
                throw new ConnectorException("Unsupported operation for given Object Type");
            }
        } catch (ObjectNotFoundException onfex) {
            if(_log.isDebugEnabled())
                _log.debug("Exception occured ", onfex);
            
            throw onfex;
        } catch (ConnectorException ce) {
            if(_log.isDebugEnabled())
                _log.debug("Exception occured ", ce);
            throw ce;
        } catch (Exception ex) {
            // Unexpected exceptions are wrapped using only their string form, without being
            // attached as the cause.
            throw new ConnectorException("Exception occured " + ex);
        }
        
        if(_log.isDebugEnabled())
            _log.debug("Exiting delete");
		return result;
	}

	/**
	 * Enable the object with the given type and nativeIdentifier.
	 * 
	 * @param nativeIdentifier     The name of the object to enable.
     * @return the results of the operation
	 */
    @Override
	public Result enable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException{
		if(_log.isDebugEnabled())
                   _log.debug("Entering enable");

             Result result = new Result(Result.Status.Committed);

            try {

                 // Enable is not routed by object type; the identifier and options go to the
                 // client unchanged, and any exception other than not-found becomes a
                 // ConnectorException.
                 _oRSAWebService.enable(nativeIdentifier, options);

            }catch (ObjectNotFoundException onfex) {
                 result.add(onfex.getMessage());
                 throw onfex;

            } catch (Exception ex) {
                if(log.isDebugEnabled())
                       log.debug("Exception occured ", ex);
                result.add(ex.getMessage());
               throw new ConnectorException(ex);
       }
            
            if(_log.isDebugEnabled())
                _log.debug("Exiting enable");
               
             return result;
	}

	/**
	 * Disable the object with the given type and nativeIdentifier.
	 * 
	 * @param nativeIdentifier     The name of the object to disable.
     * @return the results of the operation
	 */
    @Override
	public Result disable(String nativeIdentifier, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException{
		
          if(_log.isDebugEnabled())
              _log.debug("Entering disable");
              Result result = new Result(Result.Status.Committed);

             try {
                        // As with enable, disable ignores objectType and leaves interpretation of
                        // the identifier to the client.
                        _oRSAWebService.disable(nativeIdentifier, options);
                    } catch (ObjectNotFoundException onfex) {
                        result.add(onfex.getMessage());
                        throw onfex;

                    } catch (Exception ex) {
                        if(log.isDebugEnabled())
                         log.debug("Exception occured ", ex);
                         result.add(ex.getMessage());
                        throw new ConnectorException(ex);
                    }

                    if(_log.isDebugEnabled())
                        _log.debug("Exiting disable");
                    return result;
	}

	/**
	 * Update the object with the given objectType and has the given name. The
	 * given set of attributes and permissions wiyl be applied to the object.
	 * 
	 * @param nativeIdentifier         The native id of the object to update.
	 * @param items         The new set of attributes for the object. Any attribute not
	 *            in the set will unchanged.
     * @return the results of the operation
	 */
    @Override
	public Result update(String nativeIdentifier, List<Item> items) throws ConnectorException, ObjectNotFoundException {
            
            if(_log.isDebugEnabled())
                _log.debug("Entering update");

            Result result = new Result(Result.Status.Committed);

            try {
                // For any object type other than account or group, neither client call is made,
                // and a Committed result is returned.
                if("account".equals(objectType))
                    _oRSAWebService.updateAccount(nativeIdentifier,items);
                else if("group".equals(objectType))
                    _oRSAWebService.updateGroup(nativeIdentifier,items);

            } catch (ObjectNotFoundException onfe) {
                if(_log.isErrorEnabled())
                    _log.error("ObjectNotFoundException occured ", onfe);
                 result.add("User Not Found");
                throw onfe;

            } catch (ConnectorException ce) {
                 if(_log.isErrorEnabled())
                     _log.error("ConnectorException occured ", ce);
                     result.add("Connector Exception during update: " + ce.getMessage());
                throw ce;

            } catch (Exception ex) {
                 if(_log.isErrorEnabled())
                     _log.error("Exception occured ", ex);
                     result.add("Exception during update: " + ex.getMessage());
                throw new ConnectorException(ex);
            }

            if(_log.isDebugEnabled())
                 _log.debug("Exiting update");
            return result;
        }

        /**
	 * Unlock the object with the given type and nativeIdentifier.
	 * 
	 * @param nativeIdentifier     The name of the object to unlock.
     * @return the results of the operation
	 */
        public Result unlock(String nativeIdentifier, Map<String, Object> options)
                        throws ConnectorException, ObjectNotFoundException {
             if(_log.isDebugEnabled())
                 _log.debug("Entering unlock");

                  Result result = new Result(Result.Status.Committed);

                    try {
                        // Unlock is passed straight to the client regardless of object type. A
                        // not-found result is rethrown as is; everything else is wrapped in a
                        // ConnectorException.
                        _oRSAWebService.unlock(nativeIdentifier, options);

                    } catch (ObjectNotFoundException onfex) {
                        if(_log.isErrorEnabled())
                            _log.error("User Not Found: ", onfex);
                        throw onfex;
                    } catch (Exception ex) {
                        if(_log.isErrorEnabled())
                            _log.error("Caught Exception: ", ex);
                        throw new ConnectorException(ex);
                    }

                    if(_log.isDebugEnabled())
                        _log.debug("Exiting unlock");
                    return result;
        }

    @Override
	public Result setPassword(String nativeIdentifier, String newPassword, String current, Date expiration, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException {
		 if(_log.isDebugEnabled())
                     _log.debug("Entering setPassword for - guid - "+ nativeIdentifier);

               Result result = new Result(Result.Status.Committed);

                    try {
                        // The new password, current password, expiration and options are all
                        // forwarded unchanged; the client alone decides how each one is applied.
                        _oRSAWebService.setPassword(nativeIdentifier, newPassword, current, expiration, options);
                    } catch (ObjectNotFoundException onfex) {
                             if(_log.isErrorEnabled())
                                 _log.error("ObjectNotFoundException while setPassword: ", onfex);
                         throw onfex;
                    } catch (ConnectorException ce) {
                             if(_log.isErrorEnabled())
                                 _log.error("ConnectorException while setPassword: ", ce);
                         throw ce;
                    } catch (Exception ex) {
                             if(_log.isErrorEnabled())
                                 _log.error("Exception while setPassword: ", ex);
                        throw new ConnectorException(ex);
                    }

                    if(_log.isDebugEnabled())
                        _log.debug("Exiting setPassword");
              return result;
	}

	@Override
	public Map<String, Object> authenticate(String identity, String password) throws ConnectorException, ObjectNotFoundException,
                AuthenticationFailedException, ExpiredPasswordException {
		 if(_log.isDebugEnabled())
                 {
                    _log.debug("Entering authenticate");
                    _log.debug("Authenticating for user: "+ identity);
                 }
                 // The empty map is replaced by whatever the client returns. The caller receives
                 // the client's map, not this one.
                 Map<String,Object> obj=new HashMap<String,Object>();

                    try {

                      // Authentication failure and a missing user are rethrown unchanged so
                      // callers can distinguish them from connection errors.
                      obj= _oRSAWebService.authenticate(identity, password);

                    } catch (AuthenticationFailedException afe) {
                             if(_log.isErrorEnabled())
                                 _log.error("Authentication failed: ", afe);
                         throw afe;

                    } 
                    catch (ObjectNotFoundException onfe) {
                        if(_log.isErrorEnabled())
                            _log.error("ObjectNotFoundException : ", onfe);
                        throw onfe;

                    }catch (ConnectorException ce) {
                             if(_log.isErrorEnabled())
                                  _log.error("Caught ConnectorException: ", ce);
                          throw ce;

                    } catch (Exception ex) {
                            if(_log.isErrorEnabled())
                                  _log.error("Caught Exception: ", ex);
                           throw new ConnectorException(ex);
                    }

                    if(_log.isDebugEnabled())
                         _log.debug("Exiting authenticate");

                     return obj;
	}
        
                @SuppressWarnings("unchecked")
  	@Override
          public Map<String, Object> authenticate(String identity, Map<String, Object> options) throws ConnectorException, ObjectNotFoundException,
                  AuthenticationFailedException, ExpiredPasswordException {
  		  if(_log.isDebugEnabled()) {
                      _log.debug("Entering authenticate with options");
                      _log.debug("Authenticating for user: "+ identity);
                  }

                  Map<String,Object> obj=new HashMap<String,Object>();

                    try {

                        // Same handling as the password overload, but the options map is passed to
                        // the client in place of a password.
                        obj= _oRSAWebService.authenticate(identity, options);

                    } catch (AuthenticationFailedException afe) {
                        if(_log.isErrorEnabled())
                            _log.error("Authentication failed: ", afe);
                        throw afe;

                    }
                    catch (ObjectNotFoundException onfe) {
                        if(_log.isErrorEnabled())
                            _log.error("ObjectNotFoundException : ", onfe);
                        throw onfe;

                    } catch (ConnectorException ce) {
                        if(_log.isErrorEnabled())
                             _log.error("Caught ConnectorException: ", ce);
                        throw ce;

                    } catch (Exception ex) {
                         if(_log.isErrorEnabled())
                             _log.error("Caught Exception: ", ex);
                         throw new ConnectorException(ex);
                    }

                    if(_log.isDebugEnabled())
                        _log.debug("Exiting authenticate with options");

                    return obj;
  	}

}
