/*
 * Runs the console's engine pages against DceEngineStub servers through WicketTester. It covers
 * adding, editing and deleting engines with their form checks, buttons that depend on roles, the
 * overview with status and collected events, the start, pause, resume and stop controls,
 * certificate selection in advanced and standard mode, and the event list with its filters and
 * paging. Tests create their own Engine rows through the base class helpers and remove them in
 * finally blocks, so the shared database is left as it was for the next test. Status checks go
 * through the console's EngineService and poll until the stub reports the expected code.
 */
package de.sollezo.dce.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.sollezo.dce.webapp.pages.CertificateSelect;
import de.sollezo.dce.webapp.pages.EngineAdd;
import de.sollezo.dce.webapp.pages.EngineControl;
import de.sollezo.dce.webapp.pages.EngineEdit;
import de.sollezo.dce.webapp.pages.EngineEvents;
import de.sollezo.dce.webapp.pages.EngineManage;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.FilterLevels;
import de.sollezo.dcemodel.User;
import de.sollezo.dcestub.DceEngineStub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.wicket.markup.repeater.data.DataView;
import org.apache.wicket.request.mapper.parameter.PageParameters;
import org.apache.wicket.util.tester.FormTester;
import org.junit.Test;

/**
 * The engine pages against the engine stand-ins.
 */
public class EnginePagesTest extends ConsoleTestBase {

	/**
	 * The engine pages find their engine through an id page parameter that holds its database id.
	 */
	private static PageParameters id(Engine e) {
		return new PageParameters().add("id", e.getId());
	}

