/*
 * Keeps one EngineWrapper per engine stored through the EngineDAO, builds that list lazily on
 * getStatusJobList, serves cached status from it and sends jobs to engines by host and port. A
 * single ReentrantLock guards every load or teardown of the list. While holding the lock, the code
 * sets the volatile accessingEnginesList flag. Lock-free readers check that flag and answer
 * RELOADING, "loading" or skip their work. The first full load also starts a one-thread scheduler
 * that asks every wrapper to load events. Deleting or saving an engine shuts all wrappers down and
 * clears the list, so the next status call rebuilds it from the database.
 */
package de.sollezo.dceconnections;

import de.sollezo.dceconnections.jobs.AbstractJob;
import de.sollezo.dceconnections.jobs.GetStatusJob;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.dao.EngineDAO;
import de.sollezo.dcemodel.dao.EventDAO;

import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.dao.DataAccessException;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Service;

@Service
public class EngineServiceImpl implements EngineService {
	private static final Logger logger = LogManager.getLogger(EngineServiceImpl.class);

	@Autowired
	private EventDAO eventDAO;
	@Autowired
	private EngineDAO engineDAO;

	/**
	 * Created by scheduleEventCollection and stopped by shutDownEngines; a later full load creates
	 * a new one once this one is shut down.
	 */
	private ScheduledExecutorService collectEventsThread;
	/**
	 * Serves as both the initial delay and the period, read only when scheduling, so a change
	 * takes effect at the next full load.
	 */
	private long collectEventsEverySec = 10;
	/**
	 * One listener instance is handed to every wrapper this service creates.
	 */
	private StatusListener statusListener = new StatusListener();
	/**
	 * Starts true so the first status request loads engines; it is cleared only after a load
	 * finishes without an exception.
	 */
	private boolean invalidateCache = true;

	@Override
	public void invalidateCache() {
		// The list stays non-null, so the next getStatusJobList takes the merge path in
		// loadEnginesAndStartEventLoading instead of a full rebuild.
		invalidateCache = true;
	}

	private void scheduleEventCollection() {
		collectEventsThread = new ScheduledThreadPoolExecutor(1);
		collectEventsThread.scheduleAtFixedRate(new Runnable() {
			@Override
			public void run() {

				// A tick that finds the list being changed does nothing; the next tick tries
				// again.
				if (accessingEnginesList){
					logger.debug("Event loading not sheduled because engines list accessed");
					return;
				}
				// The volatile field is read once, so a concurrent shutdown setting it to null
				// cannot affect this loop.
				List<EngineWrapper> current = engines;
				if (current == null)
					return;
				for (EngineWrapper ew : current) {
					logger.debug("Scheduling Event loading for engine: " + ew);
					ew.scheduleEventLoading();
				}
			}
		}, collectEventsEverySec, collectEventsEverySec, TimeUnit.SECONDS);
	}

	/**
	 * Orderly shutdown first, then interrupting shutdownNow; with timeoutSec 2 this waits up to 4
	 * seconds. On interrupt it restores the thread's interrupt flag.
	 */
	private void shutdownThread(ExecutorService es, int timeoutSec) {

		es.shutdown();
		try {
			if (!es.awaitTermination(timeoutSec, TimeUnit.SECONDS)) {
				es.shutdownNow();
				if (!es.awaitTermination(timeoutSec, TimeUnit.SECONDS))
					logger.warn("JobExecutor did not shutDown");
			}
		}
		catch (InterruptedException ie) {
			es.shutdownNow();
			Thread.currentThread().interrupt();
		}
	}

	public EngineServiceImpl() {
		logger.debug("entering ctor");
	}

	@Override
	public EngineDAO getEngineDAO() {
		return this.engineDAO;
	}

	@Override
	public void setEngineDAO(EngineDAO engineDAO) {
		this.engineDAO = engineDAO;
	}

	@Override
	public EventDAO getEventDAO() {
		return this.eventDAO;
	}

	@Override
	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	/**
	 * Always taken with tryLock, so no caller waits on it without a bound.
	 */
	private ReentrantLock enginesLock = new ReentrantLock();
	volatile boolean accessingEnginesList = false;
	/**
	 * Null means not loaded yet or shut down; either way the next getStatusJobList does a full
	 * build.
	 */
	volatile List<EngineWrapper> engines = null;

