/*
 * Builds the transaction-type filter for a Workday transaction log request, limiting it to a fixed
 * set of business process event names plus any extra names the caller supplies. The event names
 * live in public String fields. getTransactionLogCriteria wraps each name through
 * getTransactionLogTypeObjectType into a reference object with one ID string. Every ID carries the
 * same enumeration object, set to the business process type value. The method adds the references
 * to one Transaction_Type_ReferencesType container and returns it, and the shared logger records
 * the extra names.
 */
package eldevan.connector;

import connector.common.Util;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import workday.com.Transaction_Log_TypeObjectIDType;
import workday.com.Transaction_Log_TypeObjectType;
import workday.com.Transaction_Log_TypeReferenceEnumeration;
import workday.com.Transaction_Type_ReferencesType;

/**
 * Apart from the event-name fields, an instance keeps no state between calls. Each call to
 * getTransactionLogCriteria builds a new container from whatever values those fields hold at that
 * moment.
 */
public class WorkdayTransactionLogCriteria {

	/**
	 * One static logger serves every instance. The whole extra-process list is logged at info
	 * level and each extra name at debug level.
	 */
	private static Log log = LogFactory.getLog(WorkdayTransactionLogCriteria.class);

	/**
	 * This value is written into the one enumeration object that every ID built by
	 * getTransactionLogCriteria points to. It therefore decides the type of all references in the
	 * container, the caller's extra ones included.
	 */
	public String TRANSACTION_LOG_TYPE_BUSINESS_PROCESS = "Business_Process_Type";

	/**
	 * Each value below is sent as an ID string exactly as written, so spelling, spacing and case
	 * here are what ends up in the request. The fields are public and not final, so code holding
	 * an instance can replace a value before getTransactionLogCriteria reads it.
	 */
	public String TRANSACTION_LOG_EVENT_TYPE_HIRE_EMPLOYEE  = "Hire Employee";
	public String TRANSACTION_LOG_EVENT_TYPE_ONBOARDING = "Onboarding";
	public String TRANSACTION_LOG_EVENT_TYPE_TERMINATE_EMPLOYEE  = "Terminate Employee";
	public String TRANSACTION_LOG_EVENT_TYPE_PERSONAL_INFORMATION_CHANGE = "Change Personal Information";
	public String TRANSACTION_LOG_EVENT_TYPE_CONTACT_CHANGE = "Contact Information Event";
	public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_JOB = "Change Job";
	public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_LEGAL_NAME = "Change Legal Name";
	public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_BUSINESS_TITLE = "Change Business Title";
	public String TRANSACTION_LOG_EVENT_TYPE_ADD_ADDITIONAL_JOB = "Add Additional Job";
	public String TRANSACTION_LOG_EVENT_TYPE_RETIREE_STATUS = "Add Retiree Status";
	public String TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ROLES = "Assign Organization Roles";
	public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_OWNER = "Change Owner";
	public String TRANSACTION_LOG_EVENT_TYPE_ASSIGN_SUPERIOR = "Assign Superior";
	/**
	 * Unlike its neighbours, this value is upper case with underscores. It is used unchanged as
	 * the ID string.
	 */
	public String TRANSACTION_LOG_EVENT_TYPE_EMERGENCY_CONTACT_EVENT = "EMERGENCY_CONTACT_EVENT";
	public String TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ASSIGNMENT_FOR_WORKER ="Change Organization Assignments for Worker";
	public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_PRIMARY_ADDRESS = "Change Primary Address";

