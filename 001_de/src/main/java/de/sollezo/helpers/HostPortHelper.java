package de.sollezo.helpers;

import com.googlecode.ipv6.IPv6Address;
import com.googlecode.ipv6.IPv6Network;
import com.googlecode.ipv6.IPv6NetworkMask;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.util.SubnetUtils;
import org.apache.log4j.Logger;

/**
 * The following provides generic functions to work with hosts (IP or hostname)
 * and ports.
 */
public class HostPortHelper {
    public static final String MULTI_TOKEN_SPLITTER_REGEX = "[,;|\\s]";
    /**
     * removes duplicates from a list of hostnames<br>
     * also removes blank entries (null...)<br>
     * ..and normalizes the entries to lower-chase [a-Z]===[A-Z]
     * 
     * @param hostlist
     * @return
     */
    public static String[] removeDuplicates(String[] hostlist) {
	// Null input yields null, unlike tokenize, which returns an empty array. The order of first
	// occurrence is kept.
	if (null == hostlist) {
	    return null;
	}

	ArrayList<String> res = new ArrayList<>();

	for (String host : hostlist) {
	    if (StringUtils.isBlank(host)) {
		continue;
	    }
	    // Entries are compared after lowercasing and trimming, so " Host " and "host" collapse
	    // into one.
	    String tmp = host.toLowerCase().trim();
	    if (!res.contains(tmp)) {
		res.add(tmp);
	    }
	}
	return res.toArray(new String[res.size()]);
    }

    /**
     * cleans up a hostname to be safely stored in cache etc..
     * 
     * @param hostname
     * @return
     */
    public static String normalizeHostString(String hostname) {

	return StringUtils.lowerCase(StringUtils.trimToNull(hostname));

    }

    /**
     * breaks up a single string into multiple elements, considers ",", ";" and
     * "|" as equal to whitespace; blank entries and duplicates are dropped
     * 
     * @param input
     * @return
     */
    public static String[] tokenize(String input) {

	if (null == input) {
	    return new String[0];
	}
	// The regex matches one character at a time, so runs like ", " produce empty tokens, which are
	// skipped below. Tokens are not lowercased, so "A" and "a" both stay.
	String[] tokens = input.trim().split(MULTI_TOKEN_SPLITTER_REGEX);

	ArrayList<String> res = new ArrayList<>();

	for (String token : tokens) {
	    if (StringUtils.isBlank(token)) {
		continue;
	    }
	    String candidate = token.trim();
	    if (!res.contains(candidate)) {
		res.add(candidate);
	    }
	}
	return res.toArray(new String[res.size()]);
    }

    static final Logger log = Logger.getLogger(HostPortHelper.class);

    /**
     * checks if source fits to any of the entries in checkaddresses<br>
     * see: {@link #matches(String, String) }<br>
     * and {@link #isValidAddress(String) } and
     * {@link #isValidNetmaskAddress(String) }
     * 
     * @param source
     * @param checkaddresses
     * @return
     */
    public static boolean matches(String source, String[] checkaddresses) {

	if (null == checkaddresses) {
	    return false;
	}
	boolean res = false;

	for (int i = 0; i < checkaddresses.length && !res; i++) {
	    res = matches(source, checkaddresses[i]);
	}

	return res;
    }

    /**
     * cheks if a string (eg. hostname or ip-address) matches another<br>
     * the cidr is the same as used by apache-conf (e.g. 1.2.3.4/24)
     *
     * @param source
     *            the source ip (as string)
     * @param checkaddress
     *            something like 1.23.4/24 or example.org
     * @return
     */
    public static boolean matches(String source, String checkaddress) {
	log.debug("matches(" + source + ", " + checkaddress + ")");
	InetAddress sourceAddress = getInetAddress(source);
	InetAddress checkAddress = getInetAddress(checkaddress);

	if (StringUtils.isBlank(source)) {
	    log.debug("source (" + source + ") is blank");
	    return false;
	}

	if (StringUtils.isBlank(checkaddress)) {
	    log.debug("checkaddress (" + checkaddress + ") is blank");
	    return false;
	}

	if (null == sourceAddress) {
	    log.debug("source could not be resolved");
	    return false;
	}

	// Unmasked entries match when both resolve to the same address, so a hostname matches any
	// source with the address it resolves to. checkAddress may be null here, and equals then
	// returns false.
	if (sourceAddress.equals(checkAddress)) {
	    log.info("'" + source + "' matches '" + checkaddress + "'");
	    return true;
	}

	// Reached only without a direct match. Entries without a slash yield null and end here.
	MaskedAddress maskedAddress = getNetmaskInfo(checkaddress);

	if (null == maskedAddress) {
	    return false;
	}

	try {
	    if (!maskedAddress.isIPv6) {
		SubnetUtils snu = new SubnetUtils(maskedAddress.address.getHostAddress()
			+ "/" + String.valueOf(maskedAddress.mask));
		snu.setInclusiveHostCount(true);
		// An IPv6 source makes isInRange throw, and the outer catch turns that into false.
		return snu.getInfo().isInRange(sourceAddress.getHostAddress());
	    }
	    try {
		IPv6Address addr = IPv6Address.fromInetAddress(maskedAddress.address);
		IPv6NetworkMask mask = IPv6NetworkMask.fromPrefixLength(maskedAddress.mask);
		IPv6Network net = IPv6Network.fromAddressAndMask(addr, mask);
		return net.contains(IPv6Address.fromInetAddress(sourceAddress));
	    } catch (Exception e) {
		return false;
	    }
	} catch (Exception e) {
	    log.debug("error using subnetuttils: " + e.getMessage());
	}

	return false;
    }

