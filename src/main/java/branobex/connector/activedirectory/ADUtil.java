package branobex.connector.activedirectory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.naming.Context;
import javax.naming.ldap.LdapContext;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.connector.ADLDAPConnector;
import branobex.connector.ConnectorException;
import branobex.object.Application;
import branobex.tools.Util;

/**
 * Utility methods used by the AD connector.
 */
public class ADUtil {

    /** Logger. */
    private static Log _log = LogFactory.getLog(ConnectionManager.class);

    /**
     * Remove the spaces that occur around the symbol = in the DN. Also convert every 
     * attribute type and value to lower case while removing the spaces. 
     * example : In "CN=xyz , CN=Abc", we mainly need to remove the spaces which occur 
     * around the symbol =.
     * Put exception in case '=' comes after '\'. In that case we will not do anything. 
     * @param strDN
     * @return
     */
    public static String removeSpacesFromDN(String strDN) {
        String dnWithoutSpace = removeSpacesFromDNWithoutCaseChange(strDN);
        if (Util.isNotNullOrEmpty(dnWithoutSpace)) {
            dnWithoutSpace = dnWithoutSpace.toLowerCase();
        } else {
            // An empty result falls back to the input, so null and "" come back unchanged.
            dnWithoutSpace = strDN;
        }

        return dnWithoutSpace;
    }

    /**
     * Lookup the value of a dn in the domain context map. A utility method to get
     * ldap context DN from domain context map. The matching domain context DN
     * found at the lowest index is returned.
     * 
     * @param domainContextMap
     *            domain context map
     * @param searchDN
     *            search DN (container DN)
     * @return domain context dn
     */
    public static String lookupDNFromDomainCtxMap(Map<String, LdapContext> domainContextMap, String searchDN) throws ConnectorException {
        int strDNLength = searchDN.length();
        // 999 is a sentinel, so a match found at index 999 or later is ignored.
        int nOldIndex = 999;
        String strMatchedDN = null;

        if (Util.isNotNullOrEmpty(searchDN)) {
            searchDN = removeSpacesFromDN(searchDN).toLowerCase();
            if (domainContextMap.size() > 0) {
                Iterator<Map.Entry<String, LdapContext>> iter = domainContextMap.entrySet().iterator();
                while (iter.hasNext()) {
                    Map.Entry<String, LdapContext> entry = iter.next();
                    String dn = entry.getKey();
                    int nIndex;
                    // Which string is searched inside the other depends on the raw search DN
                    // length against the key. So container DN ou=a,dc=x,dc=com matches key
                    // dc=x,dc=com at index 5, and a short search DN can match inside a longer key.
                    if (strDNLength > dn.length()) {
                        nIndex = searchDN.indexOf(dn.toLowerCase());
                    } else {
                        nIndex = dn.toLowerCase().indexOf(searchDN);
                    }
                    if (nIndex != -1) {
                        // The lowest index wins, which among keys contained in the search DN
                        // favours the longest matching suffix. On equal indexes the first key in
                        // map iteration order is kept.
                        if (nIndex < nOldIndex) {
                            nOldIndex = nIndex;
                            // The key is returned in its stored case. null is returned when
                            // nothing matches or the search DN is empty.
                            strMatchedDN = dn;
                        }
                    }
                }
            }
        }

        return strMatchedDN;
    }

    /**
     * Remove the spaces that occur around the symbol = in the DN. Here we don't lowercase 
     * the container DN but just remove the spaces.
     * Put exception in case '=' comes after '\'. In that case we will not do anything.
     * 
     * @param strDN, Distinguished Name to be processed.
     * 
     * @return spaceless Distinguished Name.
     */

