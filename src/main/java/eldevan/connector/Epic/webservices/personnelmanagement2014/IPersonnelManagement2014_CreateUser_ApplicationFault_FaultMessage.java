/*
 * A checked exception that pairs the usual message and cause with an ApplicationFault payload. The
 * payload is not taken by any constructor: it is attached with setFaultMessage after construction
 * and read back with getFaultMessage, which returns the stored reference as is.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2014;

public class IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage extends java.lang.Exception{
    
        private static final long serialVersionUID = 1524658438284L;
    
        /**
         * Stays null unless setFaultMessage is called, so getFaultMessage may return null.
         */
        private eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault faultMessage;

    
        /**
         * With no arguments, the message falls back to the class's own name.
         */
        public IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage() {
            super("IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage");
        }
           
        public IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage(java.lang.String s) {
           super(s);
        }
        
        public IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
          super(s, ex);
        }
        
        public IPersonnelManagement2014_CreateUser_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
            super(cause);
        }
        

    public void setFaultMessage(eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault msg){
       faultMessage = msg;
    }
    
    public eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault getFaultMessage(){
       return faultMessage;
    }
}
