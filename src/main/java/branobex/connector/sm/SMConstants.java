/*
 * Builds the text requests sent through ConnectSM, reads the agent version from its reply, and
 * provides the zero-padding and copy helpers those requests use. Each request is a general header
 * of fixed fields, optionally followed by a body, wrapped as "a " plus the header length in eight
 * hex digits. Variable-length fields carry a length prefix in fixed-width hex.
 */
package branobex.connector.sm;

import java.io.IOException;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.tools.Untraced;
import branobex.tools.Util;

@Untraced
public class SMConstants {
	private static Log log = LogFactory.getLog(SMConstants.class);
	public static final String strDataCenterID = "OG";
	public static final String strAppID = "S";
	public static final String strWorkstationID = "01";
	public static final String strWorkstationUserID = "SAILPOIN";
	public static final String strHotPath = "1";
	public static final String strAddInfoValueLenSize = "004";
	public static final String strTransactionID = "0000";
	public static final String strTransactionIDForUTF8 = "UTF8";
	public static final String strActionID = "0000";
	public static final int nSocketReadSize = 1024;
	public static final String strMSCSTypeRequiresEncodeing = "AS400,RACF,TSS,ACF2,DB2MVS";
	public static final String groupAttribute = "groups";
	public static final String strPE2Version = "007PE2V:02";
	public static final String USERGRP_DEFAULT = "UG_DEF";
	public static final String USERGRP_DEFAULT_TSS = "DFLTGRP";
	public static final String CONNECTION_OWNER = "CONNECTION_OWNER";
	public static final String CONNECTION_OWNER_SELF = "self";
	public static final String APPTYPE_ACF2_FULL = "ACF2 - Full";
	public static final String APPTYPE_TOPSECRET_FULL = "TopSecret - Full";
	public static final String APPTYPE_RACF_FULL = "RACF - Full";
	public static final String KEY_OWNER = "OWNER";
	public static final String setDefaultGroupAndAccountOwner = "setDefaultGroupAndAccountOwner";
	public static final String removeDefaultGroup = "removeDefaultGroupConnection";
	public static final String CONN_OWNER = "CONN_OWNER";
	public static final String SPECIAL = "SPECIAL";
	public static final String OPERATIONS = "OPERATIONS";
	public static final String AUDITOR = "AUDITOR";
	public static final String ROAUDIT = "ROAUDIT";
	public static final String NO = "NO";
	public static final String DOT = ".";
	public static final String COMMA = ",";
	public static final String CONNECTION_ATTRIBUTES = "CONNECTION_ATTRIBUTES";
	public static final String SYSTEM_ACCESS = "SYSTEM_ACCESS";
	public static final String ACCOUNT_PROVISIONING_ERRORMSG = " account failed with error: ";
	static final String USER = "account";
	static final String GROUP = "group";
	static final String USERGROUP = "accountgroup";
	static final String RESOURCE = "res";

	/**
	 * Sends the start-service request. The general header (request SID, SIID, sequence 000001, the
	 * same literals as strDataCenterID through strWorkstationUserID, "T" plus the encryption type,
	 * then "RS001") is followed by the RS body's length and the body. The body gets its UTF8
	 * transaction ID only when the charset trims to exactly "UTF-8"; a null, blank or any other
	 * charset gives "0000". The flag after "001" is "2" when object retrieval is disabled and "1"
	 * otherwise.
	 */
	public static void sendStartService(ConnectSM objConnectSM, String strSIID, String reqSID,
			boolean isGetObjectDisabled) throws IOException {
		String strMSCSAdminGroup = "";
		String strMSCSName = objConnectSM.GetMSCSName();
		String strMSCSType = objConnectSM.GetMSCSType();
		String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
		StringBuffer strReqGenHeader = new StringBuffer(reqSID);
		strReqGenHeader.append(strSIID);
		strReqGenHeader.append("000001");
		strReqGenHeader.append("OG");
		strReqGenHeader.append("S");
		strReqGenHeader.append("01");
		strReqGenHeader.append("SAILPOIN");
		strReqGenHeader.append("T").append(objConnectSM.GetEncryptionType());
		strReqGenHeader.append("RS001");
		StringBuffer strReqRSHeader = new StringBuffer();
		if ((objConnectSM.getCharset() == null) || ("".equals(objConnectSM.getCharset().trim()))
				|| (!"UTF-8".equals(objConnectSM.getCharset().trim()))) {
			strReqRSHeader.append("0000");
		} else {
			strReqRSHeader.append("UTF8");
		}
		strReqRSHeader.append("0000");
		// Each string is preceded by its length as three uppercase hex digits, so the name "SYS1"
		// becomes "004SYS1". The empty admin group becomes "000".
		strReqRSHeader.append(ConvertToHexString(strMSCSName.length(), 3));
		strReqRSHeader.append(strMSCSName);
		strReqRSHeader.append(ConvertToHexString(strMSCSType.length(), 3));
		strReqRSHeader.append(strMSCSType);
		strReqRSHeader.append(ConvertToHexString(strMSCSAdmin.length(), 3));
		strReqRSHeader.append(strMSCSAdmin);
		strReqRSHeader.append(ConvertToHexString(strMSCSAdminGroup.length(), 3));
		strReqRSHeader.append(strMSCSAdminGroup);
		strReqRSHeader.append("001");
		if (isGetObjectDisabled) {
			strReqRSHeader.append("2");
		} else {
			strReqRSHeader.append("1");
		}
		strReqRSHeader.append("004");
		strReqRSHeader.append("0000000000");
		strReqRSHeader.append("007PE2V:02");
		// Adds 4 to cover this four-digit length field itself. For example, a 60-byte body is
		// written as "0040".
		strReqGenHeader.append(ConvertToHexString(4 + strReqRSHeader.length(), 4));
		strReqGenHeader.append(strReqRSHeader);
		// The outer length counts only the general header and excludes "a " and the eight length
		// digits.
		String strReq = "a " + ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
		objConnectSM.Send(strReq);
	}