    public static String removeSpacesFromDNWithoutCaseChange(String strDN) {
        String containerDN = strDN;

        try {
            if (Util.isNotNullOrEmpty(containerDN)) {
                // split drops trailing empty strings, so a trailing comma disappears from the
                // result.
                String[] splits = containerDN.split(",");
                StringBuilder dnWithoutSpaces = new StringBuilder(splits[0].toString().trim());
                for (int cnt = 1; cnt < splits.length; cnt++) {
                    String currentToken = splits[cnt];
                    dnWithoutSpaces.append(",");
                    if (currentToken.contains("=")) {

                        /*
                         * Put exception in case '=' comes after '\'. In that case we will not do anything.
                         * */

                        if (currentToken.charAt(currentToken.indexOf("=") - 1) != '\\') {
                            // Only whitespace at the ends of each component is removed: "CN=xyz ,
                            // CN=Abc" becomes "CN=xyz,CN=Abc".
                            dnWithoutSpaces.append(currentToken.trim());
                        } else {
                            dnWithoutSpaces.append(currentToken);
                        }

                    } else {
                        dnWithoutSpaces.append(currentToken);
                    }
                }
                containerDN = dnWithoutSpaces.toString().trim();
            }
        } catch (Exception e) {
            // Any exception, such as from a component starting with '=', leaves containerDN as the
            // input, so the caller gets the original DN back.
            if (_log.isErrorEnabled()) {
                _log.error(" Failed to remove spaces for DN " + containerDN, e);
            }
        }

        return containerDN;
    }

    /**
     * Utility method to return the base URL from the LDAP context
     * @param ctx DirContext
     * 
     * @return URL String
     */
    public static String getURLFromContext(LdapContext ctx) {
        String strURL = "";
        if (null != ctx) {
            try {
                // Getting the URL from ctx
                @SuppressWarnings("unchecked")
                Hashtable<String, Object> env = (Hashtable<String, Object>) ctx.getEnvironment();
                // null is returned if the environment holds no PROVIDER_URL. "" is returned when
                // ctx is null or reading the environment fails.
                strURL = (String) env.get(Context.PROVIDER_URL);
            } catch (Exception e) {
                if (_log.isErrorEnabled()) {
                    _log.error(" Exception during getURLFromContext : ", e);
                }
            }
        }
        return strURL;
    }

    /**
     * Utility method to return the server address from the URL
     * 
     * @param url String
     * @return serverAddress String
     */
     public static String getServerAddressFromUrl(String url) {
         String serverAddress = null;
         if (!Util.isEmpty(url)) {
             int indexOfSlash = url.indexOf("//");
             int indexOfColon = url.indexOf(":", indexOfSlash);
             if (indexOfColon == -1) {
                 indexOfColon = url.length();
             }
             serverAddress = url.subSequence(indexOfSlash + 2, indexOfColon).toString();
         }
         return serverAddress;
     }

    /**
     * Build the GROUPS sid with the primary group id
     * @param userSid
     * @param primaryGroupId
     * @return groups sid
     */
    public static String buildPrimaryGroupSID(byte[] userSid , String primaryGroupId) throws Exception {
        // Have the SID, need to remove the user's RID and put in the group's
        // Note the RID comes at the end of the SID, therefore must be in little endian
        // so remove 4 from the right.
     
        if(_log.isDebugEnabled()){
          _log.debug(" USERS-SID: " + ADUtil.SIDToString(userSid));  
        }
        byte[] choppedSID = new byte[userSid.length];
        ByteArrayInputStream bais = new ByteArrayInputStream(userSid);
        // Only the first length-4 bytes are copied, so the trailing sub-authority (the user's RID)
        // reads back as 0. For example, S-1-5-21-10-20-30-1104 becomes S-1-5-21-10-20-30-0.
        bais.read(choppedSID, 0, userSid.length-4);
        // chopped SID Object is our base sid to which we will append our rid
        String sidString = SIDToString(choppedSID);

        if(_log.isDebugEnabled()){
          _log.debug(" CHOPPED-SID: " + sidString);  
        }
        int index = sidString.lastIndexOf("-");
        // Everything up to and including the last '-' is kept, so appending "513" turns
        // S-1-5-21-10-20-30-0 into S-1-5-21-10-20-30-513.
        StringBuffer sb = new StringBuffer(sidString.substring(0, index+1));

        // got the SID - append the RID
        sb.append(primaryGroupId);
        if(_log.isDebugEnabled()){
          _log.debug(" REBUILT: " + sb.toString());  
        }
        return sb.toString();
    }

    public static String getDefaultGroupMembershipFilterString(String identity, String objectClass, String memberAttribute){
        // Values are inserted as given: "group", "member" and "cn=u,dc=x" give
        // "(&(objectClass=group)(member=cn=u,dc=x))".
        StringBuffer searchBuf = new StringBuffer("(&(objectClass=");
        searchBuf.append(objectClass);

        searchBuf.append(")(");
        searchBuf.append(memberAttribute);
        searchBuf.append("=");
        searchBuf.append(identity);

        searchBuf.append("))");
        return searchBuf.toString();
    }

