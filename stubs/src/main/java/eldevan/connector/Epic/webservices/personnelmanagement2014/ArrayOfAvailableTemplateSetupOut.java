/*
 * Holds an array of AvailableTemplateSetupOut items; each add copies it one slot longer, starting
 * from empty when unset.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfAvailableTemplateSetupOut implements java.io.Serializable {
    private eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetupOut[] localAvailableTemplateSetupOut;

    public eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetupOut[] getAvailableTemplateSetupOut() {
        return localAvailableTemplateSetupOut;
    }

    public void setAvailableTemplateSetupOut(eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetupOut[] param) {
        localAvailableTemplateSetupOut = param;
    }

    public void addAvailableTemplateSetupOut(eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetupOut param) {
        if (localAvailableTemplateSetupOut == null) {
            localAvailableTemplateSetupOut = new eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetupOut[0];
        }
        eldevan.connector.Epic.webservices.personnelmanagement2014.AvailableTemplateSetupOut[] list = java.util.Arrays.copyOf(localAvailableTemplateSetupOut, localAvailableTemplateSetupOut.length + 1);
        list[list.length - 1] = param;
        localAvailableTemplateSetupOut = list;
    }
}