	/**
	 * Searches all stored engines one by one; it returns null when no name matches, and the delete
	 * check relies on that.
	 */
	private static Engine byName(String name) {
		for (Engine e : engineDAO.getAll()) {
			if (name.equals(e.getEngineName())) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void enginesAreAddedEditedAndDeleted() {
		login("admin", "admin");
		// fields and messages are index-aligned: messages[i] is the text expected when fields[i]
		// is left empty.
		String[] fields = { "enginename", "host", "port", "username", "password" };
		String[] messages = { "einen Engine-Namen", "einen Host", "einen Port", "einen Benutzernamen", "ein Passwort" };
		// Runs fields.length + 1 = 6 rounds. In round k = 0..4 field k is empty and the form must
		// be refused; in round 5 no field is empty, so the save goes through and leaves
		// EngineManage rendered.
		for (int empty = 0; empty <= fields.length; empty++) {
			tester.startPage(EngineAdd.class);
			FormTester form = tester.newFormTester("mainForm");
			for (int i = 0; i < fields.length; i++) {
				// Index 2 is the port and gets 4711, and every other field gets "neu"; e.g. in
				// round 1 the host is "".
				form.setValue(fields[i], i == empty ? "" : (i == 2 ? "4711" : "neu"));
			}
			form.submit("saveButton");
			if (empty < fields.length) {
				tester.assertRenderedPage(EngineAdd.class);
				assertTrue(tester.getLastResponseAsString().contains("Bitte geben Sie " + messages[empty]));
			}
			// Only in the first round is a full form with an empty connectionTimeout also tried,
			// and it must be refused with the number message.
			if (empty == 0) {
				// an empty interval or timeout
				tester.startPage(EngineAdd.class);
				form = tester.newFormTester("mainForm");
				for (int i = 0; i < fields.length; i++) {
					form.setValue(fields[i], i == 2 ? "4711" : "neu");
				}
				form.setValue("connectionTimeout", "");
				form.submit("saveButton");
				tester.assertRenderedPage(EngineAdd.class);
				assertResponseContains("Bitte geben Sie eine Zahl ein.");
			}
		}
		// Reached after the last round, where all fields were filled and the engine was saved.
		tester.assertRenderedPage(EngineManage.class);
		Engine added = byName("neu");
		assertEquals("4711", added.getPort());
		// The engine was added without touching keepConnection and must close its connection each
		// time; the edit below ticks keepConnection and turns this off.
		assertTrue(added.isAlwaysCloseConnection());

		tester.startPage(EngineEdit.class, id(added));
		FormTester edit = tester.newFormTester("mainForm");
		edit.setValue("servername", "umbenannt");
		edit.setValue("keepConnection", true);
		// An empty updateInterval must refuse the whole save and keep EngineEdit rendered.
		edit.setValue("updateInterval", "");
		edit.submit("saveButton");
		tester.assertRenderedPage(EngineEdit.class);
		assertResponseContains("Bitte geben Sie eine Zahl ein.");
		// The refused submit rendered the page again, so a new FormTester is taken before the
		// second try.
		edit = tester.newFormTester("mainForm");
		edit.setValue("servername", "umbenannt");
		edit.setValue("keepConnection", true);
		edit.setValue("updateInterval", "4");
		edit.submit("saveButton");
		tester.assertRenderedPage(EngineManage.class);
		Engine edited = byName("umbenannt");
		assertFalse(edited.isAlwaysCloseConnection());
		// The password field was left untouched, so the stored password is still the one entered
		// when adding.
		assertEquals("neu", edited.getPassword());

		tester.startPage(EngineManage.class);
		// The row is found by its label and its delete link is clicked by Ajax; this only opens a
		// confirm dialog, and the engine is deleted once its yes button is clicked.
		tester.executeAjaxEvent(itemWith("engineForm:engineTable:engineListView", "engineName", "umbenannt") + ":engineDelete", "click");
		assertTrue(tester.getLastResponseAsString().contains("Soll die Engine umbenannt wirklich gel\u00f6scht werden?"));
		tester.executeAjaxEvent("confirmDelete:buttons:yes", "click");
		assertEquals(null, byName("umbenannt"));
	}

	@Test
	public void buttonsFollowTheRoles() {
		// A user with only ROLE_USER, whose password is stored as a PasswordHasher hash; logging
		// in with the plain "lesen" must work.
		User reader = new User("leser", "Lea", "Leser", "de", "lea@example.com");
		reader.setPassword(new PasswordHasher().getPasswordHash("lesen"));
		reader.getAuthorities().add("ROLE_USER");
		userDAO.saveOrUpdateUser(reader);
		Engine engine = engine("nur lesen", verifier);
		// The finally block removes the engine and the user even when an assertion fails, so other
		// tests see the same data.
		try {
			login("leser", "lesen");
			tester.startPage(EngineManage.class);
			String row = itemWith("engineForm:engineTable:engineListView", "engineName", "nur lesen");
			// A user with only ROLE_USER may open an engine's events but cannot add, edit, delete
			// or control engines, and EngineAdd hides its form from them.
			tester.assertDisabled("engineForm:addEngine");
			tester.assertInvisible(row + ":engineEdit");
			tester.assertInvisible(row + ":engineDelete");
			tester.assertInvisible(row + ":engineControl");
			tester.assertVisible(row + ":engineEvents");
			tester.startPage(EngineAdd.class);
			tester.assertInvisible("mainForm");
		} finally {
			remove(engine);
			userDAO.deleteUser(userDAO.getUserByLoginName("leser"));
		}
	}

	@Test
	public void overviewShowsStatusAndLatestEventsAndEventsAreCollected() throws Exception {
		// A separate stub, so starting this engine leaves the shared verifier untouched for the
		// other tests.
		DceEngineStub own = stub("Autoverifier");
		Engine engine = engine("uebersicht", own);
		// The changed engine is saved again and the service cache dropped, as after every engine
		// change.
		engine.setMaxCacheAgeSec(0);
		engineDAO.saveOrUpdate(engine);
		engineService.invalidateCache();
		try {
			login("admin", "admin");
			// Code 4 is awaited before the start and code 1 after it, the same pair the control
			// test uses for its start button.
			awaitStatus(engine, "4");
			tester.startPage(EngineControl.class, id(engine));
			tester.newFormTester("engineForm").submit("engineTable:engineStart");
			awaitStatus(engine, "1");
			// every second the console fetches the new events and stores them
			long until = System.currentTimeMillis() + 10000;
			// Waits up to 10 seconds for at least one stored event; the first one stored must be
			// the start message.
			while (eventDAO.getAllEventsForEngine(engine, false).isEmpty() && System.currentTimeMillis() < until) {
				Thread.sleep(100);
			}
			List<Event> stored = eventDAO.getAllEventsForEngine(engine, false);
			assertEquals("Engine gestartet", stored.get(0).getMessage());

			until = System.currentTimeMillis() + 10000;
			// Reloads EngineManage every 100 ms, for up to 10 seconds, until the response contains
			// Running; the row's labels are checked only after that.
			do {
				Thread.sleep(100);
				tester.startPage(EngineManage.class);
			} while (!tester.getLastResponseAsString().contains("Running") && System.currentTimeMillis() < until);
			String row = itemWith("engineForm:engineTable:engineListView", "engineName", "uebersicht");
			tester.assertLabel(row + ":engineState", "Running");
			tester.assertLabel(row + ":engineVersion", "Distinct Crypto Engine Autoverifier 4.2");
			tester.assertLabel(row + ":engineConnectionType", "Verbunden");
			tester.assertLabel(row + ":documentCount", "0");
			tester.assertVisible(row + ":engineControl");
			tester.assertInvisible(row + ":connectionError");
			// Called only for its AssertionError: the table of latest events must list the start
			// event.
			itemWith("eventTable:eventListView", "messages", "Engine gestartet");
		} finally {
			remove(engine);
			own.close();
		}
	}

	@Test
	public void controlStartsAnAutoverifierAndFollowsTheState() throws Exception {
		Engine engine = engine("pruefer", verifier);
		try {
			login("admin", "admin");
			// The stub answers code 4 before any action; after Start the console leaves
			// EngineControl for EngineManage.
			awaitStatus(engine, "4");
			tester.startPage(EngineControl.class, id(engine));
			tester.assertEnabled("engineForm:engineTable:engineStart");
			tester.assertDisabled("engineForm:engineTable:engineStop");
			tester.newFormTester("engineForm").submit("engineTable:engineStart");
			tester.assertRenderedPage(EngineManage.class);
			awaitStatus(engine, "1");

			// Each pair is a button and the code expected after it: pause gives 2, resume 1, stop
			// 3. Each step reopens EngineControl and first checks that this button is enabled.
			String[][] steps = { { "enginePause", "2" }, { "engineResume", "1" }, { "engineStop", "3" } };
			for (String[] step : steps) {
				tester.startPage(EngineControl.class, id(engine));
				tester.assertEnabled("engineForm:engineTable:" + step[0]);
				tester.newFormTester("engineForm").submit("engineTable:" + step[0]);
				awaitStatus(engine, step[1]);
			}
			tester.startPage(EngineControl.class, id(engine));
			tester.assertDisabled("engineForm:engineTable:enginePause");
			// After Stop, pause is disabled and the page shows the last job and its result.
			tester.assertLabel("engineForm:engineTable:engineState", "Stopped");
			tester.assertLabel("engineForm:labelResponseJob", "Engine stoppen");
			tester.assertLabel("engineForm:labelResponseResult", "erfolgreich");
		} finally {
			remove(engine);
		}
	}

	@Test
	public void certificateSelectionStartsTheEngineAndAsksForThePinInAdvancedMode() throws Exception {
		Engine engine = engine("signierer", signer);
		// Advanced mode is saved before login; with it, choosing a certificate opens the PIN
		// dialog.
		engine.setAdvancedMode(true);
		engineDAO.saveOrUpdate(engine);
		engineService.invalidateCache();
		try {
			login("admin", "admin");
			awaitStatus(engine, "4");
			tester.startPage(EngineControl.class, id(engine));
			tester.newFormTester("engineForm").submit("engineTable:engineStart");
			// Start on this engine opens CertificateSelect instead of starting it at once.
			tester.assertRenderedPage(CertificateSelect.class);
			DataView<?> certs = (DataView<?>) tester.getComponentFromLastRenderedPage("certificateForm:certificateTable:certificateListView");
			// The signer stub offers two certificates, and the qualified one is found by its
			// subject.
			assertEquals(2, certs.size());
			String qualified = itemWith("certificateForm:certificateTable:certificateListView", "certificateSubject", "CN=Max Mustermann,O=Sollezo Test,C=DE");
			tester.assertLabel(qualified + ":certificateQualifiedLi:certificateQualified", "Ja");
			tester.assertLabel(qualified + ":certificateKeyUsage", "NON_REPUDIATION");

			// advanced mode without a stored PIN: the PIN dialog opens; a too short PIN starts nothing
			tester.clickLink(qualified + ":buttonCertificateSelect", true);
			assertTrue(tester.getLastResponseAsString().contains("#modal').modal('show')"));
			FormTester pin = tester.newFormTester("pinDialog:buttons");
			pin.setValue("pinEntry", "123");
			tester.executeAjaxEvent("pinDialog:buttons:yes", "click");
			// A refused PIN leaves no new status to poll for, so the test waits a fixed second and
			// checks that the code is still 4.
			Thread.sleep(1000);
			assertEquals("4", statusCode(engine));

			// The page is opened again to repeat the choice, this time with the PIN changeit, and
			// the engine then reaches code 1.
			tester.startPage(CertificateSelect.class, id(engine));
			tester.clickLink(qualified + ":buttonCertificateSelect", true);
			pin = tester.newFormTester("pinDialog:buttons");
			pin.setValue("pinEntry", "changeit");
			tester.executeAjaxEvent("pinDialog:buttons:yes", "click");
			awaitStatus(engine, "1");
		} finally {
			remove(engine);
		}
	}

	@Test
	public void standardModeSelectionStartsAtOnceTheEngineOfItsOwnPage() throws Exception {
		// Two stubs of its own, so the second engine can be checked as untouched.
		DceEngineStub own = stub("Autosigner");
		DceEngineStub other = stub("Autosigner");
		Engine engine = engine("standard", own);
		Engine otherEngine = engine("anderer", other);
		try {
			login("admin", "admin");
			awaitStatus(engine, "4");
			// a second certificate page, for another engine, opened before the choice on the first
			CertificateSelect first = tester.startPage(CertificateSelect.class, id(engine));
			tester.startPage(CertificateSelect.class, id(otherEngine));
			// Renders the first page instance again after the second page was opened; the click
			// must start the engine of that first page and not of the page opened last.
			tester.startPage(first);
			tester.clickLink(itemWith("certificateForm:certificateTable:certificateListView", "certificateSubject",
					"CN=Erika Mustermann,O=Sollezo Test,C=DE") + ":buttonCertificateSelect", false);
			tester.assertRenderedPage(EngineManage.class);
			awaitStatus(engine, "1");
			// The other engine must still be at code 4.
			assertEquals("4", statusCode(otherEngine));
		} finally {
			remove(engine);
			remove(otherEngine);
			own.close();
			other.close();
		}
	}

	@Test
	public void eventsAreFilteredByLevelAndDatesAndPaged() {
		Engine engine = engine("ereignisse", signer);
		long now = System.currentTimeMillis();
		List<Event> events = new ArrayList<Event>();
		// Twenty events one minute apart, the last at now; severity i % 5 gives each of 0..4 to
		// four events, e.g. events 3, 8, 13 and 18 have severity 3.
		for (int i = 1; i <= 20; i++) {
			Event e = new Event();
			e.setEngine(engine);
			e.setEventId(i);
			e.setSeverity(i % 5);
			e.setModule(8);
			e.setFile("");
			e.setMessage("Meldung " + i);
			e.setTimestamp(new Date(now - (20 - i) * 60000L));
			events.add(e);
		}
		eventDAO.saveOrUpdateAll(events);
		try {
			login("admin", "admin");
			tester.startPage(EngineEvents.class, id(engine));
			DataView<?> view = (DataView<?>) tester.getComponentFromLastRenderedPage("eventTable:eventListView");
			assertEquals(20, view.getItemCount());
			// getItemCount counts all 20 matching events and size only those on the current page:
			// 15 on the first page, the other 5 after next.
			assertEquals(15, view.size());
			tester.clickLink("navigator:next", true);
			assertEquals(5, view.size());

			// from "failure" on: severities 3 and 4
			tester.startPage(EngineEvents.class, id(engine).add("level", FilterLevels.FAILURE.ordinal()));
			// Severities 3 and 4 have four events each, 8 in all.
			assertEquals(8, ((DataView<?>) tester.getComponentFromLastRenderedPage("eventTable:eventListView")).getItemCount());

			// events 11 to 14 lie between the two dates
			tester.startPage(EngineEvents.class, id(engine).add("dateAfter", now - 10 * 60000L + 1000).add("dateBefore", now - 5 * 60000L));
			assertEquals(4, ((DataView<?>) tester.getComponentFromLastRenderedPage("eventTable:eventListView")).getItemCount());
			tester.assertLabel("eventTable:eventListView:1:message", "Meldung 14");

			tester.startPage(EngineEvents.class, id(engine));
			FormTester filter = tester.newFormTester("form");
			// Choosing FATAL in the form, not by URL parameter, must leave 4 events.
			filter.select("filterLevel", FilterLevels.FATAL.ordinal());
			filter.submit("filterApply");
			assertEquals(4, ((DataView<?>) tester.getComponentFromLastRenderedPage("eventTable:eventListView")).getItemCount());
			tester.assertLabel("eventTable:eventListView:1:level", "Fatal");

			// an event stored later is counted at the next refresh
			tester.startPage(EngineEvents.class, id(engine));
			Event later = events.get(19);
			// With its id cleared and a new eventId, event 20 is saved as one more row, so the
			// total rises from 20 to 21.
			later.setId(null);
			later.setEventId(21);
			eventDAO.saveOrUpdateAll(Arrays.asList(later));
			// Running the page's timer behaviors triggers its refresh at once, with no wait, and
			// the new total is shown.
			tester.executeAllTimerBehaviors(tester.getLastRenderedPage());
			assertEquals(21, ((DataView<?>) tester.getComponentFromLastRenderedPage("eventTable:eventListView")).getItemCount());
		} finally {
			remove(engine);
		}
	}
}
