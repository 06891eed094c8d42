/*
 * Sends a two-step request over a ConnectSM connection to remove one permission from a target, and
 * reports whether the remote side answered with a success status. The first request carries the
 * connection's name, type and admin values. The method then discards responses until one carries
 * the "T"+encryption+"CC" marker. The second request is built from the delimited target string and
 * the rights keywords. Both requests and the final endTransaction call share one SIID, and the
 * transaction is ended even when sending, receiving or parsing throws.
 */
package branobex.connector.sm;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;

public class SMTargetPermission {
	private static Log log = LogFactory.getLog(SMTargetPermission.class);

    /**
     * Returns true only when the first response to the second request and the response flagged as
     * last both carry status "0". The addInfoKeys and accountDetails parameters are not read here.
     */
    public boolean deleteTargetPermission(ConnectSM objConnectSM, String target, String rights, Map<String, Object> addInfoKeys, Map<String, String> accountDetails, Application app) throws Exception
    {
    	/*** Setting MSCS name and MSCS type ***/
		Boolean rc = true;
	 
		String strMSCSName = objConnectSM.GetMSCSName();
	    String strMSCSType = objConnectSM.GetMSCSType();
	    String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
	    String strMSCSAdminGroup = "";

	    
	    String strfieldDelimiter = (String) app.getAttributeValue("fieldDelimiter");
	    // A null or empty attribute falls back to the default delimiter, so callers need not
	    // configure either attribute.
	    if(strfieldDelimiter==null || strfieldDelimiter.isEmpty()) {
	    	strfieldDelimiter="#";
	    }
	    String strlistDelimiter = (String) app.getAttributeValue("listDelimiter");
	    if(strlistDelimiter==null || strlistDelimiter.isEmpty()) {
	    	strlistDelimiter=";";
	    }
	    
	    // split takes a regular expression, so the delimiter is matched as a pattern. The target
	    // needs at least five fields or the indexing below throws; for example
	    // "RES#TYPE#ATTR#USER#2" gives resource RES, type TYPE, attribute ATTR, name USER and ace
	    // type 2.
	    String[] targetDetails = target.split(strfieldDelimiter);
	    String strResource = targetDetails[0];
	    String strResourceType = targetDetails[1];
	    String strAceAttr = targetDetails[2];
	    String strAceUserName = targetDetails[3];
	    String strAceType = targetDetails[4];
	    String strAceUser = "";
	    String strAceGrp = "";
		String encoding = "ISO-8859-1";
		// Only the exact string "UTF-8" selects UTF-8, so "utf-8" falls back to ISO-8859-1. The
		// choice affects only the byte-length fields of the second request.
		if(objConnectSM.getCharset()!=null && "UTF-8".equals(objConnectSM.getCharset())){
			encoding = "UTF-8";
		}
		if(log.isDebugEnabled()){
			log.debug("encoding --> "+encoding);
		}
		/*** Setting the Request General Header ***/
        String strReqGenHeader    = "T";
        // The SIID is generated once and reused by the second request and by endTransaction.
        String strSIID    = SMConstants.GenerateSIID();
        strReqGenHeader    += strSIID;
        strReqGenHeader    += "000001";
        strReqGenHeader    += "OG";
        strReqGenHeader    += "S";
        strReqGenHeader    +="01";
        strReqGenHeader    +="SAILPOIN";
        strReqGenHeader    +="T" + objConnectSM.GetEncryptionType();
        strReqGenHeader    += "RS001";


        /*** Setting the Request Resource Header ***/
        String strReqRSHeader = "00000000";
        strReqRSHeader        += SMConstants.ConvertToHexString(strMSCSName.length(),3);
        strReqRSHeader        += strMSCSName;
        strReqRSHeader        += SMConstants.ConvertToHexString(strMSCSType.length(),3);
        strReqRSHeader        += strMSCSType;
        strReqRSHeader        += SMConstants.ConvertToHexString(strMSCSAdmin.length(),3);
        strReqRSHeader        += strMSCSAdmin;
        // The admin group is always empty here, so this writes a zero length followed by no text.
        strReqRSHeader        += SMConstants.ConvertToHexString(strMSCSAdminGroup.length(),3);
        strReqRSHeader        += strMSCSAdminGroup;
        strReqRSHeader        +="001";
        strReqRSHeader        +="1";
        strReqRSHeader        +="004";
        strReqRSHeader        +="0000000000";
        // The trailing segment is added only when one-phase aggregation is not disabled on the
        // connection.
        if(!objConnectSM.disableOnePhaseAggregation){
        	strReqRSHeader        +="007PE2V:02";
        }
        
        
        // The resource part's character length gets 4 added, which matches the width of the length
        // field being written. The first request measures characters, not encoded bytes.
        strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.length(),4);
        strReqGenHeader += strReqRSHeader;

