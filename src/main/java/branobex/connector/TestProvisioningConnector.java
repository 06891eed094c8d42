package branobex.connector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AbstractRequest;
import branobex.object.ProvisioningPlan.AccountRequest;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.GenericRequest;
import branobex.object.ProvisioningPlan.PermissionRequest;
import branobex.object.ProvisioningResult;
import branobex.object.ResourceObject;
import branobex.tools.CloseableIterator;
import branobex.tools.GeneralException;
import branobex.tools.Util;

/**
 * 
 * The idea behind this connector is it simulates configurable provisioning results
 * and aggregation behavior and also captures all provisioning plans so test
 * case beanshell can make assertions about what was sent.
 * 
 * You could view this as an alternative to a mock object except that you can
 * inspect it from anywhere that has access to the class path, no need to
 * dig into the IIQ protected area to find something to stub out.
 * 
 * Aggregation is supported from the application bu passing the following 
 * application attributes:
 * 
 * iterationObjects - List of ResourceObjects
 * partitions - List of Partition
 * iterationDelay - delay between objects during aggregation
 * iterationError - throw an error before iterating
 * 
 */
public class TestProvisioningConnector extends AbstractConnector {
	
	//////////////////////////////////////////////////////////////////////
	//
	// Constants
	//
	//////////////////////////////////////////////////////////////////////

	public static final String ATT_TRACE = "trace";

    /**
     * Except for ARG_RESULT_OBJECT, these are read through getOption: a value in the plan wins,
     * otherwise the application attribute is used.
     */
    public static final String ARG_ABSTRACT_REQUEST_RESULT_STATUS = "abstractRequestResultStatus";
    public static final String ARG_GENERIC_REQUEST_RESULT_STATUS = "genericRequestResultStatus";
    public static final String ARG_RESULT_STATUS = "resultStatus";
    public static final String ARG_RESULT_REQUEST_ID = "resultRequestId";
    public static final String ARG_RESULT_OBJECT = "resultObject";
    public static final String ARG_SIMULATED_THROW = "simulatedThrow";
    public static final String ARG_SIMULATED_ERROR = "simulatedError";

    public static final String ARG_SIMULATE_DELTA = "simulateDeltaAggregation";
    public static final String ARG_ITERATION_ERROR = "iterationError";
    public static final String ARG_ITERATION_OBJECTS = "iterationObjects";
    public static final String ARG_PARTITIONS = "partitions";
    public static final String ARG_ITERATION_DELAY = "iterationDelay";

    /**
     * Option that if set causes provision() to check that the password
     * attribute request of the first account request has this value.
     */
	public static final String ARG_ASSERT_PASSWORD = "assertPassword";

	// passwords that cause authentication errors
	public static final String PASS_EXPIRED = "expired";
	public static final String PASS_INVALID = "invalid";
	public static final String PASS_NOT_FOUND = "notfound";

    /**
     * Application attribute that if set to true, causes tests to assign account
     * ids to account requests if one is not set.
     */
	public static final String ARG_GENERATE_ACCOUNT_IDS = "generateAccountIds";
	
	//////////////////////////////////////////////////////////////////////
	//
	// Fields
	//
	//////////////////////////////////////////////////////////////////////

    private static Log log = LogFactory.getLog(TestProvisioningConnector.class);

    /**
     * Static list of provisions we've been asked to perform.
     * Tests can look at the list after the provisions have been
     * performed.  It can be reset before each test if necessary.
     */
    static List<ProvisioningPlan> _plans;

    /**
     * Minimal support for aggregation objects.
     */
    static List<ResourceObject> _objects;

    /**
     * Seconds to delay between each object in the iterator.
     */
    static int _iterationDelay;

    /**
     * Alternative set of objects returned by delta aggregation.
     */
    static List<ResourceObject> _deltaObjects;

    /**
     * Alternative set of group objects.
     */
    static Map<String,List<ResourceObject>> _groupObjects;

