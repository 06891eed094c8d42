package eldevan.connector.Epic.webservices.personnelmanagement2016;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class MultiStringIn implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localValues;

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getValues() {
        return localValues;
    }

    public void setValues(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localValues = param;
        tracked.add("Values");
    }
}
