package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ForcePasswordChangeResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementForcePasswordChangeResponse localForcePasswordChangeResult;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementForcePasswordChangeResponse getForcePasswordChangeResult() {
        return localForcePasswordChangeResult;
    }

    public void setForcePasswordChangeResult(eldevan.connector.Epic.webservices.personnelmanagement2012.PersonnelManagementForcePasswordChangeResponse param) {
        localForcePasswordChangeResult = param;
        tracked.add("ForcePasswordChangeResult");
    }
}
