package eldevan.connector.Epic.webservices.personnelmanagement2016;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ViewCommunityUser implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IDType localUserID;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IDType getUserID() {
        return localUserID;
    }

    public void setUserID(eldevan.connector.Epic.webservices.personnelmanagement2012.IDType param) {
        localUserID = param;
        tracked.add("UserID");
    }
}