    protected static MaskedAddress getNetmaskInfo(String checkaddress) {
	MaskedAddress maskedAddress = null;

	// Stops at the first matching entry, and an empty array yields false.
	String tmp = checkaddress.trim();
	int slashIdx = tmp.indexOf('/');

	if (slashIdx > 0) {
	    log.debug("doing netmask - checks for '" + checkaddress + "'");
	    String start = tmp.substring(0, slashIdx);
	    String end = tmp.substring(slashIdx + 1);

	    InetAddress maskedInetAddress = getInetAddress(start);
	    if (null == maskedInetAddress) {
		log.debug("invalid address: " + start);
		return null;
	    }
	    log.debug("maskedAddress = " + maskedInetAddress.getHostAddress());

	    int mask = -1;
	    try {
		mask = Integer.parseInt(end);
	    } catch (Exception e) {
		log.debug("ignored exception: " + e.getMessage());
	    }
	    // Zero and unparseable masks (left at -1) are rejected, so "/0" never matches everything.
	    if (mask <= 0) {
		log.debug("invalid netmask: " + end);
	    } else {
		if (maskedInetAddress instanceof Inet6Address) {
		    maskedAddress = new MaskedAddress(maskedInetAddress, mask, true);
		} else {
		    maskedAddress = new MaskedAddress(maskedInetAddress, mask, false);
		}
	    }

	}

	return maskedAddress;
    }

    public static class MaskedAddress {
	public final InetAddress address;
	public final int mask;
	public final boolean isIPv6;

	public MaskedAddress(InetAddress address, int mask, boolean isIPv6) {
	    this.address = address;
	    this.mask = mask;
	    this.isIPv6 = isIPv6;
	}
    }

    /**
     * will return true if input matches cidr-formated input for ipv4 and ipv6
     * (e.g. 1.2.3.4/24)<br>
     * see: {@link #isValidAddress(String)}<br>
     *
     * @param input
     * @return
     */
    public static boolean isValidNetmaskAddress(String input) {

	log.debug("isValidNetmaskAddress(" + input + ")");

	return (null != getNetmaskInfo(input));
    }

    /**
     * will return true if input is a valid ipv4 or ipv6 address or a
     * resolvable hostname
     * 
     * @param input
     * @return
     */
    public static boolean isValidAddress(String input) {

	log.debug("isValidAddress(" + input + ")");

	return (null != getInetAddress(input));
    }

    /**
     * Returns null for blank input or a failed lookup. A hostname triggers a resolver lookup,
     * while IP literals are parsed directly.
     */
    protected static InetAddress getInetAddress(String input) {

	InetAddress inetAddr = null;

	if (StringUtils.isBlank(input)) {
	    return null;
	}

	try {
	    inetAddr = InetAddress.getByName(input.trim());
	} catch (UnknownHostException | SecurityException e) {
	    log.debug("could note get InetAddress for '" + input + "': " + e.getMessage());
	}

	return inetAddr;
    }

    @Deprecated
    public static String[] splitHostsString(String input) {

	if (null == input || input.trim().isEmpty()) {
	    return new String[0];
	}

	String[] elements = input.split("[,; ]");

	ArrayList<String> res = new ArrayList<>();

	for (String part : elements) {
	    if (null == part || part.trim().isEmpty()) {
		continue;
	    }

	    String current = part.trim();
	    // remove brackets around ipv6 address
	    if (current.startsWith("[")) {
		current = current.substring(1);
	    }
	    if (current.endsWith("]")) {
		current = current.substring(0, current.length() - 1);
	    }

	    current = current.trim();
	    if (!current.isEmpty()) {
		res.add(current);
	    }
	}

	return res.toArray(new String[res.size()]);
    }

    public static List<HostPortCombination> getList(String hostPortList)
	    throws IllegalStateException, NumberFormatException {

	// Entries without a host:port separator are logged and skipped.
	String[] rawVals = hostPortList.split("[ ,;]");

	List<HostPortCombination> combos = new ArrayList<>();

	for (String rawVal : rawVals) {
	    String current = rawVal.trim();
	    if (current.isEmpty()) {
		continue;
	    }

	    try {
		combos.add(get(current));
	    } catch (HostPortParserException e) {
		log.error("could not extract host/port from '" + rawVal + "'");
	    }

	}
	return combos;
    }

    public static HostPortCombination get(String current) throws HostPortParserException {
	// The last colon separates the port, so colons inside an IPv6 host stay with the host:
	// "[::1]:8080" gives host "::1" and port 8080.
	int idx = current.lastIndexOf(':');
	// Also rejects an empty host such as ":80".
	if (idx <= 0) {
	    throw new HostPortParserException("no port-separator found in '" + current + "'");
	}

	String currentStart = current.substring(0, idx);// host
	String currentEnd = current.substring(idx + 1);

	// A non-numeric or empty port throws NumberFormatException, which getList does not catch,
	// unlike a missing separator.
	int port = Integer.parseInt(currentEnd);

	// remove brackets around ipv6 address
	if (currentStart.startsWith("[")) {
	    currentStart = currentStart.substring(1);
	}
	if (currentStart.endsWith("]")) {
	    currentStart = currentStart.substring(0, currentStart.length() - 1);
	}

	String host = currentStart;

	log.info(" host: " + host + "; port = " + port);

	return new HostPortCombination(host, port);

    }

    public static class HostPortParserException extends Exception {
	public HostPortParserException(String reason) {
	    super(reason);
	}
    }

}
