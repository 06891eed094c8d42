/*
 * Holds six arrays of indexed output records, each returned exactly as set; every setter also adds
 * its member's name to tracked, and no code removes a name, so tracked lists every member ever
 * set, even one set to null. Unlike the generated web-service class, this stub has no code to
 * parse or write SOAP XML.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2015;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class PersonnelManagementViewCurrentReportSelectionCriteriaResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut localReportAuthorizedDepartmentGroups;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut localReportAuthorizedDepartments;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut localReportAuthorizedLocations;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut localReportAuthorizedProviders;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut localReportAuthorizedServiceAreas;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut localReportAuthorizedUsers;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut getReportAuthorizedDepartmentGroups() {
        return localReportAuthorizedDepartmentGroups;
    }

    public void setReportAuthorizedDepartmentGroups(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut param) {
        localReportAuthorizedDepartmentGroups = param;
        tracked.add("ReportAuthorizedDepartmentGroups");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut getReportAuthorizedDepartments() {
        return localReportAuthorizedDepartments;
    }

    public void setReportAuthorizedDepartments(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut param) {
        localReportAuthorizedDepartments = param;
        tracked.add("ReportAuthorizedDepartments");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut getReportAuthorizedLocations() {
        return localReportAuthorizedLocations;
    }

    public void setReportAuthorizedLocations(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut param) {
        localReportAuthorizedLocations = param;
        tracked.add("ReportAuthorizedLocations");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut getReportAuthorizedProviders() {
        return localReportAuthorizedProviders;
    }

    public void setReportAuthorizedProviders(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut param) {
        localReportAuthorizedProviders = param;
        tracked.add("ReportAuthorizedProviders");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut getReportAuthorizedServiceAreas() {
        return localReportAuthorizedServiceAreas;
    }

    public void setReportAuthorizedServiceAreas(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut param) {
        localReportAuthorizedServiceAreas = param;
        tracked.add("ReportAuthorizedServiceAreas");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut getReportAuthorizedUsers() {
        return localReportAuthorizedUsers;
    }

    public void setReportAuthorizedUsers(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordOut param) {
        localReportAuthorizedUsers = param;
        tracked.add("ReportAuthorizedUsers");
    }
}
