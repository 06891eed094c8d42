package branobex.connector.sm;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ObjectNotFoundException;
import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * Holds no instance state, so one instance can serve any number of calls; everything per call
 * lives in locals, the ConnectSM argument and the Application attributes.
 */
public class SMUser {

  private static Log log=LogFactory.getLog(SMUser.class);


  
  /**
   * This function is used to add a User to security manager.
   * 
   * @param strUser
   *          User name of the user
   * @param objConnectSM
   *          instance of ConnectSM Class
   * @param addInfoKeys
   *          Additional information of the user
   * @return Map of keyword and its response value
   * @throws Exception
   */
  public Map<String, Object> addUser(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, 
      Schema schemaObj, Application app) throws Exception {

    // initialize variables to be used in this function
    String strResponse = "";
    // Stays null unless the whole exchange succeeds; it is filled from parseResponse near the end
    // of the try block and returned unchanged.
    Map<String, Object> response = null;
    // The sequence number goes 1 to 2 after the start service, so the request header carries
    // 000002-style sequence 2, and to 3 after the send, which is the value handed to
    // endTransaction.
    short shortSeqNo = 1;
    StringBuffer strReqGenHeader = new StringBuffer();
    StringBuffer strReqRSHeader = new StringBuffer();
    // One SIID is generated per call and reused for the start service, the request header, the
    // reply filter and the end transaction, tying all messages of this transaction together.
    String strSIID = SMConstants.GenerateSIID();
    // ISO-8859-1 is the default byte encoding for every length computed below, because lengths on
    // the wire are byte counts of the encoded text.
    String encoding = "ISO-8859-1";

    // Only an exact, case-sensitive "UTF-8" charset switches the encoding; any other charset name,
    // including a lowercase spelling, keeps ISO-8859-1.
    if(objConnectSM.getCharset() != null){
      if("UTF-8".equals(objConnectSM.getCharset())){
        encoding = "UTF-8";
      }
    }
    
    if(log.isTraceEnabled()){
      log.trace("encoding --> "+ encoding);
      log.trace("Sending start service");
    }

    // send start service
    SMConstants.sendStartService(objConnectSM, strSIID, "T", false);
    // The service type "T" is used by the write operations here; getUser, getUsersUsingFilter and
    // getConnections start with "F" and updateAdminPwd with "A".
    shortSeqNo++;

    try{

      // receive the response
      strResponse = objConnectSM.Receive();
      // The expected control value is compared with the four characters at offsets 29 to 32, which
      // parseResponse names LastOrTempLast, CompressedEncrypt, MessageType and RecordType.
      String strTemp="T" + objConnectSM.GetEncryptionType()+"CC";
      boolean cont = true;
      // Replies that belong to another SIID or carry another control value are logged and dropped,
      // and Receive is called again until a matching one arrives.
      while(cont){

          // Offsets 1 to 9 are the same nine characters parseResponse stores as SP_SIID; a reply
          // shorter than 33 characters makes substring throw, which the catch below logs and
          // rethrows.
          String strResponseSIID = strResponse.substring(1, 10);
          String strResponseConf = strResponse.substring(29,33);
          
          if(strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)){
              cont = false;
          }else{
              log.error("Incorrect transaction received on this connection for expecting SIID :"+strSIID+" received transaction with SIID: "+strResponseSIID);
              strResponse = objConnectSM.Receive();
          }
      }
      
      
      // Check the version of the agent for one-phase aggregation
      if(!objConnectSM.disableOnePhaseAggregation){
        // checkNewAgent inspects the accepted reply unless the ConnectSM has one-phase aggregation
        // disabled; its return value is not used in this method.
        SMConstants.checkNewAgent(strResponse, objConnectSM);
      }

      
      // Build the request header
      strReqGenHeader = new StringBuffer("T");
      // The header fields are appended in a fixed order, and the body length is added only after
      // the body is complete, so nothing may be inserted between these appends and that length.
      strReqGenHeader.append(strSIID);
      // ConvertToIntString renders the sequence number into a six-character field; at this point
      // it is 2.
      strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
      strReqGenHeader.append("OG");
      strReqGenHeader.append("S");
      strReqGenHeader.append("01");
      strReqGenHeader.append("SAILPOIN");
      strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
      // The five-character literal in this slot selects the request kind; the other methods put
      // UA001 or PA001, DA001, IA001, IC001, AC001, DC001, UC001 or UT001 here.
      strReqGenHeader.append("AA001");

      // Build the request body
      if(objConnectSM.getCharset() != null && !"".equals(objConnectSM.getCharset().trim())){
        // Any non-blank charset gives the UTF8 marker; the byte encoding chosen above is decided
        // separately, by the exact match on UTF-8.
        strReqRSHeader.append("UTF8");
      }else{
        strReqRSHeader.append("0000");
      }
      // The second four-character body field is always 0000 in this request.
      strReqRSHeader.append("0000");
      
      String strUserLen = "";
      // With a non-blank charset the user length is the encoded byte count, otherwise the Java
      // char count; for pure ASCII both give the same number.
      if(objConnectSM.getCharset() != null && !"".equals(objConnectSM.getCharset().trim())){
        strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
      }else{
        strUserLen = SMConstants.ConvertToHexString(strUser.length(), 3);
      }
      strReqRSHeader.append(strUserLen);
      // When the length field reads 000 the user name itself is not appended, so the next field
      // starts right after the length.
      if(!strUserLen.equalsIgnoreCase("000")){
        strReqRSHeader.append(strUser);
      }

     
      
      // Each fixed-field key is removed from the caller's map as it is read, so it is not sent a
      // second time as an additional-info pair; the caller sees the reduced map after the call.
      String strOE = (String) addInfoKeys.get("USER_OE_PR");
      addInfoKeys.remove("USER_OE_PR");

      // A missing owner is sent as the empty field 000, while a present owner is sent as its byte
      // length followed by the text.
      if(strOE != null){
        String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length, 3);
        strReqRSHeader.append(strOELen);
        if(!strOELen.equalsIgnoreCase("000")){
         strReqRSHeader.append(strOE);
        }
      }else{
        strReqRSHeader.append("000");
      }

      
      
      // The default group follows the owner and uses the same absent-or-present rule.
      String strPG = (String) addInfoKeys.get("UG_DEF");
      addInfoKeys.remove("UG_DEF");

      if(strPG != null){
        String strPGLen = SMConstants.ConvertToHexString(strPG.getBytes(encoding).length, 3);
        strReqRSHeader.append(strPGLen);
        if(!strPGLen.equalsIgnoreCase("000")){
        strReqRSHeader.append(strPG);
        }
      }else{
        strReqRSHeader.append("000");
      }

      
      // The password is the third fixed field; when absent it is sent as 000.
      String strPwd = (String) addInfoKeys.get("USER_PWD");
      addInfoKeys.remove("USER_PWD");

      // The length is the encoded byte count, so a password with non-ASCII characters is longer on
      // the wire under UTF-8 than its char count.
      if(strPwd != null){
        String strPwdLen = SMConstants.ConvertToHexString(strPwd.getBytes(encoding).length, 3);
        strReqRSHeader.append(strPwdLen);
        if(!strPwdLen.equalsIgnoreCase("000")){
         strReqRSHeader.append(strPwd);
        }
      }else{
        strReqRSHeader.append("000");
      }

      String strPwdLife = (String) addInfoKeys.get("PWD_LIFE");
      addInfoKeys.remove("PWD_LIFE");
      // The password life field always has length 001 and exactly one character.
      String strPwdLifeLen = "001";
      strReqRSHeader.append(strPwdLifeLen);
      if(strPwdLife != null){
        // Only 1, 2 or 3 pass through; any other value, and a missing one, becomes 2, so for
        // example "5" or "12" are sent as 2.
        if(!strPwdLife.contentEquals("1") && !strPwdLife.contentEquals("2") && !strPwdLife.contentEquals("3")){
              strPwdLife = "2";
        }
      }else{
        strPwdLife = "2";
      }
      strReqRSHeader.append(strPwdLife);


      // Suspension status
      String strSuspensionStatus = (String) addInfoKeys.get("User_STA");
      // The status field accepts only 1 or 2; anything else, or no value, is sent as 2.
      addInfoKeys.remove("User_STA");
      String strSuspensionStatusLen = "001";
      strReqRSHeader.append(strSuspensionStatusLen);
      if(strSuspensionStatus != null){
        if(!strSuspensionStatus.contentEquals("1") && !strSuspensionStatus.contentEquals("2")){
          strSuspensionStatus = "2";
              }
      }else{
        strSuspensionStatus = "2";
      }
      strReqRSHeader.append(strSuspensionStatus);

      //set ignore character for exceptional cases.
      String ignoreCharForUserAdmin = SMConstants.getIgnoreCharacter(strResponse).equals("3") ? "5": SMConstants.getIgnoreCharacter(strResponse);
      // UserAdminMap maps the value written on the wire (key) to a display label (value). The
      // ignore character read from the accepted reply fills the admin field when no value applies,
      // with 3 replaced by 5 for this field only.
      Map<String, String> UserAdminMap = (Map<String, String>)app.getAttributeValue("UserAdminMap");
      
      // User Admin
      String userAdmin = (String)addInfoKeys.get("USER_ADMIN");

      // A supplied USER_ADMIN label is translated back to its wire value; for example with the map
      // {X: Full} the label Full is sent as 001X, while an unknown label falls back to the ignore
      // character.
      if(userAdmin != null){
              if(UserAdminMap != null){
                      // Recording the buffer length before the search tells afterwards whether any
                      // entry matched, since a match is the only thing that appends in the loop.
                      int adminStart = strReqRSHeader.length();
                      for(Map.Entry<String, String> cursor : UserAdminMap.entrySet()){
                              String fieldValue = cursor.getKey();
                              String fieldLabel = UserAdminMap.get(fieldValue);
                              if(userAdmin.equals(fieldLabel)){
                                      strReqRSHeader.append("001"+fieldValue.toString());
                                      break;
                              }
                      }
                      // An unchanged length means no map entry had the requested label.
                      if(strReqRSHeader.length() == adminStart){
                              strReqRSHeader.append("001"+ignoreCharForUserAdmin);
                      }
              }else{
                      // Without a UserAdminMap the USER_ADMIN value is written as given, after
                      // 001.
                      strReqRSHeader.append("001"+userAdmin);
              }
              // The key is dropped only when it was used, so the additional-info pairs below never
              // repeat it.
              addInfoKeys.remove("USER_ADMIN");
      }else{
              strReqRSHeader.append("001"+ignoreCharForUserAdmin);
      }

      // This field is written with length 001 and the value 3 on every add, whatever the input map
      // holds.
      strReqRSHeader.append("001");
      strReqRSHeader.append("3"); // user account activity

      
      
      
     // copy the addInfoKeys objects into the dataWoConnKwd objects by creting instance of HashMap
      Map<String, Object> dataWoConnKwd = new HashMap(addInfoKeys);
      // The copy made above lets connection-only keywords be dropped from the request without
      // removing them from the caller's addInfoKeys; the keys of splConnectionAttributes name
      // those keywords.
      Map<String, String> connectionKwds = null;
     
      // Retrieve the user connection attributes
      connectionKwds = (Map<String, String>)app.getAttributeValue("splConnectionAttributes");
      
     // Check if the connection attributes and the connection data has any attributes common . If yes, then remove them. 
      if (connectionKwds != null && dataWoConnKwd != null) {
        // Only the keys of the connection attribute map matter here; their values are ignored.
        for(Map.Entry<String, String> cursor : connectionKwds.entrySet()){
          String kwdToRemove = cursor.getKey();
          dataWoConnKwd.remove(kwdToRemove);
        }
      }
      

      // includePairs signify total addtional information keyword present in the create account request,
      // checks are made using the dataWoConnKwd
      String includePairs = SMConstants.ConvertToHexString(dataWoConnKwd.size(), 3);
        // The pair count is taken after the removals, and each remaining entry yields exactly one
        // pair below, so the count and the pairs agree.
        strReqRSHeader.append(includePairs);

      
      // Add the fields in the request
      Set entrySet = dataWoConnKwd.entrySet();
      // Pairs are written in HashMap iteration order, not the caller's insertion order, so the
      // receiver cannot rely on pair order.
      Iterator it = entrySet.iterator();
      
      schemaObj.getAttributeInternalOrNames();
   
      // The configured separator is used as a regular expression below, so each character gets a
      // backslash to be matched literally, for example "|" becomes "\|"; the default "#" needs no
      // escaping.
      String smMultiColumnSeperator = (String) app.getAttributeValue("multiColumnSeperator");
      if (smMultiColumnSeperator == null) {
        smMultiColumnSeperator = "#";
      } else {
        char sepChars[] = smMultiColumnSeperator.toCharArray();
        String newSepStr = "";
        for (char ch: sepChars) {
          newSepStr = newSepStr + "\\" + ch;
        }
        smMultiColumnSeperator = newSepStr;
      }
      
