/*
 * Holds a user-demographics update request, which UserStub stores as it is, and unlike an Axis2
 * ADB bean it has no ADBBean serialize or parse code.
 */
package eldevan.connector.Epic.webservices.user.services._2011.common.epic_com;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class UpdateUserDemographics implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localUserID;
    private String localUserIDType;
    private eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.Address localAddress;
    private String localEmailAddress;
    private String localFaxNumber;
    private String localPhoneNumber;
    private boolean localUpdateLinkedProviderRecord;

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

    public eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.Address getAddress() {
        return localAddress;
    }

    public void setAddress(eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.Address param) {
        localAddress = param;
        tracked.add("Address");
    }

    public String getEmailAddress() {
        return localEmailAddress;
    }

    public void setEmailAddress(String param) {
        localEmailAddress = param;
        tracked.add("EmailAddress");
    }

    public String getFaxNumber() {
        return localFaxNumber;
    }

    public void setFaxNumber(String param) {
        localFaxNumber = param;
        tracked.add("FaxNumber");
    }

    public String getPhoneNumber() {
        return localPhoneNumber;
    }

    public void setPhoneNumber(String param) {
        localPhoneNumber = param;
        tracked.add("PhoneNumber");
    }

    public boolean getUpdateLinkedProviderRecord() {
        return localUpdateLinkedProviderRecord;
    }

    public void setUpdateLinkedProviderRecord(boolean param) {
        localUpdateLinkedProviderRecord = param;
        tracked.add("UpdateLinkedProviderRecord");
    }
}
