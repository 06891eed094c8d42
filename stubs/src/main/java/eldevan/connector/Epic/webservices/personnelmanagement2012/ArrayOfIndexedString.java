package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfIndexedString implements java.io.Serializable {
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedString[] localIndexedString;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedString[] getIndexedString() {
        return localIndexedString;
    }

    public void setIndexedString(eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedString[] param) {
        localIndexedString = param;
    }

    public void addIndexedString(eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedString param) {
        if (localIndexedString == null) {
            localIndexedString = new eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedString[0];
        }
        eldevan.connector.Epic.webservices.personnelmanagement2012.IndexedString[] list = java.util.Arrays.copyOf(localIndexedString, localIndexedString.length + 1);
        list[list.length - 1] = param;
        localIndexedString = list;
    }
}
