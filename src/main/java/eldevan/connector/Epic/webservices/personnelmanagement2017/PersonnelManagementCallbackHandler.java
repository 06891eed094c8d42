package eldevan.connector.Epic.webservices.personnelmanagement2017;

/**
 *  PersonnelManagementCallbackHandler Callback class, users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class PersonnelManagementCallbackHandler{
    /**
     * The class is abstract but declares no abstract methods, so a subclass overrides only the
     * operations it uses. Every receiveResult and receiveError method here has an empty body. A
     * result or error for an operation whose handler is not overridden is dropped silently, with
     * nothing logged or rethrown. Each operation has its own pair, including the plain, _Xml and
     * _Json variants, so handling one variant does not cover the others. The field is protected
     * and not final, so a subclass can replace the value after construction. getClientData then
     * returns the replaced value.
     */
    protected Object clientData;

    /**
     * User can pass in any object that needs to be accessed once the NonBlocking
     * Web service call is finished and appropriate method of this CallBack is called.
     * @param clientData Object mechanism by which the user can pass in user data
     * that will be avilable at the time this callback is called.
     */
    public PersonnelManagementCallbackHandler(Object clientData){
        // The reference is stored as given, with no copy and no null check. Changes the caller
        // makes to the object later are visible when a callback runs. Null is allowed and matches
        // the no-argument constructor.
        this.clientData = clientData;
    }

    /**
     * Please use this constructor if you don't want to set any clientData
     */
    public PersonnelManagementCallbackHandler(){
        // Sets null explicitly, so getClientData returns null for handlers built this way.
        // Callbacks that read client data must allow for that.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

    public Object getClientData() {
        // Returns the stored reference itself, which may be null. It is not a copy, so changes
        // made through it affect what later callbacks see.
        return clientData;
    }

        
           /**
            * Call back method for updateFacilityDepartmentList_Json method
            * override this method for handling normal response from updateFacilityDepartmentList_Json operation
            */
           public void receiveResultupdateFacilityDepartmentList_Json(
                    UpdateFacilityDepartmentList_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from updateFacilityDepartmentList_Json operation
           */
            public void receiveErrorupdateFacilityDepartmentList_Json(java.lang.Exception e) {
            }
                
           /**
            * Call back method for viewFacilityDepartmentList method
            * override this method for handling normal response from viewFacilityDepartmentList operation
            */
           public void receiveResultviewFacilityDepartmentList(
                    ViewFacilityDepartmentListResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewFacilityDepartmentList operation
           */
            public void receiveErrorviewFacilityDepartmentList(java.lang.Exception e) {
            }
                
           /**
            * Call back method for viewAuthorizedServiceAreas_Json method
            * override this method for handling normal response from viewAuthorizedServiceAreas_Json operation
            */
           public void receiveResultviewAuthorizedServiceAreas_Json(
                    ViewAuthorizedServiceAreas_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewAuthorizedServiceAreas_Json operation
           */
            public void receiveErrorviewAuthorizedServiceAreas_Json(java.lang.Exception e) {
            }
                
           /**
            * Call back method for viewBIDefaultUser method
            * override this method for handling normal response from viewBIDefaultUser operation
            */
           public void receiveResultviewBIDefaultUser(
                    ViewBIDefaultUserResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewBIDefaultUser operation
           */
            public void receiveErrorviewBIDefaultUser(java.lang.Exception e) {
            }
                
           /**
            * Call back method for updateBIDefaultUser method
            * override this method for handling normal response from updateBIDefaultUser operation
            */
           public void receiveResultupdateBIDefaultUser(
                    UpdateBIDefaultUserResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from updateBIDefaultUser operation
           */
            public void receiveErrorupdateBIDefaultUser(java.lang.Exception e) {
            }
                
           /**
            * Call back method for updateFacilityDepartmentList_Xml method
            * override this method for handling normal response from updateFacilityDepartmentList_Xml operation
            */
           public void receiveResultupdateFacilityDepartmentList_Xml(
                    UpdateFacilityDepartmentList_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from updateFacilityDepartmentList_Xml operation
           */
            public void receiveErrorupdateFacilityDepartmentList_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for viewBIDefaultUser_Json method
            * override this method for handling normal response from viewBIDefaultUser_Json operation
            */
           public void receiveResultviewBIDefaultUser_Json(
                    ViewBIDefaultUser_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewBIDefaultUser_Json operation
           */
            public void receiveErrorviewBIDefaultUser_Json(java.lang.Exception e) {
            }
                
           /**
            * Call back method for getUserPagerID method
            * override this method for handling normal response from getUserPagerID operation
            */
           public void receiveResultgetUserPagerID(
                    GetUserPagerIDResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from getUserPagerID operation
           */
            public void receiveErrorgetUserPagerID(java.lang.Exception e) {
            }
                
           /**
            * Call back method for updateAuthorizedServiceAreas method
            * override this method for handling normal response from updateAuthorizedServiceAreas operation
            */
           public void receiveResultupdateAuthorizedServiceAreas(
                    UpdateAuthorizedServiceAreasResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from updateAuthorizedServiceAreas operation
           */
            public void receiveErrorupdateAuthorizedServiceAreas(java.lang.Exception e) {
            }
                
           /**
            * Call back method for viewBIDefaultUser_Xml method
            * override this method for handling normal response from viewBIDefaultUser_Xml operation
            */
           public void receiveResultviewBIDefaultUser_Xml(
                    ViewBIDefaultUser_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewBIDefaultUser_Xml operation
           */
            public void receiveErrorviewBIDefaultUser_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for viewAuthorizedServiceAreas_Xml method
            * override this method for handling normal response from viewAuthorizedServiceAreas_Xml operation
            */
           public void receiveResultviewAuthorizedServiceAreas_Xml(
                    ViewAuthorizedServiceAreas_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewAuthorizedServiceAreas_Xml operation
           */
            public void receiveErrorviewAuthorizedServiceAreas_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for updateAuthorizedServiceAreas_Xml method
            * override this method for handling normal response from updateAuthorizedServiceAreas_Xml operation
            */
           public void receiveResultupdateAuthorizedServiceAreas_Xml(
                    UpdateAuthorizedServiceAreas_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from updateAuthorizedServiceAreas_Xml operation
           */
            public void receiveErrorupdateAuthorizedServiceAreas_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for setUserPagerID_Xml method
            * override this method for handling normal response from setUserPagerID_Xml operation
            */
           public void receiveResultsetUserPagerID_Xml(
                    SetUserPagerID_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from setUserPagerID_Xml operation
           */
            public void receiveErrorsetUserPagerID_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for viewAuthorizedServiceAreas method
            * override this method for handling normal response from viewAuthorizedServiceAreas operation
            */
           public void receiveResultviewAuthorizedServiceAreas(
                    ViewAuthorizedServiceAreasResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewAuthorizedServiceAreas operation
           */
            public void receiveErrorviewAuthorizedServiceAreas(java.lang.Exception e) {
            }
                
           /**
            * Call back method for viewFacilityDepartmentList_Xml method
            * override this method for handling normal response from viewFacilityDepartmentList_Xml operation
            */
           public void receiveResultviewFacilityDepartmentList_Xml(
                    ViewFacilityDepartmentList_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewFacilityDepartmentList_Xml operation
           */
            public void receiveErrorviewFacilityDepartmentList_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for setUserPagerID_Json method
            * override this method for handling normal response from setUserPagerID_Json operation
            */
           public void receiveResultsetUserPagerID_Json(
                    SetUserPagerID_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from setUserPagerID_Json operation
           */
            public void receiveErrorsetUserPagerID_Json(java.lang.Exception e) {
            }
                
           /**
            * Call back method for getUserPagerID_Xml method
            * override this method for handling normal response from getUserPagerID_Xml operation
            */
           public void receiveResultgetUserPagerID_Xml(
                    GetUserPagerID_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from getUserPagerID_Xml operation
           */
            public void receiveErrorgetUserPagerID_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for viewFacilityDepartmentList_Json method
            * override this method for handling normal response from viewFacilityDepartmentList_Json operation
            */
           public void receiveResultviewFacilityDepartmentList_Json(
                    ViewFacilityDepartmentList_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from viewFacilityDepartmentList_Json operation
           */
            public void receiveErrorviewFacilityDepartmentList_Json(java.lang.Exception e) {
            }
                
           /**
            * Call back method for updateFacilityDepartmentList method
            * override this method for handling normal response from updateFacilityDepartmentList operation
            */
           public void receiveResultupdateFacilityDepartmentList(
                    UpdateFacilityDepartmentListResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from updateFacilityDepartmentList operation
           */
            public void receiveErrorupdateFacilityDepartmentList(java.lang.Exception e) {
            }
                
           /**
            * Call back method for getUserPagerID_Json method
            * override this method for handling normal response from getUserPagerID_Json operation
            */
           public void receiveResultgetUserPagerID_Json(
                    GetUserPagerID_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from getUserPagerID_Json operation
           */
            public void receiveErrorgetUserPagerID_Json(java.lang.Exception e) {
            }
                
           /**
            * Call back method for updateBIDefaultUser_Xml method
            * override this method for handling normal response from updateBIDefaultUser_Xml operation
            */
           public void receiveResultupdateBIDefaultUser_Xml(
                    UpdateBIDefaultUser_XmlResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from updateBIDefaultUser_Xml operation
           */
            public void receiveErrorupdateBIDefaultUser_Xml(java.lang.Exception e) {
            }
                
           /**
            * Call back method for updateAuthorizedServiceAreas_Json method
            * override this method for handling normal response from updateAuthorizedServiceAreas_Json operation
            */
           public void receiveResultupdateAuthorizedServiceAreas_Json(
                    UpdateAuthorizedServiceAreas_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from updateAuthorizedServiceAreas_Json operation
           */
            public void receiveErrorupdateAuthorizedServiceAreas_Json(java.lang.Exception e) {
            }
                
           /**
            * Call back method for setUserPagerID method
            * override this method for handling normal response from setUserPagerID operation
            */
           public void receiveResultsetUserPagerID(
                    SetUserPagerIDResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from setUserPagerID operation
           */
            public void receiveErrorsetUserPagerID(java.lang.Exception e) {
            }
                
           /**
            * Call back method for updateBIDefaultUser_Json method
            * override this method for handling normal response from updateBIDefaultUser_Json operation
            */
           public void receiveResultupdateBIDefaultUser_Json(
                    UpdateBIDefaultUser_JsonResponse result
                        ) {
           }

          /**
           * Error handler
           * override this method for handling error response from updateBIDefaultUser_Json operation
           */
            public void receiveErrorupdateBIDefaultUser_Json(java.lang.Exception e) {
            }
                


}
