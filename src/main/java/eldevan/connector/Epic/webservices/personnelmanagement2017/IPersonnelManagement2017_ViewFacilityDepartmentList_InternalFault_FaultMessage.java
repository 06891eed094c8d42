/*
 * Checked exception that carries a typed InternalFault payload next to the usual message and
 * cause. None of the constructors set that payload, so a thrower must call setFaultMessage before
 * throwing for handlers to see it through getFaultMessage.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2017;

public class IPersonnelManagement2017_ViewFacilityDepartmentList_InternalFault_FaultMessage extends java.lang.Exception{
    
    /**
     * Pins the serialization stream version; changing it stops earlier serialized instances from
     * deserializing.
     */
    private static final long serialVersionUID = 1524724557648L;
    
    /**
     * Null after every constructor; only the setter assigns it.
     */
    private eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault faultMessage;
    
    public IPersonnelManagement2017_ViewFacilityDepartmentList_InternalFault_FaultMessage() {
        // With no arguments, the class's own name becomes the message, so getMessage is not null
        // here.
        super("IPersonnelManagement2017_ViewFacilityDepartmentList_InternalFault_FaultMessage");
    }
           
    public IPersonnelManagement2017_ViewFacilityDepartmentList_InternalFault_FaultMessage(java.lang.String s) {
       super(s);
    }
    
    public IPersonnelManagement2017_ViewFacilityDepartmentList_InternalFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
      super(s, ex);
    }
    
    public IPersonnelManagement2017_ViewFacilityDepartmentList_InternalFault_FaultMessage(java.lang.Throwable throwable) {
      super(throwable);
    }
    
    /**
     * Replaces any earlier payload; passing null clears it.
     */
    public void setFaultMessage(eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault msg){
       faultMessage = msg;
    }
    
    public eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault getFaultMessage(){
       return faultMessage;
    }
}
