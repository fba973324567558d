/*
 * Selects the engine certificate identified by the serial number given at construction: after
 * reaching the ready state it sends one SelectCert command carrying that serial, and assigns no
 * payload.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.commands.SelectCert;
import de.sollezo.dceconnections.exception.ConnectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * SelectCertJob class.
 * </p>
 *
 *
 */
public class SelectCertJob extends AbstractJob {
	private static final Logger logger = LogManager.getLogger(SelectCertJob.class);

	private String certserial;

	public SelectCertJob(String certserial) {
		this.certserial = certserial;
	}

	@Override
	public void executeCommands() throws ConnectionException {
		navigateToReadyState();
		new SelectCert(certserial).execute(machine);

	}

}
