package eldevan.connector;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import eldevan.Log;

import org.apache.commons.logging.LogFactory;

/**
 * This builds a java.net.Proxy for a target URL from the standard Java proxy system properties. It
 * returns null when no proxy should be used.
 */
public class ConnectorProxy
{
	private static final String SYSTEM_PROPERTIES_HTTPS_PROXYHOST = "https.proxyHost";
	private static final String SYSTEM_PROPERTIES_HTTP_PROXYHOST = "http.proxyHost";
	private static final String SYSTEM_PROPERTIES_HTTP_PROXYUSER = "http.proxyUser";
	private static final String SYSTEM_PROPERTIES_HTTP_PROXYPASSWORD = "http.proxyPassword";
	private static final String SYSTEM_PROPERTIES_HTTPS_PROXYPORT = "https.proxyPort";
	private static final String SYSTEM_PROPERTIES_HTTP_PROXYPORT = "http.proxyPort";
	private static final String SYSTEM_PROPERTIES_HTTPS_PROXYUSER = "https.proxyUser";
	private static final String SYSTEM_PROPERTIES_HTTPS_PROXYPASSWORD = "https.proxyPassword";
	private static final String SYSTEM_PROPERTIES_HTTP_NON_PROXYHOSTS = "http.nonProxyHosts";
	private static final String PROTOCOL_HTTP = "http";
	private static final String PROTOCOL_HTTPS = "https";
	private Log _log;
	private static org.apache.commons.logging.Log log = LogFactory.getLog(ConnectorProxy.class);
	
	public ConnectorProxy() {}
	public ConnectorProxy(Log logObject) {
		_log = logObject;
	}
	
	/**
	 * This is a snapshot shared by all instances. Once filled, later system property changes are
	 * ignored until readSystemProperties runs again.
	 */
	private static volatile HashMap<String, String> _sysProxyProps = null;
	
	/**
	 * The commons logger is used when _log is null, and also when _log is set but has debug turned
	 * off.
	 */
	private void printDebugLogs(String message) {
		if(null != _log && _log.isDebugEnabled())
			_log.debug(message);
		else
			if(null != log && log.isDebugEnabled())
				log.debug(message);
	}
	private void printTraceLogs(String message) {
		if(null != _log && _log.isTraceEnabled())
			_log.trace(message);
		else
			if(null != log && log.isTraceEnabled())
				log.trace(message);
	}
	
	/**
	 * Returns null until the first read. The returned map is the cached one itself, not a copy.
	 */
	public static Map<String, String> getSysProxyProps() {
		return _sysProxyProps;
	}
	
	/**
	 * Read System properties to set proxy host, port and User name & password
	 */
	public synchronized void readSystemProperties() {
		Properties systemProperties = System.getProperties();
		
		// Each call replaces the whole map. Properties that are not set are stored with null
		// values.
		HashMap<String,String> props = new HashMap<String,String>();
		props.put(SYSTEM_PROPERTIES_HTTP_PROXYHOST,systemProperties.getProperty(SYSTEM_PROPERTIES_HTTP_PROXYHOST));
		props.put(SYSTEM_PROPERTIES_HTTP_PROXYPORT, systemProperties.getProperty(SYSTEM_PROPERTIES_HTTP_PROXYPORT));
		props.put(SYSTEM_PROPERTIES_HTTPS_PROXYHOST,systemProperties.getProperty(SYSTEM_PROPERTIES_HTTPS_PROXYHOST));
		props.put(SYSTEM_PROPERTIES_HTTPS_PROXYPORT, systemProperties.getProperty(SYSTEM_PROPERTIES_HTTPS_PROXYPORT));
		props.put(SYSTEM_PROPERTIES_HTTP_NON_PROXYHOSTS, systemProperties.getProperty(SYSTEM_PROPERTIES_HTTP_NON_PROXYHOSTS));
		props.put(SYSTEM_PROPERTIES_HTTP_PROXYUSER,systemProperties.getProperty(SYSTEM_PROPERTIES_HTTP_PROXYUSER));
		props.put(SYSTEM_PROPERTIES_HTTP_PROXYPASSWORD, systemProperties.getProperty(SYSTEM_PROPERTIES_HTTP_PROXYPASSWORD));
		props.put(SYSTEM_PROPERTIES_HTTPS_PROXYUSER,systemProperties.getProperty(SYSTEM_PROPERTIES_HTTPS_PROXYUSER));
		props.put(SYSTEM_PROPERTIES_HTTPS_PROXYPASSWORD, systemProperties.getProperty(SYSTEM_PROPERTIES_HTTPS_PROXYPASSWORD));
		_sysProxyProps = props;
		
		Map<String,String> shown = new HashMap<String,String>(props);
		shown.remove(SYSTEM_PROPERTIES_HTTP_PROXYPASSWORD);
		shown.remove(SYSTEM_PROPERTIES_HTTPS_PROXYPASSWORD);
		printDebugLogs("Proxy : System Properties Scanned : " + shown);
	}
	
