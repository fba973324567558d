package de.sollezo.helpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.collections.ListUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CipherSuiteHelper {

    // common object(s)
    private static final Logger log = LogManager.getLogger(CipherSuiteHelper.class);

    // processing vars
    boolean strictHandling;

    boolean veryLaxHandling;

    // -- available cipher-suites
    // (!) MUST BE DEFINED BEFORE THE LIST BELOW (!)
    static final String SYSTEM_CIPHER_SUITES[] = getSupportedCipherSuites();
    // - create immutable list for calculations from system-cipher-suites
    static final List<String> SYSTEM_CIPHER_SUITES_LIST = ListUtils
            .unmodifiableList(Arrays.asList(SYSTEM_CIPHER_SUITES));

    // -- "approved" cipher-suits (subject to further investigation ...)
    static final String CIPHER_SUITES_BSI[];
    // - create immutable list for calculations from bsi allowed cipher-suites
    static final List<String> CIPHER_SUITES_BSI_LIST;

    // "other" cipher-suites (than BSI suggestions). Allowed by default, unless strict handling is requested

    static final String CIPHER_SUITES_OTHER[];
    static final List<String> CIPHER_SUITES_OTHER_LIST;

    // - allowed list of cipher suits. Defaults to BSI compliant suites (plus "other" suites unless strict)
    List<String> allowedCipherSuites;

    static {
        // BSI Cipher Suites
        List<String> csBsi = new ArrayList<>();
        csBsi.add("TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256");
        csBsi.add("TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384");
        csBsi.add("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384");
        csBsi.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256");
        csBsi.add("TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384");
        csBsi.add("TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384");
        csBsi.add("TLS_DHE_DSS_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_DHE_DSS_WITH_AES_128_GCM_SHA256");
        csBsi.add("TLS_DHE_DSS_WITH_AES_256_CBC_SHA256");
        csBsi.add("TLS_DHE_DSS_WITH_AES_256_GCM_SHA384");
        csBsi.add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_DHE_RSA_WITH_AES_128_GCM_SHA256");
        csBsi.add("TLS_DHE_RSA_WITH_AES_256_CBC_SHA256");
        csBsi.add("TLS_DHE_RSA_WITH_AES_256_GCM_SHA384");
        // ECDH and DH Cipher Suites
        csBsi.add("TLS_ECDH_ECDSA_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_ECDH_ECDSA_WITH_AES_128_GCM_SHA256");
        csBsi.add("TLS_ECDH_ECDSA_WITH_AES_256_CBC_SHA384");
        csBsi.add("TLS_ECDH_ECDSA_WITH_AES_256_GCM_SHA384");
        csBsi.add("TLS_ECDH_RSA_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_ECDH_RSA_WITH_AES_128_GCM_SHA256");
        csBsi.add("TLS_ECDH_RSA_WITH_AES_256_CBC_SHA384");
        csBsi.add("TLS_ECDH_RSA_WITH_AES_256_GCM_SHA384");
        csBsi.add("TLS_DH_DSS_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_DH_DSS_WITH_AES_128_GCM_SHA256");
        csBsi.add("TLS_DH_DSS_WITH_AES_256_CBC_SHA256");
        csBsi.add("TLS_DH_DSS_WITH_AES_256_GCM_SHA384");
        csBsi.add("TLS_DH_RSA_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_DH_RSA_WITH_AES_128_GCM_SHA256");
        csBsi.add("TLS_DH_RSA_WITH_AES_256_CBC_SHA256");
        csBsi.add("TLS_DH_RSA_WITH_AES_256_GCM_SHA384");
        // PSK Cipher Suites
        csBsi.add("TLS_ECDHE_PSK_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_ECDHE_PSK_WITH_AES_256_CBC_SHA384");
        csBsi.add("TLS_DHE_PSK_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_DHE_PSK_WITH_AES_128_GCM_SHA256");
        csBsi.add("TLS_DHE_PSK_WITH_AES_256_CBC_SHA384");
        csBsi.add("TLS_DHE_PSK_WITH_AES_256_GCM_SHA384");
        csBsi.add("TLS_RSA_PSK_WITH_AES_128_CBC_SHA256");
        csBsi.add("TLS_RSA_PSK_WITH_AES_128_GCM_SHA256");
        csBsi.add("TLS_RSA_PSK_WITH_AES_256_CBC_SHA384");
        csBsi.add("TLS_RSA_PSK_WITH_AES_256_GCM_SHA384");

        // - extract constant arrays
        CIPHER_SUITES_BSI = csBsi.toArray(new String[csBsi.size()]);
        // - create immutable list for later calculations
        CIPHER_SUITES_BSI_LIST = ListUtils.unmodifiableList(Arrays.asList(CIPHER_SUITES_BSI));

        // ########## none BSI Cipher Suites ##########
        List<String> csOther = new ArrayList<>();
        csOther.add("TLS_RSA_WITH_AES_128_CBC_SHA");
        csOther.add("TLS_DHE_RSA_WITH_AES_128_CBC_SHA");
        csOther.add("TLS_RSA_WITH_AES_128_CBC_SHA256");
        csOther.add("TLS_RSA_WITH_AES_128_GCM_SHA256");
        csOther.add("TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");

        CIPHER_SUITES_OTHER = csOther.toArray(new String[csOther.size()]);
        // - create immutable list for later calculations
        CIPHER_SUITES_OTHER_LIST = ListUtils.unmodifiableList(csOther);
    }

    // actual processing
    final String enabledCipherSuites[];
    final String disabledCipherSuites[];

    public CipherSuiteHelper(String[] whiteListedCipherSuites, Boolean strictHandling) throws CipherSuiteException {
        this(whiteListedCipherSuites, strictHandling, null);
    }

    public CipherSuiteHelper(String[] whiteListedCipherSuites, Boolean strictHandling, String[] excludedCipherSuites) throws CipherSuiteException {
        // clean up configuration
        // - remove white spaces and empty elements
        String[] wlCipherSuites = ArrayHelper.cleanUpStringArray(whiteListedCipherSuites);
        // - strict handling. If not explicitly supplied (==null), use system
        // property or default (false)
        if (null == strictHandling) {
            this.strictHandling = "true".equalsIgnoreCase(System.getProperty("ciphersuite.policy.strict", "false").trim());
        } else {
            this.strictHandling = strictHandling;
        }
        log.debug("strictHandling = " + this.strictHandling);
        // - very lax handling
        this.veryLaxHandling = "true".equalsIgnoreCase(System.getProperty("ciphersuite.policy.verylax", "false").trim());

        if (null != wlCipherSuites && wlCipherSuites.length > 0) {
            // we're going to take given custom setting

            log.debug("allowed cipher suites: " + Arrays.toString(wlCipherSuites));
            log.debug("using custom whitelist algorithms");
            allowedCipherSuites = new ArrayList<>(Arrays.asList(wlCipherSuites));
        } else {
            // use own identified (and customsized) list of algs
            allowedCipherSuites = new ArrayList<>(CIPHER_SUITES_BSI_LIST);
            if (!this.strictHandling) {
                allowedCipherSuites.addAll(CIPHER_SUITES_OTHER_LIST);
                if (veryLaxHandling) {
                    log.warn("very lax cipher suite handling enabled - allowing all"
                            + " available suites!");
                    // allow every cipher-suite available on the system
                    allowedCipherSuites = new ArrayList<>(SYSTEM_CIPHER_SUITES_LIST);
                }

            }
        }
        if (log.isDebugEnabled()) {
            log.debug("allowed cipher suites(list): " + Arrays.toString(allowedCipherSuites.toArray()));
        }

        if (null != allowedCipherSuites && !allowedCipherSuites.isEmpty()) {

            // black list add-on
            if (null != excludedCipherSuites) {
                for (String excludedCipherSuite : excludedCipherSuites) {
                    if (allowedCipherSuites.contains(excludedCipherSuite)) {
                        log.info("excluding cipher-suite " + excludedCipherSuite);
                        allowedCipherSuites.remove(excludedCipherSuite);
                    }
                }
            }

            // enable all applicable cipher-suites
            // applicable cipher-suites are all cipher-suites, which are
            // - supplied as allowed AND
            // - actually "available" on system
            List<String> enabled = ListUtils.intersection(allowedCipherSuites, SYSTEM_CIPHER_SUITES_LIST);
            List<String> disabled = ListUtils.subtract(SYSTEM_CIPHER_SUITES_LIST, enabled);

            enabledCipherSuites = enabled.toArray(new String[enabled.size()]);
            disabledCipherSuites = disabled.toArray(new String[disabled.size()]);

            if (enabledCipherSuites.length == 0) {
                throw new CipherSuiteException("no ciphersuites available");
            }
        } else {
            throw new CipherSuiteException("no cipherSuites provided");
        }
    }

    public CipherSuiteHelper(boolean strictHandling) throws CipherSuiteException {
        this(null, strictHandling);
    }

    public CipherSuiteHelper() throws CipherSuiteException {
        this(null, null);
    }

    /**
     *
     * @return enabled cipher-suites
     */
    public String[] getEnabledCipherSuites() {
        return enabledCipherSuites;
    }

    public class CipherSuiteException extends Exception {

        public CipherSuiteException(String cause) {
            super(cause);
        }
    }

    public static String[] getSupportedCipherSuites() {
        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
        return factory.getSupportedCipherSuites();
    }

    /**
     * get list of disabled cipher-suites (if any)
     *
     * @return String array of disabled cipher-suites
     */
    public String[] getDisabledCipherSuites() {

        return disabledCipherSuites;
    }

    /**
     * @deprecated use {@link #getSupportedCipherSuites()}
     * @return supported cipher-suites
     */
    @Deprecated
    public static String[] getSystemCipherSuites() {
        return getSupportedCipherSuites();
    }

}
