/*
 * Sends HTTP requests through an Apache HttpClient that is configured and built lazily on the
 * first execute call. That first call sets up three things on one builder and one credentials
 * provider: basic credentials from the request, a proxy taken from JVM system properties unless
 * the host matches http.nonProxyHosts, and an SSL context with an optional PEM client certificate
 * plus a pooled connection manager. Later calls reuse the built client, so settings from later
 * requests or options are not applied. Each response body is read into a string, and its status
 * must match one of the request's allowed success codes or an HttpException is thrown.
 */
package connector.common.http.client;

import connector.common.Util;
import connector.common.http.client.ssl.BasicSSLProtocolSocketFactory;
import connector.common.http.client.ssl.BasicX509TrustManager;
import connector.common.http.exception.HttpException;

import java.io.Closeable;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;

import org.apache.commons.lang.RandomStringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

public class HttpClientWrapper implements Closeable {

    private static Log log = LogFactory.getLog(HttpClientWrapper.class);
    /**
     * Static cache shared by every instance and parsed at most once from http.nonProxyHosts; it
     * stays null while that property is absent or empty, so the property is read again on later
     * builds.
     */
    private static List<String> noProxyHostList = null;
    /**
     * Collects settings until the first build; changes made to it afterwards do not reach
     * httpClient.
     */
    private HttpClientBuilder httpClientBuilder;
    private CloseableHttpClient httpClient;
    /**
     * One provider holds both target-host and proxy credentials, each under its own host and port
     * scope.
     */
    private final CredentialsProvider credsProvider = new BasicCredentialsProvider();

    // Start with a fresh builder; the client itself is built on first use.
    public HttpClientWrapper() {
        this.httpClientBuilder = HttpClients.custom();
        this.httpClient = null;
    }

    private CloseableHttpClient buildHttpClient(HttpRequestWrapper request) throws Exception {
        return buildHttpClient(request, Collections.emptyMap());
    }

    private CloseableHttpClient buildHttpClient(HttpRequestWrapper request, Map<String, Object> options) throws Exception {
        // The client is built once per wrapper from the first request and options, and later
        // requests with other users, URLs or options reuse it unchanged. The three setup steps
        // only configure the builder, so they must all run before build.
        if (null == httpClient) {
            setAuthentication(request);
            checkProxy(request);
            setUpHttpsProtocol(options);
            httpClient = this.httpClientBuilder.build();
        }

        return httpClient;
    }

    public HttpResponseWrapper execute(HttpRequestWrapper request) throws HttpException {
        return execute(request, Collections.emptyMap());
    }

    public HttpResponseWrapper execute(HttpRequestWrapper request, Map<String, Object> options) throws HttpException {

        try {
            // Makes sure the shared client exists before the request object is created; options
            // have an effect only on the first call.
            buildHttpClient(request, options);

            HttpRequestBase httpRequest;
            switch (request.getType()) {
                case GET:
                    httpRequest = new HttpGet(request.getUrl());
                    break;
                case POST:
                    httpRequest = new HttpPost(request.getUrl());
                    break;
                case PUT:
                    httpRequest = new HttpPut(request.getUrl());
                    break;
                case PATCH:
                    httpRequest = new HttpPatch(request.getUrl());
                    break;
                case DELETE:
                    httpRequest = new HttpDelete(request.getUrl());
                    break;
                default:
                    throw new HttpException("Unsupported request type: " + request.getType());
            }

            // POST, PUT and PATCH carry the payload as a UTF-8 string entity; GET and DELETE send
            // no body.
            if (httpRequest instanceof HttpEntityEnclosingRequestBase) {
                ((HttpEntityEnclosingRequestBase) httpRequest).setEntity(new StringEntity(request.getPayload(), "UTF-8"));
            }

            httpRequest.setHeaders(prepareHeaders(request.getHeaders()));

            // The body is fully read before the status check, so a rejected status still carries
            // the response text in the HttpException.
            return handleFailedRequest(request, sendRequest(httpRequest));
        } catch (Exception e) {
            // Any other exception, such as an I/O or SSL error, is wrapped in HttpException, so
            // callers handle a single type.
            if (!(e instanceof HttpException)) {
                throw new HttpException(e);
            }
            throw (HttpException) e;
        }
    }

