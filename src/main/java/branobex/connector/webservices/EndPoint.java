/*
 * Holds the configuration of one HTTP call: URLs, HTTP method, operation type, rule names, header
 * and body maps, response mapping, paging settings and open-ended attributes. Setters and getters
 * store and return the references as given, except addHeader and setAttribute, which create their
 * containers on first use. toStringHeaders and toStringBody build masked copies for logging. They
 * hide the Authorization header and any header, form-data value or JSON body text that matches the
 * values kept under the "encrypted" attribute. clone builds a new instance whose map fields are
 * copied at every depth by copyMap, so the copy's body or headers can be edited without changing
 * the original.
 */
package branobex.connector.webservices;

import connector.common.Util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.object.Attributes;

public class EndPoint implements Cloneable {

	private static Log log = LogFactory.getLog(EndPoint.class);

    private String _afterRule                = null;
    private String _beforeRule               = null;
    private String _parseRule                = null;
    private String _contextUrl               = null;
    private String _baseUrl                  = null;
    private String _fullUrl                  = null;
    private String _httpMethodType           = null;
    private String _operationType            = null;
    private String _rootPath                 = null;
    private String _uniqueNameForEndPoint    = null;
    private String paginationSteps;
    /**
     * Paging starts at offset 0 and pages of 50 unless the setters below change them.
     */
    private int pagingInitialOffset    = 0;
    private int pagingSize             = 50;

    private Map _resMappingObj  = null;
    private Map _header         = null;
    private Map _body           = null;
    private Map<String, List<?>> possibleHttpErrors;
    private Map<String, String> xpathNamespaces;

    private List _responseCode  = null;
    /**
     * Stays 0 until setSequenceNumberForEndpoint is called, since an int field has no null state.
     */
    private int _sequenceNumberForEndpoint;

    /**
     * Additional attributes which can used to extend the model to support
     * specific functionality.
     */
    private Attributes _attributes;

    /**
     * set after rule
     * @param value
     */
    public void setAfterRule( final String value ) {
        _afterRule = value;
    }

    /**
     * set beforeRule
     * @param value
     */
    public void setBeforeRule( final String value ) {
        _beforeRule = value;
    }

    public void setParseRule( final String value ) {
        _parseRule = value;
    }

    public void setContextUrl( final String value ) {
        _contextUrl = value;
    }

    /**
     * set http method type
     * @param value
     */
    public void setHttpMethodType( final String value ) {
        _httpMethodType = value;
    }

    public void setOperationType( final String value ) {
        _operationType = value;
    }

    public void setRootPath( final String value ) {
        _rootPath = value;
    }

    public void setFullUrl( final String value ) {
        _fullUrl = value;
    }

    public void setBaseUrl( final String value ) {
        _baseUrl = value;
    }

    public void setSequenceNumberForEndpoint(int value) {
        _sequenceNumberForEndpoint = value;
    }

    public void setUniqueNameForEndPoint(String value) {
        _uniqueNameForEndPoint = value;
    }

    /**
     * set response attribute mapping object.
     * @param value
     */
    public void setResMappingObj( final Map value ) {
        _resMappingObj = value;
    }

    /**
     * set Request Header Map (key , value pair of json object)
     * @param value
     */
    public void setHeader( final Map value ) {
        _header = value;
    }

    /**
     * Creates the header map on first use, so headers can be added before setHeader is ever
     * called; an existing key is overwritten.
     */
    public void addHeader(String entry, String value) {
        if (null==_header) {
            _header = new HashMap();
        }
        _header.put(entry, value);
    }

    /**
     * set Request json object
     * @param value
     */
    public void setBody( final Map value ) {
        _body = value;
    }

    public void setResponseCode(final List value) {
        _responseCode = value;
    }

    public String getAfterRule() {
        return _afterRule;
    }
    public String getBeforeRule() {
        return _beforeRule;
    }

