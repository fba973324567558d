/*
 * Runs against the Spring context and DAOs inherited from ConsoleTestBase to check the console's
 * start-up state. A default admin exists, both authentication providers accept its password and
 * refuse a wrong one, and signing in restores a removed role. Each DbCleanup is built while a
 * temporary cleanup.properties exists in target/test-classes; the file is deleted right after
 * construction, so every settings variant is its own instance. The cleanup tests read its
 * package-visible fields and call the cleaner task directly instead of waiting for the schedule.
 */
package de.sollezo.dce.webapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.User;
import de.sollezo.dcepersistence.cleanup.EventCleanup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.authentication.AuthenticationProvider;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.SimpleGrantedAuthority;

/**
 * The console's Spring context: the default admin, the two authentication providers, the cleanup settings.
 */
public class ConsoleContextTest extends ConsoleTestBase {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void firstStartCreatesAdminAndBothProvidersCheckThePassword() {
		// The first start has created the admin with all four roles.
		User admin = userDAO.getUserByLoginName("admin");
		assertTrue(admin.getAuthorities().containsAll(Arrays.asList("ROLE_USER", "ROLE_CONTROLLER", "ROLE_INSTANCEMANAGER", "ROLE_ADMIN")));

		ProviderManager manager = (ProviderManager) spring.getBean("authenticationManager");
		List<AuthenticationProvider> providers = manager.getProviders();
		// The manager holds two providers, the second an AuthProvider; each is called directly so
		// that both are shown to check the password on their own, and each grants four
		// authorities.
		assertEquals(2, providers.size());
		assertTrue(providers.get(1) instanceof AuthProvider);
		for (AuthenticationProvider provider : providers) {
			Authentication auth = provider.authenticate(new UsernamePasswordAuthenticationToken("admin", "admin"));
			assertTrue(auth.isAuthenticated());
			assertEquals(4, auth.getAuthorities().size());
			try {
				provider.authenticate(new UsernamePasswordAuthenticationToken("admin", "wrong"));
				fail("wrong password accepted by " + provider);
			} catch (BadCredentialsException expected) {
				// refused
			}
		}

		// the configured admin login gets all its roles back at sign-in
		admin.getAuthorities().remove("ROLE_ADMIN");
		// The reloaded user is checked as well, so the restored role must be stored, not only
		// placed in the returned authentication.
		userDAO.saveOrUpdateUser(admin);
		Authentication signIn = manager.authenticate(new UsernamePasswordAuthenticationToken("admin", "admin"));
		assertTrue(signIn.getAuthorities().contains(new SimpleGrantedAuthority("ROLE_ADMIN")));
		assertTrue(userDAO.getUserByLoginName("admin").getAuthorities().contains("ROLE_ADMIN"));
	}

	/**
	 * Writes the lines as ISO-8859-1 properties, builds a DbCleanup and wires in the context's
	 * EventCleanup; the finally deletes the file even when construction throws, so one variant
	 * never leaks into the next.
	 */
	private DbCleanup cleanupWith(String... lines) throws Exception {
		File props = new File("target/test-classes/cleanup.properties");
		Files.write(props.toPath(), Arrays.asList(lines), StandardCharsets.ISO_8859_1);
		try {
			DbCleanup cleanup = new DbCleanup();
			cleanup.setEventCleanup(spring.getBean(EventCleanup.class));
			return cleanup;
		} finally {
			props.delete();
		}
	}

	@Test
	public void enabledCleanupWritesOldEventsToTheBackupFile() throws Exception {
		// The event's timestamp is 40 days old, beyond the 30-day age set below, so the run must
		// export and delete it.
		Engine engine = engine("cleanup", signer);
		Event old = new Event();
		old.setEngine(engine);
		old.setEventId(1);
		old.setModule(8);
		old.setTimestamp(new Date(System.currentTimeMillis() - 40L * 24 * 3600 * 1000));
		old.setMessage("alt");
		eventDAO.saveOrUpdateAll(Arrays.asList(old));

		DbCleanup cleanup = cleanupWith("cleanup.enabled=true", "cleanup.path=" + tmp.getRoot().getAbsolutePath(),
				"cleanup.interval=24", "cleanup.ageInDays=30", "cleanup.filename.prefix=dce_",
				"cleanup.filename.dateformat=yyyyMMdd", "cleanup.filename.suffix=.csv", "cleanup.batchsize=500",
				"cleanup.item.separator=|");
		// A valid, enabled config marks the cleanup as running and takes over the batch size 500.
		assertTrue(cleanup.configIsValid && cleanup.enabled && cleanup.running);
		assertEquals(500, cleanup.cleanupBatchSize);
		cleanup.cleaner.run();
		// The backup name is prefix, today's date in the configured format, then suffix; it must
		// hold two lines, the second being the event, with its fields joined by the configured "|"
		// and beginning with cleanup|1|.
		File backup = new File(tmp.getRoot(), "dce_" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + ".csv");
		List<String> lines = Files.readAllLines(backup.toPath(), StandardCharsets.UTF_8);
		assertEquals(2, lines.size());
		assertTrue(lines.get(1).startsWith("cleanup|1|"));
		// No events remain for the engine after the run, and the engine is then removed.
		assertTrue(eventDAO.getAllEventsForEngine(engine, false).isEmpty());
		remove(engine);

		// a failing run does not end the schedule with an exception
		cleanup.setEventCleanup(new EventCleanup() {
			@Override
			public boolean cleanup(Calendar expireDate, File targetFile, String itemSeparator, int cleanupBatchSize) {
				throw new IllegalStateException("Datenbank nicht erreichbar");
			}
		});
		// Returning normally is the whole check here: the exception from the replaced EventCleanup
		// must not escape run.
		cleanup.cleaner.run();
	}

	@Test
	public void disabledOrInvalidCleanupDoesNotRun() throws Exception {
		String path = "cleanup.path=" + tmp.getRoot().getAbsolutePath();
		// A disabled cleanup still validates but does not run, and its batch size stays at the
		// default 10000 instead of the given 99.
		DbCleanup disabled = cleanupWith("cleanup.enabled=false", path, "cleanup.batchsize=99");
		assertTrue(disabled.configIsValid);
		assertFalse(disabled.running);
		assertEquals(10000, disabled.cleanupBatchSize);

		// Enabling needs an existing path and a positive numeric interval: no path, a missing
		// folder, "zwei" or 0 each make the config invalid, and an invalid config is never
		// running.
		assertFalse(cleanupWith("cleanup.enabled=true").configIsValid);
		assertFalse(cleanupWith("cleanup.enabled=true", "cleanup.path=/no/such/folder").configIsValid);
		DbCleanup badInterval = cleanupWith("cleanup.enabled=true", path, "cleanup.interval=zwei");
		assertFalse(badInterval.configIsValid || badInterval.running);
		assertFalse(cleanupWith("cleanup.enabled=true", path, "cleanup.interval=0").configIsValid);
		// 60000 is not taken over as the batch size and the default 10000 stays; a DbCleanup built
		// without a properties file is invalid.
		assertEquals(10000, cleanupWith(path, "cleanup.batchsize=60000").cleanupBatchSize);
		assertFalse(new DbCleanup().configIsValid);
	}
}
