/*
 * Stops the engine: the connection is first brought to its ready state, then one Stop command is
 * sent; the job assigns no payload.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.commands.Stop;
import de.sollezo.dceconnections.exception.ConnectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *
 * <p>
 * StopServerJob class.
 * </p>
 *
 *
 */
public class StopServerJob extends AbstractJob {
	private static final Logger log = LogManager.getLogger(StopServerJob.class);

	public StopServerJob() {
		super();
	}

	@Override
	public void executeCommands() throws ConnectionException {
		navigateToReadyState();
		new Stop().execute(machine);
	}

}
