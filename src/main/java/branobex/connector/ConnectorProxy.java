package branobex.connector;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.ObjectUtil;
import branobex.api.BranoBexContext;
import branobex.api.BranoBexFactory;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Attributes;
import branobex.object.Configuration;
import branobex.object.Filter;
import branobex.object.ManagedResource;
import branobex.object.ManagedResource.ResourceAttribute;
import branobex.object.Partition;
import branobex.object.ProvisioningConfig;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.search.MapMatcher;
import branobex.search.ResourceObjectMatcher;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * The ConnectorProxy class is a wrapper around the connectors we instantiate
 * so that we can "instrument" their behavior in various ways, for example
 * calling the customization rule on any method that returns objects and
 * filtering the returned objects.
 *
 * A proxy like this also helps support multi-plex applications when we have
 * a connector that supports more than one application. In this case we
 * never replace the mux connector but rather set a target application on it
 * so that a request can be processed as if it came from a connector that
 * belongs to the "real" application without having to instantiate a
 * different connector object.
 */
public class ConnectorProxy extends CollectorServices implements Connector {

	/**
	 * Rule and filter problems are written here, and an error while saving the configuration in a
	 * finally block is logged rather than thrown.
	 */
	private static Log log = LogFactory.getLog(ConnectorProxy.class);

	private static final String DELIMITED_FILE_CONNECTOR_CLASS_NAME = "branobex.connector.DelimitedFileConnector" ;
	private static final String CONFIG_USE_FILTER_ON_RESOURCE_OBJECT = "useObjectFilter" ;
	
	//////////////////////////////////////////////////////////////////////
	//
	// Fields
	// 
	//
	//////////////////////////////////////////////////////////////////////
	
	/**
	 * The real connector we're delegating through.
	 */
	private Connector _connector;

	// This is the connector we are going to get data from
	private Connector _redirectedConnector;


	//////////////////////////////////////////////////////////////////////
	//
	// Constructor
	//
	//////////////////////////////////////////////////////////////////////

	public ConnectorProxy(Connector c) {
		// The base services are built from the wrapped connector's application attributes, so that
		// connector must already carry an application.
		super(c.getApplication().getAttributes());
		_connector = c;
		// stash this away as well.
		setConnectorServices(c.getConnectorServices());
        // The logging context starts as the connector's own application; mapNamesIn later switches
        // it to the target application when one is set.
        LoggerUtil.setApplication(c.getApplication().getName());
        LoggerUtil.setAppType(c.getApplication().getType());
	}

	/**
	 * The target application and instance are set on the wrapped connector, not on the proxy. The
	 * redirected connector may be null; type, feature and schema queries and rule contexts then
	 * use the wrapped connector.
	 */
	public void setTarget(Application app, String instance, Connector conn) {
		_connector.setTargetApplication(app);
		_connector.setTargetInstance(instance);
		_redirectedConnector = conn;
	}
	
	/**
	 * Proxying is decided only by the wrapped connector's target application. Clearing that target
	 * turns proxying off even if a redirected connector is still set.
	 */
	private boolean isProxying() {
		return _connector.getTargetApplication() != null;
	}
	
	// Just return the connector we should run rules and basically any thing
	// that is considered "non-provisioning" type of activity through.
	// Provisioning based calls will be sent through the mux connector.
	private Connector getSourceConnector() {
		// Only the redirected connector is used here; provisioning, authentication, getObject and
		// iteration always go to the wrapped connector.
		return _redirectedConnector != null ? _redirectedConnector : _connector;
	}
	
	// Get's the "expected" application object which matches the connector
	// that we are using.
	private Application getSourceApplication() {
		// This falls back to the connector's own application when no target is set, so rule
		// lookups and schema filters follow the target application while proxying.
		Application app = _connector.getTargetApplication();
		if (app == null) {
			app = _connector.getApplication();
		}
		return app;
	}

	/**
	 * Return the real connector operating underneath the proxy. It is
	 * somewhat dangerous to call it because you might go directly to the
	 * connector and get around any rules or filtering that the proxy might
	 * have been applying.
	 */
	public Connector getInternalConnector() {
		return _connector;
	}


	//////////////////////////////////////////////////////////////////////
	//
	// Connector interface implementation that simply delegates 
	//
	//////////////////////////////////////////////////////////////////////

	@Override
    public Application getApplication() {
        return _connector.getApplication();
    }

	/**
	 * This setter does nothing but log, because the application is fixed by the wrapped connector.
	 */
	@Override
    public void setApplication(Application app) {
		log.error("Can't change application after construction");
	}

	@Override
	public String getInstance() {
		return _connector.getInstance();
	}

	/**
	 * Likewise, the instance can't be changed through the proxy.
	 */
	@Override
	public void setInstance(String instance) {
		log.error("Can't change instance after construction");
	}

	@Override
	public void setTargetApplication(Application app) {
		_connector.setTargetApplication(app);
	}

	@Override
	public Application getTargetApplication() {
		return _connector.getTargetApplication();
	}
	
	@Override
	public void setTargetInstance(String inst) {
		_connector.setTargetInstance(inst);
	}

	@Override
	public String getTargetInstance() {
		return _connector.getTargetInstance();
	}
	
	@Override
	public void setSystemIdentity(String id) {
		_connector.setSystemIdentity(id);
	}

	@Override
	public String getSystemIdentity() {
		return _connector.getSystemIdentity();
	}

