package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class BlockStatus implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private boolean localIsBlocked;
    private String localReason;
    private String localComment;

    public boolean getIsBlocked() {
        return localIsBlocked;
    }

    public void setIsBlocked(boolean param) {
        localIsBlocked = param;
        tracked.add("IsBlocked");
    }

    public String getReason() {
        return localReason;
    }

    public void setReason(String param) {
        localReason = param;
        tracked.add("Reason");
    }

    public String getComment() {
        return localComment;
    }

    public void setComment(String param) {
        localComment = param;
        tracked.add("Comment");
    }
}
