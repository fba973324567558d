/*
 * Starts the web console once per JVM on its Spring XML context with an in-memory H2 database and
 * two DceEngineStub servers, then gives each test a fresh WicketTester wired to that shared
 * context. The static fields hold the context, the stubs and the beans that tests reach into
 * directly, and startConsole checks spring so later test classes reuse them. The helpers log in
 * through the Login form, store or delete Engine rows and drop the EngineService cache after each
 * change, poll an engine's status code, and find repeater rows by their label text.
 */
package de.sollezo.dce.webapp;

import static org.junit.Assert.assertTrue;

import de.sollezo.dce.webapp.pages.Login;
import de.sollezo.dceconnections.EngineService;
import de.sollezo.dceconnections.jobs.GetStatusJob;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.dao.EngineDAO;
import de.sollezo.dcemodel.dao.EventDAO;
import de.sollezo.dcemodel.dao.UserDAO;
import de.sollezo.dcestub.DceEngineStub;

import java.io.File;
import java.util.Iterator;

import org.apache.wicket.Component;
import org.apache.wicket.MarkupContainer;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.protocol.http.mock.MockServletContext;
import org.apache.wicket.util.tester.FormTester;
import org.apache.wicket.util.tester.WicketTester;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;

/**
 * The real WicketApplication on the real Spring context (H2 in memory) and two engine stand-ins.
 */
public abstract class ConsoleTestBase {

	/**
	 * Shared by every subclass; it is set before refresh, and once it is non-null startConsole
	 * does nothing more.
	 */
	static XmlWebApplicationContext spring;
	static DceEngineStub signer;
	static DceEngineStub verifier;
	static EngineService engineService;
	static EngineDAO engineDAO;
	static EventDAO eventDAO;
	static UserDAO userDAO;

	protected WicketTester tester;

	@BeforeClass
	public static synchronized void startConsole() throws Exception {
		// Test classes in one JVM share one console: a second call returns at once and keeps the
		// stubs and the context running.
		if (spring != null) {
			return;
		}
		// Set before the context is refreshed, so it is in place when the configuration loads;
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open.
		System.setProperty("dce.db.url", "jdbc:h2:mem:console;DB_CLOSE_DELAY=-1");
		signer = stub("Autosigner");
		verifier = stub("Autoverifier");
		spring = new XmlWebApplicationContext();
		// The mock servlet context resolves /WEB-INF paths under src/main/webapp, relative to the
		// working directory.
		spring.setServletContext(new MockServletContext(null, "src/main/webapp"));
		spring.setConfigLocation("/WEB-INF/applicationContext.xml");
		spring.refresh();
		engineService = spring.getBean(EngineService.class);
		// Events are collected every second, so the event tests only wait a few seconds.
		engineService.setCollectEventsEverySec(1);
		engineDAO = spring.getBean(EngineDAO.class);
		eventDAO = spring.getBean(EventDAO.class);
		userDAO = spring.getBean(UserDAO.class);
	}

	protected static DceEngineStub stub(String product) throws Exception {
		// Port 0 is passed, and engine() reads back the port in use with getPort(); the keystore
		// path is relative to the module directory.
		DceEngineStub stub = new DceEngineStub(0, "dce", "secret", new File("../stubs/engine.p12"), "changeit", product);
		stub.start();
		return stub;
	}

	@Before
	public void startTester() {
		WicketApplication app = new WicketApplication();
		MockServletContext sc = new MockServletContext(app, "src/main/webapp");
		// Registering the shared context under the root attribute lets the application look up its
		// Spring beans through the servlet context, as in a deployed web app.
		sc.setAttribute(WebApplicationContext.ROOT_WEB_APPLICATION_CONTEXT_ATTRIBUTE, spring);
		tester = new WicketTester(app, sc);
	}

	@After
	public void stopTester() {
		tester.destroy();
	}

	protected void login(String user, String password) {
		tester.startPage(Login.class);
		FormTester form = tester.newFormTester("login");
		form.setValue("loginname", user);
		form.setValue("password", password);
		form.submit("buttonLogin");
	}

	protected static Engine engine(String name, DceEngineStub stub) {
		Engine e = new Engine(name, "localhost", String.valueOf(stub.getPort()), "dce", "secret");
		// Each change to the engine table is followed by invalidateCache, so that EngineService
		// drops what it has cached.
		engineDAO.saveOrUpdate(e);
		engineService.invalidateCache();
		return e;
	}

	protected static void remove(Engine e) {
		engineDAO.delete(e);
		engineService.invalidateCache();
	}

	/** The engine's status code, asked through the console's EngineService. */
	protected static String statusCode(Engine e) {
		GetStatusJob job = new GetStatusJob();
		engineService.doJobOnEngine(job, e.getHostname(), e.getPort());
		return job.getStatusCode();
	}

	protected static void awaitStatus(Engine e, String code) throws InterruptedException {
		engineService.getStatusJobList();
		// Polls every 100 ms for up to 10 seconds; the assertion asks once more, so a status
		// reached right at the deadline still passes.
		long until = System.currentTimeMillis() + 10000;
		while (!code.equals(statusCode(e)) && System.currentTimeMillis() < until) {
			Thread.sleep(100);
		}
		assertTrue("engine " + e.getEngineName() + " should reach status " + code, code.equals(statusCode(e)));
	}

	/** Path of the repeater item below the given repeater whose label has the given text. */
	protected String itemWith(String repeaterPath, String labelId, String text) {
		// Needs a rendered page, and every child of the repeater must be a container holding a
		// Label under labelId, or the casts throw ClassCastException. The returned path is
		// extended with a child id by callers, e.g. row + ":engineEdit".
		MarkupContainer repeater = (MarkupContainer) tester.getComponentFromLastRenderedPage(repeaterPath);
		for (Iterator<Component> it = repeater.iterator(); it.hasNext();) {
			MarkupContainer item = (MarkupContainer) it.next();
			Label label = (Label) item.get(labelId);
			if (text.equals(label.getDefaultModelObjectAsString())) {
				return item.getPageRelativePath();
			}
		}
		throw new AssertionError("no item with " + labelId + "=" + text + " in " + repeaterPath);
	}

	protected void assertResponseContains(String text) {
		String response = tester.getLastResponseAsString();
		assertTrue("response should contain '" + text + "'", response.contains(text));
	}
}
