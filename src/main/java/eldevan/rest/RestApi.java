package eldevan.rest;

import connector.common.Util;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import eldevan.rest.request.CreateRequest;
import eldevan.rest.request.DeleteRequest;
import eldevan.rest.request.GetRequest;
import eldevan.rest.request.JiveQueryRequest;
import eldevan.rest.request.QueryRequest;
import eldevan.rest.request.UpdateRequest;
import eldevan.rest.response.CreateResponse;
import eldevan.rest.response.DeleteResponse;
import eldevan.rest.response.GetResponse;
import eldevan.rest.response.JiveQueryResponse;
import eldevan.rest.response.QueryResponse;
import eldevan.rest.response.UpdateResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.util.EntityUtils;

/**
 * <pre>
 * EldeVan REST API Client
 *   
 * 1. Instantiate RestApi passing server, username, password 
 * 			* WSAPI version available via RestApi.getWsapiVersion() after instantiation
 * 			* also, WSAPI version (if any) can be set via setWsapiVersion(String) 
 * 2. Create or retrieve one of the Request objects
 * 3. Use one of the Request objects to do the operation
 * 4. Results of operations are in a Response object   
 * </pre>
 *  
 *  contextURL: The contextURL is appended to the server URI, before the API version,
 *  when building the URL for an HTTP request.
 *  
 *  Proxy configuration:
 *  1)setProxy(URI) or setProxy(URI,String,String) or
 *  2)set System properties (overrides 1 when present):
 *       https.proxyHost, https.proxyPort, https.proxyUser, https.proxyPassword
 *       (or the http.* equivalents). They are applied on each request unless the
 *       request host is listed in http.nonProxyHosts.
 */ 

public class RestApi implements Closeable {
	
    protected List<Header> headers = Collections.emptyList();
    
	protected URI server; 
    protected URI proxy;
    
    protected String wsapiVersion;
    protected String contextURL;
    private String userName;
    private String password;
    
    protected CloseableHttpClient httpClient;
    protected HttpClientBuilder builder;
    
    public static final String HTTPS_PROXYHOST = "https.proxyHost";
    public static final String HTTPS_PROXYPORT = "https.proxyPort";
    public static final String HTTP_PROXYHOST = "http.proxyHost";
    public static final String HTTP_PROXYPORT = "http.proxyPort";
    public static final String NO_PROXY_HOSTS="http.nonProxyHosts";
    public static final String HTTPS_PROXYUSER = "https.proxyUser";
    public static final String HTTPS_PROXYPASSWORD = "https.proxyPassword";
    public static final String HTTP_PROXYUSER = "http.proxyUser";
    public static final String HTTP_PROXYPASSWORD = "http.proxyPassword";
    public static List noProxyHostList = null;
    private final CredentialsProvider credsProvider = new BasicCredentialsProvider();
    /**
     * Construct the api endpoint
     */
    public RestApi(URI server, String userName, String password, String apiVersion, String contextURL, List<Header> headers) {
    	
	    if ((server != null) && (userName != null) && (password != null)) {
            // Credentials are scoped to the server's host and port. A URI without a port gives -1,
            // which AuthScope treats as any port.
            credsProvider.setCredentials(new AuthScope(server.getHost(), server.getPort()), 
                    new UsernamePasswordCredentials(userName, password));
	    }
	    
	    // The client itself is not built here but on each request, so proxy settings made after
	    // construction still apply.
	    builder=HttpClients.custom();
	    builder.setDefaultCredentialsProvider(credsProvider);
    		    
    	this.server = server;
    	this.userName = userName;
    	this.password = password;
		this.wsapiVersion = apiVersion;
		this.contextURL = contextURL;
		this.headers = headers;
    }

	public RestApi() {
		builder=HttpClients.custom();
	}
	
	public void setProxy(URI proxy){
		this.proxy=proxy;
		// A proxy URI without a port gives -1, which HttpHost treats as the default port for the
		// scheme.
		HttpHost proxyHost=new HttpHost(this.proxy.getHost(), this.proxy.getPort());
		DefaultProxyRoutePlanner routePlanner=new DefaultProxyRoutePlanner(proxyHost);
		
		builder.setRoutePlanner(routePlanner);
	}
	
