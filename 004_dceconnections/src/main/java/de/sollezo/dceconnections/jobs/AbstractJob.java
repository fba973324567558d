/*
 * Base of the jobs: a subclass puts its command sequence in executeCommands, and getCallable wraps
 * it so an executor can run it and the job records its outcome. setMachine and setEngine have to
 * be called before the callable runs, because the commands and the finally block read the machine.
 * The callable writes all result fields of this same object and returns it, so the caller reads
 * payload, state, timing and the error details from the job afterwards. navigateToReadyState and
 * disconnect move the machine between NEW, CONNECTED_BUT_NOT_LOGGED_IN and READY.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.Machine;
import de.sollezo.dceconnections.MachineState;
import de.sollezo.dceconnections.commands.Connect;
import de.sollezo.dceconnections.commands.Logon;
import de.sollezo.dceconnections.commands.PassWd;
import de.sollezo.dceconnections.commands.Quit;
import de.sollezo.dceconnections.exception.ConnectionException;
import de.sollezo.dcemodel.Engine;

import java.util.List;
import java.util.concurrent.Callable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A job is a sequence of commands run on the machine of one engine. It keeps
 * its result (the payload) and how it ended: the final machine state, the
 * failed command, the server's lines and the message key of the exception.
 *
 * @param <T> type of the payload
 */
public abstract class AbstractJob<T> {

	private static final Logger logger = LogManager.getLogger(AbstractJob.class);

	/**
	 * Set by the subclass inside executeCommands; after a failure it holds whatever was assigned
	 * before the exception.
	 */
	protected T payload;
	protected Machine machine;
	protected Engine engine;

	private long timestampStart;
	private long timestampStop;
	private boolean executed = false;
	private boolean successful = false;
	private MachineState finalState;
	private String failedCommand;
	private List<String> serverResponse;
	/**
	 * Message key of the failure; it is overwritten only when a ConnectionException is caught.
	 */
	private String exceptionMessage;

	public AbstractJob() {
	}

