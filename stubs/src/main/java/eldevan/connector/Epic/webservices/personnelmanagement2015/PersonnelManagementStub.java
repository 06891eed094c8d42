// Stand-in for the generated Axis2 stub of the 2015 personnel service (the vendor WSDL is not in the
// tree): a user's report selection criteria, kept in EpicStore.
package eldevan.connector.Epic.webservices.personnelmanagement2015;

import java.rmi.RemoteException;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;

import eldevan.connector.Epic.webservices.EpicServiceStub;
import eldevan.connector.Epic.webservices.EpicStore;

/**
 * Each operation here reads or writes the user's extras in the shared EpicStore and reports an
 * unknown UserID as an ApplicationFault carrying NO-USER-FOUND, instead of sending a SOAP request
 * to the target endpoint as a generated Axis2 stub does; UserIDType is never read.
 */
public class PersonnelManagementStub extends EpicServiceStub {

    public PersonnelManagementStub(ConfigurationContext configurationContext, String targetEndpoint) throws AxisFault {
        super(configurationContext, targetEndpoint);
    }

    public ViewCurrentReportSelectionCriteriaResponse viewCurrentReportSelectionCriteria(ViewCurrentReportSelectionCriteria request)
            throws RemoteException, IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage,
            IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage {
        if (store.user(request.getUserID()) == null) {
            throw fault(new IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID()));
        }
        Object criteria = store.extras(request.getUserID()).get("ReportSelectionCriteria");
        ok();
        ViewCurrentReportSelectionCriteriaResponse response = new ViewCurrentReportSelectionCriteriaResponse();
        response.setViewCurrentReportSelectionCriteriaResult(criteria != null ? (PersonnelManagementViewCurrentReportSelectionCriteriaResponse) criteria
                : new PersonnelManagementViewCurrentReportSelectionCriteriaResponse());
        return response;
    }

    public void setReportSelectionCriteria(SetReportSelectionCriteria request) throws RemoteException,
            IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage, IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage {
        synchronized (store) {
            if (store.user(request.getUserID()) == null) {
                throw fault(new IPersonnelManagement2015_SetReportSelectionCriteria_ApplicationFault_FaultMessage("NO-USER-FOUND: " + request.getUserID()));
            }
            PersonnelManagementViewCurrentReportSelectionCriteriaResponse criteria = new PersonnelManagementViewCurrentReportSelectionCriteriaResponse();
            Object old = store.extras(request.getUserID()).get("ReportSelectionCriteria");
            if (old != null) {
                criteria = (PersonnelManagementViewCurrentReportSelectionCriteriaResponse) old;
            }
            EpicStore.copy(request, criteria);
            store.extras(request.getUserID()).put("ReportSelectionCriteria", criteria);
            store.save();
            ok();
        }
    }
}
