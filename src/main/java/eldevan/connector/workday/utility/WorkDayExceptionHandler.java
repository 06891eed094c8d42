/*
 * Translates exceptions from Workday SOAP calls into connector failures. checkingWorkdayException
 * inspects the exception type and fault contents and logs. It then either records the failure on
 * the given Result or, when Result is null, throws it; because the method declares no throws,
 * ConnectorException and ObjectNotFoundException must be unchecked. Invalid Employee_ID or
 * Contingent_Worker_ID messages become ObjectNotFoundException, and other faults become
 * ConnectorException. checkingWorkdayNonThrowableException applies the same fault inspection but
 * only logs.
 */
package eldevan.connector.workday.utility;

import eldevan.ConnectorException;
import eldevan.ObjectNotFoundException;
import eldevan.Result;

import org.apache.axis2.AxisFault;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Processing_FaultMsg;
import workday.com.Validation_FaultMsg;

public class WorkDayExceptionHandler {
	private static Log _log = LogFactory.getLog(WorkDayExceptionHandler.class);
	
	/**
	 * Branches are tried in a fixed order: Processing_FaultMsg, Validation_FaultMsg, AxisFault, a
	 * message check, then the fallback. Each branch either throws, when result is null, or fails
	 * result, never both.
	 */
	public static void checkingWorkdayException(Exception e, Result result) {
		if(e instanceof Processing_FaultMsg){
			Processing_FaultMsg procFaultExc = (Processing_FaultMsg)e;
			// When the fault carries a detail message, that text becomes the exception message;
			// otherwise the original exception is wrapped unchanged.
			if(procFaultExc!=null && procFaultExc.getFaultMessage()!=null &&procFaultExc.getFaultMessage().getProcessing_Fault()!=null && procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message()!=null){
				_log.error(procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(),procFaultExc);
				if (result ==null)
					throw new ConnectorException(procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(),procFaultExc);
				result.fail(new ConnectorException(procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(),procFaultExc));				
			}
			else{
				_log.error("Exception : ", e);
				if (result==null)
					throw new ConnectorException(e);
				result.fail(new ConnectorException(e));
			}
		}
		else if(e instanceof Validation_FaultMsg){
			Validation_FaultMsg valFaultExc = (Validation_FaultMsg)e; 
			// Only the first validation error is inspected; an empty error array makes this check
			// itself throw ArrayIndexOutOfBoundsException.
			if(valFaultExc.getFaultMessage()!=null &&
					valFaultExc.getFaultMessage().getValidation_Fault()!=null &&
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()!=null &&
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0]!=null && 
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage()!=null )
			{
				// A first message containing either invalid-ID phrase, such as "X is not a valid
				// ID value for type = 'Employee_ID'", is reported as object not found rather than
				// as a general error.
				if(valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage().contains("is not a valid ID value for type = 'Employee_ID'") | valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage().contains("is not a valid ID value for type = 'Contingent_Worker_ID'") ){
					_log.debug("Object Not Found : " + valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage());
					if (result==null)
						throw new ObjectNotFoundException(valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage(),null);
					// The ObjectNotFoundException recorded on result carries no message, unlike
					// the one thrown when result is null.
					result.fail(new ObjectNotFoundException());
					return;
					}
				_log.error(valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage(),valFaultExc);
				if (result==null)
					throw new ConnectorException(valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage(),valFaultExc);
				result.fail(new ConnectorException(valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage(),valFaultExc));				
			}
			else{
				_log.error("Exception : ", e);
				if (result==null)
					throw new ConnectorException(e);
				result.fail(new ConnectorException(e));
			}
		}
		else if(e instanceof org.apache.axis2.AxisFault ){
			AxisFault valFaultExc = (AxisFault)e; 
			// The | operator binds tighter than &&, so the null check guards both contains calls.
			if(	valFaultExc.getMessage() !=null && 				
					valFaultExc.getMessage().contains("is not a valid ID value for type = 'Employee_ID'") | valFaultExc.getMessage().contains("is not a valid ID value for type = 'Contingent_Worker_ID'") )
			{				
				_log.error("Object Not Found : " + valFaultExc.getMessage());
				if (result==null)
					throw new ObjectNotFoundException(valFaultExc.getMessage(),null);
				result.fail(new ObjectNotFoundException());							
				return;
			}
			// AxisFaults with any other message, including a null one, become ConnectorException.
			_log.error(valFaultExc.getMessage(),valFaultExc);
			if (result==null)
				throw new ConnectorException(valFaultExc.getMessage(),valFaultExc);
			result.fail(new ConnectorException(valFaultExc.getMessage(),valFaultExc));
		}
		else if(e.getMessage() != null && e.getMessage().contains("Unexpected subelement")){
			if (result==null)
				throw new ConnectorException(" Exception: One of the reasons could be Workday stub class and version mismatch. " + e);
			result.fail(new ConnectorException(" Exception: One of the reasons could be Workday stub class and version mismatch. " + e));				 
		}
		else{
			if (result==null)
				throw new ConnectorException(" Exception: " + e);
			result.fail(new ConnectorException(" Exception: " + e));
		}
	}
	
	/**
	 * Performs the same inspection as checkingWorkdayException but never throws and never touches
	 * a Result; AxisFault and other types log only their message, with no stack trace.
	 */
	public static void checkingWorkdayNonThrowableException(Exception e) {
		if (e instanceof Processing_FaultMsg){
			Processing_FaultMsg procFaultExc = (Processing_FaultMsg)e;
			if(procFaultExc!=null && procFaultExc.getFaultMessage()!=null  &&procFaultExc.getFaultMessage().getProcessing_Fault()!=null && procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message()!=null){
				_log.error(procFaultExc.getFaultMessage().getProcessing_Fault().getDetail_Message(),procFaultExc);							
			}
			else{
				_log.error("Exception : ", e);				
			}
		}
		else if (e instanceof Validation_FaultMsg){
			Validation_FaultMsg valFaultExc = (Validation_FaultMsg)e; 
			// Applies the same first-error rule as checkingWorkdayException, including the failure
			// on an empty error array.
			if(valFaultExc.getFaultMessage()!=null &&
					valFaultExc.getFaultMessage().getValidation_Fault()!=null &&
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()!=null &&
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0]!=null && 
					valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage()!=null )
			{				
				_log.error(valFaultExc.getFaultMessage().getValidation_Fault().getValidation_Error()[0].getMessage(),valFaultExc);												
			}
			else{
				_log.error("Exception : ", e);				
			}
		}
		else
			_log.error(e.getMessage());
	}
}
