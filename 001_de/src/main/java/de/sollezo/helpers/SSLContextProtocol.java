/*
 * Keeps a fixed list of SSL/TLS protocol names with a default, and checks strings against that
 * list.
 */
package de.sollezo.helpers;

public class SSLContextProtocol {
    private SSLContextProtocol() {

    }

    public static String DEFAULT = "TLSv1.2";

    public static boolean isValid(String val) {
	if (null == val) {
	    return false;
	}
	// The match is exact and case-sensitive, so "tlsv1.2" is not valid.
	for (String value : values) {
	    if (value.equals(val)) {
		return true;
	    }
	}
	return false;
    }

    public static final String[] values = new String[] { "SSL", "SSLv2", "SSLv3", "TLS", "TLSv1",
	    "TLSv1.1", "TLSv1.2" };
}
