/*
 * Holds the user ID, its ID type, an item array and six arrays of indexed input records, each
 * stored exactly as passed with no checks. Each setter adds its member's name to tracked, and the
 * name stays there even if null is set later. Unlike the generated request class, this stub writes
 * no SOAP XML, so nothing here shows how these fields are sent.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2015;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class SetReportSelectionCriteria implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localUserID;
    private String localUserIDType;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfItem localItems;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn localReportAuthorizedDepartmentGroups;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn localReportAuthorizedDepartments;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn localReportAuthorizedLocations;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn localReportAuthorizedProviders;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn localReportAuthorizedServiceAreas;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn localReportAuthorizedUsers;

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

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn getReportAuthorizedDepartmentGroups() {
        return localReportAuthorizedDepartmentGroups;
    }

    public void setReportAuthorizedDepartmentGroups(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn param) {
        localReportAuthorizedDepartmentGroups = param;
        tracked.add("ReportAuthorizedDepartmentGroups");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn getReportAuthorizedDepartments() {
        return localReportAuthorizedDepartments;
    }

    public void setReportAuthorizedDepartments(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn param) {
        localReportAuthorizedDepartments = param;
        tracked.add("ReportAuthorizedDepartments");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn getReportAuthorizedLocations() {
        return localReportAuthorizedLocations;
    }

    public void setReportAuthorizedLocations(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn param) {
        localReportAuthorizedLocations = param;
        tracked.add("ReportAuthorizedLocations");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn getReportAuthorizedProviders() {
        return localReportAuthorizedProviders;
    }

    public void setReportAuthorizedProviders(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn param) {
        localReportAuthorizedProviders = param;
        tracked.add("ReportAuthorizedProviders");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn getReportAuthorizedServiceAreas() {
        return localReportAuthorizedServiceAreas;
    }

    public void setReportAuthorizedServiceAreas(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn param) {
        localReportAuthorizedServiceAreas = param;
        tracked.add("ReportAuthorizedServiceAreas");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn getReportAuthorizedUsers() {
        return localReportAuthorizedUsers;
    }

    public void setReportAuthorizedUsers(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIndexedRecordIn param) {
        localReportAuthorizedUsers = param;
        tracked.add("ReportAuthorizedUsers");
    }
}
