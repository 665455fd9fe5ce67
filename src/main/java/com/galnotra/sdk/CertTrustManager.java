/*
 * Wraps the platform's default X.509 trust manager, so the request engine can hand its SSLContext
 * a TrustManager object of its own. The constructor takes the first X509TrustManager from a
 * factory built on the default algorithm and the system store. Each method forwards to it
 * unchanged.
 */
package com.galnotra.sdk;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager of the engine's SSLContext. Like TrustAllHostnameVerifier, it hands every check to
 * the platform's default trust manager, so server certificates are checked as usual.
 */
class CertTrustManager implements X509TrustManager {

    final HttpRequestEngine owner;

    private final X509TrustManager platformManager;

    CertTrustManager(HttpRequestEngine owner) throws NoSuchAlgorithmException {
        this.owner = owner;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's installed CA certificates.
            factory.init((KeyStore) null);
            X509TrustManager found = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    found = (X509TrustManager) manager;
                    break;
                }
            }
            // Having no X509 manager, or getting a KeyStoreException, is rethrown as
            // NoSuchAlgorithmException, so the constructor declares a single checked exception.
            if (found == null) {
                throw new NoSuchAlgorithmException("no X509TrustManager");
            }
            platformManager = found;
        } catch (KeyStoreException e) {
            throw new NoSuchAlgorithmException(e);
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Throws CertificateException for a chain the platform rejects, which fails the TLS
        // handshake.
        platformManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return platformManager.getAcceptedIssuers();
    }
}
