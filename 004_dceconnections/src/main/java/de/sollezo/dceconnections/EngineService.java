package de.sollezo.dceconnections;

import de.sollezo.dceconnections.jobs.AbstractJob;
import de.sollezo.dceconnections.jobs.GetStatusJob;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.dao.EngineDAO;
import de.sollezo.dcemodel.dao.EventDAO;

import java.util.LinkedList;
import java.util.List;

import org.springframework.security.access.annotation.Secured;

public interface EngineService {

	/**
	 * Returned by getStatusJobList() while the engine list is being loaded or its lock is busy. It
	 * is one shared instance for every caller.
	 */
	public static final List<GetStatusJob> RELOADING = new LinkedList<GetStatusJob>();

	/**
	 * Marks the cached engine list as outdated, so that it is reloaded
	 * on the next call of getStatusJobList().
	 */
	public void invalidateCache();

	public void shutDown();

	public List<GetStatusJob> getStatusJobList();

	/**
	 * Results and errors are reported on the job. Its exception message is "loading" while the
	 * list is not ready, and "unexpected_exception" when no engine matches host and port.
	 */
	public void doJobOnEngine(AbstractJob job, String host, String port);

	public EngineDAO getEngineDAO();

	public void setEngineDAO(EngineDAO engineDAO);

	public EventDAO getEventDAO();

	public void setEventDAO(EventDAO eventDAO);

	/**
	 * Delete the given engine and shutdown all associated threads.
	 * The threads will be created again during the next call of getStatusJobList().
	 *
	 * @param e the engine to delete
	 * @return true if the Engine was deleted successfully.
	 */
	@Secured(value = {"ROLE_INSTANCEMANAGER"})
	public boolean deleteEngine(Engine e);

	@Secured(value = {"ROLE_INSTANCEMANAGER"})
	public boolean saveOrUpdateEngine(Engine e);

	public void setCollectEventsEverySec(long collectEventsEverySec);

	public long getCollectEventsEverySec();

}