    /**
     * Counter we use to assign account ids for create plans.
     */
    static int _idGenerator;

    //////////////////////////////////////////////////////////////////////
    //
    // Lifecycle
    //
    //////////////////////////////////////////////////////////////////////

	public TestProvisioningConnector(Application application) {

    	super(application);
	}

	public TestProvisioningConnector(Application application, String instance) {

		super(application, instance);
	}

    //////////////////////////////////////////////////////////////////////
    //
    // Utilities
    //
    //////////////////////////////////////////////////////////////////////

	public static void println(Object o) {

        System.out.println(o);
    }

    public boolean isTrace() {

		Application app = getApplication();
		// Tracing prints plans to standard output instead of the log.
		return Util.otob(app.getAttributeValue(ATT_TRACE));
    }

    /**
     * Get a result status from an abstract request.
     *
     * @param  plan  The ProvioningPlan being processed.
     * @param  req   The abstract request from which to get the status.
     */
    private String getResultStatus(ProvisioningPlan plan,
                                   AbstractRequest req) {
        // A status on the request itself wins over the plan or application default.
        String reqStatus = req.getString(ARG_RESULT_STATUS);
        if (reqStatus != null)
            return reqStatus;
        return getOption(plan, ARG_ABSTRACT_REQUEST_RESULT_STATUS);
    }

    /**
     * Get a result status from a generic request.
     *
     * @param  plan  The ProvioningPlan being processed.
     * @param  req   The generic request from which to get the status.
     */
    private String getResultStatus(ProvisioningPlan plan,
                                   GenericRequest req) {
        // Overload resolution uses the static type, so only arguments typed as GenericRequest
        // reach this method. Line 1106 passes an AbstractRequest and so uses the other overload.
        String reqStatus = req.getString(ARG_RESULT_STATUS);
        if (reqStatus != null)
            return reqStatus;
        return getOption(plan, ARG_GENERIC_REQUEST_RESULT_STATUS);
    }

    //////////////////////////////////////////////////////////////////////
    //
    // Test Interface
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Resets static state at the end of a test.
     */
    public static void reset() {

        // do not create lazily because we test for null to detect
        // not having tested
        _plans = null;
        // Aggregation lists and the iteration delay are not cleared here; use
        // clearAggregationObjects and setIterationDelay(0) for those.
        _idGenerator = 0;
    }

    /**
     * Return the list of provisions the connector has been asked to process.
     */
    public static List<ProvisioningPlan> getProvisions() {
        return _plans;
    }

    /**
     * Define a delay to be applied when iterating over objects.
     * This causes the iterator to sleep on each call to next()
     */
    public static void setIterationDelay(int seconds) {
        // Static, so it applies to every connector instance. Zero means the "iterationDelay"
        // application attribute is used instead.
        _iterationDelay = seconds;
    }

    /**
     * Clear all aggregation objects.
     */
    public static void clearAggregationObjects() {
        _objects = null;
        _deltaObjects = null;
        _groupObjects = null;
    }

    /**
     * Set the list of objects to be returned by aggregation.
     */
    public static void setAggregationObjects(List<ResourceObject> objects) {
        _objects = objects;
    }

    /**
     * Set the list of objects to be returned by delta aggregation.
     */
    public static void setDeltaObjects(List<ResourceObject> objects) {
        _deltaObjects = objects;
    }

    /**
     * Set the list of group objects.
     */
    public static void setGroupObjects(Map<String,List<ResourceObject>> objects) {
        _groupObjects = objects;
    }

    /**
     * Update or add an account object to the test state.
     */
    public static void setAggregationObject(ResourceObject obj) {

        // Matching is by identity against account objects. The same instance already stored is
        // left alone; a different object with that identity replaces it. When current is non-null,
        // _objects cannot be null, because current was found in it.
        if (obj != null) {
            ResourceObject current = getResourceObject(obj.getIdentity());
            if (current == null || current != obj) {
                if (current != null)
                    _objects.remove(current);
                else if (_objects == null)
                    _objects = new ArrayList<ResourceObject>();

                _objects.add(obj);
            }
        }
    }