    private HttpResponseWrapper sendRequest(HttpRequestBase httpRequest) throws Exception {
        // Relies on httpClient having been built in execute. EntityUtils.toString reads the whole
        // body, which lets the pooled connection be reused; a response without an entity gives a
        // null body.
        HttpResponse response = this.httpClient.execute(httpRequest);

        HttpEntity entity = response.getEntity();
        String responseEntity = entity != null ? EntityUtils.toString(entity) : null;
        int statusCode = response.getStatusLine().getStatusCode();

        return new HttpResponseWrapper(statusCode, responseEntity);
    }

    private static HttpResponseWrapper handleFailedRequest(HttpRequestWrapper request, HttpResponseWrapper response) throws HttpException {
        boolean success = false;
        // Each allowed code is either exact or a prefix ending in *. With "2*" any status starting
        // with 2, such as 204, passes, while "200" passes only 200. Text after * is ignored, so
        // "2*9" acts like "2*". An empty allowed list makes every response fail.
        for (String successCode : request.getAllowedSuccessCodes()) {
            int starIndex = successCode.indexOf("*");
            if (starIndex != -1) {
                String startingSequence = successCode.substring(0, starIndex);
                if (String.valueOf(response.getStatus()).startsWith(startingSequence)) {
                    success = true;
                    break;
                }
            } else {
                if (String.valueOf(response.getStatus()).equals(successCode)) {
                    success = true;
                    break;
                }
            }
        }

        if (!success) {
            throw new HttpException(response.getStatus(), response.getResponse(), null);
        } else {
            return response;
        }
    }

    private void setAuthentication(HttpRequestWrapper request) throws MalformedURLException {
        // Credentials are set only when both user and password are non-empty, and they are scoped
        // to the URL's host and port; a URL without an explicit port gives -1, which AuthScope
        // treats as any port.
        if (null != request && !Util.isEmpty(request.getUser()) && !Util.isEmpty(request.getPassword())) {
            URL url = new URL(request.getUrl());
            CredentialsProvider credsProvider = this.credsProvider;
            credsProvider.setCredentials(
                    new AuthScope(url.getHost(), url.getPort()),
                    new UsernamePasswordCredentials(request.getUser(), request.getPassword()));
            this.httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
        }
    }

    private void setUpHttpsProtocol(Map options) throws Exception {
        try {
            Object trustAll = null != options ? options.get("trustAllCerts") : null;
            // The flag is on only when the option's text equals true in any case, so Boolean.TRUE
            // and "TRUE" both count; it goes to both the trust manager and the socket factory.
            boolean trustAllCerts = null != trustAll && "true".equalsIgnoreCase(trustAll.toString());
            KeyManager clientKeyManager = prepareKeyManager(options);

            // Without a sslProtocolVersion option, the context is requested under the generic SSL
            // protocol name.
            String sslProtocol = null != options && !Util.isEmpty((String) options.get("sslProtocolVersion")) ?
                    (String) options.get("sslProtocolVersion") : "SSL";
            SSLContext sslcontext = SSLContext.getInstance(sslProtocol);
            sslcontext.init(new KeyManager[]{clientKeyManager}, new TrustManager[]{ new BasicX509TrustManager(null,
                    trustAllCerts) }, null);

            PlainConnectionSocketFactory psf = PlainConnectionSocketFactory.getSocketFactory();

            SSLConnectionSocketFactory secureFactory = new BasicSSLProtocolSocketFactory(sslcontext, trustAllCerts, true);

            Registry<ConnectionSocketFactory> registry = RegistryBuilder
                    .<ConnectionSocketFactory>create()
                    .register("http", psf)
                    .register("https", secureFactory)
                    .build();

            // The pool allows at most 200 connections overall and 20 per route; both schemes are
            // registered, so plain http goes through the same manager.
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
            cm.setMaxTotal(200);
            cm.setDefaultMaxPerRoute(20);

            this.httpClientBuilder.setConnectionManager(cm);

        } catch (Exception e) {

            // The error is logged and rethrown, so any SSL setup problem makes the client build
            // fail.
            if (log.isErrorEnabled()) {
                log.error(e.getMessage());
            }

            throw e;
        }
    }