      // Each pair is a two-character tag, the key length in a two-character field, the key, the
      // value length in a field of GetAddInfoLength() characters, and the value.
      while (it.hasNext()) {
                  Map.Entry m = (Map.Entry)it.next();
                  String key = (String)m.getKey();
                  // The key length counts encoded bytes, matching how parseResponse reads keys
                  // back.
                  String keyLen = SMConstants.ConvertToHexString(key.getBytes(encoding).length,2);
                  
                  // multi-valued attribute
                  boolean is_multi = schemaObj.isMultiValued(key);
                  // Char 0x01 separates values and char 0x02 replaces the column separator inside
                  // a value; parseResponse undoes both.
                  char delimit=(char)0x01;
                  char delimitForCol=(char)0x02;
                  if(is_multi == true) {
                      // Tag 1B marks the delimiter-encoded multi-valued form; single values use
                      // 1A.
                      strReqRSHeader.append("1B");
                      strReqRSHeader.append(keyLen);
                      strReqRSHeader.append(key);
                      String strValue = new String();
                      // A non-list value is stringified, separator occurrences become 0x02 and
                      // newlines become 0x01; with separator "|", "A|x\nB" becomes A, 0x02, x,
                      // 0x01, B. A null value stays empty.
                      if(m.getValue() == null || !(m.getValue()instanceof List<?>)) {
                        strValue = "";
                        if (m.getValue() != null) {
                          strValue = String.valueOf(m.getValue());
                        }
                        if (strValue != null && strValue.length() > 0) {
                          strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                          String newVal = "";
                          for (int k = 0; k < strValue.length(); k++) {
                            char ch = strValue.charAt(k);
                            if (ch == '\n') {
                              ch = delimit;
                            }
                            newVal = newVal + ch;
                          }
                          strValue = newVal;
                        }
                      } else if(m.getValue() instanceof List<?>) {
                          // List elements that are null or empty are skipped; the others are
                          // converted the same way and joined with 0x01.
                          List<String> value=(List<String>)m.getValue();
                          for( int j = 0 ; j < value.size() ; j++)
                          {
                              String tmpStr = value.get(j);
                              if ( tmpStr != null && tmpStr.length() > 0 ) {
                                tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                                strValue = strValue + tmpStr;
                                // no separator after the last value
                                if(j<(value.size()-1)) {
                                  strValue = strValue+delimit;
                                }
                              }
                          }
                      }
                      // The value length counts the encoded bytes of the delimited string, so the
                      // delimiter characters are included in it.
                      String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length, SMConstants.GetAddInfoLength());
                      strReqRSHeader.append(valueLen);
                      strReqRSHeader.append(strValue);

                  } else   {
                      // Single-valued entries are sent as String.valueOf of the value, and a null
                      // value as an empty value of length zero.
                      strReqRSHeader.append("1A");
                      strReqRSHeader.append(keyLen);
                      strReqRSHeader.append(key);
                      String value = "";
                        if(m.getValue() != null){
                          value =String.valueOf(m.getValue());
                        }
                        String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length, SMConstants.GetAddInfoLength());
                        strReqRSHeader.append(valueLen);
                        strReqRSHeader.append(value);
                     }
                
            }

              // Add the length of the data in the request header
              // 4 - for request type
              strReqGenHeader.append(SMConstants.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length, 4));

              // append rest of the message
              strReqGenHeader.append(strReqRSHeader);


              // Send request to security manager
              String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;

        
              // The frame is "a ", then the byte length of header plus body in an eight-character
              // field, then the header and body; the two-character prefix and that field are not
              // counted.
              objConnectSM.Send(strReq);
              // The sequence number becomes 3 here, which is the value endTransaction receives.
              shortSeqNo++;

              // Receive the response from the security manager
              strResponse = objConnectSM.Receive();
              
              // send end transaction message to agent
              SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
        
              // parse the user response
              response = parseResponse(strResponse, schemaObj, app,encoding);

              // SP_Exist is present only when parseResponse saw status 1 or 2; then any actual
              // return code other than 0, 1 or A, for example 8, raises an Exception whose message
              // is SP_ActualMsg.
              if(response.get("SP_Exist") != null){
                  String actualCode = (String)response.get("SP_ActualReturnCode");
                  if(actualCode != null && (!actualCode.equals("0") && !actualCode.equals("1") && !actualCode.equals("A"))){
                  throw new Exception(response.get("SP_ActualMsg").toString());
                  }
              }
          
        }catch(Exception e){
          // Every exception, including the one raised just above, is logged with its stack trace
          // and rethrown unchanged to the caller.
          if(log.isErrorEnabled()){
            log.error("Exception in addUser:"+e.getMessage(),e);
          }
          throw e;
        }
    // The map holds the reply header fields and, for a found record, the user fields decoded by
    // parseResponse.
    return response;
  }

  
  
  
  /**
   * This function is used to update a User in security manager.
   * 
   * @param strUser
   *          User name of the user
   * @param objConnectSM
   *          instance of ConnectSM Class
   * @param addInfoKeys
   *          Additional information of the user
   * @return Map of keyword and its response value
   * @throws Exception
   */
  public Map<String, Object> updateUser(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, Schema schemaObj, Application app, boolean isHotpathDisabled)
      throws Exception {

    // initialize variables to be used in this function
    StringBuffer strReqGenHeader = new StringBuffer();
    // The body is collected separately so its byte length can be put into the header before the
    // two are joined.
    StringBuffer strReqRSHeader = new StringBuffer();
    // As in addUser, the request carries sequence 2 and the end transaction sequence 3.
    short shortSeqNo = 1;
    String strSIID = SMConstants.GenerateSIID();
    // Encoding is chosen exactly as in addUser: UTF-8 only for the exact charset name UTF-8.
    String encoding = "ISO-8859-1";

    if(objConnectSM.getCharset() != null){
      if("UTF-8".equals(objConnectSM.getCharset())){
        encoding = "UTF-8";
      }
    }
    
    if(log.isTraceEnabled()){
      log.trace("encoding --> "+ encoding);
      log.trace("Sending start service");
    }

    // send start service
    SMConstants.sendStartService(objConnectSM, strSIID, "T", isHotpathDisabled);
    // Unlike addUser, the caller's isHotpathDisabled flag is passed to the start service.
    shortSeqNo++;

    String strResponse = "";

    try{
      // receive the response
      strResponse = objConnectSM.Receive();
   
      // The reply filter is the same as in addUser: matching SIID and control value at offsets 29
      // to 32.
      String strTemp="T" + objConnectSM.GetEncryptionType()+"CC";
      boolean cont = true;
      while(cont){

          String strResponseSIID = strResponse.substring(1, 10);
          String strResponseConf = strResponse.substring(29,33);
          
          if(strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)){
              cont = false;
          }else{
              log.error("Incorrect transaction received on this connection for expecting SIID :"+strSIID+" received transaction with SIID: "+strResponseSIID);
              strResponse = objConnectSM.Receive();
          }
      }

      // Check the version of the agent for one-phase aggregation
      if(!objConnectSM.disableOnePhaseAggregation){
        // The agent check runs on the accepted reply before the request is built, unless one-phase
        // aggregation is disabled.
        SMConstants.checkNewAgent(strResponse, objConnectSM);
      }
      
      
      //set ignore character for exceptional cases.
      String ignoreChar = SMConstants.getIgnoreCharacter(strResponse);

      // Build the request header
      strReqGenHeader = new StringBuffer("T");
      // The header layout matches addUser up to the request kind, which is chosen below.
      strReqGenHeader.append(strSIID);
      strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
      strReqGenHeader.append("OG");
      strReqGenHeader.append("S");
      strReqGenHeader.append("01");
      strReqGenHeader.append("SAILPOIN");
      strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());

      // Password, reset flag and status are taken out first, because the request kind below
      // depends on what remains in the map.
      String strPwd = (String) addInfoKeys.get("USER_PWD");
      addInfoKeys.remove("USER_PWD");

      // This method reads the PASSWORD_LIFE key, not the PWD_LIFE key that addUser reads.
      String strResetPwd = (String) addInfoKeys.get("PASSWORD_LIFE");
      addInfoKeys.remove("PASSWORD_LIFE");

      String strUserStatus = (String) addInfoKeys.get("User_STA");
      addInfoKeys.remove("User_STA");


      // With only USER_PWD given, or USER_PWD plus PASSWORD_LIFE, the map is now empty and PA001
      // is sent; adding any other key, owner and default group included, or a status, gives UA001.
      if(addInfoKeys.size() <= 0 && strUserStatus == null && strPwd != null){
        // password change request
        strReqGenHeader.append("PA001");
      }else{
        // For enable and disable user account status, user account update request will be used.
        strReqGenHeader.append("UA001");
      }

      // Build the request body
      if(objConnectSM.getCharset() != null && !"".equals(objConnectSM.getCharset().trim())){
        // Any non-blank charset gives the UTF8 marker, as in addUser.
        strReqRSHeader.append("UTF8");
      }else{
        strReqRSHeader.append("0000");
      }
      strReqRSHeader.append("0000");

      // Here the user length is always the encoded byte count and the name is always appended,
      // even when empty.
      String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
      strReqRSHeader.append(strUserLen);
      strReqRSHeader.append(strUser);
     
      String strOE = (String) addInfoKeys.get("USER_OE_PR");
      addInfoKeys.remove("USER_OE_PR");
      // A given owner is sent with its byte length; when the field reads 000 only the length is
      // written.
      if(strOE != null){
              String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length, 3);
              strReqRSHeader.append(strOELen);
        if(!strOELen.equalsIgnoreCase("000")){
         strReqRSHeader.append(strOE);
        }
      }else{
        // A missing owner is sent as one ignore character from the accepted reply, not as an empty
        // field as in addUser.
        strReqRSHeader.append("001" + ignoreChar);
      }

      // The default group follows the same present-or-ignore rule as the owner.
      String strPG = (String) addInfoKeys.get("UG_DEF");
      addInfoKeys.remove("UG_DEF");
      if(strPG != null){
              String strPGLen = SMConstants.ConvertToHexString(strPG.getBytes(encoding).length, 3);
              strReqRSHeader.append(strPGLen);
        if(!strPGLen.equalsIgnoreCase("000")){
         strReqRSHeader.append(strPG);
        }
      }else{
        strReqRSHeader.append("001" + ignoreChar);
      }

      // A given password is always appended after its length, even an empty one.
      if(strPwd != null){
              String strPwdLen = SMConstants.ConvertToHexString(strPwd.getBytes(encoding).length, 3);
              strReqRSHeader.append(strPwdLen);
              strReqRSHeader.append(strPwd);
      }else{
        strReqRSHeader.append("001" + ignoreChar);
      }

      // The reset value is sent as one character with length 001 exactly as passed in; no range
      // check is applied here.
      if(strResetPwd != null){
              String strrResetPwdLen = "001";
              strReqRSHeader.append(strrResetPwdLen);
              strReqRSHeader.append(strResetPwd);
      }else{
        strReqRSHeader.append("001" + ignoreChar);
      }

      // A given status is sent after 001 as passed in, without the 1-or-2 check addUser applies.
      if(strUserStatus != null){
              strReqRSHeader.append("001" + strUserStatus);
              addInfoKeys.remove("User_STA");
      }else{
        strReqRSHeader.append("001" + ignoreChar);
      }

      // As in addUser, the admin field uses 5 where the reply's ignore character is 3.
      String ignoreCharForUserAdmin = ignoreChar.equals("3") ? "5" : ignoreChar;
      Map<String, String> UserAdminMap = (Map<String, String>)app.getAttributeValue("UserAdminMap");
      String userAdmin = (String)addInfoKeys.get("USER_ADMIN");

      // The admin label translation is the same as in addUser: reverse lookup in UserAdminMap, raw
      // value when there is no map, ignore character when the label is not found.
      if(userAdmin != null){
              if(UserAdminMap != null){
                      int adminStart = strReqRSHeader.length();
                      for(Map.Entry<String, String> cursor : UserAdminMap.entrySet()){
                              String fieldValue = cursor.getKey();
                              String fieldLabel = UserAdminMap.get(fieldValue);
                              if(userAdmin.equals(fieldLabel)){
                                      strReqRSHeader.append("001"+fieldValue.toString());
                                      break;
                              }
                      }
                      if(strReqRSHeader.length() == adminStart){
                              strReqRSHeader.append("001"+ignoreCharForUserAdmin);
                      }
              }else{
                      strReqRSHeader.append("001"+userAdmin);
              }
              addInfoKeys.remove("USER_ADMIN");
      }else{
              strReqRSHeader.append("001"+ignoreCharForUserAdmin);
      }

      // The removeDefaultGroupConnection attribute decides the field that follows the admin field.
      boolean removeDefaultGroup = app.getBooleanAttributeValue("removeDefaultGroupConnection");
      // If removeDefaultGroup is true, then below if clause will execute and remove default group from the user
      if (removeDefaultGroup && Util.isNotNullOrEmpty(strPG)) {
        // The literal 0012 is written only when the removal flag is set and a non-empty default
        // group was given; otherwise the ignore character fills the field.
        strReqRSHeader.append("0012");
      } else {
        strReqRSHeader.append("001" + ignoreChar);
      }
      
      // Starts true and turns false only when OWNER is filled in from the default group below, so
      // that value can be taken out of the caller's map afterwards.
      boolean isOwnerPresent = true;
      // Owner defaults apply only when a non-empty default group is part of this update.
      if (Util.isNotNullOrEmpty(strPG)) {
        String connectionOwner = (String) addInfoKeys.get("CONNECTION_OWNER");
        if (Util.isNotNullOrEmpty(connectionOwner)) {
          // A CONNECTION_OWNER of exactly "self" becomes the default group name as CONN_OWNER; any
          // other non-empty value is copied as is.
          if (connectionOwner.equals("self")) {
            addInfoKeys.put("CONN_OWNER", strPG);
          } else {
            addInfoKeys.put("CONN_OWNER", connectionOwner);
          }
        } else {
          Map<String, String> connectionKwds = null;
          connectionKwds = (Map<String, String>) app.getAttributeValue("splConnectionAttributes");
          // Without an explicit CONNECTION_OWNER, CONN_OWNER is set to the default group only when
          // splConnectionAttributes maps CONNECTION_OWNER to "true", ignoring case.
          if (connectionKwds != null && connectionKwds.containsKey("CONNECTION_OWNER") && connectionKwds.get("CONNECTION_OWNER").equalsIgnoreCase(Boolean.TRUE.toString())) {
            addInfoKeys.put("CONN_OWNER", strPG);
          }
        }
        // If setDefaultGroupAndAccountOwner is set and no OWNER is given, OWNER is set to the default group
        boolean setDefaultGroupAndAccountOwner = app.getBooleanAttributeValue("setDefaultGroupAndAccountOwner");
        String owner = (String) addInfoKeys.get("OWNER");
        // OWNER is filled with the default group only when OWNER is missing or empty and
        // setDefaultGroupAndAccountOwner is set.
        if (Util.isNullOrEmpty(owner) && setDefaultGroupAndAccountOwner) {
          isOwnerPresent = false;
          addInfoKeys.put("OWNER", strPG);
        }
      }

      // copy the addInfoKeys objects into the dataWoConnKwd objects by creting instance of HashMap
      Map<String, Object> dataWoConnKwd = new HashMap(addInfoKeys);
      // The copy is made after CONN_OWNER and OWNER were added, so both can still be sent as
      // additional-info pairs.
      Map<String, String> connectionKwds = null;
      
      // Retrieve the user connection attributes
      connectionKwds = (Map<String, String>)app.getAttributeValue("splConnectionAttributes");
      
      // Check if the connection attributes and the connection data has any attributes common . If yes, then remove them. 
      if (connectionKwds != null && addInfoKeys != null) {
        // Keywords listed in splConnectionAttributes are dropped from the copy only, leaving the
        // caller's map untouched by this step.
        for(Map.Entry<String, String> cursor : connectionKwds.entrySet()){
          String kwdToRemove=cursor.getKey();
          dataWoConnKwd.remove(kwdToRemove);
        }
      }
     

      // includePairs signify total addtional information keyword present in the create account request,
      // checks are made using the dataWoConnKwd
      String includePairs = SMConstants.ConvertToHexString(dataWoConnKwd.size(), 3);
      // The count is the size of the filtered copy, taken before the loop that writes the pairs.
      strReqRSHeader.append(includePairs);

      // Add the fields in the request
      Set S = dataWoConnKwd.entrySet();
      Iterator it = S.iterator();
      
      
      
      // The separator is escaped for regular-expression use exactly as in addUser.
      String smMultiColumnSeperator = (String) app.getAttributeValue("multiColumnSeperator");
      if (smMultiColumnSeperator == null) {
        smMultiColumnSeperator = "#";
      } else {
        char sepChars[] = smMultiColumnSeperator.toCharArray();
        String newSepStr = "";
        for (char ch: sepChars) {
          newSepStr = newSepStr + "\\" + ch;
        }
        smMultiColumnSeperator = newSepStr;
      }

      // Pairs are written in HashMap iteration order with the same layout as in addUser.
      while (it.hasNext()) {
        Map.Entry m = (Map.Entry)it.next();
        String key = (String)m.getKey();
        // Here the key length is the Java char count of the key, not its encoded byte count.
        String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
        
        // multi-valued attribute
        boolean is_multi = schemaObj.isMultiValued(key);
        char delimit=(char)0x01;
        char delimitForCol=(char)0x02;
        if(is_multi == true) {
          strReqRSHeader.append("1B"); 
          strReqRSHeader.append(keyLen);
          strReqRSHeader.append(key);
          String strValue = new String();

          // Non-list values are converted as in addUser: separator to 0x02, newline to 0x01, null
          // to an empty value.
          if(m.getValue() == null || !(m.getValue()instanceof List<?>)) {
            strValue = "";
            if (m.getValue() != null) {
              strValue = String.valueOf(m.getValue());
            }

            if (strValue != null && strValue.length() > 0) {
              strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
              String newVal = "";
              for (int k = 0; k < strValue.length(); k++) {
                char ch = strValue.charAt(k);
                if (ch == '\n') {
                  ch = delimit;
                }
                newVal = newVal + ch;
              }
              strValue = newVal;
            }
        
          }else if(m.getValue()instanceof List<?>) {
            // List elements that are null or empty are skipped, and the rest are joined with 0x01.
            List<String> value=(List<String>)m.getValue();
            for( int j = 0 ; j < value.size() ; j++)
            {
              String tmpStr = value.get(j);
              if ( tmpStr != null && tmpStr.length() > 0 ) {
                tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                strValue = strValue + tmpStr;
                // no separator after the last value
                if(j<(value.size()-1)) {
                  strValue = strValue+delimit;
                }
              }
            }
          } 
          // The value length is the encoded byte count of the delimited text.
          String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length, SMConstants.GetAddInfoLength());
          strReqRSHeader.append(valueLen);
          strReqRSHeader.append(strValue);

        } else   {
          // A single-valued CONNECTION_OWNER entry is not written; its value reaches the request
          // only through CONN_OWNER.
          if (!key.equals("CONNECTION_OWNER")) {
            strReqRSHeader.append("1A");
            strReqRSHeader.append(keyLen);
            strReqRSHeader.append(key);
            String value = "";
            if (m.getValue() != null) {
              value = String.valueOf(m.getValue());
            }
            String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length, SMConstants.GetAddInfoLength());
            strReqRSHeader.append(valueLen);
            strReqRSHeader.append(value);
          }
        }
          
      }

      // Remove the OWNER value set above from the default group
      if (!isOwnerPresent) {
        // OWNER is removed from the caller's map only when this method put it there, so a
        // caller-supplied OWNER stays.
        addInfoKeys.remove("OWNER");
      }
      
      // Remove the CONN_OWNER value set above
      if (addInfoKeys.containsKey("CONN_OWNER")) {
        // CONN_OWNER is always removed if present, so the caller's map does not keep the derived
        // key after the request has been built.
        addInfoKeys.remove("CONN_OWNER");
      }
      
      // Add the length of the data in the request header
      strReqGenHeader.append(SMConstants.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length, 4));

      // append rest of the message
      strReqGenHeader.append(strReqRSHeader);

      // Send request to security manager
      String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length, 8) + strReqGenHeader;
        
      // The framed request is sent after the header length and the outer "a " length have been
      // added, in that order.
      objConnectSM.Send(strReq);
      // The sequence number is now 3, the value endTransaction receives after the catch.
      shortSeqNo++;

      // Receive the response from the security manager
      strResponse = objConnectSM.Receive();
      
    // catch exceptions. Various exceptions are logged and then thrown to the provisioning Engine
    }catch(Exception e){
        // Exceptions are logged with their stack trace and rethrown; the end transaction and
        // parsing after the catch run only when the exchange succeeded.
        if(log.isErrorEnabled()){
          log.error("Exception in updateUser:"+e.getMessage(),e);
      }
      throw e;
    }

    // send end transaction message to agent
    SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
    // parse the user response
    return parseResponse(strResponse, schemaObj, app, encoding);
    
  }

  
  /**
   * This function is used to delete a User from security manager.
   * 
   * @param strUser
   *          User name of the user
   * @param objConnectSM
   *          instance of ConnectSM Class
   * @param addInfoKeys
   *          Additional information of the user
   * @return Map of keyword and its response value
   * @throws Exception
   */
  public Map<String, Object> deleteUser(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, 
      Schema objSchema, Application app) throws Exception {

    // initialize variables to be used in this function
    String strResponse = "";
    // Sequence numbering follows addUser: 2 for the request, 3 for the end transaction.
    short shortSeqNo = 1;
    StringBuffer strReqGenHeader = new StringBuffer();
    StringBuffer strReqRSHeader = new StringBuffer();
    String strSIID = SMConstants.GenerateSIID();
    String encoding = "ISO-8859-1";

    
    // Encoding rule as in the other methods: UTF-8 only for the exact charset name UTF-8.
    if(objConnectSM.getCharset() != null){
      if("UTF-8".equals(objConnectSM.getCharset())){
        encoding = "UTF-8";
      }
      }
    if(log.isTraceEnabled()){
      log.trace("encoding --> "+ encoding);
    }

    // send start service
    SMConstants.sendStartService(objConnectSM, strSIID, "T", false);
    shortSeqNo++;

    try{

      // receive the response
      strResponse = objConnectSM.Receive();
      String strTemp="T" + objConnectSM.GetEncryptionType()+"CC";
      boolean cont = true;
      while(cont){

          String strResponseSIID = strResponse.substring(1, 10);
          String strResponseConf = strResponse.substring(29,33);
                
          if(strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)){
              cont = false;
          }else{
              log.error("Incorrect transaction received on this connection for expecting SIID :"+strSIID+" received transaction with SIID: "+strResponseSIID);
              strResponse = objConnectSM.Receive();
          }
        }
      
      // Check the version of the agent for one-phase aggregation
      if(!objConnectSM.disableOnePhaseAggregation){
        // As in updateUser, the agent check runs on the accepted reply unless one-phase
        // aggregation is disabled.
        SMConstants.checkNewAgent(strResponse, objConnectSM);
      }
      
      //set ignore character for exceptional cases.
      String ignoreChar = SMConstants.getIgnoreCharacter(strResponse);

      // Build the request header
      strReqGenHeader = new StringBuffer("T");
      strReqGenHeader.append(strSIID);
      strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
      strReqGenHeader.append("OG");
      strReqGenHeader.append("S");
      strReqGenHeader.append("01");
      strReqGenHeader.append("SAILPOIN");
      strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
      // DA001 selects the delete request in the header slot used by every request kind.
      strReqGenHeader.append("DA001");

      // The delete body starts with the fixed literals 0000 and 0503 and no charset marker,
      // whatever the connection charset.
      strReqRSHeader = new StringBuffer("0000");
      strReqRSHeader.append("0503");
      // The user length is the encoded byte count and the name is always appended.
      String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
      strReqRSHeader.append(strUserLen);
      strReqRSHeader.append(strUser);
      //set ignore character for exceptional cases.
                  String ignoreCharForUserAdmin = ignoreChar.equals("3") ? "5": ignoreChar;

                  // Seven one-character fields carry the ignore character, the sixth with 3 mapped
                  // to 5, at the positions updateUser fills with owner, default group, password,
                  // reset, status, admin and default-group removal.
                  strReqRSHeader.append("001"+ignoreChar+"001"+ignoreChar+"001"+ignoreChar+"001"+ignoreChar+"001"+ignoreChar+"001"+ignoreCharForUserAdmin+"001"+ignoreChar);

      // additional information fields
      Set S = addInfoKeys.entrySet();
      // Every entry of addInfoKeys is sent; nothing is removed from the caller's map in this
      // method.
      Iterator it = S.iterator();
                  // The pair count is the full map size, and each entry writes exactly one pair in
                  // the loop below.
                  String addNum = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);	
      strReqRSHeader.append(addNum); 
      while (it.hasNext())
      {
        // Every pair is tagged 1A; values are not split as multi-valued here.
        strReqRSHeader.append("1A");
          Map.Entry m = (Map.Entry)it.next();
          String key = (String)m.getKey();
          // The key length is the Java char count of the key.
          String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
          strReqRSHeader.append(keyLen);
          strReqRSHeader.append(key);
          
          String value = "";
          if(m.getValue() != null){
            value = String.valueOf(m.getValue()); 
          }
          // A null value is sent as an empty value with its length field.
          String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length, SMConstants.GetAddInfoLength());
          strReqRSHeader.append(valueLen);
          strReqRSHeader.append(value);
      }

      

      // Add the length of the data in the request header
      // 4 - for request type
      strReqGenHeader.append(SMConstants.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length, 4));

      // append rest of the message
      strReqGenHeader.append(strReqRSHeader);


      // Send request to security manager
      String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;

      // After sending, the sequence number moves to 3 for the end transaction.
      objConnectSM.Send(strReq);
      shortSeqNo++;

      // Receive the response from the security manager
      strResponse = objConnectSM.Receive();
          

    }catch(Exception e){
      // Failures are logged and rethrown; the end transaction below is then not sent by this
      // method.
      if(log.isErrorEnabled()){
        log.error("Exception in deleteUser:"+e.getMessage(),e);
    }
      throw e;
    }
    
    // send end transaction message to agent
    SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
    
    // parse the user response
    return parseResponse(strResponse, objSchema, app, encoding);

  }

  
  /**
   * This function is used to retrieve user details from security manager.
   * 
   * @param strUser
   *          User name of the user
   * @param objConnectSM
   *          instance of ConnectSM Class
   * @param objSchema
   *          account schema
   * @param app
   *          application
   * @return Map with full account details exculding the connection details
   * @throws Exception
   */
  public Map<String, Object> getUser(String strUser, ConnectSM objConnectSM, Schema objSchema, Application app,
      String strGroupAttr, boolean getConnection) throws Exception {

    // initialize variables to be used in this function
    StringBuffer strReqGenHeader = new StringBuffer();
    StringBuffer strReqRSHeader = new StringBuffer();
    // The request carries sequence 2 and the end transaction sequence 3.
    short shortSeqNo = 1;
    String strSIID = SMConstants.GenerateSIID();
    String encoding = "ISO-8859-1";

    // Encoding follows the same exact UTF-8 match as the other methods.
    if(objConnectSM.getCharset() != null){
      if("UTF-8".equals(objConnectSM.getCharset())){
        encoding = "UTF-8";
      }
      }
    if(log.isTraceEnabled()){
      log.trace("encoding --> "+ encoding);
    }
    

    // send start service
    SMConstants.sendStartService(objConnectSM, strSIID, "F", false);
    // Service type F is used for this read and matches the F header and the F end transaction; the
    // reply filter still expects the T control value.
    shortSeqNo++;
    String strResponse = "";
    List<String> grpList = new ArrayList<String>();
    
    
    try{
      
      // receive the response
       strResponse = objConnectSM.Receive();
       // Replies are filtered by SIID and the control value at offsets 29 to 32, exactly as in the
       // write operations.
       String strTemp="T" + objConnectSM.GetEncryptionType()+"CC";
       boolean cont = true;
       while(cont){

           String strResponseSIID = strResponse.substring(1, 10);
           String strResponseConf = strResponse.substring(29,33);
               
           if(strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)){
               cont = false;
           }else{
               log.error("Incorrect transaction received on this connection for expecting SIID :"+strSIID+" received transaction with SIID: "+strResponseSIID);
               strResponse = objConnectSM.Receive();
           }
        }
       
       // Check the version of the agent for one-phase aggregation
       if(!objConnectSM.disableOnePhaseAggregation){
         // The agent check runs on the accepted reply unless one-phase aggregation is disabled.
         SMConstants.checkNewAgent(strResponse, objConnectSM);
       }
       
       
      //set ignore character for exceptional cases.
      String ignoreChar = SMConstants.getIgnoreCharacter(strResponse);

      // Build the request header
      strReqGenHeader = new StringBuffer("F");  // for get user request
      // The header keeps the common layout, with F as its first character instead of T.
      strReqGenHeader.append(strSIID);
      strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
      strReqGenHeader.append("OG");
      strReqGenHeader.append("S");
      strReqGenHeader.append("01");
      strReqGenHeader.append("SAILPOIN");
      strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
      strReqGenHeader.append("IA001"); // for getuser request to get the details of the user account

      // Fill request body
      strReqRSHeader = new StringBuffer("0000");
      // The body starts with the fixed literals 0000 and 0503 and no charset marker.
      strReqRSHeader.append("0503");
      String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
      strReqRSHeader.append(strUserLen);
      strReqRSHeader.append(strUser);
      
      //set ignore character for exceptional cases.
      String ignoreCharForUserAdmin = ignoreChar.equals("3") ? "5": ignoreChar;
      // Seven ignore-character fields, the sixth with 3 mapped to 5, are followed by the literal
      // 000000 and no additional-info pairs.
      strReqRSHeader.append("001"+ignoreChar+"001"+ignoreChar+"001"+ignoreChar+"001"+ignoreChar+"001"+ignoreChar+"001"+ignoreCharForUserAdmin+"001"+ignoreChar+"000000");

      // Add the other length in request header
      strReqGenHeader.append(SMConstants.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length, 4));

      // append rest of the message
      strReqGenHeader.append(strReqRSHeader);

      // Send request for get user
      String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;

      // The request is framed with "a " and its eight-character byte length before sending.
      objConnectSM.Send(strReq);
      shortSeqNo++;

      // Receive response from security manger
      strResponse = objConnectSM.Receive();
      
   
    }catch(Exception e){
        // Exceptions during the exchange are logged and rethrown before any end transaction or
        // parsing.
        if(log.isErrorEnabled()){
          log.error("Exception in getUser:"+e.getMessage(),e);
      }
      throw e;
    }
    
    // The end transaction is sent with sequence 3 before the reply is parsed, so it still goes out
    // when the user turns out not to exist.
    SMConstants.endTransaction(objConnectSM, "F", strSIID, shortSeqNo);

      // parseResponse decodes the header and, for a found record, the fixed user fields and
      // additional-info pairs.
      Map<String, Object> response = parseResponse(strResponse, objSchema, app, encoding);
      
      if(response.get("SP_Exist") != null){

                  // Status 2 in the reply yields SP_Exist 0, which becomes
                  // ObjectNotFoundException; status 1 passes, and status 3, 4 or 5 leaves SP_Exist
                  // unset and returns the header-only map.
                  if(response.get("SP_Exist").equals("0")){
                          ObjectNotFoundException e = new ObjectNotFoundException("Object does not exist");
                          log.error(e.getMessage());

                          // The ConnectSM is flagged with shouldWaitForClose before the exception
                          // leaves this method.
                          objConnectSM.shouldWaitForClose=true;
                          // user does not exist - throw ObjectNotFoundException
                          throw e;
                  }

          }
     
    // The returned map holds header fields plus the user fields, with multi-valued attributes as
    // lists.
    return response;
  }
  
  
  /*
   This function is used to retrieve user details from security manager using filter USER_ID.
   * 
   */
  public List<Map<String, Object>> getUsersUsingFilter(String strUser, ConnectSM objConnectSM, Schema objSchema, Application app,
  String strGroupAttr) throws Exception {

  // initialize variables to be used in this function
  StringBuffer strReqGenHeader = new StringBuffer();
  // Only the start service, the request and the end transaction use the sequence: 2 for the
  // request, 3 for the end.
  StringBuffer strReqRSHeader = new StringBuffer();
  short shortSeqNo = 1;
  // Holds either the two placeholder records of the duplicate case or the single parsed record.
  List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();
  String strSIID = SMConstants.GenerateSIID();
  // Encoding follows the exact UTF-8 match used elsewhere.
  String encoding = "ISO-8859-1";

  if(objConnectSM.getCharset() != null){
    if("UTF-8".equals(objConnectSM.getCharset())){
      encoding = "UTF-8";
    }
  }
  if(log.isTraceEnabled()){
    log.trace("encoding --> "+ encoding);
  }
  

  // send start service
  SMConstants.sendStartService(objConnectSM, strSIID, "F", false);
  // Service type F is used, as in getUser.
  shortSeqNo++;
  String strResponse = "";
  List<String> grpList = new ArrayList<String>();
  
  
  try{
    
    // receive the response
     strResponse = objConnectSM.Receive();
     String strTemp="T" + objConnectSM.GetEncryptionType()+"CC";
     boolean cont = true;
     // The same SIID and control-value filter as in the other methods.
     while(cont){

         String strResponseSIID = strResponse.substring(1, 10);
         String strResponseConf = strResponse.substring(29,33);
             
         if(strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)){
             cont = false;
         }else{
             log.error("Incorrect transaction received on this connection for expecting SIID :"+strSIID+" received transaction with SIID: "+strResponseSIID);
             strResponse = objConnectSM.Receive();
         }
      }
     
     // Check the version of the agent for one-phase aggregation
     if(!objConnectSM.disableOnePhaseAggregation){
       // The agent check runs unless one-phase aggregation is disabled.
       SMConstants.checkNewAgent(strResponse, objConnectSM);
     }
     

    // Build the request header
    strReqGenHeader = new StringBuffer("F");  // for get user request
    strReqGenHeader.append(strSIID);
    strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
    strReqGenHeader.append("OG");
    strReqGenHeader.append("S");
    strReqGenHeader.append("01");
    strReqGenHeader.append("SAILPOIN");
    strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
    strReqGenHeader.append("IA001"); // for getuser request to get the details of the user account

    // Fill request body
    strReqRSHeader = new StringBuffer("0000");
    // The body starts with the same fixed literals as getUser, without a charset marker.
    strReqRSHeader.append("0503");
    String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
    strReqRSHeader.append(strUserLen);
    strReqRSHeader.append(strUser);
    
    // Unlike getUser, the seven fields come from a fixed literal instead of the ignore character
    // read from the reply.
    strReqRSHeader.append("001\\001\\001\\001\\001\\001\\001\\000000");

    // Add the other length in request header
    strReqGenHeader.append(SMConstants.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length, 4));

    // append rest of the message
    strReqGenHeader.append(strReqRSHeader);
    // Send request for get user
    String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
    // The request is framed and sent, and the sequence number moves to 3.
    objConnectSM.Send(strReq);
    shortSeqNo++;

    // Receive response from security manger
    strResponse = objConnectSM.Receive();
    
    // A duplicate key response yields two records with the same user id
    if(strResponse.indexOf("rc = *DUPLICATE KEY") > -1){
      
    // When the reply text contains "rc = *DUPLICATE KEY", two records holding only USER_ID are
    // returned, so callers see more than one match for the id.
    Map<String, Object> userRecord = new HashMap<String, Object>();
    Map<String, Object> userRecord1 = new HashMap<String, Object>();
    userRecord.put("USER_ID", strUser);
    userRecord1.put("USER_ID", strUser);

    userList.add(userRecord);
    userList.add(userRecord1);
    // The end transaction is sent here because this return skips the one after the catch.
    SMConstants.endTransaction(objConnectSM, "F", strSIID, shortSeqNo);
   return userList;
    }
    
 
  }catch(Exception e){
      // Exceptions are logged and rethrown without an end transaction.
      if(log.isErrorEnabled()){
        log.error("Exception in getUser:"+e.getMessage(),e);
    }
    throw e;
  }
  
  // On the normal path the end transaction is sent before parsing, as in getUser.
  SMConstants.endTransaction(objConnectSM, "F", strSIID, shortSeqNo);

    Map<String, Object> response = parseResponse(strResponse, objSchema, app, encoding);
    
    if(response.get("SP_Exist") != null){

                // A not-found record raises ObjectNotFoundException after setting
                // shouldWaitForClose, exactly as in getUser.
                if(response.get("SP_Exist").equals("0")){
                        ObjectNotFoundException e = new ObjectNotFoundException("Object does not exist");
                        log.error(e.getMessage());

                        objConnectSM.shouldWaitForClose=true;
                        // user does not exist - throw ObjectNotFoundException
                        throw e;
                }

        }
    
  // The normal path returns a one-element list holding the parsed record.
  userList.add(response);
  return userList;
}
  
  
  /**
   * This function is used to retrieve the list of connections from the security manager for a user.
   * 
   * @param objConnectSM
   *          connect sm object
   * @param userId
   *          user id
   * @return List of connected groups
   * @throws Exception
   */
  
  
  public List<String> getConnections(ConnectSM objConnectSM, String userId)throws Exception {
      
      
      // local variables to be used
      String strSIID = "";
      // Holds each reply in turn while the loop below collects groups from all of them.
      String strResponse = "";
      String strReq = "";
      // Sequence numbering follows the others: 2 for the request, 3 for the end transaction.
      int shortSeqNo = 1;
      // Group names are collected in the order the records appear across all replies, and
      // duplicates are kept.
      List<String> list = new ArrayList<String>();
      
      StringBuffer strReqGenHeader = null;
      StringBuffer strReqRSHeader = null;
      
      strSIID = SMConstants.GenerateSIID();
      
      // Encoding follows the exact UTF-8 match used elsewhere.
      String encoding = "ISO-8859-1";

    if(objConnectSM.getCharset() != null){
      if("UTF-8".equals(objConnectSM.getCharset())){
        encoding = "UTF-8";
      }
    }
    if(log.isTraceEnabled()){
      log.trace("encoding --> "+ encoding);
    }
  
    
      // send start service
      SMConstants.sendStartService(objConnectSM, strSIID, "F", false);
      // Service type F is used for this read.
      shortSeqNo++;
      
      try{
          
          // The first reply is filtered by SIID and control value, as elsewhere; no agent check
          // follows in this method.
          strResponse = objConnectSM.Receive();
          String strTemp="T" + objConnectSM.GetEncryptionType()+"CC";
          boolean cont = true;
          while(cont){

              String strResponseSIID = strResponse.substring(1, 10);
              String strResponseConf = strResponse.substring(29,33);
             	
              if(strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)){
                  cont = false;
              }else{
                  log.error("Incorrect transaction received on this connection for expecting SIID :"+strSIID+" received transaction with SIID: "+strResponseSIID);
                  strResponse = objConnectSM.Receive();
              }
            }

          // Build the request header
          strReqGenHeader = new StringBuffer("F");
          // The header uses F as its first character and the common field order.
          strReqGenHeader.append(strSIID);
          strReqGenHeader.append(SMConstants.ConvertToIntString(shortSeqNo, 6));
          strReqGenHeader.append("OG");
          strReqGenHeader.append("S");
          strReqGenHeader.append("01");
          strReqGenHeader.append("SAILPOIN");
          strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
          // IC001 selects the connection listing in the request-kind slot.
          strReqGenHeader.append("IC001");

          // Build the request body
          strReqRSHeader = null;
          // The UTF8 marker is written only when the charset trims to exactly UTF-8, which is
          // narrower than the non-blank test in addUser and updateUser.
          if(objConnectSM.getCharset() != null && !"".equals(objConnectSM.getCharset().trim())
                && "UTF-8".equals(objConnectSM.getCharset().trim())){
            strReqRSHeader = new StringBuffer("UTF8");
          }else{
            strReqRSHeader = new StringBuffer("0000");
          }
          
          // The second four-character field is always 0000.
          strReqRSHeader.append("0000");
          
          // empty group
          	String strGroup = "";
              // The group is always empty here, so only its length field is written when that
              // field reads 000.
              String strGroupLen = SMConstants.ConvertToHexString(strGroup.length(), 3);
              
              strReqRSHeader.append(strGroupLen);
              if(!strGroupLen.equalsIgnoreCase("000")){
               strReqRSHeader.append(strGroup);
              }
          String strUser = userId;
          String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
          
          strReqRSHeader.append(strUserLen);
          // An empty user id still puts a single 0 after its 000 length, so the field is never
          // just the length.
          if(strUserLen.equalsIgnoreCase("000")){
           strReqRSHeader.append("0"); // atleast there must be something in the request
          }else{
      strReqRSHeader.append(strUser);
          }
          
          // The trailing fields of this request are a fixed literal.
          strReqRSHeader.append("001\\001\\000");

          // Header length is 4 plus the encoded byte length of the body.
          strReqGenHeader.append(SMConstants.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length, 4));

        // Join with request header to body
        strReqGenHeader.append(strReqRSHeader);


        // Send request to security manager
        strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;

        // After sending, the sequence number becomes 3 for the end transaction.
        objConnectSM.Send(strReq);
        shortSeqNo++;
          
        String next = "";
        // Replies are read until one whose character at index 29, the field parseResponse calls
        // LastOrTempLast, is not a space; every reply read, the last one included, is scanned for
        // groups.
        do{
          strResponse = objConnectSM.Receive();

          next = strResponse.substring(29, 30);

          // Deleting the first 36 characters drops everything before the field parseResponse calls
          // RSSMsgLen, so offsets below are relative to that field.
          StringBuffer buf = new StringBuffer(strResponse);
          buf.delete(0, 36);

          int cnt = 0; 

          // The remainder is encoded once and walked by byte offset, so lengths read below are
          // byte counts.
          byte[] byteResponse = buf.toString().getBytes(encoding);
          int nCurrIndex = 0;	
          // Each pass handles one record and advances the offset past it; the loop ends when the
          // offset reaches the end of the bytes.
          while(byteResponse.length>nCurrIndex)
          {

            // Message Length		
            nCurrIndex +=18;
            // Every record begins with 18 skipped bytes and a three-character hex length; for
            // example 00C gives 12, and those 12 bytes are skipped before a further three-byte
            // field.
            int msgLen = Integer.valueOf(new String(byteResponse, nCurrIndex, 3),16);
            nCurrIndex +=3;

            // A zero length skips only the three-byte field; both branches then test one flag
            // byte.
            if(msgLen != 0)
            {
              nCurrIndex +=msgLen;
              nCurrIndex +=3;
              // Only a record whose flag byte is "1" carries a group entry; any other flag is
              // skipped as a single byte.
              if(new String(byteResponse, nCurrIndex, 1).equals("1"))
              {

                nCurrIndex++;

                // Group	 
                int gLen =Integer.valueOf(new String(byteResponse, nCurrIndex, 3),16);
                nCurrIndex +=3;
                // The group name is read from the gLen bytes after its three-character hex length,
                // for example 004 then four bytes, and decoded with the session encoding.
                list.add(new String(byteResponse, nCurrIndex, gLen, encoding));
                nCurrIndex+=gLen;
                cnt++;
                
                // The user field after the group is skipped by its hex length, followed by eight
                // more bytes.
                int uLen = Integer.valueOf(new String(byteResponse, nCurrIndex, 3), 16);
                nCurrIndex += 3;
                nCurrIndex += uLen;
                nCurrIndex += 8;
                
                // A further length-prefixed field is skipped unread.
                int defGp = Integer.valueOf(new String(byteResponse,nCurrIndex,3),16);
                nCurrIndex+=3;
                nCurrIndex += defGp;
                
                // The count of additional pairs is read so each pair can be stepped over.
                int addK = Integer.valueOf(new String(byteResponse,nCurrIndex,3),16);
                nCurrIndex+=3;
                
                for(int k=0;k<addK;k++)
                {
                  // Each pair skips a two-byte tag, reads a two-character hex key length and skips
                  // the key, then reads a four-character hex data length and skips the data.
                  nCurrIndex+=2;
                  int keyL = Integer.valueOf(new String(byteResponse,  nCurrIndex, 2),16);
                  nCurrIndex +=2;
                  
                  nCurrIndex +=keyL; 
                  int dataL = Integer.valueOf(new String(byteResponse,  nCurrIndex, Integer.valueOf("004")),16);          
                  nCurrIndex +=Integer.valueOf("004");
                  
                  nCurrIndex +=dataL;
                              
                }

              }else
              nCurrIndex++;

            }else
            {
              // With a zero-length message the three-byte field follows directly, and the flag
              // byte is tested as in the other branch.
              nCurrIndex+=3;
              if(new String(byteResponse, nCurrIndex, 1).equals("1"))
              {
               nCurrIndex++;

              // Group	 
              int gLen =Integer.valueOf(new String(byteResponse, nCurrIndex, 3),16);
              nCurrIndex +=3;
              list.add(new String(byteResponse, nCurrIndex, gLen, encoding));
              nCurrIndex +=gLen;
              cnt++;
              int uLen = Integer.valueOf(new String(byteResponse, nCurrIndex, 3), 16);
              nCurrIndex += 3;
              nCurrIndex += uLen;
              nCurrIndex += 8;
              
              int defGp = Integer.valueOf(new String(byteResponse,nCurrIndex,3),16);
              nCurrIndex+=3;
              nCurrIndex +=defGp;
              
              int addK = Integer.valueOf(new String(byteResponse,nCurrIndex,3),16);
              nCurrIndex+=3;
              
      for(int k=0;k<addK;k++)
      {
        nCurrIndex+=2;
        int keyL = Integer.valueOf(new String(byteResponse,  nCurrIndex, 2),16);
        nCurrIndex +=2;
        
        nCurrIndex +=keyL; 
        int dataL = Integer.valueOf(new String(byteResponse,  nCurrIndex, Integer.valueOf("004")),16);          
        nCurrIndex += Integer.valueOf("004");
        
        nCurrIndex +=dataL;

              }
      }else
      {
        // A flag other than "1" advances one byte, and the next pass starts the next record from
        // there.
        nCurrIndex++;
              }
            }
          }
      }while(next.equals(" "));

      // The collected list is logged only at debug level.
      if(log.isDebugEnabled()){
        log.debug(list);
      }



          }catch(Exception e){
            
            // Failures are logged and rethrown, and the end transaction after the catch is then
            // not sent.
            if(log.isErrorEnabled()){
                log.error("Exception in getConnections:"+e.getMessage(),e);
            }
            throw e;
            
          }

      // send end transaction message to agent
      SMConstants.endTransaction(objConnectSM, "F", strSIID, shortSeqNo);
          
      // return list of connections to provisioning engine
      return list;
    }
  
  
  /**
   * This function is used to parse the user response from the security manager and create the response object to return to the provisioning engine. 
   * 
   * @param strMsg
   *          security manager response
   * @param objSchema
   *          connector schema
   * @param app
   *          application
   * @param encoding
   *          encoding of the response
   * @return response object
   * @throws UnsupportedEncodingException 
   */


  private Map<String, Object> parseResponse(String strMsg, Schema objSchema, Application app, String encoding) throws UnsupportedEncodingException	{
 
 // The reply is encoded once and all offsets below are byte offsets into it; offset 0 is not read,
 // so the cursor starts at 1.
 byte[] msgBytes = strMsg.getBytes(encoding);
 
 Map<String, Object> mapKeywords = new HashMap<String, Object>();
 // With this start the header runs as SIID 1 to 9, sequence 10 to 15, then two, one, two and eight
 // bytes ending at 28, four one-byte fields at 29 to 32, the three-byte count at 33 to 35, and
 // RSSMsgLen at 36.
 int nCurIndex = 1;
 
 //:--- fill the mapkeywords hashmap with the user information
 mapKeywords.put("SP_SIID", new String(msgBytes,nCurIndex,9,encoding));
 nCurIndex+=9;
 
 mapKeywords.put("SP_SequenceNumber", new String(msgBytes,nCurIndex,6,encoding));
 nCurIndex+=6;
 
 mapKeywords.put("SP_DataCenterID", new String(msgBytes,nCurIndex,2,encoding));
 nCurIndex+=2;
 
 // The one-byte fields keep the raw character; no conversion is applied.
 mapKeywords.put("SP_ApplicationID", new String(msgBytes,nCurIndex,1,encoding));
 nCurIndex+=1;
 
 mapKeywords.put("SP_WorkstationLanId", new String(msgBytes,nCurIndex,2,encoding));
 nCurIndex+=2;
 
 mapKeywords.put("SP_WorkstationUserID",new String(msgBytes,nCurIndex,8,encoding));
 nCurIndex+=8;
 
 mapKeywords.put("SP_LastOrTempLast",new String(msgBytes,nCurIndex,1,encoding));
 nCurIndex+=1;
 
 mapKeywords.put("SP_CompressedEncrypt",new String(msgBytes,nCurIndex,1,encoding));
 nCurIndex+=1;
 
 mapKeywords.put("SP_MessageType",new String(msgBytes,nCurIndex,1,encoding));
 nCurIndex+=1;
 
 mapKeywords.put("SP_RecordType",new String(msgBytes,nCurIndex,1,encoding));
 nCurIndex+=1;
 
 mapKeywords.put("SP_MessageCount",new String(msgBytes,nCurIndex,3,encoding));
 nCurIndex+=3;
 
 mapKeywords.put("SP_RSSMsgLen",new String(msgBytes,nCurIndex,4,encoding));
 nCurIndex+=4;
 
 mapKeywords.put("SP_TransactionID", new String(msgBytes,nCurIndex,4,encoding));
 nCurIndex+=4;
 
 // After ActionID at 44 to 47, the three return codes sit at offsets 48, 49 and 50, and PreMsgLen
 // starts at 51.
 mapKeywords.put("SP_ActionID", new String(msgBytes,nCurIndex,4,encoding));
 nCurIndex+=4;
 
 mapKeywords.put("SP_PreReturnCode", new String(msgBytes,nCurIndex,1,encoding));
 nCurIndex+=1;
 
 mapKeywords.put("SP_ActualReturnCode", new String(msgBytes,nCurIndex,1,encoding));
 nCurIndex+=1;
 
 mapKeywords.put("SP_PostReturnCode", new String(msgBytes,nCurIndex,1,encoding));
 nCurIndex+=1;
 
 mapKeywords.put("SP_PreMsgLen", new String(msgBytes,nCurIndex,3,encoding));
 // The three-character length is kept as text in the map and parsed as hex for the cursor; for
 // example 01A reads as 26, so PreMsg takes the next 26 bytes.
 int nPreMsgLen =Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
 nCurIndex+=3;
 
 mapKeywords.put("SP_PreMsg", new String(msgBytes,nCurIndex,nPreMsgLen,encoding));
 nCurIndex += nPreMsgLen ;

 mapKeywords.put("SP_ActualMsgLen",new String(msgBytes,nCurIndex,3,encoding));
 // The actual message is framed the same way; addUser uses this text as the exception message on a
 // failing return code.
 int nActualMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
 nCurIndex+=3;
 
 mapKeywords.put("SP_ActualMsg", new String(msgBytes,nCurIndex,nActualMsgLen ,encoding));
 nCurIndex +=nActualMsgLen;
 
 mapKeywords.put("SP_PostMsgLen", new String(msgBytes,nCurIndex,3,encoding));
 // The post message closes the header block; the status byte follows immediately after it.
 int nPostMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
 nCurIndex+=3;
 
  mapKeywords.put("SP_PostMsg", new String(msgBytes,nCurIndex,nPostMsgLen,encoding));
  nCurIndex += nPostMsgLen;
 
  // The status byte decides how much more is decoded.
  String statusCode = new String(msgBytes,nCurIndex,1);
  // Status 5, 3 or 4 returns the header fields only, without SP_Exist.
  if(statusCode.equalsIgnoreCase("5") || statusCode.equalsIgnoreCase("3") || statusCode.equalsIgnoreCase("4")){
   // Problem in transaction and record
   return mapKeywords;
  }else if(statusCode.equalsIgnoreCase("2")){
   // No such record
   mapKeywords.put("SP_Exist","0");
   // Status 2 sets SP_Exist to 0 and stops; getUser turns this into ObjectNotFoundException.
   return mapKeywords;
  }else{
   // Status 1 marks the record as found; any other status is parsed the same way but leaves
   // SP_Exist unset.
   if(statusCode.equalsIgnoreCase("1")){
      mapKeywords.put("SP_Exist","1");
   }
   
   // The status byte is skipped before the first length field.
   nCurIndex += 1;
   // Read userid
   int nTempLen = 0;
   // The fixed fields follow in the order addUser writes them, each a three-character hex length
   // and that many bytes: user id, owner, default group, password, password life, status, admin.
   nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
   nCurIndex += 3;
   mapKeywords.put("USER_ID", new String(msgBytes,nCurIndex,nTempLen,encoding));
   nCurIndex += nTempLen;
   
   // get the owner
         
   nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
   nCurIndex += 3;
   mapKeywords.put("USER_OE_PR", new String(msgBytes,nCurIndex,nTempLen,encoding));
   nCurIndex += nTempLen;

   // get the name of connect group
    
   nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
   nCurIndex += 3;
   mapKeywords.put("UG_DEF", new String(msgBytes,nCurIndex,nTempLen,encoding));
   nCurIndex += nTempLen;

   // get the password
   
   nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
   nCurIndex += 3;
   // The password is stored under "password", not under USER_PWD, which the request side reads.
   mapKeywords.put("password", new String(msgBytes,nCurIndex,nTempLen,encoding));
   nCurIndex += nTempLen;
   
   // get the password life cycle
   
   nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
   nCurIndex += 3;
   // Stored under PWD_LIFE, the key addUser reads.
   mapKeywords.put("PWD_LIFE", new String(msgBytes,nCurIndex,nTempLen,encoding));
   nCurIndex += nTempLen;

   // get the user status
     
   nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
   nCurIndex += 3;
   // Stored under User_STA, the key addUser and updateUser read for the status field.
   mapKeywords.put("User_STA", new String(msgBytes,nCurIndex,nTempLen,encoding));
   nCurIndex += nTempLen;

   // get the user admin
   
   nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
   nCurIndex += 3;
  
  // UserAdminMap is read from the application on every parse.
  Map<String, String> UserAdminMap = (Map<String, String>)app.getAttributeValue("UserAdminMap");
  String UserAdminVal = new String(msgBytes,nCurIndex,nTempLen,encoding);
  String UserAdminLabel = UserAdminVal;
  // map the user admin value to its label using the UserAdminMap attribute
  
  if(UserAdminMap != null && UserAdminMap.get(UserAdminVal) != null){
     UserAdminLabel = UserAdminMap.get(UserAdminVal);
  }
  mapKeywords.put("USER_ADMIN", new String(UserAdminLabel));
  // The cursor advances by the wire value's byte length, not the label's, since the label was
  // never part of the reply.
  nCurIndex += nTempLen;
  

  nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
  nCurIndex += 3;
  // The field after the admin field is stored under DEF_UG_ACT.
  mapKeywords.put("DEF_UG_ACT", new String(msgBytes,nCurIndex,nTempLen,encoding));
  nCurIndex += nTempLen;
   
  // find out the number of additional info parameters in the response message
  int nAddInfoCount = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
  // nAddInfoCount pairs follow, each laid out as the request side writes them.
  nCurIndex += 3;
  
  String strKeyword;
  
  char delimit=(char)0x01;
  char delimitForCol=(char)0x02;
  // Here the separator is used as plain text, not escaped, and defaults to "|", whereas the
  // request side defaults to "#".
  String smMultiColumnSeperator = (String) app.getAttributeValue("multiColumnSeperator");
  if (smMultiColumnSeperator == null) {
    smMultiColumnSeperator = "|";
  }
  // Each pass reads one keyword and its value and advances the cursor past both.
  for(int i = 0; i < nAddInfoCount; i++)
  {
   // The two-character tag is skipped, so single versus multi-valued is decided by the schema, not
   // by the tag.
   nCurIndex +=2;
   nTempLen = Integer.valueOf(new String(msgBytes, nCurIndex, 2), 16);
   nCurIndex += 2;
   strKeyword = new String(msgBytes, nCurIndex, nTempLen, encoding);
   nCurIndex += nTempLen;
      
      // The value length field has the width GetAddInfoLength(), the same width the senders use.
      nTempLen = Integer.valueOf(new String(msgBytes, nCurIndex, SMConstants.GetAddInfoLength()), 16);
      nCurIndex +=SMConstants.GetAddInfoLength();
      String strValue = new String(msgBytes, nCurIndex, nTempLen, encoding);
      nCurIndex += nTempLen;
   
   // USER_ADMIN is taken from the fixed field above
   if (!strKeyword.equals("USER_ADMIN")) {
     
      // multi-valued attribute: column separator is char 2, values are separated by char 1
      if (objSchema.isMultiValued(strKeyword)) {
        // Char 0x02 is turned back into the configured separator; with "|", A, 0x02, x becomes
        // "A|x".
        if (strValue.length() > 0) {
          String newVal = "";
          for (int k = 0; k < strValue.length(); k++) {
            char ch = strValue.charAt(k);
            if (ch == delimitForCol) {
              newVal = newVal + smMultiColumnSeperator;
            } else {
              newVal = newVal + ch;
            }
          }
          strValue = newVal;
        }
      
       // StringTokenizer drops empty tokens, so two adjacent 0x01 characters produce no empty
       // element and an empty value gives an empty list.
       StringTokenizer st = new StringTokenizer(strValue, String.valueOf(delimit));
         List<String> tmpList = new ArrayList<String>();
         while (st.hasMoreTokens()) {
           tmpList.add(st.nextToken());
         }
         mapKeywords.put(strKeyword, tmpList);
        } else {
         // Single-valued keywords are stored as plain strings.
         mapKeywords.put(strKeyword, strValue);
        }
      }
     }  
     
     //-------------------- Hanlde groups attribute ---------------------//
     String strGroupAttr = "";
     // Group post-processing runs only when the schema defines an attribute named groups.
     if(objSchema.getAttributeDefinition("groups") !=null) {
       strGroupAttr = "groups";
      }
      
     if(strGroupAttr != null && "groups".equals(strGroupAttr) ) {
  
      // The groups value is expected to be the list produced above for a multi-valued attribute.
      List<String> groupList = (List<String>)mapKeywords.get(strGroupAttr);
      
      // A missing or empty groups list is left as it is.
      if(!Util.isEmpty(groupList)){
        boolean isManagePrivilegedAccess = app.getBooleanAttributeValue("managePrivilegedAccess");
        // The list is replaced by group names, plus permission entries when managePrivilegedAccess
        // is set.
        groupList = parseConnectionAttributes(groupList, smMultiColumnSeperator, isManagePrivilegedAccess);
        mapKeywords.put(strGroupAttr, groupList);
      }
     }
    }
    // Keys found in the reply's additional info, other than USER_ADMIN, overwrite any fixed-field
    // value of the same name.
    return mapKeywords;
  }

  /**
   * This function is used to split the connection values into group names and, if privileged access is managed,
   * permission entries of the form permission.group.
   * 
   * @param tmpList
   *          connection values
   * @param smMultiColumnSeparator
   *          column separator
   * @param isManagePrivilegedAccess
   *          whether permissions are added
   * @return list of groups
   */
