package branobex.connector.sap;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoRecordField;
import com.sap.conn.jco.JCoRecordFieldIterator;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ConnectorException;
import branobex.tools.Util;

/**
 * BAPIExecute
 * 
 *         <p>
 *         This class is responsible to connect to SAP, execute the function and to return JCOTable.
 *
 */
public class BAPIExecute {

    private static Log log = LogFactory.getLog(BAPIExecute.class);

    /**
     * Method to build structure and execute the task.
     * 
     * @param inputMap
     * @param metadataMap
     * @param mandatoryInputListForBAPI
     * 
     * @return JCoTable
     * 
     * @throws ConnectorException, JCoException
     */
    public JCoTable buildStructureAndExecuteFunction(Map<String, Object> inputMap, Map<String, Object> metadataMap,
            List<String> mandatoryInputListForBAPI) throws ConnectorException, JCoException {

        // Reads four metadata keys: "bapiName", "structureName", "tableName" and "destination".
        // Every structure field whose name is a key in inputMap gets that value. Its name is then
        // removed from the caller's mandatory list, so the list is changed in place.
        JCoTable table = null;
        String nameOfBAPI = (String) metadataMap.get("bapiName");
        String structureName = (String) metadataMap.get("structureName");
        String outputTableName = (String) metadataMap.get("tableName");
        JCoDestination destination = (JCoDestination) metadataMap.get("destination");

        // locate the function
        JCoFunction function = getFunction(destination, nameOfBAPI);

        // build a JCoStructure
        JCoStructure structure = function.getImportParameterList().getStructure(structureName);
        JCoRecordField field;
        if (structure != null) {
            JCoRecordFieldIterator fieldIterator = structure.getRecordFieldIterator();
            if (null != fieldIterator) {
                while (fieldIterator.hasNextField()) {
                    field = (JCoRecordField) fieldIterator.nextRecordField();
                    String fieldname = field.getName();
                    Object value = inputMap.get(fieldname);
                    // A null value is skipped. The field keeps its default and its name stays in
                    // the mandatory list.
                    if (null != value) {
                        field.setValue(value);
                        mandatoryInputListForBAPI.remove(fieldname);
                    }
                }
                // Check if any of the mandatory fields does not have a value
                // If yes, then throw error.
                if (mandatoryInputListForBAPI.size() > 0) {
                    log.error("Input parameters missing in the BAPI " + nameOfBAPI + " structure :"
                            + mandatoryInputListForBAPI);
                    throw new ConnectorException("Please ensure that the structure for BAPI " + nameOfBAPI
                            + " has all mandatory input parameters.");
                }

            }
        }


        // execute the function
        table = executeFunction(destination, function, outputTableName);
        return table;
    }


    /**
     * Method to execute the function.
     * 
     * @param destination
     * @param function
     * @param outputTableName
     * 
     * @return JCoTable table
     * 
     * @throws JCoException
     * @throws ConnectorException
     */
    public JCoTable executeFunction(JCoDestination destination, JCoFunction function, String outputTableName)
            throws JCoException, ConnectorException {
        // sw is non-null only when debug logging is on. The stop call below relies on the same
        // check.
        StopWatch sw = null;
        JCoTable table = null;

        if (log.isDebugEnabled()) {
            sw = new StopWatch();
            sw.start();
        }

        function.execute(destination);

        if (log.isDebugEnabled()) {
            sw.stop();
            log.debug("Time taken to execute BAPI " + function.getName() + " is " + sw.getTime() + " MilliSeconds");
        }

        // Errors are checked before the output table is read, so a failed call throws instead of
        // returning a table.
        checkForErrors(function);

        // Get output table of the function
        table = function.getTableParameterList().getTable(outputTableName);

        return table;
    }


    /**
     * This function checks for errors in the return values
     * 
     * @param function
     * @throws ConnectorException
     */
    private void checkForErrors(JCoFunction function) throws ConnectorException {
        final String errMsg = "One/multiple error(s) occurred during aggregation : ";
        String msg = null;
        String returnType = null;
        boolean isError = false;
        JCoTable returnTable = function.getTableParameterList().getTable("RETURN");
        List<String> exceptionList = new ArrayList<String>();

        if (returnTable != null && !returnTable.isEmpty()) {
            // The emptiness check above guarantees a first row. The do/while then visits each row
            // exactly once.
            returnTable.firstRow();
            do {
                // format message
                msg = returnTable.getString("MESSAGE");
                // CHECK MESSAGE RETURN TYPE
                returnType = returnTable.getString("TYPE");
                // Every error row is collected before throwing, so one exception carries all
                // messages.
                if (isErrorType(returnType)) {
                    isError = true;
                    log.error("Exception executing function[" + function.getName() + "] Msg [" + msg + "]");
                    exceptionList.add(msg);
                } else {
                    // Need to check msg in case sap throw a 'W'
                    // with no message content as well
                    if (Util.getString(msg) != null && returnType.equals("W")) {
                        if (log.isWarnEnabled())
                            log.warn("Warning from SAP while executing function [" + function.getName() + "]" + msg);
                    }
                }
            } while (returnTable.nextRow());

            if (isError) {
                throw new ConnectorException(errMsg + exceptionList + " Please check logs for more details.");
            }
        }
    }

    /**
     * Function to get the function object
     * 
     * @param destination
     * @param nameOfBAPI
     * @return the corresponding function
     * 
     * @throws ConnectorException
     */
    private JCoFunction getFunction(JCoDestination destination, String nameOfBAPI) throws ConnectorException {
        final String functionNotFound = "Function [" + nameOfBAPI + "] was not found.";
        JCoFunction function = null;

        // create function call
        try {
            // A JCoException is wrapped. A null result means the repository has no function by
            // that name.
            function = destination.getRepository().getFunction(nameOfBAPI);
        } catch (JCoException e) {
            throw new ConnectorException("Error getting function [" + nameOfBAPI + "]." + e.toString());
        }
        if (function == null) {
            throw new ConnectorException(functionNotFound);
        }

        return function;
    }

    /**
     * Null or empty types and "S", "W" and "I" are not errors. Any other type is an error, so "E"
     * gives true and "" gives false.
     */
    protected boolean isErrorType(String returnType) {

        boolean isError = false;

        if (Util.isNotNullOrEmpty(returnType) && !returnType.equals("S") && !returnType.equals("W")
                && !returnType.equals("I")) {
            isError = true;
        }

        return isError;
    }

}
