/*
 * Builds the start command, with the PIN appended after a space when one is given.
 */
package de.sollezo.dceconnections.commands;

public class Start extends AbstractCommand {

	private String pin;

	public Start() {
	}

	public Start(String pin) {
		this.pin = pin;
	}

	@Override
	public String getServerCommand() {
		return pin == null ? P.START : P.START + " " + pin;
	}

	@Override
	public String toString() {
		// Masks the PIN as four asterisks so that logs and listings never show it.
		return pin == null ? P.START : P.START + " ****";
	}
}
