/*
 * Checked exception for the ViewCurrentReportSelectionCriteria operation holding an InternalFault
 * payload beside the usual message and cause. Construction and payload attachment are separate
 * steps, so handlers should allow getFaultMessage to return null.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2015;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

public class IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage extends Exception{
    /**
     * Serialization version; altering it breaks reading instances serialized with the current
     * value.
     */
    private static final long serialVersionUID = 1524724474818L;

    private InternalFault faultMessage;

    public IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage() {
        // Falls back to the class name as the message text.
        super("IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_InternalFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(InternalFault msg){
       faultMessage = msg;
    }

    public InternalFault getFaultMessage(){
       return faultMessage;
    }


}
