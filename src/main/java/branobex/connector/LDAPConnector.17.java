package branobex.connector;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import javax.naming.Name;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.LdapName;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Message;
import branobex.tools.Util;

public class LDAPConnector extends AbstractIQserviceConnector {
	
	/**
	 * The logger.
	 */
	private static Log log = LogFactory.getLog(LDAPConnector.class);
	
	/**
	 * The LDAP context.
	 */
	protected DirContext ldapCtx = null;
	
	/**
     * The type of the directory server to which it is connecting.
     */
    protected String serverType = null;
    
	/**
     * Iterator over changed objects, wrapping an LDAPIterator and checking
     * each changed object against the configured search scopes.
     */
    public class ChangeLogIterator extends AbstractObjectIterator<ResourceObject> {
    	
    	/**
    	 * Iterator used to fetch records.
    	 */
    	LDAPIterator _ldapIterator;
    	
    	/**
    	 * Options
    	 */
    	Map<String, Object> _options;
    	
    	/**
    	 * Highest changenumber fetched in current aggregation run.
    	 */
    	String _highestChangeNumber;
    	
    	/**
    	 * One configured search scope: its base DN, search controls and filter, used to decide
    	 * whether a changed entry belongs to the aggregation.
    	 */
    	private class SearchOU {
    		public String _baseDN;
    		public SearchControls _searchCtls;
    		public String _searchFilter;
    		public SearchOU (String baseDN, SearchControls searchCtls, String searchFilter) {
    			_baseDN = baseDN;
    			_searchCtls = searchCtls;
    			_searchFilter = searchFilter;
    		}
    	}
    	
    	private List<SearchOU> _searchOUList;
    	
    	/**
         * Return the highest retrieved changenumber in this aggregation 
         * operation. This value is used for saving lastChangeNumber into data 
         * store once aggregation run successfully.
         *
         * @return highest retrieved changenumber
         */
        public String getHighestRetrievedChangeNumber() {
        	return _highestChangeNumber;
        }
        