        String strReq = "a ";
        strReq += SMConstants.ConvertToHexString(strReqGenHeader.length(),8);
        strReq += strReqGenHeader;
        
        objConnectSM.Send(strReq);
	    
		String strResponse = objConnectSM.Receive();
		if(log.isDebugEnabled()){
			log.debug("Response = " + strResponse);
		}
		String strTemp = "T"+objConnectSM.GetEncryptionType()+"CC"; 
		// Responses without the marker are only logged and dropped. If the marker never comes, the
		// loop keeps calling Receive.
		while(!strResponse.contains(strTemp))
		{		   
		    strResponse = objConnectSM.Receive();
		    strTemp = "T"+objConnectSM.GetEncryptionType()+"CC";
			if(log.isDebugEnabled()){
				log.debug("Response = " + strResponse);
			}
		}
		
		
		/*** Setting the Request General Header ***/
        strReqGenHeader    = "T";
        strReqGenHeader    += strSIID;
        strReqGenHeader    += "000002";
        strReqGenHeader    += "OG";
        strReqGenHeader    += "S";
        strReqGenHeader    +="01";
        strReqGenHeader    +="SAILPOIN";
        strReqGenHeader    +="T" + objConnectSM.GetEncryptionType();
        strReqGenHeader    += "DG001";
		
		
		/*** Setting the Request Resource Header ***/
        strReqRSHeader     = "0000";
        strReqRSHeader    += "0000";

        // Lengths in the second request count bytes in the chosen encoding, so a non-ASCII
        // resource name gets a larger length than its character count.
        String strTargetLen = SMConstants.ConvertToHexString(strResource.getBytes(encoding).length,3);
        strReqRSHeader    += strTargetLen;
        strReqRSHeader    += strResource;

        String strResTypeLen = SMConstants.ConvertToHexString(strResourceType.getBytes(encoding).length,3);
        strReqRSHeader    += strResTypeLen;
        strReqRSHeader    += strResourceType;
        
       String strParentCont = "";
       String strParentContLen = SMConstants.ConvertToHexString(strParentCont.getBytes(encoding).length,3);    	   
       strReqRSHeader += strParentContLen;
       strReqRSHeader += strParentCont;
        
        

        String strAceTypeLen = SMConstants.ConvertToHexString(strAceType.getBytes(encoding).length,3);    	   
        strReqRSHeader += strAceTypeLen;
        strReqRSHeader += strAceType;
        
        // Ace type "2" puts the name in the group field and leaves the user field empty. Any other
        // type does the reverse, so exactly one of the two fields is non-empty.
        if(strAceType!=null && "2".equals(strAceType)){//group
        	strAceGrp = strAceUserName;
        }else{//all other
        	strAceUser = strAceUserName;
        }
                
        String strAceUserLen = SMConstants.ConvertToHexString(strAceUser.getBytes(encoding).length,3);    	   
        strReqRSHeader += strAceUserLen;
        strReqRSHeader += strAceUser;
        
        String strAceGrpLen = SMConstants.ConvertToHexString(strAceGrp.getBytes(encoding).length,3);    	   
        strReqRSHeader += strAceGrpLen;
        strReqRSHeader += strAceGrp;
        
