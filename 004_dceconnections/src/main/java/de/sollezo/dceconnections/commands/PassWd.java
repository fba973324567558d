/*
 * Sends passwd with the password, while toString masks it for AbstractCommand's logs and exception
 * messages.
 */
package de.sollezo.dceconnections.commands;

public class PassWd extends AbstractCommand {

	private String password;

	public PassWd(String password) {
		this.password = password;
	}

	@Override
	public String getServerCommand() {
		return P.PASSWD +  " " + this.password;
	}

	@Override
	public String toString(){
		return P.PASSWD + " ****";
	}
}
