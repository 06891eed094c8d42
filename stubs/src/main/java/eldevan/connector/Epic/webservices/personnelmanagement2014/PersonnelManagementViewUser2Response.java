/*
 * Holds the user record that this stub's store keeps and that viewUser returns. Each setter
 * records the member's name in tracked. A generated setter for an optional element sets its
 * tracker only when the value is not null. Here the name is recorded even for null, and no setter
 * ever removes a name.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class PersonnelManagementViewUser2Response implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType localAuthenticationConfigurationID;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.BlockStatus localBlockStatus;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper1;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper2;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper3;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper4;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper5;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localCategoryReportGrouper6;
    private String localContactComment;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedString localCustomUserDictionaries;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType localDefaultLoginDepartmentID;
    private eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfEmployeeDemographics localEmployeeDemographics;
    private String localEndDate;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfExternalIdentifier localExternalIdentifiers;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localInBasketClassifications;
    private boolean localIsActive;
    private boolean localIsPasswordChangeRequired;
    private String localLDAPOverrideID;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType localLinkedProviderID;
    private eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfigOut localLinkedTemplatesConfig;
    private String localName;
    private String localNotes;
    private String localProviderAtLoginOption;
    private String localReportGrouper1;
    private String localReportGrouper2;
    private String localReportGrouper3;
    private String localSex;
    private String localStartDate;
    private String localUserAlias;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType localUserIDs;
    private eldevan.connector.Epic.webservices.personnelmanagement2014.PersonName localUserComplexName;
    private String localUserDictionaryPath;
    private String localUserPhotoPath;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut localUserRoleIDs;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut localUserSubtemplateIDs;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType getAuthenticationConfigurationID() {
        return localAuthenticationConfigurationID;
    }

    public void setAuthenticationConfigurationID(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType param) {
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

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedString getCustomUserDictionaries() {
        return localCustomUserDictionaries;
    }

    public void setCustomUserDictionaries(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedString param) {
        localCustomUserDictionaries = param;
        tracked.add("CustomUserDictionaries");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType getDefaultLoginDepartmentID() {
        return localDefaultLoginDepartmentID;
    }

    public void setDefaultLoginDepartmentID(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType param) {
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

    public boolean getIsPasswordChangeRequired() {
        return localIsPasswordChangeRequired;
    }

    public void setIsPasswordChangeRequired(boolean param) {
        localIsPasswordChangeRequired = param;
        tracked.add("IsPasswordChangeRequired");
    }

    public String getLDAPOverrideID() {
        return localLDAPOverrideID;
    }

    public void setLDAPOverrideID(String param) {
        localLDAPOverrideID = param;
        tracked.add("LDAPOverrideID");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType getLinkedProviderID() {
        return localLinkedProviderID;
    }

    public void setLinkedProviderID(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType param) {
        localLinkedProviderID = param;
        tracked.add("LinkedProviderID");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfigOut getLinkedTemplatesConfig() {
        return localLinkedTemplatesConfig;
    }

    public void setLinkedTemplatesConfig(eldevan.connector.Epic.webservices.personnelmanagement2014.LinkedTemplatesConfigOut param) {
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

    public String getUserAlias() {
        return localUserAlias;
    }

    public void setUserAlias(String param) {
        localUserAlias = param;
        tracked.add("UserAlias");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType getUserIDs() {
        return localUserIDs;
    }

    public void setUserIDs(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType param) {
        localUserIDs = param;
        tracked.add("UserIDs");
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

    public String getUserPhotoPath() {
        return localUserPhotoPath;
    }

    public void setUserPhotoPath(String param) {
        localUserPhotoPath = param;
        tracked.add("UserPhotoPath");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut getUserRoleIDs() {
        return localUserRoleIDs;
    }

    public void setUserRoleIDs(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut param) {
        localUserRoleIDs = param;
        tracked.add("UserRoleIDs");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut getUserSubtemplateIDs() {
        return localUserSubtemplateIDs;
    }

    public void setUserSubtemplateIDs(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut param) {
        localUserSubtemplateIDs = param;
        tracked.add("UserSubtemplateIDs");
    }
}
