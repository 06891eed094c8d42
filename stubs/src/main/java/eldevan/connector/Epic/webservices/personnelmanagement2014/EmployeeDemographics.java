package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class EmployeeDemographics implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localEmployeeDemographic1;
    private String localEmployeeDemographic2;
    private String localEmployeeDemographic3;
    private String localIndex;

    public String getEmployeeDemographic1() {
        return localEmployeeDemographic1;
    }

    public void setEmployeeDemographic1(String param) {
        localEmployeeDemographic1 = param;
        tracked.add("EmployeeDemographic1");
    }

    public String getEmployeeDemographic2() {
        return localEmployeeDemographic2;
    }

    public void setEmployeeDemographic2(String param) {
        localEmployeeDemographic2 = param;
        tracked.add("EmployeeDemographic2");
    }

    public String getEmployeeDemographic3() {
        return localEmployeeDemographic3;
    }

    public void setEmployeeDemographic3(String param) {
        localEmployeeDemographic3 = param;
        tracked.add("EmployeeDemographic3");
    }

    public String getIndex() {
        return localIndex;
    }

    public void setIndex(String param) {
        localIndex = param;
        tracked.add("Index");
    }
}