	/**
	 * Sends the end-of-transaction request, which is a header only. The caller's prefix comes
	 * first, then the SIID, the sequence as six decimal digits (for example 12 gives "000012"),
	 * the fixed IDs, "L" plus the encryption type, and "FF".
	 */
	public static void endTransaction(ConnectSM objConnectSM, String strReqGenHeader, String strSIID, int count)
			throws IOException {
		strReqGenHeader = strReqGenHeader + strSIID;
		strReqGenHeader = strReqGenHeader + ConvertToIntString(count, 6);
		count++;
		strReqGenHeader = strReqGenHeader + "OG";
		strReqGenHeader = strReqGenHeader + "S";
		strReqGenHeader = strReqGenHeader + "01";
		strReqGenHeader = strReqGenHeader + "SAILPOIN";
		strReqGenHeader = strReqGenHeader + "L" + objConnectSM.GetEncryptionType();
		strReqGenHeader = strReqGenHeader + "FF";
		String strReq = "a " + ConvertToHexString(strReqGenHeader.length(), 8) + strReqGenHeader;
		objConnectSM.Send(strReq);
	}

	public static String checkNewAgent(String msg, ConnectSM objConnectSM) {
		String[] version = msg.split("AGENTV:");
		String strAgentVersion = null;
		if ((version.length > 1) && (Util.isNotNullOrEmpty(version[1]))) {
			strAgentVersion = version[1];
			strAgentVersion = strAgentVersion.replace(".", "");
		}
		if (((Util.isNullOrEmpty(strAgentVersion)) || (Integer.parseInt(strAgentVersion) < 4000))
				&& (objConnectSM != null)) {
			objConnectSM.disableOnePhaseAggregation = true;
		}
		return strAgentVersion;
	}

	/**
	 * Left-pads the decimal form with zeros to nLen characters, for example (42, 6) gives
	 * "000042". A longer number is returned whole, not truncated.
	 */
	public static String ConvertToIntString(int nNumber, int nLen) {
		String strLen = Integer.toString(nNumber);
		int nActualLen = strLen.length();
		String strReturn = "";
		for (int i = 0; i < nLen - nActualLen; i++) {
			strReturn = strReturn + "0";
		}
		strReturn = strReturn + strLen;
		return strReturn;
	}

	/**
	 * Same as ConvertToIntString but in uppercase hex. For example, (30, 3) gives "01E", and
	 * 0x1234 with width 3 stays "1234".
	 */
	public static String ConvertToHexString(int nNumber, int nLen) {
		String strLen = Integer.toHexString(nNumber);
		int nActualLen = strLen.length();
		String strReturn = "";
		for (int i = 0; i < nLen - nActualLen; i++) {
			strReturn = strReturn + "0";
		}
		strReturn = strReturn + strLen;
		return strReturn.toUpperCase();
	}

	/**
	 * Returns a random value from 0 to 999999998 as nine zero-padded digits, for example 12345
	 * gives "000012345". The loop bound stays fixed because strSIID does not change inside the
	 * loop.
	 */
	public static String GenerateSIID() {
		int nSIID = 0;
		String strReturn = "";
		Random rand = new Random();
		nSIID = rand.nextInt(999999999);
		String strSIID = Integer.toString(nSIID);
		for (int i = 0; i < 9 - strSIID.length(); i++) {
			strReturn = strReturn + "0";
		}
		strReturn = strReturn + strSIID;
		return strReturn;
	}

	public static int GetAddInfoLength() {
		// Parses the field width "004" as hex, giving 4.
		int len = Integer.valueOf("004", 16).intValue();

		return len;
	}

	/**
	 * Copies original[from..to) into a new array of exactly to - from bytes. An index past the
	 * source end throws ArrayIndexOutOfBoundsException, and to < from throws
	 * NegativeArraySizeException.
	 */
	public static byte[] copyOfRange(byte[] original, int from, int to) {
		byte[] retVal = new byte[to - from];
		int j = 0;
		for (int i = from; i < to; i++) {
			retVal[j] = original[i];
			j++;
		}
		return retVal;
	}

	public static String getIgnoreCharacter(String agentResponse) {
		// Passes a null connector, so only the version is read and nothing is changed. Returns a
		// single backslash when the reply has no agent version, otherwise "3".
		return Util.isNullOrEmpty(checkNewAgent(agentResponse, null)) ? "\\" : "3";
	}
}
