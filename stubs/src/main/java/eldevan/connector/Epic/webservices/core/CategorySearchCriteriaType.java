package eldevan.connector.Epic.webservices.core;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class CategorySearchCriteriaType implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private String localINI;
    private String localItem;
    private int localMaximumCategoriesPerFetch;

    public String getINI() {
        return localINI;
    }

    public void setINI(String param) {
        localINI = param;
        tracked.add("INI");
    }

    public String getItem() {
        return localItem;
    }

    public void setItem(String param) {
        localItem = param;
        tracked.add("Item");
    }

    public int getMaximumCategoriesPerFetch() {
        return localMaximumCategoriesPerFetch;
    }

    public void setMaximumCategoriesPerFetch(int param) {
        localMaximumCategoriesPerFetch = param;
        tracked.add("MaximumCategoriesPerFetch");
    }
}
