package de.sollezo.dceconnections.exception;

import de.sollezo.dceconnections.MachineState;

import java.util.List;

/**
 * Base of the exceptions raised while talking to a Distinct Crypto Engine.
 * It keeps the command and the server's lines, and names the message key the user
 * interface shows. The message leaves the command out: it may hold a password or PIN.
 */
public class ConnectionException extends Exception {

	private final String command;
	private final List<String> response;
	private final String messageKey;

	public ConnectionException(MachineState state, String command, List<String> response, String messageKey, Throwable cause) {
		super(messageKey + " in state " + state, cause);
		this.command = command;
		this.response = response;
		this.messageKey = messageKey;
	}

	public String getCommand() {
		return command;
	}

	public List<String> getResponse() {
		return response;
	}

	public String getMessageKey() {
		return messageKey;
	}
}
