/* Stand-in for the generated Axis port type of the site's UserGroup service (not served): the called operations. */
package branobex.connector.sharepoint.webservices.usergroup;

import java.rmi.RemoteException;

/**
 * Only these six operations are declared, while the UserGroup service defines many more.
 */
public interface UserGroupSoap_PortType extends java.rmi.Remote {
    GetUserInfoResponseGetUserInfoResult getUserInfo(String userLoginName) throws RemoteException;
    GetGroupInfoResponseGetGroupInfoResult getGroupInfo(String groupName) throws RemoteException;
    GetGroupCollectionFromUserResponseGetGroupCollectionFromUserResult getGroupCollectionFromUser(String userLoginName) throws RemoteException;
    GetRoleCollectionFromUserResponseGetRoleCollectionFromUserResult getRoleCollectionFromUser(String userLoginName) throws RemoteException;
    GetUserCollectionFromSiteResponseGetUserCollectionFromSiteResult getUserCollectionFromSite() throws RemoteException;
    GetGroupCollectionFromSiteResponseGetGroupCollectionFromSiteResult getGroupCollectionFromSite() throws RemoteException;
}