	private void loadEnginesAndStartEventLoading() {
		logger.debug("entering loadEnginesAndStartEventLoading");
		// Precondition only logged; the load still proceeds.
		if (!enginesLock.isHeldByCurrentThread())
			logger.error("loadEngines called without holding lock");

		List<Engine> es = this.engineDAO.getAll();

		// Merge path: engines are matched by id. Removing from the CopyOnWriteArrayList during the
		// loop is allowed because the iterator works on a snapshot.
		if (engines != null) {
			// First, remove a deleted Engine
			for (EngineWrapper ew : engines) {
				boolean e_exists = false;
				for (Engine ee : es) {
					if (Objects.equals(ee.getId(), ew.engine.getId())) {
						e_exists = true;
						break;
					}
				}
				if (!e_exists) {
					ew.shutDown();
					engines.remove(ew);
				}
			}

			// Now check for new or changed Engines in the Database
			for (Engine e : es) {
				boolean exists = false;
				for (EngineWrapper ew : engines) {
					if (!Objects.equals(e.getId(), ew.engine.getId())) {
						continue;
					}
					exists = true;
					// Same id but unequal engine means changed settings: the old wrapper is
					// stopped and replaced. The new wrapper has no cached status, so it shows
					// "loading" at first.
					if (!e.equals(ew.engine)) {
						ew.shutDown();
						logger.info("Engine: " + ew.engine.getEngineName() + " stopped: " + ew.isAllThreadsTerminated());
						engines.remove(ew);
						EngineWrapper ef = new EngineWrapper(e, eventDAO, statusListener);
						engines.add(ef);
					}
					break;
				}
				if (!exists) {
					EngineWrapper ef = new EngineWrapper(e, eventDAO, statusListener);
					engines.add(ef);
				}
			}
		}
		else {
			// copy on write: readers iterate while a reload changes the list
			engines = new CopyOnWriteArrayList<EngineWrapper>();
			for (Engine e : es) {
				EngineWrapper ef = new EngineWrapper(e, eventDAO, statusListener);
				engines.add(ef);
			}
			// A full rebuild after shutDownEngines finds the scheduler shut down and starts a
			// fresh one.
			if (collectEventsThread == null || collectEventsThread.isShutdown())
				scheduleEventCollection();
		}
	}

	@Override
	public void shutDown() {

		try {
			// Waits at most 5 seconds and shuts down even without the lock.
			boolean gotLock = enginesLock.tryLock(5, TimeUnit.SECONDS);
			if (!gotLock)
				logger.warn("Could not get engines lock on shutdown");
			try {
				shutDownEngines();
				// engines = null is done later
			}
			catch (Exception any) {
				logger.warn(any);
			}
			finally {
				if (gotLock)
					enginesLock.unlock();
			}
		}
		catch (InterruptedException ex) {
			logger.warn(ex);
		}
		logger.info("shutDown Engines");
		// Cleared even when the lock was not obtained or teardown failed.
		engines = null;
	}

	@Override
	public List<GetStatusJob> getStatusJobList() {
		logger.debug("entering getStatusJobList()");

		if (this.accessingEnginesList)
			return RELOADING;

		if (this.engines == null || invalidateCache) {

			// Non-blocking: a second caller gets RELOADING instead of waiting for the load.
			boolean gotLock = enginesLock.tryLock();

			if (!gotLock)
				return RELOADING;

			this.accessingEnginesList = true;
			try {
				loadEnginesAndStartEventLoading();
				// Skipped on an exception, so the flag stays set and the next call tries to load
				// again.
				invalidateCache = false;
			}
			catch (Exception e) {
				logger.fatal("Exception loading engines", e);
			}
			finally {
				this.accessingEnginesList = false;
				enginesLock.unlock();
			}
		}

		// Local snapshot; a concurrent shutdown may null the field at any time.
		List<EngineWrapper> current = engines;
		if (current == null)
			return RELOADING;

		List<GetStatusJob> res = new LinkedList<GetStatusJob>();
		for (EngineWrapper ef : current) {
			// Each wrapper returns its cached job or a "loading" placeholder and queues a refresh
			// when the cache is missing or older than the engine's maximum age.
			res.add(ef.getStatusUsingCache());
		}

		// Sorted by engine name; a pair where either job has no engine compares as equal.
		Collections.sort(res, new Comparator<GetStatusJob>() {
			@Override
			public int compare(GetStatusJob o1, GetStatusJob o2) {
				if (o1.getEngine() == null)
					return 0;
				if (o2.getEngine() == null)
					return 0;
				return o1.getEngine().getEngineName().compareTo(o2.getEngine().getEngineName());
			}
		});
		return res;
	}

