package de.sollezo.dceconnections;

import de.sollezo.dceconnections.jobs.AbstractJob;
import de.sollezo.dceconnections.jobs.GetEventsJob;
import de.sollezo.dceconnections.jobs.GetStatusJob;
import de.sollezo.dceconnections.jobs.GetStatusJobResult;
import de.sollezo.dceconnections.jobs.QuitJob;
import de.sollezo.dceconnections.jobs.ResetJob;
import de.sollezo.dcemodel.BeanCloner;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.dao.EventDAO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;

/**
 * An instance of this class wraps a connection, in order to avoid
 * concurrent commands.
 *
 */
class EngineWrapper {

	/**
	 * cacheUpdateThread queues status and event refreshes. machineThread runs machine commands one
	 * at a time.
	 */
	private static final Logger logger = LogManager.getLogger(EngineWrapper.class);

	private Machine machine;
	Engine engine;
	ExecutorService cacheUpdateThread = Executors.newSingleThreadExecutor();
	ExecutorService machineThread = Executors.newSingleThreadExecutor();
	/**
	 * Fair lock, so waiting jobs get the machine in arrival order. Only one job may be submitted
	 * to machineThread at a time.
	 */
	ReentrantLock machineThreadLock = new ReentrantLock(true);
	private volatile GetStatusJob lastStatusJob;
	private volatile Date firstEventTimestamp;
	private EventDAO eventDAO;
	private StatusListener statusListener;

	public EngineWrapper(Engine engine, EventDAO eventDAO, StatusListener statusListener) {
		this.eventDAO = eventDAO;
		this.engine = engine;
		this.statusListener = statusListener;
		this.machine = new SocketMachine();
	}

	public boolean isAllThreadsTerminated() {
		return cacheUpdateThread.isTerminated() && machineThread.isTerminated();
	}

	/**
	 * Runs the given job in the machine thread.
	 * If the machine thread is busy with another job, the execution waits
	 * a short moment in order to give the previous job the chance to complete.
	 * If that does not work, then the job is cancelled.
	 *
	 * @param job the job to run
	 */
	void doJobInMachineThread(final AbstractJob job) {
		logger.debug("entering doJobInMachineThread: " + job.getName() + " / " + this.engine.getEngineName());
		job.setEngine(this.engine);
		job.setMachine(machine);
		boolean machineIsFree = false;
		try {
			machineIsFree = machineThreadLock.tryLock(3, TimeUnit.SECONDS);
		}
		catch (InterruptedException ex) {
			logger.warn(ex);
			job.setExceptionMessage("interrupted_exception");
			return;
		}

		if (!machineIsFree) {
			logger.debug("Aborted Job because of lock timeout: " + job);
			job.setExceptionMessage("server_in_use");
			return;
		}

		try {
			machineThread.submit(job.getCallable()).get();

		}
		catch (InterruptedException ex) {
			logger.warn(ex);
			try {
				// The lock is still held, so no other job can run between the failed job and this
				// QuitJob on the same thread.
				machineThread.submit(new QuitJob().getCallable()).get();
			}
			catch (Exception anyExc) {
				logger.warn("Exception when trying to close connection after Interrupted Exception ", anyExc);
			}
			job.setExceptionMessage("interrupted_exception");
		}
		catch (RejectedExecutionException rej) {
			logger.info("Job rejected: " + job);
			job.setExceptionMessage("shut_down");
		}
		catch (ExecutionException ex) {
			logger.error(ex);
			try {
				machineThread.submit(new QuitJob().getCallable()).get();
			}
			catch (Exception anyExc) {
				logger.warn("Exception when trying to close connection after Execution Exception ", anyExc);
			}
			job.setExceptionMessage("unexpected_exception");
		}
		finally {
			// Set on every path once the lock was taken. getStatusUsingCache() measures cache age
			// from it.
			job.setTimestampStop(System.currentTimeMillis());
			try {
				machineThreadLock.unlock();
			}
			catch (IllegalMonitorStateException ims) {
				logger.warn(ims);
			}
		}
	}


	private GetStatusJob getLastJobCache() {
		return lastStatusJob;
	}

	// Stores a copy, so later changes to the given job do not alter the cache.
	private void setLastStatusJob(GetStatusJob lastStatusJob) {
		this.lastStatusJob = new BeanCloner<GetStatusJob>().clone(lastStatusJob);
	}


