/*
 * Pins down HostPortHelper and CharsetDetector by example. HostPortHelper must match an address
 * against a host name, an exact address or an IPv4 or IPv6 CIDR range, split and normalize host
 * lists, and parse host:port strings with bracketed or bare IPv6 hosts. CharsetDetector must tell
 * UTF-8 from ISO-8859-1 for arrays and streams, including long streams and many concurrent calls.
 */
package de.sollezo.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

import org.junit.Test;

/**
 * HostPortHelper and CharsetDetector.
 */
public class NetAndCharsetTest {

	@Test
	public void sourceAddressMatchesHostsAddressesAndRanges() {
		assertTrue(HostPortHelper.matches("192.168.1.10", "192.168.1.0/24"));
		assertFalse(HostPortHelper.matches("192.168.2.10", "192.168.1.0/24"));
		assertTrue(HostPortHelper.matches("10.0.0.1", "10.0.0.1/32"));
		assertTrue(HostPortHelper.matches("192.168.1.255", "192.168.1.0/24"));
		// The pattern is trimmed before comparing; a blank pattern, an empty address or a
		// non-numeric prefix length never match.
		assertTrue(HostPortHelper.matches("192.168.1.10", " 192.168.1.10 "));
		assertTrue(HostPortHelper.matches("2001:db8::1", "2001:db8::/32"));
		assertFalse(HostPortHelper.matches("2001:db9::1", "2001:db8::/32"));
		// An IPv4 address never matches an IPv6 range; for 2001:db8::/32 the first two groups must
		// agree, so 2001:db9::1 is outside.
		assertFalse(HostPortHelper.matches("192.168.1.10", "2001:db8::/32"));
		// A host name pattern such as localhost matches its loopback address.
		assertTrue(HostPortHelper.matches("127.0.0.1", "localhost"));
		assertFalse(HostPortHelper.matches("", "localhost"));
		assertFalse(HostPortHelper.matches("127.0.0.1", " "));
		assertFalse(HostPortHelper.matches("127.0.0.1", "127.0.0.0/x"));

		// The array form matches when any entry matches, and a null array matches nothing.
		assertTrue(HostPortHelper.matches("10.1.2.3", new String[] { "192.168.0.0/16", "10.0.0.0/8" }));
		assertFalse(HostPortHelper.matches("10.1.2.3", new String[] { "192.168.0.0/16" }));
		assertFalse(HostPortHelper.matches("10.1.2.3", (String[]) null));
		assertTrue(HostPortHelper.isValidNetmaskAddress("10.0.0.0/8"));
		// A prefix length of 0 is refused as a netmask, while /8 is accepted.
		assertFalse(HostPortHelper.isValidNetmaskAddress("10.0.0.0/0"));
	}

	@Test
	public void hostListsAreTokenizedAndNormalized() throws Exception {
		// Commas, semicolons, pipes and whitespace all split, empty tokens are dropped and the
		// repeated "a" appears once; null gives an empty array.
		assertArrayEquals(new String[] { "a", "b", "c", "d" }, HostPortHelper.tokenize(" a, b;c|d  a "));
		assertEquals(0, HostPortHelper.tokenize(null).length);
		// Entries are trimmed and lower-cased before comparing, so "A" and " a " collapse to "a",
		// and blank entries are removed; normalizeHostString gives null for a blank value.
		assertArrayEquals(new String[] { "a", "b" }, HostPortHelper.removeDuplicates(new String[] { "A", " a ", "b", " " }));
		assertEquals("host", HostPortHelper.normalizeHostString(" Host "));
		assertNull(HostPortHelper.normalizeHostString("  "));

		// Brackets separate an IPv6 host from its port; without brackets the last colon group is
		// taken as the port, so 2001:db8::1:443 gives host 2001:db8::1.
		HostPortCombination v6 = HostPortHelper.get("[::1]:8080");
		assertEquals("::1", v6.host);
		assertEquals(8080, v6.port);
		assertEquals("2001:db8::1", HostPortHelper.get("2001:db8::1:443").host);
		try {
			// A host without a port is rejected with HostPortParserException.
			HostPortHelper.get("localhost");
			fail("a missing port was accepted");
		} catch (HostPortHelper.HostPortParserException expected) {
			// refused
		}
		// getList leaves out the entry without a port, so of three entries only a:1 and [::1]:2
		// remain.
		List<HostPortCombination> list = HostPortHelper.getList("a:1, [::1]:2;ohne-port");
		assertEquals(2, list.size());
		assertEquals("a", list.get(0).host);
		assertEquals(2, list.get(1).port);
	}

	@Test
	public void charsetIsUtf8OrLatin1() throws Exception {
		String text = "Grüße aus Köln";
		// The same umlaut text encoded both ways must be told apart from arrays and from streams;
		// ISO-8859-1 umlauts are single bytes that form no valid UTF-8 sequence.
		assertEquals(StandardCharsets.UTF_8, CharsetDetector.detectCharset(text.getBytes(StandardCharsets.UTF_8)));
		assertEquals(StandardCharsets.ISO_8859_1, CharsetDetector.detectCharset(text.getBytes(StandardCharsets.ISO_8859_1)));
		assertEquals(StandardCharsets.ISO_8859_1, CharsetDetector.detectCharset(new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1))));
		assertEquals(StandardCharsets.UTF_8, CharsetDetector.detectCharset(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));

		// a stream longer than the excerpt, cut inside a three-byte character
		byte[] large = StringUtils.repeat("\u20ac", CharsetDetector.MAXSIZE / 3 + 10000).getBytes(StandardCharsets.UTF_8);
		// The array holds at least MAXSIZE + 29998 bytes, so only a prefix is examined, and a
		// partial character at the cut must not turn the answer into ISO-8859-1.
		assertEquals(StandardCharsets.UTF_8, CharsetDetector.detectCharset(new ByteArrayInputStream(large)));

		// threads detecting at the same time
		final byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
		// Four tasks run 20000 detections each on one shared array; a differing result returns
		// false, and get() rethrows any exception from a task.
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<Future<Boolean>>();
		for (int t = 0; t < 4; t++) {
			results.add(pool.submit(() -> {
				for (int i = 0; i < 20000; i++) {
					if (!StandardCharsets.UTF_8.equals(CharsetDetector.detectCharset(utf8))) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> result : results) {
			assertTrue(result.get());
		}
		pool.shutdown();
	}
}