	/**
	 * Set Proxy with authentication
	 * @param proxy
	 * @param userName
	 * @param password
	 */
	public void setProxy(URI proxy, String userName,String password){
		setProxy(proxy);
		CredentialsProvider creadenitalprovider=credsProvider;
		creadenitalprovider.setCredentials(new AuthScope(this.proxy.getHost(),this.proxy.getPort()),
				new UsernamePasswordCredentials(userName, password));
		
		// The server credentials set in the constructor are kept beside the proxy's.
		builder.setDefaultCredentialsProvider(creadenitalprovider);
	}
	
	/**
	 *   Applies the proxy given by System properties to this client's builder.
	 *   HTTPS_PROXYHOST = "https.proxyHost";  // proxy host
	 *   HTTPS_PROXYPORT = "https.proxyPort"; // proxy port like 8080
	 *   HTTPS_PROXYUSER = "https.proxyUser"; // proxy username
	 *   HTTPS_PROXYPASSWORD = "https.proxyPassword"; // proxy password
	 *   The https.* properties take precedence over the http.* ones.
	 * @param httpbuilder
	 */
	protected void setProxy(HttpClientBuilder httpbuilder) {
		String httpsHost=System.getProperty(HTTPS_PROXYHOST);
		String httpsPort=System.getProperty(HTTPS_PROXYPORT);
		String httphost=System.getProperty(HTTP_PROXYHOST);
		String httpPort=System.getProperty(HTTP_PROXYPORT);
		
		// The https.* pair wins when both its host and port are set. The http.* pair is used only
		// otherwise. A port that is not numeric throws NumberFormatException, which doRequest
		// wraps as an IOException.
		if(!Util.isNullOrEmpty(httpsHost) && !Util.isNullOrEmpty(httpsPort)){
			String httpsProxyUser=System.getProperty(HTTPS_PROXYUSER);
			String httpsProxyPassword=System.getProperty(HTTPS_PROXYPASSWORD);
			HttpHost proxy = new HttpHost(httpsHost, Integer.parseInt(httpsPort));
		    DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
		    this.builder.setRoutePlanner(routePlanner);
			// When proxy credentials are present, they replace the builder's credentials provider,
			// including the one built in the constructor for the server.
			setProxyCredentails(httpsHost,httpsPort,httpsProxyUser,httpsProxyPassword); // Set credential only if username and password is available
		}
		else if(!Util.isNullOrEmpty(httphost) && !Util.isNullOrEmpty(httpPort)){
			String httpProxyUser=System.getProperty(HTTP_PROXYUSER);
			String httpProxyPassword=System.getProperty(HTTP_PROXYPASSWORD);
			HttpHost proxy = new HttpHost(httphost, Integer.parseInt(httpPort));
		    DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
		    this.builder.setRoutePlanner(routePlanner); 
			setProxyCredentails(httphost,httpPort,httpProxyUser,httpProxyPassword); // Set credential only if username and password is available
		}
		return;
	}
	
	/**
	 * set proxy with credentials if available
	 * @param proxyhost
	 * @param proxyport
	 * @param proxyUserName
	 * @param proxyPassword
	 */
	protected void setProxyCredentails(String proxyhost,String proxyport,String proxyUserName,String proxyPassword){
		if(!Util.isNullOrEmpty(proxyUserName) && !Util.isNullOrEmpty(proxyPassword)){
     	   CredentialsProvider creadentialsprovider=credsProvider;
     	   creadentialsprovider.setCredentials(new AuthScope(proxyhost, Integer.parseInt(proxyport)),
     	            new UsernamePasswordCredentials(proxyUserName, proxyPassword));
     	   builder.setDefaultCredentialsProvider(creadentialsprovider);
		}
		return;
	}
    
    /**
     * Generic call to make a WSAPI create call.
     */
    public CreateResponse create(CreateRequest request, String responseRootEle) throws IOException {
        return new CreateResponse(doPost(buildWsapiUrl() + request.toUrl(), request.getBody()), responseRootEle);
    }
    
