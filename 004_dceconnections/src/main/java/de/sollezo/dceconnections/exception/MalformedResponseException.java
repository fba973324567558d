package de.sollezo.dceconnections.exception;

import de.sollezo.dceconnections.MachineState;

import java.util.List;

/**
 * The engine answered with lines the protocol does not know.
 */
public class MalformedResponseException extends ConnectionException {

	public MalformedResponseException(MachineState state, String command, List<String> response) {
		super(state, command, response, "malformed_response", null);
	}
}
