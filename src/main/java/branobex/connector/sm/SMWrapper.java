package branobex.connector.sm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.GeneralException;

/**
 * Wraps one ConnectSM connection and runs each account, group, permission and gateway call on it.
 * Every single-call method closes the sockets in a finally block, so each call ends with the
 * sockets closed, even when it throws. The download methods are the exception: they keep the
 * sockets open across blocks.
 */
public class SMWrapper {
	private static Log log = LogFactory.getLog(SMWrapper.class);

	ConnectSM m_objConnectSM;
	Download dwnload;
	/**
	 * Set once the first block of a download has been requested. Nothing here resets it, so one
	 * wrapper runs at most one download, and later download calls only fetch further blocks.
	 */
	boolean downloadStarted = false;
	/**
	 * Set only after DownloadEnd succeeds, so an IOException lets a later downLoadEnd call try
	 * again. Once set, downLoadEnd and downLoadEndAgent send nothing more.
	 */
	boolean _sentDownload = false;

	public SMWrapper(String appName ,String strHost, int nPort, String strMSCSName, String strMSCSType,
			String strMSCSAdmin, String strEncrypt, String desKeyFileName, String charset, 
			int sm_timeout, boolean limitNoOftrans, String ebcdicCharset,boolean isSSLEnabled,boolean disableOnePhaseAggregation,String smSocketConnectRetry,String strMaxActiveTrans,long TLSCommWait) throws GeneralException {
		m_objConnectSM = new ConnectSM(appName,strHost, nPort, strMSCSName, strMSCSType, strMSCSAdmin, strEncrypt,
				desKeyFileName, charset, sm_timeout, limitNoOftrans, ebcdicCharset,isSSLEnabled,disableOnePhaseAggregation,smSocketConnectRetry,strMaxActiveTrans,TLSCommWait);
	}
	
