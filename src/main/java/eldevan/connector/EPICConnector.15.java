package eldevan.connector;

import connector.common.Util;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.ConnectionFailedException;
import eldevan.InvalidConfigurationException;
import eldevan.Item;
import eldevan.Result;
import eldevan.TimeoutException;
import eldevan.connector.Epic.webservices.core.CoreBindingStub;
import eldevan.connector.Epic.webservices.core.GetRecordsResultType;
import eldevan.connector.Epic.webservices.core.RecordSearchCriteriaType;
import eldevan.connector.Epic.webservices.core.RecordSearchStateType;
import eldevan.connector.Epic.webservices.core.ResultRecordFieldType;
import eldevan.connector.Epic.webservices.core.ResultRecordType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ForcePasswordChange;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ForcePasswordChangeResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordIn;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementForcePasswordChangeResponse;
import eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementStub;
import eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfAvailableTemplateSetup;
import eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetup;
import eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfig;

public class EPICConnector extends AbstractConnector {
    CoreBindingStub coreBinding = null;
    boolean isCreate = false;
    /**
     * When set, role and sublinked-template processing start from the account's current lists
     * instead of empty ones.
     */
    boolean isUpdate = false;
    PersonnelManagementStub stub2012 = null;

    /**
     * This is keyed by template ID. Each value holds StartDate, EndDate and LoginTypes. The
     * methods here only read it.
     */
    private Map<String, Map<String, Object>> existingLinkedTemplateConfigMap = new HashMap<String, Map<String, Object>>();