    protected static void setProxy(HttpClientBuilder httpBuilder) {
        // Uses a new provider of its own, so proxy credentials set this way are kept apart from
        // any wrapper's provider.
        setProxy(httpBuilder, new BasicCredentialsProvider());
    }

    private static void setProxy(HttpClientBuilder httpBuilder, CredentialsProvider credsProvider) {
        // The HTTPS proxy properties win when their host and port are both set; otherwise the HTTP
        // pair is used, and with neither no proxy is set. A non-numeric port makes
        // Integer.parseInt throw NumberFormatException, and one proxy serves both schemes.
        String httpsHost = System.getProperty("https.proxyHost");
        String httpsPort = System.getProperty("https.proxyPort");
        String httphost = System.getProperty("http.proxyHost");
        String httpPort = System.getProperty("http.proxyPort");

        HttpHost proxy = null;
        String proxyUser = null;
        String proxyPassword = null;

        if (!Util.isNullOrEmpty(httpsHost) && !Util.isNullOrEmpty(httpsPort)) {
            proxyUser = System.getProperty("https.proxyUser");
            proxyPassword = System.getProperty("https.proxyPassword");
            proxy = new HttpHost(httpsHost, Integer.parseInt(httpsPort));
        } else if (!Util.isNullOrEmpty(httphost) && !Util.isNullOrEmpty(httpPort)) {
            proxyUser = System.getProperty("http.proxyUser");
            proxyPassword = System.getProperty("http.proxyPassword");
            proxy = new HttpHost(httphost, Integer.parseInt(httpPort));
        }

        if (null != proxy) {
            // Set http and https proxy.
            httpBuilder.setProxy(proxy);

            // Proxy credentials need both a user and a password, and they go into the given
            // provider scoped to the proxy's own host and port.
            if (!Util.isNullOrEmpty(proxyUser) && !Util.isNullOrEmpty(proxyPassword)) {
                // Set proxy credentials.
                credsProvider.setCredentials(
                        new AuthScope(proxy.getHostName(), proxy.getPort()),
                        new UsernamePasswordCredentials(proxyUser, proxyPassword));
                httpBuilder.setDefaultCredentialsProvider(credsProvider);
            }
        }
    }

    private void checkProxy(HttpRequestWrapper request) throws MalformedURLException {

        if (noProxyHostList == null && System.getProperty("http.nonProxyHosts") != null) {
            String noProxyHost = System.getProperty("http.nonProxyHosts");
            if (noProxyHost != null && noProxyHost.length() > 0) {
                // Pattern.quote is needed because split takes a regex, in which | means
                // alternation.
                String[] noProxyHostArr = noProxyHost.split(Pattern.quote("|"));
                noProxyHostList = Collections.synchronizedList(new ArrayList<String>(Arrays.asList(noProxyHostArr)));
            }
        }

        // check if url.host is contained in noProxyHostList
        if (Util.isEmpty(noProxyHostList) || checkNoProxyHost(noProxyHostList, new URL(request.getUrl()).getHost())) {
            // The proxy is applied when there is no exclusion list or when the host matches none
            // of its entries.
            setProxy(httpClientBuilder, credsProvider);
        }
    }