    /**
     * Generic call to make a WSAPI update call. The REST call is a POST method
     */
    public UpdateResponse update(UpdateRequest request, String rootEle) throws IOException {
        return new UpdateResponse(doPost(buildWsapiUrl() + request.toUrl(), request.getBody()), rootEle);
    }
    
    /**
     * Generic call to make a WSAPI update call. The request will have the attributes to be updated as request param
     * whereas body will have artifact-fields to be updated as XML body.  
     */
    public UpdateResponse update(UpdateRequest request, String body,String rootEle) throws IOException {
        return new UpdateResponse(doPost(buildWsapiUrl() + request.toUrl(), body), "");
    }
    
    /**
     * Generic call to make a WSAPI update call. The REST call is a PUT method
     */
    public UpdateResponse updateViaPUT(UpdateRequest request, String rootEle) throws IOException {
        return new UpdateResponse(doPut(buildWsapiUrl() + request.toUrl(), request.getBody()), rootEle);
    }
    
    /**
     * Generic call to make a WSAPI delete call
     */
    public DeleteResponse delete(DeleteRequest request, String rootEle) throws IOException {
    	String deleteResponse = doDelete(buildWsapiUrl() + request.toUrl());
        // A null or empty body, for example from a 204 response, makes this method return null
        // rather than an empty DeleteResponse.
        if(deleteResponse != null && !deleteResponse.equals("")) {
        		return new DeleteResponse(deleteResponse, rootEle);
        	}
        return null;
    }
    
    /**
     * Generic call to make a WSAPI query call   
     */
    public QueryResponse query(QueryRequest request, String rootEle) throws IOException {
        return new QueryResponse(doGet(buildWsapiUrl() + request.toUrl()), rootEle);
    }
    
    /**
     * Query call for Jive, using a JiveQueryRequest
     */
    public JiveQueryResponse queryForJive(JiveQueryRequest request, String rootEle) throws IOException {
        return new JiveQueryResponse(doGet(buildWsapiUrl() + request.toUrl()),rootEle);
    }
    
    /**
     * Generic call to make a WSAPI get call
     * @throws IOException 
     */
    public GetResponse get(GetRequest request,String rootEle) throws IOException {
        return new GetResponse(doGet(buildWsapiUrl() + request.toUrl()), rootEle);
    }
    
    @Override
    public void close() throws IOException {
    	if (httpClient != null) {
    		httpClient.close();
    	}
    }

    public String getWsapiVersion() {
        return wsapiVersion;
    }
    
    public String getContextURL() {
        return contextURL;
    }
    
	public void setWsapiVersion(String wsapiVersion) {
		this.wsapiVersion = wsapiVersion;
	}

	public void setContextURL(String contextURL) {
		this.contextURL = contextURL;
	}

	public void setHeaders(Header[] headers) {
		if ( !Util.isEmpty(headers)) {
			// Arrays.asList returns a list backed by the caller's array, so later writes to that
			// array change the headers sent.
			this.headers = Arrays.asList(headers);
		} else {
			this.headers = Collections.emptyList();
		}
	}

	protected String doRequest(HttpRequestBase request) throws IOException {
		try {
			
	        HttpEntity entity=doEntityRequest(request);
	       
	        if (entity == null) return null;
	        
	        // UTF-8 is used only when the response declares no charset.
	        String resstring = EntityUtils.toString(entity, "UTF-8");   
	        
	        // The argument is a regular expression, so the '.' inside it matches any character.
	        // The result is trimmed, so a body of only whitespace comes back as an empty string.
	        String reqstring = resstring.replaceAll("throw \'allowIllegalResourceCall is false.\';", "");
	        return reqstring.trim();
	        
		} catch (Exception e) {
			// Every other exception is wrapped, so callers only ever see an IOException.
			if (e instanceof IOException) throw (IOException) e;
			throw new IOException(e);
		}
	}
	
