package com.rsa82.admin.data;

import java.util.Calendar;

/** Stand-in for the vendor admin API bean PrincipalDTO: plain properties (stored by standin.rsa.RsaStore). */
public class PrincipalDTO
{
    private String guid;
    private String userID;
    private String firstName;
    private String middleName;
    private String lastName;
    private String email;
    private String description;
    private String certificateDN;
    private Calendar accountStartDate;
    private Calendar accountExpireDate;
    private Calendar lastLogin;
    private String lastModifiedBy;
    private Calendar lastModifiedOn;
    private String securityDomainGuid;
    private String identitySourceGuid;
    private boolean enabled;
    private boolean lockoutStatus;
    private boolean passwordExpired;
    private String password;
    private int rowVersion;
    private AttributeDTO[] attributes;
    public String getGuid() { return guid; }
    public void setGuid(String v) { guid = v; }
    public String getUserID() { return userID; }
    public void setUserID(String v) { userID = v; }
    public String getFirstName() { return firstName; }
    public String getMiddleName() { return middleName; }
    public String getLastName() { return lastName; }
    public void setLastName(String v) { lastName = v; }
    public String getEmail() { return email; }
    public String getDescription() { return description; }
    public void setDescription(String v) { description = v; }
    public String getCertificateDN() { return certificateDN; }
    public Calendar getAccountStartDate() { return accountStartDate; }
    public Calendar getAccountExpireDate() { return accountExpireDate; }
    public Calendar getLastLogin() { return lastLogin; }
    public String getLastModifiedBy() { return lastModifiedBy; }
    public Calendar getLastModifiedOn() { return lastModifiedOn; }
    public String getSecurityDomainGuid() { return securityDomainGuid; }
    public void setSecurityDomainGuid(String v) { securityDomainGuid = v; }
    public void setIdentitySourceGuid(String v) { identitySourceGuid = v; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean v) { enabled = v; }
    public boolean isLockoutStatus() { return lockoutStatus; }
    public void setLockoutStatus(boolean v) { lockoutStatus = v; }
    public boolean isPasswordExpired() { return passwordExpired; }
    public void setPassword(String v) { password = v; }
    public int getRowVersion() { return rowVersion; }
    public void setRowVersion(int v) { rowVersion = v; }
    public AttributeDTO[] getAttributes() { return attributes; }
}