	/**
	 * This second block of names is also always included. Together with the first block,
	 * getTransactionLogCriteria adds all 34 fields on every call, whatever the caller passes.
	 */
	public String TRANSACTION_LOG_EVENT_TYPE_CONTRACT_CONTINGENT_WORKER = "Contract Contingent Worker";
	public String TRANSACTION_LOG_EVENT_TYPE_CREATE_CHANGE_ORDER_FROM_CONTINGENT_WORKER_CONTRACT = "Create Change Order from Contingent Worker Contract";
	public String TRANSACTION_LOG_EVENT_TYPE_CREATE_PRIMARY_ADDRESS = "Create Primary Address";
	public String TRANSACTION_LOG_EVENT_TYPE_EDIT_WORKER_ADDITIONAL_DATA = "Edit Worker Additional Data";
	public String TRANSACTION_LOG_EVENT_TYPE_MAINTAIN_EMPLOYEE_CONTRACTS = "Maintain Employee Contracts";
	/**
	 * The field name is used as it stands; its value is the plain "End Additional Job".
	 */
	public String TRANSACTION_LOG_EVENT_TYPE_END_ADDIATIONAL_JOB = "End Additional Job";
	public String TRANSACTION_LOG_EVENT_TYPE_END_CONTINGENT_WORKER_CONTRACT = "End Contingent Worker Contract";
	public String TRANSACTION_LOG_EVENT_TYPE_CHANGE_MARITAL_STATUS = "Change Marital Status";
	public String TRANSACTION_LOG_EVENT_TYPE_MOVE_TO_NEW_MANAGER = "Move to New Manager";
	public String TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKER = "Assign Worker";
	public String TRANSACTION_LOG_EVENT_TYPE_MOVE_WORKERS_STAFFING = "Move Workers Staffing";
	public String TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKERS = "Assign Workers";
	public String TRANSACTION_LOG_EVENT_TYPE_NEW_HIRE_PROVISIONING = "New Hire Provisioning";
	public String TRANSACTION_LOG_EVENT_TYPE_PREFERRED_NAME = "Change Preferred Name";
	public String TRANSACTION_LOG_EVENT_TYPE_REQUEST_WORKER = "Request Worker";
	public String TRANSACTION_LOG_EVENT_TYPE_SUBMIT_RESIGNATION = "Submit Resignation";
	public String TRANSACTION_LOG_EVENT_TYPE_TRANSFER_CONTINGENT_WORKER = "Transfer Contingent Worker";
	public String TRANSACTION_LOG_EVENT_TYPE_TRANSFER_EMPLOYEE = "Transfer Employee";