	private HttpEntity doEntityRequest(HttpRequestBase request) throws Exception {
		// Headers are added to each request before the proxy check, so they go to the target host
		// whether or not a proxy is used.
		for (Header header : headers) {
			request.addHeader(header);                                          
		}
		
		checkForProxy(request);
        // A new client is built from the builder on every request, so proxy settings changed by
        // checkForProxy take effect. The httpClient field holds only the client from the latest
        // request, and that is the one close() closes.
        httpClient = builder.build();
        HttpResponse httpRes= httpClient.execute(request);
		
		final HttpEntity entity = httpRes.getEntity();
        int statusCode = httpRes.getStatusLine().getStatusCode();
        
        // Only 200, 201, 202 and 204 count as success. A success with no entity returns null, and
        // so does a failure with neither an entity nor a status line.
        if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_CREATED || statusCode == HttpStatus.SC_ACCEPTED || statusCode == HttpStatus.SC_NO_CONTENT) {
                if(entity != null) {
                	return entity;
                }
        } else {
        	if (entity != null) {
                final InputStream inputStream = entity.getContent();
                if(inputStream != null) { 
                    // No charset is given, so the error body is decoded with the platform default.
                    String responseMsg = getStringFromReader(new InputStreamReader(inputStream));
                    if (httpRes.getStatusLine() != null) {
                            // On failure the response body becomes the exception message and the
                            // status line becomes the cause.
                            throw new IOException(responseMsg, new IOException(httpRes.getStatusLine().toString()));
                    } else {
                            throw new IOException(responseMsg);
                    }
                }
        	} else {
                        final StatusLine statusLine = httpRes.getStatusLine();
                        if (statusLine != null) {
                                throw new IOException(statusLine.toString());
                        }
        	}
        }
        
