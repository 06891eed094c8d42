package eldevan.connector.Epic.webservices.personnelmanagement2015;

/**
 *  PersonnelManagementCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class PersonnelManagementCallbackHandler{
    /**
     * May be null, either passed in or left by the no-argument constructor, so handlers must check
     * it before use. Subclasses can read it directly because it is protected, and nothing here
     * changes it after construction.
     */
    protected Object clientData;

    /**
    * User can pass in any object that needs to be accessed once the NonBlocking
    * Web service call is finished and appropriate method of this CallBack is called.
    * @param clientData Object mechanism by which the user can pass in user data
    * that will be available at the time this callback is called.
    */
    public PersonnelManagementCallbackHandler(Object clientData){
        // Only the reference is stored, so changes the caller later makes to this object are
        // visible when the callback runs.
        this.clientData = clientData;
    }

    /**
    * Please use this constructor if you don't want to set any clientData
    */
    public PersonnelManagementCallbackHandler(){
        // Same as passing null to the other constructor, so getClientData returns null.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        // Every receiveResult and receiveError method below has an empty body. A response or
        // exception for an operation whose method a subclass doesn't override is therefore dropped
        // silently. Results and errors come in pairs per operation, and overriding only the result
        // method loses that operation's errors.
        return clientData;
     }

        
           /**
            * call back method for viewCurrentReportSelectionCriteria method
            * override this method for handling normal response from viewCurrentReportSelectionCriteria operation
            */
           public void receiveResultviewCurrentReportSelectionCriteria(
                    ViewCurrentReportSelectionCriteriaResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewCurrentReportSelectionCriteria operation
           */
            public void receiveErrorviewCurrentReportSelectionCriteria(java.lang.Exception e) {
            }
                
           /**
            * call back method for setReportSelectionCriteria_Xml method
            * override this method for handling normal response from setReportSelectionCriteria_Xml operation
            */
           public void receiveResultsetReportSelectionCriteria_Xml(
                    SetReportSelectionCriteria_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from setReportSelectionCriteria_Xml operation
           */
            public void receiveErrorsetReportSelectionCriteria_Xml(java.lang.Exception e) {
            }
                
           /**
            * call back method for viewCurrentReportSelectionCriteria_Json method
            * override this method for handling normal response from viewCurrentReportSelectionCriteria_Json operation
            */
           public void receiveResultviewCurrentReportSelectionCriteria_Json(
                    ViewCurrentReportSelectionCriteria_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewCurrentReportSelectionCriteria_Json operation
           */
            public void receiveErrorviewCurrentReportSelectionCriteria_Json(java.lang.Exception e) {
            }
                
           /**
            * call back method for viewCurrentReportSelectionCriteria_Xml method
            * override this method for handling normal response from viewCurrentReportSelectionCriteria_Xml operation
            */
           public void receiveResultviewCurrentReportSelectionCriteria_Xml(
                    ViewCurrentReportSelectionCriteria_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewCurrentReportSelectionCriteria_Xml operation
           */
            public void receiveErrorviewCurrentReportSelectionCriteria_Xml(java.lang.Exception e) {
            }
                
           /**
            * call back method for setReportSelectionCriteria method
            * override this method for handling normal response from setReportSelectionCriteria operation
            */
           public void receiveResultsetReportSelectionCriteria(
                    SetReportSelectionCriteriaResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from setReportSelectionCriteria operation
           */
            public void receiveErrorsetReportSelectionCriteria(java.lang.Exception e) {
            }
                
           /**
            * call back method for setReportSelectionCriteria_Json method
            * override this method for handling normal response from setReportSelectionCriteria_Json operation
            */
           public void receiveResultsetReportSelectionCriteria_Json(
                    SetReportSelectionCriteria_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from setReportSelectionCriteria_Json operation
           */
            public void receiveErrorsetReportSelectionCriteria_Json(java.lang.Exception e) {
            }
                


}
