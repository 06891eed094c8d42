/*
 * A checked exception that carries an ApplicationFault payload alongside the usual message and
 * cause. No constructor takes the payload: it is attached afterwards with setFaultMessage and read
 * back through getFaultMessage, which returns the reference that was stored.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2014;

public class IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage extends java.lang.Exception{
    
        private static final long serialVersionUID = 1524658438278L;
    
        /**
         * Null until setFaultMessage is called, so code reading getFaultMessage has to handle a
         * missing fault.
         */
        private eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault faultMessage;

    
        /**
         * With no arguments, the message defaults to the class's own name.
         */
        public IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage() {
            super("IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage");
        }
           
        public IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage(java.lang.String s) {
           super(s);
        }
        
        public IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
          super(s, ex);
        }
        
        public IPersonnelManagement2014_UpdateUser_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
            super(cause);
        }
        

    public void setFaultMessage(eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault msg){
       faultMessage = msg;
    }
    
    public eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault getFaultMessage(){
       return faultMessage;
    }
}
