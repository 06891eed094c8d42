package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class LinkedTemplatesConfig implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfAvailableTemplateSetup localAvailableLinkableTemplates;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IDType localDefaultTemplateID;

    public eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfAvailableTemplateSetup getAvailableLinkableTemplates() {
        return localAvailableLinkableTemplates;
    }

    public void setAvailableLinkableTemplates(eldevan.connector.Epic.webservices.personnelmanagement2014.ArrayOfAvailableTemplateSetup param) {
        localAvailableLinkableTemplates = param;
        tracked.add("AvailableLinkableTemplates");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IDType getDefaultTemplateID() {
        return localDefaultTemplateID;
    }

    public void setDefaultTemplateID(eldevan.connector.Epic.webservices.personnelmanagement2012.IDType param) {
        localDefaultTemplateID = param;
        tracked.add("DefaultTemplateID");
    }
}
