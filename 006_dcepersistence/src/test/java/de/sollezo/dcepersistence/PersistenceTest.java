/*
 * Runs EngineDAO, EventDAO, UserDAO and EventCleanup from one Spring context per class against an
 * in-memory H2 database named through the dce.db.url property. Before each test every engine is
 * deleted and a fresh engine e1 is saved. Helpers build events at whole-hour offsets from a
 * per-test now, so every date bound in the assertions can be traced to specific event ids. One
 * test swaps the real DAO for a proxy to check that the cleanup stops when deletes fail.
 */
package de.sollezo.dcepersistence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.FilterLevels;
import de.sollezo.dcemodel.User;
import de.sollezo.dcemodel.dao.EngineDAO;
import de.sollezo.dcemodel.dao.EventDAO;
import de.sollezo.dcemodel.dao.UserDAO;
import de.sollezo.dcepersistence.cleanup.EventCleanup;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * The DAOs and the event cleanup through the console's persistence context on H2 in memory.
 */
public class PersistenceTest {

	/**
	 * Milliseconds in an hour, held as a long so that products such as (n - i) * HOUR are computed
	 * in long arithmetic.
	 */
	private static final long HOUR = 3600 * 1000L;
	private static ClassPathXmlApplicationContext ctx;
	private static EngineDAO engineDAO;
	private static EventDAO eventDAO;
	private static UserDAO userDAO;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Engine engine;
	/**
	 * JUnit makes a new instance per test, so each test has one fixed now. Every saved timestamp
	 * and every query bound is derived from it, and the one-millisecond margins below depend on
	 * that.
	 */
	private final long now = System.currentTimeMillis();

	@BeforeClass
	public static void loadContext() {
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database and its tables alive between
		// connections until the JVM ends.
		System.setProperty("dce.db.url", "jdbc:h2:mem:persistence;DB_CLOSE_DELAY=-1");
		ctx = new ClassPathXmlApplicationContext("dce-persistence.xml");
		engineDAO = ctx.getBean(EngineDAO.class);
		eventDAO = ctx.getBean(EventDAO.class);
		userDAO = ctx.getBean(UserDAO.class);
	}

	@AfterClass
	public static void close() {
		ctx.close();
	}

	@Before
	public void emptyDatabase() {
		// Only engines are cleared here. The tests expect deleting an engine to remove its events
		// too, and the one test that creates a user deletes it itself.
		for (Engine e : engineDAO.getAll()) {
			engineDAO.delete(e);
		}
		engine = engine("e1");
	}

	private static Engine engine(String name) {
		Engine e = new Engine(name, "localhost", "4711", "dce", "secret");
		engineDAO.saveOrUpdate(e);
		return e;
	}

	private static Event event(Engine engine, int id, int severity, int module, long time) {
		Event e = new Event();
		e.setEngine(engine);
		e.setEventId(id);
		e.setSeverity(severity);
		e.setModule(module);
		e.setTimestamp(new Date(time));
		e.setFile("");
		e.setMessage("event " + id);
		return e;
	}

	/** Events 1..n, an hour apart (the last one now), severities 0..3 in turn, module 8. */
	private List<Event> saveEvents(Engine engine, int n) {
		List<Event> events = new ArrayList<Event>();
		for (int i = 1; i <= n; i++) {
			// For n = 8: event 1 gets severity 0 at now - 7 h, event 4 gets severity 3 at now - 4
			// h, and event 8 gets severity 3 at now.
			events.add(event(engine, i, (i - 1) % 4, 8, now - (n - i) * HOUR));
		}
		eventDAO.saveOrUpdateAll(events);
		return events;
	}

	private static int[] ids(List<Event> events) {
		int[] res = new int[events.size()];
		for (int i = 0; i < res.length; i++) {
			res[i] = events.get(i).getEventId();
		}
		return res;
	}

	private static Calendar calendar(long time) {
		Calendar cal = new GregorianCalendar();
		cal.setTimeInMillis(time);
		return cal;
	}

