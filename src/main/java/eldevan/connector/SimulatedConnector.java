package eldevan.connector;

import connector.common.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Connector;
import eldevan.ConnectorConfig;
import eldevan.ConnectorException;
import eldevan.Filter;
import eldevan.Item;
import eldevan.Log;
import eldevan.ObjectNotFoundException;
import eldevan.Plan;
import eldevan.Request;
import eldevan.Result;

/**
 * A connector used for testing that can be poked in various ways to
 * influence connector behavior and result plan filling. This is
 * normally not very interesting, but you could also use it as a pattern
 * for writing your first connector.
 *
 */
public class SimulatedConnector extends AbstractConnector {

    public static final String ATT_TRACE = "trace";
    public static final String ATT_ITERATION_OBJECTS = "iterationObjects";
    public static final String ATT_ITERATION_ERROR = "iterationError";
    public static final String ATT_SIMULATE_DELTA = "simulateDeltaAggregation";
    public static final String ATT_SIMULATE_CONNECTOR_STATE = "simulateConnectorState";
    public static final String ATT_RESULT_STATUS = "resultStatus";
    public static final String ATT_RESULT_OBJECT = "resultObject";
    public static final String ATT_RESULT_TOKEN = "resultToken";
    public static final String ATT_PROVISIONING_ERROR = "provisioningError";
    public static final String ATT_PROVISIONING_EXCEPTION = "provisioningException";

    /**
     * Cumulative list of plans sent to any instance of this connector
     * since the class was loaded.
     */
    static List<Plan> _plans = null;

    /**
     * A list of fake objects. Not used by this connector; iteration
     * reads its objects from the configuration.
     */
    static List<Map> _objects = null;
    
    /**
     * Optional trace to System.out.
     */
    boolean _trace;

    public SimulatedConnector() {
    }

    public SimulatedConnector(ConnectorConfig config, Log log) {
        super(config, log);
    }

    @Override
    public void configure(ConnectorConfig config, Log log) {

        super.configure(config, log);

        // enable tracing to System.out
        _trace = config.getBoolean(ATT_TRACE);
    }

    static void println(Object o) {
        System.out.println(o);
    }
    
    @Override
    public void close() {

        // Delta simulation takes precedence over connector state. Either way, each close raises
        // the watermark by one.
        if (config.getBoolean(ATT_SIMULATE_DELTA)) {

            final String STATE_KEY = "watermark";

            // A new state map is stored back into the config so later closes increment the same
            // map.
            Map<String,Object> state = 
                (Map<String,Object>)config.getAttribute("deltaAggregationState");

            if (state == null) {
                state = new HashMap<String,Object>();
                config.setAttribute("deltaAggregationState", state);
            }

            int mark = Util.otoi(state.get(STATE_KEY));
            // Delta state keeps the watermark as a string via Util.itoa; connector state keeps it
            // as an int.
            state.put(STATE_KEY, Util.itoa(mark + 1));
        }
        else if (config.getBoolean(ATT_SIMULATE_CONNECTOR_STATE)) {

            final String STATE_KEY = "watermark";

            // connector state only
            int mark = Util.otoi(config.getAttribute(STATE_KEY));
            setConnectorState(STATE_KEY, mark + 1);
            saveConnectorState();
        }
    }

    @Override
    public void testConnection() {
    }

    @Override
    public List<Connector.Feature> getSupportedFeatures(String objectType) {
        // Every feature is reported for every object type.
        return Arrays.asList(Connector.Feature.values());
    }

    @Override
    public List<String> getSupportedObjectTypes() {
        List<String> types = super.getSupportedObjectTypes();
        types.add("group");
        return types;
    }

    @Override
    public Map<String, Object> read(String id) 
        throws ConnectorException, ObjectNotFoundException, UnsupportedOperationException {

        // Returns null for any id instead of throwing ObjectNotFoundException.
        return null;
    }

    @Override
    public Iterator<Map<String, Object>> iterate(Filter filter) throws ConnectorException {

        // A configured iterationError makes iterate throw before any object is returned.
        String err = config.getString(ATT_ITERATION_ERROR);
        if (err != null)
            throw new ConnectorException(err);

        List<Map<String,Object>> objects = 
            (List<Map<String,Object>>)config.getAttribute(ATT_ITERATION_OBJECTS);
        if (objects == null)
            objects = new ArrayList<Map<String,Object>>();

        // Objects come straight from the configuration; a missing list gives an empty iterator.
        return objects.iterator();
    }

    /**
     * Return an option given the name. You can always set simulation options
     * on a plan, or you can store them as connector attributes so that
     * all plans act the same. If you set both, the plan wins.
     */
    private String getOption(Plan plan, String name) {
        String option = plan.getString(name);
        if (option == null)
            option = config.getString(name);
        return option;
    }

    private Result.Status getStatus(String name) {
        Result.Status status = null;
        if (name != null)
            status = Enum.valueOf(Result.Status.class, name);
        return status;
    }

    @Override
    public void provision(Plan plan) throws ConnectorException {
        
        // trick to make debug easier
        if (_trace) {
            println("SimulatedConnector: evaluating plan");
            println(plan.toJson());
        }

        // remember this plan so tests can see it
        if (_plans == null)
            _plans = new ArrayList<Plan>();
        _plans.add(plan);

        // simulate the result status
        // you can still override this in the result items
        Result.Status resultStatus = getStatus(getOption(plan, ATT_RESULT_STATUS));

        // and allow it to come back
        Object resultObject = config.getAttribute(ATT_RESULT_OBJECT);

        String simulatedError = getOption(plan, ATT_PROVISIONING_ERROR);
        String simulatedThrow = getOption(plan, ATT_PROVISIONING_EXCEPTION);

        // special instruction to cause an exception
        if (simulatedThrow != null)
            throw new ConnectorException(simulatedThrow);

        // set up the top-level disposition
        Result result = new Result();
        plan.setResult(result);

        // A simulated error fails the whole plan, and requests get no results of their own.
        if (simulatedError != null) {
            result.setStatus(Result.Status.Failed);
            result.add(simulatedError);
        }
        else {
            if (resultStatus != null)
                result.setStatus(resultStatus);
            else {
                // if simulation options aren't specified must have a result
                result.setStatus(Result.Status.Queued);
            }

            List<Request> requests = plan.getRequests();
            if (requests != null) {

                for (Request req : requests) {

                    Result.Status status = getStatus(req.getString(ATT_RESULT_STATUS));
                    if (status == null)
                        status = resultStatus;

                    // With no status at any level the request gets no Result. The object below
                    // then goes onto the plan's Result.
                    Result reqResult = result;
                    if (status != null) {
                        reqResult = new Result();
                        reqResult.setStatus(status);
                        req.setResult(reqResult);
                    }

                    // assume there is only one object that comes back
                    Object resobj = req.getArgument(ATT_RESULT_OBJECT);
                    if (resobj == null) resobj = resultObject;
                    reqResult.setObject((Map)resobj);

                    List<Item> items = req.getItems();
                    if (items != null) {

                        for (Item item : items) {

                            // An item gets its own Result, and its token, only when it names a
                            // status.
                            status = getStatus((String)item.getArgument(ATT_RESULT_STATUS));
                            if (status != null) {
                                Result itemResult = new Result();
                                itemResult.setStatus(status);
                                item.setResult(itemResult);
                                itemResult.setToken((String)item.getArgument(ATT_RESULT_TOKEN));
                            }
                        }
                    }
                }
            }
        }

        // more debugging hack chatter
        if (_trace) {
            println("SimulatedConector: result plan");
            println(plan.toJson());
        }
    }

}
