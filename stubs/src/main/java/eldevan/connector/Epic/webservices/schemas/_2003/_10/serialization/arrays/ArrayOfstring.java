package eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class ArrayOfstring implements java.io.Serializable {
    private String[] localString;

    public String[] getString() {
        return localString;
    }

    public void setString(String[] param) {
        localString = param;
    }

    public void addString(String param) {
        if (localString == null) {
            localString = new String[0];
        }
        String[] list = java.util.Arrays.copyOf(localString, localString.length + 1);
        list[list.length - 1] = param;
        localString = list;
    }
}