private List<String> parseConnectionAttributes(List<String> tmpList, String smMultiColumnSeparator, boolean isManagePrivilegedAccess) {
  
  char groupDelimit = (char)0x02;
  char permissionDelimit = (char)0x01;
  // The separator is the text parseResponse put back in place of char 0x02.
  String delimit = smMultiColumnSeparator;
  List<String> dummyList = new ArrayList<String>();
  int prevIndex = 0;
  int index = 0;
  String groupName = "";
  String permissionName = "";

   // With separator "|", the entry "G1|S|A" gives G1 and, when privileged access is managed,
   // SPECIAL.G1 and AUDITOR.G1; an entry without the separator is kept whole.
   for(String tmpStr : tmpList) {
    index = tmpStr.indexOf(delimit);

    // An entry with no separator is a plain group name and is added unchanged.
    if(index == -1) {
      dummyList.add(tmpStr);
      continue;
    }

    groupName = tmpStr.substring(0, index);
    dummyList.add(groupName);

    // Without privileged access management only the part before the first separator is kept.
    if(!isManagePrivilegedAccess){
      continue;
    }
    
    prevIndex = index;
    index = tmpStr.indexOf(delimit, prevIndex+1);

    // Each segment between two separators is one permission letter; the loop stops when no further
    // separator is found.
    while(index > 0) {
      permissionName = tmpStr.substring(prevIndex+1, index);
      permissionName = getFullPermissionName(permissionName);
      dummyList.add(permissionName+"."+groupName);
      prevIndex = index;
      index = tmpStr.indexOf(delimit, prevIndex+1);

    }
    // The text after the last separator is the final permission letter.
    permissionName = tmpStr.substring(prevIndex+1);
    permissionName = getFullPermissionName(permissionName);
    dummyList.add(permissionName+"."+groupName);
  }

  // The result can be longer than the input list, since each permission adds its own entry.
  return dummyList;
}

