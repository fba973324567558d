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

import org.apache.log4j.Logger;

/**
 * Checks servers against a given trust store or, when none is given, against the JVM default trust
 * store.
 */
public class Custom509TrustManager implements X509TrustManager {
	private static final Logger log = Logger.getLogger(Custom509TrustManager.class);
	
	final X509Certificate[] acceptedIssuers;
	final KeyStore trustStore;
	final X509TrustManager trustManager;
	
	// TODO: code duplication..
	public static boolean isSelfSigned(X509Certificate cert) {
	    try {
	        // Try to verify certificate signature with its own public key
	        PublicKey key = cert.getPublicKey();
	        cert.verify(key);
	        
	        return true;
	    }
	    catch (SignatureException sigEx) {
	        // Invalid signature --> not self-signed
	        return false;
	    }
	    catch (InvalidKeyException keyEx) {
	        // Invalid key --> not self-signed
	        return false;
	    }
	    catch (Exception e) {
	    	// just return false but log exception
	    	log.warn("error checking certificate: " + e.getMessage());
	    	log.debug(e);
	    	return false;
	    }
	}
	
	/**
	 * returns a SSLSocketFactory with a custom trustmanager using the provided byte[] as trust-store
	 * 
	 * @param trustStore byte[] containing the trust-store
	 * @return {@link SSLSocketFactory} using the specified trust-store
	 * @throws Exception
	 */
	public static SSLSocketFactory createSslSocketFactory(byte[] trustStore) throws Exception {
		log.debug("createSslSocketFactory(...)");
		
		// Null key managers mean no client certificate is offered during the handshake.
		TrustManager[] tms = new TrustManager[] { new Custom509TrustManager(trustStore) };
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, tms, new SecureRandom());
		
		return sslContext.getSocketFactory();
	}
	
	/**
	 * TrustManager using configured trust-store for server-authentication
	 * NOTE: cannot be used for client-authentication
	 * 
	 * @param tlsTrustStore bytes of {@link KeyStore}
	 * @throws KeyStoreException
	 * @throws NoSuchAlgorithmException
	 */
    public Custom509TrustManager(byte[] tlsTrustStore) throws KeyStoreException, NoSuchAlgorithmException {
    	// Null or empty bytes leave trustStore null, so the factory falls back to the JVM default
    	// trust store and acceptedIssuers stays null.
    	trustStore = CertificateHelper.loadKeyStore(tlsTrustStore);
    	// trustStore must be assigned first because getTrustManager reads the field.
    	trustManager = getTrustManager();
    	acceptedIssuers = CertificateHelper.getTrustCerts(trustStore);
    }
    
    /**
	 * TrustManager using configured trust-store for server-authentication
     * NOTE: cannot be used for client-authentication
     * 
	   * @param tlsTrustStore
	   * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     */
    public Custom509TrustManager(KeyStore tlsTrustStore) throws KeyStoreException, NoSuchAlgorithmException {
        this.trustStore = tlsTrustStore;
        // Must follow the trustStore assignment, which getTrustManager reads.
        this.trustManager = getTrustManager();
        this.acceptedIssuers = CertificateHelper.getTrustCerts(trustStore);
    }
    
    protected X509TrustManager getTrustManager() throws KeyStoreException, NoSuchAlgorithmException {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
        tmf.init(trustStore);
        
        X509TrustManager defaultTm = null;
        // The first X509TrustManager the factory returns becomes the delegate for all server
        // checks.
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
		// Returns an empty array rather than null when no trust store was given.
		if (null == acceptedIssuers)
			return new X509Certificate[0];
		
		return acceptedIssuers;
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) {
		// Always throws an unchecked exception, so this manager cannot verify client certificates.
		throw new IllegalStateException("checkClientTrusted not implemented");
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		log.debug("checkServerTrusted(X509Certificate[] chain, String authType)");
		
		if (null == chain || chain.length == 0) {
			throw new CertificateException("no certificates provided");
		}
		
		// The explicit expiry pre-check runs only with the default trust store; the delegate still
		// performs its full check afterwards.
		if (null == acceptedIssuers || null == trustStore) {
			log.debug("no trust-store configured - using default trust-store");
			checkCertsExpired(chain);
		}
		
		trustManager.checkServerTrusted(chain, authType);
	}
	
	/**
	 * checks if any of the given certificates is currently expired
	 * If so a {@link CertificateExpiredException} is thrown
	 * 
	 * @param chain
	 * @throws CertificateException if any certificate is currently expired
	 */
	private void checkCertsExpired(X509Certificate[] chain) throws CertificateException {
		log.debug("checkCertsExpired");
		
		// Stops at the first expired certificate; a not-yet-valid certificate propagates without
		// this warning.
		for (X509Certificate c : chain) {
			try {
				c.checkValidity();
			}
			catch (CertificateExpiredException e) {
				log.warn("expired certificate detected: " + c.toString());
				throw e;
			}
		}
	}
}
