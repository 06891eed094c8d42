package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfExternalIdentifier implements java.io.Serializable {
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalIdentifier[] localExternalIdentifier;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalIdentifier[] getExternalIdentifier() {
        return localExternalIdentifier;
    }

    public void setExternalIdentifier(eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalIdentifier[] param) {
        localExternalIdentifier = param;
    }

    public void addExternalIdentifier(eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalIdentifier param) {
        if (localExternalIdentifier == null) {
            localExternalIdentifier = new eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalIdentifier[0];
        }
        eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalIdentifier[] list = java.util.Arrays.copyOf(localExternalIdentifier, localExternalIdentifier.length + 1);
        list[list.length - 1] = param;
        localExternalIdentifier = list;
    }
}
