package de.sollezo.dceconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.sollezo.dceconnections.commands.Connect;
import de.sollezo.dceconnections.commands.Logon;
import de.sollezo.dceconnections.commands.PassWd;
import de.sollezo.dceconnections.exception.ProtocolException;
import de.sollezo.dceconnections.jobs.AbstractJob;
import de.sollezo.dceconnections.jobs.GetCertsJob;
import de.sollezo.dceconnections.jobs.GetEventsJob;
import de.sollezo.dceconnections.jobs.GetStatusJob;
import de.sollezo.dceconnections.jobs.PauseServerJob;
import de.sollezo.dceconnections.jobs.ResumeServerJob;
import de.sollezo.dceconnections.jobs.SelectCertJob;
import de.sollezo.dceconnections.jobs.StartServerJob;
import de.sollezo.dceconnections.jobs.StopServerJob;
import de.sollezo.dcemodel.BeanCloner;
import de.sollezo.dcemodel.Certificate;
import de.sollezo.dcemodel.CertificateType;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.dao.EngineDAO;
import de.sollezo.dcestub.DceEngineStub;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The protocol jobs on a SocketMachine against the engine stand-in.
 */
public class EngineJobsTest {

	/**
	 * A new stub for each test, so state changed by one test never reaches another.
	 */
	private DceEngineStub stub;
	private Engine engine;
	private SocketMachine machine;

	@Before
	public void startStub() throws Exception {
		stub = new DceEngineStub(0, "dce", "secret", new File("../stubs/engine.p12"), "changeit", "Autosigner");
		stub.start();
		engine = new Engine("e1", "localhost", String.valueOf(stub.getPort()), "dce", "secret");
		machine = new SocketMachine();
	}

	@After
	public void stopStub() throws Exception {
		stub.close();
	}

	/**
	 * Runs the job's callable on this thread with the shared machine and returns the job for
	 * chaining.
	 */
	private <J extends AbstractJob<?>> J run(J job) throws Exception {
		job.setEngine(engine);
		job.setMachine(machine);
		job.getCallable().call();
		return job;
	}

	/**
	 * Asks the engine for the list again on each call and returns the first certificate of the
	 * type.
	 */
	private Certificate cert(CertificateType type) throws Exception {
		for (Certificate c : run(new GetCertsJob()).getPayload()) {
			if (c.getQualified() == type) {
				return c;
			}
		}
		throw new AssertionError("no certificate of type " + type);
	}

	/**
	 * Callers pass null: with this stub a start without a PIN succeeds.
	 */
	private void selectAndStart(String pin) throws Exception {
		assertTrue(run(new SelectCertJob(cert(CertificateType.ADVANCED).getFingerprint())).isSuccessful());
		StartServerJob start = new StartServerJob();
		start.setPin(pin);
		assertTrue(run(start).isSuccessful());
	}

	@Test
	public void statusJobReadsStatusVersionAppmodeAndEvents() throws Exception {
		GetStatusJob status = run(new GetStatusJob());
		assertTrue(status.isSuccessful());
		assertEquals(MachineState.READY, status.getFinalState());
		assertEquals("4", status.getStatusCode());
		assertEquals("Initialized", status.getPayload().getStatusMessage().getDescription());
		assertEquals("Distinct Crypto Engine Autosigner 4.2", status.getPayload().getVersion());
		assertEquals("Service", status.getPayload().getAppmode());
		assertEquals(0, status.getPayload().getEventcount());
		// Before start the engine can be started and a certificate chosen, but it cannot be
		// stopped.
		assertTrue(status.isStartable() && status.isCertSelectionPossible() && !status.isStopable());

		selectAndStart(null);
		status = run(new GetStatusJob());
		assertEquals("1", status.getStatusCode());
		assertTrue(status.isStopable() && status.isPausable() && !status.isStartable());
		assertEquals(cert(CertificateType.ADVANCED).getFingerprint(), status.getPayload().getSelectedCert().getFingerprint());
		// The start left two events, starting at id 1.
		assertEquals(2, status.getPayload().getEventcount());
		assertEquals(1, status.getPayload().getFirstEvent());
		assertNotNull(status.getPayload().getFirstEventTimestamp());
	}

