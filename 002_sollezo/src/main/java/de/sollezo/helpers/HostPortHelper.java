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
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Handles lists of hosts and ports, IPv4, IPv6 as well as CIDR-netmasks.
 */
public class HostPortHelper {

	/**
	 * Parses "address/prefix" into a MaskedAddress. Returns null when there is no slash after the
	 * first character, the address part does not resolve, or the prefix is not a positive integer.
	 * No upper bound is checked here.
	 */
	protected static MaskedAddress getNetmaskInfo(String checkaddress) {

		MaskedAddress maskedAddress = null;

		String tmp = checkaddress.trim();

		int slashIdx = tmp.indexOf('/');
		if (slashIdx > 0) //we have a netmask
		{
			log.debug("doing netmask - checks for '" + checkaddress + "'");
			String start = tmp.substring(0, slashIdx);
			String end = tmp.substring(slashIdx + 1);

			// Hostnames are resolved here, so "name/24" may block on a DNS lookup.
			InetAddress maskedInetAddress = getInetAddress(start);
			if (null == maskedInetAddress) {
				log.debug("could not resolve address part: " + start);
				return null;
			}
			log.debug("maskedAddress = " + maskedInetAddress.getHostAddress());

			// -1 stands for a non-numeric prefix, so it falls into the same rejection as 0.
			int mask = -1;
			try {
				mask = Integer.parseInt(end);
			} catch (Exception e) { // will happen if the end-part is not numeric                    
				log.debug("ignored exception: " + e.getMessage());
			}
			if (mask <= 0) {
				log.debug("invalid netmask: " + end);
			} else {
				// we have a valid netmask address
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
	 * @param source
	 * @param checkaddresses where the source address may be located
	 * @return 
	 */
	public static boolean matches(String source, String[] checkaddresses) {
		// Entries are checked in order, stopping at the first match. An empty array gives false.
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
	 * @param source
	 * @param checkaddress
	 * @return true if the source ip address is included in the checkaddress (a single address or a netmask-address) false, if not
	 */
	public static boolean matches(String source, String checkaddress) {

		log.debug("matches(" + source + ", " + checkaddress + ")");
		// Both lookups run before the blank checks; getInetAddress returns null for blank input.
		// Either call may block on DNS.
		InetAddress sourceAddress = getInetAddress(source);
		InetAddress checkAddress = getInetAddress(checkaddress);

		// checks to avoid null-values showing up in nullpointerexceptions...
		if (StringUtils.isBlank(source)) {
			log.debug("source (" + source + ") is blank");
			return false;
		}

		if (StringUtils.isBlank(checkaddress)) {
			log.debug("checkaddress (" + checkaddress + ") is blank");
			return false;
		}

		if (null == source) {
			log.debug("source not provided (null)");
			return false;
		}

		if (null == sourceAddress) {
			log.debug("source (" + source + ") could not be resolved");
			return false;
		}

		// A netmask string does not resolve as a single address, so it goes to the netmask branch.
		if (sourceAddress.equals(checkAddress)) {
			log.info("'" + source + "' matches '" + checkaddress + "'");
			return true;
		} else {
			MaskedAddress maskedAddress = getNetmaskInfo(checkaddress);

			if (null == maskedAddress) {
				return false;
			}
			try {
				if (maskedAddress.isIPv6) {

					try {

						IPv6Address addr = IPv6Address.fromInetAddress(maskedAddress.address);
						IPv6NetworkMask mask = IPv6NetworkMask.fromPrefixLength(maskedAddress.mask);

						IPv6Network net = IPv6Network.fromAddressAndMask(addr, mask);
						return net.contains(IPv6Address.fromInetAddress(sourceAddress));
					} catch (Exception e) // this will happen, e.g. when sourceAddress is an ipv4-address
					{
						// quiet error, just return false
						return false;
					}
				} else {
					// SubnetUtils takes CIDR text. An IPv6 source makes isInRange throw, and that
					// ends as false below.
					SubnetUtils snu = new SubnetUtils(maskedAddress.address.getHostAddress() + "/" + String.valueOf(maskedAddress.mask));
					// Counts the network and broadcast addresses as in range, so a /24 matches .0
					// and .255. It also makes /31 and /32 match at all.
					snu.setInclusiveHostCount(true);
					return snu.getInfo().isInRange(sourceAddress.getHostAddress());
				}
			} catch (Exception e) {
				log.debug("error using subnetuttils: " + e.getMessage());
				
				return false;
			}

		}

	}

		final static Logger log = LogManager.getLogger(HostPortHelper.class);

	/**
	 * Each single comma, semicolon, pipe or whitespace character separates tokens. Runs of
	 * separators yield empty tokens, which tokenize drops.
	 */
	public final static String MULTI_TOKEN_SPLITTER_REGEX = "[,;|\\s]";

	/**
	 * tests, if the given value is a valid netmask-expression (an address followed by '/' and a positive prefix
	 * length)
	 *
	 * @param input
	 * @return
	 */
	public static boolean isValidNetmaskAddress(String input) {
		// for this, we rely on the parser to tell us...
		log.debug("isValidNetmaskAddress(" + input + ")");

		return null != getNetmaskInfo(input);
	}

	/**
	 * True for any literal address and any name that resolves. This may block on DNS.
	 */
	public static boolean isValidAddress(String input) {
		log.debug("isValidAddress(" + input + ")");
		return null != getInetAddress(input);
	}

	/**
	 * Returns null instead of throwing for blank input, unknown hosts, or lookups denied by a
	 * SecurityException. Surrounding blanks are ignored.
	 */
	protected static InetAddress getInetAddress(String input) {

		InetAddress inetAddr = null;
		if (StringUtils.isBlank(input)) {// would be a nullpointer otherwise on calling trim
			return null;
		}

		try {
			inetAddr = InetAddress.getByName(input.trim());
		} catch (UnknownHostException | SecurityException e) {
			log.debug("could note get InetAddress for '" + input + "': " + e.getMessage());

		}

		return inetAddr;
	}

	/**
	 * removes duplicate (case-insensitive) from the given List of Hosts
	 *
	 * @param hostlist
	 * @return a new string-array containing all values from hostlist, that are not empty after trim() and all of them are unique (case-insensitive)
	 */
	public static String[] removeDuplicates(String[] hostlist) {
		// Unlike tokenize, a null array gives null here, not an empty array.
		if (null == hostlist) {
			return null;
		}

		ArrayList<String> res = new ArrayList<String>();

		for (String host : hostlist) {
			if (!StringUtils.isBlank(host)) {
				// Lower-casing before the contains check makes duplicates case-insensitive, and
				// the result is lower case.
				String tmp = host.toLowerCase().trim();
				if (!res.contains(tmp)) {
					res.add(tmp);
				}
			}
		}
		return res.toArray(new String[res.size()]);
	}

	/**
	 * Null or blank input gives null. Otherwise the result is trimmed and lower-cased.
	 */
	public static String normalizeHostString(String hostname) {
		return StringUtils.lowerCase(StringUtils.trimToNull(hostname));
	}

	/**
	 * splits an input string by comma, semicolon, pipe an/or whitespace
	 *
	 * @param input
	 * @return token array
	 */
	public static String[] tokenize(String input) {
		// Null gives an empty array. Duplicates are case-sensitive here: "a, b;;a|B" gives a, b,
		// B.
		if (null == input) {
			return new String[0];
		}
		String[] tokens = input.trim().split(MULTI_TOKEN_SPLITTER_REGEX);
		ArrayList<String> res = new ArrayList<String>();
		for (String token : tokens) { // add only filled values from tokens
			if (!StringUtils.isBlank(token)) {
				String candidate = token.trim();
				if (!res.contains(candidate)) {
					res.add(candidate);
				}
			}
		}
		return res.toArray(new String[res.size()]);
	}

	@Deprecated
	public static String[] splitHostsString(String input) {
		// Splits only on comma, semicolon and space, keeps duplicates, and strips one leading "["
		// and one trailing "]". So "[::1]" becomes "::1".
		if (null == input || input.trim().isEmpty()) {
			return new String[0];
		}
		// split at space, comma or semicolon
		String[] elements = input.split("[,; ]");
		ArrayList<String> res = new ArrayList<String>();
		// post-process hostnames
		for (String part : elements) {
			if (null == part || part.trim().isEmpty()) {
				continue;
			}
			String current = part.trim();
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
	
	public static class HostPortParserException extends Exception	{
		public HostPortParserException(String reason)	{
			super(reason);
		}
	}

	/**
	 * Empty tokens and tokens without a usable separator are logged and skipped. A non-numeric
	 * port escapes as NumberFormatException and ends the whole parse. Null input throws
	 * NullPointerException.
	 */
	public static List<HostPortCombination> getList(String hostPortList) throws IllegalStateException, NumberFormatException {
		String[] rawVals = hostPortList.split("[ ,;]");
		List<HostPortCombination> combos = new ArrayList<HostPortCombination>();
		for (String rawVal : rawVals) {
			String current = rawVal.trim();
			if (current.isEmpty()) {
				continue;
			}
			// get() searches for the last colon,
			// since host may be non-bracketed ipv6
			try {
				combos.add(HostPortHelper.get(current));

			} catch (HostPortParserException e) {				
				log.error("could not extract host/port from '"+rawVal+"'");
			}					
		}
		return combos;
	}

	/**
	 * Splits at the last colon, so "[::1]:8080" and "::1:8080" both give host "::1" and port 8080.
	 * No colon, or a colon at index 0 as in ":80", throws HostPortParserException.
	 */
	public static HostPortCombination get(String current) throws HostPortParserException {
		int idx = current.lastIndexOf(':');
		if (idx <= 0) {
			throw new HostPortParserException("no port-separator found in '" + current+"'");
		}
		
		String currentStart = current.substring(0, idx);
		String currentEnd = current.substring(idx + 1);

		// The port is not range-checked, so "h:99999" and "h:-1" are accepted. An empty port, as
		// in "h:", throws NumberFormatException.
		int port = Integer.parseInt(currentEnd);

		// The two brackets are stripped independently, so "[::1" also loses its bracket.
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

}