    public String getParseRule() {
        return _parseRule;
    }

    public String getContextUrl() {
        return _contextUrl;
    }

    public String getHttpMethodType() {
        return _httpMethodType;
    }

    public String getOperationType() {
        return _operationType;
    }

    public String getRootPath() {
        return _rootPath;
    }

    public String getFullUrl() {
        return _fullUrl;
    }

    public String getBaseUrl() {
        return _baseUrl;
    }

    public int getSequenceNumberForEndpoint() {
        return _sequenceNumberForEndpoint;
    }

    public String getUniqueNameForEndPoint() {
        return _uniqueNameForEndPoint;
    }

    public Map getResMappingObj() {
        return _resMappingObj;
    }

    /**
     *
     * @return http headers
     */
    public Map getHeader() {
        return _header;
    }

    public Map getBody() {
        return _body;
    }

    public List getResponseCode() {
        return _responseCode;
    }


    public Attributes getAttributes() {
        return this._attributes;
    }

    /**
     * Returns null both when no attribute was ever set and when the name is absent.
     */
    public Object getAttribute(String name) {
        return (this._attributes != null) ? this._attributes.get(name) : null;
    }

    public boolean getBooleanAttributeValue(String name) {
        // With no attributes the result comes from Util.otob(null) rather than from the attribute
        // store.
        return this._attributes != null ? _attributes.getBoolean(name) : Util.otob(null);
    }

    public String getStringAttributeValue(String name) {
        return this._attributes != null ? this._attributes.getString(name) : null;
    }


    /**
     * The Attributes store is created lazily here, so the getters above must handle a null
     * _attributes.
     */
    public void setAttribute(String name, Object val) {
        if (null == _attributes) {
            _attributes = new Attributes();
        }
        _attributes.put(name, val);
    }

    /**
     * @return the paginationSteps
     */
    public String getPaginationSteps() {
        return paginationSteps;
    }

    /**
     * @param string the paginationSteps to set
     */
    public void setPaginationSteps(String string) {
        paginationSteps = string;
    }


    public Map<String, String> getXpathNamespaces() {
        return xpathNamespaces;
    }

    public void setXpathNamespaces(Map<String, String> xpathNamespaces) {
        this.xpathNamespaces = xpathNamespaces;
    }

    /**
     * @return the pagingInitialOffset
     */
    public int getPagingInitialOffset() {
        return pagingInitialOffset;
    }

    /**
     * @param pagingInitialOffset the pagingInitialOffset to set
     */
    public void setPagingInitialOffset(int pagingInitialOffset) {
        this.pagingInitialOffset = pagingInitialOffset;
    }

    /**
     * @return the pagingSize
     */
    public int getPagingSize() {
        return pagingSize;
    }

    /**
     * @param pagingLimit the pagingSize to set
     */
    public void setPagingSize(int pagingLimit) {
        this.pagingSize = pagingLimit;
    }

   /**
    * @return the possibleHttpErrors
    */
   public Map<String, List<?>> getPossibleHttpErrors() {
     return possibleHttpErrors;
   }

   /**
    * @param possibleHttpErrors the possibleHttpErrors to set
    */
   public void setPossibleHttpErrors(Map<String, List<?>> possibleHttpErrors) {
     this.possibleHttpErrors = possibleHttpErrors;
   }

    /**
     * The values go into the attribute store under the key "encrypted", which is where
     * getEncryptedAttrValues and both masking methods read them from.
     */
    public void setEncryptedAttrValues(Collection<Object> encryptedAttrValues) {
        setAttribute("encrypted", encryptedAttrValues);
    }

    /**
     * Returns an empty list instead of null when there are no attributes or the stored collection
     * is empty, so callers can loop over the result directly.
     */
    public Collection<Object> getEncryptedAttrValues() {
        if (null == _attributes) {
            return Collections.emptyList();
        }
        // Unchecked cast: whatever was stored under "encrypted" must be a Collection, or this line
        // throws ClassCastException.
        Collection<Object> encAttrs = (Collection<Object>) this._attributes.get("encrypted");
        return (Util.isEmpty(encAttrs) ? Collections.emptyList() : encAttrs);
    }