	@Test
	public void certificatesAreListedWithTheirDetails() throws Exception {
		List<Certificate> certs = run(new GetCertsJob()).getPayload();
		assertEquals(2, certs.size());
		Certificate advanced = cert(CertificateType.ADVANCED);
		assertEquals("erika@example.com", advanced.getEmail());
		assertEquals("Sollezo Test", advanced.getOrganization());
		assertEquals(0x80 | 0x40, advanced.getKeyusage());
		assertTrue(advanced.getNotbefore().before(advanced.getNotafter()));
		assertEquals("max@example.com", cert(CertificateType.QUALIFIED).getEmail());
	}

	@Test
	public void transitionsFollowTheStateAndRefusalsAreRecorded() throws Exception {
		// Without a chosen certificate the start is refused.
		assertFalse(run(new StartServerJob()).isSuccessful());
		selectAndStart(null);
		assertTrue(run(new PauseServerJob()).isSuccessful());
		assertEquals("2", run(new GetStatusJob()).getStatusCode());
		assertTrue(run(new ResumeServerJob()).isSuccessful());
		assertTrue(run(new StopServerJob()).isSuccessful());
		assertEquals("3", run(new GetStatusJob()).getStatusCode());

		// Pausing a stopped engine is sent and answered, but refused. The reply is kept, and the
		// machine stays READY.
		PauseServerJob refused = run(new PauseServerJob());
		assertTrue(refused.isExecuted());
		assertFalse(refused.isSuccessful());
		assertEquals("pause", refused.getFailedCommand());
		assertTrue(refused.getServerResponse().get(0).startsWith("200"));
		assertEquals(MachineState.READY, refused.getFinalState());
		assertEquals("protocol_exception", refused.getExceptionMessage());
		assertTrue(refused.getResponseHtml().startsWith("200 Nicht m"));
	}

	@Test
	public void wrongEnginePasswordFailsTheLogon() throws Exception {
		engine.setPassword("falsch");
		GetStatusJob job = run(new GetStatusJob());
		assertFalse(job.isSuccessful());
		// The failed logon leaves the socket connected but not logged in, and the recorded command
		// masks the password.
		assertEquals(MachineState.CONNECTED_BUT_NOT_LOGGED_IN, job.getFinalState());
		assertEquals("passwd ****", job.getFailedCommand());
		assertNull(job.getPayload().getStatusMessage());

		// the exception, which the job logs and shows, leaves the password out
		new Connect(engine).execute(machine);
		new Logon("dce").execute(machine);
		try {
			new PassWd("falsch").execute(machine);
			fail("wrong password accepted");
		} catch (ProtocolException ex) {
			assertEquals("passwd ****", ex.getCommand());
			assertFalse(ex.getMessage(), ex.getMessage().contains("falsch"));
		}
	}

	@Test
	public void engineListMayChangeWhileItIsRead() throws Exception {
		// The copy-on-write list lets getAll copy it while the main thread adds and removes
		// engines. Only engine 1 points at the stub. The other 39 use port "1".
		final List<Engine> stored = new CopyOnWriteArrayList<Engine>();
		final EngineServiceImpl service = new EngineServiceImpl();
		service.setEngineDAO(new EngineDAO() {
			@Override
			public void saveOrUpdate(Engine e) {
				stored.add(e);
			}

			@Override
			public void delete(Engine e) {
				stored.remove(e);
			}

			@Override
			public List<Engine> getAll() {
				return new ArrayList<Engine>(stored);
			}
		});
		engine.setId(1L);
		stored.add(engine);
		for (long id = 2; id <= 40; id++) {
			Engine other = new Engine("e" + id, "localhost", "1", "dce", "secret");
			other.setId(id);
			stored.add(other);
		}
		service.getStatusJobList();
		final long until = System.currentTimeMillis() + 3000;
		// For 3 s one thread reads the job list and runs jobs while the main thread changes the
		// engines and invalidates the cache.
		Future<?> reader = Executors.newSingleThreadExecutor().submit(new Callable<Object>() {
			@Override
			public Object call() {
				while (System.currentTimeMillis() < until) {
					service.getStatusJobList();
					service.doJobOnEngine(new GetStatusJob(), "localhost", "2");
				}
				return null;
			}
		});
		try {
			for (long id = 41; System.currentTimeMillis() < until; id++) {
				Engine added = new Engine("e" + id, "localhost", "1", "dce", "secret");
				added.setId(id);
				stored.add(added);
				service.invalidateCache();
				service.getStatusJobList();
				stored.remove(added);
				service.invalidateCache();
				service.getStatusJobList();
			}
			// get() rethrows anything the reader thread threw, so the test fails on it.
			reader.get();
		} finally {
			service.shutDown();
		}
	}