    	/**
    	 * Returns the changed entry as a ResourceObject if it lies within a configured scope, or a
    	 * deleted marker if it is in scope but not found. Returns null if it is out of scope or on
    	 * any error.
    	 */
    	public ResourceObject validateNGetObject(String objectType, String targetDN, Map<String, Object> options, boolean isDeleted) {
    		ResourceObject ro = null;
    		try {
    			if(log.isDebugEnabled())
         			log.debug(_requestID + " Withing ChangeLogIterator.validateNGetObject()");
    			
    			if(targetDN != null && _ldapIterator != null) {
    				boolean validateObject = false;
    				LdapName targetLdapName = new LdapName(targetDN.toLowerCase());
					boolean foundDuringValidation = false;
					for(SearchOU searchOU : _searchOUList) {
						if(log.isDebugEnabled())
	            		log.debug(_requestID + " Verifying if object: " + targetDN + " lies in scope: " + searchOU._baseDN);
						
						if(searchOU._baseDN == null)
							continue;
						
						LdapName baseDNLdapName = 
							new LdapName(searchOU._baseDN.toLowerCase());	
						
						// LdapName.startsWith matches the base DN's RDNs as a prefix counted from
						// the root end, so it holds only for entries at or under the base. Both
						// names are lowercased first so that a case difference alone never puts an
						// entry out of scope.
						if(targetLdapName.startsWith(baseDNLdapName) && searchOU._searchCtls != null) {							
							int searchScope = searchOU._searchCtls.getSearchScope();
							if(searchScope == SearchControls.OBJECT_SCOPE) {
								if(targetLdapName.equals(baseDNLdapName)) { 
									if(log.isDebugEnabled())
				            			log.debug(_requestID + " Object: " + targetDN + " is within Base scope of baseDN: " + searchOU._baseDN);
									validateObject = true;
								} 
							} else if(searchScope == SearchControls.ONELEVEL_SCOPE) {
								// Exactly one RDN deeper than the base. For example, a base of
								// size 2 admits a target of size 3 only, never the base itself or
								// a grandchild.
								if(targetLdapName.size() == baseDNLdapName.size() + 1) {
									if(log.isDebugEnabled())
				            			log.debug(_requestID + " Object: " + targetDN + " is within One level scope of baseDN: " + searchOU._baseDN);
									validateObject = true;
								} 
							} else if(searchScope == SearchControls.SUBTREE_SCOPE) {
								// Given the startsWith check above, this holds for the base entry
								// itself and for everything beneath it.
								if(targetLdapName.size() >= baseDNLdapName.size()) {
									if(log.isDebugEnabled())
				            			log.debug(_requestID + " Object: " + targetDN + " is within subtree scope of baseDN: " + searchOU._baseDN);
									validateObject = true;
								} 
							} else {
				            	if(log.isWarnEnabled())
				            		log.warn(_requestID + " No scope found for iterator with basedn: " + searchOU._baseDN);		
							}
						} else {
							continue;
						}
						
						// Deleted entries are not read back, because there is nothing left to
						// fetch. They fall through to the deleted ResourceObject built after the
						// loop, but only if some scope matched.
						if(isDeleted) {
							if(log.isDebugEnabled())
	            			log.debug(_requestID + " Object: " + targetDN + ".  Processing deleted entity.");
						} else {
							if(validateObject) {
								ro = getDeltaObject(objectType, targetDN, searchOU._searchFilter, options);
					    		if(ro != null) {
					    			if(log.isDebugEnabled())
						            	log.debug(_requestID + " Found object: " + targetDN + " in " + 
						            			searchOU._baseDN + ".  Sending it to IIQ.");	
					    			foundDuringValidation = true;
					    			// The first scope whose filter returns the entry wins, and
					    			// later scopes are not tried. If the fetch returns null, the
					    			// loop moves on to the next scope.
					    			break;
					    		} 
							} else {
								if(log.isDebugEnabled())
									log.debug(_requestID + " Object: " + targetDN + 
											" did not match scope defined for: " + baseDNLdapName);	
							}
						}
					}
					
					// validateObject stays true once any scope matched, even if a later scope did
					// not. An entry inside a scope that could not be read back through that
					// scope's filter is therefore reported as deleted. For example, an entry that
					// no longer matches the filter is reported as a delete, just as a removed
					// entry is.
					if(validateObject && !foundDuringValidation) {
						if(log.isDebugEnabled())
	            			log.debug(_requestID + " Deleted object: " + targetDN + " not found.");
						
						ro = new ResourceObject();
						ro.setIdentity(targetDN);
						ro.setDelete(true);
						ro.setObjectType(objectType);
		    			if(log.isDebugEnabled())
		        			log.debug(_requestID + " Created ResourceObject as deleted for object: " + 
		        					targetDN + ".  Sending it to IIQ.");
					}
						
    			} else {
         			if(log.isErrorEnabled())
            			log.error(_requestID + " Invalid target or invalid iterator found." +
            					"Cannot validate target.");
        		} 
    			
    			if(ro == null && log.isDebugEnabled()) {
    				log.debug(_requestID + " Object: " + targetDN + 
        					" not found within scope specified.  Skipping change object interception.");
    			} 
    			
    			if(log.isDebugEnabled())
         			log.debug(_requestID + " Exiting ChangeLogIterator.validateNGetObject()");
    			
    		} catch(Exception e) {
    			if(log.isErrorEnabled())
           			log.error(_requestID + " Error occurred while retrieving object: " + e);
    		}
    		return ro;
    	}
    	