    public final static byte[] SIDToByteArray(String SID) {
        ByteArrayOutputStream obyte = new ByteArrayOutputStream();
        StringTokenizer tokens = new StringTokenizer(SID, "-");
        long idx = 0;
        int sub_authorities_sz = 0;
        long sub_authorities_buff[] = new long[8];
        long authority = 0;
        while (tokens.hasMoreElements()) {
            String sval = (String) tokens.nextElement();
            long val = 0;
            try {
                val = Long.parseLong(sval);
            } catch (NumberFormatException e) {
                // The leading "S" and any other non-numeric token are skipped but still advance
                // the position. So in "S-1-5-21-..." the 1 is the revision, the 5 the authority,
                // and the rest are sub-authorities.
                idx++;
                continue;
            }
            if (idx == 1) {
                // revision
                obyte.write((byte) (val & 0xff));
            } else if (idx == 2) {
                // valeur de l'autorité de nommage
                authority = val;
            } else {
                // sous autorités
                sub_authorities_buff[(int)(idx - 3)] = val;
                sub_authorities_sz++;
            }
            idx++;
        }
        // nombre des sous autorités
        obyte.write((byte)sub_authorities_sz);

        // valeur de l'autorité de nommage
        byte[] aval = longToByteArray(authority);
        obyte.write(aval[5]);
        obyte.write(aval[4]);
        obyte.write(aval[3]);
        obyte.write(aval[2]);
        obyte.write(aval[1]);
        obyte.write(aval[0]);

        // sous autorités
        for (int i = 0; i < sub_authorities_sz; i++) {
            // Only the low four bytes of each sub-authority are written, least significant first.
            byte[] bval = longToByteArray(sub_authorities_buff[i]);
            obyte.write(bval[0]);
            obyte.write(bval[1]);
            obyte.write(bval[2]);
            obyte.write(bval[3]);
        }
        return obyte.toByteArray();
    }

    /**
     * Little-endian: result[0] is the lowest byte. 1104 (0x450) gives 0x50, 0x04, then zeros.
     */
    private static byte[] longToByteArray(long value) {
        byte[] result = new byte[8];
        result[0] = (byte)(value & 0x00000000000000FFL);
        result[1] = (byte)((value & 0x000000000000FF00L) >> 8);
        result[2] = (byte)((value & 0x0000000000FF0000L) >> 16);
        result[3] = (byte)((value & 0x00000000FF000000L) >> 24);
        result[4] = (byte)((value & 0x000000FF00000000L) >> 32);
        result[5] = (byte)((value & 0x0000FF0000000000L) >> 40);
        result[6] = (byte)((value & 0x00FF000000000000L) >> 48);
        result[7] = (byte)((value & 0xFF00000000000000L) >> 56);

        return result;
    }

    /**
     * Method to convert the SID from binary format to String format.
     * 
     * @param SID
     * @return String SID
     */

    public static String SIDToString(byte SID[]) {

        String strSID = "S";

        // get version
        long version = (long) SID[0];
        strSID = strSID + "-" + Long.toString(version);

        // authority
        long authority = (long) SID[4];
        // Bytes 4 to 7 are folded in big-endian order. With 0, 0, 0, 5 there the value is 5, as in
        // S-1-5.
        for (int i = 0; i < 4; i++) {
            authority <<= 8;
            authority += (long) (SID[4 + i] & 0xFF);
        }
        strSID = strSID + "-" + Long.toString(authority);

        // Byte 1 supplies the count and byte 2 is folded in as its high byte. When byte 2 is 0,
        // the count is just byte 1.
        long count = (long) SID[2];
        count <<= 8;
        count += (long) (SID[1] & 0xFF);

        for (int j = 0; j < count; j++) {
            // Each sub-authority is four little-endian bytes starting at offset 8, so byte 11 is
            // the most significant byte of the first one. Bytes 0x50, 0x04, 0x00, 0x00 give 0x0450
            // = 1104.
            long rid = (long) (SID[(11 + (j * 4))] & 0xFF);
            for (int k = 1; k < 4; k++) {
                rid <<= 8;
                rid += (long) (SID[(11 - k) + (j * 4)] & 0xFF);
            }
            strSID = strSID + "-" + Long.toString(rid);
        }
        return strSID;

    }