		return null;
	}
	
	public String getStringFromReader(Reader reader) throws IOException
	{
	    String tempLine;
	    BufferedReader bufIn = new BufferedReader(reader);  
	    StringWriter swOut = new StringWriter();
	    PrintWriter pwOut = new PrintWriter(swOut);
	 
	    // Each line is written with the platform line separator, so line endings are normalized
	    // and a separator always ends the last line.
	    while( (tempLine = bufIn.readLine()) != null)
	        pwOut.println(tempLine);
	 
	    pwOut.flush();
	 
	    return swOut.toString();
	}
	
	/**
	 * check if nonproxyhost specified and then based on condition set builder to 
	 * use proxy
	 * @param request
	 */
	protected void checkForProxy(HttpRequestBase request) {
		// The no-proxy list is static, so it is read from http.nonProxyHosts once, on the first
		// request of any instance, and later changes to the property are not seen. Entries are
		// split on a literal "|". An empty or absent property leaves the list null, so the next
		// call reads the property again.
		if(noProxyHostList == null){
			if(System.getProperty(NO_PROXY_HOSTS) != null) {
				String noProxyHost  = System.getProperty(NO_PROXY_HOSTS);
				if(noProxyHost !=null && noProxyHost.length()>0){
					String    proxyHostsText = noProxyHost;
					String[]  noProxyHostArr  = proxyHostsText.split(Pattern.quote("|"));
					noProxyHostList = Collections.synchronizedList(new ArrayList(Arrays.asList(noProxyHostArr)));
				}
			}
		}
		// The system proxy is applied only when the host matches no entry. When the host does
		// match, the builder is left unchanged, so a route planner set earlier by setProxy(URI) or
		// by an earlier request stays in effect.
		if(noProxyHostList != null && noProxyHostList.size() > 0){
			if(checkNoProxyhost(noProxyHostList,request.getURI().getHost())){
				setProxy(builder);
			}
		}else{
			setProxy(builder);
		}
	}
	
	/**
	 * Verify host against the no proxy list (entries taken from the "|" separated property)
	 * @param noProxyHostList
	 * @param host
	 * @return false if the host matches an entry of the list, true otherwise
	 */
	private boolean checkNoProxyhost(List noProxyHostList,String host) {
		if (noProxyHostList == null || noProxyHostList.isEmpty()) return true;
		
		Iterator it = noProxyHostList.listIterator();
	    while( it.hasNext() ){
			// Each entry is compiled as a regular expression and must match the whole host. A
			// leading "*" gets "\w" put in front, so "*.example.com" becomes "\w*.example.com".
			// That matches "host.example.com" but not "a.b.example.com", because \w does not match
			// dots. An entry that is not a valid pattern throws, and doRequest reports that as an
			// IOException.
			String skipProxyStr=(String)it.next();									//For support of wild card [*] in no proxy hosts 
			if(skipProxyStr.startsWith("*")){
			  skipProxyStr="\\w"+skipProxyStr;
			}									
	    	Pattern pattern = Pattern.compile(skipProxyStr);
	    	Matcher matcher = pattern.matcher(host);
	    	if(matcher.matches()){
	    		return false;
	    	}
	     }
	    
	    return true;
	}
	
    public String doPost(String url, String body) throws IOException {
    		HttpPost httpPost = new HttpPost(url);
			httpPost.setEntity(new StringEntity(body, "UTF-8"));
    		return doRequest(httpPost);
    }
    
    protected String doPut(String url, String body) throws IOException {
    		HttpPut httpPut = new HttpPut(url);
			httpPut.setEntity(new StringEntity(body, "UTF-8"));
    		return doRequest(httpPut);
    }
    
    protected String doDelete(String url) throws IOException {
    		HttpDelete httpDelete = new HttpDelete(url);
    		return doRequest(httpDelete);
    }

    protected String doGet(String url) throws IOException {
    		HttpGet httpGet = new HttpGet(url);
    		return doRequest(httpGet);
    }
    
    public InputStream doRawGet(String url) throws Exception {
		HttpGet httpGet = new HttpGet(url);
		HttpEntity rawEntity = doEntityRequest(httpGet);
		InputStream inputStream = null;
		
		// The returned stream belongs to the caller, who must read or close it so the connection
		// is released.
		if (null != rawEntity)
			inputStream = rawEntity.getContent();
		
		return inputStream;
    }
    
    public InputStream doRawPost(String url, String payload) throws Exception {
		HttpPost httpPost = new HttpPost(url);
		httpPost.setEntity(new StringEntity(payload, "UTF-8"));
		HttpEntity rawEntity = doEntityRequest(httpPost);
		InputStream inputStream = null;
		
		if (null != rawEntity)
			inputStream = rawEntity.getContent();
		
		return inputStream;
    }
    
    public InputStream doRawPut(String url, InputStream body) throws Exception {
		HttpPut httpPut = new HttpPut(url);
		// A length of -1 marks the body length as unknown, so the stream is sent without a
		// Content-Length.
		InputStreamEntity entity=new InputStreamEntity(body,-1L);
		httpPut.setEntity(entity);
		HttpEntity rawEntity = doEntityRequest(httpPut);
		InputStream inputStream = null;
		
		if (null != rawEntity)
			inputStream = rawEntity.getContent();
		
		return inputStream;
    }
    
    public InputStream doRawPatch(String url, String body) throws Exception {
		HttpPatch httpPatch = new HttpPatch(url);
		httpPatch.setEntity(new StringEntity(body, "UTF-8"));
		HttpEntity rawEntity = doEntityRequest(httpPatch);
		InputStream inputStream = null;
		
		if (null != rawEntity)
			inputStream = rawEntity.getContent();
		
		return inputStream;
    }
    
    public InputStream doRawDelete(String url) throws Exception {
		HttpDelete httpDelete = new HttpDelete(url);
		HttpEntity rawEntity = doEntityRequest(httpDelete);
		InputStream inputStream = null;
		
		if (null != rawEntity)
			inputStream = rawEntity.getContent();
		
		return inputStream;
}

	
    public String buildWsapiUrl() {
    	StringBuffer wsApiUrl = new StringBuffer();
    	wsApiUrl.append(server.toString());
    	if(getContextURL() != null) {
    		wsApiUrl.append(getContextURL());
    	}
    	if(getWsapiVersion() != null) {
    		wsApiUrl.append(getWsapiVersion());
    	}
        return wsApiUrl.toString();
    }

    
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
