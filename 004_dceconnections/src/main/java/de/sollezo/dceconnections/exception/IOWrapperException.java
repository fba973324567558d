package de.sollezo.dceconnections.exception;

import de.sollezo.dceconnections.MachineState;

import java.io.IOException;

/**
 * The connection to the engine failed or timed out.
 */
public class IOWrapperException extends ConnectionException {

	public IOWrapperException(MachineState state, String command, IOException cause) {
		super(state, command, null, "io_exception", cause);
	}
}