    /**
     * Look up an account object.
     */
	static ResourceObject getResourceObject(String id) {
	    // Shorthand that always searches the account list.
	    return getResourceObject("account", id);
	}

    /**
     * Return an object found in its migration objects list.
     */
	static ResourceObject getResourceObject(String type, String id) {

        ResourceObject found = null;
        // for accounts use the test's migration list
   		if ("account".equals(type)) {
   		    // Accounts are returned as the stored instance, so callers can change test state
   		    // through it; group objects are copied below.
   		    if (_objects != null && id != null) {
   		        for (ResourceObject obj : _objects) {
   		            if (id.equals(obj.getIdentity())) {
   		                found = obj;
   		                break;
   		            }
   		        }
   		    }
   		}
   		else {
   		    if (_groupObjects != null && id != null && type != null &&
   		        _groupObjects.get(type) != null) {
                for (ResourceObject obj : _groupObjects.get(type)) {
                    if (id.equals(obj.getIdentity())) {
                        found = obj;
                        break;
                    }
                }
   		    }

   		    if (found != null) {
   		        // return a copy so the stored group object isn't changed by callers
   		        try {
   	                found = (ResourceObject)found.deepCopy(null);
   	            } catch (Throwable t) {
   	                log.error("Unable to clone ResourceObject");
   	                // A failed copy is reported as not found.
   	                found = null;
   	            }
   		    }
   		}

		return found;
	}

    //////////////////////////////////////////////////////////////////////
    //
    // Options and Attributes
    //
    //////////////////////////////////////////////////////////////////////

    /**
     * Get an option, preferring one in the plan but falling back to
     * the application attributes.
     */
    private String getOption(ProvisioningPlan plan, String name) {

        String option = plan.getString(name);
        if (option == null) {
            Application app = getApplication();
            option = app.getStringAttributeValue(name);
        }
        return option;
    }

	//////////////////////////////////////////////////////////////////////
	//
	// Connector Implementatation
	//
	//////////////////////////////////////////////////////////////////////

	@Override
	public void testConfiguration() throws ConnectorException {
	    // this cannot fail
	}
	
    //////////////////////////////////////////////////////////////////////
    //
    // Aggregation/Migration
    //
    //////////////////////////////////////////////////////////////////////
    
	@Override
	public ResourceObject getObject(String objectType, String identity, Map<String,Object> options) 
	throws ConnectorException {

		// Options are not used. A null identity or an unknown type also ends in
		// ObjectNotFoundException.
		ResourceObject obj = getResourceObject(objectType, identity);
		if (obj == null) {
		    throw new ObjectNotFoundException();
		}
		return obj;
	}
    
    /**
     * A null list gives an iterator with no elements. The delay is in seconds.
     */
    protected class ObjectIterator implements CloseableIterator<ResourceObject> {

    	List<ResourceObject> _objects;
    	Iterator<ResourceObject> _iterator;
    	int _delay;
    	int _count;

    	public ObjectIterator(List<ResourceObject> objects, int delay) {
    		_objects = objects;
    		_delay = delay;
    		_iterator = (objects != null) ? objects.iterator() : null;
    	}

    	public boolean hasNext() {
    		return (_iterator != null) ? _iterator.hasNext() : false;
    	}

    	public ResourceObject next() {

    		// delay before every object except the first
    		if (_delay > 0 && _count > 0) {
    		    if (log.isInfoEnabled())
    		        log.info("ObjectIterator.next delay: " + _delay);
                // A delay of 3 sleeps 3000 ms. An interrupt is swallowed, and the thread's
                // interrupt flag is left cleared.
                try { Thread.sleep(1000 * _delay); }
                catch (Throwable e) {}
            }

    		_count++;
            // Past the end this throws NoSuchElementException from the list iterator.
            return (_iterator != null) ? _iterator.next() : null;
    	}