    /**
     * Retrieves the Epic Core Record based on the arguments passed.
     *
     * @param defaultStr
     * @param searchCriteria
     * @param searchStateContext
     * @param user
     */
    private GetRecordsResultType getEMPRecords(String defaultStr, RecordSearchCriteriaType searchCriteria, RecordSearchStateType searchStateContext, String user) {
        if (log.isDebugEnabled()) {
            log.debug("Entering getEMPRecords()...");
        }
        GetRecordsResultType result = null;
        try {
            result = coreBinding.getRecords("default", searchCriteria, searchStateContext, user);
        } catch (RemoteException e) {
            // The cause is checked before message text, so an unknown host is reported as a
            // configuration error even if its message also matches a later pattern.
            if (e.getCause() instanceof UnknownHostException) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Unknown host. " + e.getMessage());
                ex.setPossibleSuggestion("a) Furnish the correct Epic URL in the application configuration. b) Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host. ");
                throw ex;
            }
            // Messages are matched in this order: timeout, then SSL, then 404. A message matching
            // several patterns gets the first category. Anything unmatched becomes a connection
            // failure.
            if (this.compareExceptionMessage(e, "timed out")) {
                TimeoutException ex = new TimeoutException(e);
                ex.setDetailedError("Timeout occurred. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
                throw ex;
            } else if (this.compareExceptionMessage(e, "sun.security.validator.ValidatorException: PKIX path building failed") || this.compareExceptionMessage(e, "java.security.InvalidAlgorithmParameterException")) {
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("SSL certificate is not configured. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the SSL certificate is configured correctly.");
                throw ex;
            } else if (this.compareExceptionMessage(e, "404")) {
                String url = null;
                try {
                    // If the URL is malformed, url stays null and the suggestion shows "null" as
                    // the resource.
                    url = new URL(config.getString("xmlURL")).getPath();
                } catch (MalformedURLException e1) {
                    log.warn("The URL '" + config.getString("xmlURL") + "' is malformed. " + e.getMessage());
                }
                InvalidConfigurationException ex = new InvalidConfigurationException(e);
                ex.setDetailedError("Invalid response received from Epic system. Output: " + e.getMessage());
                ex.setPossibleSuggestion("a) Ensure the Epic Interconnect resource mentioned in the Epic URL is correct. "
                        + "The URL resource is " + url + " b) Ensure the scheme provided in Epic URL is correct. ");
                throw ex;
            } else {
                ConnectionFailedException ex = new ConnectionFailedException(e);
                ex.setDetailedError("Failed to connect to Epic System. " + e.getMessage());
                ex.setPossibleSuggestion("Ensure the Epic system host is reachable and there is a smooth connectivity between Identity Server and Epic host.");
                throw ex;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting getEMPRecords()...");
        }
        return result;
    }

    /**
     * Filters the records based on Status.
     *
     * @param records
     */
    private ResultRecordType[] filterInactiveRecords(ResultRecordType[] records) {
        if (log.isDebugEnabled()) {
            log.debug("Entering filterInactiveRecords()...");
        }
        // The array is sized for the worst case, where every record is active, and trimmed to the
        // real count on return.
        ResultRecordType[] activeRecordList = new ResultRecordType[records.length]; // Temp list to hold the active records list.
        int i = 0; // Index used to traverse the 'activeRecordList' list, that stores the records with Active Status.
        for (ResultRecordType record : records) {
            for (ResultRecordFieldType field : record.getAdditionalFields()) {
                // The title is matched case-insensitively but the value check is case-sensitive. A
                // record with no Status field, or a null status, is dropped.
                if (field.getTitle().equalsIgnoreCase("Status")) {
                    if ((field.getValue() != null) && (!field.getValue().contains("Inactive"))) {
                        // If the status field of the account has a value that does not contain 'Inactive', then the account is added to the active records list
                        activeRecordList[i++] = record;
                    } else {
                        if (log.isDebugEnabled()) {
                            log.debug("Skipping inactive account '" + record.getID() + "'.");
                        }
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting filterInactiveRecords()...");
        }
        // This trims to the number kept. For example, 5 records with 3 active yields an array of
        // length 3.
        return Arrays.copyOf(activeRecordList, i);
    }

    /**
     * Function to process all the operations for LinkedTemplateConfig and Create
     * LinkedTemplateConfig
     *
     * @param lstLinkedTemplates
     * @param lstLinkedTemplateConfigItems
     * @param userMap
     * @param defaultTemplate
     */
    @SuppressWarnings({
            "unchecked", "rawtypes"
    })
    private LinkedTemplatesConfig prepareLinkedTemplateConfig(List<Item> lstLinkedTemplates, List<Item> lstLinkedTemplateConfigItems, Map<String, Object> userMap,
                                                              String defaultTemplate) {
        if (log.isDebugEnabled()) {
            log.debug("Entering prepareLinkedTemplateConfig()...");
        }
        // The final map must be built first, because a Set with no default removes
        // DefaultLinkedTemplateID from userMap. That keeps the fallback below from restoring the
        // account's old default.
        LinkedHashMap<String, Map<String, Object>> finalMap = prepareFinalLinkedTemplateMap(lstLinkedTemplates, lstLinkedTemplateConfigItems, userMap, defaultTemplate);

        ArrayOfAvailableTemplateSetup templateSetupArray = new ArrayOfAvailableTemplateSetup();
        if (!Util.isEmpty(finalMap)) {
            for (String key : finalMap.keySet()) {
                Map<String, Object> configMap = finalMap.get(key);
                AvailableTemplateSetup templateSetup = new AvailableTemplateSetup();
                templateSetup.setLinkedTemplateID(getIDType(key));
                // configMap is null for a template added without existing or supplied config, so
                // only the ID is sent.
                if (configMap != null) {
                    templateSetup.setEndDate((String) configMap.get("EndDate"));
                    templateSetup.setStartDate((String) configMap.get("StartDate"));

                    if (configMap.get("LoginTypes") != null) {
                        List<String> loginTypesList = new ArrayList<String>();
                        // LoginTypes holds a String for one value and a List for several. Other
                        // types yield an empty login type list.
                        if (configMap.get("LoginTypes") instanceof String) {
                            loginTypesList.add((String) configMap.get("LoginTypes"));
                        } else if (configMap.get("LoginTypes") instanceof List) {
                            loginTypesList.addAll((List) configMap.get("LoginTypes"));
                        }
                        templateSetup.setLoginTypes(convertListToArrayOfString(loginTypesList));
                    }
                }
                templateSetupArray.addAvailableTemplateSetup(templateSetup);
            }
        }
        // If the caller gave no default, the account's current default is kept, unless a Set
        // removed it earlier.
        if (defaultTemplate == null && userMap != null) {
            String curDefaultTemplate = (String) userMap.get("DefaultLinkedTemplateID");
            if (curDefaultTemplate != null) {
                defaultTemplate = curDefaultTemplate;
            }
        }
        if (log.isDebugEnabled()) {
            log.debug(" defaultTemplate : " + defaultTemplate);
        }


        // If multiple LinkedTemplates exist, but DefaultTemplate is not provided by the user,
        // the first template is set as default template explicitly.
        if (defaultTemplate == null && finalMap.size() > 1) {
            // A LinkedHashMap keeps insertion order, so "first" means the first template put into
            // the final map. This only happens with more than one template; with exactly one, the
            // default stays null.
            Map.Entry<String, Map<String, Object>> entry = finalMap.entrySet().iterator().next();
            defaultTemplate = entry.getKey();
            if (log.isDebugEnabled()) {
                log.debug("No defaultLinkedTemplate received with multiple LinkedTemplates. Setting " + defaultTemplate + " as default.");
            }
        }
        // When no templates remain, any default is cleared, including one given by the caller, so
        // the request never names a default outside the list.
        if (finalMap.size() == 0 && userMap != null && userMap.get("DefaultLinkedTemplateID") != null) {
            defaultTemplate = null;
        }
        if (log.isDebugEnabled()) {
            log.debug("Setting Default Template as : " + defaultTemplate);
        }

        LinkedTemplatesConfig linkedTemplateConfig = new LinkedTemplatesConfig();
        linkedTemplateConfig.setAvailableLinkableTemplates(templateSetupArray);
        IDType idtype = new IDType();
        // The ID may be null here. Like sublinked templates, it is sent with type "External".
        idtype.setID(defaultTemplate);
        idtype.setType("External");
        linkedTemplateConfig.setDefaultTemplateID(idtype);
        if (log.isDebugEnabled()) {
            log.debug("Exiting prepareLinkedTemplateConfig()..");
        }
        return linkedTemplateConfig;
    }

    /**
     * This method prepares the final map from the values from Existing
     * LinkedTemplates and remove/add operation values
     *
     * @param lstLinkedTemplates
     * @param lstLinkedTemplateConfigItems
     * @param userMap
     * @param defaultTemplate
     */
    @SuppressWarnings({
            "rawtypes", "unchecked"
    })
    private LinkedHashMap<String, Map<String, Object>> prepareFinalLinkedTemplateMap(List<Item> lstLinkedTemplates, List<Item> lstLinkedTemplateConfigItems,
                                                                                     Map<String, Object> userMap, String defaultTemplate) {
        LinkedHashMap<String, Map<String, Object>> finalMap = new LinkedHashMap<String, Map<String, Object>>();
        // This starts from a copy, so Add and Remove act on the account's current templates
        // without changing the shared existing-config map.
        finalMap.putAll(existingLinkedTemplateConfigMap);

        // This flag is shared by both loops below, so only the first Set item in either list
        // clears the map. A later Set on config items adds to templates already set rather than
        // wiping them.
        boolean isSet = false;
        for (Item item : lstLinkedTemplates) {
            switch (item.getOperation()) {
                case Remove:
                    if (item.getValue() instanceof String) {
                        finalMap.remove((String) item.getValue());
                    } else if (item.getValue() instanceof List) {
                        for (String template : (List<String>) item.getValue()) {
                            finalMap.remove(template);
                        }
                    }
                    break;
                case Add:
                    if (item.getValue() instanceof String) {
                        // Re-adding a template keeps its existing config. A new template maps to
                        // null, which produces a setup with only an ID.
                        finalMap.put((String) item.getValue(), existingLinkedTemplateConfigMap.get((String) item.getValue()));
                    } else if (item.getValue() instanceof List) {
                        for (String template : (List<String>) item.getValue()) {
                            finalMap.put(template, existingLinkedTemplateConfigMap.get(template));
                        }
                    }
                    break;
                case Set:
                    if (!isSet) {
                        isSet = true;
                        finalMap.clear();
                        // A Set with no explicit default drops the account's old default, since it
                        // may not be among the new templates.
                        if (defaultTemplate == null && userMap != null) {
                            userMap.remove("DefaultLinkedTemplateID");
                        }
                    }
                    if (item.getValue() instanceof String) {
                        finalMap.put((String) item.getValue(), existingLinkedTemplateConfigMap.get((String) item.getValue()));
                    } else if (item.getValue() instanceof List) {
                        for (String template : (List<String>) item.getValue()) {
                            finalMap.put(template, existingLinkedTemplateConfigMap.get(template));
                        }
                    }
                    break;
            }
        }
        // Linked Template Config Items attribute
        for (Item item : lstLinkedTemplateConfigItems) {
            switch (item.getOperation()) {
                case Remove:
                    List<String> removeList = new ArrayList<String>();
                    if (item.getValue() instanceof String) {
                        removeList.add((String) item.getValue());
                    } else if (item.getValue() instanceof List) {
                        removeList.addAll((List<String>) item.getValue());
                    }
                    for (String removeConfig : removeList) {
                        if (Util.isNotNullOrEmpty(removeConfig)) {
                            // Only the ID before the first '#' is used, so removing a config item
                            // drops the whole template from the map, not just its settings.
                            String[] removeTemplate = removeConfig.split("#");
                            finalMap.remove(removeTemplate[0]);
                        }
                    }
                    break;
                case Add:
                    parseLinkedTemplateConfigValue(item.getValue(), finalMap);
                    break;
                case Set:
                    if (!isSet) {
                        isSet = true;
                        finalMap.clear();
                    }
                    // Each config Set with no default given drops the account's default. Unlike
                    // the template loop, this requires userMap to be non-null.
                    if (defaultTemplate == null) {
                        userMap.remove("DefaultLinkedTemplateID");
                    }
                    parseLinkedTemplateConfigValue(item.getValue(), finalMap);
                    break;
            }
        }
        return finalMap;
    }

    /**
     * This method parses the value for LinkedTemplateConfig
     */
    @SuppressWarnings("unchecked")
    private void parseLinkedTemplateConfigValue(Object value, Map<String, Map<String, Object>> finlMap) {
        List<String> linkedTemplateConfigList = new ArrayList<String>();

        if (value instanceof String) {
            // Adding value to linkedTemplateConfigList
            linkedTemplateConfigList.add((String) value);
        } else if (value instanceof List) {
            // Adding each value to linkedTemplateConfigList
            linkedTemplateConfigList.addAll((List<String>) value);
        }


        for (String valueAsString : linkedTemplateConfigList) {
            if (Util.isNotNullOrEmpty(valueAsString)) {
                // The expected format is "ID#StartDate#EndDate#LoginTypes". The -1 limit keeps
                // trailing empty fields, so "T1###" yields four parts and is accepted. Without it,
                // that value would yield one part and be skipped.
                String[] linkedTemplateConfigArray = valueAsString.trim().split("#", -1);
                // Exactly four fields are required; any other count is logged and skipped. Empty
                // fields are left out of the config map.
                if (linkedTemplateConfigArray != null && linkedTemplateConfigArray.length == 4) {
                    Map<String, Object> linkedTemplateConfigMap = new HashMap<String, Object>();
                    String startDate = linkedTemplateConfigArray[1];
                    if (Util.isNotNullOrEmpty(startDate)) {
                        prepareLinkedTemplatePropertyValue("StartDate", startDate.trim(), linkedTemplateConfigMap, linkedTemplateConfigArray[0].trim());
                    }

                    String endDate = linkedTemplateConfigArray[2];
                    if (Util.isNotNullOrEmpty(endDate)) {
                        prepareLinkedTemplatePropertyValue("EndDate", endDate.trim(), linkedTemplateConfigMap, linkedTemplateConfigArray[0].trim());
                    }

                    String loginTypes = linkedTemplateConfigArray[3];
                    if (Util.isNotNullOrEmpty(loginTypes)) {
                        Object loginTypesObject = null;
                        // A single login type stays a String and several become a List. Both forms
                        // are accepted at the LoginTypes check. For example, "A,B" becomes [A, B].
                        // The elements are not trimmed.
                        String[] loginTypesArray = loginTypes.split(",");
                        if (loginTypesArray.length == 1) {
                            loginTypesObject = loginTypes;
                        } else {
                            loginTypesObject = Arrays.asList(loginTypesArray);
                        }
                        prepareLinkedTemplatePropertyValue("LoginTypes", loginTypesObject, linkedTemplateConfigMap, linkedTemplateConfigArray[0].trim());
                    }
                    // An ID of "*" applies the parsed settings to every template in the map that
                    // is not in the existing config, which means newly added ones only. All of
                    // them share one map instance.
                    if ("*".equals(linkedTemplateConfigArray[0].trim())) {
                        for (Map.Entry<String, Map<String, Object>> entry : finlMap.entrySet()) {
                            if (!existingLinkedTemplateConfigMap.keySet().contains(entry.getKey())) {
                                entry.setValue(linkedTemplateConfigMap);
                            }
                        }
                    } else {
                        // This replaces any earlier config for the ID as a whole, so empty fields
                        // are dropped, not kept. For example, "T1#*##" keeps only the existing
                        // StartDate and loses EndDate and LoginTypes. Use "*" in a field to keep
                        // its existing value.
                        finlMap.put(linkedTemplateConfigArray[0].trim(), linkedTemplateConfigMap);
                    }
                } else {
                    if (log.isWarnEnabled()) {
                        log.warn("Skiping LinkedTemplateConfig due to Invalid format of LinkedTemplateConfig " + valueAsString);
                    }
                }
            }
        }
    }

    /**
     * Puts the user provided value into the config map, or the existing value
     * when the user provided value is '*'
     *
     * @param attrName
     * @param AttrValue
     * @param linkedTemplateConfigMap
     * @param linkedTemplateID
     */
    @SuppressWarnings("unchecked")
    private void prepareLinkedTemplatePropertyValue(String attrName, Object AttrValue, Map<String, Object> linkedTemplateConfigMap, String linkedTemplateID) {
        // A value of "*" keeps this template's existing value. If the template has none, the field
        // is left unset. A List value never equals "*".
        if (AttrValue.equals("*")) {
            Map<String, Object> existingValue = existingLinkedTemplateConfigMap.get(linkedTemplateID);
            if (existingValue != null && existingValue.get(attrName) != null) {
                linkedTemplateConfigMap.put(attrName, existingValue.get(attrName));
            }
        } else {
            linkedTemplateConfigMap.put(attrName, AttrValue);
        }
    }

    /**
     * Processes and form a complete final arraylist of UserRoles after
     * performing add, Set & Remove operations on old list
     * from existing user account
     *
     * @param lstUserRoles
     * @param userMap
     */
    @SuppressWarnings("unchecked")
    private ArrayOfIndexedRecordIn processUserRoles(List<Item> lstUserRoles, Map<String, Object> userMap) {
        if (log.isDebugEnabled()) {
            log.debug("Entering processUserRoles()...");
        }
        List<String> finalList = null;
        if (isUpdate) {
            // On update, edits are made directly on the list held in userMap, starting from the
            // account's current roles.
            finalList = (ArrayList<String>) userMap.get("UserRoles");
        }
        if (finalList == null) {
            finalList = new ArrayList<String>();
        }
        for (Item item : lstUserRoles) {
            Item.Operation op = item.getOperation();
            Object value = item.getValue();
            switch (op) {
                case Add:
                    if (item.getValue() instanceof List) {
                        // Add does not check for duplicates, so a role already present is listed
                        // twice.
                        finalList.addAll((ArrayList<String>) value);
                    } else if (item.getValue() instanceof String) {
                        finalList.add((String) value);
                    }
                    break;
                case Remove:
                    if (item.getValue() instanceof List) {
                        // removeAll drops every occurrence, while remove with a String drops only
                        // the first.
                        finalList.removeAll((ArrayList<String>) value);
                    } else if (item.getValue() instanceof String) {
                        finalList.remove((String) value);
                    }
                    break;
                case Set:
                    // In case of Set operation the old list
                    // is replaced with the new one.
                    finalList.clear();
                    if (item.getValue() instanceof List) {
                        finalList.addAll((ArrayList<String>) value);
                    } else if (item.getValue() instanceof String) {
                        finalList.add((String) value);
                    }
                    break;
            }
        }
        int userRoleCnt = finalList.size();
        ArrayOfIndexedRecordIn recordIn = new ArrayOfIndexedRecordIn();
        for (int i = 0; i < userRoleCnt; i++) {
            IndexedRecordIn ins = new IndexedRecordIn();
            // Indexes are 1-based strings. For example, 3 roles are sent as "1", "2", "3".
            ins.setIndex(new Integer(i + 1).toString());
            IDType idtype = new IDType();
            idtype.setID(finalList.get(i));
            // Roles are identified by name, while templates use type "External".
            idtype.setType("Name");
            ins.setIdentifier(idtype);
            recordIn.addIndexedRecordIn(ins);
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting processUserRoles()...");
        }
        return recordIn;
    }

    /**
     * Forms the final list of SubLinked Templates from old sublinked templates
     * from the current 'User Account'.
     * The old sublinked templates are modified based on the operations add, set,
     * remove.
     *
     * @param lstSubLinkedTemplates
     * @param userMap
     */
    @SuppressWarnings("unchecked")
    private ArrayOfIndexedRecordIn processSubLinkedTemplates(List<Item> lstSubLinkedTemplates, Map<String, Object> userMap) {
        if (log.isDebugEnabled()) {
            log.debug("Entering processSubLinkedTemplates()...");
        }

        List<String> finalList = new ArrayList<String>();

        boolean bOpSet = false;
        if (isUpdate) {
            // On update, edits are made directly on the list held in userMap. A create always
            // starts empty.
            finalList = (ArrayList<String>) userMap.get("LinkedSubtemplateIDs");
            if (finalList == null)
                finalList = new ArrayList<String>();
        }

        Item.Operation op;
        for (Item item : lstSubLinkedTemplates) {
            op = item.getOperation();
            // Any value that is not a String is cast to a List.
            if (op.equals(Item.Operation.Remove)) {
                if (item.getValue() instanceof String)
                    finalList.remove(item.getValue().toString());
                else
                    finalList.removeAll((List<String>) item.getValue());
            } else if (op.equals(Item.Operation.Add)) {
                if (item.getValue() instanceof String)
                    finalList.add(item.getValue().toString());
                else
                    finalList.addAll((List<String>) item.getValue());
            } else if (op.equals(Item.Operation.Set)) {
                // Only the first Set item clears the list, so all Set items in one request are
                // combined.
                if (!bOpSet) {
                    finalList.clear();
                    bOpSet = true;
                }
                if (item.getValue() instanceof String)
                    finalList.add(item.getValue().toString());
                else
                    finalList.addAll((List<String>) item.getValue());
            }
        }
        if (log.isDebugEnabled()) {

            log.debug("Adding to final list of SublinkedTemplates with count : " + finalList.size());
            int tempCount = 0;
            for (String curTemp : finalList) {
                tempCount++;
                log.debug(tempCount + " Sub Linked Template Name : " + curTemp);
            }
        }

        int cnt = 0;
        int i = 0;
        int linkedTemplateCnt = finalList.size();
        ArrayOfIndexedRecordIn recordIn = new ArrayOfIndexedRecordIn();
        for (i = 0; i < linkedTemplateCnt; i++) {
            IndexedRecordIn ins = new IndexedRecordIn();
            cnt++;
            IDType idtype = new IDType();
            idtype.setID(finalList.get(i));
            idtype.setType("External");
            ins.setIdentifier(idtype);
            // cnt gives 1-based indexes matching list order.
            ins.setIndex(new Integer(cnt).toString());
            recordIn.addIndexedRecordIn(ins);
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting processSubLinkedTemplates()...");
        }
        return recordIn;
    }

    /**
     * Perform force password change on an EPIC account
     *
     * @param nativeIdentifier
     * @return Committed
     */

    private Result forcePasswordChange(String nativeIdentifier) {
        if (log.isDebugEnabled()) {
            log.debug("Entering forcePasswordChange()...");
            log.debug("Force password change for the account '" + nativeIdentifier + "'.");
        }
        // Status starts as Committed. The message check below only logs, so a response with no
        // messages still returns Committed.
        Result result = new Result(Result.Status.Committed);
        // Outside a create, the personnel module is always reconnected. During a create, the
        // existing stub is reused and a connection is only made if it is still null.
        if (!isCreate) {
            connectPersonnelManagementModule();
        }

        ForcePasswordChange forcePasswordChangeRequest = new ForcePasswordChange();
        forcePasswordChangeRequest.setUserID(nativeIdentifier);
        forcePasswordChangeRequest.setUserIDType("External");

        if (stub2012 == null) {
            connectPersonnelManagementModule();
        }
        ForcePasswordChangeResponse changeResponse = performForcePasswordChange(forcePasswordChangeRequest);
        // This assumes the response and its result are non-null.
        PersonnelManagementForcePasswordChangeResponse passwordChangeResponse = changeResponse.getForcePasswordChangeResult();

        if (passwordChangeResponse.getMessages() != null) {
            String[] message = passwordChangeResponse.getMessages().getString();

            if (message.length > 0) {
                result.setStatus(Result.Status.Committed);
                if (log.isDebugEnabled()) {
                    log.debug("Force password change flag updated sucessfully for the Epic user '" + nativeIdentifier + "'.");
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("Exiting forcePasswordChange()...");
        }
        return result;
    }
}
