/*
 * Stand-in for the generated Axis stub of the site's UserGroup service (not served): answers the
 * port operations from the in-memory site (SiteStandIn) in the service's XML.
 */
package branobex.connector.sharepoint.webservices.usergroup;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import org.json.simple.JSONObject;

import branobex.connector.sharepoint.webservices.SiteStandIn;

/**
 * Each operation reads the JSON site loaded through SiteStandIn and checks its user and password,
 * instead of sending a SOAP request to the remote UserGroup service as the generated stub does.
 */
public class UserGroupSoap12Stub extends org.apache.axis.client.Stub implements UserGroupSoap_PortType {

    public UserGroupSoap12Stub(java.net.URL endpointURL, javax.xml.rpc.Service service) {
        this.cachedEndpoint = endpointURL;
        this.service = service;
    }

    Map<String, Object> user(JSONObject site, String login) throws RemoteException {
        Map<String, Object> u = SiteStandIn.find(site, "users", "LoginName", login);
        if (u == null) throw new RemoteException("User cannot be found.");
        return u;
    }

    String collection(JSONObject site, String wrapper, String listName, String tag, List<?> names) {
        StringBuilder sb = new StringBuilder("<" + wrapper + " xmlns=\"http://schemas.microsoft.com/sharepoint/soap/directory/\"><" + listName + ">");
        for (Map<String, Object> g : SiteStandIn.list(site, tag.equals("Role") ? "roles" : "groups")) {
            if (names == null || names.contains(g.get("Name"))) sb.append(SiteStandIn.element(tag, g));
        }
        return sb.append("</" + listName + "></" + wrapper + ">").toString();
    }

    public GetUserInfoResponseGetUserInfoResult getUserInfo(String login) throws RemoteException {
        JSONObject site = SiteStandIn.site(this);
        return new GetUserInfoResponseGetUserInfoResult(SiteStandIn.any("<GetUserInfo xmlns=\"http://schemas.microsoft.com/sharepoint/soap/directory/\">" + SiteStandIn.element("User", user(site, login)) + "</GetUserInfo>"));
    }

    public GetGroupInfoResponseGetGroupInfoResult getGroupInfo(String name) throws RemoteException {
        JSONObject site = SiteStandIn.site(this);
        Map<String, Object> g = SiteStandIn.find(site, "groups", "Name", name);
        if (g == null) throw new RemoteException("Group cannot be found.");
        return new GetGroupInfoResponseGetGroupInfoResult(SiteStandIn.any("<GetGroupInfo xmlns=\"http://schemas.microsoft.com/sharepoint/soap/directory/\">" + SiteStandIn.element("Group", g) + "</GetGroupInfo>"));
    }

    public GetGroupCollectionFromUserResponseGetGroupCollectionFromUserResult getGroupCollectionFromUser(String login) throws RemoteException {
        JSONObject site = SiteStandIn.site(this);
        return new GetGroupCollectionFromUserResponseGetGroupCollectionFromUserResult(SiteStandIn.any(collection(site, "GetGroupCollectionFromUser", "Groups", "Group", (List<?>) user(site, login).get("groups"))));
    }

    public GetRoleCollectionFromUserResponseGetRoleCollectionFromUserResult getRoleCollectionFromUser(String login) throws RemoteException {
        JSONObject site = SiteStandIn.site(this);
        return new GetRoleCollectionFromUserResponseGetRoleCollectionFromUserResult(SiteStandIn.any(collection(site, "GetRoleCollectionFromUser", "Roles", "Role", (List<?>) user(site, login).get("roles"))));
    }

    public GetUserCollectionFromSiteResponseGetUserCollectionFromSiteResult getUserCollectionFromSite() throws RemoteException {
        JSONObject site = SiteStandIn.site(this);
        StringBuilder sb = new StringBuilder("<GetUserCollectionFromSite xmlns=\"http://schemas.microsoft.com/sharepoint/soap/directory/\"><Users>");
        for (Map<String, Object> u : SiteStandIn.list(site, "users")) sb.append(SiteStandIn.element("User", u));
        return new GetUserCollectionFromSiteResponseGetUserCollectionFromSiteResult(SiteStandIn.any(sb.append("</Users></GetUserCollectionFromSite>").toString()));
    }

    public GetGroupCollectionFromSiteResponseGetGroupCollectionFromSiteResult getGroupCollectionFromSite() throws RemoteException {
        JSONObject site = SiteStandIn.site(this);
        return new GetGroupCollectionFromSiteResponseGetGroupCollectionFromSiteResult(SiteStandIn.any(collection(site, "GetGroupCollectionFromSite", "Groups", "Group", null)));
    }
}