/**
 * Maps the letters S, A and O to SPECIAL, AUDITOR and OPERATIONS; any other value is logged as a
 * warning and returns an empty string, so the caller produces an entry like ".G1".
 */
private String getFullPermissionName(String permissionName) {

  String fullPermissionName = "";
  switch(permissionName) {
    case "S" :
      fullPermissionName = "SPECIAL";
      break;
    case "A" :
      fullPermissionName = "AUDITOR";
      break;
    case "O" :
      fullPermissionName = "OPERATIONS";
      break;
    default:
      log.warn("Ignoring invalid permission name");
      break;
  }

  return fullPermissionName;
}

/**
   * This function is used to parse the connection response from the security manager and create the response object to return to the provisioning engine. 
   * 
   * @param strMsg
   *          security manager response
   * @param encoding
   *          encoding of the response
   * @return response object
   * @throws UnsupportedEncodingException 
   */
  private Map<String, Object> parseResponseForConnection(String strMsg, String encoding ) throws UnsupportedEncodingException
  {
     // local variables
    byte[] msgBytes = strMsg.getBytes(encoding);
     // Decodes the same header layout as parseResponse, with the same offsets and keys.
     Map<String, Object> mapKeywords = new HashMap<String, Object>();
     // The cursor starts at 1, matching parseResponse.
     int nCurIndex = 1;
     
    mapKeywords.put("SP_SIID", new String(msgBytes,nCurIndex,9,encoding));
    nCurIndex+=9;
    mapKeywords.put("SP_SequenceNumber", new String(msgBytes,nCurIndex,6,encoding));
    nCurIndex+=6;
    
    mapKeywords.put("SP_DataCenterID", new String(msgBytes,nCurIndex,2,encoding));
    nCurIndex+=2;
    mapKeywords.put("SP_ApplicationID", new String(msgBytes,nCurIndex,1,encoding));
    nCurIndex+=1;
    mapKeywords.put("SP_WorkstationLanId", new String(msgBytes,nCurIndex,2,encoding));
    nCurIndex+=2;
    mapKeywords.put("SP_WorkstationUserID",new String(msgBytes,nCurIndex,8,encoding));
    nCurIndex+=8;
    mapKeywords.put("SP_LastOrTempLast",new String(msgBytes,nCurIndex,1,encoding));
    nCurIndex+=1;
    mapKeywords.put("SP_CompressedEncrypt",new String(msgBytes,nCurIndex,1,encoding));
    nCurIndex+=1;
    mapKeywords.put("SP_MessageType",new String(msgBytes,nCurIndex,1,encoding));
    nCurIndex+=1;
    mapKeywords.put("SP_RecordType",new String(msgBytes,nCurIndex,1,encoding));
    nCurIndex+=1;
    mapKeywords.put("SP_MessageCount",new String(msgBytes,nCurIndex,3,encoding));
    nCurIndex+=3;
    mapKeywords.put("SP_RSSMsgLen",new String(msgBytes,nCurIndex,4,encoding));
    nCurIndex+=4;
    mapKeywords.put("SP_TransactionID", new String(msgBytes,nCurIndex,4,encoding));
    nCurIndex+=4;
    mapKeywords.put("SP_ActionID", new String(msgBytes,nCurIndex,4,encoding));
    nCurIndex+=4;
    mapKeywords.put("SP_PreReturnCode", new String(msgBytes,nCurIndex,1,encoding));
    nCurIndex+=1;
    mapKeywords.put("SP_ActualReturnCode", new String(msgBytes,nCurIndex,1,encoding));
    nCurIndex+=1;
    mapKeywords.put("SP_PostReturnCode", new String(msgBytes,nCurIndex,1,encoding));
    nCurIndex+=1;
    mapKeywords.put("SP_PreMsgLen", new String(msgBytes,nCurIndex,3,encoding));
    // Lengths are parsed as three hex characters; for example 000 means an empty message.
    int nPreMsgLen =Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
    nCurIndex+=3;
    mapKeywords.put("SP_PreMsg", new String(msgBytes,nCurIndex,nPreMsgLen,encoding));
    nCurIndex+=nPreMsgLen;
    mapKeywords.put("SP_ActualMsgLen",new String(msgBytes,nCurIndex,3,encoding));
    int nActualMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
    nCurIndex+=3;
    mapKeywords.put("SP_ActualMsg", new String(msgBytes,nCurIndex,nActualMsgLen ,encoding));
    nCurIndex+=nActualMsgLen;
    mapKeywords.put("SP_PostMsgLen", new String(msgBytes,nCurIndex,3,encoding));
    int nPostMsgLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
    nCurIndex+=3;
    mapKeywords.put("SP_PostMsg", new String(msgBytes,nCurIndex,nPostMsgLen,encoding));
    nCurIndex+=nPostMsgLen;
    
    //---------------------------------------------------------------------------------------
    
   
    String statusCode = new String(msgBytes,nCurIndex,1,encoding);
    // Status 5, 3 or 4 logs an error and returns the header only.
    if(statusCode.equalsIgnoreCase("5") || statusCode.equalsIgnoreCase("3") || statusCode.equalsIgnoreCase("4")){
     // Problem in transaction and record
     log.error("Fatal error in transaction");
     return mapKeywords;
    }else if(statusCode.equalsIgnoreCase("2")){
     // No such record
     mapKeywords.put("SP_Exist","0");
      // Status 2 marks the record as absent with SP_Exist 0.
      return mapKeywords;
    }else{
     // Any other status, 1 included, reads only the user id and does not set SP_Exist.
     nCurIndex += 1;
     // Read userid
     int nTempLen = 0;
     nTempLen = Integer.valueOf(new String(msgBytes,nCurIndex,3), 16);
     nCurIndex += 3;
     // The cursor is not advanced after USER_ID because nothing further is read.
     mapKeywords.put("USER_ID", new String(msgBytes,nCurIndex,nTempLen,encoding));

      return mapKeywords;
    }
  }

  /**
   * This function is used to add a new connection for a user.
   * 
   * @param objConnectSM
   *          instance of ConnectSM Class
   * @param group
   *          - the group to be connected
   * @param user
   * @param addInfoKeys - Map contains the user connection attributes.
   * @param connectionKwds - Map containing the connection attriubtes keywords and its boolean value.
   * @return response object
   * @throws Exception
   */

  public Map<String, Object> addConnection(ConnectSM objConnectSM, String group, String user, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app,
      Boolean isConnectionHotpathDisabled) throws Exception {

      // initialize the variables
    String strResponse = "";
    // The request carries sequence 2 and the end transaction sequence 3.
    int count = 1;
    StringBuffer strReqGenHeader = new StringBuffer();
    StringBuffer strReqRSHeader = new StringBuffer();
    String strSIID = SMConstants.GenerateSIID();
    // Encoding follows the exact UTF-8 match used elsewhere.
    String encoding = "ISO-8859-1";

    if(objConnectSM.getCharset() != null){
      if("UTF-8".equals(objConnectSM.getCharset())){
        encoding = "UTF-8";
      }
    }
    if(log.isTraceEnabled()){
      log.trace("encoding --> "+ encoding);
    }

    
    // send start service
    SMConstants.sendStartService(objConnectSM, strSIID, "T", isConnectionHotpathDisabled);
    // isConnectionHotpathDisabled is passed to the start service and used again at the end to
    // choose how the reply is parsed.
    count++;

    // The accepted start-service reply is kept so its agent version can be checked after the end
    // transaction.
    String strCCResponse = null;
    
    try{
      
      // get the response
      strResponse = objConnectSM.Receive();
      
      // Replies are filtered by SIID and control value, as in the other methods.
      String strTemp="T" + objConnectSM.GetEncryptionType()+"CC";
      boolean cont = true;
      while(cont){

          String strResponseSIID = strResponse.substring(1, 10);
          String strResponseConf = strResponse.substring(29,33);
              
          if(strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)){
              cont = false;
          }else{
              log.error("Incorrect transaction received on this connection for expecting SIID :"+strSIID+" received transaction with SIID: "+strResponseSIID);
              strResponse = objConnectSM.Receive();
          }
        }
      
      // copy the transaction
      strCCResponse = strResponse;
      
      // Build the request body
      strReqGenHeader = new StringBuffer("T");
      strReqGenHeader.append(strSIID);
      strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
      strReqGenHeader.append("OG");
      strReqGenHeader.append("S");
      strReqGenHeader.append("01");
      strReqGenHeader.append("SAILPOIN");
      strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
      // AC001 selects adding a connection in the request-kind slot.
      strReqGenHeader.append("AC001");
      
     
      // build the request body
     
      strReqRSHeader = null;
      // As in getConnections, the UTF8 marker requires the charset to trim to exactly UTF-8.
      if(objConnectSM.getCharset() != null && !"".equals(objConnectSM.getCharset().trim())
            && "UTF-8".equals(objConnectSM.getCharset().trim())){
        strReqRSHeader = new StringBuffer("UTF8");
      }else{
        strReqRSHeader = new StringBuffer("0000");
      }

      strReqRSHeader.append("0000");

      // An empty group name is written as its 000 length followed by a single 0.
      String strGroupLen = SMConstants.ConvertToHexString(group.getBytes(encoding).length, 3);
      strReqRSHeader.append(strGroupLen);
      if(strGroupLen.equalsIgnoreCase("000")){
       strReqRSHeader.append("0");
      }else{
         strReqRSHeader.append(group);
      }

      // The user field follows the same rule: an empty user id becomes 000 then 0.
      String strUserLen = SMConstants.ConvertToHexString(user.getBytes(encoding).length, 3);
      strReqRSHeader.append(strUserLen);
      if(strUserLen.equalsIgnoreCase("000")){
       strReqRSHeader.append("0");
      }else{
         strReqRSHeader.append(user);
      }
      
      //for this agent or default value
      String U2UG_MSC = "1";
      // The fixed value 1 is sent with its length field; the value becomes 0 instead when the user
      // length field read 000.
      String U2UG_MSC_len = SMConstants.ConvertToHexString(U2UG_MSC.length(), 3);
      strReqRSHeader.append(U2UG_MSC_len);
      if(strUserLen.equalsIgnoreCase("000")){
          strReqRSHeader.append("0");
      }else{
          strReqRSHeader.append(U2UG_MSC);
      }
      
      //for this agent or default value
      String U2UG_ATR = "1";
      // The second fixed value 1 follows the same rule, keyed on the user length field.
      String U2UG_ATR_len = SMConstants.ConvertToHexString(U2UG_ATR.length(), 3);
      strReqRSHeader.append(U2UG_ATR_len);
      if(strUserLen.equalsIgnoreCase("000")){
          strReqRSHeader.append("0");
      }else{
          strReqRSHeader.append(U2UG_ATR);
      }
      
      // A fixed 000 field follows the two fixed values.
      strReqRSHeader.append("000");
      

      
      // The keyword map is copied so the caller's addInfoKeys is not changed by the filtering
      // below.
      Map<String, Object> dataConnKwd = new HashMap(addInfoKeys);
      
      if (connectionKwds != null && dataConnKwd != null) {
        // Iterating a second copy lets entries be removed from dataConnKwd without a
        // ConcurrentModificationException.
        Map<String, Object> addInfoKeysTmp = new HashMap(dataConnKwd);
        for(Map.Entry<String, Object> cursor : addInfoKeysTmp.entrySet()){
          String val = null;
          String addinfokwd = cursor.getKey();
          // Only keywords listed in connectionKwds are kept; every other key is dropped from the
          // request.
          if (!connectionKwds.containsKey(addinfokwd)) {
            dataConnKwd.remove(addinfokwd); // Removing additional information key which is not mentioned in the connection attribbutes 
          }
        }
      }

      // Adding the additional keywords in the requested group connection
      if (connectionKwds != null && dataConnKwd != null) {
        // Adding the additional information key along add connection request as per the priviledges
        String includePairs = SMConstants.ConvertToHexString(dataConnKwd.size(), 3);
          // The count is the size of the filtered map, one pair per remaining entry.
          strReqRSHeader.append(includePairs);

        // Add the fields in the request
        Set S = dataConnKwd.entrySet();
        Iterator it = S.iterator();
        
        // The separator is escaped for regular-expression use, as in addUser.
        String smMultiColumnSeperator = (String) app.getAttributeValue("multiColumnSeperator");
        if (smMultiColumnSeperator == null) {
          smMultiColumnSeperator = "#";
        } else {
          char sepChars[] = smMultiColumnSeperator.toCharArray();
          String newSepStr = "";
          for (char ch: sepChars) {
            newSepStr = newSepStr + "\\" + ch;
          }
          smMultiColumnSeperator = newSepStr;
        }

        while (it.hasNext()) {
          Map.Entry m = (Map.Entry)it.next();
          String key = (String)m.getKey();
          String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
          
          
          // Every remaining key is in connectionKwds, so this exception fires only when that map
          // holds null for the keyword.
          String val = connectionKwds.get(key);
          if(val==null) {
          
              throw new Exception("Keyword - "+ key + " is not present in the Connection Attributes");
          }
          char delimit=(char)0x01;
          char delimitForCol=(char)0x02;
          // A keyword mapped to "true", ignoring case, is sent in the multi-valued 1B form, except
          // CONNECTION_OWNER, which always goes as a single value.
          if(val.equalsIgnoreCase("true") && !key.equals("CONNECTION_OWNER")) {
            strReqRSHeader.append("1B");
            strReqRSHeader.append(keyLen);
            strReqRSHeader.append(key);
            String strValue = new String();
            // A non-list value is converted as in addUser: separator to 0x02, newline to 0x01.
            if(m.getValue() == null || !(m.getValue()instanceof List<?>)) {
              if (m.getValue() != null) {
                strValue =String.valueOf(m.getValue());
              }

              if (strValue.length() > 0) {
                strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                String newVal = "";
                for (int k = 0; k < strValue.length(); k++) {
                  char ch = strValue.charAt(k);
                  if (ch == '\n') {
                    ch = delimit;
                  }
                  newVal = newVal + ch;
                }
                strValue = newVal;
              }
            }else if(m.getValue() instanceof List<?>) {
                // List elements are joined with 0x01 after separator conversion; empty elements
                // are skipped.
                List<String> value=(List<String>)m.getValue();
                
                for( int j = 0 ; j < value.size() ; j++)
                {
                    String tmpStr = value.get(j);
                    if (tmpStr.length() > 0) {
                      tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                      strValue = strValue + tmpStr;
                      // no separator after the last value
                      if(j<(value.size()-1)) {
                        strValue = strValue+delimit;
                      }
                    }
                }
            } 
                
            // Here the value length is the Java char count of the delimited text, not its encoded
            // byte count.
            String valueLen = SMConstants.ConvertToHexString(strValue.length(), SMConstants.GetAddInfoLength());
            strReqRSHeader.append(valueLen);
            strReqRSHeader.append(strValue);
            
          }else {
            strReqRSHeader.append("1A");
            
            // For RACF - Full, CONNECTION_OWNER is sent as OWNER
            if(app.getType().equalsIgnoreCase("RACF - Full") && key.equals("CONNECTION_OWNER")){
              // For the application type tested above, ignoring case, CONNECTION_OWNER is written
              // under the keyword OWNER with OWNER's own length.
              String ownerKeyLen = SMConstants.ConvertToHexString("OWNER".length(), 2);
            strReqRSHeader.append(ownerKeyLen);
            strReqRSHeader.append("OWNER");
            }else{
            strReqRSHeader.append(keyLen);
            strReqRSHeader.append(key);
            }
            
            String value = new String();
            
            if(m.getValue() != null){
            value =String.valueOf(m.getValue()); 
            }
            
            // For RACF - Full, a CONNECTION_OWNER of "self" means the group itself
            if(app.getType().equalsIgnoreCase("RACF - Full") &&  key.equals("CONNECTION_OWNER") && value.equalsIgnoreCase("self") ){
              // For that same application type, a CONNECTION_OWNER of "self" in any case is
              // replaced by the group name; with group G1, SELF is sent as G1.
              value = group;
            }
            
            // The single value length is also the Java char count.
            String valueLen = SMConstants.ConvertToHexString(value.length(), SMConstants.GetAddInfoLength());
            strReqRSHeader.append(valueLen);
            strReqRSHeader.append(value);
          }
            
        }
      }else {
        // Without connectionKwds no pairs are sent and the count field reads 000.
        strReqRSHeader.append("000"); // to fill the dummy value
      }

      strReqGenHeader.append(SMConstants.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length, 4));

      // append rest of the message
      strReqGenHeader.append(strReqRSHeader);

        //now send message to agent
       String  strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;

       // After sending, the sequence number becomes 3 for the end transaction.
       objConnectSM.Send(strReq);
       count++;

       //receive response from security manager
       strResponse = objConnectSM.Receive();
          
    }catch(Exception e){
      // Exceptions are logged and rethrown; the end transaction and the version check below are
      // skipped.
      if(log.isErrorEnabled()){
        log.error("Error in addConnection:"+e.getMessage(),e);
      }
      throw e;
    }
    
    // send end transaction message to agent
    SMConstants.endTransaction(objConnectSM, "T", strSIID, count);
    
    // check the version of the agent
    String strAgentVersion = SMConstants.checkNewAgent(strCCResponse, objConnectSM);
        
    // Check if connection response will be created from get user response by calling the parseResponse function
    if(isGetUserResponse(isConnectionHotpathDisabled, strAgentVersion)){
        // When isGetUserResponse is true the reply is parsed as a full user record with the
        // account schema; otherwise only the header and USER_ID are decoded.
        return parseResponse(strResponse, app.getSchema("account"), app, encoding);
    }else{
        //parse response for connection and return to provisioning engine
        return parseResponseForConnection(strResponse, encoding);
    }
  }

  /**
   * This function is used to delete a connection for an user.
   * 
   * @param objConnectSM
   *          instance of ConnectSM Class
   * @param group
   *          - the group to be connected
   * @param user
   * @param connectionKwds - Map containing the connection attriubtes keywords and its boolean value.
   * @param app - application
   * @param isConnectionHotpathDisabled  
   * @return response object
   * @throws Exception
   */

  public Map<String, Object> deleteConnection(ConnectSM objConnectSM, String group, String user,Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app,Boolean isConnectionHotpathDisabled) throws Exception {


    // initialize the variables
    String strResponse = "";
    // The request carries sequence 2 and the end transaction sequence 3.
    int count = 1;
    StringBuffer strReqGenHeader = new StringBuffer();
    StringBuffer strReqRSHeader = new StringBuffer();
    String strSIID = SMConstants.GenerateSIID();
    // Encoding follows the exact UTF-8 match used elsewhere.
    String encoding = "ISO-8859-1";
    if(objConnectSM.getCharset() != null){
      if("UTF-8".equals(objConnectSM.getCharset())){
        encoding = "UTF-8";
      }
    }
    if(log.isTraceEnabled()){
      log.trace("encoding --> "+ encoding);
    }

    // send start service
    SMConstants.sendStartService(objConnectSM, strSIID, "T", isConnectionHotpathDisabled);
    // The hotpath flag is passed to the start service and reused for choosing the parser at the
    // end.
    count++;

    String strCCResponse = null;
    try{
      
      // get the response
      strResponse = objConnectSM.Receive();
      
      // Replies are filtered by SIID and control value before the request is built.
      String strTemp="T" + objConnectSM.GetEncryptionType()+"CC";
      boolean cont = true;
      while(cont){

          String strResponseSIID = strResponse.substring(1, 10);
          String strResponseConf = strResponse.substring(29,33);
              
          if(strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)){
              cont = false;
          }else{
              log.error("Incorrect transaction received on this connection for expecting SIID :"+strSIID+" received transaction with SIID: "+strResponseSIID);
              strResponse = objConnectSM.Receive();
          }
        }
      
      // The accepted reply is kept for the agent version check after the end transaction.
      strCCResponse = strResponse;

      //set ignore character for exceptional cases.
      String ignoreChar = SMConstants.getIgnoreCharacter(strResponse);
      
      // Build the request header
      strReqGenHeader = new StringBuffer("T");
      strReqGenHeader.append(strSIID);
      strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
      strReqGenHeader.append("OG");
      strReqGenHeader.append("S");
      strReqGenHeader.append("01");
      strReqGenHeader.append("SAILPOIN");
      strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
      // DC001 selects deleting a connection in the request-kind slot.
      strReqGenHeader.append("DC001");
     
      // build the request body
     
      strReqRSHeader = null;
        // The delete body always begins with eight zeros and never with the UTF8 marker.
        strReqRSHeader = new StringBuffer("00000000");

      // Group and user fields use the same empty-value rule as addConnection: 000 followed by 0.
      String strGroupLen = SMConstants.ConvertToHexString(group.getBytes(encoding).length, 3);
      strReqRSHeader.append(strGroupLen);
      if(strGroupLen.equalsIgnoreCase("000")){
       strReqRSHeader.append("0");
      }else{
         strReqRSHeader.append(group);
      }

      String strUserLen = SMConstants.ConvertToHexString(user.getBytes(encoding).length, 3);
      strReqRSHeader.append(strUserLen);
      if(strUserLen.equalsIgnoreCase("000")){
       strReqRSHeader.append("0");
      }else{
         strReqRSHeader.append(user);
      }
      
      // Two ignore-character fields and 000 stand where addConnection writes its two fixed 1
      // values and 000.
      strReqRSHeader.append("001"+ignoreChar+"001"+ignoreChar+"000");

      
      // Only keywords named in connectionKwds survive, filtered on a copy as in addConnection.
      Map<String, Object> dataConnKwd = new HashMap(addInfoKeys);
      
      if (connectionKwds != null && dataConnKwd != null) {
        Map<String, Object> addInfoKeysTmp = new HashMap(dataConnKwd);
        for(Map.Entry<String, Object> cursor : addInfoKeysTmp.entrySet()){
          String val = null;
          String addinfokwd = cursor.getKey();
          if (!connectionKwds.containsKey(addinfokwd)) {
            dataConnKwd.remove(addinfokwd); // Removing additional information key which is not mentioned in the connection attribbutes
          }
        }
      }

      // Adding the additional keywords in the requested group connection
      if (connectionKwds != null && dataConnKwd != null) {
        // Adding the additional information key along add connection request as per the priviledges
        String includePairs = SMConstants.ConvertToHexString(dataConnKwd.size(), 3);
          // The count covers every entry left after filtering.
          strReqRSHeader.append(includePairs);

        // Add the fields in the request
        Set S = dataConnKwd.entrySet();
        Iterator it = S.iterator();
        
        // The separator is escaped for regular-expression use, as in the other request builders.
        String smMultiColumnSeperator = (String) app.getAttributeValue("multiColumnSeperator");
        if (smMultiColumnSeperator == null) {
          smMultiColumnSeperator = "#";
        } else {
          char sepChars[] = smMultiColumnSeperator.toCharArray();
          String newSepStr = "";
          for (char ch: sepChars) {
            newSepStr = newSepStr + "\\" + ch;
          }
          smMultiColumnSeperator = newSepStr;
        }

        while (it.hasNext()) {
          Map.Entry m = (Map.Entry)it.next();
          String key = (String)m.getKey();
          String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
         
          
          // The exception fires only for a keyword mapped to null in connectionKwds.
          String val = connectionKwds.get(key);
          if(val==null) {
          
              throw new Exception("Keyword - "+ key + " is not present in the Connection Attributes");
          }
          char delimit=(char)0x01;
          char delimitForCol=(char)0x02;
          // Any keyword mapped to "true" goes out as 1B, CONNECTION_OWNER included, and no keyword
          // is renamed here.
          if(val.equalsIgnoreCase("true")) {
            strReqRSHeader.append("1B");
            strReqRSHeader.append(keyLen);
              strReqRSHeader.append(key);
              String strValue = new String();
              // A non-list value is converted as elsewhere: separator to 0x02, newline to 0x01.
              if(m.getValue() == null || !(m.getValue()instanceof List<?>)) {
                if (m.getValue() != null) {
                  strValue =String.valueOf(m.getValue());
                }
                if (strValue.length() > 0) {
                  strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                  String newVal = "";
                  for (int k = 0; k < strValue.length(); k++) {
                    char ch = strValue.charAt(k);
                    if (ch == '\n') {
                      ch = delimit;
                    }
                    newVal = newVal + ch;
                  }
                  strValue = newVal;
                }
            }else if(m.getValue() instanceof List<?>){
                // List elements are joined with 0x01, skipping empty ones.
                List<String> value=(List<String>)m.getValue();              
                for( int j = 0 ; j < value.size() ; j++) {
                    String tmpStr = value.get(j);
                    if (tmpStr.length() > 0) {
                      tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                      strValue = strValue + tmpStr;
                      // no separator after the last value
                      if(j<(value.size()-1)) {
                        strValue = strValue+delimit;
                      }
                    }
                }
            }           
            // Unlike addConnection, value lengths here are encoded byte counts.
            String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length, SMConstants.GetAddInfoLength());
            strReqRSHeader.append(valueLen);
            strReqRSHeader.append(strValue);
          }else {
            strReqRSHeader.append("1A");
            strReqRSHeader.append(keyLen);
            strReqRSHeader.append(key);
            String value = new String();
            if(m.getValue() != null){
              value =String.valueOf(m.getValue()); 
            }

            String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length, SMConstants.GetAddInfoLength());
            strReqRSHeader.append(valueLen);
            strReqRSHeader.append(value);
          }
            
        }
      }else {
        // Without connectionKwds the pair count is 000 and no pairs follow.
        strReqRSHeader.append("000");
      }

        
      strReqGenHeader.append(SMConstants.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length, 4));

        // append rest of the message
        strReqGenHeader.append(strReqRSHeader);

        //now send message to agent
       String  strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;
       // The framed request is sent, and the sequence number moves to 3.
       objConnectSM.Send(strReq);
       count++;

       //receive response from security manager
       strResponse = objConnectSM.Receive();
          
    }catch(Exception e){
      // Exceptions are logged and rethrown, skipping the end transaction and version check.
      if(log.isErrorEnabled()){
        log.error("Exception in deleteConnection: "+e.getMessage(),e);
      }
      throw e;
    }

    // send end transaction message to agent
    SMConstants.endTransaction(objConnectSM, "T", strSIID, count);
    
    // check the version of the agent
    String strAgentVersion = SMConstants.checkNewAgent(strCCResponse, objConnectSM);
    
    // Check if connection response will be created from get user response by calling the parseResponse function
    if(isGetUserResponse(isConnectionHotpathDisabled, strAgentVersion)){
        // parse the user response and return to provisioning engine
        return parseResponse(strResponse, app.getSchema("account"), app, encoding);
    }else{
        //parse response for connection and return to provisioning engine
        return parseResponseForConnection(strResponse, encoding);
    }
    
  }

  /**
   * This function is used to update the admin password in the security manager used by the agent.
   * 
   * @param m_objConnectSM
   *      connect sm object
   * @param password
   *      new password
   * @throws Exception
   */

  public void updateAdminPwd(ConnectSM m_objConnectSM, String password)throws Exception {

    // Local variables
    String strResponse = "";
    // The request carries sequence 2 and the end transaction sequence 3.
    int count = 1;
    StringBuffer strReqGenHeader = new StringBuffer();
    StringBuffer strReqRSHeader = new StringBuffer();
    m_objConnectSM.GetMSCSType();
    // The administrator id comes from the ConnectSM and is placed in the first length-prefixed
    // body field.
    String strMSCSAdmin = m_objConnectSM.GetMSCSAdmin();
    String strSIID = SMConstants.GenerateSIID();

    // send start service
    SMConstants.sendStartService(m_objConnectSM, strSIID, "A", false);
    // Service type A is used, matching the A header and the A end transaction.
    count++;

    try{
        // The start-service reply is filtered exactly as in the other methods.
        strResponse = m_objConnectSM.Receive();
        String strTemp="T" + m_objConnectSM.GetEncryptionType()+"CC";
        boolean cont = true;
        while(cont){

            String strResponseSIID = strResponse.substring(1, 10);
            String strResponseConf = strResponse.substring(29,33);
                
            if(strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)){
                cont = false;
            }else{
                log.error("Incorrect transaction received on this connection for expecting SIID :"+strSIID+" received transaction with SIID: "+strResponseSIID);
                strResponse = m_objConnectSM.Receive();
            }
          }
      
      
      
      // Build the request body
      strReqGenHeader = new StringBuffer("A");
      // The header starts with A and otherwise keeps the common layout.
      strReqGenHeader.append(strSIID);
      strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
      strReqGenHeader.append("OG");
      strReqGenHeader.append("S");
      strReqGenHeader.append("01");
      strReqGenHeader.append("SAILPOIN");
      strReqGenHeader.append("T").append(m_objConnectSM.GetEncryptionType());
      // UT001 selects the administrator password update in the request-kind slot.
      strReqGenHeader.append("UT001");
      
      // The body begins with eight zeros, and this method computes no byte encoding; all lengths
      // here are Java char counts.
      strReqRSHeader = new StringBuffer("0000");
      strReqRSHeader.append("0000");
      // The administrator id length is its char count.
      strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSAdmin.length(), 3));
      strReqRSHeader.append(strMSCSAdmin);
      // A null password is sent as the empty field 000.
      if(password == null){
       strReqRSHeader.append("000");
      }else{
       strReqRSHeader.append(SMConstants.ConvertToHexString(password.length(), 3));
       strReqRSHeader.append(password);
      }
      // The trailing fields are a fixed literal.
      strReqRSHeader.append("001N000000");
      
      // populate the header
      strReqGenHeader.append(SMConstants.ConvertToHexString(4 + strReqRSHeader.length(), 4));
      // Header and frame lengths use char counts of the text, so they equal byte counts only for
      // single-byte text.
      strReqGenHeader.append(strReqRSHeader);

      //now send message to agent

      String  strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;

      // After sending, the sequence number moves to 3 for the end transaction.
      m_objConnectSM.Send(strReq);
      count++;

      // get the response
      strResponse = m_objConnectSM.Receive();


      // Replies are read until one contains T plus the encryption type plus UT anywhere in its
      // text; other replies are dropped without logging.
      strTemp="T" + m_objConnectSM.GetEncryptionType()+"UT";
      while(!strResponse.contains(strTemp)){
        strResponse = m_objConnectSM.Receive();
      }


      // The reply is walked by character substrings rather than encoded bytes.
      String strMsg = strResponse;
      
      
      // The fields use parseResponse's offsets but are stored without the SP_ prefix.
      Map<String, Object> mapKeywords = new HashMap<String, Object>();
      int nCurIndex = 1;

      // parse the fixed length response fields
      mapKeywords.put("SIID", strMsg.substring(nCurIndex,nCurIndex+9));
      nCurIndex+=9;
      mapKeywords.put("SequenceNumber", strMsg.substring(nCurIndex,nCurIndex+6));
      nCurIndex+=6;
      mapKeywords.put("DataCenterID", strMsg.substring(nCurIndex,nCurIndex+2));
      nCurIndex+=2;
      mapKeywords.put("ApplicationID", new String(strMsg.substring(nCurIndex,nCurIndex+1)));
      nCurIndex+=1;
      mapKeywords.put("WorkstationLanId", strMsg.substring(nCurIndex,nCurIndex+2));
      nCurIndex+=2;
      mapKeywords.put("WorkstationUserID", strMsg.substring(nCurIndex,nCurIndex+8));
      nCurIndex+=8;
      mapKeywords.put("LastOrTempLast", strMsg.substring(nCurIndex,nCurIndex+1));
      nCurIndex+=1;
      mapKeywords.put("CompressedEncrypt", strMsg.substring(nCurIndex,nCurIndex+1));
      nCurIndex+=1;
      mapKeywords.put("MessageType", strMsg.substring(nCurIndex,nCurIndex+1));
      nCurIndex+=1;
      mapKeywords.put("RecordType", strMsg.substring(nCurIndex,nCurIndex+1));
      nCurIndex+=1;
      mapKeywords.put("MessageCount", strMsg.substring(nCurIndex,nCurIndex+3));
      nCurIndex+=3;
      mapKeywords.put("RSSMsgLen", strMsg.substring(nCurIndex,nCurIndex+4));
      nCurIndex+=4;
      mapKeywords.put("TransactionID", strMsg.substring(nCurIndex,nCurIndex+4));
      nCurIndex+=4;
      mapKeywords.put("ActionID", strMsg.substring(nCurIndex,nCurIndex+4));
      nCurIndex+=4;
      mapKeywords.put("PreReturnCode", strMsg.substring(nCurIndex,nCurIndex+1));
      nCurIndex+=1;
      mapKeywords.put("ActualReturnCode", strMsg.substring(nCurIndex,nCurIndex+1));
      nCurIndex+=1;
      mapKeywords.put("PostReturnCode", strMsg.substring(nCurIndex,nCurIndex+1));
      nCurIndex+=1;
      mapKeywords.put("PreMsgLen", strMsg.substring(nCurIndex,nCurIndex+3));
      // PreMsgLen is three hex characters; for example 000 means no pre-message text.
      int nPreMsgLen =Integer.valueOf(strMsg.substring(nCurIndex,nCurIndex+3), 16);
      nCurIndex+=3;
      mapKeywords.put("PreMsg",strMsg.substring(nCurIndex,nCurIndex+nPreMsgLen));
      nCurIndex+=nPreMsgLen;
      mapKeywords.put("ActualMsgLen",strMsg.substring(nCurIndex,nCurIndex+3));
      int nActualMsgLen =Integer.valueOf(strMsg.substring(nCurIndex,nCurIndex+3), 16);
      nCurIndex+=3;
      mapKeywords.put("ActualMsg",strMsg.substring(nCurIndex,nCurIndex+nActualMsgLen));
      nCurIndex+=nActualMsgLen;
      mapKeywords.put("PostMsgLen", strMsg.substring(nCurIndex,nCurIndex+3));
      int nPostMsgLen = Integer.valueOf(strMsg.substring(nCurIndex,nCurIndex+3), 16);
      nCurIndex+=3;
      // After PostMsg nothing more is read from the reply.
      mapKeywords.put("PostMsg", strMsg.substring(nCurIndex,nCurIndex+nPostMsgLen));
      nCurIndex+=nPostMsgLen;
      
      
      // send end transaction message
      SMConstants.endTransaction(m_objConnectSM, "A", strSIID, count);
      
    }catch(Exception e){
       // Exceptions are rethrown without logging, and the end transaction inside the try is then
       // not sent.
       throw e;
    }

  }

     /**
      * This function is used to update a connection for a user.
      * 
      * @param strUser
      *      user id
      * @param objConnectSM
      *      connect sm object
      * @param addInfoKeys
      *      connection attributes
      * @param app
      *      application
      * @param group
      *     - the group to be connected
      * @param isConnectionHotpathDisabled 
      *     - suppress the get user command
      *      
      * @return response object
   * @throws Exception
      */

     public Map<String, Object> updateConnection(String strUser, ConnectSM objConnectSM, Map<String, Object> addInfoKeys, Application app, String group, Boolean isConnectionHotpathDisabled) throws Exception {
     // initialize the variables
       String strResponse = "";
       // The request carries sequence 2 and the end transaction sequence 3.
       int count = 1;
       StringBuffer strReqGenHeader = new StringBuffer();
       StringBuffer strReqRSHeader = new StringBuffer();
       String strSIID = SMConstants.GenerateSIID();
       // Encoding follows the exact UTF-8 match used elsewhere.
       String encoding = "ISO-8859-1";

       if(objConnectSM.getCharset() != null){
         if("UTF-8".equals(objConnectSM.getCharset())){
           encoding = "UTF-8";
         }
       }
       if(log.isTraceEnabled()){
         log.trace("encoding --> "+ encoding);
       }
       
       // send start service
       SMConstants.sendStartService(objConnectSM, strSIID, "T", isConnectionHotpathDisabled);
       // The hotpath flag feeds the start service and the parser choice at the end.
       count++;

       String strCCResponse = null;
       try{
         
         // get the response
         strResponse = objConnectSM.Receive();
         
         // Replies are filtered by SIID and control value, as elsewhere.
         String strTemp="T" + objConnectSM.GetEncryptionType()+"CC";
         boolean cont = true;
         while(cont){

             String strResponseSIID = strResponse.substring(1, 10);
             String strResponseConf = strResponse.substring(29,33);
                 
             if(strResponseConf.equals(strTemp) && strResponseSIID.equals(strSIID)){
                 cont = false;
             }else{
                 log.error("Incorrect transaction received on this connection for expecting SIID :"+strSIID+" received transaction with SIID: "+strResponseSIID);
                 strResponse = objConnectSM.Receive();
             }
           }
         
         // The accepted reply is kept for the agent version check after the end transaction.
         strCCResponse = strResponse;
         
      // Check the version of the agent for one-phase aggregation
         if(!objConnectSM.disableOnePhaseAggregation){
           // Unlike addConnection and deleteConnection, the agent is also checked here before the
           // request is built, unless one-phase aggregation is disabled.
           SMConstants.checkNewAgent(strResponse, objConnectSM);
         }
         
         // Build the request header
         strReqGenHeader = new StringBuffer("T");
         strReqGenHeader.append(strSIID);
         strReqGenHeader.append(SMConstants.ConvertToIntString(count, 6));
         strReqGenHeader.append("OG");
         strReqGenHeader.append("S");
         strReqGenHeader.append("01");
         strReqGenHeader.append("SAILPOIN");
         strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
         // UC001 selects updating a connection in the request-kind slot.
         strReqGenHeader.append("UC001");
         
         // build the request body
     
         strReqRSHeader = null;
      // The UTF8 marker requires the charset to trim to exactly UTF-8.
      if(objConnectSM.getCharset() != null && !"".equals(objConnectSM.getCharset().trim())
            && "UTF-8".equals(objConnectSM.getCharset().trim())){
        strReqRSHeader = new StringBuffer("UTF8");
      }else{
        strReqRSHeader = new StringBuffer("0000");
      }

         strReqRSHeader.append("0000");

         // Group and user fields use the 000-then-0 rule for empty values, as in addConnection.
         String strGroupLen = SMConstants.ConvertToHexString(group.getBytes(encoding).length, 3);
         strReqRSHeader.append(strGroupLen);
         if(strGroupLen.equalsIgnoreCase("000")){
          strReqRSHeader.append("0");
         }else{
            strReqRSHeader.append(group);
         }

         String strUserLen = SMConstants.ConvertToHexString(strUser.getBytes(encoding).length, 3);
         strReqRSHeader.append(strUserLen);
         if(strUserLen.equalsIgnoreCase("000")){
          strReqRSHeader.append("0");
         }else{
            strReqRSHeader.append(strUser);
         }
         
         //for this agent or default value
         String U2UG_MSC = "1";
         // The two fixed 1 values and 000 are written exactly as in addConnection.
         String U2UG_MSC_len = SMConstants.ConvertToHexString(U2UG_MSC.length(), 3);
         strReqRSHeader.append(U2UG_MSC_len);
         if(strUserLen.equalsIgnoreCase("000")){
             strReqRSHeader.append("0");
         }else{
             strReqRSHeader.append(U2UG_MSC);
         }
         
         //for this agent or default value
         String U2UG_ATR = "1";
         String U2UG_ATR_len = SMConstants.ConvertToHexString(U2UG_ATR.length(), 3);
         strReqRSHeader.append(U2UG_ATR_len);
         if(strUserLen.equalsIgnoreCase("000")){
             strReqRSHeader.append("0");
         }else{
             strReqRSHeader.append(U2UG_ATR);
         }
         
         strReqRSHeader.append("000");
         
            Map<String, String> connectionKwds = null;
            // Retrieve the user connection attributes from the application
            connectionKwds = (Map<String, String>)app.getAttributeValue("splConnectionAttributes");
            // The caller's map is copied, so the filtering below leaves it unchanged.
            Map<String, Object> dataConnKwd = new HashMap(addInfoKeys);
            
            if (connectionKwds != null && dataConnKwd != null) {
              Map<String, Object> addInfoKeysTmp = new HashMap(dataConnKwd);
              for(Map.Entry<String, Object> cursor : addInfoKeysTmp.entrySet()){
                String val = null;
                String addinfokwd = cursor.getKey();
                // Keywords not named in splConnectionAttributes are removed from the copy.
                if (!connectionKwds.containsKey(addinfokwd)) {
                  dataConnKwd.remove(addinfokwd); // Removing additional information key which is not mentioned in the connection attribbutes
                }
              }
            }

            // Adding the additional keywords in the requested group connection
            if (connectionKwds != null && dataConnKwd != null) {
              // Adding the additional information key along add connection request as per the priviledges
              String includePairs = SMConstants.ConvertToHexString(dataConnKwd.size(), 3);
                // The count is the size of the filtered copy.
                strReqRSHeader.append(includePairs);

              // Add the fields in the request
              Set S = dataConnKwd.entrySet();
              Iterator it = S.iterator();
              
              // The separator is escaped for regular-expression use.
              String smMultiColumnSeperator = (String) app.getAttributeValue("multiColumnSeperator");
              if (smMultiColumnSeperator == null) {
                smMultiColumnSeperator = "#";
              } else {
                char sepChars[] = smMultiColumnSeperator.toCharArray();
                String newSepStr = "";
                for (char ch: sepChars) {
                  newSepStr = newSepStr + "\\" + ch;
                }
                smMultiColumnSeperator = newSepStr;
              }

              while (it.hasNext()) {
                Map.Entry m = (Map.Entry)it.next();
                String key = (String)m.getKey();
                String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
               
                
                // The exception fires only when splConnectionAttributes maps the keyword to null.
                String val = connectionKwds.get(key);
                if(val==null) {
                
                    throw new Exception("Keyword - "+ key + " is not present in the Connection Attributes");
                }
                char delimit=(char)0x01;
                char delimitForCol=(char)0x02;
                // As in addConnection, "true" selects the multi-valued form except for
                // CONNECTION_OWNER.
                if(val.equalsIgnoreCase("true") && !key.equals("CONNECTION_OWNER")) {
                  strReqRSHeader.append("1B");
                  strReqRSHeader.append(keyLen);
                  strReqRSHeader.append(key);
                  String strValue = new String();
                  // A non-list value is converted as in the other builders.
                  if(m.getValue() == null || !(m.getValue()instanceof List<?>)) {
                    if (m.getValue() != null) {
                      strValue =String.valueOf(m.getValue());
                    }

                    if (strValue.length() > 0) {
                      strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                      String newVal = "";
                      for (int k = 0; k < strValue.length(); k++) {
                        char ch = strValue.charAt(k);
                        if (ch == '\n') {
                          ch = delimit;
                        }
                        newVal = newVal + ch;
                      }
                      strValue = newVal;
                    }
                  }else if(m.getValue() instanceof List<?>) {
                      // List elements are joined with 0x01, skipping empty ones.
                      List<String> value=(List<String>)m.getValue();
                      
                      for( int j = 0 ; j < value.size() ; j++)
                      {
                          String tmpStr = value.get(j);
                          if (tmpStr.length() > 0) {
                            tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                            strValue = strValue + tmpStr;
                            // no separator after the last value
                            if(j<(value.size()-1)) {
                              strValue = strValue+delimit;
                            }
                          }
                      }
                  } 
                      
                  // The value length is the Java char count, as in addConnection.
                  String valueLen = SMConstants.ConvertToHexString(strValue.length(), SMConstants.GetAddInfoLength());
                  strReqRSHeader.append(valueLen);
                  strReqRSHeader.append(strValue);
                  
                }else {
                  strReqRSHeader.append("1A");
                  
                // For RACF - Full, CONNECTION_OWNER is sent as OWNER
                if(app.getType().equalsIgnoreCase("RACF - Full") && key.equals("CONNECTION_OWNER")){
                  // For the application type tested above, CONNECTION_OWNER is written as OWNER,
                  // as in addConnection.
                  String ownerKeyLen = SMConstants.ConvertToHexString("OWNER".length(), 2);
                strReqRSHeader.append(ownerKeyLen);
                strReqRSHeader.append("OWNER");
                }else{
                strReqRSHeader.append(keyLen);
                strReqRSHeader.append(key);
                }
                
                String value = new String();
                
                if(m.getValue() != null){
                value =String.valueOf(m.getValue()); 
                }
                
              // For RACF - Full, a CONNECTION_OWNER of "self" means the group itself
                if(app.getType().equalsIgnoreCase("RACF - Full") &&  key.equals("CONNECTION_OWNER") && value.equalsIgnoreCase("self") ){
                  // A "self" owner in any case becomes the group name for that application type.
                  value = group;
                }
                
                String valueLen = SMConstants.ConvertToHexString(value.length(), SMConstants.GetAddInfoLength());
                strReqRSHeader.append(valueLen);
                strReqRSHeader.append(value);
              }
                
            }
          }else {
            // Without splConnectionAttributes no pairs are sent and the count reads 000.
            strReqRSHeader.append("000"); // to fill the dummy value
          }

           strReqGenHeader.append(SMConstants.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length, 4));

           // append rest of the message
           strReqGenHeader.append(strReqRSHeader);

           //now send message to agent
          String  strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8) + strReqGenHeader;

          // The framed request is sent, and the sequence number moves to 3.
          objConnectSM.Send(strReq);
          count++;

          //receive response from security manager
          strResponse = objConnectSM.Receive();
             
       }catch(Exception e){
         // Exceptions are logged and rethrown, skipping the end transaction and version check.
         if(log.isErrorEnabled()){
           log.error("Error in addConnection:"+e.getMessage(),e);
         }
         throw e;
       }
       
       // send end transaction message to agent
       SMConstants.endTransaction(objConnectSM, "T", strSIID, count);
       
       // check the version of the agent
       String strAgentVersion = SMConstants.checkNewAgent(strCCResponse, objConnectSM);
           
       // Check if connection response will be created from get user response by calling the parseResponse function
       if(isGetUserResponse(isConnectionHotpathDisabled, strAgentVersion)){
           // The reply is parsed as a full user record only when isGetUserResponse allows it;
           // otherwise as a header plus USER_ID.
           return parseResponse(strResponse, app.getSchema("account"), app, encoding);
       }else{
           //parse response for connection and return to provisioning engine
           return parseResponseForConnection(strResponse, encoding);
       }
   }

    /**
     * Returns true only when the hotpath is not disabled and the agent version string is non-empty
     * and parses to an integer of at least 4010; "4010" gives true, "4009" false.
     */
    public static boolean isGetUserResponse(boolean isConnectionHotpathDisabled, String strAgentVersion) {
        boolean isGetUserResponse = false;
        // The version string must parse as a decimal integer, since Integer.parseInt throws
        // NumberFormatException otherwise.
        if(!isConnectionHotpathDisabled && Util.isNotNullOrEmpty(strAgentVersion) && Integer.parseInt(strAgentVersion) >= 4010) {
            isGetUserResponse = true;
        }
        return isGetUserResponse;
    }
}