    /**
     * Checks host to see if in no proxy host list
     * http.nonProxyHosts pipe delimited list of hosts and regexp to bypass proxy for
     *
     * @param noProxyHosts list to check for hostToCheck
     * @param hostToCheck  required host for Internet access, if this host is not contained in noProxyHostList
     *                     then proxy is required
     * @return true if proxy is necessary
     */
    private static boolean checkNoProxyHost(List<String> noProxyHosts, String hostToCheck) {
        // Each entry is a regex that must match the whole host. An entry starting with * gets \w
        // put in front, so "*.corp" becomes \w*.corp and matches db.corp, with the dot still
        // acting as a regex wildcard. A match returns false, meaning no proxy, and an entry that
        // is not a valid regex makes Pattern.compile throw.
        if (!Util.isEmpty(noProxyHosts)) {
            for (String proxyHost : noProxyHosts) {
                if (proxyHost.startsWith("*")) {
                    proxyHost = "\\w" + proxyHost;
                }
                Pattern pattern = Pattern.compile(proxyHost);
                Matcher matcher = pattern.matcher(hostToCheck);
                if (matcher.matches()) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Header[] prepareHeaders(Map<String, String> headerMap) {
        // Entries with null or empty values are dropped, and a null or empty map gives an empty
        // array.
        Header[] headers = {};
        if (!Util.isEmpty(headerMap)) {
            List<Header> headerList = new ArrayList<Header>(headerMap.size());
            for (Map.Entry<String, String> header : headerMap.entrySet()) {
                if (!Util.isEmpty(header.getValue())) {
                    headerList.add(new BasicHeader(header.getKey(), header.getValue()));
                }
            }

            headers = headerList.toArray(headers);
        }

        return headers;
    }

    private KeyManager prepareKeyManager(Map options) throws Exception {
        // Client certificate and private key are passed in as PEM strings.
        // The following code prepares the key manager to be used by the client.

        // Return null value to indicate that key manager will not be used.
        if (Util.isEmpty(options)) {
            return null;
        }

        // Both PEM strings must be given together: one without the other throws
        // IllegalArgumentException, and with neither, null is returned and no key manager is
        // built.
        String publicKey = (String) options.get("clientCertificate");
        String keySpec = (String) options.get("clientKeySpec");

        boolean certAbsent = Util.isNullOrEmpty(publicKey);
        boolean keyAbsent = Util.isNullOrEmpty(keySpec);

        if (certAbsent && !keyAbsent) {
            throw new IllegalArgumentException("Client certificate cannot be empty.");
        } else if (!certAbsent && keyAbsent) {
            throw new IllegalArgumentException("Certificate key cannot be empty.");
        } else if (certAbsent && keyAbsent) {
            // log this case.
            log.debug("Client certificate or private key is empty. Skipping key manager creation.");

            // Return null value to indicate that key manager will not be used.
            return null;
        }

        // load(null, null) creates an empty in-memory JKS store, which holds only the single key
        // entry added below.
        KeyStore clientKeyStore = KeyStore.getInstance("JKS");
        clientKeyStore.load(null, null);

        StringReader reader = new StringReader(keySpec);
        PEMParser keyReader = new PEMParser(reader);
        Object keyPair = keyReader.readObject();
        keyReader.close();

        if (null == keyPair) {
            throw new IllegalArgumentException("Unable to process the certificate private key.");
        }

        // The key PEM may be read as a PrivateKeyInfo or as a PEMKeyPair whose private part is
        // taken; an object of any other type fails the cast.
        PrivateKeyInfo privateKeySpec = keyPair instanceof PrivateKeyInfo ? (PrivateKeyInfo) keyPair
                : ((PEMKeyPair) keyPair).getPrivateKeyInfo();
        PrivateKey privateKey = new JcaPEMKeyConverter().getPrivateKey(privateKeySpec);

        StringReader certReading = new StringReader(publicKey);
        PEMParser certReader = new PEMParser(certReading);

        // Only the first PEM object of the certificate text is read, so the chain holds that
        // single certificate.
        X509CertificateHolder certHolder = (X509CertificateHolder) certReader.readObject();
        certReader.close();

        if (null == certHolder) {
            throw new IllegalArgumentException("Unable to process the certificate.");
        }

        Certificate cert = new JcaX509CertificateConverter().getCertificate(certHolder);
        Certificate[] chain = { cert };

        // Throwaway password for the in-memory key store, drawn from a secure source.
        SecureRandom secureRandom = new SecureRandom();
        // The length is drawn from 0 to 31, using letters and digits. The same password protects
        // the entry and initialises the factory, and the two must match for the key to be
        // recovered.
        char[] keyStorePassword = RandomStringUtils.random(secureRandom.nextInt(32), 0, 0, true, true, null, secureRandom).toCharArray();

        clientKeyStore.setKeyEntry("TestEntry", privateKey, keyStorePassword, chain);
        KeyManagerFactory keyFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyFactory.init(clientKeyStore, keyStorePassword);

        // The first manager from the default-algorithm factory is taken as the X509 key manager.
        X509ExtendedKeyManager clientKeyManager = (X509ExtendedKeyManager) keyFactory.getKeyManagers()[0];

        return clientKeyManager;
    }

    @Override
    public void close() throws IOException {
        // A wrapper whose client was never built has nothing to close.
        if (null != this.httpClient) {
            this.httpClient.close();
        }
    }
}