    	public void close() {
    		// check if we're doing a simulated delta aggregation
    		Application app = TestProvisioningConnector.this.getApplication();
    		// Simulated delta runs bump a counter: the value is read from the application
    		// attribute, incremented, and saved as connector state.
    		if(Util.otob(app.getAttributeValue(ARG_SIMULATE_DELTA))) {
	    		Object o = app.getAttributeValue("deltaAggregation");
	    		int ival = Util.otoi(o);
	    		ival++;
	    		setConnectorState("deltaAggregation", Util.otoa(ival));
	    		saveConnectorState();
    		}
    	}
    }
	
    
    /**
     * Iterate over objects that should be provisioned in some way.
     */
    public CloseableIterator<ResourceObject> iterateObjects(Partition partition)
    	throws ConnectorException {

		List<ResourceObject> objects = null;

		Application app = getApplication();
        // Any non-null value aborts iteration with that text as the message, before any objects
        // are looked at.
        String err = (String) app.getAttributeValue(ARG_ITERATION_ERROR);
        if (err != null)
            throw new ConnectorException(err);

		if (partition != null)
            objects = (List<ResourceObject>) partition.get(ARG_ITERATION_OBJECTS);
        // The static delay takes precedence; the application attribute is only consulted when it
        // is 0.
        int delay = _iterationDelay;
        if (delay == 0)
            delay = Util.otoi(app.getAttributeValue(ARG_ITERATION_DELAY));

		return new ObjectIterator(objects, delay);
    }

	
	/**
	 * Return an iterator over some set of application objects.
	 * By default this looks for a List of ResourceObjects in the
	 * iterationObjects application attribute.
	 */
	public CloseableIterator<ResourceObject> iterateObjects(String objectType,
															Filter filter,
															Map<String, Object> options)
	throws ConnectorException {

		List<ResourceObject> objects = null;

		Application app = getApplication();
        String err = (String) app.getAttributeValue(ARG_ITERATION_ERROR);
        if (err != null)
            throw new ConnectorException(err);

        //use our test list if it exists
        objects = _objects;

        // Order of choice: the static account list, replaced by the group list for non-account
        // types (which may be null), or by the delta list for accounts when simulated delta is on
        // and a delta list was set.
        if (!"account".equals(objectType)) {
            if (_groupObjects != null) {
                objects = _groupObjects.get(objectType);
            }
        } else {
    		// use the alternate delta list if there is one and we are doing delta aggregation
    		if(Util.otob(app.getAttributeValue(ARG_SIMULATE_DELTA))) {
		        if (_deltaObjects != null)
                    objects = _deltaObjects;
    		} 
    		
    	}
       
        // An application-level list overrides all of the above, filtered to the requested type;
        // objects without a type count as accounts.
        Object o = app.getAttributeValue(ARG_ITERATION_OBJECTS);
		if (o instanceof List) {
		    //app attribute list passed in overrides test list of objects
	        List<ResourceObject> objs = (List<ResourceObject>) o;
	        objects = new ArrayList<ResourceObject>();
	        for (ResourceObject ro : objs) {
   			    // objects without a type count as accounts
	            if (objectType.equals(ro.getObjectType()) ||
	                ( "account".equals(objectType) && ro.getObjectType() == null) )
	                objects.add(ro);
	        }
	        
	        // For accounts, overwrites the static account list, so later account lookups and
	        // getObject see this filtered list.
	        if ("account".equals(objectType))
	            _objects = objects;
		}

        // delay between objects
        int delay = _iterationDelay;
        if (delay == 0)
            delay = Util.otoi(app.getAttributeValue(ARG_ITERATION_DELAY));

		return new ObjectIterator(objects, delay);
	}

    /**
     * Sleep for the given number of seconds.
     */
    private static void sleep(int seconds) {
        try {
            Thread.sleep(seconds * 1000);
        }
        catch (Throwable t) {}
    }

