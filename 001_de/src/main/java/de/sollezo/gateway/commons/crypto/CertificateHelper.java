/*
 * Static helpers that load a JKS trust store from bytes, pull out its trusted certificates, and
 * check certificates by building PKIX paths from them to self-signed roots. validate uses
 * isSelfSigned to split the trusted set into trust anchors and intermediates. It then asks the
 * PKIX path builder for a chain for each certificate and checks the dates of every certificate on
 * that chain. canLoadAsKeystoreAndHasTrustedCertificates chains loadKeyStore and getTrustCerts to
 * test raw bytes, turning any failure into false.
 */
package de.sollezo.gateway.commons.crypto;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class CertificateHelper {
    static final Logger log = Logger.getLogger(CertificateHelper.class);

    private CertificateHelper() {
    }

    /**
     * Returns null for a null store; otherwise returns the certificates of the store's
     * trusted-certificate entries, gathered through PKIXParameters, in no fixed order.
     */
    public static X509Certificate[] getTrustCerts(KeyStore ks) throws KeyStoreException {
        if (null == ks) {
            return null;
        }

        try {
            List<X509Certificate> certs = new ArrayList<>();
            // PKIXParameters throws when the store holds no trusted-certificate entry, so an empty
            // trust store ends as a KeyStoreException rather than an empty array.
            PKIXParameters params = new PKIXParameters(ks);

            for (TrustAnchor trustAnchor : params.getTrustAnchors()) {
                certs.add(trustAnchor.getTrustedCert());
            }

            return certs.toArray(new X509Certificate[certs.size()]);
        } catch (Exception e) {
            throw new KeyStoreException("error recovering keystore: " + e.getMessage(), e);
        }
    }

    /**
     * Returns true only if every certificate in certsToValidate has a path to a self-signed
     * certificate in trustedCertificates, with all path certificates currently valid; the first
     * failure ends the loop with false. A null or empty trusted array also yields false, through
     * the exception handler.
     */
    public static boolean validate(X509Certificate[] certsToValidate, X509Certificate[] trustedCertificates) {
        log.debug("validating certificates");

        if (null == certsToValidate || 0 == certsToValidate.length) {
            log.warn("no certificates to validate provided");
            return false;
        }

        // Holds the subject of the certificate being checked so the warning can name it; it stays
        // empty if splitting the trusted set fails.
        String currentCertInfo = "";

        try {
            Set<TrustAnchor> rootCerts = getRootCerts(trustedCertificates);
            Set<X509Certificate> caCerts = getCACerts(trustedCertificates);

            for (X509Certificate crt : certsToValidate) {
                currentCertInfo = crt.getSubjectDN().getName();
                log.debug("validating certificate: " + currentCertInfo);

                X509CertSelector selector = new X509CertSelector();
                // The selector pins the target to exactly crt, so the builder must end its path at
                // this certificate.
                selector.setCertificate(crt);

                PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(rootCerts, selector);
                // Revocation status is not checked; the builder still verifies signatures and
                // chaining to an anchor.
                pkixParams.setRevocationEnabled(false);

                // Non-self-signed trusted certificates are offered as intermediates the builder
                // may insert between crt and an anchor.
                CertStore intermediateCertStore = CertStore.getInstance("Collection", new CollectionCertStoreParameters(caCerts));
                pkixParams.addCertStore(intermediateCertStore);

                CertPathBuilder builder = CertPathBuilder.getInstance("PKIX");
                PKIXCertPathBuilderResult result = (PKIXCertPathBuilderResult) builder.build(pkixParams);

                // checkValidity compares against the current time and throws for a certificate
                // that is expired or not yet valid, which the catch turns into false.
                for (Certificate c : result.getCertPath().getCertificates()) {
                    X509Certificate cert = (X509Certificate) c;
                    cert.checkValidity();
                }
            }
        } catch (Exception e) {
            log.warn("error validating certificate (" + currentCertInfo + "): " + e.getMessage());
            log.debug(e);
            return false;
        }

        return true;
    }

    /**
     * True only when the bytes parse as a JKS store with at least one trusted-certificate entry;
     * null, empty or unreadable input and stores without trusted entries give false.
     */
    public static boolean canLoadAsKeystoreAndHasTrustedCertificates(byte[] raw) {
        log.debug("canLoadAsKeystoreAndHasTrustedCertificates");

        if (null == raw || 0 == raw.length) {
            log.debug("null or empty byte-array provided");
            return false;
        }

        try {

            KeyStore tmp = loadKeyStore(raw);

            if (null == tmp) {
                log.debug("returned keystore is null");
                return false;
            }

            X509Certificate[] certs = getTrustCerts(tmp);

            if (null == certs || 0 == certs.length) {
                log.debug("could not load certificates from keystore");
                return false;
            }

        } catch (Exception e) {
            log.debug("error loading keystore: " + e.getMessage());
            log.debug(e);
            return false;
        }

        return true;
    }

    /**
     * Returns null for null or empty input; any failure from KeyStore.getInstance or load, such as
     * bytes in another store format, is wrapped in KeyStoreException.
     */
    public static KeyStore loadKeyStore(byte[] raw) throws KeyStoreException {
        if (null == raw || raw.length == 0) {
            return null;
        }

        try {
            KeyStore ks = KeyStore.getInstance("JKS");
            ByteArrayInputStream bis = new ByteArrayInputStream(raw);
            // The store is read with a null password, so no password is needed to reach its
            // trusted entries.
            ks.load(bis, null);

            return ks;
        } catch (Exception e) {
            throw new KeyStoreException("error recovering keystore: " + e.getMessage(), e);
        }
    }

    /**
     * Wraps each self-signed certificate as a trust anchor with no name constraints; a null array
     * throws NullPointerException from the loop.
     */
    public static Set<TrustAnchor> getRootCerts(X509Certificate[] certs) {
        Set<TrustAnchor> res = new HashSet<>();

        for (X509Certificate cert : certs) {
            if (isSelfSigned(cert)) {
                res.add(new TrustAnchor(cert, null));
            }
        }

        return res;
    }

    /**
     * The complement of getRootCerts over the same array; certificates whose self-signature check
     * fails with an error also land here.
     */
    public static Set<X509Certificate> getCACerts(X509Certificate[] certs) {
        Set<X509Certificate> res = new HashSet<>();

        for (X509Certificate cert : certs) {
            if (!isSelfSigned(cert)) {
                res.add(cert);
            }
        }

        return res;
    }

    /**
     * Treats a certificate as self-signed when its signature verifies with its own public key. A
     * mismatched signature or key gives false quietly, and any other error, such as an unsupported
     * algorithm, is logged and also gives false.
     */
    public static boolean isSelfSigned(X509Certificate cert) {
        try {
            // Try to verify certificate signature with its own public key
            PublicKey key = cert.getPublicKey();
            cert.verify(key);
            return true;
        } catch (SignatureException sigEx) {
            // Invalid signature --> not self-signed
            return false;
        } catch (InvalidKeyException keyEx) {
            // Invalid key --> not self-signed
            return false;
        } catch (Exception e) {
            // just return false but log exception
            log.warn("error checking certificate: " + e.getMessage());
            log.debug(e);
            return false;
        }
    }
}
