/*
 * Holds the parts of a name as plain fields with getters and setters. Each setter also adds the
 * field's name to tracked, whether the value is null or not, so tracked shows which parts were set
 * at least once. SpouseLastNameFirst is a primitive boolean and reads false until set.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2014;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class PersonName implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localAcademicTitle;
    private String localFatherName;
    private String localFirstName;
    private String localGivenNameInitials;
    private String localGrandfatherName;
    private String localLastName;
    private String localLastNamePrefix;
    private String localMiddleName;
    private String localPrimaryTitle;
    private String localSpouseLastName;
    private boolean localSpouseLastNameFirst;
    private String localSpousePrefix;
    private String localSuffix;

    public String getAcademicTitle() {
        return localAcademicTitle;
    }

    public void setAcademicTitle(String param) {
        localAcademicTitle = param;
        tracked.add("AcademicTitle");
    }

    public String getFatherName() {
        return localFatherName;
    }

    public void setFatherName(String param) {
        localFatherName = param;
        tracked.add("FatherName");
    }

    public String getFirstName() {
        return localFirstName;
    }

    public void setFirstName(String param) {
        localFirstName = param;
        tracked.add("FirstName");
    }

    public String getGivenNameInitials() {
        return localGivenNameInitials;
    }

    public void setGivenNameInitials(String param) {
        localGivenNameInitials = param;
        tracked.add("GivenNameInitials");
    }

    public String getGrandfatherName() {
        return localGrandfatherName;
    }

    public void setGrandfatherName(String param) {
        localGrandfatherName = param;
        tracked.add("GrandfatherName");
    }

    public String getLastName() {
        return localLastName;
    }

    public void setLastName(String param) {
        localLastName = param;
        tracked.add("LastName");
    }

    public String getLastNamePrefix() {
        return localLastNamePrefix;
    }

    public void setLastNamePrefix(String param) {
        localLastNamePrefix = param;
        tracked.add("LastNamePrefix");
    }

    public String getMiddleName() {
        return localMiddleName;
    }

    public void setMiddleName(String param) {
        localMiddleName = param;
        tracked.add("MiddleName");
    }

    public String getPrimaryTitle() {
        return localPrimaryTitle;
    }

    public void setPrimaryTitle(String param) {
        localPrimaryTitle = param;
        tracked.add("PrimaryTitle");
    }

    public String getSpouseLastName() {
        return localSpouseLastName;
    }

    public void setSpouseLastName(String param) {
        localSpouseLastName = param;
        tracked.add("SpouseLastName");
    }

    public boolean getSpouseLastNameFirst() {
        return localSpouseLastNameFirst;
    }

    public void setSpouseLastNameFirst(boolean param) {
        localSpouseLastNameFirst = param;
        tracked.add("SpouseLastNameFirst");
    }

    public String getSpousePrefix() {
        return localSpousePrefix;
    }

    public void setSpousePrefix(String param) {
        localSpousePrefix = param;
        tracked.add("SpousePrefix");
    }

    public String getSuffix() {
        return localSuffix;
    }

    public void setSuffix(String param) {
        localSuffix = param;
        tracked.add("Suffix");
    }
}