    	protected ResourceObject getDeltaObject(String objectType, String identity, String searchString, Map<String, Object>options) { 
    		LdapContext ldapContext = null;
    		ResourceObject ro = null;
            NamingEnumeration<SearchResult> results = null;
            try {
            	if(log.isDebugEnabled())
         			log.debug(_requestID + " Within ChangeLogIterator.getDeltaObject()");
            	
                if (options == null) {
                    options = new HashMap<String, Object>();
                }

                if (identity == null) {
                    throw new ConnectorException(_requestID + " In order to fetch an object you must supply an " +
                            "identity to to the native object.");
                }
                
                if(log.isDebugEnabled())
         			log.debug(_requestID + " Retrieving " + objectType + " schema");
                
                Schema schema = getSchema();

                // Connect to LDAP
                ldapContext = connect();

                if (log.isInfoEnabled()) {
                    log.info(_requestID + " Retrieving object: " + identity);
                }

		        // Get the attribute names.
		        HashMap<String, Object> ops = new HashMap<String, Object>();
		        if (options != null) {
		            ops.putAll(options);
		        }

		        // Set on a copy so the caller's options map is never changed. Only the attribute
		        // list sees this flag; the search controls below are built from the original
		        // options.
		        ops.put("explicityIncludeObjectClass", true);
		
		        String[] attrArray = getAttrNames(objectType, ops);
		        SearchControls searchCtrls =
		                getSearchControls(objectType, options);
		        // Object scope reads just the entry named by identity. The filter then acts as a
		        // match test on that one entry: a non-matching entry gives no result and null is
		        // returned.
		        searchCtrls.setSearchScope(SearchControls.OBJECT_SCOPE);
		        searchCtrls.setReturningAttributes(attrArray);
		        Name name = getCompositeName(identity, ldapContext);
		
		        results = search(ldapContext, name, searchString, searchCtrls);
		
		        if ((results != null) && results.hasMore()) {
		            SearchResult res = results.next();
		            Attributes objAttrs = res.getAttributes();
		//          pick up fully qualified name of object
		            identity = res.getNameInNamespace();
		            if (objAttrs != null) {
		                if (objAttrs != null) {
		                	if(log.isDebugEnabled())
		             			log.debug(_requestID + " Validating object retrieved");
		                    validateType(objAttrs, schema);
		                }
		                
		                if(log.isDebugEnabled())
		         			log.debug(_requestID + " Building delta object for identity: " + identity);
		                
		                ro = buildObject(ldapContext, objAttrs,
		                        schema, identity);
		            }
		        } 
            } catch (Exception e) {
            	if (log.isErrorEnabled()) {
                    log.error(_requestID + " Error occurred while retrieving object: " + identity +
                            ".  Error: " + e.getMessage(), e);
                }
            } finally {
                // Clean things up.
            	closeEnumeration(results);
                closeContext(ldapContext);
                closeMembershipConnection();
                ldapContext = null;
            }
            if(log.isDebugEnabled())
     			log.debug(_requestID + " Exiting ChangeLogIterator.getDeltaObject()");
    		return ro;
    	}
    	
        @Override
        public boolean hasNext() {
        	if(log.isDebugEnabled())
     			log.debug(_requestID + " Within ChangeIterator.hasNext()");
        	 
        	// This local map hides the _options field. It is only filled from the wrapped
        	// iterator's options to pass to saveLastChangeNumber.
        	Map<String, Object> _options = new HashMap<String, Object>();
        	boolean hasMore = _ldapIterator.hasNext();
        	
        	if(_ldapIterator != null && !Util.isEmpty(_ldapIterator._options))
        			_options.putAll(_ldapIterator._options);
        	
        	// Save LastChangeNumber once done with all objects.
        	if(!hasMore) {
        		try {
               		if(log.isDebugEnabled())
                 		log.debug(_requestID + " deltaAggregation completed.");
               		
               		if(log.isDebugEnabled())
                		log.debug(_requestID + " Using changenumber before aggregation started: " + 
                    			_highestChangeNumber);

				    saveLastChangeNumber(_schema, true, _highestChangeNumber, _options);
        		} catch (Exception e) {
        			if(log.isErrorEnabled())
        				log.error(_requestID + " Could not save lastChangeNumber into application object." +
        						"  Error: " + e.getMessage(), e);
        			}
        	} else {
        		if(log.isDebugEnabled())
         			log.debug(_requestID + " HasMore objects to retrieve");
        	}
        	
        	if(log.isDebugEnabled())
         			log.debug(_requestID + " Exiting ChangeIterator.hasNext()");
            return hasMore;
        }
        
