package eldevan.connector.Epic.webservices.personnelmanagement2018;

/**
 *  PersonnelManagementCallbackHandler Callback class, users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class PersonnelManagementCallbackHandler{
    /**
     * The class is abstract but declares no abstract methods, so a subclass overrides only what it
     * needs. Every receiveResult and receiveError body is empty, so an unhandled result or error
     * is dropped silently. The plain, _Xml and _Json variants each need their own override. The
     * field is protected and not final, so a subclass can replace the value after construction.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be avilable at the time this callback is called.
     */
    public PersonnelManagementCallbackHandler(Object clientData){
        // Stored as given, with no copy and no null check. Later changes the caller makes to the
        // object are visible when a callback runs.
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public PersonnelManagementCallbackHandler(){
        // Sets null explicitly, so callbacks that read client data must allow for null.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

    public Object getClientData() {
        // Returns the stored reference itself, which may be null, not a copy.
        return clientData;
    }

        
           /**
            * Call back method for set2FAToken method
            * override this method for handling normal response from set2FAToken operation
            */
           public void receiveResultset2FAToken(
                    Set2FATokenResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from set2FAToken operation
           */
            public void receiveErrorset2FAToken(java.lang.Exception e) {
            }
                
           /**
            * Call back method for set2FATempPasscode_Xml method
            * override this method for handling normal response from set2FATempPasscode_Xml operation
            */
           public void receiveResultset2FATempPasscode_Xml(
                    Set2FATempPasscode_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from set2FATempPasscode_Xml operation
           */
            public void receiveErrorset2FATempPasscode_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for set2FATempPasscode_Json method
            * override this method for handling normal response from set2FATempPasscode_Json operation
            */
           public void receiveResultset2FATempPasscode_Json(
                    Set2FATempPasscode_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from set2FATempPasscode_Json operation
           */
            public void receiveErrorset2FATempPasscode_Json(java.lang.Exception e) {
            }
                
           /**
            * Call back method for set2FAToken_Json method
            * override this method for handling normal response from set2FAToken_Json operation
            */
           public void receiveResultset2FAToken_Json(
                    Set2FAToken_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from set2FAToken_Json operation
           */
            public void receiveErrorset2FAToken_Json(java.lang.Exception e) {
            }
                
           /**
            * Call back method for deleteAll2FATokens_Xml method
            * override this method for handling normal response from deleteAll2FATokens_Xml operation
            */
           public void receiveResultdeleteAll2FATokens_Xml(
                    DeleteAll2FATokens_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from deleteAll2FATokens_Xml operation
           */
            public void receiveErrordeleteAll2FATokens_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for set2FAToken_Xml method
            * override this method for handling normal response from set2FAToken_Xml operation
            */
           public void receiveResultset2FAToken_Xml(
                    Set2FAToken_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from set2FAToken_Xml operation
           */
            public void receiveErrorset2FAToken_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for set2FATempPasscode method
            * override this method for handling normal response from set2FATempPasscode operation
            */
           public void receiveResultset2FATempPasscode(
                    Set2FATempPasscodeResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from set2FATempPasscode operation
           */
            public void receiveErrorset2FATempPasscode(java.lang.Exception e) {
            }
                
           /**
            * Call back method for deleteAll2FATokens method
            * override this method for handling normal response from deleteAll2FATokens operation
            */
           public void receiveResultdeleteAll2FATokens(
                    DeleteAll2FATokensResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from deleteAll2FATokens operation
           */
            public void receiveErrordeleteAll2FATokens(java.lang.Exception e) {
            }
                
           /**
            * Call back method for deleteAll2FATokens_Json method
            * override this method for handling normal response from deleteAll2FATokens_Json operation
            */
           public void receiveResultdeleteAll2FATokens_Json(
                    DeleteAll2FATokens_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from deleteAll2FATokens_Json operation
           */
            public void receiveErrordeleteAll2FATokens_Json(java.lang.Exception e) {
            }
                


}
