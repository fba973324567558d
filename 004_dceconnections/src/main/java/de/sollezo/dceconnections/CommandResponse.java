/*
 * Serializable bean that pairs a command string with the response lines returned for it. The list
 * is stored as given and returned as is, with no copy, so changes by the caller show here.
 */
package de.sollezo.dceconnections;

import java.io.Serializable;
import java.util.List;

/**
 * A command sent to the engine and the lines it answered.
 */
public class CommandResponse implements Serializable {

	private String command;
	private List<String> response;

	public CommandResponse() {
	}

	public CommandResponse(String command, List<String> response) {
		this.command = command;
		this.response = response;
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public List<String> getResponse() {
		return response;
	}

	public void setResponse(List<String> response) {
		this.response = response;
	}
}
