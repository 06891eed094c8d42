package eldevan.connector.Epic.webservices.core;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class RecordSearchCriteriaType implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localINI;
    private int localMaximumRecordsPerFetch;
    private String localSearchString;
    private eldevan.connector.Epic.webservices.core.RecordStateEnumType localRecordState;

    public String getINI() {
        return localINI;
    }

    public void setINI(String param) {
        localINI = param;
        tracked.add("INI");
    }

    public int getMaximumRecordsPerFetch() {
        return localMaximumRecordsPerFetch;
    }

    public void setMaximumRecordsPerFetch(int param) {
        localMaximumRecordsPerFetch = param;
        tracked.add("MaximumRecordsPerFetch");
    }

    public String getSearchString() {
        return localSearchString;
    }

    public void setSearchString(String param) {
        localSearchString = param;
        tracked.add("SearchString");
    }

    public eldevan.connector.Epic.webservices.core.RecordStateEnumType getRecordState() {
        return localRecordState;
    }

    public void setRecordState(eldevan.connector.Epic.webservices.core.RecordStateEnumType param) {
        localRecordState = param;
        tracked.add("RecordState");
    }
}
