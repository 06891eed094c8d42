package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class LinkedTemplatesConfigOut implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfAvailableTemplateSetupOut localAvailableLinkableTemplates;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType localDefaultTemplateID;

    public eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfAvailableTemplateSetupOut getAvailableLinkableTemplates() {
        return localAvailableLinkableTemplates;
    }

    public void setAvailableLinkableTemplates(eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfAvailableTemplateSetupOut param) {
        localAvailableLinkableTemplates = param;
        tracked.add("AvailableLinkableTemplates");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType getDefaultTemplateID() {
        return localDefaultTemplateID;
    }

    public void setDefaultTemplateID(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType param) {
        localDefaultTemplateID = param;
        tracked.add("DefaultTemplateID");
    }
}
