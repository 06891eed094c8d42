/*
 * A checked exception that pairs the standard message and cause with an InternalFault payload. A
 * constructor sets the message or cause, then setFaultMessage attaches the fault separately;
 * getFaultMessage returns the last stored reference, or null if none was set.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2014;

public class IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage extends java.lang.Exception{
    
        private static final long serialVersionUID = 1524658438268L;
    
        /**
         * Only setFaultMessage assigns this field, and calling it again overwrites the earlier
         * fault.
         */
        private eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault faultMessage;

    
        /**
         * With no arguments, the exception message is the class name.
         */
        public IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage() {
            super("IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage");
        }
           
        public IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage(java.lang.String s) {
           super(s);
        }
        
        public IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
          super(s, ex);
        }
        
        public IPersonnelManagement2014_CreateUser_InternalFault_FaultMessage(java.lang.Throwable cause) {
            super(cause);
        }
        

    public void setFaultMessage(eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault msg){
       faultMessage = msg;
    }
    
    public eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault getFaultMessage(){
       return faultMessage;
    }
}
