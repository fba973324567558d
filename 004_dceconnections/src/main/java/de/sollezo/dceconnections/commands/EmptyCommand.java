/*
 * Sends an empty command, so the server gets a bare CRLF; the base class still checks the reply's
 * first line.
 */
package de.sollezo.dceconnections.commands;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EmptyCommand extends AbstractCommand {

	private static final Logger logger = LogManager.getLogger(EmptyCommand.class);

	@Override
	public String getServerCommand() {
		return "";
	}

	@Override
	protected void extractDataFromServerResponse(List<String> response) {
		// nothing to extract
	}
}
