/*
 * Sends selectcert and the given serial after one space, so serial 1A gives "selectcert 1A"; the
 * reply only gets the status check.
 */
package de.sollezo.dceconnections.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SelectCert extends AbstractCommand {

	private static final Logger logger = LogManager.getLogger(SelectCert.class);
	
	private String certserial;

	public SelectCert(String certserial) {
		this.certserial = certserial;
	}

	@Override
	public String getServerCommand() {
		return P.SELECTCERT + " " + certserial;
	}
}
