package eldevan.connector;

import connector.common.Util;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import eldevan.AbstractConnector;
import eldevan.Schema;
import eldevan.connector.Epic.webservices.core.CategorySearchStateType;
import eldevan.connector.Epic.webservices.core.CategoryType;
import eldevan.connector.Epic.webservices.core.GetCategoriesResultType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IDType;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordOut;
import eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetupOut;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response;

public class EPICConnector extends AbstractConnector {

    // A Map of Block Reason Codes values
    private Map<String,String> blockReasonCodesMap = new HashMap<String,String>();

    /**
     * Method to prepare linked template config info
     * 
     * @param linkedTemplateID
     * @param linkedTemplateName
     * @param availableTemplate
     * @return
     */
    private String prepareLinkedTemplateConfigList(String linkedTemplateID, String linkedTemplateName,
            AvailableTemplateSetupOut availableTemplate) {

        String prepareLinkedTemplateConfig = null;

        if (Util.isNotNullOrEmpty(linkedTemplateID)) {

            prepareLinkedTemplateConfig = "Id = " + linkedTemplateID + " ; ";

            if (Util.isNotNullOrEmpty(linkedTemplateName)) {
                prepareLinkedTemplateConfig = prepareLinkedTemplateConfig + ("Name" + " = " + linkedTemplateName
                        + " ; ");
            }
            if (availableTemplate != null) {
                String startDate = availableTemplate.getStartDate();
                if (Util.isNotNullOrEmpty(startDate)) {
                    prepareLinkedTemplateConfig = prepareLinkedTemplateConfig + ("StartDate" + " = " + startDate
                            + " ; ");
                }

                String endDate = availableTemplate.getEndDate();
                if (Util.isNotNullOrEmpty(endDate)) {
                    prepareLinkedTemplateConfig = prepareLinkedTemplateConfig + ("EndDate" + " = " + endDate + " ; ");
                }

                // Login types are written in List.toString form, e.g. "LoginTypes = [A, B] ; ".
                List<String> loginTypesList = convertArrayOfStringToList(availableTemplate.getLoginTypes());
                if (!Util.isEmpty(loginTypesList)) {
                    prepareLinkedTemplateConfig = prepareLinkedTemplateConfig + ("LoginTypes" + " = " + loginTypesList
                            .toString() + " ; ");
                }

                // Drop the trailing " ; " separator
                if (Util.isNotNullOrEmpty(prepareLinkedTemplateConfig)) {
                    // Strips the three-character " ; " left by the last appended field, e.g. "Id =
                    // 7 ; Name = Sales ; " becomes "Id = 7 ; Name = Sales".
                    prepareLinkedTemplateConfig = prepareLinkedTemplateConfig.substring(0, prepareLinkedTemplateConfig
                            .length() - 3);
                    return prepareLinkedTemplateConfig;
                }
            }
        }
        // Null is returned when the ID is empty or when no available template is given, even if a
        // name is present.
        return null;
    }

