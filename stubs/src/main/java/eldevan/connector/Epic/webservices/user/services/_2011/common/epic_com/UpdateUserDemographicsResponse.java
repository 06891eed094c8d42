package eldevan.connector.Epic.webservices.user.services._2011.common.epic_com;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class UpdateUserDemographicsResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UserUpdateUserDemographicsResponse localUpdateUserDemographicsResult;

    public eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UserUpdateUserDemographicsResponse getUpdateUserDemographicsResult() {
        return localUpdateUserDemographicsResult;
    }

    public void setUpdateUserDemographicsResult(eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UserUpdateUserDemographicsResponse param) {
        localUpdateUserDemographicsResult = param;
        tracked.add("UpdateUserDemographicsResult");
    }
}
