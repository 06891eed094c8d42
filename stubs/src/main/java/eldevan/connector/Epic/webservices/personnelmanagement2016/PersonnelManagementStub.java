// Stand-in for the generated Axis2 stub of the 2016 personnel service (the vendor WSDL is not in the
// tree): a user's login departments, user groups and community settings, kept in EpicStore.
package eldevan.connector.Epic.webservices.personnelmanagement2016;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

import eldevan.connector.Epic.webservices.EpicServiceStub;
import eldevan.connector.Epic.webservices.EpicStore;
import eldevan.connector.Epic.webservices.personnelmanagement2012.IDType;
import eldevan.connector.Epic.webservices.schemas._2003._10.serialization.arrays.ArrayOfstring;

/**
 * Each operation here reads or writes the user's extras in the shared EpicStore instead of sending
 * a SOAP request to the target endpoint as a generated Axis2 stub does. A user not in the store
 * gives an ApplicationFault carrying NO-USER-FOUND. Viewing data that was never stored returns an
 * empty response object, or null groups in the case of viewUserGroups.
 */
public class PersonnelManagementStub extends EpicServiceStub {

    public PersonnelManagementStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint);
    }

    /**
     * Only the ID string of the IDType is checked against the store, and no other member of it is
     * read, whereas a generated stub serializes the whole IDType into the request.
     */
    private boolean known(IDType id) {
        return id != null && store.user(id.getID()) != null;
    }

    public ViewLoginDepartmentsResponse viewLoginDepartments(ViewLoginDepartments request) throws RemoteException,
            IPersonnelManagement2016_ViewLoginDepartments_InternalFault_FaultMessage, IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage {
        if (!known(request.getUserID())) {
            throw fault(new IPersonnelManagement2016_ViewLoginDepartments_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID().getID()));
        }
        ok();
        Object old = store.extras(request.getUserID().getID()).get("LoginDepartments");
        ViewLoginDepartmentsResponse response = new ViewLoginDepartmentsResponse();
        response.setViewLoginDepartmentsResult(old != null ? (PersonnelManagementViewLoginDepartmentsResponse) old : new PersonnelManagementViewLoginDepartmentsResponse());
        return response;
    }

    public void updateLoginDepartments(UpdateLoginDepartments request) throws RemoteException,
            IPersonnelManagement2016_UpdateLoginDepartments_InternalFault_FaultMessage, IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage {
        synchronized (store) {
            if (!known(request.getUserID())) {
                throw fault(new IPersonnelManagement2016_UpdateLoginDepartments_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID().getID()));
            }
            String id = request.getUserID().getID();
            Object old = store.extras(id).get("LoginDepartments");
            PersonnelManagementViewLoginDepartmentsResponse depts = old != null ? (PersonnelManagementViewLoginDepartmentsResponse) old
                    : new PersonnelManagementViewLoginDepartmentsResponse();
            EpicStore.copy(request, depts);
            store.extras(id).put("LoginDepartments", depts);
            store.save();
            ok();
        }
    }

    public ViewUserGroupsResponse viewUserGroups(ViewUserGroups request) throws RemoteException,
            IPersonnelManagement2016_ViewUserGroups_InternalFault_FaultMessage, IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage {
        if (!known(request.getUserID())) {
            throw fault(new IPersonnelManagement2016_ViewUserGroups_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID().getID()));
        }
        ok();
        PersonnelManagementViewUserGroupsResponse result = new PersonnelManagementViewUserGroupsResponse();
        result.setUserGroups((ArrayOfstring) store.extras(request.getUserID().getID()).get("UserGroups"));
        ViewUserGroupsResponse response = new ViewUserGroupsResponse();
        response.setViewUserGroupsResult(result);
        return response;
    }

    public void updateUserGroups(UpdateUserGroups request) throws RemoteException,
            IPersonnelManagement2016_UpdateUserGroups_InternalFault_FaultMessage, IPersonnelManagement2016_UpdateUserGroups_ApplicationFault_FaultMessage {
        synchronized (store) {
            if (!known(request.getUserID())) {
                throw fault(new IPersonnelManagement2016_UpdateUserGroups_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID().getID()));
            }
            String id = request.getUserID().getID();
            ArrayOfstring old = (ArrayOfstring) store.extras(id).get("UserGroups");
            LinkedHashSet<String> groups = new LinkedHashSet<String>();
            if (request.getAppend() && old != null && old.getString() != null) {
                groups.addAll(Arrays.asList(old.getString()));
            }
            if (request.getUserGroups() != null && request.getUserGroups().getString() != null) {
                groups.addAll(Arrays.asList(request.getUserGroups().getString()));
            }
            store.extras(id).put("UserGroups", EpicStore.messages(groups.toArray(new String[0])));
            store.save();
            ok();
        }
    }

    public ViewCommunityUserResponse viewCommunityUser(ViewCommunityUser request) throws RemoteException,
            IPersonnelManagement2016_ViewCommunityUser_InternalFault_FaultMessage, IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage {
        if (!known(request.getUserID())) {
            throw fault(new IPersonnelManagement2016_ViewCommunityUser_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID().getID()));
        }
        ok();
        Object old = store.extras(request.getUserID().getID()).get("CommunityUser");
        ViewCommunityUserResponse response = new ViewCommunityUserResponse();
        response.setViewCommunityUserResult(old != null ? (PersonnelManagementViewCommunityUserResponse) old : new PersonnelManagementViewCommunityUserResponse());
        return response;
    }

    public void updateCommunityUser(UpdateCommunityUser request) throws RemoteException,
            IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage, IPersonnelManagement2016_UpdateCommunityUser_ApplicationFault_FaultMessage {
        synchronized (store) {
            if (!known(request.getUserID())) {
                throw fault(new IPersonnelManagement2016_UpdateCommunityUser_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID().getID()));
            }
            String id = request.getUserID().getID();
            Object old = store.extras(id).get("CommunityUser");
            PersonnelManagementViewCommunityUserResponse community = old != null ? (PersonnelManagementViewCommunityUserResponse) old
                    : new PersonnelManagementViewCommunityUserResponse();
            EpicStore.copy(request, community);
            store.extras(id).put("CommunityUser", community);
            store.save();
            ok();
        }
    }
}
