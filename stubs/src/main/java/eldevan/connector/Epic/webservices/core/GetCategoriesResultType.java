package eldevan.connector.Epic.webservices.core;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class GetCategoriesResultType implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.core.CategoryType[] localCategories;
    private eldevan.connector.Epic.webservices.core.CategorySearchStateType localSearchStateContext;

    public eldevan.connector.Epic.webservices.core.CategoryType[] getCategories() {
        return localCategories;
    }

    public void setCategories(eldevan.connector.Epic.webservices.core.CategoryType[] param) {
        localCategories = param;
        tracked.add("Categories");
    }

    public eldevan.connector.Epic.webservices.core.CategorySearchStateType getSearchStateContext() {
        return localSearchStateContext;
    }

    public void setSearchStateContext(eldevan.connector.Epic.webservices.core.CategorySearchStateType param) {
        localSearchStateContext = param;
        tracked.add("SearchStateContext");
    }
}
