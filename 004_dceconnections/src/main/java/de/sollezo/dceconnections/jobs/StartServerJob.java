/*
 * Starts the engine, optionally with a PIN: setPin must be called before the job executes for the
 * PIN to be sent.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.commands.Start;
import de.sollezo.dceconnections.exception.ConnectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * StartServerJob class.
 * </p>
 *
 *
 */
public class StartServerJob extends AbstractJob {
	private static final Logger logger = LogManager.getLogger(StartServerJob.class);
	
	private String pin; 
	public StartServerJob() {
		super();
	}
	
	public void setPin(String pin) {
		this.pin = pin;
	}

	@Override
	public void executeCommands() throws ConnectionException {
		navigateToReadyState();
		Start start;
		// A null PIN, the default when setPin was never called, selects the no-argument Start; any
		// other value, even empty, is passed on.
		if(pin == null) {
			start = new Start();
		} else {
			start = new Start(pin);
		}
		start.execute(machine);
	}

}