    /**
     * Method to parse linked sub-template IDs from the response.
     * 
     * @param accountMap
     * @param attribute
     * @param response
     */
    private void parseResponseForLinkedSubTemplateID(Map<String, Object> accountMap, Schema.Attribute attribute,
                                                     PersonnelManagementViewUser2Response response) {

        if (log.isDebugEnabled())
            log.debug(("Entering parseResponseForLinkedSubTemplateID()..."));

        String linkedSubTemplateName = "";
        String linkedSubTemplateID = "";
        HashMap<String, String> linkedSubTemplateIDNameMap = new HashMap<>();

        ArrayOfIndexedRecordOut arrSubTempIndexOuts = response.getUserSubtemplateIDs();
        if (arrSubTempIndexOuts != null && arrSubTempIndexOuts.getIndexedRecordOut() != null && arrSubTempIndexOuts
                .getIndexedRecordOut().length > 0) {
            IndexedRecordOut[] indexOut = response.getUserSubtemplateIDs().getIndexedRecordOut();
            ArrayList<String> linkedSubTempEntList = new ArrayList<String>();
            for (IndexedRecordOut linkedSubTempIndex : indexOut) {

                ArrayOfIDType arrlinkedSubTempIDs = linkedSubTempIndex.getIdentifiers();
                if (arrlinkedSubTempIDs != null && arrlinkedSubTempIDs.getIDType() != null && arrlinkedSubTempIDs
                        .getIDType().length > 0) {

                    IDType[] idTypes = arrlinkedSubTempIDs.getIDType();
                    for (IDType linkedSubTempID : idTypes) {

                        // Only External identifiers feed the ID list. Name identifiers only supply
                        // the name paired with the ID in the map.
                        if (linkedSubTempID.getType().equalsIgnoreCase("External")) {
                            if (log.isDebugEnabled())
                                log.debug("Attribute '" + attribute.getName() + "' , Value '" + linkedSubTempID
                                        .getID() + "'.");

                            linkedSubTemplateID = linkedSubTempID.getID().trim();
                            linkedSubTempEntList.add(linkedSubTemplateID);
                        }

                        else if (linkedSubTempID.getType().equalsIgnoreCase("Name")) {
                            if (log.isDebugEnabled())
                                log.debug("Attribute '" + attribute.getName() + "' , Value '" + linkedSubTempID
                                        .getID() + "'.");

                            linkedSubTemplateName = linkedSubTempID.getID().trim();

                        }

                    }

                    // Each record adds one map entry keyed by the last External ID seen. A
                    // repeated ID overwrites its earlier name, while the list keeps every
                    // occurrence.
                    linkedSubTemplateIDNameMap.put(linkedSubTemplateID, linkedSubTemplateName);
                }

            }

            if (log.isDebugEnabled())
                log.debug("Attribute 'LinkedSubtemplateIDs' Value '" + linkedSubTempEntList + "'.");

            // Nothing is put into the account map when the response has no sub-template records.
            accountMap.put("LinkedSubtemplateIDs", linkedSubTempEntList);

            // The ID-to-name map is published only when reading linked sub-template objects.
            if ("linkedSubTemplate".equals(objectType)) {
                if (log.isDebugEnabled())
                    log.debug("Attribute 'LinkedSubTemplateIDNameMap' Value '" + linkedSubTemplateIDNameMap + "'.");

                accountMap.put("LinkedSubTemplateIDNameMap", linkedSubTemplateIDNameMap);
            }

        }
        if (log.isDebugEnabled())
            log.debug(("Exiting parseResponseForLinkedSubTemplateID()..."));
    }

    /**
     * Method to parse user role IDs from the response.
     * 
     * @param accountMap
     * @param attribute
     * @param response
     */
    private void parseResponseForUserRoles(Map<String, Object> accountMap, Schema.Attribute attribute,
                                           PersonnelManagementViewUser2Response response) {

        if (log.isDebugEnabled())
            log.debug(("Entering parseResponseForUserRoles()..."));

        ArrayOfIndexedRecordOut arrUserRolesIDs = response.getUserRoleIDs();
        if (arrUserRolesIDs != null && arrUserRolesIDs.getIndexedRecordOut() != null && arrUserRolesIDs
                .getIndexedRecordOut().length > 0) {
            IndexedRecordOut[] indexOut = response.getUserRoleIDs().getIndexedRecordOut();
            ArrayList<String> userRolesEntList = new ArrayList<String>();
            for (IndexedRecordOut userRolesIndex : indexOut) {
                ArrayOfIDType arrUserRolesIdentitfiers = userRolesIndex.getIdentifiers();
                if (arrUserRolesIdentitfiers != null && arrUserRolesIdentitfiers.getIDType() != null && arrUserRolesIdentitfiers
                        .getIDType().length > 0) {
                    IDType[] idTypes = userRolesIndex.getIdentifiers().getIDType();
                    for (IDType userRolesID : idTypes) {
                        // Takes only the first Name identifier of each role record. Records
                        // without one add nothing, so the list can be empty even when records
                        // exist.
                        if (userRolesID.getType().equalsIgnoreCase("Name")) {
                            userRolesEntList.add(userRolesID.getID());
                            break;
                        }

                    }

                }
            }

            if (log.isDebugEnabled())
                log.debug("Attribute 'UserRoles' , Value '" + userRolesEntList + "'.");

            // The attribute is set only when role records exist. It is left out entirely
            // otherwise.
            accountMap.put("UserRoles", userRolesEntList);
        }

        if (log.isDebugEnabled())
            log.debug(("Exiting parseResponseForUserRoles()..."));
    }

