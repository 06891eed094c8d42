package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfAvailableTemplateSetup implements java.io.Serializable {
    private eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetup[] localAvailableTemplateSetup;

    public eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetup[] getAvailableTemplateSetup() {
        return localAvailableTemplateSetup;
    }

    public void setAvailableTemplateSetup(eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetup[] param) {
        localAvailableTemplateSetup = param;
    }

    public void addAvailableTemplateSetup(eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetup param) {
        if (localAvailableTemplateSetup == null) {
            localAvailableTemplateSetup = new eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetup[0];
        }
        eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetup[] list = java.util.Arrays.copyOf(localAvailableTemplateSetup, localAvailableTemplateSetup.length + 1);
        list[list.length - 1] = param;
        localAvailableTemplateSetup = list;
    }
}