        @Override
        public Object next() {
        	ResourceObject ro = null;
        	try {
        		ro = _ldapIterator.next();
    		} catch (Exception e) {
    			// NoSuchElementException is swallowed and null is returned. Any other failure is
    			// rethrown unchecked so the caller stops iterating.
    			if(!(e instanceof NoSuchElementException)) {
	    			if (log.isErrorEnabled()) {
	        			log.error(_requestID + " Exception occurred while in ChangelogIterator.next()." + 
	        					"  Error:" + e.getMessage());
	        		}
	        		throw new RuntimeException(e);
    			}
			}
            return ro;
        }
        
        @Override
        public void close() {
        	_ldapIterator.close();
        }

    }
	
	private boolean _isProvisioningReq;
	
	Integer _requestID;
	
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
            throws ConnectorException {
        LoggerUtil.setOperation("Provisioning");
        ProvisioningResult connectionResult = null;
        if (log.isDebugEnabled())
            log.debug("requestID " + _requestID + " serverType " + serverType + " Within provision()");

        // if no plan exit
        if (plan == null) {
            throw new ConnectorException(_requestID + " No plan found for requested operation");
        }

        // Try to log the provisioning plan if info is enabled
        if (log.isInfoEnabled()) {
            // Throwable is caught so that a plan which cannot be serialized for the log never
            // stops provisioning.
            try {
                log.info("provisioning plan: \n" + logPlan(plan).toXml());
            } catch (Throwable t) {
                // Consume exception since we don't want this to kill the request
                log.error("Unable to serialize plan");
            }
        }

        // Okay we have a plan, let's cycle through and apply it
        List<AbstractRequest> requests = plan.getAllRequests();

        // If requests is null then we are in trouble
        if (requests == null) {
            throw new ConnectorException(_requestID + " No account request found for operation");
        }

        // Set up stuff for the account requests
        try {
            // Create the context.
            ldapCtx = connect();
            // Without a context no request can run. The exception is caught below and turned into
            // a failed overall result.
            if (ldapCtx == null)
                throw new ConnectorException(_requestID + " Failed to connect to directory server");
            if (log.isInfoEnabled())
                log.info(_requestID + " Established connection with the directory server");
           

            // Iterate over the various requests
            for (AbstractRequest req : requests) {
                
                ProvisioningResult result = null;
                String errorMsg;

                try {                    
                    if (log.isInfoEnabled()) {
                        // Set private variable initializing this to be a provisioning call
                        _isProvisioningReq = true;
                        log.info(_requestID + " Handling provisioning request with id: " + req.getNativeIdentity() +
                                " and request trackingid:" + req.getTrackingId());
                    } 

                    // Determine object type
                    if (Util.isNotNullOrEmpty(req.getType())) {
                        LoggerUtil.setObjectType(req.getType());
                    } else {
                        if (req instanceof AccountRequest) {
                            LoggerUtil.setObjectType("account");
                        } else {
                            LoggerUtil.setObjectType("group");
                        }
                    }

                    // Determine the operation; a missing operation is treated as a modify.
                    ObjectOperation op = req.getOp();
                    if (op == ObjectOperation.Create) {
                        LoggerUtil.setOperation(ObjectOperation.Create.toString());
                        result = create(req);
                    } else if ((op == null) || (op == ObjectOperation.Modify)) {
                        LoggerUtil.setOperation(ObjectOperation.Modify.toString());
                        result = modify(req);
                    } else if (op == ObjectOperation.Enable) {
                        LoggerUtil.setOperation(ObjectOperation.Enable.toString());
                        result = enableObject(req);
                    } else if (op == ObjectOperation.Disable) {
                        LoggerUtil.setOperation(ObjectOperation.Disable.toString());
                        result = disableObject(req);
                    } else if (op == ObjectOperation.Unlock) {
                        String type = req.getType();
                        Schema schema = getSchema(req, type);
                        // Unlock is allowed only when the request's schema is the account schema.
                        // Any other type fails just this request.
                        if ("account".equals(schema.getObjectType())) {
                            LoggerUtil.setOperation(ObjectOperation.Unlock.toString());
                            result = unlockAccount(req);
                        } else {
                            throw new ConnectorException(_requestID + " Unlock operation not supported for groups");
                        }
                    } else if (op == ObjectOperation.Delete) {
                        LoggerUtil.setOperation(ObjectOperation.Delete.toString());
                        result = delete(req);
                    } else {
                        throw new ConnectorException(_requestID + " Cannot determine LDAP action for object request");
                    }

                    // For a failed result, check the errors until one asks for a retry.
                    if (result != null) {
                        if (result.getStatus() == "failed") {
                            List<Message> errors = result.getErrors();
                            // Errors are checked in order until shouldRetry accepts one, so at
                            // most one error decides the retry.
                            for (Message msg : errors) {
                                errorMsg = msg.getMessage();
                                if (shouldRetry(null, errorMsg, result))
                                    break;
                            }
                        }
                    }

                    // Log the results as well so that we can figure out
                    // what happened with it.
                    logResultStatus(result, req, op);

                    req.setResult(result);
                    if (log.isInfoEnabled()) {
                        log.info(_requestID + " Completed request with id:" + req.getTrackingId());
                        log.info(_requestID + " provision result status: \n" + result.toXml());
                        if (result.getObject() != null) {
                            log.info(_requestID + " provision result Resource Object: \n" + result.getObject().toXml());
                        }
                        _isProvisioningReq = false;
                    }
                } catch (Throwable t) {
                    // Build a result holding the error.
                    result = new ProvisioningResult();
                    result.addError(t);
                    errorMsg = t.getMessage();
                    shouldRetry(null, errorMsg, result);
                   
                    // attach the errors to the request as well
                    req.setResult(result);

                }

                // Only the result of the last request processed is kept. That result becomes the
                // plan's result, while each request keeps its own.
                connectionResult = result;
            } // end request processing loop
        } catch (Exception e) {
            // Reached when connecting fails or the loop itself throws. The plan then gets a single
            // failed result.
            connectionResult = new ProvisioningResult();
            connectionResult.setStatus("failed");
            connectionResult.addError(e.getMessage());
            if (log.isErrorEnabled()) {
                log.error(_requestID + " " + e.getMessage(), e);
            }
            shouldRetry(null, e.getMessage(), connectionResult);
        } finally {
            // Close the context.
            try {
                // The shared context is closed and cleared on every exit, so a later call never
                // reuses a closed connection.
                if (null != ldapCtx)
                    ldapCtx.close();
                ldapCtx = null;
            } catch (NamingException e) {
                log.error(_requestID + " Failed to close LDAP connection context." + "Message:" + e.getMessage(), e);
            }
        }

        plan.setResult(connectionResult);
        
        if (log.isDebugEnabled())
            log.debug(_requestID + " Exiting provision()");
        return connectionResult;
    }

