// Stand-in for the generated Axis2 stub of the 2017 personnel service (the vendor WSDL is not in the
// tree): a user's BI default user, kept in EpicStore.
package eldevan.connector.Epic.webservices.personnelmanagement2017;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

import eldevan.connector.Epic.webservices.EpicServiceStub;

public class PersonnelManagementStub extends EpicServiceStub {

    public PersonnelManagementStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint);
    }

    /**
     * Answers from the shared store rather than sending a SOAP request to the endpoint as a
     * generated Axis2 stub does, and an unknown user ID gives the application fault.
     */
    public ViewBIDefaultUserResponse viewBIDefaultUser(ViewBIDefaultUser request) throws RemoteException,
            IPersonnelManagement2017_ViewBIDefaultUser_InternalFault_FaultMessage, IPersonnelManagement2017_ViewBIDefaultUser_ApplicationFault_FaultMessage {
        String id = request.getUserID().getID();
        if (store.user(id) == null) {
            throw fault(new IPersonnelManagement2017_ViewBIDefaultUser_ApplicationFault_FaultMessage("NO-USER-FOUND: " + id));
        }
        ok();
        PersonnelManagementViewBIDefaultUserResponse result = new PersonnelManagementViewBIDefaultUserResponse();
        result.setBIDefaultUser((String) store.extras(id).get("BIDefaultUser"));
        ViewBIDefaultUserResponse response = new ViewBIDefaultUserResponse();
        response.setViewBIDefaultUserResult(result);
        return response;
    }

    public void updateBIDefaultUser(UpdateBIDefaultUser request) throws RemoteException,
            IPersonnelManagement2017_UpdateBIDefaultUser_InternalFault_FaultMessage, IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage {
        String id = request.getUserID().getID();
        synchronized (store) {
            if (store.user(id) == null) {
                throw fault(new IPersonnelManagement2017_UpdateBIDefaultUser_ApplicationFault_FaultMessage("NO-USER-FOUND: " + id));
            }
            store.extras(id).put("BIDefaultUser", request.getBIDefaultUser());
            store.save();
            ok();
        }
    }
}
