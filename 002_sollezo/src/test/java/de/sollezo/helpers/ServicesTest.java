/*
 * Checks time intervals, anonymization, byte formatting, cipher-suite policies and the log4j 2
 * set-up helpers by example. The interval checks depend on the current time, so they compare
 * intervals with one another rather than with fixed instants. The cipher test sets the
 * ciphersuite.policy.verylax system property and clears it in a finally. The logging test swaps
 * System.out and System.err and restores them the same way. Capture is a minimal started appender
 * that records formatted messages so routed output can be compared line by line.
 */
package de.sollezo.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.sollezo.demail.services.Anonymizer;
import de.sollezo.demail.services.Anonymizer.ANONYMIZATION_STRATEGY;
import de.sollezo.demail.services.ByteNumberFormatter;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.Property;
import org.junit.Test;

/**
 * Interval, Anonymizer, ByteNumberFormatter, CipherSuiteHelper and LoggingHelper.
 */
public class ServicesTest {

	/**
	 * The first suite is expected inside the strict policy, the second only in the lax one.
	 */
	private static final String BSI_SUITE = "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256";
	private static final String OTHER_SUITE = "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA";

	@Test
	public void intervalsMeetAtTheirBoundaries() {
		// today starts at midnight and is open-ended, with no end date; a clone keeps the
		// description.
		Interval today = Interval.today();
		Interval yesterday = Interval.yesterday();
		assertNull(today.getEndDate());
		assertEquals("heute", today.clone().getDescription());
		assertEquals(0, today.getStartDate().get(Calendar.HOUR_OF_DAY));
		assertTrue(yesterday.getEndDate().before(today.getStartDate()));
		// Yesterday ends 11 ms before today starts. Its start lies 24 hours earlier than today's,
		// within a one-hour tolerance, so a 23- or 25-hour day still passes.
		assertEquals(today.getStartDate().getTimeInMillis() - 11, yesterday.getEndDate().getTimeInMillis());
		assertEquals(today.getStartDate().getTimeInMillis(), yesterday.getStartDate().getTimeInMillis() + 24 * 3600 * 1000L, 3600 * 1000L);

		// daysAgo(3) covers the calendar day three days back: it starts at that midnight, ends 11
		// ms before the next one, and is described as two digits, a dot, two digits and a dot.
		Interval threeDays = Interval.daysAgo(3);
		Calendar start = (Calendar) today.getStartDate().clone();
		start.add(Calendar.DATE, -3);
		assertEquals(start, threeDays.getStartDate());
		start.add(Calendar.DATE, 1);
		assertEquals(start.getTimeInMillis() - 11, threeDays.getEndDate().getTimeInMillis());
		assertTrue(threeDays.getDescription().matches("\\d\\d\\.\\d\\d\\."));

		// A month interval starts on the first day and ends 1 ms before the following month
		// begins, so consecutive months leave no gap.
		Interval twoMonths = Interval.monthsAgo(2);
		assertEquals(1, twoMonths.getStartDate().get(Calendar.DAY_OF_MONTH));
		assertEquals(Interval.lastMonth().getStartDate().getTimeInMillis(), twoMonths.getEndDate().getTimeInMillis() + 1);
		// Weeks start on Monday; lastHour ends 11 ms before thisHour starts, and hoursAgo(2)
		// starts one hour before lastHour.
		assertEquals(Calendar.MONDAY, Interval.thisWeek().getStartDate().get(Calendar.DAY_OF_WEEK));
		assertEquals(Interval.thisHour().getStartDate().getTimeInMillis() - 11, Interval.lastHour().getEndDate().getTimeInMillis());
		assertEquals(Interval.lastHour().getStartDate().getTimeInMillis() - 3600 * 1000L, Interval.hoursAgo(2).getStartDate().getTimeInMillis());
		// Each factory rejects a negative count with IllegalArgumentException; the lambdas let one
		// loop check all three.
		for (Runnable negative : Arrays.<Runnable>asList(() -> Interval.daysAgo(-1), () -> Interval.monthsAgo(-1), () -> Interval.hoursAgo(-1))) {
			try {
				negative.run();
				fail("a negative argument was accepted");
			} catch (IllegalArgumentException expected) {
				// refused
			}
		}
	}

	@Test
	public void anonymizerStrategiesKeepTheMailDomain() {
		String in = "Erika Mustermann, erika@example.com";
		// Letter count keeps each word's length in Xs, XXX turns every word into three Xs, and
		// XXX_FULL replaces the whole text; the first two keep the part after the @ and the
		// punctuation.
		assertEquals("XXXXX XXXXXXXXXX, XXXXX@example.com", Anonymizer.anonymize(in, ANONYMIZATION_STRATEGY.XXX_CORRECT_LETTER_COUNT));
		assertEquals("XXX XXX, XXX@example.com", Anonymizer.anonymize(in, ANONYMIZATION_STRATEGY.XXX));
		assertEquals("XXX", Anonymizer.anonymize(in, ANONYMIZATION_STRATEGY.XXX_FULL));
		// without the property anonymizer.default.strategy: its default, XXX_CORRECT_LETTER_COUNT
		assertEquals("XXXXX XXXXXXXXXX, XXXXX@example.com", Anonymizer.anonymize(in));
		// A one-letter input gives a single X, and null comes back as null.
		assertEquals("X", Anonymizer.anonymize("a"));
		assertNull(Anonymizer.anonymize(null));
	}

