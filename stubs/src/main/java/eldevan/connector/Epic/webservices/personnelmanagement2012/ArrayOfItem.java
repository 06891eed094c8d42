package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfItem implements java.io.Serializable {
    private eldevan.connector.Epic.webservices.personnelmanagement2012.Item[] localItem;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.Item[] getItem() {
        return localItem;
    }

    public void setItem(eldevan.connector.Epic.webservices.personnelmanagement2012.Item[] param) {
        localItem = param;
    }

    public void addItem(eldevan.connector.Epic.webservices.personnelmanagement2012.Item param) {
        if (localItem == null) {
            localItem = new eldevan.connector.Epic.webservices.personnelmanagement2012.Item[0];
        }
        eldevan.connector.Epic.webservices.personnelmanagement2012.Item[] list = java.util.Arrays.copyOf(localItem, localItem.length + 1);
        list[list.length - 1] = param;
        localItem = list;
    }
}
