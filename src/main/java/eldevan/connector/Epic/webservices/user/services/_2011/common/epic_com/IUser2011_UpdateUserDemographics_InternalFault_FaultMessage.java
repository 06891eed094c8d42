/*
 * Checked exception that pairs the standard message and cause with an InternalFault payload, which
 * no constructor sets; callers attach it with setFaultMessage and read it with getFaultMessage.
 */
package eldevan.connector.Epic.webservices.user.services._2011.common.epic_com;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

public class IUser2011_UpdateUserDemographics_InternalFault_FaultMessage extends Exception {
	
	private static final long serialVersionUID = 1525760415510L;
    
    private InternalFault faultMessage;
	
    public IUser2011_UpdateUserDemographics_InternalFault_FaultMessage() {
        super("IUser2011_UpdateUserDemographics_InternalFault_FaultMessage");
    }

    public IUser2011_UpdateUserDemographics_InternalFault_FaultMessage(java.lang.String s) {
       super(s);
    }

    public IUser2011_UpdateUserDemographics_InternalFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
      super(s, ex);
    }
    
    public IUser2011_UpdateUserDemographics_InternalFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }
    

    public void setFaultMessage(InternalFault msg){
       faultMessage = msg;
    }
    
    /**
     * Returns null unless setFaultMessage was called first, and each call to the setter replaces
     * any earlier payload.
     */
    public InternalFault getFaultMessage(){
       return faultMessage;
    }
}