	@Test
	public void eventsOfAnEngineAreFilteredByLevelDatesAndPaged() {
		saveEvents(engine, 8);
		saveEvents(engine("e2"), 3);
		int[] belowWarning = FilterLevels.getArray(FilterLevels.WARNING);
		// Of events 1..8, the expected 8, 7, 4, 3 are exactly those with severity 2 or 3, newest
		// first; the three events of e2 stay out.
		assertArrayEquals(new int[] { 8, 7, 4, 3 }, ids(eventDAO.getEventsForEngine(engine, 0, 10, false, null, null, belowWarning)));
		assertEquals(Long.valueOf(4), eventDAO.getEventCountForEngine(engine, false, belowWarning));
		// With no level filter, newest first is 8, 7, 6, 5 and so on; offset 2 with page size 2
		// leaves 6 and 5.
		assertArrayEquals(new int[] { 6, 5 }, ids(eventDAO.getEventsForEngine(engine, 2, 2, false, null, null, null)));

		// before is now - 2 h + 1 ms and after is now - 5 h - 1 ms, so events 3 (now - 5 h) to 6
		// (now - 2 h) lie between them.
		Date before = new Date(now - 2 * HOUR + 1);
		Date after = new Date(now - 5 * HOUR - 1);
		assertArrayEquals(new int[] { 6, 5, 4, 3 }, ids(eventDAO.getEventsForEngine(engine, 0, 10, false, before, after, null)));
		assertEquals(Long.valueOf(4), eventDAO.getEventCountForEngine(engine, false, before, after, null));
		// an "after" date past "before" is ignored
		assertEquals(Long.valueOf(6), eventDAO.getEventCountForEngine(engine, false, before, new Date(now), null));
	}

	@Test
	public void latestEventsLeaveOutModulesOneAndThree() {
		eventDAO.saveOrUpdateAll(Arrays.asList(event(engine, 1, 1, 1, now - 3 * HOUR), event(engine, 2, 1, 3, now - 2 * HOUR),
				event(engine, 3, 0, 8, now - HOUR), event(engine, 4, 2, 14, now)));
		// Events 1 and 2 are in modules 1 and 3 and are left out. Events 4 and 3 remain, newest
		// first, even though the limit of 10 would allow more.
		assertArrayEquals(new int[] { 4, 3 }, ids(eventDAO.getLatestEvents(10, false, null)));
		// Event 3 has severity 0, so only event 4, with severity 2, passes the INFORMATION levels.
		assertArrayEquals(new int[] { 4 }, ids(eventDAO.getLatestEvents(10, false, FilterLevels.getArray(FilterLevels.INFORMATION))));
		assertEquals(Long.valueOf(1), eventDAO.getLatestEventsCount(10, false, FilterLevels.getArray(FilterLevels.INFORMATION)));
		assertEquals(Long.valueOf(2), eventDAO.getLatestEventsCount(10, false, null));
	}

	@Test
	public void latestEventsLimitNoOtherQuery() throws Exception {
		saveEvents(engine, 8);
		// For two seconds a second thread runs the latest-event queries with limit 1. Meanwhile
		// this thread expects all eight events each time, so a limit set for one query must not
		// carry over to another.
		final long until = System.currentTimeMillis() + 2000;
		Future<?> latest = Executors.newSingleThreadExecutor().submit(new Callable<Object>() {
			@Override
			public Object call() {
				while (System.currentTimeMillis() < until) {
					eventDAO.getLatestEvents(1, false, null);
					eventDAO.getLatestEventsCount(1, false, null);
					eventDAO.getHighestEventIdFor(engine, null);
				}
				return null;
			}
		});
		while (System.currentTimeMillis() < until) {
			assertEquals(8, eventDAO.getAllEventsForEngine(engine, false).size());
		}
		// get rethrows any failure of the background loop, wrapped in an ExecutionException, so
		// such a failure fails the test.
		latest.get();
	}

	@Test
	public void highestEventIdSinceADate() {
		// With no events the result is null, not 0.
		assertNull(eventDAO.getHighestEventIdFor(engine, null));
		saveEvents(engine, 5);
		assertEquals(Integer.valueOf(5), eventDAO.getHighestEventIdFor(engine, null));
		assertEquals(Integer.valueOf(5), eventDAO.getHighestEventIdFor(engine, new Date(now - 3 * HOUR)));
		// A date two days ahead matches no event, so the result is null again.
		assertNull(eventDAO.getHighestEventIdFor(engine, new Date(now + 48 * HOUR)));
	}

	@Test
	public void olderEventsByDateAndBatch() {
		saveEvents(engine, 6);
		// With six events, event i lies at now - (6 - i) h. The cutoff now - 3 h + 1 ms takes
		// events 1 to 3, and event 3 only because of the extra millisecond.
		Calendar threeHoursAgo = calendar(now - 3 * HOUR + 1);
		assertArrayEquals(new int[] { 1, 2, 3 }, ids(eventDAO.getOlder(threeHoursAgo)));
		// The second argument caps the count at 2. With three arguments, the middle one skips one
		// event, so (1, 5) gives 2 and 3.
		assertArrayEquals(new int[] { 1, 2 }, ids(eventDAO.getOlder(threeHoursAgo, 2)));
		assertArrayEquals(new int[] { 2, 3 }, ids(eventDAO.getOlder(threeHoursAgo, 1, 5)));

		assertTrue(eventDAO.deleteAll(eventDAO.getOlder(threeHoursAgo, 2)));
		assertArrayEquals(new int[] { 3 }, ids(eventDAO.getOlder(threeHoursAgo)));

		// one event gone meanwhile: nothing is deleted
		List<Event> rest = eventDAO.getOlder(calendar(now + 1));
		// rest is 3, 4, 5, 6; index 1 is event 4, which is deleted on its own before deleteAll is
		// tried on the whole list.
		eventDAO.delete(rest.get(1));
		assertFalse(eventDAO.deleteAll(rest));
		assertArrayEquals(new int[] { 3, 5, 6 }, ids(eventDAO.getOlder(calendar(now + 1))));
	}

