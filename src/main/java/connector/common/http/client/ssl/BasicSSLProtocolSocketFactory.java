package connector.common.http.client.ssl;

import javax.net.ssl.SSLContext;

import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;

/**
 * SSL socket factory over the given context. The server's host name is checked against its
 * certificate only when verifyHostname is set and not every certificate is trusted.
 */
public class BasicSSLProtocolSocketFactory extends SSLConnectionSocketFactory {

    public BasicSSLProtocolSocketFactory(SSLContext sslContext, boolean trustAll, boolean verifyHostname) {
        super(sslContext, (verifyHostname && !trustAll) ? SSLConnectionSocketFactory.getDefaultHostnameVerifier()
                : NoopHostnameVerifier.INSTANCE);
    }
}
