package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ExternalIdentifier implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localIdentifier;
    private String localIdentifierType;
    private boolean localIsActive;

    public String getIdentifier() {
        return localIdentifier;
    }

    public void setIdentifier(String param) {
        localIdentifier = param;
        tracked.add("Identifier");
    }

    public String getIdentifierType() {
        return localIdentifierType;
    }

    public void setIdentifierType(String param) {
        localIdentifierType = param;
        tracked.add("IdentifierType");
    }

    public boolean getIsActive() {
        return localIsActive;
    }

    public void setIsActive(boolean param) {
        localIsActive = param;
        tracked.add("IsActive");
    }
}
