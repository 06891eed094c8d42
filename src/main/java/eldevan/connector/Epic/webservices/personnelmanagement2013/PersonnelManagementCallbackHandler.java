package eldevan.connector.Epic.webservices.personnelmanagement2013;

/**
 *  PersonnelManagementCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class PersonnelManagementCallbackHandler{
    /**
     * Subclasses reach this protected field directly, and only they can change it after
     * construction. The result and error methods below for setDunchName are no-ops by default. A
     * subclass that overrides only the result method drops errors for that operation. Error
     * methods accept any Exception, so the type must be checked before a FaultMessage's
     * getFaultMessage can be called.
     */
    protected Object clientData;

    /**
    * User can pass in any object that needs to be accessed once the NonBlocking
    * Web service call is finished and appropriate method of this CallBack is called.
    * @param clientData Object mechanism by which the user can pass in user data
    * that will be avilable at the time this callback is called.
    */
    public PersonnelManagementCallbackHandler(Object clientData){
        // Kept as passed, with no null check and no copy; null is the same as using the
        // no-argument constructor.
        this.clientData = clientData;
    }

    /**
    * Please use this constructor if you don't want to set any clientData
    */
    public PersonnelManagementCallbackHandler(){
        // Repeats the field's default of null, so getClientData returns null for such handlers.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

    public Object getClientData() {
        // Returns the stored reference, not a copy, so the caller can mutate the shared object.
        return clientData;
    }

        
           /**
            * call back method for setDutchName method
            * override this method for handling normal response from setDutchName operation
            */
           public void receiveResultsetDutchName(
                    SetDutchNameResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * setDutchName operation
           */
            public void receiveErrorsetDutchName(java.lang.Exception e) {
            }

        
           /**
            * call back method for setDutchName_Json method
            * override this method for handling normal response from setDutchName_Json operation
            */
           public void receiveResultsetDutchName_Json(
                    SetDutchName_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * setDutchName_Json operation
           */
            public void receiveErrorsetDutchName_Json(java.lang.Exception e) {
            }

        
           /**
            * call back method for setDutchName_Xml method
            * override this method for handling normal response from setDutchName_Xml operation
            */
           public void receiveResultsetDutchName_Xml(
                    SetDutchName_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * setDutchName_Xml operation
           */
            public void receiveErrorsetDutchName_Xml(java.lang.Exception e) {
            }

        


}
