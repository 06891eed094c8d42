package branobex.connector.successfactors.dto;

/**
 * Store username and employee status
 * 
 */
public class UserDetails {

	/**
	 * Constructor
	 * 
	 * @param userName
	 *            UserName
	 * @param employeeStatus
	 *            Status
	 * 
	 */
	public UserDetails(String userName, String employeeStatus) {
		this.userName = userName;
		this.employeeStatus=employeeStatus;
	}

	/**
	 * user name
	 */
	private String userName;
	
	/*
	 * Employee status of the user
	 */
	private String employeeStatus;

	/**
	 * @return the userName
	 */
	public String getUserName() {
		// Null becomes "" so callers can compare or concatenate without a check; employeeStatus
		// gets no such default and may be null.
		return (userName != null) ? userName : "";
	}
	
	/**
	 * @return the status
	 */
	public String getEmployeeStatus() {
		return employeeStatus;
	}

	/**
	 * Overridden toString
	 */
	@Override
	public String toString() {
		// Prints the raw fields, so a null userName shows as "null" here even though the getter
		// returns "".
		return "UserDetails [userName=" + userName + 
				",employeeStatus="+employeeStatus+"]"; 
	}
}
