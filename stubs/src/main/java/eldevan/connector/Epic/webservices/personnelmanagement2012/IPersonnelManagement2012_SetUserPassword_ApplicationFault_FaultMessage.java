// Stand-in for the generated fault class of the same name (the WSDL is not in the tree), shaped like the generated 2014 ones.
package eldevan.connector.Epic.webservices.personnelmanagement2012;

/**
 * This is a checked exception, so callers of declaring methods must catch or declare it. Its fault
 * detail is kept in faultMessage, which no constructor sets.
 */
public class IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage extends java.lang.Exception{
    
        /**
         * Altering this value breaks deserialization of instances serialized with the old one.
         */
        private static final long serialVersionUID = 1524658438296L;
    
        /**
         * Starts null and is set only by setFaultMessage. A non-null value is serialized with the
         * exception.
         */
        private eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault faultMessage;

    
        public IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage() {
            // The class name is used as the message, so getMessage is not null.
            super("IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage");
        }
           
        public IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage(java.lang.String s) {
           super(s);
        }
        
        public IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
          super(s, ex);
        }
        
        public IPersonnelManagement2012_SetUserPassword_ApplicationFault_FaultMessage(java.lang.Throwable cause) {
            // Throwable derives the message from cause.toString(), or null when cause is null.
            super(cause);
        }
        

    public void setFaultMessage(eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault msg){
       // Overwrites the stored fault without a copy; null clears it.
       faultMessage = msg;
    }
    
    public eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.ApplicationFault getFaultMessage(){
       // Returns null until setFaultMessage has been called on this instance.
       return faultMessage;
    }
}
