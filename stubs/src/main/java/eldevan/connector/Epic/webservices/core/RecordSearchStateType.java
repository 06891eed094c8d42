package eldevan.connector.Epic.webservices.core;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class RecordSearchStateType implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private int localPosition;

    public int getPosition() {
        return localPosition;
    }

    public void setPosition(int param) {
        localPosition = param;
        tracked.add("Position");
    }
}
