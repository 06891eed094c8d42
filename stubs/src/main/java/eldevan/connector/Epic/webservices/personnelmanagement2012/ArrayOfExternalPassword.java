package eldevan.connector.Epic.webservices.personnelmanagement2012;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfExternalPassword implements java.io.Serializable {
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalPassword[] localExternalPassword;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalPassword[] getExternalPassword() {
        return localExternalPassword;
    }

    public void setExternalPassword(eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalPassword[] param) {
        localExternalPassword = param;
    }

    public void addExternalPassword(eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalPassword param) {
        if (localExternalPassword == null) {
            localExternalPassword = new eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalPassword[0];
        }
        eldevan.connector.Epic.webservices.personnelmanagement2012.ExternalPassword[] list = java.util.Arrays.copyOf(localExternalPassword, localExternalPassword.length + 1);
        list[list.length - 1] = param;
        localExternalPassword = list;
    }
}
