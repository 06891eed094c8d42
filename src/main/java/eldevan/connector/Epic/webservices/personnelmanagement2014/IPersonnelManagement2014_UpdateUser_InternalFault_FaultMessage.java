/*
 * A checked exception that carries an InternalFault payload alongside the standard message and
 * cause. A constructor sets the message or cause, and setFaultMessage attaches the fault as a
 * separate step; getFaultMessage returns that reference, or null if it was never set.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2014;

public class IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage extends java.lang.Exception{
    
        private static final long serialVersionUID = 1524658438290L;
    
        /**
         * Only setFaultMessage writes this field, and each call replaces the previous value.
         */
        private eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault faultMessage;

    
        /**
         * With no arguments, the exception message is the class name.
         */
        public IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage() {
            super("IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage");
        }
           
        public IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage(java.lang.String s) {
           super(s);
        }
        
        public IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
          super(s, ex);
        }
        
        public IPersonnelManagement2014_UpdateUser_InternalFault_FaultMessage(java.lang.Throwable cause) {
            super(cause);
        }
        

    public void setFaultMessage(eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault msg){
       faultMessage = msg;
    }
    
    public eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault getFaultMessage(){
       return faultMessage;
    }
}
