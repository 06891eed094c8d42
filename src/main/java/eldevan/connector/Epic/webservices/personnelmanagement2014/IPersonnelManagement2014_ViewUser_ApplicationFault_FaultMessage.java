/*
 * A checked exception that adds an ApplicationFault payload to the usual message and cause. The
 * payload is set separately from construction: setFaultMessage stores it, and getFaultMessage
 * returns that same reference, with no copy and no check.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2014;

public class IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage extends java.lang.Exception{
    
        private static final long serialVersionUID = 1524658438302L;
    
        /**
         * Stays null unless setFaultMessage is called, so getFaultMessage can return null.
         */
        private eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault faultMessage;

    
        /**
         * With no arguments, the message falls back to the class name.
         */
        public IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage() {
            super("IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage");
        }
           
        public IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage(java.lang.String s) {
           super(s);
        }
        
        public IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
          super(s, ex);
        }
        
        public IPersonnelManagement2014_ViewUser_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
            super(cause);
        }
        

    public void setFaultMessage(eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault msg){
       faultMessage = msg;
    }
    
    public eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault getFaultMessage(){
       return faultMessage;
    }
}
