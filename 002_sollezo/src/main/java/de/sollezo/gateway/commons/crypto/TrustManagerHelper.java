/*
 * Looks up the runtime's default X509ExtendedTrustManager once, when the class loads, and hands
 * out that single shared instance. If none is found or the lookup fails, class initialization
 * fails with an IllegalStateException.
 */
package de.sollezo.gateway.commons.crypto;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

public class TrustManagerHelper {
    private TrustManagerHelper()
    {

    }

    final static X509ExtendedTrustManager defaultManager;
    static{
        try {
            final TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
            // A null key store makes the factory use the runtime's default trust store.
            tmf.init((KeyStore) null);

            TrustManager tms[] = tmf.getTrustManagers();
            X509ExtendedTrustManager x509tm = null;
            for (TrustManager tm : tms) {
                if (tm instanceof X509ExtendedTrustManager) {
                    x509tm = (X509ExtendedTrustManager) tm;
                    break;
                }
            }
            // If the factory offers only non-extended managers, loading stops here.
            if (null == x509tm) {
                throw new IllegalStateException("no default X509ExtendedTrustManager found");
            }
            defaultManager = x509tm;

        } catch (Exception e) {
            throw new IllegalStateException("error initializing TrustManagerHelper: " + e.getMessage());
        }
    }

    /**
     * @return default X509ExtendedTrustManager using defaults (usually trust only certs signed by CA's known by the Java Runtime)
     */
    public static X509ExtendedTrustManager getDefaultX509ExtendedTrustManager() {
        // Every call returns the same instance.
        return defaultManager;
    }

}
