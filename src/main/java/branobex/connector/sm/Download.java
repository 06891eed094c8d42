/*
 * Runs record downloads over a text protocol. Every request is a header framed as "a ", the header
 * length in 8-wide form, then the header, and is written with objConnectSM.Send. Every reply is
 * read with Receive and recognised by the code at offsets 29 to 33 of its 33-character header.
 * download opens a session, and downloadNext is then called repeatedly: it confirms each batch,
 * decodes user, group and connection records into the shared listKeywords, and sends DownloadEnd
 * once the PF code arrives. downloadResourceAndAce and downloadNextResourceAndAce do the same for
 * one resource's access entries. Session requests share strSIID and the incrementing count, while
 * setScope and getConnections use their own.
 */
package branobex.connector.sm;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Application;
import branobex.object.Schema;
import branobex.tools.Util;

/**
 * One instance carries one download session: the identifier, the request counter, the completion
 * flag and the buffers that downloadNext fills and returns.
 */
public class Download {
	private static Log log = LogFactory.getLog(Download.class);
	/**
	 * Output buffer of decoded records. downloadNext clears and refills this same list and returns
	 * it, so a caller must finish with one returned batch before making the next call.
	 */
	List<Map<String, Object>> listKeywords;
	/**
	 * Maps a user id to a List<String> of group names built from connection records. Each batch
	 * converts it to USER_ID/groups maps, and the next downloadNext clears it at its start.
	 */
	Map<String, Object> groupConnections;
	/**
	 * Session identifier generated once in the constructor. It is written after the first header
	 * character of every request this instance sends, except in setScope and getConnections, which
	 * generate their own.
	 */
	String strSIID;
	/**
	 * Request sequence number. It starts at 1, is written as 6 characters via ConvertToIntString,
	 * and is advanced after every header that the session methods build, so requests of one
	 * session never repeat a number.
	 */
	int count;
	/**
	 * 0 while a download runs and 1 once DownloadEnd has sent the end request. At 1, downloadNext
	 * stops receiving and parseResponseConnections merges records directly into groupConnections.
	 */
	int complete;
	Boolean hasMore;
	String type;
	/**
	 * User whose connection records are still being accumulated. It is kept across downloadNext
	 * calls so that a user's groups split over two batches end up in one list. It is flushed into
	 * groupConnections when another user appears or the download ends.
	 */
	String lastProcessedUserId;
	/**
	 * Group list of lastProcessedUserId; both fields are set and cleared together.
	 */
	ArrayList<String> lastUserGroupList;
	int value;
	/**
	 * One access entry of a resource. It holds the user or group name the entry applies to, the
	 * permission string built by parseResponseAce, and whether the entry maps to a user. As a
	 * non-static inner class, each instance is bound to a Download.
	 */
	public class TargetAccess {
		String _LoginName;
		String _Access;
		boolean _isUser;
		
		public TargetAccess(String LoginName, String Access, boolean isUser){
			this._LoginName = LoginName;
			this._Access = Access;
			this._isUser = isUser;
		}
		
		public String getLoginName(){
			return this._LoginName;
		}
		
		public String getAccess(){
			return this._Access;
		}
		
		public boolean isUser(){
			return _isUser;
		}
	}

	/**
	 * Fallback layout used when UIDSTRUC is not set. Each value is three colon-separated numbers,
	 * of which getMaskPermissionDetail uses the second as the start offset in the UID and the
	 * third as the field length. Insertion order matters because parsing stops at LID.
	 */
	Map<String, String> uidStructDefaultMap = new LinkedHashMap<String, String>();
	/**
	 * Expected LID length. getMaskPermissionDetail overwrites it from LID-LENGTH whenever that
	 * attribute is set, and the new value stays for later calls on this instance.
	 */
	int nLIDLength;
	
	/**
	 * Starts a fresh session: a new identifier, counter 1, not complete and no pending user. With
	 * the default map, LID is read from UID characters 16 to 23, so a 24-character UID yields its
	 * last 8 characters.
	 */
	Download(String type, int value) {
		listKeywords = new ArrayList<Map<String, Object>>();
		groupConnections = new HashMap<String, Object>();

		this.strSIID = SMConstants.GenerateSIID();
		count = 1;
		complete = 0;
		hasMore = true;
		this.type = type;
		this.value = value;
		lastProcessedUserId = null;
		lastUserGroupList = null;


		uidStructDefaultMap.put("ROLE", "0:0:8");
		uidStructDefaultMap.put("NCB-FUNC", "0:8:1");
		uidStructDefaultMap.put("NCB-GROUP", "0:9:3");
		uidStructDefaultMap.put("NCB-RES1", "0:12:1");
		uidStructDefaultMap.put("NCB-RES2", "0:13:1");
		uidStructDefaultMap.put("NCB-RES3", "0:14:1");
		uidStructDefaultMap.put("NCB-RES4", "0:15:1");
		uidStructDefaultMap.put("LID", "0:16:8");

		// Default length of LID is 8
		nLIDLength = 8;
	}

