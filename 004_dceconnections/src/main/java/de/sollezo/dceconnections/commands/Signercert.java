package de.sollezo.dceconnections.commands;

import de.sollezo.dcemodel.Certificate;

/**
 * Asks for the selected certificate; the engine answers in the format of getcerts.
 */
public class Signercert extends GetCerts {

	@Override
	public String getServerCommand() {
		return P.SIGNERCERT;
	}

	public Certificate getSelectedCert() {
		return getCertificates().isEmpty() ? null : getCertificates().get(0);
	}
}