	@Test
	public void nothingListeningGivesAnIoException() throws Exception {
		// The port is closed again before use, so nothing listens on it. The job must fail at
		// connect and leave the machine NEW.
		try (ServerSocket free = new ServerSocket(0)) {
			engine.setPort(String.valueOf(free.getLocalPort()));
		}
		GetStatusJob job = run(new GetStatusJob());
		assertFalse(job.isSuccessful());
		assertEquals("io_exception", job.getExceptionMessage());
		assertEquals("connect", job.getFailedCommand());
		assertEquals(MachineState.NEW, job.getFinalState());
	}

	@Test
	public void eventsJobReturnsEventsFromTheGivenIdOn() throws Exception {
		selectAndStart(null);
		run(new PauseServerJob());
		run(new ResumeServerJob());
		GetEventsJob job = run(new GetEventsJob(3));
		assertTrue(job.isSuccessful());
		List<Event> events = job.getPayload();
		assertEquals(2, events.size());
		assertEquals(3, events.get(0).getEventId());
		assertEquals(8, events.get(0).getModule());
		assertEquals("Engine pausiert", events.get(0).getMessage());
		assertNotNull(job.getFirstEventTimestamp());
		assertEquals("1", job.getStatusMessage().getCode());
		assertTrue(run(new GetEventsJob(99)).getPayload().isEmpty());
	}

	@Test
	public void connectionIsClosedOrKeptAsTheEngineSays() throws Exception {
		// By default the connection is closed after each job, so the machine ends up NEW again.
		run(new GetStatusJob());
		assertEquals(MachineState.NEW, machine.getState());

		engine.setAlwaysCloseConnection(false);
		run(new GetStatusJob());
		assertEquals(MachineState.READY, machine.getState());
		// History length before getcerts. Exactly one entry may follow.
		int commands = machine.getHistory().size();
		assertTrue(run(new GetCertsJob()).isSuccessful());
		// reused: no new logon, only getcerts was sent
		assertEquals(commands + 1, machine.getHistory().size());
		assertEquals("getcerts", machine.getHistory().get(commands).getCommand());
	}

	@Test
	public void cachedStatusJobSurvivesTheBeanCloner() throws Exception {
		selectAndStart(null);
		GetStatusJob job = run(new GetStatusJob());
		// An arbitrary value, to check that the clone carries timestampStop over.
		job.setTimestampStop(42L);
		GetStatusJob copy = new BeanCloner<GetStatusJob>().clone(job);
		assertEquals("1", copy.getStatusCode());
		assertEquals("Running", copy.getPayload().getStatusMessage().getDescription());
		assertEquals(job.getPayload().getSelectedCert().getSerial(), copy.getPayload().getSelectedCert().getSerial());
		assertEquals("e1", copy.getEngine().getEngineName());
		assertEquals(MachineState.READY, copy.getFinalState());
		assertEquals(42L, copy.getTimestampStop());
		assertTrue(copy.isSuccessful());
	}

	@Test
	public void engineWrapperRunsJobsAndCachesTheStatus() throws Exception {
		EngineWrapper wrapper = new EngineWrapper(engine, null, new StatusListener());
		try {
			// Until the first status job has finished, the cached status reports "loading".
			assertEquals("loading", wrapper.getStatusUsingCache().getExceptionMessage());
			GetCertsJob certs = new GetCertsJob();
			wrapper.doJobInMachineThread(certs);
			assertEquals(2, certs.getPayload().size());
			assertTrue(certs.getTimestampStop() >= certs.getTimestampStart());
			long until = System.currentTimeMillis() + 5000;
			// Waits up to 5 s for the wrapper's own status job to complete.
			while (!wrapper.getStatusUsingCache().isExecuted() && System.currentTimeMillis() < until) {
				Thread.sleep(50);
			}
			assertEquals("4", wrapper.getStatusUsingCache().getStatusCode());
		} finally {
			wrapper.shutDown();
		}
	}
}
