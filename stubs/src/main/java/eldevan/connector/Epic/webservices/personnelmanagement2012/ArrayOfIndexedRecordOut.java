package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfIndexedRecordOut implements java.io.Serializable {
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordOut[] localIndexedRecordOut;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordOut[] getIndexedRecordOut() {
        return localIndexedRecordOut;
    }

    public void setIndexedRecordOut(eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordOut[] param) {
        localIndexedRecordOut = param;
    }

    public void addIndexedRecordOut(eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordOut param) {
        if (localIndexedRecordOut == null) {
            localIndexedRecordOut = new eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordOut[0];
        }
        eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordOut[] list = java.util.Arrays.copyOf(localIndexedRecordOut, localIndexedRecordOut.length + 1);
        list[list.length - 1] = param;
        localIndexedRecordOut = list;
    }
}
