/*
 * Wraps the platform's default X509 trust manager. The constructor builds it from the key store
 * through TrustManagerFactory. Client checks and getAcceptedIssuers always delegate to it, while
 * server checks delegate only when trustAll is off.
 */
package connector.common.http.client.ssl;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks server certificates against the given key store (the JDK's trusted certificates when
 * null), or accepts every certificate when trustAll is set.
 */
public class BasicX509TrustManager implements X509TrustManager {

    private X509TrustManager standardTrustManager;
    private boolean trustAll;

    public BasicX509TrustManager(KeyStore keyStore, boolean trustAll) throws Exception {
        this.trustAll = trustAll;
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // With a null key store the default-algorithm factory falls back to the JDK's default
        // trusted certificates.
        factory.init(keyStore);
        // Takes the first X509TrustManager the factory offers. If there is none, an exception
        // follows, so the delegate is never null after construction.
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                standardTrustManager = (X509TrustManager) tm;
                break;
            }
        }
        if (standardTrustManager == null) {
            throw new Exception("No X509 trust manager found");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // When trustAll is set, the check returns at once without looking at the chain.
        if (!trustAll) {
            standardTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
