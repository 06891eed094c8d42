/*
 * Checked exception for the UpdateCommunityUser operation carrying an InternalFault payload. The
 * message and cause come from the constructors, while the payload is attached later through
 * setFaultMessage and read back with getFaultMessage.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2016;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

public class IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage extends Exception{
    private static final long serialVersionUID = 1524724528202L;

    /**
     * Null until setFaultMessage runs; each call to the setter overwrites the previous value.
     */
    private InternalFault faultMessage;

    public IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage() {
        // When no text is given, the message defaults to the class name.
        super("IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage(String s) {
       super(s);
    }

    public IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage(String s, java.lang.Throwable ex) {
      super(s, ex);
    }

    public IPersonnelManagement2016_UpdateCommunityUser_InternalFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }

    public void setFaultMessage(InternalFault msg){
       faultMessage = msg;
    }

    public InternalFault getFaultMessage(){
       return faultMessage;
    }


}