    @Override
    public String toString() {
        // Only the header and body are masked; the other fields, including _resMappingObj and
        // _responseCode, are printed as they are.
        String _bodyString = toStringBody();
        String headerCopy = toStringHeaders();
        return "EndPoint [_afterRule=" + _afterRule + ", _beforeRule=" + _beforeRule + ", _contextUrl=" + _contextUrl
                + ", _fullUrl=" + _fullUrl + ", _httpMethodType=" + _httpMethodType + ", _operationType="
                + _operationType + ", _rootPath=" + _rootPath + ", _uniqueNameForEndPoint=" + _uniqueNameForEndPoint
                + ", paginationSteps=" + paginationSteps + ", pagingInitialOffset=" + pagingInitialOffset
                + ", pagingSize=" + pagingSize + ", _resMappingObj=" + _resMappingObj + ", _header=" + headerCopy
                + ", _body=" + _bodyString + ", _responseCode=" + _responseCode + ", _sequenceNumberForEndpoint="
                + _sequenceNumberForEndpoint + ", xpathNamespaces=" + xpathNamespaces
                + ", possibleHttpErrors=" + possibleHttpErrors
                 + "]";
    }

    public String toStringHeaders() {
        // Works on a copy so that masking never overwrites the live header map; a null header
        // yields an empty map, on which the put below is never reached.
        Map headerCopy = (null == _header) ? Collections.emptyMap() : new HashMap(_header);
        // Only the exact key "Authorization" is matched here; other spellings are left to the
        // encrypted-value check below.
        if (headerCopy.containsKey("Authorization")) {
            headerCopy.put("Authorization", "*****");
        }

        /** Mask  Access Tokens **/
        if (!Util.isEmpty(this.getEncryptedAttrValues()) && !Util.isEmpty(headerCopy)) {
            Iterator<Map.Entry<String, Object>> itr = headerCopy.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, Object> entry = itr.next();
                // The test is that the header value occurs inside an encrypted value. For example,
                // encrypted "Bearer abc123" masks a header whose value is "abc123".
                for (Object encAttrValue : this.getEncryptedAttrValues()) {
                    if (null != encAttrValue && null != entry.getValue() &&
                            encAttrValue.toString().contains(entry.getValue().toString())) {
                        entry.setValue("*****");
                    }
                }
            }
        }
        return headerCopy.toString();
    }

    public String toStringBody() {
        // copyMap copies nested maps, so masking bodyFormData below edits only this copy. It also
        // drops null values, so entry.getValue() in the form-data loop is never null.
        Map<String, Object> bodyCopy = copyMap(_body);


        // For a password change the whole body is hidden, before any per-value masking is
        // attempted.
        if (Util.isNotNullOrEmpty(_operationType) && _operationType.equals("Change Password")) {
            return "*****";
        }

        /** Mask  Access Tokens **/
        if (!Util.isEmpty(this.getEncryptedAttrValues()) && !Util.isEmpty(_body)) {
            Map<String, Object> bodyFormMap = (Map<String, Object>) bodyCopy.get("bodyFormData");
            Collection<Object> encValues = this.getEncryptedAttrValues();
            if (!Util.isEmpty(bodyFormMap)) {
                
                // A form value is masked when it occurs inside any encrypted value, the same test
                // the header masking uses.
                for (Map.Entry<String, Object> entry : bodyFormMap.entrySet()) {
                    for (Object encAttrValue : this.getEncryptedAttrValues()) {
                        if (null != encAttrValue &&
                                encAttrValue.toString().contains(entry.getValue().toString())) {
                            entry.setValue("*****");
                        }
                    }
                }
            }

            String jsonbody = (String) bodyCopy.get("jsonBody");
            // Unescaping first lets the literal token match text that was stored XML-escaped.
            jsonbody = StringEscapeUtils.unescapeXml(jsonbody);

            if (!Util.isEmpty(jsonbody)) {
                for (Object encVal : encValues) {
                    if(null != encVal && encVal.toString().trim().length() > 0) {
                        // A value with exactly two space-separated parts is reduced to its second
                        // part. For example, "Bearer abc" is searched as "abc", while "abc" or "a
                        // b c" is searched whole.
                        String[] accessTokenInfo = encVal.toString().split(" ");
                        encVal = accessTokenInfo.length != 2 ?
                                encVal : accessTokenInfo[1];
                        // String.replace swaps every literal occurrence, not just the first.
                        jsonbody = jsonbody.replace(encVal.toString(), "*****");
                    }
                }
                // The unescaped text is what gets logged, and it is written back only when a JSON
                // body was present.
                bodyCopy.put("jsonBody", jsonbody);
            }
        }
        return bodyCopy.toString();
    }

    /**
     * Copies enough that processors can modify the copy without
     * affecting the original; nested maps in body, header and the
     * other map fields are copied as well.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        // A fresh instance is filled field by field rather than via super.clone, so each map field
        // can be deep-copied independently.
        EndPoint endPtObj = new EndPoint();

        endPtObj.setAfterRule(this._afterRule);
        endPtObj.setBeforeRule(this._beforeRule);
        endPtObj.setParseRule(this._parseRule);
        endPtObj.setContextUrl(this._contextUrl);
        endPtObj.setBaseUrl(this._baseUrl);
        endPtObj.setFullUrl(this._fullUrl);
        endPtObj.setHttpMethodType(this._httpMethodType);
        endPtObj.setOperationType(this._operationType);
        endPtObj.setResponseCode(this._responseCode);
        endPtObj.setRootPath(this._rootPath);
        endPtObj.setSequenceNumberForEndpoint(this._sequenceNumberForEndpoint);
        endPtObj.setUniqueNameForEndPoint(this._uniqueNameForEndPoint);
        endPtObj.setPaginationSteps(this.paginationSteps);
        endPtObj.setPagingInitialOffset(this.pagingInitialOffset);
        endPtObj.setPagingSize(this.pagingSize);

        // copyMap never returns null, so a null body or header becomes an empty map in the clone.
        // Lists such as _responseCode are shared with the original; the attributes are copied.
        endPtObj._attributes = (null == this._attributes) ? null : new Attributes(this._attributes);
        endPtObj.setBody(copyMap(this._body));

        endPtObj.setHeader(copyMap(this._header));
        endPtObj.setResMappingObj(copyMap(this._resMappingObj));
        endPtObj.setXpathNamespaces(copyMap(this.xpathNamespaces));
        endPtObj.setPossibleHttpErrors(copyMap(this.possibleHttpErrors));
        return endPtObj;
    }

    /**
     * Always returns a new mutable HashMap, even for null or empty input. Entries whose key fails
     * Util.isNotNullOrEmpty or whose value is null are dropped. Values that are maps are copied
     * recursively, and all other values are shared with the source.
     */
    private Map copyMap(Map<String,?> tempMapObj){
        Map mapObj = new HashMap();
        if (!Util.isEmpty(tempMapObj)) {
            for (Map.Entry<String, ?> entry : tempMapObj.entrySet()) {
                String strKey = entry.getKey();
                Object obj = entry.getValue();
                if (Util.isNotNullOrEmpty(strKey) &&
                        obj != null) {

                    // Only Map values are copied; a List or other object inside the map stays the
                    // same instance in both copies.
                    if(obj instanceof Map){
                        mapObj.put(strKey, copyMap((Map)obj));
                    }else{
                        mapObj.put(strKey, obj);
                    }

                }
            }
        }
        return mapObj;
    }

}
