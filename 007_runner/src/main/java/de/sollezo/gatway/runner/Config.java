/*
 * Reads the runner's settings once from a PropertiesConfiguration into final fields, using a
 * default for each missing key and printing every value to standard output. The two passwords are
 * printed only as set or not set. List-valued settings are split on commas, semicolons and spaces
 * by splitAndRemoveEmpty. The exclude list always gets the runner's fixed list of disabled suites
 * appended. The finished object is read-only, and WebAppServiceRunner reads it when it builds the
 * connectors and the web context.
 */
package de.sollezo.gatway.runner;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.lang.StringUtils;

public class Config {

    public final boolean httpEnabled;
    public final int httpPort;
    public final String httpHost;
    public final boolean httpsEnabled;
    public final int httpsPort;
    public final String httpsHost;
    public final String[] httpsProtocols;
    /**
     * This is null rather than an empty array when no include list is configured.
     */
    public final String[] includedCipherSuites;
    /**
     * This always holds the configured excludes plus every entry of
     * WebAppServiceRunner.DISABLED_HTTPS_ALGOS, so it is never empty.
     */
    public final String[] excludeCipherSuites;
    public final boolean sslBackwardsCompatibility;
    public final String keyStoreFile;
    public final String keyStorePassword;
    public final String keyManagerPassword;
    public final String httpContextPath;
    public final boolean forwarded;
    public final boolean httpsStrictCiphers;
    public final boolean localhostHttpConnectorEnabled;

    public Config(PropertiesConfiguration config) {


        httpEnabled = config.getBoolean("httpEnabled", Boolean.TRUE);
        System.out.println("httpEnabled: " + httpEnabled);

        localhostHttpConnectorEnabled = config.getBoolean("localhostHttpConnectorEnabled", Boolean.FALSE);
        System.out.println("localhostHttpConnectorEnabled: " + localhostHttpConnectorEnabled);

        httpPort = config.getInt("httpPort", 80);

        System.out.println("httpPort: " + httpPort);


        httpHost = config.getString("httpHost", "");

        System.out.println("httpHost: " + httpHost);

        httpsEnabled = config.getBoolean("httpsEnabled", Boolean.FALSE);

        System.out.println("httpsEnabled: " + httpsEnabled);
        httpsPort = config.getInt("httpsPort", 443);

        System.out.println("httpsPort: " + httpsPort);
        httpsHost = config.getString("httpsHost", "");

        System.out.println("httpsHost: " + httpsHost);

        String excludeCipherSuitesRaw = config.getString("excludeCipherSuites", "");
        System.out.println("excludeCipherSuites: " + excludeCipherSuitesRaw);

        // The "; " separator keeps the last configured name apart from the first fixed one. With
        // no configured value the raw string starts with "; ", and splitAndRemoveEmpty drops the
        // empty pieces this produces.
        excludeCipherSuitesRaw += "; " + WebAppServiceRunner.DISABLED_HTTPS_ALGOS;
        excludeCipherSuites = splitAndRemoveEmpty(excludeCipherSuitesRaw);

        System.out.println("excludeCipherSuites with default excludes: " + Arrays.toString(excludeCipherSuites));

        // The default is the single entry TLSv1.2. A value that is present but blank yields an
        // empty array.
        httpsProtocols = splitAndRemoveEmpty(config.getString("httpsProtocols", "TLSv1.2").trim());

        System.out.println("httpsProtocols: '" + Arrays.toString(httpsProtocols) + "'");

        String includedCipherSuitesRaw = config.getString("includedCipherSuites", "").trim();

        String[] includedCipherSuitesSplit = splitAndRemoveEmpty(includedCipherSuitesRaw);
        System.out.println("includedCipherSuites: " + Arrays.toString(includedCipherSuitesSplit));

        // An empty list becomes null so that callers can tell "no include list" apart from a
        // configured one; initHttps checks for null before it uses the list.
        if (includedCipherSuitesSplit.length == 0) {
            includedCipherSuitesSplit = null;
        }

        includedCipherSuites = includedCipherSuitesSplit;

        httpsStrictCiphers = config.getBoolean("httpsStrictCiphers", true);

        System.out.println("httpsStrictCiphers: " + httpsStrictCiphers);

        sslBackwardsCompatibility = config.getBoolean("ssl-backwards-compatibility", false);

        System.out.println("ssl-backwards-compatibility: " + sslBackwardsCompatibility);

        keyStoreFile = config.getString("keyStoreFile", "");

        System.out.println("keyStoreFile: " + keyStoreFile);

        keyStorePassword = config.getString("keyStorePassword", "");
        // The password itself is never printed, only whether it is blank after trimming.
        if (null == keyStorePassword || keyStorePassword.trim().isEmpty()) {
            System.out.println("keyStorePassword: not set");
        } else {
            System.out.println("keyStorePassword: xxx");
        }



        keyManagerPassword = config.getString("keyManagerPassword", "");
        if (null == keyManagerPassword || keyManagerPassword.trim().isEmpty()) {
            System.out.println("keyManagerPassword: not set");
        } else {
            System.out.println("keyManagerPassword: xxx");
        }




        httpContextPath = config.getString("httpContextPath", "/");

        System.out.println("httpContextPath: " + httpContextPath);

        boolean forwardedTmp = false;

        // This is read as a string rather than a boolean so that "yes" and "1" are accepted as
        // well. Matching ignores case after trimming. Any other value, including a misspelling,
        // leaves forwarding off.
        String forwardedString = config.getString("forwarded", "false").trim();
        System.out.println("forwarded = " + forwardedString);
        if (("true".equalsIgnoreCase(forwardedString) || "yes".equalsIgnoreCase(forwardedString) || "1".equalsIgnoreCase(forwardedString))) {
            forwardedTmp = true;
        }

        forwarded = forwardedTmp;

    }

    /**
     * Splits on any single comma, semicolon or space and drops blank pieces. For example, "A,
     * B;;C" splits into "A", "", "B", "", "C", and the result is [A, B, C]. Null or blank input
     * returns an empty array, never null.
     */
    static final String[] splitAndRemoveEmpty(String input) {
        if (StringUtils.isBlank(input)) {
            return new String[0];
        }

        String[] tmp = input.split("[,; ]");
        ArrayList<String> res = new ArrayList<String>();
        for (String s : tmp) {
            if (!StringUtils.isBlank(s)) {
                // Trimming removes other whitespace, such as tabs, that the split characters do
                // not cover.
                res.add(StringUtils.trim(s));
            }
        }
        return res.toArray(new String[res.size()]);

    }
}
