package eldevan.connector.Epic.webservices.personnelmanagement2012;

/**
 *  PersonnelManagementCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class PersonnelManagementCallbackHandler{
    /**
     * Subclasses read this protected field directly, and this class has no setter, so only a
     * subclass can change it after construction. Every receiveResult and receiveError method below
     * does nothing by default. The class declares no abstract method, so a subclass compiles even
     * if it overrides none of them. A result or error for an operation whose methods are not
     * overridden is silently ignored. Each error method takes java.lang.Exception. Any checked
     * FaultMessage exception therefore fits that parameter, and an override must test the type
     * with instanceof before calling getFaultMessage to reach the fault detail.
     */
    protected Object clientData;

    /**
    * User can pass in any object that needs to be accessed once the NonBlocking
    * Web service call is finished and appropriate method of this CallBack is called.
    * @param clientData Object mechanism by which the user can pass in user data
    * that will be avilable at the time this callback is called.
    */
    public PersonnelManagementCallbackHandler(Object clientData){
        // Stored as given, with no null check and no copy. Passing null gives the same state as
        // the no-argument constructor. Later changes the caller makes to a mutable object are seen
        // by the handler.
        this.clientData = clientData;
    }

    /**
    * Please use this constructor if you don't want to set any clientData
    */
    public PersonnelManagementCallbackHandler(){
        // The field already defaults to null, so this assignment only makes the empty state
        // explicit. getClientData returns null for handlers built this way, and overrides that use
        // the value must allow for that.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

    public Object getClientData() {
        // Returns the stored reference itself, not a copy. It is null when the no-argument
        // constructor was used or null was passed in.
        return clientData;
    }

        
           /**
            * call back method for viewUser method
            * override this method for handling normal response from viewUser operation
            */
           public void receiveResultviewUser(
                    ViewUserResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * viewUser operation
           */
            public void receiveErrorviewUser(java.lang.Exception e) {
            }

        
           /**
            * call back method for inactivateUser_Xml method
            * override this method for handling normal response from inactivateUser_Xml operation
            */
           public void receiveResultinactivateUser_Xml(
                    InactivateUser_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * inactivateUser_Xml operation
           */
            public void receiveErrorinactivateUser_Xml(java.lang.Exception e) {
            }

        
           /**
            * call back method for setUserPassword_Xml method
            * override this method for handling normal response from setUserPassword_Xml operation
            */
           public void receiveResultsetUserPassword_Xml(
                    SetUserPassword_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * setUserPassword_Xml operation
           */
            public void receiveErrorsetUserPassword_Xml(java.lang.Exception e) {
            }

        
           /**
            * call back method for createUser_Xml method
            * override this method for handling normal response from createUser_Xml operation
            */
           public void receiveResultcreateUser_Xml(
                    CreateUser_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * createUser_Xml operation
           */
            public void receiveErrorcreateUser_Xml(java.lang.Exception e) {
            }

        
           /**
            * call back method for activateUser_Xml method
            * override this method for handling normal response from activateUser_Xml operation
            */
           public void receiveResultactivateUser_Xml(
                    ActivateUser_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * activateUser_Xml operation
           */
            public void receiveErroractivateUser_Xml(java.lang.Exception e) {
            }

        
           /**
            * call back method for setUserExternalPasswords method
            * override this method for handling normal response from setUserExternalPasswords operation
            */
           public void receiveResultsetUserExternalPasswords(
                    SetUserExternalPasswordsResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * setUserExternalPasswords operation
           */
            public void receiveErrorsetUserExternalPasswords(java.lang.Exception e) {
            }

        
           /**
            * call back method for updateUser_Json method
            * override this method for handling normal response from updateUser_Json operation
            */
           public void receiveResultupdateUser_Json(
                    UpdateUser_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * updateUser_Json operation
           */
            public void receiveErrorupdateUser_Json(java.lang.Exception e) {
            }

        
           /**
            * call back method for updateUser_Xml method
            * override this method for handling normal response from updateUser_Xml operation
            */
           public void receiveResultupdateUser_Xml(
                    UpdateUser_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * updateUser_Xml operation
           */
            public void receiveErrorupdateUser_Xml(java.lang.Exception e) {
            }

        
           /**
            * call back method for deleteUser method
            * override this method for handling normal response from deleteUser operation
            */
           public void receiveResultdeleteUser(
                    DeleteUserResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * deleteUser operation
           */
            public void receiveErrordeleteUser(java.lang.Exception e) {
            }

        
           /**
            * call back method for activateUser_Json method
            * override this method for handling normal response from activateUser_Json operation
            */
           public void receiveResultactivateUser_Json(
                    ActivateUser_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * activateUser_Json operation
           */
            public void receiveErroractivateUser_Json(java.lang.Exception e) {
            }

        
           /**
            * call back method for setUserExternalPasswords_Xml method
            * override this method for handling normal response from setUserExternalPasswords_Xml operation
            */
           public void receiveResultsetUserExternalPasswords_Xml(
                    SetUserExternalPasswords_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * setUserExternalPasswords_Xml operation
           */
            public void receiveErrorsetUserExternalPasswords_Xml(java.lang.Exception e) {
            }

        
           /**
            * call back method for inactivateUser method
            * override this method for handling normal response from inactivateUser operation
            */
           public void receiveResultinactivateUser(
                    InactivateUserResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * inactivateUser operation
           */
            public void receiveErrorinactivateUser(java.lang.Exception e) {
            }

        
           /**
            * call back method for setUserPassword_Json method
            * override this method for handling normal response from setUserPassword_Json operation
            */
           public void receiveResultsetUserPassword_Json(
                    SetUserPassword_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * setUserPassword_Json operation
           */
            public void receiveErrorsetUserPassword_Json(java.lang.Exception e) {
            }

        
           /**
            * call back method for setUserPassword method
            * override this method for handling normal response from setUserPassword operation
            */
           public void receiveResultsetUserPassword(
                    SetUserPasswordResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * setUserPassword operation
           */
            public void receiveErrorsetUserPassword(java.lang.Exception e) {
            }

        
           /**
            * call back method for updateUser method
            * override this method for handling normal response from updateUser operation
            */
           public void receiveResultupdateUser(
                    UpdateUserResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * updateUser operation
           */
            public void receiveErrorupdateUser(java.lang.Exception e) {
            }

        
           /**
            * call back method for setUserExternalPasswords_Json method
            * override this method for handling normal response from setUserExternalPasswords_Json operation
            */
           public void receiveResultsetUserExternalPasswords_Json(
                    SetUserExternalPasswords_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * setUserExternalPasswords_Json operation
           */
            public void receiveErrorsetUserExternalPasswords_Json(java.lang.Exception e) {
            }

        
           /**
            * call back method for inactivateUser_Json method
            * override this method for handling normal response from inactivateUser_Json operation
            */
           public void receiveResultinactivateUser_Json(
                    InactivateUser_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * inactivateUser_Json operation
           */
            public void receiveErrorinactivateUser_Json(java.lang.Exception e) {
            }

        
           /**
            * call back method for forcePasswordChange method
            * override this method for handling normal response from forcePasswordChange operation
            */
           public void receiveResultforcePasswordChange(
                    ForcePasswordChangeResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * forcePasswordChange operation
           */
            public void receiveErrorforcePasswordChange(java.lang.Exception e) {
            }

        
           /**
            * call back method for forcePasswordChange_Json method
            * override this method for handling normal response from forcePasswordChange_Json operation
            */
           public void receiveResultforcePasswordChange_Json(
                    ForcePasswordChange_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * forcePasswordChange_Json operation
           */
            public void receiveErrorforcePasswordChange_Json(java.lang.Exception e) {
            }

        
           /**
            * call back method for deleteUser_Xml method
            * override this method for handling normal response from deleteUser_Xml operation
            */
           public void receiveResultdeleteUser_Xml(
                    DeleteUser_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * deleteUser_Xml operation
           */
            public void receiveErrordeleteUser_Xml(java.lang.Exception e) {
            }

        
           /**
            * call back method for activateUser method
            * override this method for handling normal response from activateUser operation
            */
           public void receiveResultactivateUser(
                    ActivateUserResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * activateUser operation
           */
            public void receiveErroractivateUser(java.lang.Exception e) {
            }

        
           /**
            * call back method for createUser method
            * override this method for handling normal response from createUser operation
            */
           public void receiveResultcreateUser(
                    CreateUserResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * createUser operation
           */
            public void receiveErrorcreateUser(java.lang.Exception e) {
            }

        
           /**
            * call back method for viewUser_Xml method
            * override this method for handling normal response from viewUser_Xml operation
            */
           public void receiveResultviewUser_Xml(
                    ViewUser_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * viewUser_Xml operation
           */
            public void receiveErrorviewUser_Xml(java.lang.Exception e) {
            }

        
           /**
            * call back method for createUser_Json method
            * override this method for handling normal response from createUser_Json operation
            */
           public void receiveResultcreateUser_Json(
                    CreateUser_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * createUser_Json operation
           */
            public void receiveErrorcreateUser_Json(java.lang.Exception e) {
            }

        
           /**
            * call back method for forcePasswordChange_Xml method
            * override this method for handling normal response from forcePasswordChange_Xml operation
            */
           public void receiveResultforcePasswordChange_Xml(
                    ForcePasswordChange_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * forcePasswordChange_Xml operation
           */
            public void receiveErrorforcePasswordChange_Xml(java.lang.Exception e) {
            }

        
           /**
            * call back method for deleteUser_Json method
            * override this method for handling normal response from deleteUser_Json operation
            */
           public void receiveResultdeleteUser_Json(
                    DeleteUser_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * deleteUser_Json operation
           */
            public void receiveErrordeleteUser_Json(java.lang.Exception e) {
            }

        
           /**
            * call back method for viewUser_Json method
            * override this method for handling normal response from viewUser_Json operation
            */
           public void receiveResultviewUser_Json(
                    ViewUser_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * viewUser_Json operation
           */
            public void receiveErrorviewUser_Json(java.lang.Exception e) {
            }

        


}
