/*
 * Checked exception for the ViewCurrentReportSelectionCriteria operation that pairs a message and
 * cause with an ApplicationFault payload. Callers must catch or declare it, and the payload
 * travels only through the setter and getter pair.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2015;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault;

public class IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage extends Exception{
    private static final long serialVersionUID = 1524724474838L;

    /**
     * Null after construction; a later setFaultMessage call replaces any earlier value.
     */
    private ApplicationFault faultMessage;

    public IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage() {
        super("IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage");
    }

    public IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage(String s, java.lang.Throwable ex) {
      // Uses the given text as the message and keeps the cause for getCause.
      super(s, ex);
    }

    public IPersonnelManagement2015_ViewCurrentReportSelectionCriteria_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(ApplicationFault msg){
       faultMessage = msg;
    }

    public ApplicationFault getFaultMessage(){
       return faultMessage;
    }


}
