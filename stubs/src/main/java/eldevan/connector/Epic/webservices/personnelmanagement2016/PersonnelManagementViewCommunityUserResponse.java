/*
 * The three boolean fields read false until set, so a getter alone cannot tell false from unset,
 * but tracked can. Unlike the generated class, this stub does not parse a SOAP reply.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class PersonnelManagementViewCommunityUserResponse implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private boolean localDeactivated;
    private boolean localReceiveExternalEmail;
    private boolean localReceiveGroupNotifications;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localSiteManagerContexts;
    private eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring localUserContexts;
    private String localWebExternalIdentifier;

    public boolean getDeactivated() {
        return localDeactivated;
    }

    public void setDeactivated(boolean param) {
        localDeactivated = param;
        tracked.add("Deactivated");
    }

    public boolean getReceiveExternalEmail() {
        return localReceiveExternalEmail;
    }

    public void setReceiveExternalEmail(boolean param) {
        localReceiveExternalEmail = param;
        tracked.add("ReceiveExternalEmail");
    }

    public boolean getReceiveGroupNotifications() {
        return localReceiveGroupNotifications;
    }

    public void setReceiveGroupNotifications(boolean param) {
        localReceiveGroupNotifications = param;
        tracked.add("ReceiveGroupNotifications");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getSiteManagerContexts() {
        return localSiteManagerContexts;
    }

    public void setSiteManagerContexts(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localSiteManagerContexts = param;
        tracked.add("SiteManagerContexts");
    }

    public eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring getUserContexts() {
        return localUserContexts;
    }

    public void setUserContexts(eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring param) {
        localUserContexts = param;
        tracked.add("UserContexts");
    }

    public String getWebExternalIdentifier() {
        return localWebExternalIdentifier;
    }

    public void setWebExternalIdentifier(String param) {
        localWebExternalIdentifier = param;
        tracked.add("WebExternalIdentifier");
    }
}
