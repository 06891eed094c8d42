package eldevan.connector.Epic.webservices.user.services._2011.common.epic_com;

/**
 *  UserCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class UserCallbackHandler{



    /**
     * Every receiveResult and receiveError method here is an empty no-op. A subclass that does not
     * override the pair for an operation silently drops that operation's result or error.
     */
    protected Object clientData;

    /**
    * User can pass in any object that needs to be accessed once the
    * call is finished and appropriate method of this CallBack is called.
    * @param clientData Object mechanism by which the user can pass in user data
    * that will be avilable at the time this callback is called.
    */
    public UserCallbackHandler(Object clientData){
        // The reference is stored as given and is returned unchanged by getClientData.
        this.clientData = clientData;
    }

    /**
    * Please use this constructor if you don't want to set any clientData
    */
    public UserCallbackHandler(){
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        // Returns null when the no-argument constructor was used.
        return clientData;
     }

        
           /**
            * call back method for updateUserDemographics_Xml method
            * override this method for handling normal response from updateUserDemographics_Xml operation
            */
           public void receiveResultupdateUserDemographics_Xml(
                    UpdateUserDemographics_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * updateUserDemographics_Xml operation
           */
            public void receiveErrorupdateUserDemographics_Xml(java.lang.Exception e) {
            }
                
           /**
            * call back method for updateUserDemographics_Json method
            * override this method for handling normal response from updateUserDemographics_Json operation
            */
           public void receiveResultupdateUserDemographics_Json(
                    UpdateUserDemographics_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * updateUserDemographics_Json operation
           */
            public void receiveErrorupdateUserDemographics_Json(java.lang.Exception e) {
            }
                
           /**
            * call back method for updateUserDemographics method
            * override this method for handling normal response from updateUserDemographics operation
            */
           public void receiveResultupdateUserDemographics(
                    eldevan.connector.Epic.webservices.user.services._2011.common.epic_com.UpdateUserDemographicsResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from 
           * updateUserDemographics operation
           */
            public void receiveErrorupdateUserDemographics(java.lang.Exception e) {
            }
                


    }
