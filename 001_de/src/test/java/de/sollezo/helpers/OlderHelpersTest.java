/*
 * Exercises the older module's helpers by example: protocol-name checks, anonymization with the
 * default strategy, and charset detection on a long stream and under concurrent calls. It also
 * covers reading a file's last bytes, sorting files newest first, and redirecting System.out into
 * the log4j 1 logger named "out". The redirect test saves System.out and System.err and restores
 * them in a finally, so later tests still write to the console.
 */
package de.sollezo.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.sollezo.demail.services.Anonymizer;
import de.sollezo.helpers.io.IOHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.lang.StringUtils;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * What only 001_de holds: SSLContextProtocol, IOHelper and its LoggingHelper's System.out-to-log4j path;
 * its own copies of Anonymizer and CharsetDetector.
 */
public class OlderHelpersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void sslContextProtocolNamesAreChecked() {
		// Only exact names pass: case matters, null is refused, and TLSv1.3 is not among the
		// accepted values.
		assertTrue(SSLContextProtocol.isValid("TLSv1.2"));
		assertTrue(SSLContextProtocol.isValid(SSLContextProtocol.DEFAULT));
		assertFalse(SSLContextProtocol.isValid("TLSv1.3"));
		assertFalse(SSLContextProtocol.isValid("tlsv1.2"));
		assertFalse(SSLContextProtocol.isValid(null));
	}

	@Test
	public void ownAnonymizerAndCharsetDetector() throws Exception {
		// without the property anonymizer.default.strategy: its default, XXX_CORRECT_LETTER_COUNT
		assertEquals("XXXXX, XXXXX@example.com", Anonymizer.anonymize("Erika, erika@example.com"));

		// a stream longer than the excerpt, cut inside a three-byte character
		byte[] large = StringUtils.repeat("\u20ac", CharsetDetector.MAXSIZE / 3 + 10000).getBytes(StandardCharsets.UTF_8);
		// Each euro sign is three UTF-8 bytes, so MAXSIZE / 3 + 10000 of them make at least
		// MAXSIZE + 29998 bytes, and detection sees only a prefix of the stream.
		assertEquals(StandardCharsets.UTF_8, CharsetDetector.detectCharset(new ByteArrayInputStream(large)));

		// threads detecting at the same time
		final byte[] utf8 = "Gr\u00fc\u00dfe".getBytes(StandardCharsets.UTF_8);
		// Four tasks each run 20000 detections on one shared array; a single differing answer
		// makes that task return false, and result.get() also rethrows any exception raised inside
		// a task.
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

	@Test
	public void lastBytesAndNewestFileFirst() throws Exception {
		File old = tmp.newFile("old.txt");
		Files.write(old.toPath(), "abcdef".getBytes(StandardCharsets.US_ASCII));
		// Asking for 3 bytes of "abcdef" yields "def", and asking for 100 yields the whole
		// six-byte file instead of failing.
		assertArrayEquals("def".getBytes(StandardCharsets.US_ASCII), IOHelper.getLastBytes(old, 3));
		assertArrayEquals("abcdef".getBytes(StandardCharsets.US_ASCII), IOHelper.getLastBytes(old, 100));

		File young = tmp.newFile("young.txt");
		// Explicit modification times make the order deterministic: the newer file must come first
		// and the null entry last.
		old.setLastModified(1000000L);
		young.setLastModified(2000000L);
		List<File> files = new ArrayList<File>(Arrays.asList(old, null, young));
		Collections.sort(files, new IOHelper.FileDateComparator());
		assertEquals(Arrays.asList(young, old, null), files);
	}

	@Test
	public void systemOutLinesReachLog4j() {
		final List<String> logged = new ArrayList<String>();
		// The appender records each rendered message so whole logged lines can be compared
		// afterwards.
		Logger.getLogger("out").addAppender(new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				logged.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		});
		PrintStream out = System.out;
		PrintStream err = System.err;
		try {
			LoggingHelper.systemOutErrToLog4j();
			System.out.println("erste Zeile");
			// A print without a newline stays buffered until the following println ends the line,
			// so exactly two lines reach the logger.
			System.out.print("zweite ");
			System.out.println("Zeile");
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals(Arrays.asList("erste Zeile", "zweite Zeile"), logged);
	}
}
