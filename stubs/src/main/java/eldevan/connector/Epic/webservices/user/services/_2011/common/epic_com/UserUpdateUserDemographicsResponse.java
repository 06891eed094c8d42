package eldevan.connector.Epic.webservices.user.services._2011.common.epic_com;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class UserUpdateUserDemographicsResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private boolean localSuccess;

    public boolean getSuccess() {
        return localSuccess;
    }

    public void setSuccess(boolean param) {
        localSuccess = param;
        tracked.add("Success");
    }
}
