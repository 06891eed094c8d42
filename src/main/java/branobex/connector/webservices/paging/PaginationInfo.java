/*
 * Carries the request and response of one paging step, a map of named values and a stop flag; most
 * setters return the instance so calls can be chained, while setApplication and setTerminate
 * return nothing. calculateDataHash fingerprints the response body into dataHash, so two responses
 * can be compared by their hashes.
 */
package branobex.connector.webservices.paging;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.DatatypeConverter;

public class PaginationInfo {

  private Object application;

  private Object endpoint;

  private Object requestBody;

  private Map<String, String> requestHeaders;

  private String responseBody;

  private Map<String, String> responseHeaders;

  private String dataHash;

  /**
   * Created empty and handed out directly by getVariableMap, so callers add entries to this
   * instance's map.
   */
  private Map<String, Object> variableMap = new HashMap<String, Object>();

  /**
   * Starts as FALSE; isTerminate unboxes it, so after setTerminate(null) it throws
   * NullPointerException.
   */
  private Boolean terminate = Boolean.FALSE;

  public Object getApplication() {
    return application;
  }

  public void setApplication(Object application) {
    this.application = application;
  }
  
  public PaginationInfo setEndpoint(Object endpoint) {
    this.endpoint = endpoint;
    return this;
  }

  public PaginationInfo setRequestBody(Object requestBody) {
    this.requestBody = requestBody;
    return this;
  }

  public PaginationInfo setRequestHeaders(Map<String, String> requestHeaders) {
    this.requestHeaders = requestHeaders;
    return this;
  }

  public PaginationInfo setResponseBody(String responseBody) {
    this.responseBody = responseBody;
    return this;
  }

  public PaginationInfo setResponseHeaders(Map<String, String> responseHeaders) {
    this.responseHeaders = responseHeaders;
    return this;
    
  }

  public boolean isTerminate() {
    return terminate;
  }

  public Object getEndpoint() {
    return endpoint;
  }

  public Object getRequestBody() {
    return requestBody;
  }

  public Map<String, String> getRequestHeaders() {
    return requestHeaders;
  }

  public String getResponseBody() {
    return responseBody;
  }

  public Map<String, String> getResponseHeaders() {
    return responseHeaders;
  }

  public Map<String, Object> getVariableMap() {
    return variableMap;
  }

  public void setTerminate(Boolean terminate) {
    this.terminate = terminate;
  }

  public String getDataHash() {
    return dataHash;
  }

  /**
   * Needs a non-null responseBody. The body is encoded with the platform default charset, so the
   * same text may hash differently on hosts with different defaults; the result is 32 uppercase
   * hex characters from the 16-byte MD5 digest. Until this runs, dataHash is null.
   */
  public void calculateDataHash() throws NoSuchAlgorithmException {
    MessageDigest md = MessageDigest.getInstance("MD5");
    md.update(responseBody.getBytes());
    byte[] digest = md.digest();
    dataHash = DatatypeConverter.printHexBinary(digest).toUpperCase();
  }

  @Override
  public String toString() {
    // Includes the full response body and headers.
    return "PaginationInfo [application=" + application + ", endpoint=" + endpoint + ", requestBody="
        + requestBody + ", requestHeaders=" + requestHeaders + ", responseBody="
        + responseBody + ", responseHeaders=" + responseHeaders + ", dataHash=" + dataHash
        + ", variableMap=" + variableMap + ", terminate=" + terminate + "]";
  }

}
