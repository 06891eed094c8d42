/*
 * Carries an update request, and createUser reads this same class for the new user's values. Each
 * setter records the member's name in tracked. A generated setter for an optional element sets its
 * tracker only when the value is not null. Here the name is recorded even for null, and no setter
 * ever removes a name.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class UpdateUserE implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IDType localAuthenticationConfigurationID;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.BlockStatus localBlockStatus;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper1;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper2;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper3;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper4;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper5;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper6;
    private String localContactComment;
    private String localContactDate;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedString localCustomUserDictionaries;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IDType localDefaultLoginDepartmentID;
    private eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfEmployeeDemographics localEmployeeDemographics;
    private String localEndDate;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalIdentifier localExternalIdentifiers;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localInBasketClassifications;
    private boolean localIsActive;
    private String localLDAPOverrideID;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IDType localLinkedProviderID;
    private eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfig localLinkedTemplatesConfig;
    private String localName;
    private String localNotes;
    private String localProviderAtLoginOption;
    private String localReportGrouper1;
    private String localReportGrouper2;
    private String localReportGrouper3;
    private String localSex;
    private String localStartDate;
    private String localSystemLoginID;
    private String localUserAlias;
    private eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName localUserComplexName;
    private String localUserDictionaryPath;
    private String localUserInternalID;
    private String localUserPhotoPath;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn localUserRoleIDs;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn localUserSubtemplateIDs;
    private String localUserID;
    private String localUserIDType;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem localItems;
    private boolean localForceContactCreation;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IDType getAuthenticationConfigurationID() {
        return localAuthenticationConfigurationID;
    }

    public void setAuthenticationConfigurationID(eldevan.connector.Epic.webservices.personnelmanagement2012.IDType param) {
        localAuthenticationConfigurationID = param;
        tracked.add("AuthenticationConfigurationID");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.BlockStatus getBlockStatus() {
        return localBlockStatus;
    }

    public void setBlockStatus(eldevan.connector.Epic.webservices.personnelmanagement2012.BlockStatus param) {
        localBlockStatus = param;
        tracked.add("BlockStatus");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getCategoryReportGrouper1() {
        return localCategoryReportGrouper1;
    }

    public void setCategoryReportGrouper1(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localCategoryReportGrouper1 = param;
        tracked.add("CategoryReportGrouper1");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getCategoryReportGrouper2() {
        return localCategoryReportGrouper2;
    }

    public void setCategoryReportGrouper2(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localCategoryReportGrouper2 = param;
        tracked.add("CategoryReportGrouper2");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getCategoryReportGrouper3() {
        return localCategoryReportGrouper3;
    }

    public void setCategoryReportGrouper3(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localCategoryReportGrouper3 = param;
        tracked.add("CategoryReportGrouper3");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getCategoryReportGrouper4() {
        return localCategoryReportGrouper4;
    }

    public void setCategoryReportGrouper4(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localCategoryReportGrouper4 = param;
        tracked.add("CategoryReportGrouper4");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getCategoryReportGrouper5() {
        return localCategoryReportGrouper5;
    }

    public void setCategoryReportGrouper5(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localCategoryReportGrouper5 = param;
        tracked.add("CategoryReportGrouper5");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getCategoryReportGrouper6() {
        return localCategoryReportGrouper6;
    }

    public void setCategoryReportGrouper6(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localCategoryReportGrouper6 = param;
        tracked.add("CategoryReportGrouper6");
    }

    public String getContactComment() {
        return localContactComment;
    }

    public void setContactComment(String param) {
        localContactComment = param;
        tracked.add("ContactComment");
    }

    public String getContactDate() {
        return localContactDate;
    }

    public void setContactDate(String param) {
        localContactDate = param;
        tracked.add("ContactDate");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedString getCustomUserDictionaries() {
        return localCustomUserDictionaries;
    }

    public void setCustomUserDictionaries(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedString param) {
        localCustomUserDictionaries = param;
        tracked.add("CustomUserDictionaries");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IDType getDefaultLoginDepartmentID() {
        return localDefaultLoginDepartmentID;
    }

    public void setDefaultLoginDepartmentID(eldevan.connector.Epic.webservices.personnelmanagement2012.IDType param) {
        localDefaultLoginDepartmentID = param;
        tracked.add("DefaultLoginDepartmentID");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfEmployeeDemographics getEmployeeDemographics() {
        return localEmployeeDemographics;
    }

    public void setEmployeeDemographics(eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfEmployeeDemographics param) {
        localEmployeeDemographics = param;
        tracked.add("EmployeeDemographics");
    }

    public String getEndDate() {
        return localEndDate;
    }

    public void setEndDate(String param) {
        localEndDate = param;
        tracked.add("EndDate");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalIdentifier getExternalIdentifiers() {
        return localExternalIdentifiers;
    }

    public void setExternalIdentifiers(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalIdentifier param) {
        localExternalIdentifiers = param;
        tracked.add("ExternalIdentifiers");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getInBasketClassifications() {
        return localInBasketClassifications;
    }

    public void setInBasketClassifications(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localInBasketClassifications = param;
        tracked.add("InBasketClassifications");
    }

    public boolean getIsActive() {
        return localIsActive;
    }

    public void setIsActive(boolean param) {
        localIsActive = param;
        tracked.add("IsActive");
    }

    public String getLDAPOverrideID() {
        return localLDAPOverrideID;
    }

    public void setLDAPOverrideID(String param) {
        localLDAPOverrideID = param;
        tracked.add("LDAPOverrideID");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IDType getLinkedProviderID() {
        return localLinkedProviderID;
    }

    public void setLinkedProviderID(eldevan.connector.Epic.webservices.personnelmanagement2012.IDType param) {
        localLinkedProviderID = param;
        tracked.add("LinkedProviderID");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfig getLinkedTemplatesConfig() {
        return localLinkedTemplatesConfig;
    }

    public void setLinkedTemplatesConfig(eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfig param) {
        localLinkedTemplatesConfig = param;
        tracked.add("LinkedTemplatesConfig");
    }

    public String getName() {
        return localName;
    }

    public void setName(String param) {
        localName = param;
        tracked.add("Name");
    }

    public String getNotes() {
        return localNotes;
    }

    public void setNotes(String param) {
        localNotes = param;
        tracked.add("Notes");
    }

    public String getProviderAtLoginOption() {
        return localProviderAtLoginOption;
    }

    public void setProviderAtLoginOption(String param) {
        localProviderAtLoginOption = param;
        tracked.add("ProviderAtLoginOption");
    }

    public String getReportGrouper1() {
        return localReportGrouper1;
    }

    public void setReportGrouper1(String param) {
        localReportGrouper1 = param;
        tracked.add("ReportGrouper1");
    }

    public String getReportGrouper2() {
        return localReportGrouper2;
    }

    public void setReportGrouper2(String param) {
        localReportGrouper2 = param;
        tracked.add("ReportGrouper2");
    }

    public String getReportGrouper3() {
        return localReportGrouper3;
    }

    public void setReportGrouper3(String param) {
        localReportGrouper3 = param;
        tracked.add("ReportGrouper3");
    }

    public String getSex() {
        return localSex;
    }

    public void setSex(String param) {
        localSex = param;
        tracked.add("Sex");
    }

    public String getStartDate() {
        return localStartDate;
    }

    public void setStartDate(String param) {
        localStartDate = param;
        tracked.add("StartDate");
    }

    public String getSystemLoginID() {
        return localSystemLoginID;
    }

    public void setSystemLoginID(String param) {
        localSystemLoginID = param;
        tracked.add("SystemLoginID");
    }

    public String getUserAlias() {
        return localUserAlias;
    }

    public void setUserAlias(String param) {
        localUserAlias = param;
        tracked.add("UserAlias");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName getUserComplexName() {
        return localUserComplexName;
    }

    public void setUserComplexName(eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName param) {
        localUserComplexName = param;
        tracked.add("UserComplexName");
    }

    public String getUserDictionaryPath() {
        return localUserDictionaryPath;
    }

    public void setUserDictionaryPath(String param) {
        localUserDictionaryPath = param;
        tracked.add("UserDictionaryPath");
    }

    public String getUserInternalID() {
        return localUserInternalID;
    }

    public void setUserInternalID(String param) {
        localUserInternalID = param;
        tracked.add("UserInternalID");
    }

    public String getUserPhotoPath() {
        return localUserPhotoPath;
    }

    public void setUserPhotoPath(String param) {
        localUserPhotoPath = param;
        tracked.add("UserPhotoPath");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn getUserRoleIDs() {
        return localUserRoleIDs;
    }

    public void setUserRoleIDs(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn param) {
        localUserRoleIDs = param;
        tracked.add("UserRoleIDs");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn getUserSubtemplateIDs() {
        return localUserSubtemplateIDs;
    }

    public void setUserSubtemplateIDs(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn param) {
        localUserSubtemplateIDs = param;
        tracked.add("UserSubtemplateIDs");
    }

    public String getUserID() {
        return localUserID;
    }

    public void setUserID(String param) {
        localUserID = param;
        tracked.add("UserID");
    }

    public String getUserIDType() {
        return localUserIDType;
    }

    public void setUserIDType(String param) {
        localUserIDType = param;
        tracked.add("UserIDType");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem getItems() {
        return localItems;
    }

    public void setItems(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem param) {
        localItems = param;
        tracked.add("Items");
    }

    public boolean getForceContactCreation() {
        return localForceContactCreation;
    }

    public void setForceContactCreation(boolean param) {
        localForceContactCreation = param;
        tracked.add("ForceContactCreation");
    }
}
