/*
 * Wraps the first X509TrustManager produced by the platform's default TrustManagerFactory and
 * forwards all three checks to it, so every certificate decision is that manager's. When no
 * KeyStore is given, the factory uses the system's trusted certificates.
 */
package com.evlalix.sync.util;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Checks certificates against a key store's trusted certificates, by default the system's.
 */
final class DefaultTrustManager implements X509TrustManager {

    private final X509TrustManager delegate;

    DefaultTrustManager() throws GeneralSecurityException {
        this(null);
    }

    /** Checks against the given store, or the system's when it is null. */
    DefaultTrustManager(KeyStore store) throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        X509TrustManager found = null;
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
                break;
            }
        }
        // Failing here guarantees that delegate is never null in the forwarding methods.
        if (found == null) {
            throw new KeyStoreException("No X509TrustManager available");
        }
        delegate = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        delegate.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain,
            String authType) throws CertificateException {
        // Returns normally for a trusted chain and throws CertificateException otherwise.
        delegate.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return delegate.getAcceptedIssuers();
    }

}
