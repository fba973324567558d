/*
 * Pauses the engine: the connection is first brought to its ready state, then one Pause command is
 * sent; the payload is never assigned, so a finished job carries no result.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.commands.Pause;
import de.sollezo.dceconnections.exception.ConnectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * PauseServerJob class.
 * </p>
 *
 *
 */
public class PauseServerJob extends AbstractJob<Object> {
    private static final Logger logger = LogManager.getLogger(PauseServerJob.class);
    public PauseServerJob() {
	super();
    }

    @Override
    public void executeCommands() throws ConnectionException {
    	navigateToReadyState();
    	new Pause().execute(machine);    	
    }

}
