package eldevan.connector.Epic.webservices.core;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class GetRecordsResultType implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.core.ResultRecordType[] localResultRecords;
    private eldevan.connector.Epic.webservices.core.RecordSearchStateType localSearchStateContext;

    public eldevan.connector.Epic.webservices.core.ResultRecordType[] getResultRecords() {
        return localResultRecords;
    }

    public void setResultRecords(eldevan.connector.Epic.webservices.core.ResultRecordType[] param) {
        localResultRecords = param;
        tracked.add("ResultRecords");
    }

    public eldevan.connector.Epic.webservices.core.RecordSearchStateType getSearchStateContext() {
        return localSearchStateContext;
    }

    public void setSearchStateContext(eldevan.connector.Epic.webservices.core.RecordSearchStateType param) {
        localSearchStateContext = param;
        tracked.add("SearchStateContext");
    }
}
