/*
 * Ends the session by calling the inherited disconnect; it does not navigate to the ready state
 * first and sends no engine command, so it produces no payload.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.exception.ConnectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * QuitJob class.
 * </p>
 *
 *
 */
public class QuitJob extends AbstractJob<Object> {
    private static final Logger logger = LogManager.getLogger(QuitJob.class);

    public QuitJob() {
	super();
    }

    @Override
    public void executeCommands() throws ConnectionException {
		disconnect();
    }

}