	@Test
	public void bytesAreFormattedWithGermanDecimalComma() {
		// 1023 stays in bytes; from 1024 on the value is divided by 1024 per unit step and shown
		// with one decimal and a comma, so 1536 / 1024 gives 1,5 kB. The method takes a double,
		// which the GB case uses.
		assertEquals("1023 B", ByteNumberFormatter.bytesToString(1023));
		assertEquals("1,0 kB", ByteNumberFormatter.bytesToString(1024));
		assertEquals("1,5 kB", ByteNumberFormatter.bytesToString(1536));
		assertEquals("1,0 MB", ByteNumberFormatter.bytesToString(1024 * 1024));
		assertEquals("2,5 GB", ByteNumberFormatter.bytesToString(2.5 * 1024 * 1024 * 1024));
	}

	@Test
	public void cipherSuitePolicies() throws Exception {
		// The lax policy must still include CBC and DHE suites and stay within the
		// system-supported set.
		List<String> system = Arrays.asList(CipherSuiteHelper.getSupportedCipherSuites());
		List<String> lax = Arrays.asList(new CipherSuiteHelper(false).getEnabledCipherSuites());
		assertTrue(lax.contains(BSI_SUITE) && lax.contains(OTHER_SUITE) && lax.contains("TLS_DHE_RSA_WITH_AES_128_CBC_SHA"));
		assertTrue(system.containsAll(lax));
		// The strict policy splits the supported suites into enabled and disabled without losing
		// any: the two counts add up to the system count.
		CipherSuiteHelper strict = new CipherSuiteHelper(true);
		List<String> strictSuites = Arrays.asList(strict.getEnabledCipherSuites());
		assertTrue(strictSuites.contains(BSI_SUITE));
		assertFalse(strictSuites.contains(OTHER_SUITE));
		assertTrue(Arrays.asList(strict.getDisabledCipherSuites()).contains(OTHER_SUITE));
		assertEquals(system.size(), strict.getEnabledCipherSuites().length + strict.getDisabledCipherSuites().length);

		// Given names are trimmed and blanks dropped, so only the one CBC suite remains; the
		// three-argument form leaves out the suites in its last array.
		assertEquals(Arrays.asList(OTHER_SUITE), Arrays.asList(new CipherSuiteHelper(new String[] { " " + OTHER_SUITE + " ", "" }, true).getEnabledCipherSuites()));
		assertFalse(Arrays.asList(new CipherSuiteHelper(null, true, new String[] { BSI_SUITE }).getEnabledCipherSuites()).contains(BSI_SUITE));
		try {
			// A list that leaves no supported suite is refused with CipherSuiteException.
			new CipherSuiteHelper(new String[] { "NO_SUCH_SUITE" }, true);
			fail("a policy without suites was accepted");
		} catch (CipherSuiteHelper.CipherSuiteException expected) {
			// refused
		}
		// With ciphersuite.policy.verylax set, even the non-strict helper enables every supported
		// suite; clearing it in finally keeps the default for other tests.
		System.setProperty("ciphersuite.policy.verylax", "true");
		try {
			assertEquals(system.size(), new CipherSuiteHelper(false).getEnabledCipherSuites().length);
		} finally {
			System.clearProperty("ciphersuite.policy.verylax");
		}
	}

	static class Capture extends AbstractAppender {
		final List<String> lines = new ArrayList<String>();

		Capture(String name) {
			// The arguments are the name, no filter, no layout, ignoreExceptions true and no
			// properties; start() marks the appender started, since log4j 2 hands events only to
			// started appenders.
			super(name, null, null, true, Property.EMPTY_ARRAY);
			start();
		}

		@Override
		public void append(LogEvent event) {
			lines.add(event.getMessage().getFormattedMessage());
		}
	}

	@Test
	public void loggingHelperRoutesOutputToLog4j() {
		Logger root = (Logger) LogManager.getRootLogger();
		// After both calls the root logger must hold exactly one appender, and loggers under
		// de.sollezo must have INFO enabled.
		LoggingHelper.checkAppenders();
		LoggingHelper.checkAppenders(true);
		assertEquals(1, root.getAppenders().size());
		assertTrue(LogManager.getLogger("de.sollezo.x").isInfoEnabled());

		// logHibernateQueries enables DEBUG for org.hibernate.SQL, and the reset method turns it
		// off again.
		LoggingHelper.logHibernateQueries();
		assertTrue(LogManager.getLogger("org.hibernate.SQL").isDebugEnabled());
		LoggingHelper.resetHibernateQueryLogLeve();
		assertFalse(LogManager.getLogger("org.hibernate.SQL").isDebugEnabled());

		PrintStream out = System.out;
		PrintStream err = System.err;
		Capture captured = new Capture("out");
		try {
			// The capture is attached to the "out" logger after the redirect, so redirected
			// System.out lines must arrive through that logger; the unfinished print waits for the
			// next println.
			LoggingHelper.systemOutErrToLog4j();
			((Logger) LogManager.getLogger("out")).addAppender(captured);
			System.out.println("erste Zeile");
			System.out.print("zweite ");
			System.out.println("Zeile");
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		assertEquals(Arrays.asList("erste Zeile", "zweite Zeile"), captured.lines);

		Capture jul = new Capture("jul");
		// The level is set first so the INFO record is not filtered out; after mapJulToSlf4j, a
		// java.util.logging record must reach the log4j logger of the same name.
		Configurator.setLevel("jul.test", Level.INFO);
		((Logger) LogManager.getLogger("jul.test")).addAppender(jul);
		LoggingHelper.mapJulToSlf4j();
		java.util.logging.Logger.getLogger("jul.test").info("hallo jul");
		assertEquals(Arrays.asList("hallo jul"), jul.lines);
	}
}
