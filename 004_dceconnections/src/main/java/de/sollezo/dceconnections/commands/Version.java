/*
 * Sends the version command and keeps entry 1 of the answer, passed through secondOrEmpty, as the
 * version; an answer with fewer than two entries is logged and leaves the version unchanged, which
 * is null at first.
 */
package de.sollezo.dceconnections.commands;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Version extends AbstractCommand {

	private static final Logger logger = LogManager.getLogger(Version.class);

	private String version;

	@Override
	public String getServerCommand() {
		return P.VERSION;
	}

	@Override
	protected void extractDataFromServerResponse(List<String> response) {
		if (response.size() < 2) {
			logger.warn("Strange Server Response: " + response);
			return;
		}
		version = secondOrEmpty(response.get(1));
	}

	public String getVersion() {
		return version;
	}
}
