/*
 * Holds address fields such as city, lines and zip code as a Serializable bean that cannot write
 * or read XML, unlike an Axis2 ADB bean, which implements ADBBean with its own serialize and parse
 * code.
 */
package eldevan.connector.Epic.webservices.user.services._2011.common.epic_com;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class Address implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localCity;
    private String localCountry;
    private String localCounty;
    private String localDistrict;
    private String localHouseNumber;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localLines;
    private String localState;
    private String localZipCode;

    public String getCity() {
        return localCity;
    }

    public void setCity(String param) {
        localCity = param;
        tracked.add("City");
    }

    public String getCountry() {
        return localCountry;
    }

    public void setCountry(String param) {
        localCountry = param;
        tracked.add("Country");
    }

    public String getCounty() {
        return localCounty;
    }

    public void setCounty(String param) {
        localCounty = param;
        tracked.add("County");
    }

    public String getDistrict() {
        return localDistrict;
    }

    public void setDistrict(String param) {
        localDistrict = param;
        tracked.add("District");
    }

    public String getHouseNumber() {
        return localHouseNumber;
    }

    public void setHouseNumber(String param) {
        localHouseNumber = param;
        tracked.add("HouseNumber");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getLines() {
        return localLines;
    }

    public void setLines(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localLines = param;
        tracked.add("Lines");
    }

    public String getState() {
        return localState;
    }

    public void setState(String param) {
        localState = param;
        tracked.add("State");
    }

    public String getZipCode() {
        return localZipCode;
    }

    public void setZipCode(String param) {
        localZipCode = param;
        tracked.add("ZipCode");
    }
}
