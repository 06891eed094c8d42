package eldevan.connector.Epic.webservices.personnelmanagement2016;

/**
 *  PersonnelManagementCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class PersonnelManagementCallbackHandler {

    /**
     * Every receive method below has an empty body, so a subclass that overrides only the result
     * method of an operation silently ignores that operation's errors, and the reverse. Override
     * both methods of each operation you use. This field is protected and not final, so subclasses
     * can read it directly or replace it after construction. getClientData always returns whatever
     * the field holds at that moment.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be available at the time this callback is called.
     */
    public PersonnelManagementCallbackHandler(Object clientData){
        // The argument is stored as given, with no null check and no copy. Passing null is
        // allowed, and any later changes the caller makes to the object are visible through
        // getClientData.
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public PersonnelManagementCallbackHandler(){
        // This is the same as the field's default, but it is written out to state the contract:
        // handlers built this way get null from getClientData, so shared subclass code must not
        // dereference clientData without a null check.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        // Returns the stored reference itself, not a copy. Changes made through it affect every
        // later reader of this handler, and the value is null when the no-argument constructor was
        // used.
        return clientData;
     }

    /**
     * call back method for updateCommunityUser_Json method
     * override this method for handling normal response from updateCommunityUser_Json operation
     */
    public void receiveResultupdateCommunityUser_Json(
                 UpdateCommunityUser_JsonResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from updateCommunityUser_Json operation
     */
    public void receiveErrorupdateCommunityUser_Json(Exception e) {
    }

    /**
     * call back method for updateLoginDepartments_Json method
     * override this method for handling normal response from updateLoginDepartments_Json operation
     */
    public void receiveResultupdateLoginDepartments_Json(
                 UpdateLoginDepartments_JsonResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from updateLoginDepartments_Json operation
     */
    public void receiveErrorupdateLoginDepartments_Json(Exception e) {
    }

    /**
     * call back method for viewCommunityUser method
     * override this method for handling normal response from viewCommunityUser operation
     */
    public void receiveResultviewCommunityUser(
                 ViewCommunityUserResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from viewCommunityUser operation
     */
    public void receiveErrorviewCommunityUser(Exception e) {
    }

    /**
     * call back method for viewLoginDepartments_Json method
     * override this method for handling normal response from viewLoginDepartments_Json operation
     */
    public void receiveResultviewLoginDepartments_Json(
                 ViewLoginDepartments_JsonResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from viewLoginDepartments_Json operation
     */
    public void receiveErrorviewLoginDepartments_Json(Exception e) {
    }

    /**
     * call back method for viewCommunityUser_Json method
     * override this method for handling normal response from viewCommunityUser_Json operation
     */
    public void receiveResultviewCommunityUser_Json(
                 ViewCommunityUser_JsonResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from viewCommunityUser_Json operation
     */
    public void receiveErrorviewCommunityUser_Json(Exception e) {
    }

    /**
     * call back method for viewLoginDepartments method
     * override this method for handling normal response from viewLoginDepartments operation
     */
    public void receiveResultviewLoginDepartments(
                 ViewLoginDepartmentsResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from viewLoginDepartments operation
     */
    public void receiveErrorviewLoginDepartments(Exception e) {
    }

    /**
     * call back method for viewCommunityUser_Xml method
     * override this method for handling normal response from viewCommunityUser_Xml operation
     */
    public void receiveResultviewCommunityUser_Xml(
                 ViewCommunityUser_XmlResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from viewCommunityUser_Xml operation
     */
    public void receiveErrorviewCommunityUser_Xml(Exception e) {
    }

    /**
     * call back method for updateLoginDepartments method
     * override this method for handling normal response from updateLoginDepartments operation
     */
    public void receiveResultupdateLoginDepartments(
                 UpdateLoginDepartmentsResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from updateLoginDepartments operation
     */
    public void receiveErrorupdateLoginDepartments(Exception e) {
    }

    /**
     * call back method for viewUserGroups_Json method
     * override this method for handling normal response from viewUserGroups_Json operation
     */
    public void receiveResultviewUserGroups_Json(
                 ViewUserGroups_JsonResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from viewUserGroups_Json operation
     */
    public void receiveErrorviewUserGroups_Json(Exception e) {
    }

    /**
     * call back method for updateUserGroups_Json method
     * override this method for handling normal response from updateUserGroups_Json operation
     */
    public void receiveResultupdateUserGroups_Json(
                 UpdateUserGroups_JsonResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from updateUserGroups_Json operation
     */
    public void receiveErrorupdateUserGroups_Json(Exception e) {
    }

    /**
     * call back method for updateCommunityUser_Xml method
     * override this method for handling normal response from updateCommunityUser_Xml operation
     */
    public void receiveResultupdateCommunityUser_Xml(
                 UpdateCommunityUser_XmlResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from updateCommunityUser_Xml operation
     */
    public void receiveErrorupdateCommunityUser_Xml(Exception e) {
    }

    /**
     * call back method for viewLoginDepartments_Xml method
     * override this method for handling normal response from viewLoginDepartments_Xml operation
     */
    public void receiveResultviewLoginDepartments_Xml(
                 ViewLoginDepartments_XmlResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from viewLoginDepartments_Xml operation
     */
    public void receiveErrorviewLoginDepartments_Xml(Exception e) {
    }

    /**
     * call back method for viewUserGroups method
     * override this method for handling normal response from viewUserGroups operation
     */
    public void receiveResultviewUserGroups(
                 ViewUserGroupsResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from viewUserGroups operation
     */
    public void receiveErrorviewUserGroups(Exception e) {
    }

    /**
     * call back method for updateUserGroups method
     * override this method for handling normal response from updateUserGroups operation
     */
    public void receiveResultupdateUserGroups(
                 UpdateUserGroupsResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from updateUserGroups operation
     */
    public void receiveErrorupdateUserGroups(Exception e) {
    }

    /**
     * call back method for updateLoginDepartments_Xml method
     * override this method for handling normal response from updateLoginDepartments_Xml operation
     */
    public void receiveResultupdateLoginDepartments_Xml(
                 UpdateLoginDepartments_XmlResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from updateLoginDepartments_Xml operation
     */
    public void receiveErrorupdateLoginDepartments_Xml(Exception e) {
    }

    /**
     * call back method for viewUserGroups_Xml method
     * override this method for handling normal response from viewUserGroups_Xml operation
     */
    public void receiveResultviewUserGroups_Xml(
                 ViewUserGroups_XmlResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from viewUserGroups_Xml operation
     */
    public void receiveErrorviewUserGroups_Xml(Exception e) {
    }

    /**
     * call back method for updateUserGroups_Xml method
     * override this method for handling normal response from updateUserGroups_Xml operation
     */
    public void receiveResultupdateUserGroups_Xml(
                 UpdateUserGroups_XmlResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from updateUserGroups_Xml operation
     */
    public void receiveErrorupdateUserGroups_Xml(Exception e) {
    }

    /**
     * call back method for updateCommunityUser method
     * override this method for handling normal response from updateCommunityUser operation
     */
    public void receiveResultupdateCommunityUser(
                 UpdateCommunityUserResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for  handling error response from updateCommunityUser operation
     */
    public void receiveErrorupdateCommunityUser(Exception e) {
    }
}
