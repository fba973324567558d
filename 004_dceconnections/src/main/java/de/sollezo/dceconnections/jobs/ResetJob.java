/*
 * Resets the connection's state machine by calling reset on it directly, without navigating to the
 * ready state or sending any engine command.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.exception.ConnectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ResetJob extends AbstractJob<Object> {
	private static final Logger logger = LogManager.getLogger(ResetJob.class);

	public ResetJob() {
		super();
	}


	@Override
	public void executeCommands() throws ConnectionException {
		machine.reset();
	}

}
