package branobex.connector;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoTable;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.sap.BAPIProcessor;
import branobex.object.Attributes;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * HR flavour of the SAP connector. It builds account objects from employee data and can enrich
 * them through a custom BAPI. It also renders an employee's PA0000 action history as JSON or CSV,
 * resolving action names from T529T and reason texts from T530T.
 */
public class SAPHRInternalConnector extends SAPInternalConnector {

    /**
     * Logging variable
     */
    private static Log log = LogFactory
            .getLog(SAPHRInternalConnector.class);

    /** Date Formatter as per SAP server specific format*/
    private final DateFormat _dateFormatter = new SimpleDateFormat("yyyyMMdd");

    /** Date Formatter to match the date format in the application*/
    private final DateFormat _serverDateFormatter = new SimpleDateFormat("yyyy-MM-dd");

    /** Stores the JCo destination. */
    protected JCoDestination _destination = null;

    /**
     * List of the HR action type codes to support
     */
    public String _infotype0000 = null;

    /**
     * Name of the BAPI to execute for fetching additional
     * attributes during account iterator account fetch
     */
    public String _additionalAttrBAPI;

    /******************************************************************************************
     * Variables used for fetching Additional Attributes from BAPI -- START
     ******************************************************************************************/
    /**
     * Instance of BAPI processor
     */
    private BAPIProcessor _bapiProcessorObject;

    /**
     * List to hold all the mandatory parameters for the custom BAPI
     */
    private List<String> _mandatoryListForAddAttrBAPI;

    /**
     * List of exception messages for which the aggregation continues
     */
    private List<String> _listOfExceptionsToIgnore;

    /*****************************************************************************************/

    /** Application name. */
    private String _applicationName;

    /** Map to save all the action code and action name mapping*/
    private HashMap<String, String> _actionCodeActionTextMap;

    /** Map to save all the action code and action reason mapping*/
    private HashMap<String, Object> _actionCodesActionReasonMap;

    /** Attribute to store the client number received from Application*/
    private String _clientNumber = null;

    /** Attribute to store the list of action codes received from Application*/
    private List<String> _supportedActionList;

    /** Variable to store language code in SAP standard format */
    private StringBuilder _sprsl = null;

    /** Variable to store client in SAP standard format */
    private StringBuilder _mandt = null;