	@Override
	public Map<String,Object> getDependencyData() throws ConnectorException{
		return _connector.getDependencyData();
	}

	@Override
    public String getConnectorType() {
		Connector c = getSourceConnector();
		return c.getConnectorType();
	}
	
	@Override
	public List<Application.Feature> getSupportedFeatures() {
		Connector c = getSourceConnector();
		return c.getSupportedFeatures();
	}

	@Override
	public List<AttributeDefinition> getDefaultAttributes() {
		Connector c = getSourceConnector();
		// The logging context data is cleared before delegating; of the delegating accessors, only
		// this one does that.
		LoggerUtil.clearMDCData();
		return c.getDefaultAttributes();
	}
	
	@Override
	public List<Schema> getDefaultSchemas() {
		Connector c = getSourceConnector();
		return c.getDefaultSchemas();
	}

    @Override
    public void testConfiguration() throws ConnectorException {
    	// The application configuration is saved even when the test throws. A failure while saving
    	// is logged and not rethrown, so it can't replace the test's own exception.
    	try {
    		LoggerUtil.setOperation(LoggerUtil.opTestConfiguration);
        	_connector.testConfiguration();
    	} finally { // save the application state
            try {
        		updatingApplicationConfiguration();
            } catch(GeneralException ge){
            	log.error("Exception in finally " +ge.getMessage(), ge);
            }
        }
    }


	@Override
    public Map doHealthCheck(Map<String,Object> ops) 
	  throws ConnectorException, UnsupportedOperationException {
		return _connector.doHealthCheck(ops);
	}

	//////////////////////////////////////////////////////////////////////
	//
	// Provisioning
	//
	//////////////////////////////////////////////////////////////////////

    @Override
    public boolean supportsPartitionedDeltaAggregation() {
    	return getInternalConnector().supportsPartitionedDeltaAggregation();
    }

    @Override
	public ResourceObject authenticate(String username, String password)
			throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {

        LoggerUtil.setNativeIdentity(username);
        LoggerUtil.setOperation(LoggerUtil.opAuthenticate);
		ResourceObject obj =  _connector.authenticate(username, password);
		// The customization rule runs before the names are mapped, so the rule sees the
		// connector's internal attribute names.
		obj = this.prepareForReturn(obj);
		return obj;
	}
	
	@Override
	public ResourceObject authenticate(String accountId, Map<String,Object> ops)
		throws ConnectorException, ObjectNotFoundException, AuthenticationFailedException, ExpiredPasswordException {

        LoggerUtil.setNativeIdentity(accountId);
        LoggerUtil.setOperation(LoggerUtil.opAuthenticate);
		ResourceObject obj =  _connector.authenticate(accountId, ops);
		obj = this.prepareForReturn(obj);
		return obj;
	}

