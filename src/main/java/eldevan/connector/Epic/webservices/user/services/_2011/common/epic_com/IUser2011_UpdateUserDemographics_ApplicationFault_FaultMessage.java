/*
 * Checked exception that carries an optional ApplicationFault payload next to the usual message
 * and cause. The four constructors mirror those of Exception, and the payload is attached
 * separately through the setter and read back through the getter.
 */
package eldevan.connector.Epic.webservices.user.services._2011.common.epic_com;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault;

public class IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage extends Exception {
	
	private static final long serialVersionUID = 1525760415555L;
	
	private ApplicationFault faultMessage;

	
    /**
     * With no arguments the class name itself becomes the message, and the payload stays null
     * until setFaultMessage is called.
     */
    public IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage() {
        super("IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage");
    }

    public IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage(java.lang.String s) {
       super(s);
    }

    public IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
      super(s, ex);
    }
    
    public IUser2011_UpdateUserDemographics_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }
    

    public void setFaultMessage(ApplicationFault msg){
       faultMessage = msg;
    }
    
    public ApplicationFault getFaultMessage(){
       return faultMessage;
    }
}
