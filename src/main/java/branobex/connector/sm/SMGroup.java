/*
 * Builds fixed-width text messages to read, add, update and delete groups over a ConnectSM
 * connection, and decodes each reply into a keyword map. Each public method follows the same
 * order: it sends a session request (RS001) carrying the connection's MSCS name, type and admin,
 * then loops on Receive until a confirmation with its own SIID arrives. It then sends the
 * operation message under that SIID, reads one reply, closes with SMConstants.endTransaction and
 * hands the reply to ParseResponse. The SIID and the sequence counter are local to each call, so
 * the only state the methods share is the ConnectSM connection passed in. Operation-message
 * lengths are counted in bytes of the chosen encoding, which is ISO-8859-1 unless the connection's
 * charset is exactly UTF-8.
 */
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

/**
 * Has no instance fields; the only field is a static logger, and each method receives its
 * connection, schema and application as arguments.
 */
public class SMGroup {

    /**
     * Static and shared by all instances; it records confirmation mismatches, GetGroup failures
     * and the not-found debug message.
     */
    private static Log log = LogFactory.getLog(SMGroup.class);

    /**
     * Get details of an existing group
     * 
     * @param strGroup Name of the group to fetch
     * @param objConnectSM Connect object
     * @return Map - key is keyword, value is value found in SM
     */
    public Map<String, Object> GetGroup(String strGroup,
            ConnectSM objConnectSM, Schema objSchema) throws Exception {

        // Reads one group: session request, confirmation wait, an IB001 lookup for strGroup,
        // endTransaction, then ParseResponse; when the reply reports status 2 the method throws
        // ObjectNotFoundException instead of returning.
        String strMSCSAdminGroup = "";
        // Sequence numbers run 1 for the session request, 2 for the lookup and 3 for
        // endTransaction, so the increments below must keep this order.
        short shortSeqNo = 1;
        String strMSCSName = objConnectSM.GetMSCSName();
        String strMSCSType = objConnectSM.GetMSCSType();
        String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
        // Only the exact, case-sensitive charset string UTF-8 selects UTF-8; null, lowercase utf-8
        // or any other value keeps ISO-8859-1, and that choice decides how many bytes each length
        // field counts.
        String encoding = "ISO-8859-1";
        if (objConnectSM.getCharset() != null && "UTF-8".equals(objConnectSM.getCharset())) {
            encoding = "UTF-8";
        }

        // GetGroup marks its headers with F while the write methods use T, and the same letter is
        // passed to endTransaction at the end.
        String strReqGenHeader = "F"; // Exchange first send-first forwarding
        // with
        // acknowledgement transaction.
        String strSIID = SMConstants.GenerateSIID();
        // The SIID is reused in the operation header, matched by the confirmation loop and passed
        // to endTransaction; ParseResponse reads it back from characters 1 to 9 of the reply.
        strReqGenHeader += strSIID;
        strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
        shortSeqNo++;
        strReqGenHeader += "OG"; // Operating agent Id
        strReqGenHeader += "S"; // Message direction A,R or S
        strReqGenHeader += "01"; // Message version
        strReqGenHeader += "SAILPOIN"; // Message source
        // With a six-character sequence field and a one-character encryption type, the T lands at
        // index 29 and the type at index 30, the slots ParseResponse names SP_LastOrTempLast and
        // SP_CompressedEncrypt.
        strReqGenHeader += "T" + objConnectSM.GetEncryptionType();
        // These five characters fill the slots ParseResponse reads as SP_MessageType,
        // SP_RecordType and the three-character SP_MessageCount; the operation header swaps in
        // IB001 here.
        strReqGenHeader += "RS001";

        // The RS part is built completely before its length goes into the general header, because
        // that length must cover every segment, including the optional one added below.
        String strReqRSHeader = "00000000";
        // Each MSCS value is preceded by a three-character length from ConvertToHexString; these
        // session fields are measured with String.length(), which counts chars.
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSName.length(),
                3);
        strReqRSHeader += strMSCSName;
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSType.length(),
                3);
        strReqRSHeader += strMSCSType;
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSAdmin.length(),
                3);// Alphanumeric Length
        strReqRSHeader += strMSCSAdmin;// Alphanumeric DATA
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSAdminGroup.length(),
                3);
        strReqRSHeader += strMSCSAdminGroup;

        strReqRSHeader += "001"; // Message Type : 001 for Service Transaction
        // Message and 0011 for Keep-alive
        // transaction.
        strReqRSHeader += "1"; // Message Transmission Format
        strReqRSHeader += "004"; // Product code 004 - Security Services
        // (Technology Component 8).
        strReqRSHeader += "0000000000";
        // Check for disabling one phase aggregation and update the header
        // accordingly
        if (!objConnectSM.disableOnePhaseAggregation)
            strReqRSHeader += "007PE2V:02";
        // The 4 added equals the width of this four-character length field, so the value covers
        // the field itself plus the RS part; when disableOnePhaseAggregation is false, the extra
        // segment is already appended and so is counted too.
        strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.length(),
                4);
        strReqGenHeader += strReqRSHeader;
        // Frames the message as the letter a and a space, an eight-character length of the general
        // header, then the header itself; that length does not count the two-character prefix.
        String strReq = "a " + SMConstants.ConvertToHexString(strReqGenHeader.length(),
                8) + strReqGenHeader;
        // The lookup may only go out after the server confirms this SIID, so Send here must be
        // followed by the Receive and loop below.
        objConnectSM.Send(strReq);
        //--------------------------  wait for the connection confirmation, then send the get group message
        String strResponse;
        // Only the span from the confirmation wait through the lookup reply is wrapped; a failure
        // in it is logged with its stack trace and rethrown unchanged, so endTransaction and
        // parsing are skipped.
        try {
            strResponse = objConnectSM.Receive();

            // The expected marker is four characters (T, the encryption type, then CC) and is
            // compared with response characters 29 to 32, so it can only match when
            // GetEncryptionType returns a single character.
            String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
            boolean cont = true;

            // Keeps reading until a reply carries both this call's SIID and the marker; every
            // other message is logged and dropped. The loop has no limit, so it blocks in Receive
            // until a match arrives, and a reply shorter than 33 characters makes substring throw.
            while (cont) {
                String strResponseSIID = strResponse.substring(1, 10); // extract
                // the
                // SIID
                // from
                // the
                // Response
                String strResponseConf = strResponse.substring(29, 33);
                if (strResponseConf.equals(strTemp)
                        && strResponseSIID.equals(strSIID)) {
                    cont = false;
                } else {
                    log
                            .error("Incorrect transaction received on this connection for expecting SIID :"
                                    + strSIID
                                    + " received transaction with SIID: "
                                    + strResponseSIID);
                    strResponse = objConnectSM.Receive();
                }
            }
            // The operation header repeats the session layout with the same SIID and sequence
            // number 2; only the last five characters change.
            strReqGenHeader = "F"; // Exchange first send-first forwarding with
            // acknowledgement transaction.
            strReqGenHeader += strSIID;
            strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
            strReqGenHeader += "OG"; // Operating agent Id
            strReqGenHeader += "S"; // Message direction A,R or S
            strReqGenHeader += "01"; // Message version
            strReqGenHeader += "SAILPOIN"; // Message source
            strReqGenHeader += "T" + objConnectSM.GetEncryptionType();
            strReqGenHeader += "IB001";

            // The RS part opens with a four-character zero transaction slot and the four-character
            // code 0503, the same widths ParseResponse reads as SP_TransactionID and SP_ActionID
            // in the reply.
            strReqRSHeader = "0000";
            strReqRSHeader += "0503"; // Group

            // The name length is a byte count in the chosen encoding: under UTF-8 the name Grün
            // gives 5 bytes, and under ISO-8859-1 it gives 4.
            String strUserLen = SMConstants.ConvertToHexString(
                    strGroup.getBytes(encoding).length, 3);
            strReqRSHeader += strUserLen;
            strReqRSHeader += strGroup;
            // Each double backslash in the literal sends one backslash, so the fixed tail after
            // the name is seven 001 groups, each followed by a single backslash, and then 000000.
            strReqRSHeader += "001\\001\\001\\001\\001\\001\\001\\000000";
            // From here on, the general and outer lengths are byte counts, matching the
            // byte-counted name length inside.
            strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.getBytes(encoding).length,
                    4);
            strReqGenHeader += strReqRSHeader;
            strReq = "a "
                    + SMConstants.ConvertToHexString(strReqGenHeader.getBytes(encoding).length,
                            8) + strReqGenHeader;
            objConnectSM.Send(strReq);
            // The counter moves to 3 only after the lookup is sent, and that value is what
            // endTransaction receives.
            shortSeqNo++;
            strResponse = objConnectSM.Receive();
        } catch (Exception e) {
            if (log.isErrorEnabled())
                log.error("Exception in getGroup:" + e.getMessage(), e);
            throw e;
        }

        // The transaction is ended before the reply is parsed, so it is closed even when the group
        // turns out not to exist.
        SMConstants.endTransaction(objConnectSM, "F", strSIID, shortSeqNo);
        //parse the response and set values
        Map<String, Object> response = ParseResponse(strResponse, objSchema, encoding);
        //this group does not exist.
        if (response.get("SP_Exist") != null
                && response.get("SP_Exist").equals("0")) {
            // Status 2 makes ParseResponse add SP_Exist with value 0; the connection is flagged
            // with shouldWaitForClose before ObjectNotFoundException leaves the method.
            log.debug("Object does not exist");
            objConnectSM.shouldWaitForClose = true;
            throw new ObjectNotFoundException();
        }
        return response;
    }

    /**
     * Create a new group
     * 
     * @param strGroup Name of the new group
     * @param objConnectSM Connect Object
     * @param addInfoKeys - List of add info key-value pairs
     * @param strOE Organization
     * @param strPG Parent Group
     * @return Map containing details of the newly created group
     */
    public Map<String, Object> AddGroup(String strGroup,
            ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
            String strOE, String strPG, Schema objSchema, Application app) throws Exception {

        // Creates strGroup under organization strOE and parent strPG and sends addInfoKeys as
        // typed entries; strOE and strPG must be non-null because their byte lengths are taken,
        // and an empty value is sent as a 000 length with no data.
        String strMSCSAdminGroup = "";
        short shortSeqNo = 1;
        String strMSCSName = objConnectSM.GetMSCSName();
        String strMSCSType = objConnectSM.GetMSCSType();
        String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
        String encoding = "ISO-8859-1";
        if (objConnectSM.getCharset() != null && "UTF-8".equals(objConnectSM.getCharset())) {
            encoding = "UTF-8";
        }

        // Write operations mark both headers with T, and the same letter goes to endTransaction.
        String strReqGenHeader = "T";
        String strSIID = SMConstants.GenerateSIID();
        strReqGenHeader += strSIID;
        strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6); // Initial
        // Sequence
        // Number
        shortSeqNo++;
        strReqGenHeader += "OG"; // Operating agent Id
        strReqGenHeader += "S"; // Message direction A,R or S
        strReqGenHeader += "01"; // Message version
        strReqGenHeader += "SAILPOIN"; // Message source
        strReqGenHeader += "T" + objConnectSM.GetEncryptionType();
        strReqGenHeader += "RS001";

        // Same session layout as GetGroup; the one-phase segment again has to be appended before
        // the length on the next step is computed.
        String strReqRSHeader = "00000000";
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSName.length(),
                3);
        strReqRSHeader += strMSCSName;
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSType.length(),
                3);
        strReqRSHeader += strMSCSType;
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSAdmin.length(),
                3);// Alphanumeric Length
        strReqRSHeader += strMSCSAdmin;// Alphanumeric DATA
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSAdminGroup.length(),
                3);
        strReqRSHeader += strMSCSAdminGroup;

        strReqRSHeader += "001"; // Message Type : 001 for Service Transaction
        // Message and 0011 for Keep-alive
        // transaction.
        strReqRSHeader += "1"; // Message Transmission Format
        strReqRSHeader += "004"; // Product code 004 - Security Services
        // (Technology Component 8).
        strReqRSHeader += "0000000000";
        // Check for disabling one phase aggregation and update the header
        // accordingly
        if (!objConnectSM.disableOnePhaseAggregation)
            strReqRSHeader += "007PE2V:02";

        strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.length(),
                4);
        strReqGenHeader += strReqRSHeader;

        String strReq = "a "
                + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)
                + strReqGenHeader;
        objConnectSM.Send(strReq);
        // This Receive and the loop below sit outside any try, so a failure here propagates
        // without the logging GetGroup adds.
        String strResponse = objConnectSM.Receive();

        String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
        boolean cont = true;

        // Same filter as in GetGroup: replies with another SIID or marker are logged and discarded
        // until a matching confirmation arrives.
        while (cont) {
            String strResponseSIID = strResponse.substring(1, 10); // extract
            // the SIID
            // from the
            // Response
            String strResponseConf = strResponse.substring(29, 33);
            if (strResponseConf.equals(strTemp)
                    && strResponseSIID.equals(strSIID)) {
                cont = false;
            } else {
                log.error("Incorrect transaction received on this connection for expecting SIID :" + strSIID + " received transaction with SIID: " + strResponseSIID);
                strResponse = objConnectSM.Receive();
            }
        }

        // ------------ Now send the add group message
        strReqGenHeader = "T";
        strReqGenHeader += strSIID;
        strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
        strReqGenHeader += "OG"; // Operating agent Id
        strReqGenHeader += "S"; // Message direction A,R or S
        strReqGenHeader += "01"; // Message version
        strReqGenHeader += "SAILPOIN"; // Message source
        strReqGenHeader += "T" + objConnectSM.GetEncryptionType();
        // AB001 takes the place of RS001 in the slots ParseResponse reads as message type, record
        // type and message count.
        strReqGenHeader += "AB001";

        strReqRSHeader = "0000";
        strReqRSHeader += "0503"; // Group
        String strGroupLen = SMConstants.ConvertToHexString(
                strGroup.getBytes(encoding).length, 3);
        strReqRSHeader += strGroupLen;
        // When the byte length is zero, only the 000 length field is sent for the name and no name
        // data follows.
        if (strGroupLen.equalsIgnoreCase("000"))
            strReqRSHeader += "";
        else
            strReqRSHeader += strGroup;

        // The organization follows the name with its own three-character byte length; a null strOE
        // throws NullPointerException at getBytes.
        String strOELen = SMConstants.ConvertToHexString(strOE.getBytes(encoding).length,
                3);
        strReqRSHeader += strOELen;

        if (strOELen.equalsIgnoreCase("000"))
            strReqRSHeader += "";
        else
            strReqRSHeader += strOE;

        // The parent group is written the same way, with its three-character byte length and then
        // the data unless that length is 000.
        String strPGLen = SMConstants.ConvertToHexString(strPG.getBytes(encoding).length,
                3);
        strReqRSHeader += strPGLen;
        if (strPGLen.equalsIgnoreCase("000"))
            strReqRSHeader += "";
        else
            strReqRSHeader += strPG;

        // The entry count is the map size in three hex characters and must equal the number of
        // entries appended below; every map entry is written, including those with null values.
        String includePairs = SMConstants.ConvertToHexString(
                addInfoKeys.size(), 3);
        strReqRSHeader += includePairs;

        Set S = addInfoKeys.entrySet();
        Iterator it = S.iterator();

        // check Custom Separator char 
        String smMultiColumnSeperator = (String) app.getAttributeValue("multiColumnSeperator");
        // Without a configured separator, the default # is used directly as a regex. A configured
        // one is escaped by putting a backslash before each character so replaceAll matches it
        // literally; for example, two pipe characters become backslash-pipe-backslash-pipe and
        // match the pipes rather than acting as regex alternation.
        if (smMultiColumnSeperator == null) {
            smMultiColumnSeperator = "#";
        } else {
            char[] sepChars = smMultiColumnSeperator.toCharArray();
            String newSepStr = "";
            for (char ch : sepChars) {
                newSepStr += "\\" + ch;
            }
            smMultiColumnSeperator = newSepStr;
        }

        // Entries are written in the map's iteration order.
        while (it.hasNext()) {
            Map.Entry m = (Map.Entry) it.next();
            String key = (String) m.getKey();
            // The key length is two characters of the key's byte count; ParseResponse reads this
            // width back as hex, which tops out at FF, or 255 bytes.
            String keyLen = SMConstants.ConvertToHexString(key.getBytes(encoding).length,
                    2);
            // The schema decides the entry kind: multivalued attributes get marker 1B and a value
            // length GetAddInfoLength() characters wide, and other attributes get 1A and a
            // four-character length.
            boolean multi = objSchema.isMultiValued(key);
            // value delimiter char in SM multivalued attribute
            char delimit = (char) 1;
            //value delimiter char in SM multivalued attribute value for column
            char delimitForCol = (char) 2;
            if (multi) {
                strReqRSHeader += "1B";
                strReqRSHeader += keyLen;
                strReqRSHeader += key;
                String strValue = new String();

                if (m.getValue() != null
                        && m.getValue() instanceof List) {
                    // List elements are joined with char 1, and inside each element the column
                    // separator becomes char 2; null or empty elements are skipped. For example, a
                    // list holding a#b and c with the default separator becomes a, char 2, b, char
                    // 1, c.
                    List<String> value = (List<String>) m.getValue();
                    for (int j = 0; j < value.size(); j++) {
                        String tmpStr = value.get(j);
                        if (tmpStr != null && tmpStr.length() > 0) {
                            tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                            strValue += tmpStr;
                            if (j < (value.size() - 1))
                                strValue += delimit;

                        }
                    }
                } else { //not multi value - but process multi column value

                    // A multivalued attribute given a non-list value is sent as its string form,
                    // with separators turned into char 2 and each newline turned into char 1, so
                    // x, newline, y is sent as two values.
                    strValue = "";
                    if (m.getValue() != null)
                        strValue = String.valueOf(m.getValue());

                    if (strValue != null && strValue.length() > 0) {
                        strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                        // replace each NewLine(\n) with #01h
                        String newVal = "";
                        for (int k = 0; k < strValue.length(); k++) {
                            char ch = strValue.charAt(k);
                            if (ch == '\n')
                                ch = delimit;
                            newVal += ch;
                        }
                        strValue = newVal;
                    }
                }

                // The value length is the byte count of the joined text, written with the width
                // GetAddInfoLength() returns.
                String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,
                        SMConstants.GetAddInfoLength());
                strReqRSHeader += valueLen;
                strReqRSHeader += strValue;
            } else {

                // Single-valued entries send String.valueOf of the value with no separator or
                // newline translation; a null value becomes an empty value with length zero.
                strReqRSHeader += "1A";
                strReqRSHeader += keyLen;
                strReqRSHeader += key;
                String value = "";
                if (m.getValue() != null)
                    value = String.valueOf(m.getValue());

                String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length, 4);
                strReqRSHeader += valueLen;
                strReqRSHeader += value;
            }
        }
        // The general-header length is 4 plus the RS byte count, the 4 being this field's own
        // width, so it can only be computed after every entry is appended.
        strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.getBytes(encoding).length,
                4);
        strReqGenHeader += strReqRSHeader;
        // The outer frame length is the byte count of the full general header, including the RS
        // part just attached.
        strReq = "a "
                + SMConstants
                        .ConvertToHexString(strReqGenHeader.getBytes(encoding).length, 8)
                + strReqGenHeader;
        objConnectSM.Send(strReq);
        shortSeqNo++;
        // One reply is read after the add and parsed only after endTransaction, with sequence 3,
        // has closed the exchange.
        strResponse = objConnectSM.Receive();
        SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
        return ParseResponse(strResponse, objSchema, encoding);
    }

    /**
     * Update an existing group
     * 
     * @param strGroup existing group Id
     * @param objConnectSM Connect Object
     * @param addInfoKeys - List of add info key-value pairs
     * @param strGroupPR Parent Group
     * @return Map
     */
    public Map<String, Object> UpdateGroup(String strGroup,
            ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
            String strGroupPR, Schema objSchema, Application app) throws Exception {

        // Updates strGroup: the operation message carries the name, a fixed 001 segment, the new
        // parent strGroupPR and the addInfoKeys entries, with no organization field; strGroupPR
        // must be non-null because its byte length is taken.
        String strMSCSAdminGroup = "";
        short shortSeqNo = 1;
        String strMSCSName = objConnectSM.GetMSCSName();
        String strMSCSType = objConnectSM.GetMSCSType();
        String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
        String encoding = "ISO-8859-1";
        if (objConnectSM.getCharset() != null && "UTF-8".equals(objConnectSM.getCharset())) {
            encoding = "UTF-8";
        }

        String strReqGenHeader = "T";
        String strSIID = SMConstants.GenerateSIID();
        strReqGenHeader += strSIID;
        strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6); // Initial
        // Sequence
        // Number
        shortSeqNo++;
        strReqGenHeader += "OG"; // Operating agent Id
        strReqGenHeader += "S"; // Message direction A,R or S
        strReqGenHeader += "01"; // Message version
        strReqGenHeader += "SAILPOIN"; // Message source
        strReqGenHeader += "T" + objConnectSM.GetEncryptionType();
        strReqGenHeader += "RS001";

        String strReqRSHeader = "00000000";
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSName.length(),
                3);
        strReqRSHeader += strMSCSName;
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSType.length(),
                3);
        strReqRSHeader += strMSCSType;
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSAdmin.length(),
                3);// Alphanumeric Length
        strReqRSHeader += strMSCSAdmin;// Alphanumeric DATA
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSAdminGroup.length(),
                3);
        strReqRSHeader += strMSCSAdminGroup;

        strReqRSHeader += "001"; // Message Type : 001 for Service Transaction
        // Message and 0011 for Keep-alive
        // transaction.
        strReqRSHeader += "1"; // Message Transmission Format
        strReqRSHeader += "004"; // Product code 004 - Security Services
        // (Technology Component 8).
        strReqRSHeader += "0000000000";
        // Check for disabling one phase aggregation and update the header
        // accordingly
        if (!objConnectSM.disableOnePhaseAggregation)
            strReqRSHeader += "007PE2V:02";

        strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.length(),
                4);
        strReqGenHeader += strReqRSHeader;

        String strReq = "a "
                + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)
                + strReqGenHeader;
        objConnectSM.Send(strReq);
        String strResponse = objConnectSM.Receive();
        String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
        boolean cont = true;

        while (cont) {
            String strResponseSIID = strResponse.substring(1, 10); // extract
            // the SIID
            // from the
            // Response
            String strResponseConf = strResponse.substring(29, 33);
            if (strResponseConf.equals(strTemp)
                    && strResponseSIID.equals(strSIID)) {
                cont = false;
            } else {
                log
                        .error("Incorrect transaction received on this connection for expecting SIID :"
                                + strSIID
                                + " received transaction with SIID: "
                                + strResponseSIID);
                strResponse = objConnectSM.Receive();
            }
        }

        // -----------------------------------------send the update group message
        strReqGenHeader = "T";
        strReqGenHeader += strSIID;
        strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
        strReqGenHeader += "OG"; // Operating agent Id
        strReqGenHeader += "S"; // Message direction A,R or S
        strReqGenHeader += "01"; // Message version
        strReqGenHeader += "SAILPOIN"; // Message source
        strReqGenHeader += "T" + objConnectSM.GetEncryptionType();
        // UB001 fills the message type, record type and message count slots for the update.
        strReqGenHeader += "UB001";

        strReqRSHeader = "0000";
        strReqRSHeader += "0503"; // Group

        String strGroupLen = SMConstants.ConvertToHexString(
                strGroup.getBytes(encoding).length, 3);
        strReqRSHeader += strGroupLen;
        strReqRSHeader += strGroup;
        // The literal sends 001 followed by one backslash between the group name and the parent
        // length.
        strReqRSHeader += "001\\";

        String strPGLen = SMConstants.ConvertToHexString(
                strGroupPR.getBytes(encoding).length, 3);
        strReqRSHeader += strPGLen;

        if (strPGLen.equalsIgnoreCase("000"))
            strReqRSHeader += "";
        else
            strReqRSHeader += strGroupPR;

        String includePairs = SMConstants.ConvertToHexString(
                addInfoKeys.size(), 3);
        // The three-character entry count must equal the number of entries the loop below appends,
        // one per map entry.
        strReqRSHeader += includePairs;

        Set S = addInfoKeys.entrySet();
        Iterator it = S.iterator();

        // check Custom Separator char 
        String smMultiColumnSeperator = (String) app.getAttributeValue("multiColumnSeperator");
        if (smMultiColumnSeperator == null) {
            smMultiColumnSeperator = "#";
        } else {
            char[] sepChars = smMultiColumnSeperator.toCharArray();
            String newSepStr = "";
            for (char ch : sepChars) {
                newSepStr += "\\" + ch;
            }
            smMultiColumnSeperator = newSepStr;
        }

        while (it.hasNext()) {
            Map.Entry m = (Map.Entry) it.next();
            String key = (String) m.getKey();
            // The key length here comes from String.length(), which counts chars; for keys made of
            // ASCII characters that equals the byte count.
            String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
            boolean multi = objSchema.isMultiValued(key);
            // value delimiter char in SM multivalued attribute
            char delimit = (char) 1;
            //value delimiter char in SM multivalued attribute value for column
            char delimitForCol = (char) 2;
            // Entries are encoded as in AddGroup: 1B with list values joined by char 1 and columns
            // mapped to char 2, or 1A with the plain string value.
            if (multi) {
                strReqRSHeader += "1B";
                strReqRSHeader += keyLen;
                strReqRSHeader += key;
                String strValue = new String();

                if (m.getValue() != null
                        && m.getValue() instanceof List) {
                    List<String> value = (List<String>) m.getValue();
                    for (int j = 0; j < value.size(); j++) {
                        String tmpStr = value.get(j);
                        if (tmpStr != null && tmpStr.length() > 0) {
                            tmpStr = tmpStr.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                            strValue += tmpStr;
                            if (j < (value.size() - 1))
                                strValue += delimit;

                        }
                    }
                } else { //not multi value - but process multi column value

                    strValue = "";
                    if (m.getValue() != null)
                        strValue = String.valueOf(m.getValue());

                    if (strValue != null && strValue.length() > 0) {
                        strValue = strValue.replaceAll(smMultiColumnSeperator, String.valueOf(delimitForCol));
                        // replace each NewLine(\n) with #01h
                        String newVal = "";
                        for (int k = 0; k < strValue.length(); k++) {
                            char ch = strValue.charAt(k);
                            if (ch == '\n')
                                ch = delimit;
                            newVal += ch;
                        }
                        strValue = newVal;
                    }
                }

                String valueLen = SMConstants.ConvertToHexString(strValue.getBytes(encoding).length,
                        SMConstants.GetAddInfoLength());
                strReqRSHeader += valueLen;
                strReqRSHeader += strValue;
            } else {

                strReqRSHeader += "1A";
                strReqRSHeader += keyLen;
                strReqRSHeader += key;
                String value = "";
                if (m.getValue() != null)
                    value = String.valueOf(m.getValue());

                String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,
                        4);
                strReqRSHeader += valueLen;
                strReqRSHeader += value;
            }
        }
        // Computed only after all entries are appended, as 4 for this field's own width plus the
        // RS byte count.
        strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.getBytes(encoding).length,
                4);
        strReqGenHeader += strReqRSHeader;
        strReq = "a "
                + SMConstants.ConvertToHexString(strReqGenHeader.getBytes(encoding).length,
                        8) + strReqGenHeader;
        objConnectSM.Send(strReq);
        // The counter reaches 3 here, the value endTransaction is given to close the update.
        shortSeqNo++;
        strResponse = objConnectSM.Receive();
        SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);
        return ParseResponse(strResponse, objSchema, encoding);

    }

    /**
     * Delete an existing group
     * 
     * @param strGroup Group Id
     * @param objConnectSM Connect Object
     * @param addInfoKeys - List of add info keys
     * @return Map - Response
     */
    public Map<String, Object> DeleteGroup(String strGroup,
            ConnectSM objConnectSM, Map<String, Object> addInfoKeys,
            Schema objSchema) throws Exception {

        // Deletes strGroup; the operation message carries the name, a fixed segment of 001,
        // backslash, 001, backslash, and then addInfoKeys, every entry sent with the 1A marker
        // whatever the schema says.
        String strMSCSAdminGroup = "";
        short shortSeqNo = 1;
        String strMSCSName = objConnectSM.GetMSCSName();
        String strMSCSType = objConnectSM.GetMSCSType();
        String strMSCSAdmin = objConnectSM.GetMSCSAdmin();
        String encoding = "ISO-8859-1";
        if (objConnectSM.getCharset() != null && "UTF-8".equals(objConnectSM.getCharset())) {
            encoding = "UTF-8";
        }

        String strReqGenHeader = "T";
        String strSIID = SMConstants.GenerateSIID();
        strReqGenHeader += strSIID;
        strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6); // Initial
        // Sequence
        // Number
        shortSeqNo++;
        strReqGenHeader += "OG"; // Operating agent Id
        strReqGenHeader += "S"; // Message direction A,R or S
        strReqGenHeader += "01"; // Message version
        strReqGenHeader += "SAILPOIN"; // Message source
        strReqGenHeader += "T" + objConnectSM.GetEncryptionType();
        strReqGenHeader += "RS001";

        String strReqRSHeader = "00000000";
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSName.length(),
                3);
        strReqRSHeader += strMSCSName;
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSType.length(),
                3);
        strReqRSHeader += strMSCSType;
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSAdmin.length(),
                3);// Alphanumeric Length
        strReqRSHeader += strMSCSAdmin;// Alphanumeric DATA
        strReqRSHeader += SMConstants.ConvertToHexString(strMSCSAdminGroup.length(),
                3);
        strReqRSHeader += strMSCSAdminGroup;

        strReqRSHeader += "001"; // Message Type : 001 for Service Transaction
        // Message and 0011 for Keep-alive
        // transaction.
        strReqRSHeader += "1"; // Message Transmission Format
        strReqRSHeader += "004"; // Product code 004 - Security Services
        // (Technology Component 8).
        strReqRSHeader += "0000000000";
        // Check for disabling one phase aggregation and update the header
        // accordingly
        if (!objConnectSM.disableOnePhaseAggregation)
            strReqRSHeader += "007PE2V:02";

        strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.length(),
                4);
        strReqGenHeader += strReqRSHeader;

        String strReq = "a "
                + SMConstants.ConvertToHexString(strReqGenHeader.length(), 8)
                + strReqGenHeader;
        objConnectSM.Send(strReq);
        String strResponse = objConnectSM.Receive();
        String strTemp = "T" + objConnectSM.GetEncryptionType() + "CC";
        boolean cont = true;

        while (cont) {
            String strResponseSIID = strResponse.substring(1, 10); // extract
            // the SIID
            // from the
            // Response
            String strResponseConf = strResponse.substring(29, 33);
            if (strResponseConf.equals(strTemp)
                    && strResponseSIID.equals(strSIID)) {
                cont = false;
            } else {
                log
                        .error("Incorrect transaction received on this connection for expecting SIID :"
                                + strSIID
                                + " received transaction with SIID: "
                                + strResponseSIID);
                strResponse = objConnectSM.Receive();
            }
        }
        // -----------------------------------------send the delete group message
        strReqGenHeader = "T";
        strReqGenHeader += strSIID;
        strReqGenHeader += SMConstants.ConvertToIntString(shortSeqNo, 6);
        strReqGenHeader += "OG"; // Operating agent Id
        strReqGenHeader += "S"; // Message direction A,R or S
        strReqGenHeader += "01"; // Message version
        strReqGenHeader += "SAILPOIN"; // Message source
        strReqGenHeader += "T" + objConnectSM.GetEncryptionType();
        // DB001 fills the message type, record type and message count slots for the delete.
        strReqGenHeader += "DB001";

        strReqRSHeader = "0000";
        strReqRSHeader += "0503"; // Group

        String strGroupLen = SMConstants.ConvertToHexString(
                strGroup.getBytes(encoding).length, 3);
        strReqRSHeader += strGroupLen;
        strReqRSHeader += strGroup;
        strReqRSHeader += "001\\001\\";

        Set S = addInfoKeys.entrySet();
        Iterator it = S.iterator();

        // Three hex characters of the map size are written before the loop, so the loop must
        // append exactly one entry per map entry; null values go out with length zero.
        String addNum = SMConstants.ConvertToHexString(addInfoKeys.size(), 3);
        strReqRSHeader += addNum;
        while (it.hasNext()) {
            strReqRSHeader += "1A";

            Map.Entry m = (Map.Entry) it.next();
            String key = (String) m.getKey();
            String keyLen = SMConstants.ConvertToHexString(key.length(), 2);
            strReqRSHeader += keyLen;
            strReqRSHeader += key;
            String value = "";
            if (m.getValue() != null)
                value = String.valueOf(m.getValue());

            // In these 1A entries the value length width comes from GetAddInfoLength(), while
            // AddGroup and UpdateGroup use 4 for 1A entries.
            String valueLen = SMConstants.ConvertToHexString(value.getBytes(encoding).length,
                    SMConstants.GetAddInfoLength());
            strReqRSHeader += valueLen;
            strReqRSHeader += value;
        }

        strReqGenHeader += SMConstants.ConvertToHexString(4 + strReqRSHeader.toString().getBytes(encoding).length,
                4);
        strReqGenHeader += strReqRSHeader;
        strReq = "a "
                + SMConstants.ConvertToHexString(strReqGenHeader.toString().getBytes(encoding).length,
                        8) + strReqGenHeader;
        objConnectSM.Send(strReq);
        shortSeqNo++;
        strResponse = objConnectSM.Receive();
        // endTransaction is called with T and sequence 3 before the reply is parsed.
        SMConstants.endTransaction(objConnectSM, "T", strSIID, shortSeqNo);

        return ParseResponse(strResponse, objSchema, encoding);
    }

    /**
     * Decode the response from SM after getting details of a group
     * 
     * @param strMsg raw response message
     * @param objSchema schema used to detect multivalued attributes
     * @param encoding character encoding of the response
     * @return Map - key is keyword, value is value found in the response
     */
    private Map<String, Object> ParseResponse(String strMsg, Schema objSchema, String encoding) throws UnsupportedEncodingException {
        // Works on the reply's byte array, so every offset and length counts bytes in the given
        // encoding; reading starts at index 1, skipping the leading transaction letter.
        byte[] msgBytes = strMsg.getBytes(encoding);
        Map<String, Object> mapKeywords = new HashMap<String, Object>();
        int nCurIndex = 1;

        // The fixed-width fields add up so that characters 29 to 32 are SP_LastOrTempLast,
        // SP_CompressedEncrypt, SP_MessageType and SP_RecordType, the slice the confirmation loops
        // check, and SP_SIID covers 1 to 9, the slice they compare with the SIID.
        mapKeywords.put("SP_SIID", new String(msgBytes, nCurIndex, 9, encoding));
        nCurIndex += 9;
        mapKeywords.put("SP_SequenceNumber", new String(msgBytes, nCurIndex, 6, encoding));
        nCurIndex += 6;
        mapKeywords.put("SP_DataCenterID", new String(msgBytes, nCurIndex, 2, encoding));
        nCurIndex += 2;
        mapKeywords.put("SP_ApplicationID", new String(msgBytes, nCurIndex, 1, encoding));
        nCurIndex++;
        mapKeywords.put("SP_WorkstationLanId", new String(msgBytes, nCurIndex, 2, encoding));
        nCurIndex += 2;
        mapKeywords.put("SP_WorkstationUserID", new String(msgBytes, nCurIndex, 8, encoding));
        nCurIndex += 8;
        mapKeywords.put("SP_LastOrTempLast", new String(msgBytes, nCurIndex, 1, encoding));
        nCurIndex++;
        mapKeywords.put("SP_CompressedEncrypt", new String(msgBytes, nCurIndex, 1, encoding));
        nCurIndex++;
        mapKeywords.put("SP_MessageType", new String(msgBytes, nCurIndex, 1, encoding));
        nCurIndex++;
        mapKeywords.put("SP_RecordType", new String(msgBytes, nCurIndex, 1, encoding));
        nCurIndex++;
        mapKeywords.put("SP_MessageCount", new String(msgBytes, nCurIndex, 3, encoding));
        nCurIndex += 3;
        mapKeywords.put("SP_RSSMsgLen", new String(msgBytes, nCurIndex, 4, encoding));
        nCurIndex += 4;
        mapKeywords.put("SP_TransactionID", new String(msgBytes, nCurIndex, 4, encoding));
        nCurIndex += 4;
        mapKeywords.put("SP_ActionID", new String(msgBytes, nCurIndex, 4, encoding));
        nCurIndex += 4;
        mapKeywords.put("SP_PreReturnCode", new String(msgBytes, nCurIndex, 1, encoding));
        nCurIndex++;
        mapKeywords.put("SP_ActualReturnCode", new String(msgBytes, nCurIndex, 1, encoding));
        nCurIndex++;
        mapKeywords.put("SP_PostReturnCode", new String(msgBytes, nCurIndex, 1, encoding));
        nCurIndex++;

        mapKeywords.put("SP_PreMsgLen", new String(msgBytes, nCurIndex, 3, encoding));
        // Each of the three message blocks is a three-character hex length followed by that many
        // bytes; for example, a length of 01A means 26 bytes of SP_PreMsg. Both the raw length
        // text and the message are stored.
        int nPreMsgLen = Integer.valueOf(new String(msgBytes, nCurIndex, 3),
                16);
        nCurIndex += 3;
        mapKeywords.put("SP_PreMsg", new String(msgBytes, nCurIndex, nPreMsgLen, encoding));
        nCurIndex += nPreMsgLen;

        mapKeywords.put("SP_ActualMsgLen", new String(msgBytes, nCurIndex, 3, encoding));
        int nActualMsgLen = Integer.valueOf(new String(msgBytes, nCurIndex, 3),
                16);
        nCurIndex += 3;
        mapKeywords.put("SP_ActualMsg", new String(msgBytes, nCurIndex, nActualMsgLen, encoding));
        nCurIndex += nActualMsgLen;
        mapKeywords.put("SP_PostMsgLen", new String(msgBytes, nCurIndex, 3, encoding));
        int nPostMsgLen = Integer.valueOf(new String(msgBytes, nCurIndex, 3),
                16);
        nCurIndex += 3;
        mapKeywords.put("SP_PostMsg", new String(msgBytes, nCurIndex, nPostMsgLen, encoding));
        nCurIndex += nPostMsgLen;

        // One status byte follows the three blocks: 3, 4 or 5 return only the header fields, 2
        // adds SP_Exist as 0, which GetGroup turns into ObjectNotFoundException, and any other
        // value goes on to the group data.
        String statusCode = new String(msgBytes, nCurIndex, 1);
        if (statusCode.equalsIgnoreCase("5")
                || statusCode.equalsIgnoreCase("3")
                || statusCode.equalsIgnoreCase("4")) {
            return mapKeywords;
        } else if (statusCode.equalsIgnoreCase("2")) {
            //Group does not exist, let the caller know
            mapKeywords.put("SP_Exist", "0");
            return mapKeywords;
        }

        // The status byte is skipped only on the path that reads group data.
        nCurIndex += 1; // skip the status code

        // Read the Group ID
        int nTempLen = 0;
        // Group ID, organization and parent each use a three-character hex length and then that
        // many bytes, the same order AddGroup sends them in.
        nTempLen = Integer
                .valueOf(new String(msgBytes, nCurIndex, 3), 16);
        nCurIndex += 3;
        mapKeywords.put("GROUP_ID", new String(msgBytes, nCurIndex,
                nTempLen, encoding));
        nCurIndex += nTempLen;

        // Read Organization
        nTempLen = Integer.valueOf(new String(msgBytes, nCurIndex, 3), 16);
        nCurIndex += 3;
        mapKeywords.put("GROUP_OE_PR", new String(msgBytes, nCurIndex,
                nTempLen, encoding));
        nCurIndex += nTempLen;

        // Read Parent Group
        nTempLen = Integer.valueOf(new String(msgBytes, nCurIndex, 3), 16);
        nCurIndex += 3;
        mapKeywords.put("GROUP_PR", new String(msgBytes, nCurIndex,
                nTempLen, encoding));
        nCurIndex += nTempLen;

        // Read Additional Info Data
        int nAddInfoCount = Integer.valueOf(new String(msgBytes, nCurIndex, 3),
                16);
        nCurIndex += 3;
        String strKeyword, strValue;

        char delimit = (char) 1;

        // Each entry is a two-character type, skipped without being checked, then a two-character
        // hex key length and key, then a four-character hex value length and value; the loop
        // relies on the count being exact, and reading past the end of the bytes throws.
        for (int i = 0; i < nAddInfoCount; i++) {
            // skip the two-character entry type
            nCurIndex += 2;
            nTempLen = Integer.valueOf(new String(msgBytes, nCurIndex, 2), 16);
            nCurIndex += 2;
            strKeyword = new String(msgBytes, nCurIndex, nTempLen, encoding);
            nCurIndex += nTempLen;

            nTempLen = Integer.valueOf(new String(msgBytes, nCurIndex, 4), 16);
            nCurIndex += 4;
            strValue = new String(msgBytes, nCurIndex, nTempLen, encoding);
            nCurIndex += nTempLen;

            // Multivalued keywords are split on char 1 into a list; StringTokenizer drops empty
            // tokens, so consecutive delimiters add no empty elements and an empty value gives an
            // empty list. Other keywords keep the raw string, including any char 1 or char 2 in
            // it.
            if (objSchema.isMultiValued(strKeyword)) {
                // multivalued SM attribute can be delimited by value delimiter delimit.
                StringTokenizer st = new StringTokenizer(strValue, String.valueOf(delimit));
                List<String> tmpList = new ArrayList<String>();

                while (st.hasMoreTokens()) {

                    tmpList.add(st.nextToken());
                }
                mapKeywords.put(strKeyword, tmpList);

            } else {
                mapKeywords.put(strKeyword, strValue);
            }
        }
        // The map holds the SP_ header fields, GROUP_ID, GROUP_OE_PR, GROUP_PR and one key per
        // entry; an entry whose keyword matches a header key replaces that value.
        return mapKeywords;
    }

}
