// Stand-in for the generated Axis2 stub of the 2012 personnel service (the vendor WSDL is not in the
// tree): deleteUser, setUserPassword, forcePasswordChange and setUserExternalPasswords work on EpicStore.
package eldevan.connector.Epic.webservices.personnelmanagement2012;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

import eldevan.connector.Epic.webservices.EpicServiceStub;
import eldevan.connector.Epic.webservices.EpicStore;
import eldevan.connector.Epic.webservices.personnelmanagement2014.PersonnelManagementViewUser2Response;

/**
 * Unlike a generated Axis2 stub, which sends each call as a SOAP request to the target endpoint,
 * these four operations never contact that endpoint. Each one locks the shared store, looks up the
 * user ID there and changes the record in place, so results depend on the store's contents rather
 * than on any server. The only fault these methods create is the application fault for a user ID
 * the store does not hold, and none of them constructs an internal fault.
 */
public class PersonnelManagementStub extends EpicServiceStub {

    public PersonnelManagementStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint);
    }

    private PersonnelManagementViewUser2Response user(String id) {
        return store.user(id);
    }

    public DeleteUserResponse deleteUser(DeleteUser request) throws RemoteException,
            IPersonnelManagement2012_DeleteUser_InternalFault_FaultMessage, IPersonnelManagement2012_DeleteUser_ApplicationFault_FaultMessage {
        synchronized (store) {
            if (store.user(request.getUserID()) == null) {
                throw fault(new IPersonnelManagement2012_DeleteUser_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID()));
            }
            store.users.remove(request.getUserID());
            store.passwords.remove(request.getUserID());
            store.extras.remove(request.getUserID());
            store.save();
            ok();
            DeleteUserResponse response = new DeleteUserResponse();
            PersonnelManagementDeleteUserResponse result = new PersonnelManagementDeleteUserResponse();
            result.setMessages(EpicStore.messages());
            response.setDeleteUserResult(result);
            return response;
        }
    }

    public SetUserPasswordResponse setUserPassword(SetUserPassword request) throws RemoteException,
            IPersonnelManagement2012_SetUserPassword_InternalFault_FaultMessage, IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage {
        synchronized (store) {
            PersonnelManagementViewUser2Response user = user(request.getUserID());
            if (user == null) {
                throw fault(new IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID()));
            }
            store.passwords.put(request.getUserID(), request.getNewPassword());
            user.setIsPasswordChangeRequired(false);
            store.save();
            ok();
            SetUserPasswordResponse response = new SetUserPasswordResponse();
            PersonnelManagementSetUserPasswordResponse result = new PersonnelManagementSetUserPasswordResponse();
            result.setMessages(EpicStore.messages());
            response.setSetUserPasswordResult(result);
            return response;
        }
    }

    public ForcePasswordChangeResponse forcePasswordChange(ForcePasswordChange request) throws RemoteException,
            IPersonnelManagement2012_ForcePasswordChange_InternalFault_FaultMessage, IPersonnelManagement2012_ForcePasswordChange_ApplicationFault_FaultMessage {
        synchronized (store) {
            PersonnelManagementViewUser2Response user = user(request.getUserID());
            if (user == null) {
                throw fault(new IPersonnelManagement2012_ForcePasswordChange_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID()));
            }
            user.setIsPasswordChangeRequired(true);
            store.save();
            ok();
            ForcePasswordChangeResponse response = new ForcePasswordChangeResponse();
            PersonnelManagementForcePasswordChangeResponse result = new PersonnelManagementForcePasswordChangeResponse();
            result.setMessages(EpicStore.messages());
            response.setForcePasswordChangeResult(result);
            return response;
        }
    }

    public SetUserExternalPasswordsResponse setUserExternalPasswords(SetUserExternalPasswords request) throws RemoteException,
            IPersonnelManagement2012_SetUserExternalPasswords_InternalFault_FaultMessage, IPersonnelManagement2012_SetUserExternalPasswords_ApplicationFault_FaultMessage {
        synchronized (store) {
            if (user(request.getUserID()) == null) {
                throw fault(new IPersonnelManagement2012_SetUserExternalPasswords_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID()));
            }
            store.extras(request.getUserID()).put("ExternalPasswords", request.getExternalPasswords());
            store.save();
            ok();
            SetUserExternalPasswordsResponse response = new SetUserExternalPasswordsResponse();
            PersonnelManagementSetUserExternalPasswordsResponse result = new PersonnelManagementSetUserExternalPasswordsResponse();
            result.setMessages(EpicStore.messages());
            response.setSetUserExternalPasswordsResult(result);
            return response;
        }
    }
}
