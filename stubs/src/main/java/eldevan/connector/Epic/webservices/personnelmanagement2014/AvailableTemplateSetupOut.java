package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class AvailableTemplateSetupOut implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localEndDate;
    private eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType localLinkedTemplateID;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localLoginTypes;
    private String localStartDate;

    public String getEndDate() {
        return localEndDate;
    }

    public void setEndDate(String param) {
        localEndDate = param;
        tracked.add("EndDate");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType getLinkedTemplateID() {
        return localLinkedTemplateID;
    }

    public void setLinkedTemplateID(eldevan.connector.Epic.webservices.personnelmanagement2012.ArrayOfIDType param) {
        localLinkedTemplateID = param;
        tracked.add("LinkedTemplateID");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getLoginTypes() {
        return localLoginTypes;
    }

    public void setLoginTypes(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localLoginTypes = param;
        tracked.add("LoginTypes");
    }

    public String getStartDate() {
        return localStartDate;
    }

    public void setStartDate(String param) {
        localStartDate = param;
        tracked.add("StartDate");
    }
}
