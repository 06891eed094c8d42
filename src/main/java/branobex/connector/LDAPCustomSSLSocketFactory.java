/*
 * Builds a TLS socket factory whose trust manager lets any server certificate chain through, and
 * forwards every socket and cipher-suite call to the factory of the SSLContext built with it. JNDI
 * gets an instance through the static getDefault, so each call builds a new context.
 */
package branobex.connector;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL socket factory that LDAPConnector names for its connection (as "java.naming.ldap.factory.socket")
 * when the application sets trustAllCerts: it accepts the directory's certificate without checking it.
 */
public class LDAPCustomSSLSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory _factory;

    public LDAPCustomSSLSocketFactory() throws GeneralSecurityException {
        // Both check methods return without throwing, which JSSE takes as acceptance, and
        // getAcceptedIssuers returns an empty array rather than null.
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) { }
            public void checkServerTrusted(X509Certificate[] chain, String authType) { }
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        };
        SSLContext ctx = SSLContext.getInstance("TLS");
        // Only the trust managers are replaced; null key managers leave key material to the
        // installed provider's default.
        ctx.init(null, new TrustManager[] { trustAll }, new SecureRandom());
        _factory = ctx.getSocketFactory();
    }

    /** Called by JNDI for each connection that names this factory. */
    public static SocketFactory getDefault() {
        try {
            return new LDAPCustomSSLSocketFactory();
        } catch (GeneralSecurityException e) {
            // GeneralSecurityException, for example when no TLS implementation is available, is
            // rethrown unchecked because getDefault must declare no checked exception for JNDI to
            // call it.
            throw new IllegalStateException(e);
        }
    }

    public String[] getDefaultCipherSuites() { return _factory.getDefaultCipherSuites(); }

    public String[] getSupportedCipherSuites() { return _factory.getSupportedCipherSuites(); }

    /**
     * Layered form: wraps a socket that is already connected to host and port in TLS.
     */
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        return _factory.createSocket(s, host, port, autoClose);
    }

    public Socket createSocket() throws IOException { return _factory.createSocket(); }

    public Socket createSocket(String host, int port) throws IOException { return _factory.createSocket(host, port); }

    public Socket createSocket(String host, int port, InetAddress local, int localPort) throws IOException {
        return _factory.createSocket(host, port, local, localPort);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException { return _factory.createSocket(host, port); }

    public Socket createSocket(InetAddress host, int port, InetAddress local, int localPort) throws IOException {
        return _factory.createSocket(host, port, local, localPort);
    }
}