	//////////////////////////////////////////////////////////////////////
	//
	// Pass Through Authentication
	//
	//
	// The passwords "expired", "invalid", and "notfound" cause
	// those exceptions.  Otherwise accounts are fetched from
	// the connector's migration objects.
	//
	//////////////////////////////////////////////////////////////////////

	/**
	 * Find the account in the iteration objects.  If not found and bootstrap
	 * is set, a new account object is made for the ID.
	 */
	private ResourceObject getResourceObject(String identity, boolean bootstrap) {

        ResourceObject found = null;

		// check our migration objects
		Application app = getApplication();
        // Authentication looks only at the "iterationObjects" application attribute, not at lists
        // set through setAggregationObjects.
        Object o = app.getAttributeValue(ARG_ITERATION_OBJECTS);
		if (o instanceof List) {
	        List<ResourceObject> accounts = (List<ResourceObject>) o;
	        for (ResourceObject obj : accounts) {
	            if (identity.equals(obj.getIdentity())) {
	                found = obj;
	                break;
	            }
	        }
		}
		
        // Only the expired-password path bootstraps, so ExpiredPasswordException always carries an
        // account object.
        if (found == null && bootstrap) {
            // for password expiration errors we need to return a resource object,
            // don't have a setable iteration objects so just invent one
            found = new ResourceObject();
            found.setIdentity(identity);
            found.setObjectType("account");
        }

		return found;
	}

	public ResourceObject authenticate(String username, String password)
		throws ConnectorException, ObjectNotFoundException,
			   AuthenticationFailedException, ExpiredPasswordException {

		// The password checks run before any lookup, so "invalid" fails with
		// AuthenticationFailedException even for a user that does not exist.
		if (username == null)
    		throw new ConnectorException("Missing user name");
	    
    	if (PASS_EXPIRED.equals(password))
    		throw new ExpiredPasswordException(username, getResourceObject(username, true));
    	else
    	if (PASS_INVALID.equals(password))
    		throw new AuthenticationFailedException();
    	else
    	if (PASS_NOT_FOUND.equals(password))
    		throw new ObjectNotFoundException();

        ResourceObject account = getResourceObject(username, false);
        if (account == null) {
            throw new ObjectNotFoundException();
        }

		return account;
	}


    //////////////////////////////////////////////////////////////////////
    //
    // Provisioning
    //
    //////////////////////////////////////////////////////////////////////

    @Override
    public List<Partition> getIteratorPartitions(String objectType,
                                                 int sugggested,
                                                 Filter filter,
                                                 Map<String,Object> ops)
        throws ConnectorException {

        Application app = getApplication();
        // The "sugggested" count and the filter are ignored. Without configured partitions there
        // are four, named "Partition 1" to "Partition 4", each with size 100.
        List<Partition> parts =
            (List<Partition>)app.getAttributeValue(ARG_PARTITIONS);
        if (parts == null) {
            int nparts = 4;
            parts = new ArrayList<Partition>();
            for (int i = 0; i < nparts; i++) {
                Partition p = new Partition();
                p.setName("Partition " + Util.itoa(i + 1));
                p.setSize(100);
                parts.add(p);
            }
        }
        return parts;
    }