	/**
	 * Returns a GetStatus-Job from the cache, or creates one.
	 * If the cached job is older than the engine's maximum cache age, a status update is scheduled.
	 * If there is no cache, a placeholder job in state "loading" is returned.
	 * @return GetStatusJob
	 */
	public GetStatusJob getStatusUsingCache() {
		GetStatusJob cachedJob = getLastJobCache();

		if (cachedJob == null) {
			scheduleStatusCacheUpdate();
			GetStatusJob res = new GetStatusJob("loading");
			res.setEngine(this.engine);
			return res;
		}
		long now = System.currentTimeMillis();
		long timestamp = cachedJob.getTimestampStop();

		long age = now - timestamp;

		// For example, maxCacheAgeSec 30 triggers a refresh once the job is older than 30000 ms.
		// The stale job is still returned. Each call while stale queues another refresh.
		if (age > engine.getMaxCacheAgeSec() * 1000) {
			logger.debug("schedule StatusCache Update for engine" + this.engine);
			scheduleStatusCacheUpdate();
		}

		GetStatusJobResult res = cachedJob.getPayload();

		// Age is written into the cached payload, which all callers share.
		if (res != null)
			res.setAge(age);

		logger.debug("returning cached Status for: " + this.engine + " age:" + age);

		return cachedJob;
	}

	// once a reload has shut this wrapper down, its executor refuses new work: nothing to do then
	private void submitToCacheThread(Callable<Object> task) {
		try {
			cacheUpdateThread.submit(task);
		}
		catch (RejectedExecutionException rej) {
			logger.debug("Task rejected, engine shut down: " + this.engine);
		}
	}

	private void scheduleStatusCacheUpdate() {
		submitToCacheThread(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				logger.debug("Updating StatusCache for " + EngineWrapper.this.engine.toString());
				GetStatusJob getStatusJob = new GetStatusJob();
				doJobInMachineThread(getStatusJob);
				setLastStatusJob(getStatusJob);
				return null;
			}

		});
	}

	void scheduleEventLoading() {

		submitToCacheThread(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				// The fetch starts after the highest stored id. With 41 stored it asks for 42;
				// with none it starts at 1.
				Integer highest = EngineWrapper.this.eventDAO.getHighestEventIdFor(EngineWrapper.this.engine, firstEventTimestamp);
				logger.debug("Highest eventid :" + highest);
				int h = highest == null ? 0 : highest.intValue();
				logger.debug("loading events newer that " + h + " for engine " + EngineWrapper.this.engine);
				GetEventsJob getEventsJob = new GetEventsJob(h + 1);
				doJobInMachineThread(getEventsJob); // blocks until the job is finished

				// The listener is notified whether or not the job succeeded.
				statusListener.statusUpdate(getEventsJob);

				if (!getEventsJob.isSuccessful()) {
					logger.debug("getEventsJob failed.");
					return null;
				}
				if (getEventsJob.getFirstEventTimestamp() != null) {
					// Kept from the last successful job that reported one, so a job without a
					// timestamp does not clear it.
					EngineWrapper.this.firstEventTimestamp = getEventsJob.getFirstEventTimestamp();
				}
								
				List<Event> tmpEvents = getEventsJob.getPayload();
				List<Event> newEvents = new ArrayList<Event>();
				// Skip events of module 14 and events with an empty message
				for (Event ev : tmpEvents){
					if (ev.getModule() == 14) 
						continue;
					if (ev.getMessage().isEmpty()) 
						continue;
					ev.setEngine(EngineWrapper.this.engine);
					newEvents.add(ev);
				}
				logger.debug("Saving " + newEvents.size() + " new Events to Database.");
				
				try {
					eventDAO.saveOrUpdateAll(newEvents);
				}
				catch (DataAccessException ex) {
					logger.error("Exception while saving events:" + newEvents, ex);
				}
				return null;
			}
		});
	}

	/**
	 * Order matters. The cache thread stops first so no new jobs queue. Then the reset runs
	 * through machineThread before that thread is closed.
	 */
	public void shutDown() {
		shutdownThread(cacheUpdateThread, 1);
		ResetJob resetJob = new ResetJob();
		doJobInMachineThread(resetJob);
		if (!resetJob.isSuccessful())
			logger.error("Reset job did not succeed when shutting down " + this.toString());
		shutdownThread(machineThread, 3);
	}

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

}
