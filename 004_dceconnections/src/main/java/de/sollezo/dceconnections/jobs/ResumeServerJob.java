/*
 * Resumes a paused engine: after bringing the connection to its ready state, it sends one Resume
 * command and sets no payload.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.commands.Resume;
import de.sollezo.dceconnections.exception.ConnectionException;

/**
 *
 * <p>
 * ResumeServerJob class.
 * </p>
 *
 */
public class ResumeServerJob extends AbstractJob<Object> {
    public ResumeServerJob() {
	super();
    }

    @Override
    public void executeCommands() throws ConnectionException {
    	navigateToReadyState();
    	new Resume().execute(machine);
    }

}
