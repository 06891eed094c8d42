package eldevan.connector.Epic.webservices.personnelmanagement2014;

/**
 *  PersonnelManagementCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class PersonnelManagementCallbackHandler{
    /**
     * Subclasses use this protected field directly, and only they can change it after
     * construction. In this package the result methods take the ResponseE types and cover only
     * viewUser, updateUser and createUser, each in plain, _Json and _Xml forms. Every method
     * defaults to doing nothing, and the class has no abstract method, so an override that is left
     * out compiles but silently drops that outcome. Error methods receive plain Exception. The
     * ViewUser, UpdateUser and CreateUser FaultMessage types in this package fit that parameter,
     * so an override must check the type with instanceof before calling getFaultMessage. Even
     * then, getFaultMessage may return null.
     */
    protected Object clientData;

    /**
    * User can pass in any object that needs to be accessed once the NonBlocking
    * Web service call is finished and appropriate method of this CallBack is called.
    * @param clientData Object mechanism by which the user can pass in user data
    * that will be avilable at the time this callback is called.
    */
    public PersonnelManagementCallbackHandler(Object clientData){
        // Stored as passed, with no null check and no copy, so later changes the caller makes to a
        // mutable object are visible to the handler. Passing null gives the same state as the
        // no-argument constructor.
        this.clientData = clientData;
    }

    /**
    * Please use this constructor if you don't want to set any clientData
    */
    public PersonnelManagementCallbackHandler(){
        // The field already defaults to null; this line makes that explicit. Overrides that read
        // getClientData must handle null for handlers built this way.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

    public Object getClientData() {
        // Returns the same reference that was stored, not a copy, and returns null when no client
        // data was given.
        return clientData;
    }

        
           /**
            * call back method for viewUser method
            * override this method for handling normal response from viewUser operation
            */
           public void receiveResultviewUser(
                    ViewUserResponseE result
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
            * call back method for updateUser_Json method
            * override this method for handling normal response from updateUser_Json operation
            */
           public void receiveResultupdateUser_Json(
                    UpdateUser_JsonResponseE result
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
                    UpdateUser_XmlResponseE result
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
            * call back method for updateUser method
            * override this method for handling normal response from updateUser operation
            */
           public void receiveResultupdateUser(
                    UpdateUserResponseE result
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
            * call back method for viewUser_Xml method
            * override this method for handling normal response from viewUser_Xml operation
            */
           public void receiveResultviewUser_Xml(
                    ViewUser_XmlResponseE result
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
            * call back method for createUser method
            * override this method for handling normal response from createUser operation
            */
           public void receiveResultcreateUser(
                    CreateUserResponseE result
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
            * call back method for createUser_Xml method
            * override this method for handling normal response from createUser_Xml operation
            */
           public void receiveResultcreateUser_Xml(
                    CreateUser_XmlResponseE result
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
            * call back method for createUser_Json method
            * override this method for handling normal response from createUser_Json operation
            */
           public void receiveResultcreateUser_Json(
                    CreateUser_JsonResponseE result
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
            * call back method for viewUser_Json method
            * override this method for handling normal response from viewUser_Json operation
            */
           public void receiveResultviewUser_Json(
                    ViewUser_JsonResponseE result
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
