package eldevan.connector.Epic.webservices.personnelmanagement2015;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ViewCurrentReportSelectionCriteriaResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementViewCurrentReportSelectionCriteriaResponse localViewCurrentReportSelectionCriteriaResult;

    public eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementViewCurrentReportSelectionCriteriaResponse getViewCurrentReportSelectionCriteriaResult() {
        return localViewCurrentReportSelectionCriteriaResult;
    }

    public void setViewCurrentReportSelectionCriteriaResult(eldevan.connector.Epic.webservices.personnelmanagement2015.PersonnelManagementViewCurrentReportSelectionCriteriaResponse param) {
        localViewCurrentReportSelectionCriteriaResult = param;
        tracked.add("ViewCurrentReportSelectionCriteriaResult");
    }
}