        String strOE = "";
        String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length,3);  
        strReqRSHeader += strOELen;
        strReqRSHeader += strOE;
        

        String strAttribute     = strAceAttr;
        String strAttributeLen = SMConstants.ConvertToHexString(strAttribute.getBytes(encoding).length,3);
        strReqRSHeader     += strAttributeLen;
        strReqRSHeader    += strAttribute;
		
		// For either of these two Full types an empty extra field is appended.
		if(app.getType().equalsIgnoreCase("ACF2 - Full") || app.getType().equalsIgnoreCase("TopSecret - Full")){
			strReqRSHeader += "000";
		}

		// The TopSecret type appends a second empty field and sends no keyword block, so the
		// rights string is ignored for it.
		if(app.getType().equalsIgnoreCase("TopSecret - Full")){
			strReqRSHeader += "000";
			strReqGenHeader += SMConstants.ConvertToHexString(4 + (strReqRSHeader.toString().getBytes(encoding).length),4);
			strReqGenHeader += strReqRSHeader;
		}else{
        // The -1 limit keeps trailing empty entries. For example "A=1##B=" gives "A=1", "" and
        // "B=", and only A survives the empty-value check below.
        String[] targetPermissions = rights.split(strfieldDelimiter,-1);
        int noOfKwds = targetPermissions.length;
        StringBuffer addInfoMaster = new StringBuffer();
        int index = 0;
        String[] kwdPair = null;
        int noOfAddInfoKwds = 0;
        String keyLen ="";
        String valueLen="";
        String strAddNum ="";
				while(noOfKwds > 0){
					// Only the text between the first and second "=" is taken as the value, so
					// "A=b=c" sends value b.
					kwdPair = targetPermissions[index].split("=");
					String kwdName = kwdPair[0];
					String kwdValue = kwdPair.length > 1 ? kwdPair[1] : null;
					index++;
					noOfKwds--;
					if (null == kwdValue || kwdValue.isEmpty()){
						continue;
					}
					
					// For RACF the count is reset to 1 for each keyword, because each keyword is
					// written with its own count.
					if(app.getType().equalsIgnoreCase("RACF - Full")){
						noOfAddInfoKwds  = 1; 
					}else{
						noOfAddInfoKwds+=1;
					}
					
				 addInfoMaster.append("1A");
				 // The key length counts characters, while the value length below counts encoded
				 // bytes and uses the width from GetAddInfoLength.
				 keyLen = SMConstants.ConvertToHexString(kwdName.length(),2);
			     addInfoMaster.append(keyLen);
				 addInfoMaster.append(kwdName);
				 valueLen = SMConstants.ConvertToHexString(kwdValue.getBytes(encoding).length,SMConstants.GetAddInfoLength());
				 addInfoMaster.append(valueLen);
				 addInfoMaster.append(kwdValue);
					
					// For RACF each kept keyword is flushed right away as its own count plus
					// block, and the buffer is cleared. Two keywords therefore give count 1, block
					// A, count 1, block B.
					if(app.getType().equalsIgnoreCase("RACF - Full")){
			        strAddNum = SMConstants.ConvertToHexString(noOfAddInfoKwds,3);
					strReqRSHeader += strAddNum;
					strReqRSHeader = strReqRSHeader.concat(addInfoMaster.toString());
					addInfoMaster.setLength(0);
					}
				}

				// Other types write one count and then all blocks together, for example count 2
				// followed by both blocks. With no kept keywords the count is 0 and nothing
				// follows.
				if(!app.getType().equalsIgnoreCase("RACF - Full")){
			        strAddNum = SMConstants.ConvertToHexString(noOfAddInfoKwds,3);
		        strReqRSHeader += strAddNum;
		        strReqRSHeader = strReqRSHeader.concat(addInfoMaster.toString());
		}
        strReqGenHeader += SMConstants.ConvertToHexString(4 + (strReqRSHeader.toString().getBytes(encoding).length),4);
        strReqGenHeader += strReqRSHeader;
		}

		// The outer length uses the encoded byte length of the whole general header.
		strReq = "a "+SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,8);
		strReq += strReqGenHeader;
		
		try {
		objConnectSM.Send(strReq);
		if(log.isDebugEnabled()){
			log.debug("strReq sent:"+strReq);
		}
		
		strResponse = objConnectSM.Receive();
		if(log.isDebugEnabled()){
			log.debug("strResponse"+strResponse);
		}
		// A response shorter than 50 characters throws here, and the finally block still ends the
		// transaction.
		String strStatus = strResponse.substring(49, 50);
		String TLast;
		if(strStatus!=null && strStatus.equals("0")){
			// keep reading until the response marked as the last one arrives
			TLast = strResponse.substring(29, 30);
			while(!TLast.equals("T"))
			{		   
			    strResponse = objConnectSM.Receive();
			    TLast = strResponse.substring(29, 30);
			}
			// The final result comes from the last response, not the first one.
			strStatus = strResponse.substring(49, 50);
			
			if(strStatus!=null && strStatus.equals("0")){
				
				rc = true;
			}else{
				rc = false;
			}
			
		}else{
			rc = false;
		}
		} finally {
		// Runs for both success and failure results, and also when an exception was thrown above.
		SMConstants.endTransaction(objConnectSM, "T", strSIID, 3);
		}
		return rc; 
    }
}