    public ProvisioningResult provision(ProvisioningPlan plan)
        throws ConnectorException, GeneralException {

        Application app = getApplication();

        if (isTrace()) {
            println("TestProvisioningConnector: evaluating plan");
            println(plan.toXml());
        }
        else if (log.isInfoEnabled()) {
            log.info("TestProvisioningConnector: evaluating plan");
            log.info(plan.toXml());
        }

        // Created lazily so that a null list tells tests provision was never called. Every plan is
        // recorded, including ones that then fail through simulatedThrow or the password
        // assertion.
        if (_plans == null)
            _plans = new ArrayList<ProvisioningPlan>();

        _plans.add(plan);

        String resultStatus = getOption(plan, ARG_RESULT_STATUS);
        Object resultObject = app.getAttributeValue(ARG_RESULT_OBJECT);
        String simulatedError = getOption(plan, ARG_SIMULATED_ERROR);
        String simulatedThrow = getOption(plan, ARG_SIMULATED_THROW);

        String assertPassword = getOption(plan, ARG_ASSERT_PASSWORD);

        // Thrown before any result is attached to the plan.
        if (simulatedThrow != null) {

            // simulate a connector failure
            throw new ConnectorException(simulatedThrow);
        }

        ProvisioningResult result = new ProvisioningResult();
        // The plan-level status comes from "resultStatus" and defaults to QUEUED; a simulated
        // error replaces it with FAILED and skips all per-request handling.
        plan.setResult(result);

        if (simulatedError != null) {
            result.setStatus(ProvisioningResult.STATUS_FAILED);
            result.addError(simulatedError);
        }
        else {
            if (resultStatus != null) {
                result.setStatus(resultStatus);
            }
            else {
                result.setStatus(ProvisioningResult.STATUS_QUEUED);
            }

            List<AbstractRequest> requests = plan.getAllRequests();

            if (requests != null) {
                for (AbstractRequest req : requests) {
                    // Request status falls back to "abstractRequestResultStatus", then to the
                    // plan-level "resultStatus". A new result is attached only when one of these
                    // is set.
                    String status = getResultStatus(plan, req);
	                if (status == null)
	                    status = resultStatus;
                    if (status != null) {
	                    result = new ProvisioningResult();
	                    result.setStatus(status);
	                    req.setResult(result);
                    }

	                Object resobj = req.get(ARG_RESULT_OBJECT);
	                if (resobj == null)
	                    resobj = resultObject;
                    if (status != null)
                        result.setObject((ResourceObject)resobj);

                    List<AttributeRequest> atts = req.getAttributeRequests();
                    if (atts != null) {
                        for (AttributeRequest att : atts) {
                            // Attribute and permission requests get a result only when a status
                            // applies to them; they do not fall back to the plan-level status.
                            status = getResultStatus(plan, att);
                            if (status != null) {
	                            result = new ProvisioningResult();
	                            result.setStatus(status);
	                            att.setResult(result);
	                            result.setRequestID(att.getString(ARG_RESULT_REQUEST_ID));
                            }
                        }
                    }

                    List<PermissionRequest> perms = req.getPermissionRequests();
                    if (perms != null) {
                        for (PermissionRequest perm : perms) {
                            status = getResultStatus(plan, perm);
                            if (status != null) {
	                            result = new ProvisioningResult();
	                            result.setStatus(status);
	                            result.setRequestID(perm.getString(ARG_RESULT_REQUEST_ID));
	                            perm.setResult(result);
                            }
                        }
                    }

                    //
                    // If a test set ARG_GENERATE_ACCOUNT_IDS to true, assign
                    // a new native identity on any request that doesn't
                    // have one.
                    //
                    if (req.getNativeIdentity() == null &&
                        Util.otob(app.getAttributeValue(ARG_GENERATE_ACCOUNT_IDS))) {

                        // Ids run "generatedId1", "generatedId2", and so on. The counter is
                        // static, shared by all instances, and restarts only through reset().
                        String id = "generatedId" + Util.itoa(++_idGenerator);
                        req.setNativeIdentity(id);

                    }
                }
            }

            // Requires at least one account request, and the first one must carry a "password"
            // attribute request. A mismatch is thrown as IllegalArgumentException after the plan
            // has already been recorded.
            if(assertPassword != null) {
		    	
		    	List<AccountRequest> accountRequests = plan.getAccountRequests();
		    	AccountRequest accountRequest = accountRequests.get(0);
		    	AttributeRequest ar = accountRequest.getAttributeRequest("password");
		    	if(!assertPassword.equals(ar.getValue())) {
		    		throw new IllegalArgumentException("Actual password: " + ar.getValue() + " does not match: " + assertPassword);
		    	}
		    }
        }

        if (isTrace()) {
            println("TestProvisioningConnector: result plan");
            println(plan.toXml());
        }

        // results are left in the plan
        return null;
    }

}
