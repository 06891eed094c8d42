// Stand-in for the generated Axis2 stub of the 2011 common user service (the vendor WSDL is not in
// the tree): updateUserDemographics keeps the user's demographics in EpicStore.
package eldevan.connector.Epic.webservices.user.services._2011.common.epic_com;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

import eldevan.connector.Epic.webservices.EpicServiceStub;

public class UserStub extends EpicServiceStub {

    public UserStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint);
    }

    /**
     * Keeps the request in the store and reports success, where a generated Axis2 stub sends it to
     * the endpoint as a SOAP call.
     */
    public UpdateUserDemographicsResponse updateUserDemographics(UpdateUserDemographics request) throws RemoteException,
            IUser2011_UpdateUserDemographics_InternalFault_FaultMessage, IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage {
        synchronized (store) {
            if (store.user(request.getUserID()) == null) {
                throw fault(new IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID()));
            }
            store.extras(request.getUserID()).put("Demographics", request);
            store.save();
            ok();
            UserUpdateUserDemographicsResponse result = new UserUpdateUserDemographicsResponse();
            result.setSuccess(true);
            UpdateUserDemographicsResponse response = new UpdateUserDemographicsResponse();
            response.setUpdateUserDemographicsResult(result);
            return response;
        }
    }
}
