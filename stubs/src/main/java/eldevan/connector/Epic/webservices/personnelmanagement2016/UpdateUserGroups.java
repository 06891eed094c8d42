package eldevan.connector.Epic.webservices.personnelmanagement2016;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class UpdateUserGroups implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IDType localUserID;
    private boolean localAppend;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localUserGroups;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IDType getUserID() {
        return localUserID;
    }

    public void setUserID(eldevan.connector.Epic.webservices.personnelmanagement2012.IDType param) {
        localUserID = param;
        tracked.add("UserID");
    }

    public boolean getAppend() {
        return localAppend;
    }

    public void setAppend(boolean param) {
        localAppend = param;
        tracked.add("Append");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getUserGroups() {
        return localUserGroups;
    }

    public void setUserGroups(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localUserGroups = param;
        tracked.add("UserGroups");
    }
}