    /**
     * Method to set the block reason code map
     */
    private void setBlockReasonCodeMap() {

        if (log.isDebugEnabled())
            log.debug("Entering setBlockReasonCodeMap()...");

        // The configured site name is passed as the user ID for the category lookup.
        String userID = config.getString("siteName");

        final String CLASSIFICATION_ITEM = "55";
        GetCategoriesResultType categories = null;
        CategorySearchStateType searchStateType = null;
        // Pages through the categories. The first request passes a null search state, and each
        // response's state drives the next request until none is returned.
        do {
            categories = getCategories(userID, CLASSIFICATION_ITEM, searchStateType);
            searchStateType = categories.getSearchStateContext();
            CategoryType[] catTypeArray = categories.getCategories();
            for (CategoryType catType : catTypeArray) {
                // Categories without a number are skipped. A number repeated on a later page
                // overwrites the earlier title.
                if (Util.isNotNullOrEmpty(catType.getNumber()))
                    blockReasonCodesMap.put(catType.getNumber(), catType.getTitle());

            }

        } while (searchStateType != null);

        if (log.isDebugEnabled())
            log.debug("Exiting setBlockReasonCodeMap()...");

    }

    /**
     * Method to set account status
     * 
     * @param response
     * @param acct
     */
    private void setAccountStatus(PersonnelManagementViewUser2Response response, Map<String, Object> acct) {

        if (log.isDebugEnabled())
            log.debug("Entering setAccountStatus()...");

        // The reason code map is filled on first use and reused by later calls. If the lookup
        // returns no usable entries, it stays empty and is requested again on the next call.
        if (Util.isEmpty(blockReasonCodesMap))
            setBlockReasonCodeMap();

        boolean isActive = response.getIsActive();
        if (!isActive)
            acct.put("*disabled*", true);

        // An inactive account that is also blocked still gets the blocked handling, so it may
        // carry both the disabled and locked flags.
        boolean isBlocked = response.getBlockStatus().getIsBlocked();
        String blockReason = response.getBlockStatus().getReason();

        if (log.isDebugEnabled())
            log.debug("Received isActive = " + isActive + " , isBlocked = " + isBlocked + " and blockReason is " +
                    blockReason + ".");

        if (isBlocked) {
            // set the default lock reason code to '10' if it is not set(optional)
            String lockReasonCode = config.getString("lockReasonCode");
            if (Util.isNullOrEmpty(lockReasonCode)) {

                if (log.isDebugEnabled())
                    log.debug("Defaulting lock reason code to 10");

                // Used when no lock reason code is configured.
                lockReasonCode = "10";
            }

            // Only a block whose trimmed reason text exactly equals the title mapped from the lock
            // reason code counts as locked. Any other reason, or a code missing from the map,
            // marks the account disabled instead.
            if (blockReason != null && blockReasonCodesMap != null && blockReason.trim().equals(blockReasonCodesMap
                    .get(lockReasonCode)))
                acct.put("*locked*", true);
            else{
                acct.put("*disabled*", true);
            }
        }

        if (log.isDebugEnabled())
            log.debug("Exiting setAccountStatus()...");

    }

}
