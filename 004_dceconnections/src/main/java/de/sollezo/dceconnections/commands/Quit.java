/*
 * Sends quit, which SocketMachine.execute reads with the busy timeout.
 */
package de.sollezo.dceconnections.commands;

public class Quit extends AbstractCommand {

	@Override
	public String getServerCommand() {
		return P.QUIT;
	}
}