    /**
     * Method to create a Map of all ActionCodes and its ActionName to be used for processing
     * the Text details of the action codes.
     *
     * @param destination Contains destination parameter.
     * @param actionCodeList Contains List of all the action codes.
     * @throws ConnectorException
     */
    private void populateActionCodeAndActionTextData(JCoDestination destination, List<String> actionCodeList) throws ConnectorException {
        _actionCodeActionTextMap = new HashMap<String, String>();
        // Each returned row is "code#text", with the code first because MASSN is listed first.
        List<String> fields = new ArrayList<String>();
        fields.add("MASSN");
        fields.add("MNTXT");

        // Checking if actionCodeList is not null and proceeding with its possible values
        if (!Util.isEmpty(actionCodeList)) {
            for (String actionCode: actionCodeList) {
                List<String> options = new ArrayList<String>();
                // Every T529T query is scoped by the prebuilt language and client clauses.
                options.add(_sprsl.toString());
                options.add(_mandt.toString());

                // With an empty code the query carries only the language and client clauses and no
                // MASSN restriction.
                if (Util.isNotNullOrEmpty(actionCode)) {
                    options.add(createQueryString("MASSN = '", actionCode));
                }

                if (log.isDebugEnabled()) {
                    log.debug("options list for Action Code " + actionCode +" is - " + options);
                }

                List<String> actionCodeandActionTextResultData = new ArrayList<String>();
                actionCodeandActionTextResultData = querySAPTable(destination, "T529T", options, fields, "DATA", "#");
                if (!Util.isEmpty(actionCodeandActionTextResultData)) {
                    if (log.isDebugEnabled()) {
                        log.debug("Data received for Action Code " + actionCode +" is - " +actionCodeandActionTextResultData );
                    }

                    for (String action : actionCodeandActionTextResultData) {
                        if (Util.isNotNullOrEmpty(action)) {
                            try {
                                if (action.contains("#")) {
                                    int delimiterIndex = action.indexOf("#");
                                    // The split is at the first '#', so the text keeps any later
                                    // '#'. For example "01#Hiring" gives key "01" and value
                                    // "Hiring". A later row with the same code overwrites the
                                    // earlier one.
                                    String actionTextName = action.substring(delimiterIndex + 1, action.length());
                                    String actionCodeValue = action.substring(0, delimiterIndex);
                                    if (Util.isNotNullOrEmpty(actionCodeValue) && Util.isNotNullOrEmpty(actionTextName)) {
                                        _actionCodeActionTextMap.put(actionCodeValue, actionTextName);
                                    }
                                }
                            } catch (Exception exception) {
                                if (log.isErrorEnabled()) {
                                    log.error("Exception occured while populating ActionCodeAndActionTextMap " + exception);
                                }
                            }
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Map populated for Action Code and Action Name is " + _actionCodeActionTextMap);
            }

        } else {
            if (log.isInfoEnabled()) {
                log.info("Action Code List is null");
            }
        }
    }

    /**
     * Method to create a Map of all ActionCode with their associated ReasonCode and ReasonCodeText.
     * The map is also used for processing Reason of the action code.
     *
     * @param destination Contains destination parameter.
     * @param actionCodeList Contains List of all the action codes.
     * @throws ConnectorException
     */
    private void populateActionCodesWithActionReasonData(JCoDestination destination, List<String> actionCodeList) throws ConnectorException {
        _actionCodesActionReasonMap = new HashMap<String, Object>();
        List<String> fields = new ArrayList<String>();
        fields.add("MASSG");
        fields.add("MGTXT");

        // Checking if actionCodeList is not null and proceeding with its possible values
        if (!Util.isEmpty(actionCodeList)) {
            for (String actionCode: actionCodeList) {
                HashMap<String, String> populateReasonTextandReasonCodeMap = new HashMap<String, String>();

                // Unlike the action text lookup, an empty code is skipped here rather than queried
                // without a MASSN clause.
                if (Util.isNotNullOrEmpty(actionCode)) {
                    List<String> options = new ArrayList<String>();
                    // These are the same language and client clauses as the T529T lookup, narrowed
                    // to one action code.
                    options.add(_sprsl.toString());
                    options.add(_mandt.toString());
                    options.add(createQueryString("MASSN = '", actionCode));

                    if (log.isDebugEnabled()) {
                        log.debug("options list for Action Code " + actionCode +" is - " + options);
                    }

                    List<String> reasonCodeReasonTextList = querySAPTable(destination, "T530T", options, fields, "DATA", "#");
                    if (!Util.isEmpty(reasonCodeReasonTextList)) {
                        if (log.isDebugEnabled()) {
                            log.debug("Data received for Action Code " + actionCode +" is - " +reasonCodeReasonTextList );
                        }

                        for (String reasonCodeandReasonText: reasonCodeReasonTextList) {
                            String reasonOfActionName = null;
                            String reasonOfActionCode = null;

                            if (Util.isNotNullOrEmpty(reasonCodeandReasonText)) {
                                try {
                                    if (reasonCodeandReasonText.contains("#")) {
                                        int delimiterIndex = reasonCodeandReasonText.indexOf("#");
                                        reasonOfActionName = reasonCodeandReasonText.substring(delimiterIndex + 1, reasonCodeandReasonText.length());
                                        reasonOfActionCode = reasonCodeandReasonText.substring(0, delimiterIndex);

                                        if (reasonOfActionCode.length() > 0 && reasonOfActionName.length() > 0) {
                                            // A reason is kept only when both its code and its
                                            // text are non-empty.
                                            populateReasonTextandReasonCodeMap.put(reasonOfActionCode, reasonOfActionName);
                                        }
                                    }
                                } catch (Exception exception) {
                                    if (log.isErrorEnabled()) {
                                        log.error("Exception occured while populating ActionCodesWithActionReasonDetailsMap " + exception);
                                    }
                                }
                            }
                            // The per-code reason map is stored only once it has an entry. Codes
                            // without reasons get no key, so the row builders find null and leave
                            // the reason text empty.
                            if (!Util.isEmpty(populateReasonTextandReasonCodeMap)) {
                                _actionCodesActionReasonMap.put(actionCode, populateReasonTextandReasonCodeMap);
                            }
                        }
                    }
                }
            }
            if (log.isDebugEnabled()) {
                log.debug("Map populated for Action Codes and its associated Reasons is " + _actionCodesActionReasonMap);
            }

        } else {
            if (log.isInfoEnabled()) {
                log.info("Action Code List is null");
            }
        }
    }

    /**
     * Method to change the date format from SAP server format.
     * 
     * @param inputDate Contains input date which requires formatting.
     * @return String - Returns the formatted date.
     * @throws ConnectorException
     */
    private String getFormattedDate(String inputDate) throws ConnectorException {
        String tempDate = null;
        Date date = null;

        try {
            if (Util.isNotNullOrEmpty(inputDate)) {
                // Converts the eight-digit yyyyMMdd form to yyyy-MM-dd. SimpleDateFormat is
                // lenient by default, so an out-of-range month or day rolls over into a later date
                // instead of failing.
                date = _dateFormatter.parse(inputDate);
                tempDate = _serverDateFormatter.format(date);
            }
        } catch (ParseException exception) {
            if (log.isErrorEnabled()) {
                log.error("ParseException occured while formatting date " + exception);
            }
        } catch (Exception exception) {
            if (log.isErrorEnabled()) {
                log.error("Exception occured while formatting date" + exception);
            }
        }
        // Returns null for null or empty input and for any parse failure. The failure is logged,
        // never thrown.
        return tempDate;
    }

    /**
     * Method to create Action Details information for given input employee.
     *
     * @param destination Contains destination parameter.
     * @param identity employee id for which action information needs to be generated.
     * @param actionCodeList List of supported action type codes for which action details need to be fetched.
     * @param isJSON Boolean field to decide whether to compute for JSON data or CSV data
     * @return List<String> - It contains all the action details information details for employee.
     * @throws ConnectorException
     */
    private List<String> getActionDetailsOfUser(JCoDestination destination, String identity, List<String> actionCodeList, Boolean isJSON) throws ConnectorException {
        // The order of these fields fixes the order of values in each '#'-separated row.
        // prepareActionJSONData and prepareActionCSVData read tokens by position as code, reason,
        // begin date, end date.
        List<String> fields = new ArrayList<String>();
        fields.add("MASSN");
        fields.add("MASSG");
        fields.add("BEGDA");
        fields.add("ENDDA");

        List<String> actionInfo0000DetailsList = new ArrayList<String>();
        List<String> userActionInfoDetailsResult = null;
        StringBuilder jsonString = new StringBuilder();
        List<String> options = new ArrayList<String>();
        options.add(createQueryString("PERNR = '", identity));
        options.add(_mandt.toString());

        // Prepare upper part of JSON object in case application template is JSON
        if (isJSON) {
            // In JSON mode all rows go into one string, added as a single list element at the end.
            // In CSV mode each row becomes its own element.
            prepareHeader("Actions", jsonString);
        }

        if (!Util.isEmpty(actionCodeList)) {
            // One try covers the whole loop, so an exception on one action code skips all the
            // codes after it. The JSON footer is still appended below, so the result holds the
            // header, the rows gathered so far and the footer.
            try {
                for (String actionCode: actionCodeList) {
                    if (Util.isNotNullOrEmpty(actionCode)) {
                        // The options list keeps the PERNR and client clauses throughout. Each
                        // MASSN clause is added here and removed after its query, so every PA0000
                        // query carries exactly one action code filter.
                        options.add(createQueryString("MASSN = '", actionCode));
                        StopWatch sw = null;

                        if (log.isDebugEnabled()) {
                            log.debug("options list for Action Code "+ actionCode + " is - " + options);
                            // The StopWatch exists only when debug logging is on. It is stopped
                            // under the same check and only when rows came back.
                            sw = new StopWatch();
                            sw.start();
                        }
                        userActionInfoDetailsResult = querySAPTable(destination, "PA0000", options, fields, "DATA", "#");
                        if (!Util.isEmpty(userActionInfoDetailsResult)) {
                            if (log.isDebugEnabled()) {
                                sw.stop();
                                log.debug("Data received for Action Code " + actionCode +" is - " + userActionInfoDetailsResult + " time taken is " + sw.getTime() + " MilliSeconds");
                            }

                            // For each row received the following logic executes
                            for (String userActionInfoRow: userActionInfoDetailsResult) {
                                if (isJSON) {
                                    prepareActionJSONData(userActionInfoRow, jsonString);
                                } else {
                                    String actionCSVRow = prepareActionCSVData(userActionInfoRow);
                                    actionInfo0000DetailsList.add(actionCSVRow);
                                }
                            }
                        }

                        // Removing the last set of action value for further processing of next action code value in the loop
                        options.remove(createQueryString("MASSN = '", actionCode));
                    }
                }

            } catch (Exception exception) {
                if (log.isErrorEnabled()) {
                    log.error("Exception occured while getting Action information for user "+ identity + " Exception " +exception);
                }
            }
        } else {
            if (log.isInfoEnabled()) {
                log.info("Action Code List is null");
            }
        }

        // Preparing lower part of the JSON object in case application template is JSON
        if(isJSON) {
            prepareFooter(jsonString);
            actionInfo0000DetailsList.add(jsonString.toString());
        }

        if (log.isDebugEnabled()) {
            log.debug("Action Details for user " + identity +" are - " +actionInfo0000DetailsList);
        }
        return actionInfo0000DetailsList;
    }

    /**
     * Method to populate Maps for creating Action Details information for given employees.
     * 
     * @param destination Contains destination parameter.
     * @param id Contains ID of employee for whom the Action details needs to be created.
     * @throws ConnectorException
     */
    public void populateActionMaps(JCoDestination destination, String id) throws ConnectorException {
        // This attribute only decides whether any work is done. The action codes themselves are
        // parsed from the _infotype0000 field.
        String infotype0000 = (String)getStringAttribute("actionToSupport");
        try {
            StringBuilder logmsg = new StringBuilder("Building Action Details List");
            logApplicationNameAndEmployeeId(id, logmsg);

            // Checking if infotype0000 has action code. If yes then execution starts else nothing happens
            if (Util.isNotNullOrEmpty(infotype0000)) {
                if (log.isDebugEnabled()) {
                    log.debug("Supported Action codes received from Application are - " +infotype0000);
                }
                // The maps are built once and then reused for every later employee. They are
                // rebuilt only while the text map is still empty, so if T529T yields nothing, both
                // lookups run again on every call.
                if (Util.isEmpty(_actionCodeActionTextMap)) {
                    _supportedActionList = Util.csvToList(_infotype0000);
                    _clientNumber = (String)getStringAttribute("clientNumber");
                    populateActionCodeAndActionTextData(destination, _supportedActionList);
                    populateActionCodesWithActionReasonData(destination, _supportedActionList);
                }
            }
        } catch (Exception e) {
            if (log.isErrorEnabled()) {
                log.error("Exception found while populating the action maps for employee "+ id
                          + " in the application " + _applicationName + ". Exception: " + e);
            }
        }
    }

    /**
     * Method to prepare the top part of the JSON object.
     *
     * @param header Contains the text value to write in the JSON that names the kind of action details
     *                  information that is inside the JSON
     * @param jsonString JSON string that needs to built or populated
     */
    private void prepareHeader(String header, StringBuilder jsonString) {
        // Writes ' { "Actions": [' where "Actions" is the header passed in.
        jsonString.append(" { \"");
        jsonString.append(header);
        jsonString.append("\": [");
    }

    /**
     * Method to prepare the footer part of the JSON object.
     *
     * @param jsonString JSON string that needs to built or populated
     * @throws ConnectorException
     */
    private void prepareFooter(StringBuilder jsonString) throws ConnectorException {
        try {
            // Remove the last comma if present from the JSON string
            if (jsonString.toString().endsWith(",")) {
                jsonString.deleteCharAt(jsonString.length() - 1);
            }
            jsonString.append(" ] } ");
        } catch(Exception exception) {
            if (log.isErrorEnabled()) {
                log.error("Exception found while preparing JSON footer. Exception " + exception);
            }
        }
    }

    /**
     * Method to prepare the Action Details JSON object for a given employee.
     *
     * @param userActionInfoRow Contains a single row of Action Details of the employee from the application.
     * @param jsonString JSON string that needs to built or populated
     * @throws ConnectorException
     */
    private void prepareActionJSONData(String userActionInfoRow, StringBuilder jsonString) throws ConnectorException {
        String actionCodevalue = null;
        String actionReasonvalue = null;
        String actionName = null;
        String reasonName = null;
        String startDate = null;
        String endDate = null;

        try {
            // Split the data using the special character
             String[] tokenList = userActionInfoRow.split("#");
             actionCodevalue = tokenList[0].trim();
             actionReasonvalue = tokenList[1].trim();

             // Getting the Action Name from the Action Code data received from the
             // map.
             if (Util.isNotNullOrEmpty(actionCodevalue)) {
                 actionName = _actionCodeActionTextMap.get(actionCodevalue);

                 // Getting the Action Reason from the Action Reason Text data
                 // received from the map.
                 Map<String, String> getActionReasonFromMap = new HashMap<String, String>();
                 // The outer map values are always the HashMap<String, String> instances stored by
                 // populateActionCodesWithActionReasonData, so this cast holds.
                 getActionReasonFromMap = (HashMap<String, String>) _actionCodesActionReasonMap.get(actionCodevalue);
                 if (Util.isNotNullOrEmpty(actionReasonvalue) && !Util.isEmpty(getActionReasonFromMap)) {
                     reasonName = getActionReasonFromMap.get(actionReasonvalue);
                 }
                 // Writing data in JSON
                 jsonString.append("{ \"ActionTypeCode\" : \"");
                 // A complete row looks like { "ActionTypeCode" : "01", "ActionTypeName":
                 // "Hiring", "ReasonCode" : "", ... "ActionEndDate" : "..." } , with empty strings
                 // for missing values.
                 jsonString.append(Util.isNotNullOrEmpty(actionCodevalue) ? actionCodevalue :"");
                 jsonString.append("\", \"ActionTypeName\": \"");
                 jsonString.append(Util.isNotNullOrEmpty(actionName) ? actionName : "");
             }
             jsonString.append("\", \"ReasonCode\" : \"");
             jsonString.append(Util.isNotNullOrEmpty(actionReasonvalue) ? actionReasonvalue : "") ;
             jsonString.append("\", \"ReasonTypeText\": \"");
             jsonString.append(Util.isNotNullOrEmpty(reasonName) ? reasonName : "" );
             jsonString.append("\", \"ActionStartDate\" : \"");

             startDate = tokenList[2].trim();
             // A date that fails to parse comes back as null, and StringBuilder.append writes that
             // as the text "null".
             jsonString.append(Util.isNotNullOrEmpty(startDate) ? getFormattedDate(startDate) : "");

             jsonString.append("\", \"ActionEndDate\" : \"");
             endDate = tokenList[3].trim();
             jsonString.append(Util.isNotNullOrEmpty(endDate) ? getFormattedDate(endDate) : "");
             jsonString.append("\" } ,");

         } catch (Exception exception) {
             if (log.isErrorEnabled()) {
                 log.error("Exception found while preparing JSON data. Exception " + exception);
             }
         }
    }

    /**
     * Method to prepare the Action Details CSV row for a given employee.
     *
     * @param userActionInfoRow Contains a single row of Action Details of the employee from the application.
     * @return String - the action details as a comma separated row.
     * @throws ConnectorException
     */
    private String prepareActionCSVData(String userActionInfoRow) throws ConnectorException {
        String actionCodevalue = null;
        String actionReasonvalue = null;
        String actionName = null;
        String reasonName = null;
        String startDate = null;
        String endDate = null;
        StringTokenizer tokenList = null;
        StringBuilder actionInfo0000 = null;

        try {
            actionInfo0000 = new StringBuilder();
            // Split the data using the special character
            tokenList = new StringTokenizer(userActionInfoRow, "#");
            actionCodevalue = tokenList.nextToken();
            actionReasonvalue = tokenList.nextToken();

            // Getting the Action Name from the Action Code data received from the
            // map.
            if (Util.isNotNullOrEmpty(actionCodevalue)) {
                actionName = _actionCodeActionTextMap.get(actionCodevalue);

                // Getting the Action Reason from the Action Reason Text data
                // received from the map.
                HashMap<String, String> getActionReasonFromMap = new HashMap<String, String>();
                getActionReasonFromMap = (HashMap<String, String>) _actionCodesActionReasonMap.get(actionCodevalue);
                if (Util.isNotNullOrEmpty(actionReasonvalue) && !Util.isEmpty(getActionReasonFromMap)) {
                    reasonName = getActionReasonFromMap.get(actionReasonvalue);
                }

                 // Writing data in CSV
                 actionInfo0000.append("ActionTypeCode=");
                 // In CSV output, missing values are written as the literal text "Null", whereas
                 // JSON output uses empty strings.
                 actionInfo0000.append(Util.isNotNullOrEmpty(actionCodevalue) ? actionCodevalue : "Null");
                 actionInfo0000.append(", ActionTypeName=");
                 actionInfo0000.append(Util.isNotNullOrEmpty(actionName) ? actionName : "Null");
             }
             actionInfo0000.append(", ReasonCode=");
             actionInfo0000.append(Util.isNotNullOrEmpty(actionReasonvalue) ? actionReasonvalue : "Null");
             actionInfo0000.append(", ReasonTypeText=");
             actionInfo0000.append(Util.isNotNullOrEmpty(reasonName) ? reasonName : "Null");
             actionInfo0000.append(", ActionStartDate=");

             startDate = tokenList.nextToken();
             actionInfo0000.append(Util.isNotNullOrEmpty(startDate) ? getFormattedDate(startDate) : "Null");

             actionInfo0000.append(", ActionEndDate=");
             endDate = tokenList.nextToken();
             actionInfo0000.append(Util.isNotNullOrEmpty(endDate) ? getFormattedDate(endDate) : "Null");

         } catch (Exception exception) {
             if (log.isErrorEnabled()) {
                 log.error("Exception found while preparing CSV action data. Exception " + exception);
             }
         }
        // If parsing fails partway, the part of the row built so far is returned, never null.
        return actionInfo0000.toString();
    }

    protected ResourceObject buildAccountObject(JCoDestination destination, Schema schema, Employee emp, Map<String, Object> state)  throws ConnectorException, JCoException{
        Attributes<String, Object> attrs = new Attributes();
        Attributes<String, Object> additionalAttrs = null;
        ResourceObject object = null;
        try {
            if (log.isDebugEnabled()) {
                log.debug("Building Account: " + emp.toString());
            }

            List<String> allow = new ArrayList<String>();
            allow.add(new String("009"));
            if (employeeDetails(emp, attrs, destination, schema, allow)) {
                StringBuilder logmsg = new StringBuilder("Populating Resource Object");
                logApplicationNameAndEmployeeId(emp.getEmployeeId(), logmsg);
                object = buildResourceObject(destination, schema, attrs, state);
            }

            // Fetching additional information from BAPI during account iterator
            if (null != object) {
                attrs = object.getAttributes();

                if (_additionalAttrBAPI != null) {

                    if (log.isDebugEnabled()) {
                        log.debug("Custom BAPI "+ _additionalAttrBAPI + " to fetch additional attributes " +
                                        "is detected during connection.Fetching additional attributes for account "+emp.toString());
                    }

                    additionalAttrs = fetchAdditionalAttributes(schema, emp, object);

                    if (null != additionalAttrs) {
                        // putAll lets values returned by the BAPI replace attributes of the same
                        // name already on the object.
                        attrs.putAll(additionalAttrs);
                        object.setAttributes(attrs);
                    }
                }
            }
        } catch (Exception e) {

            // Only exceptions whose message contains a configured text are swallowed. The object
            // built so far is then returned: null if the failure came before buildResourceObject,
            // otherwise the object without additional attributes.
            if (!checkExceptionToIgnore(e)) {

                if (log.isErrorEnabled()) {
                    log.error("Exception while building resource object "+ e);
                }
                throw new ConnectorException(e);
            }
        }
        return object;
    }

    /**
     * Checks whether the message of the given exception contains one of the exceptions to ignore.
     *
     * @param e exception that occurred
     * @return true if the aggregation should continue
     */
    private boolean checkExceptionToIgnore(Exception e) {

        // Variable initialization
        boolean continueAgg = false;
        String errorMsg = e.getMessage();

        // Checking if exception has message and has list of exceptions to be ignored
        if (Util.isNotNullOrEmpty(errorMsg) && (!Util.isEmpty(_listOfExceptionsToIgnore))) {

            // Loop over the list of exceptions and check if the exception that has occured exists in the list
            for (String exceptionToIgnore : _listOfExceptionsToIgnore) {

                // This is a case-sensitive substring match, and the first match ends the loop. An
                // exception with a null or empty message, or an empty ignore list, is never
                // ignored.
                if (errorMsg.contains(exceptionToIgnore)) {

                    if (log.isErrorEnabled()) {
                        log.error("Skipping error message " + errorMsg
                                    + " and continuing with the aggregation");
                    }
                    // Flag of continuing the aggregation is set to true if the exception occurred is present in list
                    continueAgg = true;
                    break;
                }
            }
        }
        return continueAgg;
    }

    /**
     * This method fetches the additional attributes for the employee during account aggregation.
     * The fetched data in stored in for of Attributes<String, Object> for future processing and use
     *
     * @param schema - Schema object
     * @param emp - Employee Object containing information about the employee
     * @param object - ResourceObject that contains information about the employee object along with its attributes
     * @return attrs - returns the Attributes value containing the list of new additional attributes fetched from the Custom BAPI
     * @throws ConnectorException
     * @throws JCoException
     * @See Attributes
     */
    private Attributes<String, Object> fetchAdditionalAttributes(Schema schema, Employee emp,
            ResourceObject object) throws ConnectorException, JCoException {

        // Variable declaration
        Attributes<String, Object> attrs = new Attributes();
        Map<String, Object> paramMap = new HashMap<String, Object>();

        //Populating the Hash Map with parameters required to process the BAPI
        paramMap.put("metadata_bapiName", _additionalAttrBAPI);
        // The employee id is the only mandatory input placed in the map. The key prefixes group
        // entries into metadata, mandatory inputs and additional inputs for the processor.
        paramMap.put("mandatoryInputParams_PERNR", emp.getEmployeeId());

        // Checking if there is additional parameter required in the custom BAPI and populating the same
        if ((getAttribute("customParameterForAdditionalAttrBAPI")) != null) {
            paramMap.put("additionalInputParams_BAPIAdditionalAttributes", getAttribute("customParameterForAdditionalAttrBAPI"));
        }

        // The BAPI runs on the _destination field, not on the destination passed to
        // buildAccountObject.
        paramMap.put("metadata_destination", _destination);
        paramMap.put("metadata_structureName", "EMPLOYEE_DETAILS");
        paramMap.put("metadata_tableName", "ADDITIONAL_ATTRIBUTE_LIST");
        paramMap.put("ResourceObject", object);
        paramMap.put("schema", schema);

        // Creating the required inputs to execute the BAPI
        _bapiProcessorObject.createInputForBAPI(paramMap);

        // Execution of BAPI and storing its data to an JCoTable Object
        JCoTable outputTable = _bapiProcessorObject.executeBAPI(_mandatoryListForAddAttrBAPI);

        // Reading the BAPI Output table and adding its data to the attrs Attributes List
        readAdditionalAttributesFromTable(outputTable, schema, attrs);
        return attrs;
    }
}
