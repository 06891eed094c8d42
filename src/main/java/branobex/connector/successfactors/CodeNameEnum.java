package branobex.connector.successfactors;

/**
 * The code lists whose codes the connector shows by name. toString gives the attribute name the
 * values are read into (and the application attribute that may hold the code-to-name map).
 */
public enum CodeNameEnum {
	GENDER("Gender"),
	COUNTRY("Country"),
	DEPARTMENT("Department"),
	DIVISION("Division"),
	BUSINESS_UNIT("BusinessUnit"),
	COMPANY("Company"),
	COST_CENTER("CostCenter"),
	LOCATION("Location"),
	EMPLOYEE_CLASS("EmployeeClass"),
	EMPLOYEE_TYPE("EmployeeType"),
	ASSIGNMENT_TYPE("AssignmentType"),
	BUSINESS_PHONE("BusinessPhone"),
	EMPLOYEE_STATUS("EmployeeStatus");

	private final String name;

	CodeNameEnum(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}