    /**
     * Prefix zeros to the byte values obtained from GUID.
     *  
     * @param value
     * @return
     */
    private static String prefixZeros(int value) {
        // Pads to two hex digits, so 0xA gives "0a". Callers pass 0 to 255 after masking.
        if (value <= 0xF) {
            StringBuilder sb = new StringBuilder("0");
            sb.append(Integer.toHexString(value));
            return sb.toString();
        } else {
            return Integer.toHexString(value);
        }
    }

    /**
     * Convert GUID from byte array format to string form. GUID is a byte array containing the object ID on the server.
     * The string representation of this GUID is in the form like:
     * 13565ad8-a0c3-405b-bd96-95dc04b45e38
     * 
     * @param objectGUID
     * @return
     */
    public static String GUIDToString(byte[] objectGUID) {
        StringBuilder displayStr = new StringBuilder();

        // The first three groups are stored little-endian and printed byte-reversed, while the
        // last two print in stored order. At least 16 bytes are required.
        displayStr.append(prefixZeros((int) objectGUID[3] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[2] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[1] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[0] & 0xFF));
        displayStr.append("-");
        displayStr.append(prefixZeros((int) objectGUID[5] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[4] & 0xFF));
        displayStr.append("-");
        displayStr.append(prefixZeros((int) objectGUID[7] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[6] & 0xFF));
        displayStr.append("-");
        displayStr.append(prefixZeros((int) objectGUID[8] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[9] & 0xFF));
        displayStr.append("-");
        displayStr.append(prefixZeros((int) objectGUID[10] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[11] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[12] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[13] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[14] & 0xFF));
        displayStr.append(prefixZeros((int) objectGUID[15] & 0xFF));

        return displayStr.toString();
    }

    /**
     * Converts a byte array into an escaped hex string usable in an LDAP query value.
     *  
     * @param sid byte array value
     * @return escaped hex string
     */
     public static String SIDToByteString(byte[] sid) {
         String byteSID = "";

        // SID in byte array is traversed and converted to Hex string
        for(int i = 0; i < sid.length; i++) {
             // Remove sign extension
            int j = (int) sid[i] & 0xFF;
            if (j <= 0xF) {
                // Single hex digits get a leading zero so every byte becomes a two-digit escape:
                // {0x01, 0xAB} gives "\01\ab".
                byteSID += "\\0" + Integer.toHexString(j);
            } else {
                byteSID += "\\" + Integer.toHexString(j);
            }
        }

        return byteSID;
     }

    /**
     * Function to prepare MS-DS-PrincipalName property for the object to be moved,
     * in the form domain\sAMAccountName.
     * 
     * @param distinguishedName
     * @param saMAccountName
     * @return MS-DS-PrincipalName
     */
    public static String getMSDSPrincipalName(String distinguishedName, String saMAccountName) {
        String msDSPrincipalName = null;
        // get dc = from DN
        int index = distinguishedName.toLowerCase().indexOf("dc=");

        String subString = distinguishedName.substring(index + 3);

        if (subString.toLowerCase().indexOf("dc=") != -1) {
            subString = subString.substring(0, subString.toLowerCase().indexOf("dc=") - 1);
        }
        msDSPrincipalName = subString + "\\" + saMAccountName;

        return msDSPrincipalName;
    }

    /**
     * @param searchDN
     * @return gives domain level DN from the search DN
     */
    public static String getDomainDNFromSearchDN(String searchDN) {
        String domainDN = null;
        if (Util.isNotNullOrEmpty(searchDN)) {
            int index = searchDN.toLowerCase().indexOf("dc=");
            if (index != -1) {
                // The result is lowercased and starts at the first dc=. It is null when the DN has
                // no dc= component.
                domainDN = searchDN.toLowerCase().substring(index);
            }
        }
        return domainDN;
    }

    /**
     * Utility method to get Domain name for any DN given. If any RDN is available it will be removed and Domain name will be returned.
     * 
     * @param objectDN
     *            DN whose domain name is to be retrieved
     * @return String containing the Domain Name.
     */
    public static String getDomainNameFromDN(String objectDN) {
        String domainName = null;
        // The lazy match strips everything through the first dc=, then the remaining dc= markers
        // and commas become dots. "cn=u,dc=corp,dc=com" gives "corp.com", always lowercase.
        domainName = objectDN.toLowerCase().replaceFirst("(.*?)dc=", "");
        domainName = domainName.replace("dc=", "");
        domainName = domainName.replaceAll(",\\s*", ".");
        return domainName;

    }

