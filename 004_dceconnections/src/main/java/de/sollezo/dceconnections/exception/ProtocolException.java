package de.sollezo.dceconnections.exception;

import de.sollezo.dceconnections.MachineState;

import java.util.List;

/**
 * The engine refused the command (return code other than 100 or 101).
 */
public class ProtocolException extends ConnectionException {

	public ProtocolException(MachineState state, String command, List<String> response) {
		super(state, command, response, "protocol_exception", null);
	}
}
