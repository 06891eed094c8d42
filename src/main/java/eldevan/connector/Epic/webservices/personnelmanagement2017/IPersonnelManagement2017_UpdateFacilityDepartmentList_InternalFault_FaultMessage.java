/*
 * Checked exception holding an InternalFault detail object with the standard message and cause;
 * the detail travels separately from the constructors and is set and read through the accessor
 * pair.
 */
package eldevan.connector.Epic.webservices.personnelmanagement2017;

import eldevan.connector.Epic.webservices.faults._2004_05.interconnect.com.epicsystems.InternalFault;

@SuppressWarnings("javadoc")
public class IPersonnelManagement2017_UpdateFacilityDepartmentList_InternalFault_FaultMessage extends Exception {
    /**
     * A fixed id means Java serialization does not rely on a computed default.
     */
    private static final long serialVersionUID = 1524724557722L;
    
    /**
     * Null unless setFaultMessage was called.
     */
    private InternalFault faultMessage;
    
    public IPersonnelManagement2017_UpdateFacilityDepartmentList_InternalFault_FaultMessage() {
        // Uses the class name as a default, non-null message.
        super("IPersonnelManagement2017_UpdateFacilityDepartmentList_InternalFault_FaultMessage");
    }

    public IPersonnelManagement2017_UpdateFacilityDepartmentList_InternalFault_FaultMessage(java.lang.String s) {
        super(s);
    }
    
    public IPersonnelManagement2017_UpdateFacilityDepartmentList_InternalFault_FaultMessage(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }
    
    public IPersonnelManagement2017_UpdateFacilityDepartmentList_InternalFault_FaultMessage(java.lang.Throwable cause) {
        super(cause);
    }
    
    public void setFaultMessage(InternalFault msg){
        // Overwrites the detail; passing null clears it.
        this.faultMessage = msg;
    }
    
    public InternalFault getFaultMessage(){
        return faultMessage;
    }
    
    
}