	/**
	 * Presets the message key, which stays in place when the job succeeds.
	 */
	public AbstractJob(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	/**
	 * Throwing a ConnectionException here marks the job as failed and saves the exception's
	 * command, lines and key.
	 */
	public abstract void executeCommands() throws ConnectionException;

	/**
	 * Connects and logs on as far as the machine's state requires.
	 */
	protected void navigateToReadyState() throws ConnectionException {
		// The two checks run in sequence, so a NEW machine is taken all the way to READY in one
		// call, while a READY machine gets no command at all.
		if (machine.getState() == MachineState.NEW) {
			new Connect(engine).execute(machine);
			// Set only after the command returns, so a failed connect leaves the state NEW.
			machine.setNextState(MachineState.CONNECTED_BUT_NOT_LOGGED_IN);
		}
		if (machine.getState() == MachineState.CONNECTED_BUT_NOT_LOGGED_IN) {
			// Logon has to come before PassWd, and the state moves to READY only after both
			// succeed.
			new Logon(engine.getUsername()).execute(machine);
			new PassWd(engine.getPassword()).execute(machine);
			machine.setNextState(MachineState.READY);
		}
	}

	/**
	 * Says quit to the engine, then resets the machine.
	 */
	protected void disconnect() throws ConnectionException {
		try {
			// A NEW machine has no open connection, so no quit is sent.
			if (machine.getState() != MachineState.NEW) {
				new Quit().execute(machine);
			}
		} finally {
			// Runs even when quit fails, so the machine is reset in every case, while the
			// exception still reaches the caller.
			machine.reset();
		}
	}

	/**
	 * Each call builds a new Callable, but all of them write the fields of this one job, so
	 * running two at once mixes their results.
	 */
	public Callable<AbstractJob<T>> getCallable() {
		return new Callable<AbstractJob<T>>() {
			@Override
			public AbstractJob<T> call() {
				timestampStart = System.currentTimeMillis();
				try {
					executeCommands();
					successful = true;
				} catch (ConnectionException ex) {
					logger.warn(getName() + " failed: " + ex.getMessage());
					successful = false;
					failedCommand = ex.getCommand();
					serverResponse = ex.getResponse();
					exceptionMessage = ex.getMessageKey();
				} finally {
					executed = true;
					// Read before the optional disconnect, so it shows the state the commands left
					// rather than the reset state.
					finalState = machine.getState();
					if (engine != null && engine.isAlwaysCloseConnection()) {
						try {
							// A failure here is only logged at debug level, so it never changes
							// the job's recorded outcome.
							disconnect();
						} catch (ConnectionException ex) {
							logger.debug("closing the connection failed: " + ex.getMessage());
						}
					}
					// Taken after disconnecting, so the duration includes closing the connection.
					timestampStop = System.currentTimeMillis();
				}
				return AbstractJob.this;
			}
		};
	}

	/**
	 * The job's class simple name, which the user interface looks up as message key.
	 */
	public String getName() {
		return getClass().getSimpleName();
	}

	public String getHtml() {
		StringBuilder sb = new StringBuilder();
		// Every value is escaped; a null final state prints as "null" through String.valueOf.
		sb.append("<b>").append(escape(getName())).append("</b><br/>");
		sb.append("executed: ").append(executed).append("<br/>");
		sb.append("successful: ").append(successful).append("<br/>");
		sb.append("final state: ").append(escape(String.valueOf(finalState))).append("<br/>");
		if (failedCommand != null) {
			sb.append("failed command: ").append(escape(failedCommand)).append("<br/>");
		}
		if (exceptionMessage != null) {
			sb.append("exception: ").append(escape(exceptionMessage)).append("<br/>");
		}
		sb.append("duration: ").append(getDuration()).append(" ms");
		return sb.toString();
	}

	/**
	 * Returns an empty string when no server lines were saved.
	 */
	public String getResponseHtml() {
		StringBuilder sb = new StringBuilder();
		if (serverResponse != null) {
			for (String line : serverResponse) {
				sb.append(escape(line)).append("<br/>");
			}
		}
		return sb.toString();
	}

	private static String escape(String s) {
		// The ampersand is replaced first, so the entities added afterwards are not escaped again;
		// for example "a<b&c" becomes "a&lt;b&amp;c".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public long getDuration() {
		// 0 before the job runs, because both timestamps start at 0.
		return timestampStop - timestampStart;
	}

	@Override
	public String toString() {
		return getName() + " on " + engine;
	}

	public T getPayload() {
		return payload;
	}

	public void setPayload(T payload) {
		this.payload = payload;
	}

	public void setMachine(Machine machine) {
		this.machine = machine;
	}

	public Engine getEngine() {
		return engine;
	}

	public void setEngine(Engine engine) {
		this.engine = engine;
	}

	public long getTimestampStart() {
		return timestampStart;
	}

	public void setTimestampStart(long timestampStart) {
		this.timestampStart = timestampStart;
	}

	public long getTimestampStop() {
		return timestampStop;
	}

	public void setTimestampStop(long timestampStop) {
		this.timestampStop = timestampStop;
	}

	public boolean isExecuted() {
		return executed;
	}

	public void setExecuted(boolean executed) {
		this.executed = executed;
	}

	public boolean isSuccessful() {
		return successful;
	}

	public void setSuccessful(boolean successful) {
		this.successful = successful;
	}

	public MachineState getFinalState() {
		return finalState;
	}

	public void setFinalState(MachineState finalState) {
		this.finalState = finalState;
	}

	public String getFailedCommand() {
		return failedCommand;
	}

	public void setFailedCommand(String failedCommand) {
		this.failedCommand = failedCommand;
	}

	public List<String> getServerResponse() {
		return serverResponse;
	}

	public void setServerResponse(List<String> serverResponse) {
		this.serverResponse = serverResponse;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}
}
