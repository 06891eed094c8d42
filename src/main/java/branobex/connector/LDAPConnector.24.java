package branobex.connector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.naming.CompositeName;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import branobex.object.Schema;
import branobex.tools.Util;

public class LDAPConnector 
    extends AbstractIQserviceConnector
{
    ////////////////////////////////////////////////////////////////////////
    //
    // Fields
    //
    ////////////////////////////////////////////////////////////////////////
    
    private static Log log = LogFactory.getLog(LDAPConnector.class);

    // Request ID included in debug log messages.
    Integer _requestID;
    
    
    
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Methods
    //
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Determine if the object passed in is in the filter scope for this container
     * 
     * @param searchDN		String containing the full path to the starting point of the search
     * @param ldapContext	LdapContext object for connecting to the directory
     * @param strObjectDN	String containing the object's full path
     * @param schema		Schema object for the schema being searched
     * @return				Boolean indicating whether the search filter for this iterate search filter allows this object in the filter scope or not
     * @throws NamingException 
     * @throws ConnectorException 
     */
    private boolean isInFilterScope(String searchDN, LdapContext ldapContext, String strObjectDN, Schema schema) throws NamingException, ConnectorException {
        // Stays false for a null or empty object DN, or one outside the container path.
        boolean blnResult = false;
        
        // If the object's path doesn't contain the search container's path,
        // then the object is not in the filter scope. If it does contain
        // the search container's path without regard for case sensitivity,
        // check the search filter defined for this container and run a
        // search at the object's path to see if it returns this object.
        // If it is, then the object is in the filter scope. If it is not,
        // then the object is not in the filter scope.        
        if(Util.isNotNullOrEmpty(strObjectDN) && strObjectDN.toLowerCase().contains(searchDN.toLowerCase())) {
            // Subtree scope searched from the object's own DN matches the object or any entry
            // beneath it, so a match on a descendant also counts as in scope. The zero count and
            // time limits mean no limit, null returns all attributes, and links are not
            // dereferenced.
            SearchControls dirctrlSearchControls =
                new SearchControls(SearchControls.SUBTREE_SCOPE,
                                   0, 0, null, true, false);
            NamingEnumeration<SearchResult> enumResults = null;
            Map<String, String> containerMap = getContainerMap(schema);
            
            try {
                // A connection is opened only when the caller passes no context.
                if(ldapContext == null) ldapContext = this.connect();
                CompositeName cnTarget = new CompositeName(strObjectDN);
                // This map lookup uses the exact searchDN string, so it is case-sensitive, unlike
                // the containment check above.
                String strIterateSearchFilter = containerMap.get(searchDN);
                
                if(Util.isNotNullOrEmpty(strIterateSearchFilter)) {
                    enumResults = ldapContext.search(cnTarget, strIterateSearchFilter, dirctrlSearchControls);
                    if(enumResults != null && enumResults.hasMoreElements()) {
                        if(log.isDebugEnabled()) log.debug(_requestID + " isObjectInIterateFilterScope : results.hasMoreElements() returned true");
                        blnResult = true;
                    }
                    else {
                        if(log.isDebugEnabled()) log.debug(_requestID + " isObjectInIterateFilterScope : results.hasMoreElements() returned false");
                        blnResult = false;
                    }
                }
                else {
                    // A container with no filter accepts every object under its path.
                    blnResult = true;   // There is no search filter defined, so return true
                }
            }
            finally {
                // This runs even if the search throws. enumResults is still null when no search
                // was made.
                closeEnumeration(enumResults);
            }
        }
        
        return blnResult;
    }

    
    /**
     * Returns the maximum allowed aggregation retries, defaulting to 5
     * when the configured value is less than 1.
     */
    public int getMaxTimesToRetry() {
        // Any configured value below 1 falls back to 5. For example, 0 or -2 gives 5, and 3 gives
        // 3.
        int retryCounter = Util.otoi(getApplication().getAttributeValue("aggregationMaxRetries"));
        if (retryCounter < 1)
            retryCounter = 5;

        return retryCounter;
    }
    
    /**
     * Returns a map of search DN data for the object with the given identity.
     * 
     * @param strIdentity			String containing the identity of the object to find
     * @param listSearchDNs		List of object classes of the identity object
     * @return					Always null here.
     */
    protected HashMap<String, Object> getSearchDNMapFromIdentity(String strIdentity, List<String> listSearchDNs) {
        // The base implementation has no lookup and returns null.
        return null;
    }
    
    
    
    
    ////////////////////////////////////////////////////////////////////////
    //
    // Private methods
    //
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Checks to see if the key exists in the map.  If it does, add the new value to
     * the List.  If it doesn't create the new List with the key and the value.
     * 
     * @param multiValuedAttributes	Map containing the attributes
     * @param strAttrName	String containing the attribute to generate
     * @param objAttrVal	Object containing the atribute's values
     */
    private void generateMultiValuedAttribute(Map<String, List<String>> multiValuedAttributes, String strAttrName, Object objAttrVal) {
        // objAttrVal must be non-null because it is stored as its toString() form. Lists already
        // in the map must accept additions, since values are appended in place. Repeated values
        // are kept as duplicates.
        if (multiValuedAttributes.containsKey(strAttrName)) {
            List<String> attrValueList = multiValuedAttributes.get(strAttrName);
            attrValueList.add(objAttrVal.toString());
            
            multiValuedAttributes.put(strAttrName, attrValueList);
        } 
        else {
            List<String> attrValueList = new ArrayList<String>();
            attrValueList.add(objAttrVal.toString());
            
            multiValuedAttributes.put(strAttrName, attrValueList);
        }
    }

    
}
