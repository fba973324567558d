/*
 * Sends the status command and turns the engine's answer into a StatusMessage. The answer needs at
 * least seven entries: entries 1 to 6 give the code, the description, the active-since value and
 * the total, successful and failed counts, each passed through secondOrEmpty, and entry 0 is not
 * read.
 */
package de.sollezo.dceconnections.commands;

import de.sollezo.dcemodel.StatusMessage;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Status extends AbstractCommand {

	private static final Logger logger = LogManager.getLogger(Status.class);

	private StatusMessage statusMessage;

	@Override
	public String getServerCommand() {
		return P.STATUS;
	}

	@Override
	protected void extractDataFromServerResponse(List<String> response) {
		// A shorter answer only logs a warning and leaves statusMessage as it was, which is null
		// before any full answer.
		if (response.size() < 7) {
			logger.warn("Strange Server Response: " + response);
			return;
		}
		statusMessage = new StatusMessage();
		statusMessage.setCode(secondOrEmpty(response.get(1)));
		statusMessage.setDescription(secondOrEmpty(response.get(2)));
		statusMessage.setActiveSince(secondOrEmpty(response.get(3)));
		statusMessage.setTotalCount(secondOrEmpty(response.get(4)));
		statusMessage.setSuccessfulCount(secondOrEmpty(response.get(5)));
		statusMessage.setFailedCount(secondOrEmpty(response.get(6)));
	}

	public StatusMessage getStatusMessage() {
		return statusMessage;
	}
}
