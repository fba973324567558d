/*
 * Sends the bare pause command; the base class checks the reply.
 */
package de.sollezo.dceconnections.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Pause extends AbstractCommand {

	private static final Logger logger = LogManager.getLogger(Pause.class);

	@Override
	public String getServerCommand() {
		return P.PAUSE;
	}
}
