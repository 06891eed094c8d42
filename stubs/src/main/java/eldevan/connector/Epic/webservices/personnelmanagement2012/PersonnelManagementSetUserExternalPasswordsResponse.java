package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class PersonnelManagementSetUserExternalPasswordsResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localMessages;

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getMessages() {
        return localMessages;
    }

    public void setMessages(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localMessages = param;
        tracked.add("Messages");
    }
}
