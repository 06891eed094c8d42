// Stand-in for the generated Axis2 stub of the 2014 personnel service (the vendor WSDL is not in the
// tree): createUser, updateUser and viewUser work on the users of EpicStore.
package eldevan.connector.Epic.webservices.personnelmanagement2014;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

import eldevan.connector.Epic.webservices.EpicServiceStub;
import eldevan.connector.Epic.webservices.EpicStore;

public class PersonnelManagementStub extends EpicServiceStub {

    public PersonnelManagementStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint);
    }

    /**
     * The Axis2-generated stub sends each call as a SOAP request to the target endpoint and turns
     * a returned fault into the declared fault-message exception. These methods instead build the
     * reply from the users held in the inherited store.
     */
    public CreateUserResponseE createUser(CreateUserE request) throws RemoteException,
            IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage, IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage {
        synchronized (store) {
            String id = request.getUserInternalID();
            if (id == null || id.equals("*")) {
                int next = 1;
                while (store.user(String.valueOf(next)) != null) {
                    next++;
                }
                id = String.valueOf(next);
            } else if (store.user(id) != null) {
                throw fault(new IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage("DUPLICATE-USER-ID: user " + id + " exists"));
            }
            PersonnelManagementViewUser2Response user = new PersonnelManagementViewUser2Response();
            EpicStore.copy(request, user);
            store.users.put(id, EpicStore.withIds(user, id));
            store.save();
            ok();
            PersonnelManagementCreateUser2Response result = new PersonnelManagementCreateUser2Response();
            result.setUserIDs(user.getUserIDs());
            CreateUserResponseE response = new CreateUserResponseE();
            response.setCreateUserResult(result);
            return response;
        }
    }

    public UpdateUserResponseE updateUser(UpdateUserE request) throws RemoteException,
            IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage, IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage {
        synchronized (store) {
            PersonnelManagementViewUser2Response user = store.user(request.getUserID());
            if (user == null) {
                throw fault(new IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID()));
            }
            EpicStore.copy(request, user);
            store.save();
            ok();
            PersonnelManagementUpdateUser2Response result = new PersonnelManagementUpdateUser2Response();
            result.setMessages(EpicStore.messages());
            UpdateUserResponseE response = new UpdateUserResponseE();
            response.setUpdateUserResult(result);
            return response;
        }
    }

    public ViewUserResponseE viewUser(ViewUserE request) throws RemoteException,
            IPersonnelManagement2014_ViewUser_InternalFault_FaultMessage, IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage {
        PersonnelManagementViewUser2Response user = store.user(request.getUserID());
        if (user == null) {
            throw fault(new IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID()));
        }
        ok();
        ViewUserResponseE response = new ViewUserResponseE();
        response.setViewUserResult(user);
        return response;
    }
}
