/*
 * Command whose server text is the plain stop constant.
 */
package de.sollezo.dceconnections.commands;

public class Stop extends AbstractCommand {

	@Override
	public String getServerCommand() {
		return P.STOP;
	}
}
