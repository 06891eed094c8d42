/*
 * A checked exception that carries an ApplicationFault as its payload, next to the usual message
 * and cause. Building it takes two steps: a constructor sets the message or cause, then
 * setFaultMessage attaches the fault, and getFaultMessage returns that same reference.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2013;

public class IPersonnelManagement2013_SetDutchName_ApplicationFault_FaultMessage extends java.lang.Exception{
    
        private static final long serialVersionUID = 1524724450776L;
    
        /**
         * Stays null until setFaultMessage is called, so anyone reading getFaultMessage must be
         * ready for null.
         */
        private eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault faultMessage;

    
        /**
         * With no arguments, the exception message is the class's own name.
         */
        public IPersonnelManagement2013_SetDutchName_ApplicationFault_FaultMessage() {
            super("IPersonnelManagement2013_SetDutchName_ApplicationFault_FaultMessage");
        }
           
        public IPersonnelManagement2013_SetDutchName_ApplicationFault_FaultMessage(java.lang.String s) {
           super(s);
        }
        
        public IPersonnelManagement2013_SetDutchName_ApplicationFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
          super(s, ex);
        }
        
        public IPersonnelManagement2013_SetDutchName_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
            super(cause);
        }
        

    public void setFaultMessage(eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault msg){
       faultMessage = msg;
    }
    
    public eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault getFaultMessage(){
       return faultMessage;
    }
}