	/**
	 * Get the Java Proxy object with proxy host and port configured in system properties
	 * @param targetURL The target URLs which is being accessed through proxy
	 * @return Java Proxy object
	 */
	public Proxy getProxy(URL targetURL) {

		// Call this function only if _sysProxyProps is not initialized 
		// assumes that _sysProxyProps data does not change after initialization
		if(_sysProxyProps == null)
			readSystemProperties();
		
		Proxy proxy = null;
		
		// targetURL must not be null, because this call is outside the try block.
		String host = targetURL.getHost();
		printDebugLogs("Proxy : Host name resolved : "+ host);
		
		boolean isNonProxyHost = validateNonProxyHosts(host);
		
		// The exclusion list comes from http.nonProxyHosts and applies to https targets as well.
		// It is checked before any proxy lookup.
		if(isNonProxyHost) {
			printDebugLogs("Proxy : Target host is not allowed for proxy. Host name contains in the nonProxyHosts list");
			return null;
		}
		
		try {
			//Check the URL Protocol and get the corresponding (http and https) proxy host and port from the system properties if they are configured
			printDebugLogs("Proxy : Getting proxy details. URL : " + targetURL);
			
			String proxyDetail = null;
			int portDetail = -1;
			
			if(targetURL.getProtocol().equalsIgnoreCase(PROTOCOL_HTTP)) {
				if(!isNullOrEmpty(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTP_PROXYHOST))) {
					proxyDetail = _sysProxyProps.get(SYSTEM_PROPERTIES_HTTP_PROXYHOST);
					printDebugLogs("Proxy : systemProperty HttpHost : " + proxyDetail);
				}
				if(!isNullOrEmpty(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTP_PROXYPORT))) {
					// A non-numeric port throws NumberFormatException here. InetSocketAddress
					// rejects ports outside 0 to 65535. Both are caught below, and the result is
					// no proxy.
					portDetail = Integer.parseInt(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTP_PROXYPORT));
					printDebugLogs("Proxy : systemProperty HttpPort : " + portDetail);
				}
			}else if(targetURL.getProtocol().equalsIgnoreCase(PROTOCOL_HTTPS)){
				if(!isNullOrEmpty(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTPS_PROXYHOST))) {
					proxyDetail = _sysProxyProps.get(SYSTEM_PROPERTIES_HTTPS_PROXYHOST);
					printDebugLogs("Proxy : systemProperty HttpsHost : " + proxyDetail);
				}
				if(!isNullOrEmpty(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTPS_PROXYPORT))) {
					portDetail = Integer.parseInt(_sysProxyProps.get(SYSTEM_PROPERTIES_HTTPS_PROXYPORT));
					printDebugLogs("Proxy : systemProperty HttpsPort : " + portDetail);
				}
			}
				
			// A port of -1 means "not configured". A proxy is built only when both host and port
			// are set for the URL's protocol. Any protocol other than http or https gets no proxy.
			if((null != proxyDetail) && (-1 != portDetail))
				proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyDetail, portDetail));
			
		} catch (Exception e) {
			if(null != _log && _log.isDebugEnabled()){
				_log.debug("Proxy : Exception during checking and setting proxy : " + e.getMessage(), e);
				_log.debug("Proxy : Default or no proxy will be set");
			}else {
				if(log.isDebugEnabled()){
					log.debug("Proxy : Exception during checking and setting proxy : " + e.getMessage(), e);
					log.debug("Proxy : Default or no proxy will be set");
				}
			}
			proxy = null;
		}
		
		return proxy;
	}
		
	public boolean validateNonProxyHosts(String host){
		
		// Boolean to check if the Request Host is to be set with proxy or not
		boolean hasHostInNonProxyList = false;
		
		// This needs the snapshot to exist first. getProxy makes sure of that before calling here.
		String nonProxyHosts = _sysProxyProps.get(SYSTEM_PROPERTIES_HTTP_NON_PROXYHOSTS);
		printDebugLogs("Proxy : systemProperty nonProxyHosts : " + nonProxyHosts);

		boolean value = isHostInNonProxyList(host, nonProxyHosts);
		printDebugLogs("Proxy : isHostInNonProxyList() returned : " + value);
		
		if(value != false)
			hasHostInNonProxyList = true;
		
		return hasHostInNonProxyList;
	}
	
	/**
	 * Check if host present in the nonProxyHost list found in System Properties
	 * @param host hostName to check the presence in the list
	 * @param nonProxyHosts exclude proxy list found in system properties
	 * @return true if host found in the list, false if not found
	 */
	private boolean isHostInNonProxyList(String host, String nonProxyHosts){
		
		if(nonProxyHosts == null || host == null)
			return false;
		
		// Token to split the systemProperty nonProxyHosts based on '|' & '"'
		StringTokenizer tokenizer = new StringTokenizer(nonProxyHosts, "|\"");
		
		// Iterating through each host in the list using tokens
		while(tokenizer.hasMoreTokens()) {
			String pattern=tokenizer.nextToken();
			// Hosts are always compared case-insensitively, one character at a time in upper case.
			boolean value = match(pattern, host, false);
			printTraceLogs("Proxy : match() returned : " + value);
			if(value)
				return true;
		}
		return false;
	}
    
    /**
     * Wildcard pattern matching for '*' defined as zero or more characters.<br>
     * The Wildcard '*' support for any combination like below:<br>
     * 1. xyz* to allow any string starting with xyz<br>
     * 2. *xyz to allow any string ending with xyz<br>
     * 3. *xyz* to allow any string contain xyz<br>
     * 4. xyz*abc to allow any string between xyz and abc<br>
     * <br>
     * The solution is generic for any possibility for '*' in the pattern string<br>
     * 
     * <b>Algorithm of Matching:</b>
     * 1. Match the characters before the first '*' and after the last '*'<br>
     * 2. Search each segment between two '*' in the remaining part of the string */
    private boolean match(String pattern, String str, boolean isCaseSensitive) {
    	printTraceLogs("Proxy : Enter match(), pattern : " + pattern + " , str : " + str);
    	boolean containsStar = false;
    	char[] patArr = pattern.toCharArray();
    	char[] strArr = str.toCharArray();
    	int patIdxStart = 0;
    	int patIdxEnd = patArr.length - 1;
    	int strIdxStart = 0;
    	int strIdxEnd = strArr.length - 1;
    	
    	printTraceLogs("Proxy : Indexes - patIdxEnd : " + patIdxEnd + " , strIdxEnd :" + strIdxEnd);
    	
    	/* -> ch, *, etc. has same meaning irrespective of case sensitive
    	 * checking whether the pattern contains any '*' */
    	for (int i = 0; i < patArr.length; i++) {
			if (patArr[i] == '*'){
				containsStar = true;
				break;
    		}
    	}
    	
    	printTraceLogs("Proxy : contains star : "+containsStar);
    	
    	if (!containsStar){
    		// With no star, the lengths must be equal. Comparing last indexes is the same check.
    		if (patIdxEnd != strIdxEnd) return false;
    		
    		for (int i = 0; i <= patIdxEnd; i++) {
    			char ch = patArr[i];
        		printTraceLogs("Proxy : loop_1 Characetr mismatch check : ch :" + ch + " , starArr : " + String.valueOf(strArr) + " , i : " + i + " , isCaseSesitive : " + isCaseSensitive); 
    			if ((isCaseSensitive) && ch != strArr[i])
                    return false;
    			if ((!isCaseSensitive) && Character.toUpperCase(ch) != Character.toUpperCase(strArr[i]))
                    return false;
    		}
    		printTraceLogs("Proxy : String matches against pattern : " + pattern + " , str : " + str);
    		return true;
    	}
         // Pattern is a single '*'
         if (patIdxEnd == 0) return true;
         int patIdxTmp = -1;
         
         //Compare characters until type '*'
 		char ch;
         while ((ch = patArr[patIdxStart]) != '*' && strIdxStart <= strIdxEnd) {
        	 printTraceLogs("Proxy : loop_2 Characetr mismatch check before * : ch :" + ch + " , starArr : " + String.valueOf(strArr) + " , strIdxEnd : " + strIdxEnd + " , isCaseSesitive : " + isCaseSensitive);
 			if ((isCaseSensitive) && ch != strArr[strIdxStart])
 				return false;
 			if ((!isCaseSensitive) && Character.toUpperCase(ch) != Character.toUpperCase(strArr[strIdxStart]))
 				return false;

 			patIdxStart++;
 			strIdxStart++;
         }
         
         //the whole string was consumed before reaching a '*'
 		printTraceLogs("Proxy : variables - strIdxStart : " + strIdxStart + " , strIdxEnd : " + strIdxEnd);
         // This also covers an empty host, since strIdxEnd starts at -1. Then the pattern matches
         // only if it has nothing but stars.
         if (strIdxStart > strIdxEnd) {
             //end of string - the rest of the pattern must be '*' only
             for (int i = patIdxStart; i <= patIdxEnd; i++) {
        		 printTraceLogs("Proxy : loop_3 patArr : " + patArr.toString() + " , i " + i);
                 if (patArr[i] != '*')
                     return false;
             }
             return true;
         }
        
         //update the end indexes of pattern and string and compare the characters after the last '*'
         while ((ch = patArr[patIdxEnd]) != '*' && strIdxStart <= strIdxEnd) {
        	 printTraceLogs("Proxy : loop_4 Characetr mismatch check before * : ch :" + ch + " , patArr : " + String.valueOf(patArr) + " , patIdxEnd : " + patIdxEnd + " ,strIdxStart : " + strIdxStart + " , strIdxEnd : " + strIdxEnd + " , isCaseSesitive : " + isCaseSensitive);
 			if ((isCaseSensitive) && ch != strArr[strIdxEnd])
   				return false;
 			if ((!isCaseSensitive) && Character.toUpperCase(ch) != Character.toUpperCase(strArr[strIdxEnd]))
   				return false;

             	patIdxEnd--;
             	strIdxEnd--;
         }
         
         
         // if the string is consumed from the end, the rest of the pattern must be '*' only
		 printTraceLogs("Proxy : variables - patIdxEnd : " + patIdxEnd + " , strIdxEnd : " + strIdxEnd + " , patIdxStart : " + patIdxStart);
         if (strIdxStart > strIdxEnd) {
             //end of string 
             for (int i = patIdxStart; i <= patIdxEnd; i++) {
            	 printTraceLogs("Proxy : loop_5 patArr : " + patArr.toString() + " , i " + i);
                 if (patArr[i] != '*')
                     return false;
             }
             return true;
         }
        
 		printTraceLogs("Proxy : variables - patIdxEnd : " + patIdxEnd + " , strIdxEnd : " + strIdxEnd + " , patIdxStart : " + patIdxStart + " , strIdxStart : "+ strIdxStart);
         // Each middle segment takes its leftmost match. That is enough here because the prefix
         // and suffix are already fixed. Example: pattern "ab*cd*ef" on "abXcdYef" leaves "XcdY"
         // and the segment "cd", which is found at index 3.
         while ((patIdxStart != patIdxEnd) && (strIdxStart <= strIdxEnd)) {
             
             patIdxTmp = -1;
             
             for (int i = patIdxStart + 1; i <= patIdxEnd; i++) {
            	 printTraceLogs("Proxy : loop_5 patArr : " + patArr.toString() + " , i " + i);
                 if (patArr[i] == '*') {
                     patIdxTmp = i;
                     break;
                 }
             }
     		printTraceLogs("Proxy : variables - patIdxTmp : " + patIdxTmp + " , patIdxStart : "+ patIdxStart); 
             // Adjacent stars such as "**" act like one star, so the extra one is skipped without
             // searching.
             if (patIdxTmp == patIdxStart + 1) {
                 // two '*' in a row
                 patIdxStart++;
                 continue;
             }
    
             // This is the length of the segment between the two stars. If it is longer than the
             // remaining string, the search loop below never runs, found stays -1 and the match
             // fails.
             int patLength = (patIdxTmp - patIdxStart - 1);
             int strLength = (strIdxEnd - strIdxStart + 1);
             int found = -1;

     		printTraceLogs("Proxy : variables - patIdxTmp : " + patIdxTmp + " , patIdxStart : "+ patIdxStart + " , patLength : " + patLength + " , strLength : " + strLength);
            // search the segment between the two '*' in the remaining string
            strLoop:
            for (int i = 0; i <= strLength - patLength; i++) {
                for (int j = 0; j < patLength; j++) {
	     			ch = patArr[patIdxStart + j + 1];
	     			printTraceLogs("Proxy : loop_6 ch : " + ch + " , patArr : " + patArr.toString() + " , patIdxStart : "+patIdxStart + " , i " + i);
	     			if ((isCaseSensitive) && ch != strArr[strIdxStart + i + j]) {
	     				printTraceLogs("Proxy : looping strLoop");
	     				continue strLoop;
	     			}
	     			if ((!isCaseSensitive) && Character.toUpperCase(ch) != Character.toUpperCase(strArr[strIdxStart + i + j])) {
	     				printTraceLogs("Proxy : looping strLoop");
	     				continue strLoop;
	     			}
    			}
            	
    			found = strIdxStart + i;
    			printTraceLogs("Proxy : variable - found : " + found);
    			break;
            }
    
            if (found == -1) return false;
            
            patIdxStart = patIdxTmp;
            // The next search starts just after the found segment, so two segments can never
            // overlap in the string.
            strIdxStart = found + patLength;
        }
        
 		printTraceLogs("Proxy : variables - patIdxStart : " + patIdxStart + " , patIdxEnd : " + patIdxEnd);
        // The string may be used up while pattern characters are still left. The match holds only
        // if every leftover pattern character is a star.
        for (int i = patIdxStart; i <= patIdxEnd; i++) {
            if (patArr[i] != '*')
                return false;
    	}
    
    	return true;
	}

    /**
     * A value of only whitespace counts as unset. So "http.proxyHost= " gives no proxy.
     */
    private boolean isNullOrEmpty(String str) {
		if(str==null)
			return true;
		else 
			return str.trim().length() == 0;
	}
}