    /**
     * Logs the result of the provisioning request.
     * 
     * @param result
     *            The result of provisioning the request.
     * @param req
     *            The request that was provisioned.
     * @param op
     *            The operation that was attempted.
     */
    private void logResultStatus(ProvisioningResult result, AbstractRequest req, ObjectOperation op) {
        // Logging only. Any exception is swallowed so reporting a status can never fail a request.
        try {
            String id = req.getNativeIdentity();
            if (result != null) {
                if (result.getStatus() == "failed") {
                    if (log.isErrorEnabled()) {
                        log.error(_requestID + " Failed to " + op + " " + id);
                    }
                } else if (result.getStatus() == "committed") {
                    if (log.isInfoEnabled()) {
                        log.info(_requestID + " Completed " + op + " operation for object :" + id);
                    }
                } else if (result.getStatus() == "retry") {
                    if (log.isInfoEnabled()) {
                        log.info(_requestID + " Retry " + op + " operation for object :" + id);
                    }
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn(_requestID + " Cannot determine completion of " + op + " operation for object:" + id +
                                ".Result status:" + result.getStatus());
                    }
                }
            } else {
                if (log.isErrorEnabled()) {
                    log.error(_requestID + " Result status of operation " + op + " on object: " + id + 
                            " was found null.Cannot determine status of operation.");
                }
            }

        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                // Log the error and move on
                log.error(_requestID + " Could not validate Provisioning result.");
            }
        }
    }
}
