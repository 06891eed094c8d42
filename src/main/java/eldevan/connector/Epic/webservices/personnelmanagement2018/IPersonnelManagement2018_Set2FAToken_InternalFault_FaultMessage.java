/*
 * Checked exception holding an InternalFault payload with message and cause. The constructors
 * never set the payload, so throwers attach it through setFaultMessage, and getFaultMessage
 * returns null when it was not set.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2018;

public class IPersonnelManagement2018_Set2FAToken_InternalFault_FaultMessage extends java.lang.Exception{
    
    /**
     * Serialization version; a new value breaks deserializing older instances.
     */
    private static final long serialVersionUID = 1524724586364L;
    
    /**
     * Set only by setFaultMessage; starts null.
     */
    private eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault faultMessage;
    
    public IPersonnelManagement2018_Set2FAToken_InternalFault_FaultMessage() {
        // Without arguments, the message is the class name.
        super("IPersonnelManagement2018_Set2FAToken_InternalFault_FaultMessage");
    }
           
    public IPersonnelManagement2018_Set2FAToken_InternalFault_FaultMessage(java.lang.String s) {
       super(s);
    }
    
    public IPersonnelManagement2018_Set2FAToken_InternalFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
      super(s, ex);
    }
    
    public IPersonnelManagement2018_Set2FAToken_InternalFault_FaultMessage(java.lang.Throwable throwable) {
      super(throwable);
    }
    
    /**
     * Replaces the previous payload; null clears it.
     */
    public void setFaultMessage(eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault msg){
       faultMessage = msg;
    }
    
    public eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault getFaultMessage(){
       return faultMessage;
    }
}
