package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfIndexedRecordIn implements java.io.Serializable {
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordIn[] localIndexedRecordIn;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordIn[] getIndexedRecordIn() {
        return localIndexedRecordIn;
    }

    public void setIndexedRecordIn(eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordIn[] param) {
        localIndexedRecordIn = param;
    }

    public void addIndexedRecordIn(eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordIn param) {
        if (localIndexedRecordIn == null) {
            localIndexedRecordIn = new eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordIn[0];
        }
        eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedRecordIn[] list = java.util.Arrays.copyOf(localIndexedRecordIn, localIndexedRecordIn.length + 1);
        list[list.length - 1] = param;
        localIndexedRecordIn = list;
    }
}