	/**
	 * This method adds resource to SiteMinder user
	 * 
	 * @param strUser
	 *            :strUser name to which resource is added
	 * @param strGroup
	 *            :Group to which user will be added if mentioned at application level
	 * @param addInfoKeys
	 *            :Additional info mapped to resource
	 * @param connectionKwds
	 *            :Connection name mapped to resource
	 * @param app
	 *            :application object
	 *             
	 * @throws Exception
	 */
	public Map<String, Object> addConnection(String strUser, String strGroup, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app,Boolean isConnectionHotpathDisabled)
			throws Exception {
		Map<String, Object> result;
		try {
			SMUser objUser = new SMUser();
			result = (objUser.addConnection(m_objConnectSM, strGroup, strUser, addInfoKeys, connectionKwds, app,isConnectionHotpathDisabled));
			// Set only after the call returns. If the call throws, closeSockets runs without this
			// method setting the flag. The other single-call methods follow the same pattern.
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return result;
	}
	
	/**
	 * This method retrieves resource of SiteMinder user
	 * 
	 * @param strUser
	 *            :strUser name whose resources are retrieved
	 * @throws Exception
	 */
	public List<String> getConnections(String strUser) throws Exception {
		List<String> result;
		try {
			SMUser objUser = new SMUser();
			result = objUser.getConnections(m_objConnectSM, strUser);
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return result;
	}

	  /**
		 * This method deletes resource from SiteMinder user
		 * 
		 * @param strUser
		 *            :strUser name from which resource is getting deleted
		 * @param strGroup
		 *            :Group to which user will be added if mentioned at application level
		 * @param addInfoKeys
		 *            :Additional info mapped to resource
		 * @param connectionKwds
		 *            :Connection name mapped to resource
		 * @param app
		 *            :application object
		 *             
		 * @throws Exception
		 */
	 	 
	 public Map<String, Object> deleteConnection(String strUser, String strGroup, Map<String, Object> addInfoKeys, Map<String, String> connectionKwds, Application app, Boolean isConnectionHotpathDisabled)
				throws Exception {
			Map<String, Object> result;
			try {
				SMUser objUser = new SMUser();
				result = (objUser.deleteConnection(m_objConnectSM, strGroup, strUser, addInfoKeys, connectionKwds, app, isConnectionHotpathDisabled));
				m_objConnectSM.shouldWaitForClose = true;
			} finally {
				m_objConnectSM.closeSockets();
			}
			return result;
		}
	/**
	 * This method add user in SMUser connector
	 * 
	 * @param String
	 *            strUser
	 * @param Map<String,String>
	 *            addInfoKeys
	 * @return Map<String,Object>
	 * @throws Exception
	 * 
	 */

	public Map<String, Object> addUser(String strUser, Map<String, Object> addInfoKeys, Schema objSchema, Application app)
			throws Exception {
		Map<String, Object> responseUser;
		try {
			SMUser objUser = new SMUser();
			responseUser = (objUser.addUser(strUser, m_objConnectSM, addInfoKeys, objSchema, app));
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return responseUser;
	}

	/**
	 * This method update user in SMUser connector
	 * 
	 * @param String
	 *            strUser
	 * @param Map<String,String>
	 *            addInfoKeys
	 * @param isHotpathDisabled
	 * @return Map<String,Object>
	 * @throws Exception
	 * 
	 */
	public Map<String, Object> updateUser(String strUser, Map<String, Object> addInfoKeys, Schema objSchema, Application app, boolean isHotpathDisabled)
			throws Exception {
		Map<String, Object> responseUser;
		try {
			SMUser objUser = new SMUser();
			responseUser = (objUser.updateUser(strUser, m_objConnectSM, addInfoKeys, objSchema, app, isHotpathDisabled));
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return responseUser;
	}
	
	/**
	 * This method delete user in SMUser connector
	 * 
	 * @param String
	 *            strUser
	 * @param Map<String,String>
	 *            addInfoKeys
	 * @return Map<String,Object>
	 * @throws Exception
	 * 
	 */

	public Map<String, Object> deleteUser(String strUser, Map<String, Object> addInfoKeys, Schema objSchema, Application app)
			throws Exception {
		Map<String, Object> responseUser;
		try {
			SMUser objUser = new SMUser();
			responseUser = (objUser.deleteUser(strUser, m_objConnectSM, addInfoKeys, objSchema, app));
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return responseUser;
	}

	/**
	 * This method gets user details from SMUser connector
	 * 
	 * @param String
	 *            strUser
	 * @param Schema
	 *            objSchema
	 * @return Map<String,Object>
	 * @throws Exception
	 * 
	 */


	public Map<String, Object> getUser(String strUser, Schema objSchema, Application app, boolean getConnection) throws Exception {
		Map<String, Object> responseUser;
		try {
			SMUser objUser = new SMUser();
			String strGroupAttr = "";
			// objSchema must not be null. A null schema throws here, before any request is sent,
			// and the finally block still closes the sockets.
			strGroupAttr = objSchema.getGroupAttribute("group");
			responseUser = objUser.getUser(strUser, m_objConnectSM, objSchema, app, strGroupAttr, getConnection);
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return responseUser;
	}

	/**
	 * This method gets user details using filter from SMUser connector
	 * 
	 * @param String
	 *            Filter
	 * @param Schema
	 *            objSchema
	 * @return List<Map<String,Object>>
	 * @throws Exception
	 * 
	 */

	public List<Map<String, Object>> getUsersUsingFilter(String filter, Schema objSchema, Application app)
			throws Exception {
		List<Map<String, Object>> userList;
		try {
			SMUser objUser = new SMUser();
			objSchema.getAttributes();
			String strGroupAttr = "";
			strGroupAttr = objSchema.getGroupAttribute("group");
			userList = objUser.getUsersUsingFilter(filter, m_objConnectSM, objSchema, app, strGroupAttr);
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return userList;
	}
	
	/**
	 * This method gets group details from SMUser connector
	 * 
	 * @param String
	 *            strGroup
	 * @param Schema
	 *            objSchema
	 * @return Map<String,Object>
	 * @throws Exception
	 * 
	 */

	public Map<String, Object> getGroup(String strGroup, Schema objSchema)
			throws Exception {
		Map<String, Object> responseGroup;
		try {
			SMGroup objGroup = new SMGroup();
			responseGroup = objGroup.GetGroup(strGroup, m_objConnectSM, objSchema);
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return responseGroup;
	}
	
	/**
	 * This method adds group in SMUser connector
	 * 
	 * @param String
	 *            strGroup, String strGroupOE, String strParGroup
	 * @param Map<String,String>
	 *            addInfoKeys
	 * @param Schema
	 *            objSchema
	 * @return Map<String,Object>
	 * @throws Exception
	 * 
	 */

	public Map<String, Object> AddGroup(String strGroup, Map<String, Object> addInfoKeys, String strGroupOE, String strParGroup, Schema objSchema, Application app)
			throws Exception {
		Map<String, Object> responseGroup;
		try {
			SMGroup objGroup = new SMGroup();
			responseGroup = (objGroup.AddGroup(strGroup, m_objConnectSM, addInfoKeys, strGroupOE, strParGroup, objSchema, app));
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return responseGroup;
	}
	
	/**
	 * This method updates group details from SMUser connector
	 * 
	 * @param String
	 *            strGroup
	 * @param Map<String,String>
	 *            addInfoKeys
	 * @param strGroupPR
	 *            
	 * @param Schema
	 *            objSchema
	 * @return Map<String,Object>
	 * @throws Exception
	 * 
	 */


	public Map<String, Object> UpdateGroup(String strGroup, Map<String, Object> addInfoKeys, String strGroupPR, Schema objSchema, Application app)
			throws Exception {
		Map<String, Object> responseGroup;
		try {
			SMGroup objGroup = new SMGroup();
			responseGroup = (objGroup.UpdateGroup(strGroup, m_objConnectSM, addInfoKeys, strGroupPR, objSchema, app));
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return responseGroup;
	}
	
	/**
	 * This method delete group in SMUser connector
	 * 
	 * @param String
	 *            strGroup
	 * @param Map<String,String>
	 *            addInfoKeys
	 * @param Schema
	 *            objSchema
	 * @return Map<String,Object>
	 * @throws Exception
	 * 
	 */


	public Map<String, Object> DeleteGroup(String strGroup, Map<String, Object> addInfoKeys, Schema objSchema)
			throws Exception {
		Map<String, Object> responseGroup;
		try {
			SMGroup objGroup = new SMGroup();
			responseGroup = (objGroup.DeleteGroup(strGroup, m_objConnectSM, addInfoKeys, objSchema));
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return responseGroup;
	}


	/**
	 * This method delete target permission
	 * 
	 * @param String
	 *            target
	 * @param String
	 *            rights
	 * @param Map<String,Object>
	 *            addInfoKeys
	 * @param Map
	 *            <String,String> accountDetails
	 *            
	 * @param Application
	 *            app 
	 *            
	 * @return result of the delete
	 * @throws Exception
	 * 
	 */

	public boolean deleteTargetPermission(String target, String rights, Map<String, Object> addInfoKeys,
			Map<String, String> accountDetails, Application app) throws Exception {
		boolean result;
		try {
			SMTargetPermission objTargetPermission = new SMTargetPermission();
			result = objTargetPermission.deleteTargetPermission(m_objConnectSM, target, rights, addInfoKeys,
					accountDetails, app);
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return result;
	}

	/**
	 * This method downloads resource and ACE data at once from the server and sends
	 * initial set of records.
	 * 
	 * @param objType
	 *            :SiteMinder object Type:ACE for Administrative ACE and Resources for
	 *            resource class object
	 * @param blockSize
	 *            :total number of record to be returned in one block.
	 * @param app
	 *            :application object
	 * @param objectList
	 *            :Map of SiteMinder object types to be downloaded
	 * @return list of Map of keywords.
	 * @throws Exception
	 */
	public List<Map<String, Object>> downloadResourceAndPermissions(String objType, int blockSize, Application app,
			Map<String, String> objectList) throws Exception {
		// objType, blockSize, app and objectList only take effect on the first call. After that,
		// each call returns the next block of the download already started.
		if (!downloadStarted) {
			dwnload = new Download(objType, blockSize);
			try {
				dwnload.downloadResourceAndAce(m_objConnectSM, objType, app, objectList);
			} catch (Exception e) {
				m_objConnectSM.closeSockets();
				throw e;
			}
			downloadStarted = true;
		}
		return downloadNextResourceAndAce(objType, app);
	}

	/**
	 * This method downloads user or group data from the server and sends initial
	 * set of records.
	 * 
	 * @param objType
	 *            :SiteMinder object Type:USER for user Group for User Group
	 * @param blockSize
	 *            :total number of record to be returned in one block.
	 * @param schema
	 *            :Connector Schema object
	 * @param app
	 *            :application object
	 * @return list of Map of keywords.
	 * @throws Exception
	 */
	public List<Map<String, Object>> download(String objType, int blockSize, Schema schema, Application app)
			throws Exception {
		// The setup only runs on the first call. After that, objType, blockSize and app are not
		// used to restart, and each call returns the next block.
		if (!downloadStarted) {
			dwnload = new Download(objType, blockSize);
			schema.getAttributes();
			String strGroupAttr = "";
			strGroupAttr = schema.getGroupAttribute("group");
			try {
				dwnload.download(m_objConnectSM, objType, app);
			} catch (Exception e) {
				m_objConnectSM.closeSockets();
				throw e;
			}
			downloadStarted = true;
		}
		return downloadNext(schema, objType, app);
	}

	/**
	 * This method continues downloading of user or group data from the server
	 * 
	 * @param schema
	 *            :Connector Schema object
	 * @param objType
	 *            :SiteMinder object Type:USER for user Group for User Group
	 * @param app
	 *            :application object
	 * @return list of Map of keywords.
	 * @throws Exception
	 */
	public List<Map<String, Object>> downloadNext(Schema schema, String objType, Application app) throws Exception {
		List<Map<String, Object>> listKeywords = new ArrayList<Map<String, Object>>();
		// Cleared before each block so that a true value from the previous block cannot carry
		// over.
		dwnload.hasMore = false;
		listKeywords = dwnload.downloadNext(m_objConnectSM, schema, objType, app);
		m_objConnectSM.shouldWaitForClose = true;
		// Sockets stay open between blocks. They are closed only when complete is 1, so a download
		// stopped early must be ended with downLoadEnd.
		if (dwnload.complete == 1) {
			m_objConnectSM.closeSockets();
		}
		return listKeywords;
	}

	/**
	 * This method continues downloading of resource and ACE data from the server
	 * 
	 * @param objType
	 *            :SiteMinder object Type:ACE for Administrative ACE and Resources
	 *            for resource class object
	 * @param app
	 *            :application object
	 * @return list of Map of keywords.
	 * @throws Exception
	 */
	public List<Map<String, Object>> downloadNextResourceAndAce(String objType, Application app) throws Exception {
		List<Map<String, Object>> resourceList = new ArrayList<Map<String, Object>>();
		dwnload.hasMore = false;
		resourceList = dwnload.downloadNextResourceAndAce(m_objConnectSM, objType, app);
		m_objConnectSM.shouldWaitForClose = true;
		if (dwnload.complete == 1) {
			m_objConnectSM.closeSockets();
		}
		return resourceList;
	}

	/**
	 * This method send download end request at the end of download
	 * 
	 */
	public void downLoadEnd() {
		// The check on downloadStarted also guarantees dwnload is not null. Nothing is sent if the
		// download already completed, because the sockets were closed then, or if the end request
		// was already sent.
		if (downloadStarted && dwnload.complete != 1 && !_sentDownload) {
			try {
				dwnload.DownloadEnd(m_objConnectSM);
				_sentDownload = true;
				m_objConnectSM.closeSockets();
			} catch (IOException e) {
				// The IOException is logged and not rethrown, so this can be called from cleanup
				// code. The sockets stay open in that case.
				if (log.isWarnEnabled())
					log.warn(e.getMessage(), e);
			}
		}
	}

	/**
	 * This method send download end request to the agent at the end of download
	 * 
	 */
	public void downLoadEndAgent() {
		// Same guard as downLoadEnd. This method neither sets _sentDownload nor closes the
		// sockets, so neither downLoadEnd nor this method is blocked by it.
		if (downloadStarted && dwnload.complete != 1 && !_sentDownload) {
			try {
				dwnload.DownloadEndAgent(m_objConnectSM);
			} catch (IOException e) {
				log.error("IOException in downLoadEndAgent: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * It does handshake with CG
	 * 
	 * @param app
	 * @throws Exception
	 */
	public void handshake(Application app) throws Exception {
		try{
		// The three steps run in this order on one connection, and the sockets are closed after
		// them whether they succeed or fail.
		Handshake hndshake = new Handshake();
		hndshake.startService(app, m_objConnectSM);
		hndshake.setInterestingKeywords(app, m_objConnectSM);
		hndshake.entTransaction(m_objConnectSM);
		m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
	}

	/**
	 * Changes password for connector gateway
	 * 
	 * @param password
	 * @throws Exception 
	 */

	public void updateAdminPwd(String password) throws Exception {
		try {
			SMUser objUser = new SMUser();
			objUser.updateAdminPwd(m_objConnectSM, password);
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
	}

	/**
	 * This method get connector gateway details like connector gateway version
	 * 
	 * @return Map<String,Object>
	 * @throws Exception
	 */
	public Map<String, Object> getCGDetails() throws Exception {
		Map<String, Object> response = null;
		try {
			// Builds the request header from fixed fields plus a generated id. The request is "a
			// ", then the header length written as 8 hex digits, then the header itself.
			StringBuffer strReqGenHeader = new StringBuffer("T");
			strReqGenHeader.append(SMConstants.GenerateSIID());
			strReqGenHeader.append("000001");
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T-");
			strReqGenHeader.append("CG001");
			String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)
					+ strReqGenHeader;
			String strResponse = "";
			// A failure in Send is not caught here and reaches the caller, although the sockets
			// are still closed. Only a failure in receiving or parsing is turned into a status
			// message.
			m_objConnectSM.Send(strReq);
			try {
				strResponse = m_objConnectSM.Receive();
				// strReq.length() - 10 removes the 10 characters of "a " and the 8-digit length.
				// The reply is therefore parsed from an offset equal to the header's length.
				response = parseCGResponse(strResponse.substring(strReq.length() - 10));
				response.put("Connector Gateway Status", "Running");
			} catch (Exception e) {
				response = new HashMap<String, Object>();
				response.put("Connector Gateway Status", "Connector Gateway is not responding.Check Connector Gateway version.");
			}
		} finally {
			// Unlike the other methods, this one always clears the flag before closing, on success
			// and on failure.
			m_objConnectSM.shouldWaitForClose = false;
			m_objConnectSM.closeSockets();
		}
		return response;
	}
	
	


	/**
	 * This method parses the connector gateway response into keyword/value pairs.
	 * 
	 * @param strRes
	 *            :response string from SM
	 * 
	 * @return Map<String,Object> Returns parsed response
	 */
	public Map<String, Object> parseCGResponse(String strRes) {
		Map<String, Object> response = new HashMap<String, Object>();
		int currentIndex = 0;
		int start = currentIndex;
		currentIndex += 4;
		int totalLength = Integer.valueOf(strRes.substring(start, currentIndex), 16);
		// The loop stops once the index reaches totalLength, so any characters after that are
		// ignored. A totalLength of 4 or less gives an empty map.
		while (currentIndex < totalLength) {
			int keywordLenStart = currentIndex;
			currentIndex += 2;
			// Bad hex throws NumberFormatException, and a length that runs past the end throws
			// StringIndexOutOfBoundsException. Neither is caught here.
			int lenKeyword = Integer.valueOf(strRes.substring(keywordLenStart, currentIndex), 16);
			String keyword = strRes.substring(currentIndex, currentIndex += lenKeyword);
			int valueLenStart = currentIndex;
			currentIndex += 2;
			int lenValue = Integer.valueOf(strRes.substring(valueLenStart, currentIndex), 16);
			String value = strRes.substring(currentIndex, currentIndex += lenValue);
			// If a keyword repeats, the later value replaces the earlier one.
			response.put(keyword, value);
		}
		return response;
	}

	
	/**
	 * This method update resource to SiteMinder user
	 * 
	 * @param strUser
	 *            :strUser name to which resource is update
	 * @param addInfoKeys
	 *            :Additional info mapped to resource
	 * @param app
	 *            :application object
	 * @param group
	 *            :Group of the user
	 *             
	 * @throws Exception
	 */
	
	public Map<String, Object> updateConnection(String strUser, Map<String, Object> addInfoKeys, Application app, String group, Boolean isConnectionHotpathDisabled)
			throws Exception {
		Map<String, Object> responseUser;
		try {
			SMUser objUser = new SMUser();
			responseUser = (objUser.updateConnection(strUser, m_objConnectSM,  addInfoKeys, app, group,isConnectionHotpathDisabled));
			m_objConnectSM.shouldWaitForClose = true;
		} finally {
			m_objConnectSM.closeSockets();
		}
		return responseUser;
	}
	   
}