	@Test
	public void deletingAnEngineRemovesItsEventsAndLaterEventsAreRefused() {
		Engine other = engine("e2");
		saveEvents(engine, 3);
		saveEvents(other, 2);
		// The events of e1 go with the engine, so only the two of e2 remain before now + 1 h.
		engineDAO.delete(engine);
		assertEquals(1, engineDAO.getAll().size());
		assertEquals(2, eventDAO.getOlder(calendar(now + HOUR)).size());

		// Saving an event for the deleted engine returns normally, yet the count stays at 2.
		eventDAO.saveOrUpdateAll(Arrays.asList(event(engine, 9, 0, 8, now)));
		assertEquals(2, eventDAO.getOlder(calendar(now + HOUR)).size());
	}

	@Test
	public void userByLoginNameWithAuthorities() {
		User u = new User("erika", "Erika", "Mustermann", "de", "erika@example.com");
		u.setPassword("hash");
		u.getAuthorities().addAll(Arrays.asList("ROLE_USER", "ROLE_ADMIN"));
		userDAO.saveOrUpdateUser(u);
		User read = userDAO.getUserByLoginName("erika");
		assertEquals("Mustermann", read.getLastName());
		// Both authorities are stored and read back with the user.
		assertEquals(2, read.getAuthorities().size());
		assertEquals("erika", userDAO.getUserById(read.getId()).getLoginName());
		assertNull(userDAO.getUserByLoginName("max"));
		userDAO.deleteUser(read);
		assertTrue(userDAO.getAllUsers().isEmpty());
	}

	@Test
	public void cleanupWritesOlderEventsToTheFileAndDeletesThemInBatches() throws Exception {
		saveEvents(engine, 5);
		EventCleanup cleanup = ctx.getBean(EventCleanup.class);
		File target = new File(tmp.getRoot(), "backup.csv");
		// The cutoff now - 1 h + 1 ms selects events 1 to 4, since event 4 lies at exactly now - 1
		// h; batch size is 3. The file then holds a header and four rows, and only event 5 stays
		// in the database.
		assertTrue(cleanup.cleanup(calendar(now - HOUR + 1), target, ";", 3));
		List<String> lines = Files.readAllLines(target.toPath(), StandardCharsets.UTF_8);
		assertEquals("Engine;EventID;File;Module;Severity;Date;Message", lines.get(0));
		assertEquals(5, lines.size());
		// The empty file field shows as two adjacent separators. The test expects module 8 and
		// severity 0 to be written as the names Core Application and Success.
		assertTrue(lines.get(1).startsWith("e1;1;;Core Application;Success;"));
		assertTrue(lines.get(4).endsWith(";event 4"));
		assertArrayEquals(new int[] { 5 }, ids(eventDAO.getOlder(calendar(now + 1))));

		// an existing target file is refused, "no events" succeeds
		assertFalse(cleanup.cleanup(calendar(now + 1), target, ";", 3));
		// A cutoff two days back selects nothing, so the call succeeds and no file is created.
		assertTrue(cleanup.cleanup(calendar(now - 48 * HOUR), new File(tmp.getRoot(), "none.csv"), ";", 3));
		assertFalse(new File(tmp.getRoot(), "none.csv").exists());
	}

	/**
	 * The timeout turns an endless retry of the undeletable batch into a test failure.
	 */
	@Test(timeout = 10000)
	public void cleanupStopsWhenTheEventsCannotBeDeleted() throws Exception {
		final List<Event> older = saveEvents(engine, 2);
		EventCleanup cleanup = new EventCleanup();
		// A proxy DAO whose getOlder always returns the same two events and whose every other
		// method returns Boolean.FALSE, so each delete fails. The test expects the cleanup to
		// return false after writing the header and those two rows once.
		cleanup.setEventDao((EventDAO) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EventDAO.class },
				(proxy, method, args) -> "getOlder".equals(method.getName()) ? older : Boolean.FALSE));
		File target = new File(tmp.getRoot(), "backup.csv");
		assertFalse(cleanup.cleanup(calendar(now + 1), target, ";", 3));
		assertEquals(3, Files.readAllLines(target.toPath(), StandardCharsets.UTF_8).size());
	}
}
