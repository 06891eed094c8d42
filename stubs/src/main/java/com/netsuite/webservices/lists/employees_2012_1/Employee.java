// Stand-in for the Axis 1 class generated from the ERP SuiteTalk 2012_1 WSDL (not served by any registry).
package com.netsuite.webservices.lists.employees_2012_1;

/**
 * Holds a subset of the employee record's fields as a plain bean. Unlike the Axis 1 generated
 * class, it has no all-fields constructor, no type descriptor, no serializer or deserializer
 * hooks, and no field-by-field equals and hashCode. It also leaves out many fields that class has,
 * such as the first and last name and the external id.
 */
public class Employee extends com.netsuite.webservices.platform.core_2012_1.Record {
	private String internalId;
	private String entityId;
	private String email;
	private String initials;
	private String officePhone;
	private String homePhone;
	private String mobilePhone;
	private String fax;
	private String title;
	private String jobDescription;
	private String socialSecurityNumber;
	private String password;
	private String password2;
	private Boolean giveAccess;
	private Boolean isInactive;
	private java.util.Calendar birthDate;
	private java.util.Calendar hireDate;
	private com.netsuite.webservices.platform.core_2012_1.RecordRef employeeStatus;
	private com.netsuite.webservices.platform.core_2012_1.RecordRef department;
	private com.netsuite.webservices.platform.core_2012_1.RecordRef _class;
	private com.netsuite.webservices.platform.core_2012_1.RecordRef billingClass;
	private com.netsuite.webservices.platform.core_2012_1.RecordRef supervisor;
	private com.netsuite.webservices.platform.core_2012_1.RecordRef timeApprover;
	private com.netsuite.webservices.platform.core_2012_1.RecordRef employeeType;
	private com.netsuite.webservices.platform.common_2012_1.types.GlobalSubscriptionStatus globalSubscriptionStatus;
	private EmployeeRolesList rolesList;
	private com.netsuite.webservices.platform.core_2012_1.CustomFieldList customFieldList;

	public String getInternalId() { return internalId; }
	public void setInternalId(String internalId) { this.internalId = internalId; }
	public String getEntityId() { return entityId; }
	public void setEntityId(String entityId) { this.entityId = entityId; }
	public String getEmail() { return email; }
	public void setEmail(String email) { this.email = email; }
	public String getInitials() { return initials; }
	public void setInitials(String initials) { this.initials = initials; }
	public String getOfficePhone() { return officePhone; }
	public void setOfficePhone(String officePhone) { this.officePhone = officePhone; }
	public String getHomePhone() { return homePhone; }
	public void setHomePhone(String homePhone) { this.homePhone = homePhone; }
	public String getMobilePhone() { return mobilePhone; }
	public void setMobilePhone(String mobilePhone) { this.mobilePhone = mobilePhone; }
	public String getFax() { return fax; }
	public void setFax(String fax) { this.fax = fax; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public String getJobDescription() { return jobDescription; }
	public void setJobDescription(String jobDescription) { this.jobDescription = jobDescription; }
	public String getSocialSecurityNumber() { return socialSecurityNumber; }
	public void setSocialSecurityNumber(String socialSecurityNumber) { this.socialSecurityNumber = socialSecurityNumber; }
	public String getPassword() { return password; }
	public void setPassword(String password) { this.password = password; }
	public String getPassword2() { return password2; }
	public void setPassword2(String password2) { this.password2 = password2; }
	public Boolean getGiveAccess() { return giveAccess; }
	public void setGiveAccess(Boolean giveAccess) { this.giveAccess = giveAccess; }
	public Boolean getIsInactive() { return isInactive; }
	public void setIsInactive(Boolean isInactive) { this.isInactive = isInactive; }
	public java.util.Calendar getBirthDate() { return birthDate; }
	public void setBirthDate(java.util.Calendar birthDate) { this.birthDate = birthDate; }
	public java.util.Calendar getHireDate() { return hireDate; }
	public void setHireDate(java.util.Calendar hireDate) { this.hireDate = hireDate; }
	public com.netsuite.webservices.platform.core_2012_1.RecordRef getEmployeeStatus() { return employeeStatus; }
	public void setEmployeeStatus(com.netsuite.webservices.platform.core_2012_1.RecordRef employeeStatus) { this.employeeStatus = employeeStatus; }
	public com.netsuite.webservices.platform.core_2012_1.RecordRef getDepartment() { return department; }
	public void setDepartment(com.netsuite.webservices.platform.core_2012_1.RecordRef department) { this.department = department; }
	public com.netsuite.webservices.platform.core_2012_1.RecordRef get_class() { return _class; }
	public void set_class(com.netsuite.webservices.platform.core_2012_1.RecordRef _class) { this._class = _class; }
	public com.netsuite.webservices.platform.core_2012_1.RecordRef getBillingClass() { return billingClass; }
	public void setBillingClass(com.netsuite.webservices.platform.core_2012_1.RecordRef billingClass) { this.billingClass = billingClass; }
	public com.netsuite.webservices.platform.core_2012_1.RecordRef getSupervisor() { return supervisor; }
	public void setSupervisor(com.netsuite.webservices.platform.core_2012_1.RecordRef supervisor) { this.supervisor = supervisor; }
	public com.netsuite.webservices.platform.core_2012_1.RecordRef getTimeApprover() { return timeApprover; }
	public void setTimeApprover(com.netsuite.webservices.platform.core_2012_1.RecordRef timeApprover) { this.timeApprover = timeApprover; }
	public com.netsuite.webservices.platform.core_2012_1.RecordRef getEmployeeType() { return employeeType; }
	public void setEmployeeType(com.netsuite.webservices.platform.core_2012_1.RecordRef employeeType) { this.employeeType = employeeType; }
	public com.netsuite.webservices.platform.common_2012_1.types.GlobalSubscriptionStatus getGlobalSubscriptionStatus() { return globalSubscriptionStatus; }
	public void setGlobalSubscriptionStatus(com.netsuite.webservices.platform.common_2012_1.types.GlobalSubscriptionStatus globalSubscriptionStatus) { this.globalSubscriptionStatus = globalSubscriptionStatus; }
	public EmployeeRolesList getRolesList() { return rolesList; }
	public void setRolesList(EmployeeRolesList rolesList) { this.rolesList = rolesList; }
	public com.netsuite.webservices.platform.core_2012_1.CustomFieldList getCustomFieldList() { return customFieldList; }
	public void setCustomFieldList(com.netsuite.webservices.platform.core_2012_1.CustomFieldList customFieldList) { this.customFieldList = customFieldList; }
}
