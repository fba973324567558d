/*
 * Sends logon and the user name after one space; the base class checks the reply and toString
 * shows the full command.
 */
package de.sollezo.dceconnections.commands;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Logon extends AbstractCommand{

	@SuppressWarnings("unused")
	private static final Logger logger = LogManager.getLogger(Logon.class);

	private String username;
	public Logon(String username) {
		this.username = username;
	}

	@Override
	public String getServerCommand() {
		return P.LOGON + " " + this.username;
	}

}
