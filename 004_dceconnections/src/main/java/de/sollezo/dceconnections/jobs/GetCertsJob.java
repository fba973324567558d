/*
 * Job that brings the machine to READY, runs the get certificates command and stores the parsed
 * certificates as its payload, leaving it unset if any command fails.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.commands.GetCerts;
import de.sollezo.dceconnections.exception.ConnectionException;
import de.sollezo.dcemodel.Certificate;

import java.util.List;

/**
 * Loads the certificates the engine offers for signing.
 */
public class GetCertsJob extends AbstractJob<List<Certificate>> {

	public GetCertsJob() {
		super();
	}

	@Override
	public void executeCommands() throws ConnectionException {
		navigateToReadyState();
		GetCerts getCerts = new GetCerts();
		getCerts.execute(machine);
		payload = getCerts.getCertificates();
	}
}
