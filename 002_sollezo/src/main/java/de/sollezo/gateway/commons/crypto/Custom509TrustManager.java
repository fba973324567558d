/*
 * Decides whether a TLS server's certificate chain is trusted by delegating to the platform's
 * default-algorithm X509TrustManager. That manager is built over a given key store or, when none
 * is given, over the runtime's default trust store. Without a store, each certificate in the chain
 * is first checked for expiry. createSslSocketFactory wraps one instance in a TLS SSLContext for
 * client connections, since only server checks are handled.
 */
package de.sollezo.gateway.commons.crypto;

import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Custom TrustManager checking servers against a given trust store; without trust store against the default trust store, expiry first
 */
public class Custom509TrustManager implements X509TrustManager {

    private static final Logger log = LogManager.getLogger(Custom509TrustManager.class);
    /**
     * Trust anchors read from trustStore; null when no store was loaded.
     */
    final X509Certificate acceptedIssuers[];
    final KeyStore trustStore;
    final X509TrustManager trustManager;

    /**
     * A certificate counts as self-signed only when its signature verifies with its own public
     * key. Any failure gives false, and unexpected errors are also logged.
     */
    public static boolean isSelfSigned(X509Certificate cert) {
        try {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        } catch (SignatureException sigEx) {
            // Invalid signature --> not self signed
            return false;
        } catch (InvalidKeyException keyEx) {
            // Invalid key --> not self signed
            return false;
        } catch (Exception e) {
            // some other exception occured
            log.warn("error checking certificate: " + e.getMessage());
            log.debug(e);
            return false;
        }
    }

    /**
     * @param trustStore byte representation of a key store containing the trusted certificates.
     * @return SSLSocketFactory using a Custom509TrustManager
     */
    public static SSLSocketFactory createSslSocketFactory(final byte[] trustStore) throws Exception {
        log.debug("createSslSocketFactory(...)");
        // No key managers are passed, so the context presents no client certificate.
        TrustManager[] tms = new TrustManager[]{new Custom509TrustManager(trustStore)};
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, tms, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    public Custom509TrustManager(final byte[] tlsTrustStore) throws KeyStoreException, NoSuchAlgorithmException {
        // A null or empty array yields a null key store and so the default trust store, while
        // unreadable bytes throw KeyStoreException. trustStore must be set before getTrustManager
        // runs, because it reads the field.
        this.trustStore = CertificateHelper.loadKeyStore(tlsTrustStore);
        this.trustManager = getTrustManager();
        this.acceptedIssuers = CertificateHelper.getTrustCerts(this.trustStore);
    }

    public Custom509TrustManager(final KeyStore tlsTrustStore) throws KeyStoreException, NoSuchAlgorithmException {
        this.trustStore = tlsTrustStore;
        this.trustManager = getTrustManager();
        this.acceptedIssuers = CertificateHelper.getTrustCerts(this.trustStore);
    }

    protected X509TrustManager getTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        // With a null trustStore, init makes the factory use the runtime's default trust store.
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);

        X509TrustManager defaultTm = null;
        // The first X509TrustManager from the factory is used; if there is none, null is returned.
        for (TrustManager tm : tmf.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                defaultTm = (X509TrustManager) tm;
                break;
            }
        }

        return defaultTm;

    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array instead of null when no issuers were loaded; otherwise it returns
        // the internal array itself.
        if (null == this.acceptedIssuers) {
            return new X509Certificate[0];
        } else {
            return this.acceptedIssuers;
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        // Only server chains are checked; any call here throws, so this manager cannot verify TLS
        // clients.
        throw new IllegalStateException("checkClientTrusted not implemented");
    }

    @Override
    public void checkServerTrusted(final X509Certificate[] chain, String authType) throws CertificateException {
        log.debug("checkServerTrusted(X509Certificate[] chain, String authType)");

        if (null == chain || chain.length == 0) {
            throw new CertificateException("no certificates provided");
        }

        // Expiry is pre-checked only when the default store is in use; with a configured store the
        // delegate alone decides.
        if (null == this.acceptedIssuers || null == this.trustStore) {
            log.debug("no trust-store configured - using default trust-store");
            this.checkCertsExpired(chain);
        }

        // Throws CertificateException when the delegate rejects the chain; returning normally
        // means the chain is trusted.
        this.trustManager.checkServerTrusted(chain, authType);
    }

    private void checkCertsExpired(final X509Certificate[] chain)
            throws CertificateException {
        log.debug("checkCertsExpired");
        for (X509Certificate c : chain) {
            try {
                // checkValidity also throws CertificateNotYetValidException, which is not caught
                // here and propagates without the warning log.
                c.checkValidity();
            } catch (CertificateExpiredException e) {
                log.warn("expired certificate detected: " + c.toString());
                throw e;
            }
        }
    }

}
