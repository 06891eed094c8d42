package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfIDType implements java.io.Serializable {
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IDType[] localIDType;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IDType[] getIDType() {
        return localIDType;
    }

    public void setIDType(eldevan.connector.Epic.webservices.personnelmanagement2012.IDType[] param) {
        localIDType = param;
    }

    public void addIDType(eldevan.connector.Epic.webservices.personnelmanagement2012.IDType param) {
        if (localIDType == null) {
            localIDType = new eldevan.connector.Epic.webservices.personnelmanagement2012.IDType[0];
        }
        eldevan.connector.Epic.webservices.personnelmanagement2012.IDType[] list = java.util.Arrays.copyOf(localIDType, localIDType.length + 1);
        list[list.length - 1] = param;
        localIDType = list;
    }
}