    public static String getDomainDnFromName(String domainName) {
        String domainDN = null;
        // Convert DomainName to DomainDN
        if (Util.isNotNullOrEmpty(domainName)) {
            domainDN = "";
            for (String nameComponent : domainName.split("\\.")) {
                domainDN = domainDN + "dc=" + nameComponent + ",";
            }
            // The trailing comma is dropped, so "corp.com" becomes "dc=corp,dc=com".
            domainDN = domainDN.substring(0, domainDN.length() - 1);
        }

        return domainDN;
    }

    /**
     * A utility method to convert MicroSoft nanoseconds time interval to readable date
     * 
     * @param nanoSeconds
     *            MS nanoseconds time interval to be converted
     * @return formatted date
     */
    public static String convertMSNanoToDate(String nanoSeconds) {
        long timeAdjust = 11644473600000L;
        long param = Long.parseLong(nanoSeconds);
        // The input counts 100-nanosecond intervals since 1601. Dividing by 10000 gives
        // milliseconds, and 11644473600000 ms is the gap from 1601 to 1970, so 116444736000000000
        // maps to the Unix epoch. Non-numeric input throws NumberFormatException.
        Date dateAttr = new Date(param / 10000 - timeAdjust);

        // Fields are not zero-padded, and the zone is abbreviated.
        String format = "M/d/y h:m:s a z";
        return Util.dateToString(dateAttr, format);
    }

    public static Map<String, Map<String, String>> deepCloneMap(HashMap<String, HashMap<String, String>> obj) {
        Map<String, Map<String, String>> clonedMap = new HashMap<String, Map<String, String>>();
        for (String key : obj.keySet()) {
            Map<String, String> tempMap = new HashMap<String, String>();
            Object val = obj.get(key);
            // Values are copied one level deep. A value that is not a map becomes a one-entry map
            // under its own key.
            if (val instanceof Map) {
                Map<String, String> valueMap = obj.get(key);
                Iterator<String> keyIter = valueMap.keySet().iterator();
                while (keyIter.hasNext()) {
                    String subkey = keyIter.next();
                    tempMap.put(subkey, valueMap.get(subkey));
                }
            } else {
                tempMap.put(key, val.toString());
            }
            clonedMap.put(key, tempMap);
        }
        return clonedMap;
    }

    public static String getIPAddress(Long nIPAddress) {
        StringBuilder sb = new StringBuilder(15);
        for (int i = 0; i < 4; i++) {

            sb.insert(0, Long.toString(nIPAddress & 0xff));

            if (i < 3) {
                sb.insert(0, '.');
            }
            nIPAddress = nIPAddress >> 8;

        }
        return sb.toString();
    }

    /**
     * Method to build failover URL
     * @param url failure URL
     * @param server New server name to be built
     * @param port Port of new server
     * @return new failover URL
     */
    public static String getNewURL(String url, String server, String port) {
        String newUrl = null;
        if (null == port) {
            int indexOfColon = url.lastIndexOf(":");
            if (indexOfColon > url.indexOf("//")) {
                port = url.substring(indexOfColon + 1);
            }
        }
        // The scheme is always ldap, whatever the old URL used.
        newUrl = "ldap" + "://" + server + (null == port ? "" : ":" + port);
        return newUrl;
    }

