/*
 * A checked exception that carries an InternalFault as its payload, next to the standard message
 * and cause. A constructor fills in the message or cause, and setFaultMessage attaches the fault
 * afterwards; getFaultMessage returns whatever reference was last stored.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2013;

public class IPersonnelManagement2013_SetDutchName_InternalFault_FaultMessage extends java.lang.Exception{
    
        private static final long serialVersionUID = 1524724450759L;
    
        /**
         * Null until setFaultMessage runs; a later call replaces the earlier value.
         */
        private eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault faultMessage;

    
        /**
         * With no arguments, the exception message is the class name itself.
         */
        public IPersonnelManagement2013_SetDutchName_InternalFault_FaultMessage() {
            super("IPersonnelManagement2013_SetDutchName_InternalFault_FaultMessage");
        }
           
        public IPersonnelManagement2013_SetDutchName_InternalFault_FaultMessage(java.lang.String s) {
           super(s);
        }
        
        public IPersonnelManagement2013_SetDutchName_InternalFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
          super(s, ex);
        }
        
        public IPersonnelManagement2013_SetDutchName_InternalFault_FaultMessage(java.lang.Throwable cause) {
            super(cause);
        }
        

    public void setFaultMessage(eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault msg){
       faultMessage = msg;
    }
    
    public eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault getFaultMessage(){
       return faultMessage;
    }
}