	private ResourceObject prepareForReturn(ResourceObject obj) throws ConnectorException {
		if (obj != null) {
	    	
	 	    // check for the customization rule
	 	    Application app = getSourceApplication();
	 	    // This is the application-wide customization rule, not the per-type rule used during
	 	    // iteration. Each call gets a fresh rule state.
	 	    Rule rule = app.getCustomizationRule();
	 	    if (rule != null) {
	 	        obj = this.runCustomizationRule(rule, obj, null);
	 	    }
	 	    
	 	    // If the rule returned null, the mapping step skips it and the caller receives null.
	 	    mapNamesOut(obj);
	 	    
	     }
	    return obj;
	}
	
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String, Object> options)
		throws ConnectorException {

		try {
		    LoggerUtil.setNativeIdentity(identity);
		    LoggerUtil.setOperation(LoggerUtil.opGetObject);
		    LoggerUtil.setObjectType(objectType);
		    // The feature is checked on the connector's own application, not on the target. The
		    // finally block still saves the configuration when this throws.
		    boolean supported = _connector.getApplication().supportsFeature(Application.Feature.NO_RANDOM_ACCESS);
		    if (supported) { 
	                throw new UnsupportedOperationException("Connector does not support getObject() - can possibly be enabled by removing the NO_RANDOM_ACCESS feature from the application.");
		    }
		    
	        ResourceObject object = _connector.getObject(objectType, identity, options);
	        object = prepareForReturn(object);
	        return object;
		} finally {
			try {
		        updatingApplicationConfiguration();
			} catch(GeneralException ge){
				log.error("Exception in finally " +ge.getMessage(), ge);
			}

		}
	}

    @Override
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
    		throws ConnectorException {
        
        LoggerUtil.setOperation(LoggerUtil.opIterateWithPartition);
        String objectType = partition.getObjectType();
        // A partition with no object type is iterated as accounts.
        if ( objectType == null) objectType = "account";
        LoggerUtil.setObjectType(objectType);
        return iterateInternal(objectType, null, null, partition);
    }

	@Override
	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
						                                    Filter filter,
						                                    Map<String,Object> options)
			throws ConnectorException {

        LoggerUtil.setOperation(LoggerUtil.opIterateObjects);
        LoggerUtil.setObjectType(objectType);
	    return iterateInternal(objectType, filter, options, null);
	}

	private CloseableIterator<ResourceObject> iterateInternal(String objectType,
						                                      Filter filter,
								                              Map<String,Object> options,
								                              Partition partition)
			throws ConnectorException {
		CloseableIterator<ResourceObject> iterator = null;

        if (partition != null) {
        	// A partition path ignores filter and options; the customization rule and schema
        	// filter below still apply to it.
        	iterator = _connector.iterateObjects(partition);
        } else {

        	
        	if (filter == null) {
        	    iterator = _connector.iterateObjects(objectType, filter, options);
        	} else if (this._connector.getApplication().supportsFeature(Application.Feature.SEARCH)) {
        		iterator = _connector.iterateObjects(objectType, filter, options);
        	} else {
        		
        		// We have a filter and the application does not support the search feature
        		// if the options has allowBruteForceSearch set to true then we will return
        		// an iterator that filters each object coming back from the iterator
        		//
        	    if (null == options || !Util.otob(options.get("allowBruteForceSearch"))) {

        	        throw new UnsupportedOperationException("Connector does not support searching and OP_ALLOW_BRUTE_FORCE_SEARCH is not true.");
        	    }
        		
        		// In brute-force mode the connector returns everything unfiltered, and the
        		// caller's filter is matched in memory against the raw connector attributes,
        		// before any customization or name mapping.
        		CloseableIterator<ResourceObject> it = _connector.iterateObjects(objectType, null, options);
                iterator = new FilteringIterator(it, filter);
        	}
        }

        Application app = getSourceApplication();
        // The customization rule is looked up per object type, and the schema filter below is
        // applied after that rule and the name mapping have run.
        Rule customizationRule = app.getCustomizationRule(objectType);
        Filter otFilter = this.getFilter(objectType);
		
		return new CustomizingIterator(iterator, customizationRule, otFilter);
	}

	
    @Override
    public List<Partition> getIteratorPartitions(String objectType,
						                         int suggestedPartitionCount,
						                         Filter filter,
						                         Map<String,Object> ops)
    	    throws ConnectorException {
        return _connector.getIteratorPartitions( objectType, 
        		
                                                 suggestedPartitionCount,
                                                 filter,
                                                 ops);
    }
	
	private Filter getFilter(String objectType) throws ConnectorException {
		Filter filter = null;
		
		Application app = getSourceApplication();
		Schema schema = app.getSchema(objectType);
		
		// check the filtering tab for usage and don't bother calculating
		// the filter string if filtering on the object is turned off.
		if ( DELIMITED_FILE_CONNECTOR_CLASS_NAME.equals(app.getConnector()) ) {
		     // The schema config value must be a String, or this cast fails.
		     String useFilter = (String) getSchemaConfig(schema, CONFIG_USE_FILTER_ON_RESOURCE_OBJECT );
		     if ( !Boolean.parseBoolean(useFilter) ) {
		    	 return null;
		     }
		}
		
		String filterString = (String) getSchemaConfig(schema, "filterString" );
		// A filterString that Util.getString reduces to null leaves objects unfiltered.
		if ( Util.getString(filterString) != null ) { 
			filter =  Filter.compile(filterString);
		}
		
		return filter;
	}
	/**
	 * Iterator that runs the customization rule and name mapping on each
	 * object and skips objects that match the schema's filter.
	 */
	private class CustomizingIterator implements CloseableIterator<ResourceObject> {

		Rule _rule;
		Filter _filter;
		ResourceObjectMatcher _matcher;
		ResourceObject _peeked;
		Map<String,Object> _state;
        private CloseableIterator<ResourceObject> _it;
        private int _processed;
	    private Date _blockStart;

        public CustomizingIterator(CloseableIterator<ResourceObject> it,
        		                   Rule customizationRule, Filter filter) {

            _it = it;
            _filter = filter;
        	_rule = customizationRule;
        	_filter = filter;
        	_processed = 0;

            // Set up a filter matcher if we are given a filter.
            if ( _filter != null )	_matcher =  new ResourceObjectMatcher(_filter); 
        	else _matcher = null;
    
            _peeked = null;
            _blockStart = new Date();
            _state = new HashMap<String,Object>();
        }

        protected ResourceObject peek() {
            try {
                // This pulls source objects until one is kept or the source runs dry, so one
                // hasNext call can consume and customize several objects. The cached _peeked makes
                // repeated hasNext calls return the same object.
                while (null == _peeked && _it.hasNext()) {
                    ResourceObject current = _it.next();
                    current = runCustomizationRule(_rule, current, _state);
                    mapNamesOut(current);

                    // Without a filter, an object the rule turned into null leaves _peeked null
                    // and is skipped.
                    if (_matcher != null)     {
                    	// Objects that match the schema filter are dropped, and only non-matching
                    	// objects are returned. This is the opposite of FilteringIterator.
                    	if (! this.matches(current, _filter) ) {
                    		_peeked = current;
                    	} else {
                    		if(log.isDebugEnabled()) {
                    			log.debug("Filtering object ["+current.getIdentity()+"] applied filter [" + _filter.toString() +"]");
                    		}
                    	}
                    } else {
                    	_peeked = current;
                    }
                }
            } catch (ConnectorException e) {
                // Iterator methods can't throw checked exceptions, so the rule or matcher error is
                // wrapped.
                throw new RuntimeException(e);
            }
            return _peeked;
        }

        @Override
        public boolean hasNext() {
            return null != peek();
        }

        @Override
        public ResourceObject next() {
            ResourceObject next = peek();
            // _peeked is cleared before the end check, so the next call pulls a fresh object.
            _peeked = null;
            if (null == next)
                throw new NoSuchElementException("No more matching elements");
            printProgress();
            return next;
        }

        private boolean matches(ResourceObject ro, Filter filter) throws ConnectorException {
         	try {
         		return _matcher.matches(ro);
         	} catch (GeneralException e) {
         		throw new ConnectorException (e);
         	}
        }

        protected void printProgress() {
            if (log.isInfoEnabled()) {
                try {
                    // The counter only advances while info logging is on. One line is logged per
                    // 1000 objects (at 1000, 2000, and so on), and the timer restarts each time,
                    // so each line shows the time for the last 1000.
                    if (0 == ++_processed % 1000) {
                    	log.info("["+_connector.getClass().getName() + "] Processed [" + _processed + "] in " + Util.computeDifference(_blockStart, new Date()));
                        _blockStart = new Date();
                    }
                } catch (GeneralException e) {
                    log.error(e.getMessage(), e);
                }
            }
        }

		@Override
		public void close() {
			// Nulling the source makes a second close a no-op.
			if ( _it != null ) {
				_it.close();
				_it = null;
			}
			_peeked = null;
        }
	}
	
    /**
     * Keeps only objects whose attribute map matches the filter; it is used for brute-force
     * searches on applications without the SEARCH feature.
     */
    private static class FilteringIterator implements CloseableIterator<ResourceObject> {

        private CloseableIterator<ResourceObject> it;
        private Filter filter;
        private ResourceObject peeked;

        public FilteringIterator(CloseableIterator<ResourceObject> it, Filter filter) {
            this.it = it;
            this.filter = filter;
        }

        @Override
        public void close() {
            it.close();
            peeked = null;
        }

        @Override
        public boolean hasNext() {
            return null != peek();
        }

        @Override
        public ResourceObject next() {
            ResourceObject next = peek();
            peeked = null;
            if (null == next)
                throw new NoSuchElementException("No more matching elements");
            return next;
        }

        protected ResourceObject peek() {
            try {
                while (null == peeked && it.hasNext()) {
                    ResourceObject current = it.next();
                    if (this.matches(current, filter)) {
                        peeked = current;
                    }
                }
            } catch (ConnectorException e) {
                throw new RuntimeException(e);
            }
            return peeked;
        }

        private boolean matches(ResourceObject ro, Filter filter) throws ConnectorException {

            try {
                // A new matcher is compiled for every object.
                MapMatcher matcher = new MapMatcher(filter);
                return matcher.matches(ro.getAttributes());

            } catch (GeneralException e) {
                throw new ConnectorException (e);
            }
        }
    }

    @Override
    public Schema discoverSchema(String objectType, Map<String, Object> ops)
    	    throws ConnectorException {

    	// The configuration is saved only after a successful discovery; if discovery throws,
    	// nothing is saved. A save failure is logged, and the schema is still returned.
    	Schema schema = _connector.discoverSchema(objectType, ops);
    	
        try {
    	    updatingApplicationConfiguration();
        } catch (GeneralException ge){
        	log.error("Exception updating application config in discoverschema " + ge.getMessage(), ge);
        }
    	
    	return schema;
    }

	@Override
	public Map<String, Object> discoverApplicationAttributes(Map<String, Object> ops )
		throws ConnectorException {
		return _connector.discoverApplicationAttributes(ops);
	}

	@Override
	public Application getProxiedApplication(String name, Map<String, Object> options)
			throws ConnectorException {
		Application fromRule = tryProxyAppFromRule(name, options);
		// A non-null rule result wins; the connector is asked only when no rule is named or the
		// rule returns null.
		return null != fromRule ? fromRule : _connector.getProxiedApplication(name, options);
	}

	/**
	 * Generate sub application from rule.
	 *
	 */
	private Application tryProxyAppFromRule(String generatedAppName, Map<String, Object> options) throws ConnectorException {
		// The proxyGeneratorRule attribute must be a String rule name, and the rule must return an
		// Application, or a ClassCastException follows.
		String ruleName = String.class.cast(getSourceApplication().getAttributeValue("proxyGeneratorRule"));
		if (ruleName == null) {
			return null;
		}
		try{
			return (Application) Application.class.cast(runRule(ruleName, buildProxyAppRuleContext(generatedAppName, options)));
		}
		catch (GeneralException ex) {
			throw new ConnectorException(ex);
		}
	}

	/**
	 * Rule scripts read these four keys by name.
	 */
	private Map<String,Object> buildProxyAppRuleContext(String generatedAppName, Map<String,Object> options) {


		Map<String,Object> context = new HashMap<String,Object>();

		if ((isProxying()) && (_redirectedConnector == null)) {
			log.info("Calling proxy application build rule without target Connector");
		}

		context.put("connector", this.getSourceConnector());
		context.put("sourceApplication", getSourceApplication());
		context.put("generatedAppName", generatedAppName);
		context.put("options", options);

		return context;

	}

	////////// provisioning methods //////////////////////////////////////////

	@Override
    public ProvisioningResult checkStatus(String requestID)
    	throws ConnectorException, GeneralException {
           return _connector.checkStatus(requestID);
    }

	//////////////////////////////////////////////////////////////////////
	//
	// Provisioning Triggers
	//
	//////////////////////////////////////////////////////////////////////

    /**
     * Map the plan names in, run the before and after provisioning rules
     * around the connector call and map the names back out.
     */
    @Override
    public ProvisioningResult provision(ProvisioningPlan plan)
                      throws ConnectorException , GeneralException {

        ProvisioningResult result = null;

        // translate application names into what the connector
        // expects
        this.mapNamesIn(plan);
        try {
                Application app = this.getSourceApplication();
                boolean isProxying = isProxying();

                // The location attributes are read from the source application. See
                // isRuleRequiredToExecute for which values run where.
                if (isRuleRequiredToExecute(app.getStringAttributeValue("beforeProvisionRuleLocation"), isProxying)) {

                	// Rules run for every application named in the plan, not just this one. A
                	// missing rule throws here, before the connector is called.
                	runBeforeProvisioningRule(plan);
                }
                // The connector's local application configuration is saved after each step, and
                // once more in the finally block.
                updatingApplicationConfiguration();


                if (null != plan) {
                    LoggerUtil.setNativeIdentity(plan.getNativeIdentity());
                }
                result = _connector.provision(plan); // call through to connector
                updatingApplicationConfiguration();
				if (isRuleRequiredToExecute(app.getStringAttributeValue("afterProvisionRuleLocation"), isProxying)) {

				  runAfterProvisioningRule(plan, result);
				}

				updatingApplicationConfiguration();
				// The flag defaults to true; with no system configuration, the result
				// customization is skipped.
				Configuration systemConfig = BranoBexFactory.getCurrentContext().getConfiguration();

				if ((systemConfig != null) &&
				    (systemConfig.getBoolean("applyCustomRuleAfterAttributeSync", true))) {

					// This runs before the names are mapped back out, so the customization rule
					// sees internal names in the result objects.
					runCustomizationRuleOnResult(result, plan);
				}
				if (( null != result ) && (log.isDebugEnabled()))
                    log.debug("result after method exit" + result.toMap()) ;
        } finally {
                updatingApplicationConfiguration();
                mapNamesOut(plan);
        }
        return result;
    }

	/**
	 * The customization rule is applied at every level where a result can carry an object: the
	 * returned result, the plan's result, each request's result, and its attribute and permission
	 * request results.
	 */
	private void runCustomizationRuleOnResult(ProvisioningResult result, ProvisioningPlan plan) throws GeneralException, ConnectorException {
		
		// objects at the topmost plan above the attribute and permission request
		runCustomizationRuleOnResult(result);
		
		if (null != plan) {
			runCustomizationRuleOnResult(plan.getResult());
			for (AbstractRequest req : Util.iterate(plan.getAllRequests())) {
				
				// objects at the request level, which are now children of each request
				runCustomizationRuleOnResult(req.getResult());
				
				// and even deeper objects at the attribute requests that are children of each request
				for (AttributeRequest attrReq : Util.iterate(req.getAttributeRequests())) {
                    runCustomizationRuleOnResult(attrReq.getResult());
				}
				// and even deeper objects at the permission requests that are children of each request
				for (PermissionRequest permReq : Util.iterate(req.getPermissionRequests())) {
                    runCustomizationRuleOnResult(permReq.getResult());
				}
			}
		}
	}
		
	private void runCustomizationRuleOnResult(ProvisioningResult result) throws ConnectorException, GeneralException {
		if (result != null) {
			if (log.isDebugEnabled()) {
			    log.debug("ProvisioningResult before customization rule (if there is one) : " + result.toMap());
			}
			ResourceObject ro = result.getObject();

			if (ro != null) {
		        Application app = getSourceApplication();
		        if (app != null) {
					// The application-wide rule is used here, whatever the object's type.
					Rule rule = app.getCustomizationRule();
					if (rule != null) {
						if (log.isDebugEnabled()) {
							log.debug("ResourceObject from ProvisioningResult before customization rule:  " + ro.toXml());
						}
						ro = runCustomizationRule(rule, ro, null);
						if (ro != null) {
							if (log.isDebugEnabled()) {
								log.debug("ResourceObject from ProvisioningResult after customization rule:  " + ro.toXml());
							}
						} else {
							log.debug("ResourceObject from ProvisioningResult after customization rule:  null");
						}
						// The result object is replaced even when the rule returned null, so a
						// rule can remove the object from the result.
						result.setObject(ro);
					    if (log.isDebugEnabled()) {
					        log.debug("ProvisioningResult after customization rule: " + result.toMap());
					    }
					} else {
					    if (log.isDebugEnabled()) {
					        log.debug("No customization rule defined for application - " + app.getName());
					    }
					}
		        } else {
		            log.debug("No application found for connector.");
		        }
			}
		}
	}

	private ResourceObject runCustomizationRule(Rule rule, ResourceObject object, Map<String,Object> state)
		throws ConnectorException {
		
	    ResourceObject customizedObject = object;
	    
	    // early out if there is no rule
	    if (rule == null) return object;
	    
	    Application app = getSourceApplication();
	    boolean isProxying = isProxying();
	    // When the location option excludes this side, the object is returned unchanged.
	    if (rule != null && isRuleRequiredToExecute(app.getStringAttributeValue("customizationRuleLocation"), isProxying)) {
	    	if (isProxying) {
	    		if ( _redirectedConnector == null ) {
	    			log.warn("Calling customization rule on proxied application without original connector");
	    		}
	    	}
	    	try {
	    		HashMap<String,Object> context = new HashMap<String,Object>();
	    		context.put("connector", this.getSourceConnector());
	    		context.put("application", this.getSourceApplication());
	    		context.put("object", object);
	    		// A null state gets a fresh map, so state persists only within one
	    		// CustomizingIterator.
	    		if (state == null) {
	    			state = new HashMap<String,Object>();
	    		}
                context.put("state", state);
                // The rule's return value replaces the object and must be a ResourceObject or
                // null.
                customizedObject = (ResourceObject) runRule(rule, context);
	    	} catch (GeneralException e ) {
	    		throw new ConnectorException(e);
	    	}
        }
	    return customizedObject;
	}

    // Decides from the rule location option ("both", "local" or "proxy")
    // whether a rule runs here; no option means local only.
    private boolean isRuleRequiredToExecute(String option, boolean isProxying) {
    	
    	// Example: "both" always runs; a null option or "local" runs only when not proxying;
    	// "proxy" runs only when proxying. Any other value never runs.
    	if (("both".equals(option)) ||
    		((!isProxying) && ((option == null) || "local".equals(option))) ||
    		(isProxying && "proxy".equals(option)))  return true;
    	return false;
    }

	
	/**
	 * Save the configuration of the local application of the connector.
	 */
	private void updatingApplicationConfiguration() throws GeneralException {
	
		// This is the wrapped connector's local application, not the target application.
		Application connApp = ObjectUtil.getLocalApplication(_connector);
		BranoBexContext spContext = BranoBexFactory.getCurrentContext();
		ObjectUtil.updateApplicationConfig(spContext, connApp);
	}

    //////////////////////////////////////////////////////////////////////
    //
    // Incoming Provisioning Cleanup
    //
    //////////////////////////////////////////////////////////////////////

	// Translate application and attribute names of the plan into
	// what the connector expects.
	private void mapNamesIn(ProvisioningPlan plan) throws GeneralException {

        log.info("Mapping names for incomming provisioning plan");

        Application app = this.getSourceApplication();
        if (null != app) {
            LoggerUtil.setApplication(app.getName());
            LoggerUtil.setAppType(app.getType());
        }
        LoggerUtil.setNativeIdentity(plan.getNativeIdentity());
        
        List<AccountRequest> accounts = plan.getAccountRequests();
		if (accounts != null) {
	        // Account requests may be renamed through the provisioning config. Object requests get
	        // a null config, so only their attribute names are mapped.
	        ProvisioningConfig pconfig = app.getProvisioningConfig();
			for (AccountRequest account : accounts) {
                if (account == null) continue;
                mapRequestIn(app, pconfig, account);
            }
        }
	    List<ProvisioningPlan.ObjectRequest> objReqs = plan.getObjectRequests();
	    if (objReqs != null) { 
            for (ObjectRequest req : objReqs) {
    			if (req == null) continue;            
                mapRequestIn(app, null, req);
            }
	    }

	}

	private void mapRequestIn(Application sourceApp, ProvisioningConfig pconfig, 
	        AbstractRequest req) throws GeneralException {
	    
		if (req != null) {

		    String targetapp = req.getApplication();
            String type = req.getType();
			// Requests without a type default to "account" for account requests and "group" for
			// all others.
			if (type == null) {
				if (req instanceof AccountRequest) { 
					type = "account";
				} else {
					type = "group";
				}
			}
			
			// Find the schema that describes this object
			Schema schema = getSchema(sourceApp, targetapp, type);
			
			// Find a proper managed resource that describes this application 
            ManagedResource resource = null;
            if ( pconfig != null) {
                resource = getManagedResource(pconfig, targetapp);
    			mapApplicationInfo(req, resource);
			}

            // now do a fixup on the target attributes 
            List<AttributeRequest> atts = req.getAttributeRequests();
            mapAttributeRequests(atts, schema, resource);
		}        
	}

	private Application getResourceObjectApplication(ResourceObject obj) {
		// An explicit target application always wins over attributes on the object.
		Application app = _connector.getTargetApplication();
		if (app == null) { 
    		if ( obj != null ) {
    			// check the attributes for valid attributes we send back to 
    			// the system for muliplexing purposes
    			String multiplexApp = obj.getString("IIQSourceApplication");
    			if ( multiplexApp == null ) {
    				multiplexApp = obj.getString("CIQSourceApplication");
    			}
    			
    			if ( multiplexApp != null ) {
    				try {
						app = (Application) BranoBexFactory.getCurrentContext().getObject(Application.class, multiplexApp);
						if(app == null) {
							app = _connector.getProxiedApplication(multiplexApp, new HashMap<String, Object>());
						}
					} catch (Exception e) {
						if ( log.isDebugEnabled() ) {
							log.debug(new ConnectorException("Problem resolving the multi-plex/source application. Using name="+multiplexApp+"." + e));
						}
					} 
    			}
    		}
    		
    		if (app == null) {
    			app = _connector.getApplication();
    		}
    	} 
    	return app;
	}
	
	private Schema getSchema(Application app, String targetApp, String objectType) throws GeneralException  {

		Schema schema = null;
		if ( app == null ) return null;
		
		// A target application other than the source is used only if it loads and has a proxy;
		// otherwise there is no schema and the attributes go unmapped.
		if ( Util.nullSafeEq(app.getName(), targetApp) ) {
			if ( objectType == null ) {
				schema = app.getAccountSchema();
			} else {
				schema = app.getSchema(objectType);
			}
		} else {
		    // Load the whole application so we have all the proxies in it
			BranoBexContext context = BranoBexFactory.getCurrentContext();
			Application proxiedApp = (Application) context.getObject(Application.class, targetApp);
			
			if ( proxiedApp != null && proxiedApp.getProxy() != null ) {
				if ( objectType == null ) {
					schema = proxiedApp.getAccountSchema();
				} else {
					schema = proxiedApp.getSchema(objectType);
				}
			}
		}
		return schema;
	}
	
	private ManagedResource getManagedResource(ProvisioningConfig pconfig, String targetApp) {

		ManagedResource resource = null;
		if ( pconfig != null ) {
			// An exact match on the target name comes first. The fallback applies only when there
			// is exactly one resource and it is bound to no application; two unbound resources
			// give null.
			resource = pconfig.getManagedResource(targetApp);
			if ( resource == null ) {
				List<ManagedResource> resources = pconfig.getManagedResources();
				if ( resources != null && resources.size() == 1 ) {
					ManagedResource res = resources.get(0);
					if ( res.getApplication() == null ) {
						resource = res;
					}
				}
			}
		}		
		return resource;
	}
	
    private void mapApplicationInfo(AbstractRequest req, ManagedResource resource) throws GeneralException {
        if ( resource != null ) {
            if ( resource.getName() != null ) {
            	if (log.isInfoEnabled()) {
            		log.info("Changing application name from " + req.getApplication() + " to " + resource.getName());
            	}
				// The original name is kept so that mapRequestOut can restore it.
				req.setUnmappedApplication(req.getApplication());
            	req.setApplication(resource.getName());
            }
        }
    }   		

	private void mapAttributeRequests(List<AttributeRequest> atts, Schema schema, ManagedResource resource) throws GeneralException {
		if (atts != null) {
			for (AttributeRequest req : atts) {

				String localName = req.getName();
				boolean mapped = false;
				
				// First try and map the attributes using the schema
				if ( schema != null ) {
					// Schema internal names take precedence; a resource attribute is tried only
					// when the schema mapped nothing. Both lookups use the plan's local name.
					AttributeDefinition def = schema.getAttributeDefinition(localName);
					if ( def != null ) {
						String internal = def.getInternalName();
						if (internal != null) {
							if (log.isInfoEnabled())
								log.info("Changing attribute " + localName + " to " + internal);
						
							// The local name is saved for mapRequestOut to restore.
							req.setUnmappedName(req.getName());
							req.setName(internal);
							mapped = true;
						}
					}
				}

				// Now for any attributes that were not mapped attempt 
				// to use the resource
				
				if ( ! mapped && resource != null ) {
					ManagedResource.ResourceAttribute ratt = resource.getResourceAttribute(localName);
					if ( ratt != null ) {
						String internal = ratt.getName();
						if (internal != null) {
							if (log.isInfoEnabled())
								log.info("Changing attribute " + localName + " to " + internal);

							req.setUnmappedName(req.getName());
							req.setName(internal);
						}
					}
				}
			}
		}
	}	

	/**
	 * This is the reverse of mapRequestIn: internal names become local names, and the object is
	 * changed in place.
	 */
	private void mapNamesOut(ResourceObject obj) throws ConnectorException {

        if (obj == null) {
            	log.info("Mapping names for null object, returning...");
           	return;
        }
		
        if (log.isInfoEnabled()) {
		    log.info("Mapping names for account " + obj.getIdentity());
        }
        
        // The object's own source-application attributes can pick a different schema when no
        // target is set.
        Application app = this.getResourceObjectApplication(obj);

        // Ok now figure out which map to look at
        String type = obj.getObjectType();
        if (type == null) {
        	type = "account";
        }

        Attributes<String,Object> objatts = obj.getAttributes();
        if (objatts != null) {

        	// look up the schema first
        	Schema schema = app.getSchema(type);
        	if ( schema != null ) {
        		List<AttributeDefinition> atts = schema.getAttributes();
        		if ( atts != null ) {
        			for (AttributeDefinition att : atts) {

        				String local = att.getName();
        				String internal = att.getInternalName();
        				// containsKey keeps absent attributes from being added with a null value.
        				// When the internal and local names are equal, the remove and put leave
        				// the value unchanged.
        				if ((internal != null) && (objatts.containsKey(internal))) {
        					if ( log.isInfoEnabled()) {
        						log.info("Changing attribute " + internal + " to " + local);
        					}

        					Object value = objatts.get(internal);
        					objatts.remove(internal);
        					objatts.put(local, value);
        				}
        			}
        		}
        	}

        	//
        	// in some cases for older non-schema based configurations we may
        	// have used resource mappings so we have to map those also
        	//
        	if (type.equals("account")) {
        		ProvisioningConfig config = app.getProvisioningConfig();
        		if ( config != null ) {
        			ManagedResource mr = config.getManagedResource(app.getName());
        			if ( mr == null ) { 

        				List<ManagedResource> resources = config.getManagedResources();

        				// fall back to a single managed resource that is not
        				// bound to an application
        				if ( resources != null && resources.size() == 1 ) {
        					mr = resources.get(0);
        					if (mr.getApplication() != null) mr = null;
        				}
        			}

        			if ( mr != null ) {
        				List<ResourceAttribute> atts = mr.getResourceAttributes();
        				if ( atts != null ) {
        					for (ResourceAttribute att : atts) {

        						String local = att.getLocalName();
        						String internal = att.getName();
        						if ((local != null) && (internal != null) &&
        								(objatts.containsKey(internal))) {

        							if ( log.isDebugEnabled() ) {
        								log.info("Changing attribute " + internal + " to " + local);
        							}
        							Object value = obj.get(internal);
        							obj.remove(internal);
        							obj.put(local, value);
        						}
        					}
        				}
        			}

        		}
        	}
        }
	}

	private void mapNamesOut(ProvisioningPlan plan) throws ConnectorException {

        log.info("Unmapping names for returned provisioning plan");

		List<AccountRequest> accounts = plan.getAccountRequests();
		if (accounts != null) {
			for (AccountRequest account : accounts) {
                if (account == null) continue;
                this.mapRequestOut(account);	
            }
        }
	    List<ProvisioningPlan.ObjectRequest> objReqs = plan.getObjectRequests();
	    if (objReqs != null) { 
            for (ObjectRequest req : objReqs) {
    			if (req == null) continue;            
                this.mapRequestOut(req);
            }
	    }

	}

	/**
	 * This restores the names recorded by mapNamesIn. Clearing the unmapped fields makes a second
	 * pass leave the names alone; requests that were never renamed are untouched.
	 */
	private void mapRequestOut(AbstractRequest req) throws ConnectorException {

		// Ok lets put the application name back in case anyone cares

		String orig = req.getUnmappedApplication();
		if (orig != null) {
			req.setApplication(orig);
			req.setUnmappedApplication(null);
		}

		// Ok now its time to walk down the attribute list and structure and look
		// for things we may have changed and put them back

		List<AttributeRequest> atts = req.getAttributeRequests();
		if (atts != null) {
			for (AttributeRequest att : atts) {
				orig = att.getUnmappedName();
				if (orig != null) {
					att.setName(orig);
					att.setUnmappedName(null);
				}
			}
		}

		// OK and we may have some objects that need to be fixed
		ProvisioningResult result = req.getResult();
		if (result != null) {
			ResourceObject obj = result.getObject();
			if (obj != null) {
				// Result objects are also mapped from internal to local names.
				mapNamesOut(obj);
			}
		}	
	}

    //////////////////////////////////////////////////////////////////////
    //
    // Provisioning Triggers
    //
    //////////////////////////////////////////////////////////////////////

    /**  
     * Method to run a provisioning rule (before or after).
     * Any application in the given plan with the supplied rule
     * specified is run.
     *
     * @param   before  true to run the before rule, false for the after rule
     * @param   plan    the provisioning plan to pass to rule
     * @param   result  the provisioning result after application
     * @throws  GeneralException if named rule does not exist
     */
    private static void runProvisioningRule(boolean before, ProvisioningPlan plan, ProvisioningResult result) 
    	throws GeneralException {

    	// should help eliminate duplicates
    	// one would hate to run a rule twice if for some reason you
    	// had 2 operations pointing at the same application
    	Set<String> appNames = new HashSet<String>(plan.getApplicationNames());

    	// we'll just run whatever rules we get
    	if ( appNames != null )	{
    		// One context map is shared across applications; the "application" entry is
    		// overwritten for each one.
    		HashMap<String, Object> ruleContext = new HashMap<String, Object>();
    		ruleContext.put("plan", plan);
    		if ( result != null ) {
    			ruleContext.put("result", result);
    		}
    		
    		BranoBexContext ctx = BranoBexFactory.getCurrentContext();
    		for ( String appName : appNames ) {

    			Application app = (Application) ctx.getObjectByName(Application.class, appName);
    			if ( app == null ) continue;

    			String ruleName = app.getBeforeProvisioningRule();
    			// The before rule is used for true and the after rule for false.
    			if ( !before ) ruleName = app.getAfterProvisioningRule();

    			if ( ruleName != null ) {
    				Rule r = (Rule) ctx.getObject(Rule.class, ruleName);
    				if ( r != null ) {
    					ruleContext.put("application", app);
    					ctx.runRule(r, ruleContext);
    				} else {
    					String str = ( before ) ? "before" : "after";
    					// A named rule that can't be loaded aborts the whole call with this
    					// exception.
    					throw new GeneralException("Rule named '" + ruleName + "' " +
    							"specified as the " + str + " provisioning script for " +
    							appName + " could not be found.");
    				}
    			}
    		}	    
    	}
	}  

	
    /**  
     * Wrapper method to run the before provisioning rules of the
     * applications in the plan.
     * @param   plan  the provisioning plan to pass to rule
     * @throws GeneralException if named rule does not exist
     */
    public static void runBeforeProvisioningRule(ProvisioningPlan plan)
        throws GeneralException {

        // This is static, so it needs no proxy instance; the result is passed as null.
        runProvisioningRule (true, plan, null);
    }

    /**  
     * Wrapper method to run the after provisioning rules of the
     * applications in the plan.
     * @param   plan  the provisioning plan to pass to rule
     * @param   result  the provisioning result after application
     * @throws GeneralException if named rule does not exist
     */
    public static void runAfterProvisioningRule(ProvisioningPlan plan, ProvisioningResult result)
        throws GeneralException {

        runProvisioningRule (false, plan, result);
    }
    @Override
	public void destroy(Map<String, Object> options) 
		throws ConnectorException {
		// Destroy goes only to the wrapped connector, never to the redirected one.
		getInternalConnector().destroy(options);
	}
}
