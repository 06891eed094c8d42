/*
 * Carries the fields of a community-user update request as a Serializable bean with no XML
 * serialize or parse methods, unlike an Axis2 ADB bean, which implements ADBBean and writes and
 * reads its own XML.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

/** Stand-in for the generated web-service class of the same name (the vendor WSDL is not in the tree): a plain bean with the called members only. */
public class UpdateCommunityUser implements java.io.Serializable {
    /** Names of the members set, as the generated trackers keep them. */
    public final java.util.Set<String> tracked = new java.util.HashSet<String>();
    private eldevan.connector.Epic.webservices.personnelmanagement2012.IDType localUserID;
    private boolean localDeactivated;
    private boolean localReceiveExternalEmail;
    private boolean localReceiveGroupNotifications;
    private eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn localSiteManagerContexts;
    private eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn localUserContexts;
    private String localWebExternalIdentifier;

    public eldevan.connector.Epic.webservices.personnelmanagement2012.IDType getUserID() {
        return localUserID;
    }

    public void setUserID(eldevan.connector.Epic.webservices.personnelmanagement2012.IDType param) {
        localUserID = param;
        tracked.add("UserID");
    }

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

    public eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn getSiteManagerContexts() {
        return localSiteManagerContexts;
    }

    public void setSiteManagerContexts(eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn param) {
        localSiteManagerContexts = param;
        tracked.add("SiteManagerContexts");
    }

    public eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn getUserContexts() {
        return localUserContexts;
    }

    public void setUserContexts(eldevan.connector.Epic.webservices.personnelmanagement2016.MultiStringIn param) {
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