	/**
	 * Opens a download session in three steps, each a request built with strSIID and the next
	 * count. First an RS request carries the connection's MSCS name, type and admin and waits for
	 * a CC reply. Then a PS request waits for CC again. Then the same PS request is sent once
	 * more, and downloadNext reads its results. On any failure other than SMException, the session
	 * is closed with DownloadEnd before the exception is rethrown.
	 */
	public void download(ConnectSM objConnectSM, String type, Application app)
            throws Exception {
		
		// Sent as an empty, zero-length field after the admin name.
		String strMSCSAdminGroup = "";
		String strMSCSName = objConnectSM.GetMSCSName();
		String strMSCSType = objConnectSM.GetMSCSType();
		String strMSCSAdmin = objConnectSM.GetMSCSAdmin();

		StringBuffer strReqGenHeader = null;

		// Prepare FZA for Request Services
		strReqGenHeader = new StringBuffer("D");
		strReqGenHeader.append(this.strSIID);
		// The 6-character sequence number identifies this request; count moves on so that the next
		// request in the session gets a new number.
		strReqGenHeader.append(SMConstants.ConvertToIntString(this.count, 6));
		this.count++;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01");
		strReqGenHeader.append("SAILPOIN");
		strReqGenHeader.append("T");
		strReqGenHeader.append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("RS001");
		// Prepare the body FET for RS Service
		StringBuffer strReqRSHeader = new StringBuffer();
		// A blank or missing charset sends "0000" in the first body field. Any other value sends
		// "UTF8", whatever charset it actually names.
		if (objConnectSM.getCharset()==null || "".equals(objConnectSM.getCharset().trim())) {
			strReqRSHeader.append("0000");
		}
		else {
			strReqRSHeader.append("UTF8");
		}
		strReqRSHeader.append("0000");
		// Each variable field is preceded by its length, produced by ConvertToHexString with width
		// 3. The parsers below read such prefixes back with Integer.valueOf(..., 16).
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSName
				.length(), 3));
		strReqRSHeader.append(strMSCSName);
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSType
				.length(), 3));
		strReqRSHeader.append(strMSCSType);
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSAdmin
				.length(), 3));
		strReqRSHeader.append(strMSCSAdmin);
		strReqRSHeader.append(SMConstants.ConvertToHexString(
				strMSCSAdminGroup.length(), 3));
		strReqRSHeader.append(strMSCSAdminGroup);
		strReqRSHeader.append("001"); // How many fields
		// 1st field length
		strReqRSHeader.append("1"); // 1st field value
										// encryption
		strReqRSHeader.append("004"); // 2nd field length
		strReqRSHeader.append("0000000000"); // 2nd field value
												// expiration date YYYYMMDD
		
		boolean disableOnePhaseAggregation = objConnectSM.disableOnePhaseAggregation;
		// This extra field is added only while one-phase aggregation is enabled. The reply to this
		// request is then passed to checkNewAgent.
		if (!disableOnePhaseAggregation) {
		    strReqRSHeader.append("007PE2V:02"); 
	    }

		// The body length counts 4 extra characters for the length field itself, so a 60-character
		// body is announced as 64 at width 4.
		strReqGenHeader.append(SMConstants
				.ConvertToHexString(4 + strReqRSHeader.length(), 4));
		strReqGenHeader.append(strReqRSHeader);

		// Framing used by every request in this class: "a ", the header length in 8-wide form,
		// then the header itself.
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader
				.length(), 8)
				+ strReqGenHeader;

		objConnectSM.Send(strReq);
		try {
			String strResponse = objConnectSM.Receive();
			// Reply codes are "T", the encryption type and two letters. contains() finds the code
			// anywhere in the reply, while the header checks in downloadNext compare offsets 29 to
			// 33, which fits only a one-character encryption type.
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
			// Replies before the CC code are discarded. The loop has no bound, so it blocks until
			// the CC reply arrives or Receive throws.
			while (!strResponse.contains(strTemp)) {
				strResponse = objConnectSM.Receive();
			}
			
			//PE2V:02 check in the response
			if (!objConnectSM.disableOnePhaseAggregation) {
				// The RS reply is examined by checkNewAgent only when one-phase aggregation is
				// enabled, matching the extra field appended to the request.
				SMConstants.checkNewAgent(strResponse, objConnectSM);
			}
			// send the Get Report Start; Send the Header to service
			// FZA
			strReqGenHeader = new StringBuffer("D");
			strReqGenHeader.append(this.strSIID);
			strReqGenHeader
					.append(SMConstants.ConvertToIntString(count, 6));
			this.count++;
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T");
			strReqGenHeader.append(objConnectSM.GetEncryptionType());
		    String strGroupAttr = "";

			// groups is used only for account downloads whose account schema defines a groups
			// attribute. The && stops the schema lookup for other types.
			if(type.equalsIgnoreCase("account") && app.getSchema("account").getAttributeDefinition("groups") !=  null) {
				strGroupAttr = "groups";
			}
			strReqGenHeader.append("PS");
			strReqGenHeader.append("120000000000001");
			// Trailing digit: account gives 5 when groups exists and one-phase aggregation is
			// disabled, otherwise 4; group gives 3; any other type appends nothing.
			if (type.equalsIgnoreCase("account")) {
				if ("groups".equals(strGroupAttr) && objConnectSM.disableOnePhaseAggregation) {
					strReqGenHeader.append("5");
				} else {
					strReqGenHeader.append("4");
				}
			} else if (type.equalsIgnoreCase("group")) {
				strReqGenHeader.append("3");
			}
			strReq = "a "
					+ SMConstants.ConvertToHexString(strReqGenHeader
							.length(), 8) + strReqGenHeader;

			objConnectSM.Send(strReq);
			
			// Waits for the CC that acknowledges the first PS request before repeating it.
			strResponse = objConnectSM.Receive();
			strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
			while (!strResponse.contains(strTemp)) {
				strResponse = objConnectSM.Receive();
			}
			
			// send the Get Report Start; Send the Header to service
			// FZA
			strReqGenHeader = new StringBuffer("D");
			strReqGenHeader.append(this.strSIID);
			strReqGenHeader
					.append(SMConstants.ConvertToIntString(this.count, 6));
			this.count++;
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T");
			strReqGenHeader.append(objConnectSM.GetEncryptionType());
			strReqGenHeader.append("PS");
			strReqGenHeader.append("120000000000001");

			if (type.equalsIgnoreCase("account")) {
				if ("groups".equals(strGroupAttr) && objConnectSM.disableOnePhaseAggregation) {
					strReqGenHeader.append("5");
				} else {
					strReqGenHeader.append("4");
				}
			} else if (type.equalsIgnoreCase("group")) {
				strReqGenHeader.append("3");
			}
			strReq = "a "
					+ SMConstants.ConvertToHexString(strReqGenHeader
							.length(), 8) + strReqGenHeader;

			// No reply is awaited for the second PS request; downloadNext reads the packets that
			// follow it.
			objConnectSM.Send(strReq);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("Exception while download:" + e.getMessage(), e);
			}
			// An SMException propagates without an end request. Every other failure first closes
			// the session, which also sets complete to 1.
			if (!(e instanceof SMException)) {
				DownloadEnd(objConnectSM);
			}			
			throw e;
		}
	}

	/**
	 * Returns the next batch of decoded records. While complete is 0, it receives packets,
	 * confirms each group of packets with CC, and decodes every entity into listKeywords or the
	 * connection state. It returns as soon as a batch holds any record; an empty batch leads to
	 * one more receive that may end the session. When the PF code arrives, it sends DownloadEnd,
	 * decodes the packets already collected and falls through to the final flush. objType (group,
	 * account or accountgroup) selects which record codes are decoded.
	 */
	public List<Map<String, Object>> downloadNext(ConnectSM objConnectSM, Schema schema, String objType, Application app)
			throws Exception {
		
		boolean endDownloadSent = false;		
		long ThreadId = Thread.currentThread().getId();
        // Both buffers are reused, so the list returned by the previous call is emptied here.
        listKeywords.clear();
        groupConnections.clear();
		
		try {			
			StringBuffer strGroupRecMsg = new StringBuffer();
			List<String> packetList = new ArrayList<String>();
			String strMsg;
			boolean sendConfirmation = true;
			
			// Only an exact "UTF-8" charset switches decoding. Any other value, including "UTF8"
			// or "utf-8", decodes as ISO-8859-1.
			String encoding = "ISO-8859-1";
			if (objConnectSM.getCharset()!=null && "UTF-8".equals(objConnectSM.getCharset())) {
				encoding = "UTF-8";				
			}
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + ThreadId + " Encoding: " + encoding);
			}
			
			Schema accountSchema = app.getSchema("account");
			Schema groupSchema = app.getSchema("group");
			String strGroupAttr = "";
			// Connection records are decoded only when the account schema defines groups. The same
			// value routes each user's group list into parseConnectionAttributes.
			if(accountSchema.getAttributeDefinition("groups") !=  null) {
				strGroupAttr = "groups";
			}
			
			List<String> attNames = new ArrayList<String>();

			int counter = 0;
			// Code of the final packet: "T", the encryption type and PF, compared against header
			// offsets 29 to 33.
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "PF";
			String keepAlive = "KEEPALIVE_MESSAGE";
			
			// After DownloadEnd has gone out, nothing more is received, and the call only flushes
			// pending connections below.
			if (this.complete == 0) {
				// First message of this call; the outer loop tests its header once keep-alives are
				// skipped.
				strMsg = objConnectSM.Receive();
				int packCount = 1;				
				
				// Keep-alive messages are shorter than 33 characters and would make the substring
				// calls throw, so they are skipped first.
				while (strMsg.equalsIgnoreCase(keepAlive)){
					strMsg = objConnectSM.Receive();
				}
				// Runs until a message with the PF code is seen at header offsets 29 to 33. Each
				// pass gathers one group of packets, confirms it and decodes it.
				while (!strMsg.substring(29, 33).equalsIgnoreCase(strTemp)) {
					while (strMsg.equalsIgnoreCase(keepAlive)){
						strMsg = objConnectSM.Receive();
					}
					
					String header = strMsg.substring(0, 33);					
					if (log.isDebugEnabled()) {
						log.debug("header " + header);
					}
					if(!strMsg.substring(29, 33).equalsIgnoreCase(strTemp)) {
						// Packets with code AH are received but never stored or decoded.
						if(!strMsg.substring(31, 33).equalsIgnoreCase("AH")) { 
							packetList.add(strMsg);
						}
					}

//single messages that are bigger than the maximum read buffer span over multiple packets
//this loop collects all the messages in packet list now.					
					while (!header.substring(29, 30).equals("T")) {
						// Each pass reads the next packet of the group. The loop ends once a
						// header has "T" at position 29, which marks the last packet of the group.
						strMsg = objConnectSM.Receive();
						
						while (strMsg.equalsIgnoreCase(keepAlive)){
							strMsg = objConnectSM.Receive();
						}
						
						header = strMsg.substring(0, 33);
						if (log.isTraceEnabled()) {
							log.trace("ThreadId: " + ThreadId + " header " + header);
						}
						
						// A PF packet inside a group means the download has finished. That packet
						// is not stored, the end request is sent at once, and the packets
						// collected so far are still decoded below.
						if(!header.substring(29, 33).equalsIgnoreCase(strTemp)) {
							if(!header.substring(31, 33).equalsIgnoreCase("AH")) {
								packetList.add(strMsg);
							}
							// Re-tests the loop with this packet's header, so a "T" at position 29
							// ends the group after the packet is stored.
							continue;
						} else {
							sendConfirmation = false;
						}
						
						//Sending Download End msg for IdIQ if the END Download Msg is received with Msg array
						if(sendConfirmation == false) {
							if(log.isDebugEnabled()){
								log.debug("ThreadId: " + ThreadId + " sending download end");
							}
							// DownloadEnd sets complete to 1 before the collected packets are
							// decoded, so their connection records take the merge path in
							// parseResponseConnections.
							DownloadEnd(objConnectSM);
							endDownloadSent = true;
							break;
						}
					}
					
					// CC is sent only when the group ended normally; after PF, the end request has
					// already gone out instead.
					if(sendConfirmation != false) {
						log.debug("ThreadId: " + ThreadId + " Sending download confirmation");
						confirmDownload(objConnectSM);
					}
					
					// Packets are decoded only after the confirmation has been sent.
					for (String strSinglePkt : packetList) {
						StringBuffer responseBuffer = new StringBuffer(strSinglePkt);
						if (log.isTraceEnabled()) {
							log.trace("ThreadId: " + ThreadId + " strSinglePkt " + strSinglePkt);
						}
						
						// Delete FUE, PLE, UNL
						responseBuffer.delete(0, 33);
						// The record code at offsets 31 to 33 of this packet's own header decides
						// how every entity in the packet is decoded.
						header = strSinglePkt.substring(0, 33); 
						
						responseBuffer.delete(0, 3); // Delete the number of
														// message
						while (responseBuffer.length() > 0) {
							// Each entity starts with a 4-digit hex length that covers its
							// 25-character prefix and its payload. For example, 0x0040 means the
							// payload is the next 39 bytes after the prefix.
							int entityLen = Integer.valueOf(responseBuffer.substring(0, 4), 16);
							// Delete Length + Type of the entity
							responseBuffer.delete(0, 25);
							// The payload is cut by byte count in the chosen encoding, so the text
							// is turned into bytes first. The remaining bytes are decoded again to
							// form the buffer for the next entity.
							byte[] origArray = responseBuffer.toString().getBytes(encoding);
							byte[] tmpArray =SMConstants.copyOfRange(origArray, 0,entityLen-25); 
							String userString = new String(tmpArray, encoding);
							responseBuffer.delete(0, entityLen - 25);
							String newStr = new String(SMConstants.copyOfRange(origArray,entityLen-25, origArray.length), encoding);
							responseBuffer = new StringBuffer(newStr);
							// AB goes to the group parser, AA to the user parser, and AC to
							// connections, the last only when groups exists. Any other code, or a
							// code not wanted for objType, stops decoding the rest of this packet.
							if (header.substring(31, 33).equalsIgnoreCase("AB")&& (objType.equalsIgnoreCase("group") || objType.equalsIgnoreCase("accountgroup"))) {
								parseResponseGroup(tmpArray, groupSchema, app, encoding);
							} else if (header.substring(31, 33).equalsIgnoreCase("AA")&& (objType.equalsIgnoreCase("account") || objType.equalsIgnoreCase("accountgroup"))) {
								parseResponseUser(tmpArray, accountSchema, app, encoding, strGroupAttr);
							} else if(header.substring(31, 33).equalsIgnoreCase("AC")&& (objType.equalsIgnoreCase("account") || objType.equalsIgnoreCase("accountgroup")) && "groups".equals(strGroupAttr)) {
								parseResponseConnections(tmpArray, encoding);
							} else {
								break;
							}
						}
						
					}
					
					// After PF, decoding ends here, and the final flush below builds the last
					// batch.
					if(sendConfirmation == false) {
						break;
					}
					
					//empty packet list for next set of packets
					packetList.clear();
					
					if (log.isTraceEnabled()) {
						log.trace("ThreadId: " + ThreadId + " listKeywords.size:"
								+ this.listKeywords.size());
					}

					// A non-empty batch is returned at once, with each user's collected groups
					// appended as a map holding USER_ID and groups. The user still being
					// accumulated stays pending for the next call.
					if (this.listKeywords.size() > 0 || this.groupConnections.size() > 0) {
						if (this.groupConnections.size() > 0) {
							Set<String> keySet = this.groupConnections.keySet();
							Iterator<String> it = keySet.iterator();
							while (it.hasNext()) {
								String userId = it.next();
								List<String> connList = (List<String>) this.groupConnections
										.get(userId);
								
								Map<String, Object> userConnMap = new HashMap<String, Object>();
								userConnMap.put("USER_ID", userId);
								userConnMap.put("groups", connList);
								this.listKeywords.add(userConnMap);
							}
						}
						return this.listKeywords;
					} else {						
						// Nothing was decoded, so the next message is read. A bare 33-character PF
						// header ends the download; anything else becomes strMsg for the next pass
						// of the outer loop.
						strMsg = objConnectSM.Receive();

						while (strMsg.equalsIgnoreCase(keepAlive)){
							strMsg = objConnectSM.Receive();
						}
						if (strMsg.contains(strTemp) && strMsg.length() == 33 ) {
							if(log.isDebugEnabled()){
								log.debug("ThreadId: " + ThreadId + " sending download end");
							}
							if (!endDownloadSent) {
								DownloadEnd(objConnectSM);
								endDownloadSent = true;
							}
							break;
						}
					}
				}
			}
			// The pending user is flushed only here, at the end of the download, so that user's
			// groups are reported once in full.
			if (this.lastProcessedUserId != null) {
				this.groupConnections.put(this.lastProcessedUserId, this.lastUserGroupList);
				this.lastProcessedUserId = null;
				this.lastUserGroupList = null;
			}
			// Same conversion as above: one USER_ID/groups map per user, appended after the
			// decoded records.
			if (this.groupConnections.size() > 0) {
				Set<String> keySet = this.groupConnections.keySet();
				Iterator<String> it = keySet.iterator();
				while (it.hasNext()) {
					String userId = it.next();	
					List<String> connList = (List<String>) this.groupConnections
							.get(userId);
				    
					Map<String, Object> userConnMap = new HashMap<String, Object>();
					userConnMap.put("USER_ID", userId);
					userConnMap.put("groups", connList);
					this.listKeywords.add(userConnMap);
				}
			}
			
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + ThreadId + " listKeywords.size:"
						+ this.listKeywords.size());
			}
			return this.listKeywords;
		} catch (NumberFormatException e) {			
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId + " NumberFormatException in download:"
						+ e.getMessage(), e);
			}
			if (!endDownloadSent) {
				DownloadEnd(objConnectSM);
			}			
			throw e;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId + " Exception in download:"
						+ e.getMessage(), e);
			}
			
			// For failures other than SMException, the end request is sent; if it was already
			// sent, complete is set so that later calls stop receiving.
			if (!(e instanceof SMException)) {
				if (!endDownloadSent) {
					DownloadEnd(objConnectSM);
				} else {
					this.complete = 1;
				}
			}			
			throw e;
		}
	}

	/**
	 * Starts a resource access download. It sends an RS request like download's, but with "F" as
	 * the first header character. After the CC reply, it sends one IJ request describing the
	 * resource from objectList. RES.NAME and RES.TYPE become fixed fields and are removed from
	 * objectList, so the caller's map is changed. Every other entry with a non-empty value becomes
	 * an add-info keyword. downloadNextResourceAndAce reads the results.
	 */
	public void downloadResourceAndAce(ConnectSM objConnectSM, String type, Application app, Map<String, String> objectList)
            throws Exception {
		
		String strMSCSName = objConnectSM.GetMSCSName();
		String strMSCSType = objConnectSM.GetMSCSType();
		String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
		String strMSCSAdminGroup = "";

		StringBuffer strReqGenHeader = null;

		// Prepare FZA for Request Services
		strReqGenHeader = new StringBuffer("F");
		strReqGenHeader.append(this.strSIID);
		strReqGenHeader
				.append(SMConstants.ConvertToIntString(this.count, 6));
		this.count++;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01");
		strReqGenHeader.append("SAILPOIN");
		strReqGenHeader.append("T");
		strReqGenHeader.append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("RS001");
		// Prepare the body FET for RS Service
		StringBuffer strReqRSHeader = new StringBuffer();
		if (objConnectSM.getCharset()==null || "".equals(objConnectSM.getCharset().trim())) {
			strReqRSHeader.append("0000");
		}
		else {
			strReqRSHeader.append("UTF8");
		}
		strReqRSHeader.append("0000");
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSName
				.length(), 3));
		strReqRSHeader.append(strMSCSName);
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSType
				.length(), 3));
		strReqRSHeader.append(strMSCSType);
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSAdmin
				.length(), 3));
		strReqRSHeader.append(strMSCSAdmin);
		strReqRSHeader.append(SMConstants.ConvertToHexString(
				strMSCSAdminGroup.length(), 3));
		strReqRSHeader.append(strMSCSAdminGroup);
		strReqRSHeader.append("001"); // How many fields
		// 1st field length
		strReqRSHeader.append("1"); // 1st field value
										// encryption
		strReqRSHeader.append("004"); // 2nd field length
		strReqRSHeader.append("0000000000"); // 2nd field value
												// expiration date YYYYMMDD
		
		boolean disableOnePhaseAggregation = objConnectSM.disableOnePhaseAggregation;
		if(!disableOnePhaseAggregation) {
		    strReqRSHeader.append("007PE2V:02");
		}

		strReqGenHeader.append(SMConstants
				.ConvertToHexString(4 + strReqRSHeader.length(), 4));
		strReqGenHeader.append(strReqRSHeader);

		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader
				.length(), 8)
				+ strReqGenHeader;

		objConnectSM.Send(strReq);
		try {
			String strResponse = objConnectSM.Receive();
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
			while (!strResponse.contains(strTemp)) {
				strResponse = objConnectSM.Receive();
			}
			// send the Get Report Start; Send the Header to service
			// FZA
			strReqGenHeader = new StringBuffer("F");
			strReqGenHeader.append(this.strSIID);
			strReqGenHeader
					.append(SMConstants.ConvertToIntString(count, 6));
			this.count++;
			strReqGenHeader.append("OG");
			strReqGenHeader.append("S");
			strReqGenHeader.append("01");
			strReqGenHeader.append("SAILPOIN");
			strReqGenHeader.append("T");
			strReqGenHeader.append(objConnectSM.GetEncryptionType());
			// IJ with one message, whose body is built in strMsgGen below.
			strReqGenHeader.append("IJ");
			strReqGenHeader.append("001");
			int noOfKwdsInAddInfo = 0;
			StringBuffer strMsgGen = new StringBuffer();
			StringBuffer addInfoString = new StringBuffer();
			strMsgGen.append("0000");		//DB_FLAG
			strMsgGen.append("0000");		//BT
			StringBuffer tempMsg = new StringBuffer();
			String ZEROES = "000";
			// Name and type are uppercased and written with a 3-digit hex length.
			String kwdValue = objectList.get("RES.NAME");
			if (kwdValue != null) {
				kwdValue = kwdValue.toUpperCase();
			}
			String hexLength = Integer.toHexString(kwdValue.length());
			// Left-pads the hex length to the width of ZEROES: length 5 gives "5", then "00" + "5"
			// = "005". A value needing more digits than the width is written in full.
			hexLength = hexLength.length()<ZEROES.length()?ZEROES.substring(hexLength.length())+hexLength:hexLength;
			tempMsg.append(hexLength.toUpperCase());
			tempMsg.append(kwdValue);
			objectList.remove("RES.NAME");
			kwdValue = objectList.get("RES.TYPE");	
			if (kwdValue != null) {
				kwdValue = kwdValue.toUpperCase();
			}
			hexLength = Integer.toHexString(kwdValue.length());
			hexLength = hexLength.length()<ZEROES.length()?ZEROES.substring(hexLength.length())+hexLength:hexLength;
			tempMsg.append(hexLength.toUpperCase());
			tempMsg.append(kwdValue);
			strMsgGen.append(tempMsg);
			objectList.remove("RES.TYPE");
			strMsgGen.append("000");	//IM
			
			Set s = objectList.entrySet();
			Iterator i = s.iterator();
			
			while (i.hasNext())
			{
				// Each remaining entry becomes "1A", a 2-digit hex key length, the uppercased key,
				// a 4-digit hex value length and the uppercased value. For example, key owner with
				// value sys1 gives "1A05OWNER0004SYS1".
				tempMsg.setLength(0);
				tempMsg.append("1A");
				Map.Entry entry = (Map.Entry) i.next();
				String kwdName = ((String)entry.getKey()).toUpperCase();
				kwdValue = (String)entry.getValue();
				// Null values are skipped entirely. Empty values are built but neither counted nor
				// added, because of the check below.
				if (kwdValue == null) continue;
				kwdValue = kwdValue.toUpperCase();
				ZEROES = "00";
				hexLength = Integer.toHexString(kwdName.length());
				hexLength = hexLength.length()<ZEROES.length()?ZEROES.substring(hexLength.length())+hexLength:hexLength;
				tempMsg.append(hexLength.toUpperCase());
				tempMsg.append(kwdName);
				ZEROES = "0000";
				hexLength = Integer.toHexString(kwdValue.length());
				hexLength = hexLength.length()<ZEROES.length()?ZEROES.substring(hexLength.length())+hexLength:hexLength;
				tempMsg.append(hexLength.toUpperCase());
				tempMsg.append(kwdValue);
				if (kwdValue != null && !kwdValue.isEmpty()) {
					addInfoString.append(tempMsg);
					noOfKwdsInAddInfo++;
				}
			}
			// The keyword count is written as 3 hex digits even when it is zero, followed by the
			// keywords only when there are any.
			ZEROES = "000";
			hexLength = Integer.toHexString(noOfKwdsInAddInfo);
			hexLength = hexLength.length()<ZEROES.length()?ZEROES.substring(hexLength.length())+hexLength:hexLength;
			strMsgGen.append(hexLength.toUpperCase());
			if (noOfKwdsInAddInfo>0) {
				strMsgGen.append(addInfoString);
			}

			ZEROES = "0000"; //hexMsgLength
			// As in the RS body, the 4-digit length includes its own 4 characters.
			hexLength = Integer.toHexString(strMsgGen.length()+4);
			hexLength = hexLength.length()<ZEROES.length()?ZEROES.substring(hexLength.length())+hexLength:hexLength;
			strReqGenHeader.append(hexLength.toUpperCase());
			strReqGenHeader.append(strMsgGen);
			
			strReq = "a "
					+ SMConstants.ConvertToHexString(strReqGenHeader
							.length(), 8) + strReqGenHeader;

			objConnectSM.Send(strReq);
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + Thread.currentThread().getId() + " Exception while download:"
						+ e.getMessage(), e);
			}
			// Same rule as in download: only failures other than SMException close the session
			// before the rethrow.
			if (!(e instanceof SMException)) {
				DownloadEnd(objConnectSM);
			}			
			throw e;
		}
		
	
	}
	
	/**
	 * Receives the whole access listing of the resource in one call. It collects every IG message
	 * whose response tag reports an entry and stops at the IG or ID end code. It then sends
	 * DownloadEnd and logs any error text in the final message. Finally it parses each kept
	 * message with parseResponseAce into a map from target key to TargetAccess list. The returned
	 * list holds one map per message that yielded at least one entry.
	 */
	public List<Map<String, Object>> downloadNextResourceAndAce(
		ConnectSM objConnectSM, String objType, Application app)
            throws Exception {
		
		        boolean endDownloadSent = false;		
		        Long ThreadId = Thread.currentThread().getId();
                listKeywords.clear();
		
		try {			
			List<String> packetList = new ArrayList<String>();
			String strMsg;
			
			// The characterSet attribute decides the encoding. Blank gives ISO-8859-1, a UTF-8
			// connection charset gives UTF-8, and otherwise the attribute value itself is used as
			// the encoding name.
			String encoding = (String) app.getAttributeValue("characterSet");
			if(encoding == null || "".equals(encoding.trim())) {
				encoding = "ISO-8859-1";
			} else if(objConnectSM.getCharset() != null && "UTF-8".equals(objConnectSM.getCharset())) {
				encoding = "UTF-8";
			}
			
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + ThreadId + " Encoding: " + encoding);
			}
			
			List<Map<String, Object>> resourceList = new ArrayList<Map<String, Object>>();

			// End codes: IG or ID after "T" and the encryption type; either one stops receiving.
			String strEndAce = "T" + objConnectSM.GetEncryptionType() + "IG";
			String strEndRes = "T" + objConnectSM.GetEncryptionType() + "ID";
			String keepAlive = "KEEPALIVE_MESSAGE";
			
			strMsg = "";
			boolean receiveNextMsg = true;
			
			do
			{
			  strMsg = objConnectSM.Receive();
			  
			  while (strMsg.equalsIgnoreCase(keepAlive))
			  {
				strMsg = objConnectSM.Receive();
			  }	
				
			  String header = strMsg.substring(0, 33);
			   
				if (log.isTraceEnabled()) {
					log.trace("ThreadId: " + ThreadId + " header " + header);
				}
			   
			  // Only IG messages are considered, and only those whose response tag is "1" are
			  // kept. The final IG message is checked the same way and may also be kept.
			  if(strMsg.substring(31, 33).equalsIgnoreCase("IG")) {	
			    if (isAceExist(new StringBuffer(strMsg),encoding))
			    {
			      packetList.add(strMsg);
			    }
			  }
			   
			  if (strMsg.substring(29, 33).equalsIgnoreCase(strEndAce) || (strMsg.substring(29, 33).equalsIgnoreCase(strEndRes)))
			  {
			    receiveNextMsg = false;
			  }
			}
			while (receiveNextMsg);
			// Sending Download End msg for IdIQ if the END Download Msg is received with Msg array
			if(!endDownloadSent){
				// The end request goes out as soon as receiving stops, before the kept messages
				// are parsed.
				log.debug("ThreadId: " + ThreadId + " Sending download End");
				DownloadEnd(objConnectSM);
				endDownloadSent = true;
			}
	
			//Print any error messages present in the end ACE message
			
			if (strMsg.length() > 50 && ( (strMsg.charAt(48) != 'A') || (strMsg.charAt(50) != 'A') || (strMsg.charAt(49) != '0'))) {
				// Error text is read only when the end message is longer than 50 characters and
				// characters 48 to 50 differ from "A", "0", "A". The text is three segments
				// starting at byte 51, each with a 3-digit hex length, joined and logged.
				String returnMsg = "";
				int nCurIndex = 51;
				byte[] msgBytes = strMsg.getBytes(encoding);
				int nPreMsgLen = Integer.valueOf(new String(msgBytes, nCurIndex, 3), 16);
				nCurIndex += 3;
				returnMsg += new String(msgBytes, nCurIndex, nPreMsgLen, encoding);
				nCurIndex += nPreMsgLen;
				int nActualMsgLen = Integer.valueOf(new String(msgBytes, nCurIndex, 3), 16);
				nCurIndex += 3;
				returnMsg += new String(msgBytes, nCurIndex, nActualMsgLen, encoding);
				nCurIndex += nActualMsgLen;
				int nPostMsgLen = Integer.valueOf(new String(msgBytes, nCurIndex, 3), 16);
				nCurIndex += 3;
				returnMsg += new String(msgBytes, nCurIndex, nPostMsgLen, encoding);
				if(!returnMsg.isEmpty()) {
					log.error(returnMsg);
				}
			}
			
			//Fetch and Sort the Keywords list for Target Accesses
			HashMap<String, String> targetPermKwds  = (HashMap<String, String>) app.getAttributeValue("splTargetPermissionsInterestingKwds");
			List<String> keywordList = new ArrayList<String>();
			Iterator it = null;
			if (targetPermKwds != null) {
				it = targetPermKwds.entrySet().iterator();
			}
		    while (it != null && it.hasNext()) {
		        Map.Entry entry = (Map.Entry) it.next();		        
		        String keywordName = (String) entry.getKey();
		        keywordList.add(keywordName);
		    }
			// Keys of splTargetPermissionsInterestingKwds are sorted, so permission strings list
			// their keywords in the same alphabetical order for every entry, independent of
			// HashMap order.
			Collections.sort(keywordList);
			
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + ThreadId + " Sorted Permissions keyword list: " + keywordList);
			}			
			
			//Fetch the custom delimiters
			
			String strfieldDelimiter = (String) app.getAttributeValue("fieldDelimiter");
			// The field delimiter joins the parts of the target key and the keyword pairs; the
			// list delimiter joins the sub-values of 1B keywords. Blank settings fall back to #
			// and ;.
			if (strfieldDelimiter == null || strfieldDelimiter.isEmpty() ) {
					strfieldDelimiter = "#";
			}
			
			String strlistDelimiter = (String) app.getAttributeValue("listDelimiter");
			if (strlistDelimiter == null || strlistDelimiter.isEmpty() ) {
					strlistDelimiter = ";";
			}
			
			// Each kept message is parsed separately, so entries from different messages never end
			// up in the same map.
			for(String strSinglePkt : packetList) {
				StringBuffer responseBuffer = new StringBuffer(strSinglePkt);
				Map<String, Object> resourceMap = null;
				if (log.isTraceEnabled()) {
					log.trace("ThreadId: " + ThreadId + " One message read from stored messages(strSinglePkt): " + strSinglePkt);
				}
				resourceMap = parseResponseAce(responseBuffer,encoding, app, keywordList, strfieldDelimiter, strlistDelimiter);
				if (resourceMap != null) {
					resourceList.add(resourceMap);
					if (log.isTraceEnabled()) {
						log.trace("ThreadId: " + ThreadId + " Resource Added: " + resourceMap);
					}			
				}					
			}
			
			
			packetList.clear();
			
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + ThreadId + " resourceList.size:"
						+ resourceList.size());
			}
			return resourceList;
		} catch (NumberFormatException e) {			
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId + " NumberFormatException in download:"
						+ e.getMessage(), e);
			}
			if (!endDownloadSent) {
				DownloadEnd(objConnectSM);
			}			
			throw e;
		} catch (Exception e) {
			if (log.isErrorEnabled()) {
				log.error("ThreadId: " + ThreadId + " Exception in download:"
						+ e.getMessage(), e);
			}
			
			if (!(e instanceof SMException)) {
				if (!endDownloadSent) {
					DownloadEnd(objConnectSM);
				} else {
					this.complete = 1;
				}
			}			
			throw e;
		}
	}	
	
	
	/**
	 * Sends the session end request, an "L" header with code FF and a fixed text, then sets
	 * complete to 1 without awaiting any reply. It is called from the error paths and from both
	 * download readers when the data ends.
	 */
	public void DownloadEnd(ConnectSM objConnectSM) throws IOException {
		StringBuffer strReqGenHeader = new StringBuffer("D");
		strReqGenHeader.append(this.strSIID);
		strReqGenHeader.append(SMConstants.ConvertToIntString(this.count, 6));
		this.count++;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01");
		strReqGenHeader.append("SAILPOIN");
		strReqGenHeader.append("L").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("FF");
		strReqGenHeader.append("(destroy eps service)");
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
		if (log.isDebugEnabled()) {
			log.debug("ThreadId: " + Thread.currentThread().getId() + " Sending end download");
		}		
		objConnectSM.Send(strReq);
		this.complete = 1;
	}
	
	/**
	 * Drains replies until one has "T" at position 29, then sends a PF request with the next
	 * count. It then waits for a reply carrying the PF code at offsets 29 to 33. Any exception,
	 * including one from Send, is logged and not rethrown.
	 */
	public void DownloadEndAgent(ConnectSM objConnectSM) throws IOException {
		String strResponse = "";
		try {
			// Run this loop until you get download end response
			strResponse = objConnectSM.Receive();
			
			// Only position 29 of each reply is tested; earlier replies are read and discarded.
			while(!strResponse.substring(29, 30).equalsIgnoreCase("T")) {
				strResponse = objConnectSM.Receive();
			}
			
			String strTemp = "T" + objConnectSM.GetEncryptionType() + "PF";
			
			StringBuffer strReqGenHeader1 = new StringBuffer("D");
			strReqGenHeader1.append(this.strSIID);
			strReqGenHeader1.append(SMConstants.ConvertToIntString(this.count, 6));
			this.count++;
			strReqGenHeader1.append("OG");
			strReqGenHeader1.append("S");
			strReqGenHeader1.append("01");
			strReqGenHeader1.append("SAILPOIN");
			strReqGenHeader1.append("T").append(objConnectSM.GetEncryptionType());
			strReqGenHeader1.append("PF");
			String strReq1 = "a "
					+ SMConstants.ConvertToHexString(strReqGenHeader1
							.length(), 8) + strReqGenHeader1;

			objConnectSM.Send(strReq1);
			
			strResponse = objConnectSM.Receive();
			while(!strResponse.substring(29, 33).equalsIgnoreCase(strTemp)) {
				strResponse = objConnectSM.Receive();
			}
		} catch (Exception e) {
			log.error("ThreadId: " + Thread.currentThread().getId() + " Error in DownloadEndAgent:" + e);
		}
	}

	/**
	 * Decodes one group entity into a map added to listKeywords. The group id, parent OE and
	 * parent name each carry a 3-digit hex length, followed by a 3-digit hex count of add-info
	 * keywords. For each keyword, 2 characters are skipped, the name is read with a 2-digit hex
	 * length and the value with a 4-digit hex length. All offsets count bytes of the encoded
	 * payload.
	 */
	private void parseResponseGroup(byte[] strMsg, Schema schema, Application app, String encoding) throws UnsupportedEncodingException {
		
		int nTempLen = 0;
		int nCurIndex = 0;
		Map<String, Object> mapKeywords = new HashMap<String, Object>();
		
		//GROUP ID
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		// groupId is kept for the privileged-access records added after the map.
		String groupId = new String(strMsg, nCurIndex, nTempLen, encoding);
		mapKeywords.put("GROUP_ID", groupId);
		nCurIndex += nTempLen;
		
		// GROUP Parent OE		
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		mapKeywords.put("GROUP_OE_PR", new String(strMsg, nCurIndex, nTempLen,
				encoding));
		nCurIndex += nTempLen;
		
		//GROUP Parent Name
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		mapKeywords.put("GROUP_PR", new String(strMsg, nCurIndex, nTempLen,
				encoding));
		nCurIndex += nTempLen;					
		
		// Add Info Keywords/Attributes
		int nAddInfoCount = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		char delimit=1;
		char delimitForCol=2;
		// Character 2 inside multi-valued values is rewritten to this separator, and character 1
		// then splits the values. The default separator is # here, while users default to |.
		String smMultiColumnSeperator = (String) app.getAttributeValue("multiColumnSeperator");
		if(smMultiColumnSeperator == null) {
			smMultiColumnSeperator = "#";
		}
		for (int i = 0; i < nAddInfoCount; i++) { 
			// Skip TA and PD
			nCurIndex += 2;
			// Get Length of Keyword
			nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 2), 16); 
			nCurIndex += 2;
			
			// Get keyword 
			String strKeyword = new String(strMsg, nCurIndex, nTempLen,	encoding); 
			nCurIndex += nTempLen;
			// Get I8 = Length of value
			nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 4), 16); 
			nCurIndex += 4;
			
			// Get value
			String strValue = new String(strMsg, nCurIndex, nTempLen, encoding); 
			nCurIndex += nTempLen; 
				// With separator #, the value A, char 2, B, char 1, C becomes the list [A#B, C].
				// StringTokenizer drops empty pieces, so consecutive or trailing character 1
				// yields no empty entries.
				if(schema.isMultiValued(strKeyword)) {
					if (strValue.length() > 0) {
						String newVal = "";
						for(int k=0;k<strValue.length();k++) {
							char ch = strValue.charAt(k);
							if (ch==delimitForCol) {
								newVal += smMultiColumnSeperator;
							} else {
								newVal += ch;
							}
						}
						strValue = newVal;
					}
					StringTokenizer st = new StringTokenizer(strValue, String.valueOf(delimit));
					List<String> tmpList = new ArrayList<String>();
					while (st.hasMoreTokens()) {
						tmpList.add(st.nextToken());
					}
					mapKeywords.put(strKeyword, tmpList); 
				} else {
					// Single-valued attributes are stored as the decoded string.
					mapKeywords.put(strKeyword, strValue); 	
				}
		}			
		listKeywords.add(mapKeywords);
		
		// With managePrivilegedAccess set, each group also yields three extra records holding only
		// GROUP_ID, such as SPECIAL.G1, OPERATIONS.G1 and AUDITOR.G1 for group G1. These match the
		// names parseConnectionAttributes builds for users.
		boolean isManagePrivilegedAccess = app.getBooleanAttributeValue("managePrivilegedAccess");
		if (isManagePrivilegedAccess) {
			addDummyEntitlement(groupId, "SPECIAL");
			addDummyEntitlement(groupId, "OPERATIONS");
			addDummyEntitlement(groupId, "AUDITOR");			
		}

	}
	
	/**
	 * Adds a record whose GROUP_ID is the permission, a dot and the group id, with no other
	 * attributes.
	 */
	private void addDummyEntitlement(String groupId, String permission) {
		Map<String, Object> mapKeywords = new HashMap<String, Object>();
		mapKeywords.put("GROUP_ID", permission+"."+groupId);
		listKeywords.add(mapKeywords);
	}
	
	/**
	 * Decodes one connection entity: the group name first, then the user id, each with a 3-digit
	 * hex length. While the download runs, consecutive records for the same user extend
	 * lastUserGroupList without duplicates, and a new user pushes the previous one into
	 * groupConnections. Once complete is 1, the pending user is flushed and each record is merged
	 * straight into groupConnections. For example, records (G1,U1), (G2,U1), (G1,U2) leave U1 with
	 * [G1, G2] in groupConnections and U2 pending with [G1].
	 */
	private void parseResponseConnections(byte[] strMsg, String encoding) throws UnsupportedEncodingException {
		int nTempLen = 0;
		int nCurIndex = 0;
		nTempLen = Integer.valueOf(new String(strMsg,nCurIndex,3),16);
		nCurIndex += 3;
		String strGroup = new String(strMsg,nCurIndex,nTempLen, encoding);
		nCurIndex += nTempLen;
		nTempLen = Integer.valueOf(new String(strMsg,nCurIndex,3),16);
		nCurIndex += 3;
		String userId = new String(strMsg,nCurIndex,nTempLen, encoding);
		if (this.complete == 0)
		{
			// Same user as the previous record, so the group is added only once.
			if (this.lastProcessedUserId != null && this.lastProcessedUserId.equals(userId)) {				
				if (!this.lastUserGroupList.contains(strGroup)) {
					this.lastUserGroupList.add(strGroup);
				}
			} else {
				// New user: the previous user's list is stored with put, which replaces any list
				// already held for that id in this batch.
				if (this.lastProcessedUserId != null) {
					this.groupConnections.put(this.lastProcessedUserId, this.lastUserGroupList);
				}
				this.lastUserGroupList = new ArrayList<String>();
				this.lastProcessedUserId = userId;
				this.lastUserGroupList.add(strGroup);
			}			
		}
		else
		{
			if(this.lastProcessedUserId != null)
			{
			this.groupConnections.put(this.lastProcessedUserId,this.lastUserGroupList);
			this.lastProcessedUserId = null;
			this.lastUserGroupList = null;
			} 
			
			// Merge path: duplicates are dropped, and a user not yet present gets a one-element
			// list.
			if(this.groupConnections.containsKey(userId)) {
				List<String> tmpList = (List<String>)this.groupConnections.get(userId);
				if (!tmpList.contains(strGroup)) {
					tmpList.add(strGroup);
					this.groupConnections.put(userId, tmpList);
				}
			} else {
				List<String> tmpList = new ArrayList<String>();
				tmpList.add(strGroup);
				this.groupConnections.put(userId, tmpList);
			}
		}
		
	}
	

	/**
	 * Decodes one user entity into a map added to listKeywords. Eight fixed fields come in a set
	 * order, each with a 3-digit hex length, followed by add-info keywords laid out as in
	 * parseResponseGroup. Fixed fields go under fixed keys and are removed from attNames. An
	 * add-info keyword is kept only while it is still in attNames, except RU_SUSPENDED and
	 * RU_LOCKED, which are always kept as strings. A kept keyword is removed from attNames, so a
	 * later duplicate in the same entity is dropped.
	 */
	private void parseResponseUser(byte[] strMsg, Schema schema, Application app, String encoding, String strGroupAttr) throws UnsupportedEncodingException {
		List<String> attNames = schema.getAttributeInternalOrNames();
		int nTempLen = 0;
		int nCurIndex = 0;		
		Map<String, Object> mapKeywords = new HashMap<String, Object>();
		
		// USER ID
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		mapKeywords.put("USER_ID", new String(strMsg, nCurIndex, nTempLen,
				encoding));
		attNames.remove("USER_ID");
		nCurIndex += nTempLen;
		// USER Parent OE
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		mapKeywords.put("USER_OE_PR", new String(strMsg, nCurIndex, nTempLen,
				encoding));
		attNames.remove("USER_OE_PR");
		nCurIndex += nTempLen;
		//USER Connect Group
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		mapKeywords.put("UG_DEF", new String(strMsg, nCurIndex, nTempLen,
				encoding));
		attNames.remove("UG_DEF");
		nCurIndex += nTempLen;
		// USER Password
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		mapKeywords.put("password", new String(strMsg, nCurIndex, nTempLen,
				encoding));
		attNames.remove("password");
		nCurIndex += nTempLen;
		// USER Password lifetime
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		mapKeywords.put("PWD_LIFE", new String(strMsg, nCurIndex, nTempLen,
				encoding));
		attNames.remove("PWD_LIFE");
		nCurIndex += nTempLen;
		// USER Status
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		mapKeywords.put("User_STA", new String(strMsg, nCurIndex, nTempLen,
				encoding));
		attNames.remove("User_STA");
		nCurIndex += nTempLen;
		// USER Admin
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		// The raw admin value is replaced by its label from UserAdminMap when one exists;
		// otherwise it is kept as is.
		Map<String, String> UserAdminMap = (Map<String, String>) app.getAttributeValue("UserAdminMap");
		String UserAdminVal = new String(strMsg, nCurIndex, nTempLen, encoding);
		String UserAdminLabel = UserAdminVal;
		if(UserAdminMap != null && UserAdminMap.get(UserAdminVal) != null) {
			UserAdminLabel = UserAdminMap.get(UserAdminVal);
		}
		mapKeywords.put("USER_ADMIN", new String(UserAdminLabel));
		attNames.remove("USER_ADMIN");
		nCurIndex += nTempLen;
		//DEF UG ACT
		nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		mapKeywords.put("DEF_UG_ACT", new String(strMsg, nCurIndex, nTempLen,
				encoding));
		attNames.remove("DEF_UG_ACT");
		nCurIndex += nTempLen;
		
		
		// Add Info Keywords/Attributes
		int nAddInfoCount = Integer.valueOf(new String(strMsg, nCurIndex, 3), 16);
		nCurIndex += 3;
		char delimit=1;
		char delimitForCol=2;
		String smMultiColumnSeperator = (String) app.getAttributeValue("multiColumnSeperator");
		if(smMultiColumnSeperator == null) {
			smMultiColumnSeperator = "|";
		}
		for (int i = 0; i < nAddInfoCount; i++) {
			// TA & PD
			nCurIndex += 2;
			// Length of Keyword
			nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 2), 16);
			nCurIndex += 2;
			// Get keyword
			String strKeyword = new String(strMsg, nCurIndex, nTempLen,
					encoding); 
			nCurIndex += nTempLen;  
			//Length of value
			nTempLen = Integer.valueOf(new String(strMsg, nCurIndex, 4), 16); nCurIndex += 4;
			// The 4-digit hex length just read allows values of up to 65535 bytes.
			String strValue = new String(strMsg, nCurIndex, nTempLen, encoding); 
			nCurIndex += nTempLen; 
			// USER_ADMIN was already read from the fixed part
			if ( strKeyword.equals("USER_ADMIN")) {
			  continue;
			}

			if(strKeyword.equalsIgnoreCase("RU_SUSPENDED") || strKeyword.equalsIgnoreCase("RU_LOCKED")){
				mapKeywords.put(strKeyword, strValue);
			}			
			 else if (attNames.contains(strKeyword)) {
				// Multi-valued attributes get the same character 2 and character 1 handling as
				// group values, but the default separator here is |.
				if(schema.isMultiValued(strKeyword)) {
					if (strValue.length() > 0) {
						String newVal = "";
						for(int k=0;k<strValue.length();k++) {
							char ch = strValue.charAt(k);
							if (ch==delimitForCol) {
								newVal += smMultiColumnSeperator;
							} else {
								newVal += ch;
							}
						}
						strValue = newVal;
					}
					StringTokenizer st = new StringTokenizer(strValue,	String.valueOf(delimit));
					List<String> tmpList = new ArrayList<String>();
					while (st.hasMoreTokens()) {
						tmpList.add(st.nextToken());
					}
					mapKeywords.put(strKeyword, tmpList); 				
				} else {			
					mapKeywords.put(strKeyword, strValue); 
				}
				attNames.remove(strKeyword);
				if (attNames.size() > 0) {}
			}
		}
		if(!"groups".equals(strGroupAttr) && !"".equals(strGroupAttr)) {
			List<String> tmpList = (List<String>) mapKeywords.get(strGroupAttr);
			if (tmpList != null) {
			  tmpList.add((String) mapKeywords.get("UG_DEF"));
			  mapKeywords.put(strGroupAttr, tmpList);
			}
		}
		
		// When Util.isEmpty reports the group list as non-empty, its values are replaced by the
		// names that parseConnectionAttributes derives; otherwise the list stays as decoded.
		List groupList = (List) mapKeywords.get(strGroupAttr);
		if(!Util.isEmpty(groupList)) {			
			boolean isManagePrivilegedAccess = app.getBooleanAttributeValue("managePrivilegedAccess");
			groupList = parseConnectionAttributes(groupList, smMultiColumnSeperator, isManagePrivilegedAccess);
			mapKeywords.put(strGroupAttr, groupList);
		}
		
		listKeywords.add(mapKeywords);
	}
	
	/**
	 * Turns each value made of a group, the separator and permission letters into names. The group
	 * name is always added, and with isManagePrivilegedAccess one permission.group name is added
	 * per letter. With separator |, SYS1|S|A gives SYS1, SPECIAL.SYS1 and AUDITOR.SYS1, or only
	 * SYS1 without privileged access. Values without the separator are kept whole. Offsets step
	 * one past each match, so a one-character separator is assumed.
	 */
	private List<String> parseConnectionAttributes(List<String> tmpList, String smMultiColumnSeparator, boolean isManagePrivilegedAccess) {
		
			char groupDelimit = 2;
			char permissionDelimit = 1; 
			String delimit = smMultiColumnSeparator;
			List<String> dummyList = new ArrayList<String>();
			int prevIndex = 0;
			int index = 0;
			String groupName = "";
			String permissionName = "";
			for(String tmpStr: tmpList) {
				index = tmpStr.indexOf(delimit);
				if(index != -1) {
					groupName = tmpStr.substring(0, index);
					
					dummyList.add(groupName);					
					if (!isManagePrivilegedAccess) {
						continue;
					}
					prevIndex = index;
					index = tmpStr.indexOf(delimit, prevIndex+1);
					while(index > 0) {
						permissionName = tmpStr.substring(prevIndex+1, index);
						permissionName = getFullPermissionName(permissionName);
						dummyList.add(permissionName+"."+groupName);
						prevIndex = index;
						index = tmpStr.indexOf(delimit, prevIndex+1);
					}
					
					// The text after the last separator is taken as the final letter. An unknown
					// letter maps to an empty name and yields a dot followed by the group name.
					permissionName = tmpStr.substring(prevIndex+1);
					permissionName = getFullPermissionName(permissionName);
					dummyList.add(permissionName+"."+groupName);
				}
				else {
					dummyList.add(tmpStr);
				}
			}
			return dummyList;
			}
	
	/**
	 * Maps S, A and O to SPECIAL, AUDITOR and OPERATIONS. Any other input, including lowercase
	 * letters, logs a warning and returns an empty string.
	 */
	private String getFullPermissionName(String permissionName) {
		String fullPermissionName = "";
		switch (permissionName) {
		case "S":
			fullPermissionName = "SPECIAL";
			break;
		case "A":
			fullPermissionName = "AUDITOR";
			break;
		case "O":
			fullPermissionName = "OPERATIONS";
			break;
		default:
			log.warn("Ignoring invalid permission name");
			break;
		}
		
		return fullPermissionName;
	}
	
	private void parseResponseResource(byte[] strMsg,String encoding, Application app) throws UnsupportedEncodingException {
		int nTempLen = 0;
		int nCurIndex = 0;

		nTempLen = Integer.valueOf(new String(strMsg,nCurIndex,3),16);
		nCurIndex += 3;
		String strGroup = new String(strMsg,nCurIndex,nTempLen, encoding);
		nCurIndex += nTempLen;
		nTempLen = Integer.valueOf(new String(strMsg,nCurIndex,3),16);
		nCurIndex += 3;
		String userId = new String(strMsg,nCurIndex,nTempLen, encoding);


		if(this.groupConnections.containsKey(userId)) {
			List<String> tmpList = (List<String>) this.groupConnections.get(userId);
			tmpList.add(strGroup);
			this.groupConnections.put(userId, tmpList);
		} else {
			List<String> tmpList = new ArrayList<String>();
			tmpList.add(strGroup);
			this.groupConnections.put(userId, tmpList);
		}
	}

	/**
	 * Reports whether the first message of an IG packet carries response tag "1". It skips the
	 * 33-character header, then 7 characters for the 3-digit message count and the 4-digit message
	 * length, then the 11-character RTL and three length-prefixed fields, mirroring
	 * parseResponseAce. It then reads one character. An unsupported encoding is logged and returns
	 * false, while malformed lengths throw NumberFormatException to the caller.
	 */
	private boolean isAceExist(StringBuffer responseBuffer,String encoding) throws UnsupportedEncodingException
	{
	  int nTempLen = 0;
	  int noOfMsgs = 0;
	  int nCurIndex = 0;
	  boolean exist = false;
	  
		try {
		  byte[] tmpArray = responseBuffer.toString().getBytes(encoding);
		  if (log.isTraceEnabled()) {
			  log.trace("ThreadId: " + Thread.currentThread().getId() + " strMsg " + responseBuffer);
		  }		  
		  nCurIndex += 33;
		  //Get the numer of Messages
		  noOfMsgs = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		  nCurIndex += 7;
		  //Skip the RTL
		  nCurIndex += 11;
		  //Skip first 3 Messages
		  int skipMsg = 3;
		  while (skipMsg > 0)
		  {
		    //Get the length of the Message
		    nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		    nCurIndex += 3;
		    //Skip the Message
		    nCurIndex += nTempLen;
		    skipMsg--;
		  }
		  String strExists = "";  
		  // Decodes that one byte with the platform default charset and compares it with "1".
		  strExists = new String(tmpArray,nCurIndex,1).toString();
		  
		  if (strExists.equals("1")) exist = true;
		  else exist = false;	
		} catch (UnsupportedEncodingException ue) {
			log.error("Error while checking if ACE Exists: " + ue.getCause()  + ue);
		}
		
		return exist;
	}
		
	/**
	 * Walks all messages of one IG packet and builds a map from target key to the TargetAccess
	 * entries for that key. For each message, it reads the length, skips the RTL, three fields and
	 * the response tag, reads the resource name and type, skips the resource attribute, and reads
	 * the ACE type. Types other than 1, 2 and 5 skip the whole message. Kept entries also read the
	 * user, the group, GSU (skipped), IAT and the add-info pairs.
	 */
	private Map<String, Object> parseResponseAce(StringBuffer responseBuffer,String encoding, Application app, List<String> keywordList, String strfieldDelimiter, String strlistDelimiter) throws UnsupportedEncodingException {
		
	    int nTempLen = 0;
	    int noOfMsgs = 0;
	    int nCurIndex = 0;
	    int skipMsg = 0;
	    int noOfAddInfoPairs = 0;
	    int nMsgIndex = 0;
	    Map<String, Object> resourceMap = new HashMap<String, Object>();
	    boolean addTarget = false;
	    
	        // All offsets below are byte offsets into the encoded message.
	        byte[] tmpArray = responseBuffer.toString().getBytes(encoding);
			if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + Thread.currentThread().getId() + " strMsg " + responseBuffer);
			}	        		    
	        nCurIndex += 33;
	        //Get the numer of Messages
	        noOfMsgs = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		    nCurIndex += 3;
	         while (noOfMsgs > 0)
	         {
	        	// nMsgIndex counts bytes read in this message up to the ACE type value, so
	        	// skipping rssMsgLen minus nMsgIndex lands on the next message. For example, with
	        	// rssMsgLen 0x80 = 128 and 60 bytes read, the cursor moves 68 bytes further.
	        	nMsgIndex = 0;
	        	//Get the length of the Message
	          	int rssMsgLen = Integer.valueOf(new String(tmpArray,nCurIndex,4),16);
 		          nCurIndex += 4;
	          	nMsgIndex += 4;
	          	//Skip the RTL
	          	nCurIndex += 11;
	          	nMsgIndex += 11;
	          	skipMsg = 3;
	          	while (skipMsg > 0)
	          	{
	                //Get the length of the Message
	                nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
	            	nCurIndex += 3;
	            	nMsgIndex += 3;
	                //Skip the Message
	            	nCurIndex += nTempLen;
	            	nMsgIndex += nTempLen;
	            	skipMsg--;
	          	}
		        //Skipping Response Tag
		        nCurIndex++;
		        nMsgIndex++;
	          	//Read the Resource Name
		        nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		        nCurIndex += 3;
		        nMsgIndex += 3;
		        String strResource = new String(tmpArray, nCurIndex, nTempLen, encoding);
		          nCurIndex += nTempLen;
		          nMsgIndex += nTempLen;
		          //Read the Resource Type
		          nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		          nCurIndex += 3;
		          nMsgIndex += 3;
		          String strResourceType = new String(tmpArray, nCurIndex, nTempLen, encoding);
		          nCurIndex += nTempLen;
		          nMsgIndex += nTempLen;
		          //Read the Resource Attribute
		          nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		          nCurIndex += 3;
		          nMsgIndex += 3;
		          //The attribute is not used. Skip it.
		          nCurIndex += nTempLen;	
		          nMsgIndex += nTempLen;
		        //Read the ACE Type
		          String strAceUserName = null;
	              String strAceGrpName = null;
		          nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		          nCurIndex += 3;
		          nMsgIndex += 3;	          
		          String strAceType = new String(tmpArray,nCurIndex,nTempLen, encoding);	          	          
		          // Only types 1, 2 and 5 are kept; type 5 is later resolved to a user or group
		          // through getMaskPermissionDetail.
		          if (!strAceType.equals("1") && !strAceType.equals("2") && !strAceType.equals("5" ) )
		          {
		        	if (log.isInfoEnabled()) {
		        		log.info("ThreadId: " + Thread.currentThread().getId() + " Ignoring the msg as the ACE Type is not User, Group or Mask for Resource " + strResource + strfieldDelimiter + strResourceType);
		        	}	        	
				        nCurIndex += rssMsgLen-nMsgIndex;
				        noOfMsgs = noOfMsgs - 1;
				        continue;
		          }
		          else
		          {
		          // Skip the ACE Type value
		          nCurIndex += nTempLen;		          
		          //Read the Ace User Name
		          nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		          nCurIndex += 3;
		          strAceUserName = new String(tmpArray,nCurIndex,nTempLen, encoding);
		          nCurIndex += nTempLen;
		          //Read the Ace Group Name
		          nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		          nCurIndex += 3;
		          strAceGrpName = new String(tmpArray,nCurIndex,nTempLen, encoding);
		          nCurIndex += nTempLen;
	              //GSU=
		          nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		          nCurIndex += 3;
	              //Skip the data
		          nCurIndex += nTempLen;
	              //IAT=
	              nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
		          nCurIndex += 3;
		          String strAceAttr = new String(tmpArray, nCurIndex, nTempLen, encoding);
		          nCurIndex += nTempLen;
	              //ANT
	              noOfAddInfoPairs = Integer.valueOf(new String(tmpArray,nCurIndex,3),16);
 		          nCurIndex += 3;
	              String permissionStr = "";
	              HashMap<String, String> addInfoKwds = new HashMap<String, String>();
	              
	              //Add Info Key Value pairs. 
	              while (noOfAddInfoPairs > 0)
	              {
	                String strAddInfoKwdVal = "";
	                //Skip TA 
	                String strTypeOfKwd = new String(tmpArray,nCurIndex,2, encoding);
	                nCurIndex += 2;
	                //Length of Keyword
	                nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,2),16);
	                nCurIndex += 2;
	                //Get keyword
	                String strAddInfoKwdName = new String(tmpArray,nCurIndex,nTempLen, encoding); 
		            nCurIndex += nTempLen;
		            //Length of value
		            nTempLen = Integer.valueOf(new String(tmpArray,nCurIndex,4),16); nCurIndex += 4;
		            strAddInfoKwdVal = new String(tmpArray, nCurIndex, nTempLen, encoding); 
		            nCurIndex += nTempLen; 
		            // 1B values hold sub-values separated by character 1, which are rejoined with
		            // the list delimiter. split with limit -1 keeps empty pieces: A, char 1, B,
		            // char 1 gives [A, B, ""], joined as A;B;; and trimmed to A;B;.
		            if (strAddInfoKwdVal != null && (strTypeOfKwd.equalsIgnoreCase("1B") && !strAddInfoKwdVal.isEmpty())) {
		            	char charDelim = 1;	            	
		            	String[] arrayAddInfoVal = strAddInfoKwdVal.split(String.valueOf(charDelim), -1);
		            	int noOfSubFields = arrayAddInfoVal.length;
		            	int index = 0;
		            	strAddInfoKwdVal = "";
		            	while (noOfSubFields > 0) {
		            		String strAddInfoKwdValue = arrayAddInfoVal[index];
		            		noOfSubFields = noOfSubFields - 1;	
		            		index++;
		            		strAddInfoKwdValue = strAddInfoKwdValue + strlistDelimiter;
		            		strAddInfoKwdVal = strAddInfoKwdVal + strAddInfoKwdValue;
		            	}
		            	// Dropping the delimiter's length removes the delimiter appended after the last
		            	// sub-value.
		            	strAddInfoKwdVal = strAddInfoKwdVal.substring(0,strAddInfoKwdVal.length()-strlistDelimiter.length());
		            }
		            // Empty values are not stored, so they never reach the permission string.
		            if (strAddInfoKwdVal != null && !strAddInfoKwdVal.isEmpty()) {
		            	addInfoKwds.put(strAddInfoKwdName, strAddInfoKwdVal);
		            }
	                noOfAddInfoPairs = noOfAddInfoPairs - 1;
	              }	              
	          	  //Sort and prepare permission string
	              int index = 0;
	              int noOfKwds = keywordList.size();
	              // Builds name=value pairs, in the sorted order of keywordList, for keywords
	              // present in this entry. For example, keywords [ACCESS, WHEN] with only
	              // ACCESS=READ give ACCESS=READ#, which is trimmed below to ACCESS=READ.
	              while(noOfKwds > 0) {
	            	  String keywordValue = "";
	            	  String keywordName = keywordList.get(index);
	            	  keywordValue = addInfoKwds.get(keywordName);
	            	  if (Util.isNotNullOrEmpty(keywordValue)) {
	            		  permissionStr = permissionStr + keywordName;
	            		  permissionStr = permissionStr + "=";
	            		  permissionStr = permissionStr + keywordValue;
	            		  permissionStr = permissionStr + strfieldDelimiter;
	            	  }
	            	  
	            	  index++;
	            	  noOfKwds--;
	              }
	              
	              //Prepare TARGET KEY	              
	              if (!permissionStr.isEmpty()) {
	            	  permissionStr = permissionStr.substring(0,permissionStr.length()-strfieldDelimiter.length());
	              }
	              // Target key: resource, type, IAT value, the user or group name and the original
	              // ACE type, joined by the field delimiter, for example
	              // PAY.LIB#DATASET#X#USR01#1.
	              String strTargetKey = new String();
	              strTargetKey = strResource;
	              strTargetKey = strTargetKey + strfieldDelimiter;
	              strTargetKey = strTargetKey + strResourceType;
	              strTargetKey = strTargetKey + strfieldDelimiter;
	              strTargetKey = strTargetKey + strAceAttr;
	              strTargetKey = strTargetKey + strfieldDelimiter;	              
                  String strAcePermissionType = strAceType;

				  // For a mask entry, the UID add-info value decides whether the entry is a user
				  // (1) or a group (2) and supplies the name, while the key still ends with 5.
				  if (Integer.valueOf(strAceType) == 5) {
					String strUID = addInfoKwds.get("UID");
					Map<String, String> permissionDetailMap = new HashMap<String, String>(); 
					permissionDetailMap = getMaskPermissionDetail(strUID, app);
					strAcePermissionType = permissionDetailMap.get("aceType");
					if (strAcePermissionType.equals("1")) {
						strAceUserName = permissionDetailMap.get("strTargetKey");
					} else {
						strAceGrpName = permissionDetailMap.get("strTargetKey");
					}
				  }

				  // Resolved type 2 takes the group name; any other type takes the user name.
				  strTargetKey = strTargetKey+((Integer.valueOf(strAcePermissionType)==2)?strAceGrpName:strAceUserName);				  
				  strTargetKey = strTargetKey + strfieldDelimiter;
				  strTargetKey = strTargetKey + strAceType;				  

				  // The entry's name prefers a non-empty user name over the group name, while
				  // isUser follows the resolved type and is true unless that type is 2.
				  TargetAccess resPermissionsObj = new TargetAccess((strAceUserName!=null && !strAceUserName.isEmpty())?strAceUserName:strAceGrpName, permissionStr, Integer.valueOf(strAcePermissionType)!=2);

	              List<TargetAccess> userPermissionsList = new ArrayList<TargetAccess>();


	              // Entries with the same target key share one list, so repeated messages for that
	              // key accumulate.
	              if (!resourceMap.containsKey(strTargetKey)) {
		              
	            	  userPermissionsList.add(resPermissionsObj);
		              resourceMap.put(strTargetKey, userPermissionsList);
		              
		              addTarget = true;
	              }else{
					  userPermissionsList = (List<TargetAccess>) resourceMap.get(strTargetKey);
					  userPermissionsList.add(resPermissionsObj);
					  resourceMap.put(strTargetKey,userPermissionsList);
					  addTarget = true;
				  }

		          noOfMsgs = noOfMsgs - 1;	          		          
		          }
		        }
		  
		   // addTarget is set for every kept entry, so null means that the ACE type check skipped
		   // every message.
		   if (addTarget) {
			   return resourceMap;   
		   } else {
			   return null;
		   }	   
	}

	/**
	 * Resolves a mask UID to a user or a group. It takes the layout from UIDSTRUC, or the default
	 * map, and the length from LID-LENGTH. It cuts each field from a fresh copy of the UID at its
	 * offset and length, and stops at the first non-empty LID. It returns aceType 1 with the
	 * trimmed LID, or aceType 2 with the whole trimmed UID.
	 */
	private Map<String, String> getMaskPermissionDetail(String strUID, Application app) {

		Map<String, String> UIDStructDefinedMap = new LinkedHashMap<String, String>();
		Map<String, String> resultMap = new LinkedHashMap<String, String>();
		String strLIDLength = null;
		Long ThreadId = Thread.currentThread().getId();

		UIDStructDefinedMap = (Map<String, String>) app.getAttributeValue("UIDSTRUC");
		strLIDLength = (String) app.getAttributeValue("LID-LENGTH");
		// A non-numeric LID-LENGTH throws NumberFormatException here.
		if (strLIDLength != null && !strLIDLength.isEmpty()) {
				nLIDLength = Integer.valueOf(strLIDLength);
		}

		if (UIDStructDefinedMap == null) {
			UIDStructDefinedMap = uidStructDefaultMap;
		}
		String strUIDFieldValue = null;
		String strParsedUIDFieldValue = null;

		boolean isLIDPresent = false;
		if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + ThreadId + " Parsing UID : " + strUID);
		}
		Iterator<String> itr = UIDStructDefinedMap.keySet().iterator();
		while (itr.hasNext()) {
			strParsedUIDFieldValue = null;
			// A fresh copy on each pass, so each field's offset counts from the start of the UID.
			StringBuffer strBufUID = new StringBuffer(strUID);

			String strUIDFieldName = itr.next();

			strUIDFieldValue = UIDStructDefinedMap.get(strUIDFieldName);

			// Layout value a:b:c, where b is the UID offset and c the field length; a is only
			// logged. A UID no longer than b leaves the field null.
			String[] nParsedFields = strUIDFieldValue.split(":");
			int nFieldOffset = Integer.valueOf(nParsedFields[0]);
			int nUIDOffset = Integer.valueOf(nParsedFields[1]);
			int nFieldLength = Integer.valueOf(nParsedFields[2]);

			// Example with LID 0:16:8: a 20-character UID drops 16 characters and keeps the
			// remaining 4 as LID, while a 30-character UID keeps characters 16 to 23.
			if (strBufUID.length() > nUIDOffset) {
					strBufUID.delete(0, nUIDOffset);

				if (strBufUID.length() > nFieldLength) {
					strParsedUIDFieldValue = strBufUID.substring(0, nFieldLength);
				} else {
					strParsedUIDFieldValue = strBufUID.toString();
				}
					
			}

			if (log.isTraceEnabled()) {
				log.trace("ThreadId: " + ThreadId + " Parsing: " + strUID + " for Field Name: " + strUIDFieldName + " Field Offset: " + nFieldOffset + " UID Offset: " + nUIDOffset + " Field Length: " + nFieldLength + "Parsed field value: " + strParsedUIDFieldValue);
			}
			// Breaking after LID is found
			// Other UID's are currently not considered
			if (strUIDFieldName.equals("LID") && Util.isNotNullOrEmpty(strParsedUIDFieldValue)) {
				isLIDPresent = true;
				break;
			}

		}

		boolean isUserPermission = false;
		// Checked in this order with nLIDLength 8: ABCDEFGH is a user, ABC followed by a space is
		// a user, ABC* or ABC- is a group, and ABC is a group. A 10-character LID from a longer
		// custom field is a user with a warning.
		if (isLIDPresent) {
			if (log.isDebugEnabled()) {
				log.debug("ThreadId: " + ThreadId + " LID read after parsing UID: " + strParsedUIDFieldValue);
			}
			// Decide from the LID length and its last character
			if (strParsedUIDFieldValue.length() == nLIDLength) {
				if (log.isDebugEnabled()) {
					log.debug("ThreadId: " + ThreadId + " LID length defined equals to the length of LID received, hence the permission will be mapped to user: " + strParsedUIDFieldValue);
				}
				isUserPermission = true;
			} else if (Character.isWhitespace(strParsedUIDFieldValue.charAt(strParsedUIDFieldValue.length()-1))) {
				if (log.isDebugEnabled()) {
					log.debug("ThreadId: " + ThreadId + " LID has a white space at the end hence the permission will be mapped to user: " + strParsedUIDFieldValue);
				}
				isUserPermission = true;
			} else if (strParsedUIDFieldValue.charAt(strParsedUIDFieldValue.length()-1) == '*' || (strParsedUIDFieldValue.charAt(strParsedUIDFieldValue.length()-1) == '-')) {
				if (log.isDebugEnabled()) {
					log.debug("ThreadId: " + ThreadId + " LID has a * or - at the end hence the permission will be mapped to group: " + strUID.trim());
				}
				isUserPermission = false;
			} else if (strParsedUIDFieldValue.length() < nLIDLength) {
				if (log.isDebugEnabled()) {
						log.debug("ThreadId: " + ThreadId + " LID length received is less than LID length defined, hence the permission will be mapped to group: " + strUID.trim());
					}
				isUserPermission = false;
			} else if (strParsedUIDFieldValue.length() > nLIDLength) {
				// This case arises only when the layout's LID field is longer than nLIDLength.
				log.warn("ThreadId: " + ThreadId + " LID length received is greater " + "than LID length defined. We will try to map the permission on user: " + strParsedUIDFieldValue);
				isUserPermission = true;
			} 
		} else {
			// Without an LID, the whole UID names a group.
			if (log.isDebugEnabled()) {
				log.debug("ThreadId: " + ThreadId + " Since LID is not present the permission is a group permission and will be mapped to group : " + strUID.trim());
			}
			isUserPermission = false;
		}

		if (isUserPermission) {
			resultMap.put("aceType", "1");
			resultMap.put("strTargetKey", strParsedUIDFieldValue.trim());
		} else {
			resultMap.put("aceType", "2");
			resultMap.put("strTargetKey", strUID.trim());
		}

			return resultMap;
	}
	
	/**
	 * Acknowledges a received group of packets with a CC request using the session identifier and
	 * the next count. downloadNext calls it before decoding each group that did not end with PF.
	 */
	private void confirmDownload(ConnectSM objConnectSM) throws IOException {
		StringBuffer strReqGenHeader1 = new StringBuffer("D");
		strReqGenHeader1.append(this.strSIID);
		strReqGenHeader1.append(SMConstants.ConvertToIntString(count, 6));
		this.count++;
		strReqGenHeader1.append("OG");
		strReqGenHeader1.append("S");
		strReqGenHeader1.append("01");
		strReqGenHeader1.append("SAILPOIN");
		strReqGenHeader1.append("T").append(objConnectSM.GetEncryptionType());
		strReqGenHeader1.append("CC");
		String strReq1 = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader1
						.length(), 8) + strReqGenHeader1;

		objConnectSM.Send(strReq1);
	}
		  
	/**
	 * Runs a separate short session with a new identifier and a local counter running from 1 to 4,
	 * with eight spaces in the field where download writes its own constant. It sends an RS
	 * request, which always includes the one-phase field, and waits for CC. It then sends two
	 * identical PS requests, waiting for CC after the first and for PF after the second, and
	 * finally sends an end request without text. No field of this instance is changed.
	 */
	public void setScope(ConnectSM objConnectSM) throws Exception {

		String strMSCSAdminGroup = "";
		String strMSCSName = objConnectSM.GetMSCSName();
		String strMSCSType = objConnectSM.GetMSCSType();
		String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
		String strNewSIID = SMConstants.GenerateSIID();

		StringBuffer strReqGenHeader = null;

		// Prepare FZA for Request Services
		strReqGenHeader = new StringBuffer("D");
		strReqGenHeader.append(strNewSIID);
		int num = 1;
		strReqGenHeader.append(SMConstants.ConvertToIntString(num, 6));
		num++;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01");
		strReqGenHeader.append("        ");
		strReqGenHeader.append("T");
		strReqGenHeader.append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("RS001");
		// Prepare the body FET for RS Service
		StringBuffer strReqRSHeader = new StringBuffer();
		// No charset choice here: both leading body fields are "0000" whatever the connection
		// charset is.
		strReqRSHeader.append("0000").append("0000");
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSName
				.length(), 3));
		strReqRSHeader.append(strMSCSName);
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSType
				.length(), 3));
		strReqRSHeader.append(strMSCSType);
		strReqRSHeader.append(SMConstants.ConvertToHexString(strMSCSAdmin
				.length(), 3));
		strReqRSHeader.append(strMSCSAdmin);
		strReqRSHeader.append(SMConstants.ConvertToHexString(
				strMSCSAdminGroup.length(), 3));
		strReqRSHeader.append(strMSCSAdminGroup);
		strReqRSHeader.append("001"); // How many fields
		// 1st field length
		strReqRSHeader.append("1"); // 1st field value
										// encryption
		strReqRSHeader.append("004"); // 2nd field length
		strReqRSHeader.append("0000000000"); // 2nd field value
												// expiration date YYYYMMDD
		strReqRSHeader.append("007PE2V:02");
		strReqGenHeader.append(SMConstants
				.ConvertToHexString(4 + strReqRSHeader.length(), 4));
		strReqGenHeader.append(strReqRSHeader);

		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader
				.length(), 8)
				+ strReqGenHeader;

		objConnectSM.Send(strReq);
		String strResponse = objConnectSM.Receive();
		String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
		while (!strResponse.contains(strTemp)) {
			strResponse = objConnectSM.Receive();
		}

		// send the Get Report Start; Send the Header to service FZA
		strReqGenHeader = new StringBuffer("D");
		strReqGenHeader.append(strNewSIID);
		strReqGenHeader.append(SMConstants.ConvertToIntString(num, 6));
		num++;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01");
		strReqGenHeader.append("        ");
		strReqGenHeader.append("T");
		strReqGenHeader.append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("PS");
		// This PS request carries a different fixed parameter string from download's.
		strReqGenHeader.append("3200000000000011");
		strReq = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)
				+ strReqGenHeader;

		objConnectSM.Send(strReq);

		strResponse = objConnectSM.Receive();
		strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
		while (!strResponse.contains(strTemp)) {
			strResponse = objConnectSM.Receive();
		}

		// send the Get Report Start; Send the Header to service FZA
		strReqGenHeader = new StringBuffer("D");
		strReqGenHeader.append(strNewSIID);
		strReqGenHeader.append(SMConstants.ConvertToIntString(num, 6));
		num++;
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01");
		strReqGenHeader.append("        ");
		strReqGenHeader.append("T");
		strReqGenHeader.append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("PS");
		strReqGenHeader.append("3200000000000011");
		strReq = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)
				+ strReqGenHeader;

		objConnectSM.Send(strReq);
		String strPF = "T" + objConnectSM.GetEncryptionType() + "PF";
		String keepAlive = "KEEPALIVE_MESSAGE";
		strResponse = objConnectSM.Receive();
		// Keep-alives are skipped, and any other reply without PF is read past until PF arrives.
		while (!strResponse.contains(strPF)) {
			while (strResponse.equalsIgnoreCase(keepAlive)){
				strResponse = objConnectSM.Receive();
			}
			if (!strResponse.contains(strPF)) {
				strResponse = objConnectSM.Receive();
			}
		}

		strReqGenHeader = new StringBuffer("D");
		strReqGenHeader.append(strNewSIID);
		strReqGenHeader.append(SMConstants.ConvertToIntString(num, 6));
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01");
		strReqGenHeader.append("        ");
		strReqGenHeader.append("L").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("FF");
		strReq = "a "
				+ SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)
				+ strReqGenHeader;

		objConnectSM.Send(strReq);
	}
	
	
	
	/**
	 * Lists the group names a user is connected to, in a separate session whose local identifier
	 * and counter shadow the fields. It sends an RS request without the charset choice and waits
	 * for CC, then sends an IC001 request for an empty group and userId. It reads replies until a
	 * header has a non-space character at position 29, then sends an end request. Replies are
	 * parsed by characters rather than bytes.
	 */
	public List<String> getConnections(ConnectSM objConnectSM, String userId)
    throws Exception {

		String strMSCSAdminGroup = "";
		int count = 1;
		List<String> list = new ArrayList<String>();
		Long ThreadId = Thread.currentThread().getId();
		
		String strMSCSName = objConnectSM.GetMSCSName();
		String strMSCSType = objConnectSM.GetMSCSType();
		String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
		String strReqGenHeader = "F";
		String strSIID = SMConstants.GenerateSIID();
		strReqGenHeader += strSIID;
		strReqGenHeader += SMConstants.ConvertToIntString(count,6);			
		count++;
		strReqGenHeader += "OG";	
		strReqGenHeader += "S";
		strReqGenHeader += "01";
		strReqGenHeader += "        ";
		strReqGenHeader += "T" + objConnectSM.GetEncryptionType();	
		strReqGenHeader += "RS001";
		String strReqRSHeader = "00000000";
		strReqRSHeader += SMConstants.ConvertToHexString(strMSCSName.length(),3);
		strReqRSHeader += strMSCSName;
		strReqRSHeader += SMConstants.ConvertToHexString(strMSCSType.length(),3);
		strReqRSHeader += strMSCSType;
		strReqRSHeader += SMConstants.ConvertToHexString(strMSCSAdmin.length(),3);
		strReqRSHeader += strMSCSAdmin;
		strReqRSHeader += SMConstants.ConvertToHexString(strMSCSAdminGroup.length(),3);
		strReqRSHeader += strMSCSAdminGroup;
		strReqRSHeader += "001";			
		strReqRSHeader += "1";				
		strReqRSHeader += "004";			
		strReqRSHeader += "0000000000";	
		// Same self-inclusive 4-character body length as in download.
		strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.length(),4);
		strReqGenHeader += strReqRSHeader;	
		String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
		
		objConnectSM.Send(strReq);
		String strResponse = objConnectSM.Receive();
		String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
		while (!strResponse.contains(strTemp)) {
			strResponse = objConnectSM.Receive();
		}
		strReqGenHeader = "F";
		strReqGenHeader += strSIID;
		strReqGenHeader += SMConstants.ConvertToIntString(count,6);			
		count++;
		strReqGenHeader += "OG";	
		strReqGenHeader += "S";
		strReqGenHeader += "01";
		strReqGenHeader += "        ";
		strReqGenHeader += "T" + objConnectSM.GetEncryptionType();	
		strReqGenHeader += "IC001";
		strReqRSHeader = "00000000";
		String strGroup = "";
		String strGroupLen = SMConstants.ConvertToHexString(strGroup.length(),3);
		strReqRSHeader += strGroupLen;
		if (!strGroupLen.equalsIgnoreCase("000"))
			strReqRSHeader += strGroup;
		String strUser = userId;			
		String strUserLen = SMConstants.ConvertToHexString(strUser.length(),3);
		strReqRSHeader += strUserLen;
		// A zero-length user id is sent as length 000 followed by a single 0 instead of an empty
		// field.
		if (strUserLen.equalsIgnoreCase("000"))
			strReqRSHeader += "0";
		else 
			strReqRSHeader += strUser;						
		strReqRSHeader += "001\\001\\000";
		strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.length(),4);
		strReqGenHeader += strReqRSHeader;	
		strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
		
		objConnectSM.Send(strReq);
		String next = "";			
		do {								
			strResponse = objConnectSM.Receive();
			// A space at position 29 means more reply packets follow; any other character ends the
			// loop after this packet.
			next = strResponse.substring(29,30);
			String strNumMsgs = strResponse.substring(33,36);
			int msgs = Integer.valueOf(strNumMsgs,16).intValue();
			
			StringBuffer buf = new StringBuffer(strResponse); 					
			// Drops the 33-character header and the 3-digit message count; the record walk then
			// runs until the buffer is consumed.
			buf.delete(0,36);
			int nCurrIndex = 0;
			int cnt = 0;
			while (buf.length() != 0) {
				// Each record skips 18 fixed characters, then a 3-digit hex length and that many
				// characters, then 3 more characters, then reads a flag. Only flag 1 carries a
				// connection. Its group name, with a 3-digit hex length, is added to list, after
				// which the user, default group and add-info fields are skipped.
				nCurrIndex = 0;
				nCurrIndex = nCurrIndex + 4;
				nCurrIndex = nCurrIndex + 4;
				nCurrIndex = nCurrIndex + 4;					
				nCurrIndex = nCurrIndex + 3;
				nCurrIndex = nCurrIndex + 3;
				int msgLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex+3),16);
				nCurrIndex = nCurrIndex + 3;
				// Both branches walk the same fields, because skipping msgLen 0 characters changes
				// nothing.
				if (msgLen != 0)
				{
					nCurrIndex = nCurrIndex + msgLen;
					nCurrIndex = nCurrIndex + 3;
					if (buf.substring(nCurrIndex, nCurrIndex + 1).equals("1"))
					{
						nCurrIndex = nCurrIndex + 1;
						int gLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3),16);
						if (log.isTraceEnabled()) {				
							log.trace("ThreadId: " + ThreadId + " buf.substring(nCurrIndex, nCurrIndex+3) - " + buf.substring(nCurrIndex, nCurrIndex+3));
						}						
						nCurrIndex = nCurrIndex + 3;
						list.add(buf.substring(nCurrIndex, nCurrIndex + gLen));								
						cnt++;								
						nCurrIndex = nCurrIndex + gLen;
						int uLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3),16);	
						nCurrIndex = nCurrIndex + 3;							
						nCurrIndex = nCurrIndex + uLen;
						nCurrIndex = nCurrIndex + 3;
						nCurrIndex = nCurrIndex + 1;
						nCurrIndex = nCurrIndex + 3;
						nCurrIndex = nCurrIndex + 1;
						int defGp = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3),16);												
						nCurrIndex = nCurrIndex + 3;
						nCurrIndex = nCurrIndex + defGp;
						int addK = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3),16);												
						nCurrIndex = nCurrIndex + 3;
						int k = 0;
						while (k < addK) {
							nCurrIndex = nCurrIndex + 2;
							int keyL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 2),16);													
							nCurrIndex = nCurrIndex + 2;
							nCurrIndex = nCurrIndex + keyL;
							// Add-info value lengths here are 4 hex digits, unlike the 3-digit
							// lengths of the other fields.
							int dataL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + Integer.valueOf("004").intValue()),16);
							nCurrIndex = nCurrIndex + Integer.valueOf("004").intValue();
							nCurrIndex = nCurrIndex + dataL;
							k++;
						}
					}
					else
					{
						nCurrIndex = nCurrIndex + 1;
					}
				}
				else
				{
					nCurrIndex = nCurrIndex + 3;
					if (buf.substring(nCurrIndex, nCurrIndex + 1).equals("1"))
					{
						nCurrIndex = nCurrIndex + 1;
						int gLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3),16);												
						nCurrIndex = nCurrIndex + 3;
						list.add(buf.substring(nCurrIndex, nCurrIndex + gLen));								
						cnt++;																
						nCurrIndex = nCurrIndex + gLen;
						int uLen = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3),16);												
						nCurrIndex = nCurrIndex + 3;							
						nCurrIndex = nCurrIndex + uLen;
						nCurrIndex = nCurrIndex + 3;
						nCurrIndex = nCurrIndex + 1;
						nCurrIndex = nCurrIndex + 3;
						nCurrIndex = nCurrIndex + 1;
						int defGp = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3),16);												
						nCurrIndex = nCurrIndex + 3;
						nCurrIndex = nCurrIndex + defGp;
						int addK = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 3),16);												
						nCurrIndex = nCurrIndex + 3;
						int k = 0;
						while (k < addK) {
							nCurrIndex = nCurrIndex + 2;
							int keyL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + 2),16);													
							nCurrIndex = nCurrIndex + 2;
							nCurrIndex = nCurrIndex + keyL;
							int dataL = Integer.valueOf(buf.substring(nCurrIndex, nCurrIndex + Integer.valueOf("004").intValue()),16);
							nCurrIndex = nCurrIndex + Integer.valueOf("004").intValue();
							nCurrIndex = nCurrIndex + dataL;
							k++;
						}
					}
					else
					{
						nCurrIndex = nCurrIndex + 1;
					}
				}									
				// Removes the consumed record so that the next one starts at index 0.
				buf.delete(0,nCurrIndex);									
			}					
		} while (next.equals(" "));
		if (log.isTraceEnabled()) {
			log.trace("ThreadId: " + ThreadId + " " + list);				
			log.trace("ThreadId: " + ThreadId + " size - " + list.size());
		}
		// Closes this separate session with an end request; no reply is awaited.
		strReqGenHeader = "F";
		strReqGenHeader += strSIID;
		strReqGenHeader += SMConstants.ConvertToIntString(count,6);			
		count++;
		strReqGenHeader += "OG";	
		strReqGenHeader += "S";
		strReqGenHeader += "01";
		strReqGenHeader += "        ";
		strReqGenHeader += "L" + objConnectSM.GetEncryptionType();	
		strReqGenHeader += "FF";
		
		strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),8) + strReqGenHeader;
		
		objConnectSM.Send(strReq);
		return list;
	}

}