	/*
	 * Pass additional business processes for which future dated values are fetched
	 * */
	Transaction_Type_ReferencesType getTransactionLogCriteria(List<String> futureDataProcesses) {
		// This container is the method's result. Whatever is added to it, in the order added, is
		// what the caller receives.
		Transaction_Type_ReferencesType localTransaction_Type_References = new Transaction_Type_ReferencesType();
		// One enumeration object is created per call and passed to every
		// getTransactionLogTypeObjectType call below, including the extra-process loop. All IDs in
		// the result therefore share the single type value set on the next line.
		Transaction_Log_TypeReferenceEnumeration localType = new Transaction_Log_TypeReferenceEnumeration();
		localType.setTransaction_Log_TypeReferenceEnumeration(TRANSACTION_LOG_TYPE_BUSINESS_PROCESS);

		// The references are created here in one order but added further down in a different
		// order. Creation order has no effect, because each call returns a separate object; only
		// the add sequence decides the list order.
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Onboard = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ONBOARDING, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_HireEmployee = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_HIRE_EMPLOYEE, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Terminate= getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_TERMINATE_EMPLOYEE, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Personal_Information_Change = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_PERSONAL_INFORMATION_CHANGE, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Contact_Change = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CONTACT_CHANGE, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Change_Job = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_JOB, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Change_Legal_Name = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_LEGAL_NAME, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Change_Business_Title = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_BUSINESS_TITLE, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Add_Additional_Job = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ADD_ADDITIONAL_JOB, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Add_Retiree_Status = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_RETIREE_STATUS, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Assign_Organization_Roles = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ROLES, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Change_Owner = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_OWNER, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Assign_Superior= getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ASSIGN_SUPERIOR, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_EMERGENCY_CONTACT_EVENT= getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_EMERGENCY_CONTACT_EVENT, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Change_Organization_Assignments_for_Worker = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ORGANIZATION_ASSIGNMENT_FOR_WORKER, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Change_Primary_Address = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_PRIMARY_ADDRESS, localType);	
		
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Contract_Contingent_Worker = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CONTRACT_CONTINGENT_WORKER, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Create_Change_Order_from_Contingent_Worker_Contract = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CREATE_CHANGE_ORDER_FROM_CONTINGENT_WORKER_CONTRACT, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Create_Primary_Address = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CREATE_PRIMARY_ADDRESS, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Edit_Worker_Additional_Data = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_EDIT_WORKER_ADDITIONAL_DATA, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Maintain_Employee_Contracts = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_MAINTAIN_EMPLOYEE_CONTRACTS, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_End_Additional_Job = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_END_ADDIATIONAL_JOB, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_End_Contingent_Worker_Contract = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_END_CONTINGENT_WORKER_CONTRACT, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Change_Marital_Status = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_CHANGE_MARITAL_STATUS, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Move_to_New_Manager = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_MOVE_TO_NEW_MANAGER, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Assign_Worker = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKER, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Move_Workers_Staffing = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_MOVE_WORKERS_STAFFING, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Assign_Workers = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_ASSIGN_WORKERS, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_New_Hire_Provisioning = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_NEW_HIRE_PROVISIONING, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Change_Preferred_Name = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_PREFERRED_NAME, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Request_Worker = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_REQUEST_WORKER, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Submit_Resignation = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_SUBMIT_RESIGNATION, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Transfer_Contingent_Worker = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_TRANSFER_CONTINGENT_WORKER, localType);
		Transaction_Log_TypeObjectType localTransaction_Type_Reference_Transfer_Employee = getTransactionLogTypeObjectType(TRANSACTION_LOG_EVENT_TYPE_TRANSFER_EMPLOYEE, localType);

		// The thirteen change-related references from the first field block go in first, in this
		// fixed sequence. Reordering these calls changes only the order of entries in the returned
		// container.
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Personal_Information_Change);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Contact_Change);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Change_Job);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Change_Legal_Name);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Change_Business_Title);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Add_Additional_Job);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Add_Retiree_Status);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Assign_Organization_Roles);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Change_Owner);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Assign_Superior);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_EMERGENCY_CONTACT_EVENT);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Change_Organization_Assignments_for_Worker);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Change_Primary_Address);
		
		// Next come the eighteen references from the second field block. Together with the
		// thirteen above, that makes 31 entries before the hire, onboarding and terminate
		// references.
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Contract_Contingent_Worker);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Create_Change_Order_from_Contingent_Worker_Contract);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Create_Primary_Address);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Edit_Worker_Additional_Data);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Maintain_Employee_Contracts);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_End_Additional_Job);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_End_Contingent_Worker_Contract);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Change_Marital_Status);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Move_to_New_Manager);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Assign_Worker);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Move_Workers_Staffing);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Assign_Workers);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_New_Hire_Provisioning);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Change_Preferred_Name);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Request_Worker);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Submit_Resignation);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Transfer_Contingent_Worker);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Transfer_Employee);
		

		// Add Hire Employee, Onboarding and Terminate Employee
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_HireEmployee);
		// Hire Employee, Onboarding and Terminate Employee are added last among the fixed names.
		// The fixed part of the container therefore always ends with these three, and any
		// caller-supplied names follow after them.
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Onboard);
		localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_Terminate);
		// The extra loop is skipped whenever Util.isEmpty reports the list as empty. The 34 fixed
		// references are added either way, so the result is never empty.
		if(!Util.isEmpty(futureDataProcesses)) {
			// The message is built by concatenating the list, so it shows the list's own toString
			// form of every extra name.
			log.info(("Additional Business process list to fetch future data "+futureDataProcesses));
			// Extra names are added in list order and are not checked against the fixed names or
			// against each other. For example, passing ["Hire Employee", "Change Job"] produces 36
			// references, with both names appearing twice.
			for(String futureProcess : futureDataProcesses) {
				// Each extra name gets the same shared enumeration as the fixed names, so every
				// extra name is sent as a business process type.
				Transaction_Log_TypeObjectType localTransaction_Type_Reference_for_future = getTransactionLogTypeObjectType(futureProcess, localType);
				log.debug(futureProcess + " : Additional Business process added for effective/effective+updated dated delta");
				localTransaction_Type_References.addTransaction_Type_Reference(localTransaction_Type_Reference_for_future);
			}
		}
		// The method is package-private, so only classes in this package can obtain the filter
		// this way.
		return localTransaction_Type_References;
	}

	/**
	 * A new reference object is created on each call, holding exactly one ID that pairs the given
	 * string with the given type enumeration. Nothing is cached, so calling this twice with the
	 * same name yields two separate objects. getTransactionLogCriteria relies on this to add
	 * duplicates as distinct entries.
	 */
	public Transaction_Log_TypeObjectType getTransactionLogTypeObjectType(String transaction_Log_TypeObjectIDType, Transaction_Log_TypeReferenceEnumeration localType){
		Transaction_Log_TypeObjectType localTransaction_Type_Reference = new Transaction_Log_TypeObjectType();
		Transaction_Log_TypeObjectIDType localID = new Transaction_Log_TypeObjectIDType();
		// The string is set on the ID without any trimming or checking, so the name a caller
		// passes is what ends up in the ID.
		localID.setString(transaction_Log_TypeObjectIDType);
		// The enumeration is passed by reference. getTransactionLogCriteria hands the same object
		// to every call, so all IDs from one build point to a single instance.
		localID.setType(localType);
		// Exactly one ID is added, which makes each returned reference name a single transaction
		// log type.
		localTransaction_Type_Reference.addID(localID);
		return localTransaction_Type_Reference;
	}



}