    /**
     * This API will generate an ArrayList of LDAP search filters for paging search using the binary guid of the entries in the DC
     * 
     * @return filters
     */
    public static List<String> generateAutoPartitionFilters() {
        char hexChars[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
        List<String> partitionFilters = new ArrayList<String>();
        for (int secondLastChar = 0; secondLastChar < hexChars.length; secondLastChar++) {
            for (int lastChar = 0; lastChar < hexChars.length; lastChar++) {
                // There are 256 filters, one per value of the GUID's last byte, e.g.
                // (objectGUID=*\0a). Every entry has exactly one last byte, so the filters split
                // the entries with no overlap and no gap.
                String filter = "(objectGUID=*\\" + hexChars[secondLastChar] + hexChars[lastChar] + ")";
                partitionFilters.add(filter);
            }
        }
        return partitionFilters;
    }

    /**
     * This API will be used to incorporate auto partitioning filter with user partitioning filter.
     * 
     * @param iterateSearchFilter
     * @param guidFilter
     * @return
     */
    public static String getLDAPFilterForPartition(String iterateSearchFilter, String guidFilter) {
        // Form a logical AND of the partition filter and the iterate search filter. A search filter
        // without enclosing parentheses is wrapped in them first.
        StringBuilder iterateSearchFilterSB = new StringBuilder(iterateSearchFilter);
        StringBuilder partitionFilter = new StringBuilder("(&");
        // Wrapping happens only when neither end has a parenthesis. "cn=a" with (objectGUID=*\0a)
        // gives "(&(objectGUID=*\0a)(cn=a))".
        if (!iterateSearchFilter.startsWith("(") && !iterateSearchFilter.endsWith(")")) {
            iterateSearchFilterSB = new StringBuilder("(").append(iterateSearchFilter).append(")");
        }
        partitionFilter.append(guidFilter).append(iterateSearchFilterSB).append(")");
        return partitionFilter.toString();
    }

    /**
     * Check whether a string input is a numeric value
     * 
     * @param stringToParse
     *            - String value
     * @return boolean value
     */
    public static boolean isNumeric(String stringToParse) {
        if (null == stringToParse) {
            // null counts as numeric. Only the int range is accepted, so "2147483648" returns
            // false.
            return true;
        }

        try {
            Integer.parseInt(stringToParse);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Converts a List or String object to a list of strings.
     *         
     * @param o
     *            Object to be transcoded
     * @return List of string, or null for other types
     */
    public static List<String> otol(Object o) {
        List<String> l = null;
        if (null != o) {
            if (o instanceof java.util.List) {
                l = new ArrayList<String>();
                // This is a shallow copy, and elements are not checked to be Strings. Any type
                // other than List or String yields null.
                l.addAll((List)o);
            } else if (o instanceof String) {
                l = new ArrayList<String>();
                l.add((String)o);
            }
        }
        return l;
    }
    
    /**
     * Merge two cookie maps for any one domain and return a merged cookie map.
     * Values from newCookieMap override the ones in oldCookieMap.
     *
     * @param oldCookieMap
     *            cookie map containing existing values in domain
     * @param newCookieMap
     *            new cookie map or cookie returned from addition calls to domain
     * @return updatedCookieMap merged updatedCookieMap
     */
    public static HashMap<String, String> mergeCookieMapsForDomain(Map<String, String> oldCookieMap, Map<String, String> newCookieMap) {
        HashMap<String, String> updatedCookieMap = new HashMap<String, String>();
        if (!Util.isEmpty(oldCookieMap)) {
            updatedCookieMap.putAll(oldCookieMap);
        }

        if (!Util.isEmpty(newCookieMap)) {
            for (String key : Util.safeIterable(newCookieMap.keySet())) {
                // Entries from newCookieMap overwrite equal keys. The result is a new map, and
                // neither input is modified.
                updatedCookieMap.put(key, newCookieMap.get(key));
            }
        }

        return updatedCookieMap;
    }

    /**
     * Util to change the down-level logon name to user principal
     * 
     * @param logonNameInDownLevelFormat
     *            logonName in down level format, with prefix "\\"
     * @return loginNameInUserPrincipalName
     */

    public static String downLevelToUserPrincipalName(String logonNameInDownLevelFormat) {
        String loginNameInUserPrincipalName = null;
        // A backslash is required that is neither first nor last, and the first one splits the
        // name. "corp\jdoe" gives "jdoe@CORP"; anything else gives null.
        if (Util.isNotNullOrEmpty(logonNameInDownLevelFormat) && logonNameInDownLevelFormat.indexOf("\\") != 0
                && logonNameInDownLevelFormat.indexOf("\\") != -1
                && logonNameInDownLevelFormat.length() != logonNameInDownLevelFormat.indexOf("\\") + 1) {
            loginNameInUserPrincipalName = logonNameInDownLevelFormat.substring(0, logonNameInDownLevelFormat.indexOf("\\")).toUpperCase();
            loginNameInUserPrincipalName = logonNameInDownLevelFormat.substring((logonNameInDownLevelFormat.indexOf("\\") + 1),
                    logonNameInDownLevelFormat.length()) + "@" + loginNameInUserPrincipalName;
        }
        return loginNameInUserPrincipalName;
    }

    /**
     * Util to get the logonName excluding the domain name from down-level format prefix "\\
     * 
     * @param userNameWithDomainName
     *            user name with down level format with domain name prefix
     * @return userNameWithoutDomainName
     */

    public static String getUserNameWithoutDomainName(String userNameWithDomainName) {
        String userNameWithoutDomainName = null;
        if (Util.isNotNullOrEmpty(userNameWithDomainName) && userNameWithDomainName.indexOf("\\") != 0
                && userNameWithDomainName.indexOf("\\") != -1
                && userNameWithDomainName.length() != userNameWithDomainName.indexOf("\\") + 1) {
            // Same conditions as the down-level conversion above: "corp\jdoe" gives "jdoe",
            // otherwise null.
            userNameWithoutDomainName = userNameWithDomainName.substring((userNameWithDomainName.indexOf("\\") + 1), userNameWithDomainName.length());
        }
        return userNameWithoutDomainName;
    }

    /**
     * Util to return user name with it's's UPN
     * 
     * @param username
     *            user name
     * @param domainName
     *            domain name to which the user belongs
     * @return UPN user name
     */
    public static String userNameInUserPrincipalName(String username, String domainName) {
        String userNameInUpnFormat = null;
        if (Util.isNotNullOrEmpty(username) && Util.isNotNullOrEmpty(domainName)) {
            userNameInUpnFormat = username + "@" + domainName.toUpperCase();
        }

        return userNameInUpnFormat;
    }

    /**
     * A utility method to append object type to LDAP search filter, e.g. (objectClass=user).
     * 
     * @param ldapFilter
     *            LDAP filter in which object class is to be appended
     * @param objectClass
     *            it can be user / group / person etc objectClass
     * @return filter LDAP filter with object class addition
     */

    public static String appendObjectTypeToLDAPFilter(String ldapFilter, String objectClass) {
        String filterWithObjectClass = ldapFilter;
        // An empty filter or object class returns the filter unchanged.
        if (!Util.isEmpty(ldapFilter) && !Util.isEmpty(objectClass)) {
            if (!ldapFilter.startsWith("(")) {
                ldapFilter = "(" + ldapFilter + ")";
            }
            StringBuilder updatedFilter = new StringBuilder("(&");
            // "cn=a" with "user" gives "(&(objectClass=user)(cn=a))".
            updatedFilter.append("(").append("objectClass").append("=").append(objectClass.trim()).append(")")
                    .append(ldapFilter).append(")");
            filterWithObjectClass = updatedFilter.toString();
        }
        return filterWithObjectClass;
    }

    /**
     * This method will return the domain name from a user principal name
     * 
     * @param userPrinicpalName
     * @return
     */
    public static String getDomainName(String userPrinicpalName) {
        String domainName = null;
        if (userPrinicpalName.contains("@")) {
            // The split is at the first '@', and null is returned without one. The input must not
            // be null.
            domainName = userPrinicpalName.substring(userPrinicpalName.indexOf("@") + 1, userPrinicpalName.length());
        }
        return domainName;
    }
    
    /**
     * This method will return the userName from a user principal name
     * 
     * @param userPrinicpalName
     * @return
     */
    public static String getUserName(String userPrinicpalName) {
        String userName = null;
        if (userPrinicpalName.contains("@")) {
            userName = userPrinicpalName.substring(0, userPrinicpalName.indexOf("@"));
        }
        return userName;
    }
    
    /**
     * This method will change the UserPrincipalName suffix and give the result 
     * 
     * @param upn the upn value
     * @param toUpper the flag to decide uppercase or lowercase
     * @return
     */
    public static String changeUpnSuffix(String upn, boolean toUpper) {
        // upn must contain '@'; otherwise domainName is null and the case change throws.
        String domainName = ADUtil.getDomainName(upn);
        
        if (toUpper) {
            domainName = domainName.toUpperCase();
        } else {
            domainName = domainName.toLowerCase();
        }
        
        return ADUtil.getUserName(upn) + "@" + domainName;
    }    
    
    /**
     * This method will return the IP address for the global catalog.
     * 
     * @param gcIpWithPort ipAddress and port separated by colon.
     * @return 
     */
    public static String getGCIpAddressOnly(String gcIpWithPort) {
        String gcIpAddress = null;
        if (gcIpWithPort != null && gcIpWithPort.indexOf(":") > 0) {
            gcIpAddress =  gcIpWithPort.substring(0, gcIpWithPort.indexOf(":"));
        } else {
            gcIpAddress =  gcIpWithPort;            
        }        
        return gcIpAddress;        
    }

    /**
     * This method would return the Domain Name by removing the first label
     * from the fully qualified domain name.
     * 
     * @param fqdn: Fully Qualified Domain Name.
     * @return Domain Name extracted from the FQDN.
     */
    public static String getDomainNameFromFqdn(String fqdn) {
        String domainName = null;
        if(Util.isNotNullOrEmpty(fqdn)) {
            // Everything through the first dot is dropped: "dc1.corp.com" gives "corp.com". With
            // no dot, the whole string is returned.
            domainName = fqdn.substring(fqdn.indexOf(".") + 1, fqdn.length());
        }
        return domainName;
    }

    /**
     * This method returns true if SASL is enabled on any of the domains.
     * Otherwise false.
     * @param adConfig
     * @return
     */
    public static boolean isSASLEnabled(ADApplicationConfig adConfig){
        boolean isSaslEnabled = false;
        for(DomainConfig domainConfig: Util.safeIterable(adConfig.getDomainList())) {
            // The non-short-circuit OR visits every domain. A null domain list counts as empty.
            isSaslEnabled = isSaslEnabled | isSASLEnabled(domainConfig);
        }
        return isSaslEnabled;
    }

    /**
     * This method checks whether SASL is enabled for the domain config.
     * @param domainConfig The domain config.
     * @return True if sasl is enabled for the domain, otherwise returns false.
     */
    public static boolean isSASLEnabled(DomainConfig domainConfig){
        if(domainConfig == null) {
            return false;
        } else {
            // Only "strong" counts for a domain config, while the String overload also accepts
            // "GSSAPI".
            return "strong".equals(domainConfig.getAuthenticationType());
        }
    }

    /**
     * This method checks whether the authentication type enables SASL.
     * @param authenticationTypeVal The authentication type.
     * @return True if the authentication type enables sasl, otherwise returns false.
     */
    public static boolean isSASLEnabled(String authenticationTypeVal){
        if(authenticationTypeVal != null && ("strong".equals(authenticationTypeVal) ||
                "GSSAPI".equals(authenticationTypeVal))) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * This method checks whether SASL is enabled for the forest config.
     * @param forestConfig The forest config.
     * @return True if sasl is enabled for the forest, otherwise returns false.
     */
    public static boolean isSASLEnabled(ForestConfig forestConfig){
        if(forestConfig == null) {
            return false;
        } else {
            return "strong".equals(forestConfig.getAuthenticationType());
        }
    }
    
    /**
     * The method to return a Forest Config from populated connector attributes.
     *  
     * @return
     */
    public static ForestConfig populateForestConfigFromGCAttributes(ADLDAPConnector connectorInstance) throws ConnectorException {
        ForestConfig forestConfig = null;

        if(connectorInstance != null && connectorInstance.getApplication() != null) {
            Application app = connectorInstance.getApplication();

            String forestAdmin = (String) app.getAttributeValue("forestAdmin");
            String forestAdminPassword = (String) app.getAttributeValue("forestAdminPassword");
            String forestGC = (String) app.getAttributeValue("forestGC");
            boolean useSSLForGC = app.getBooleanAttributeValue("useSSLForGC");

            // A forest config is built only when all three attributes are non-empty; otherwise
            // null is returned.
            if(Util.isNotNullOrEmpty(forestAdmin) && Util.isNotNullOrEmpty(forestAdminPassword) && Util.isNotNullOrEmpty(forestGC)) {
                forestConfig = new ForestConfig(connectorInstance);
                forestConfig.setGcServer(forestGC);
                forestConfig.setUserName(forestAdmin);
                forestConfig.setPassword(forestAdminPassword);
                forestConfig.setUseTLS(useSSLForGC);
                // The forest name is always "defaultForest" for a config built from these
                // attributes.
                forestConfig.setForestName("defaultForest");
            }
        }

        return forestConfig;
    }
}
