package eldevan.connector.Epic.webservices.core;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class CategoryType implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localAbbreviation;
    private String localNumber;
    private String localTitle;

    public String getAbbreviation() {
        return localAbbreviation;
    }

    public void setAbbreviation(String param) {
        localAbbreviation = param;
        tracked.add("Abbreviation");
    }

    public String getNumber() {
        return localNumber;
    }

    public void setNumber(String param) {
        localNumber = param;
        tracked.add("Number");
    }

    public String getTitle() {
        return localTitle;
    }

    public void setTitle(String param) {
        localTitle = param;
        tracked.add("Title");
    }
}
