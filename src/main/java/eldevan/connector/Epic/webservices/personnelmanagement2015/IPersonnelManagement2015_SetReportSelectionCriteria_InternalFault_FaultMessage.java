/*
 * Checked exception that wraps an InternalFault payload for the SetReportSelectionCriteria
 * operation. The constructors set only the message and cause, and the payload is attached
 * afterwards through setFaultMessage, so getFaultMessage yields null until then.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2015;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

public class IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage extends Exception{
    /**
     * Changing this value makes earlier serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = 1524724474846L;

    private InternalFault faultMessage;

    public IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage() {
        super("IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public IPersonnelManagement2015_SetReportSelectionCriteria_InternalFault_FaultMessage(java.lang.Throwable cause) {
        // When the cause is non-null, Throwable copies the cause's toString into the message.
        super(cause);
    }

    public void setFaultMessage(InternalFault msg){
       faultMessage = msg;
    }

    public InternalFault getFaultMessage(){
       return faultMessage;
    }


}
