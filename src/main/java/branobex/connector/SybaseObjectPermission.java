package branobex.connector;

/**
 * A class to hold object permissions for sybase.
 */
public class SybaseObjectPermission {

    /**
     * 
     * Class variables for Object which hold the object permission
     * grantor|grantee|objectName|action|column|ObjectType
     */
    
    private String grantor;
    /**
     * Plain holder with no validation; every field is null until set, and setters store whatever
     * they are given, null included.
     */
    private String grantee;
    private String objectname;
    private String action;
    private String column;
    private String objectType;
    /**
     * Not part of the grantor|grantee|objectName|action|column|ObjectType list above; it is only
     * reachable through getProtectType and setProtectType.
     */
    private String protecttype;
    
    /**
     * Returns the grantor in the system
     * @return
     */
    public String getGrantor() {

        return grantor;
    }

    /**
     * Sets the grantor in the system
     * @param temp
     */
    public void setGrantor(String temp) {

        this.grantor = temp;
    }

    /**
     * Returns the grantee in the system
     * @return
     */
    public String getGrantee() {

        return grantee;
    }

    /**
     * Sets the grantee in the system
     * @param temp
     */
    public void setGrantee(String temp) {

        this.grantee = temp;
    }

    /**
     * Returns the objectname  in the system
     * @return
     */
    public String getObjectName() {

        return objectname;
    }

    /**
     * Sets the objectname in the system
     * @param temp
     */
    public void setObjectName(String temp) {

        this.objectname = temp;
    }

    /**
     * Returns the action in the system
     * @return
     */
    public String getAction() {

        return action;
    }

    /**
     * Sets the action in the system
     * @param temp
     */
    public void setAction(String temp) {

        this.action = temp;
    }

    /**
     * Returns the column in the system
     * @return
     */
    public String getColumn() {

        return column;
    }

    /**
     * Sets the column in the system
     * @param temp
     */
    public void setColumn(String temp) {

        this.column = temp;
    }

    /**
     * Returns the objectType in the system
     * @return
     */
    public String getObjectType() {

        return objectType;
    }

    /**
     * Sets the objectType in the system
     * @param temp
     */
    public void setObjectType(String temp) {

        this.objectType = temp;
    }

    /**
     * Returns the protectType in the system
     * @return
     */
    public String getProtectType() {

        return protecttype;
    }

    /**
     * Sets the protectType in the system
     * @param temp
     */
    public void setProtectType(String temp) {

        this.protecttype = temp;
    }

}