	@Override
	public void doJobOnEngine(AbstractJob job, String host, String port) {
		logger.debug("enering doJobOnEngine(" + job.getName() + ", " + host + ", " + port + ")");

		// Errors are reported as message keys on the job, not as exceptions.
		if (this.accessingEnginesList || engines == null) {
			job.setExceptionMessage("loading");
			return;
		}
		EngineWrapper e = getEngineWrapperWith(host, port);
		if (e == null) {
			job.setExceptionMessage("unexpected_exception");
			return;
		}
		// Runs synchronously: the wrapper waits up to 3 seconds for its machine lock, else sets
		// "server_in_use".
		e.doJobInMachineThread(job);
	}

	private void shutDownEngines() {
		if (!enginesLock.isHeldByCurrentThread())
			logger.error("shutDownEngines called without holding lock");

		// The event scheduler stops first so no event loads are queued onto wrappers being shut
		// down.
		if (collectEventsThread != null && !collectEventsThread.isShutdown())
			shutdownThread(collectEventsThread, 2);

		if (engines == null) {
			return;
		}

		// Wrappers stop one after another; each tries a ResetJob before its executors end.
		for (EngineWrapper ew : engines) {
			logger.info("shutting down:" + ew);
			ew.shutDown();
		}

		// After all engineWrappers have received the shutdown signal,
		// they should all be terminated.
		for (EngineWrapper ew : engines) {
			if (ew.isAllThreadsTerminated() == false)
				logger.error("Enginewrapper still running after shutdown " + ew.toString());
		}
		// Forces a full rebuild, including a new event scheduler, on the next getStatusJobList.
		engines = null;
	}


/**
 * Gets an EngineWrapper for the given host and port, or null
 * @param host
 * @param port
 * @return an EngineWrapper or null (if there is no such engine)
 */
	private EngineWrapper getEngineWrapperWith(String host, String port) {
		EngineWrapper res = null;
		List<EngineWrapper> current = engines;
		if (current == null)
			return null;
		// Returns the first wrapper whose hostname and port strings both match exactly.
		for (EngineWrapper ef : current) {
			String h = ef.engine.getHostname();
			String p = ef.engine.getPort();
			if (h.equals(host) && p.equals(port)) {
				res = ef;
				break;
			}
		}
		return res;
	}

	@Secured(value = {"ROLE_INSTANCEMANAGER"})
	@Override
	public boolean deleteEngine(Engine engine) {
		try {
			// Returns false after 3 seconds without the lock or on interrupt.
			boolean gotLock = enginesLock.tryLock(3, TimeUnit.SECONDS);

			if (!gotLock)
				return false;

			this.accessingEnginesList = true;

			try {
				// Teardown comes before the database change so the next status call rebuilds from
				// current data; a DataAccessException is logged and rethrown after the flag and
				// lock are released.
				shutDownEngines();
				this.engineDAO.delete(engine);
			}
			catch (DataAccessException dae) {
				logger.warn("loggDataAccessException while deleting engine", dae);
				throw dae;
			}
			finally {
				this.accessingEnginesList = false;
				enginesLock.unlock();
			}
		}
		catch (InterruptedException ex) {
			logger.error(ex);
			return false;
		}
		return true;
	}

	@Secured(value = {"ROLE_INSTANCEMANAGER"})
	@Override
	public boolean saveOrUpdateEngine(Engine engine) {
		try {
			boolean gotLock = enginesLock.tryLock(3, TimeUnit.SECONDS);

			if (!gotLock)
				return false;

			this.accessingEnginesList = true;

			try {
				// Same order as in deleteEngine: stop all wrappers, then write, so the saved
				// engine appears on the next rebuild.
				shutDownEngines();
				this.engineDAO.saveOrUpdate(engine);
			}
			catch (DataAccessException dae) {
				logger.warn("loggDataAccessException while saving / updating engine", dae);
				throw dae;
			}
			finally {
				this.accessingEnginesList = false;
				enginesLock.unlock();
			}
		}
		catch (InterruptedException ex) {
			logger.error(ex);
			return false;
		}
		return true;
	}

	@Override
	public void setCollectEventsEverySec(long collectEventsEverySec) {
		// The running scheduler keeps its old period until it is recreated.
		this.collectEventsEverySec = collectEventsEverySec;
	}

	@Override
	public long getCollectEventsEverySec() {
		return this.collectEventsEverySec;
	}

}
