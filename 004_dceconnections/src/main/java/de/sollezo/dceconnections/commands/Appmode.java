/*
 * Sends appmode and, when the reply has exactly two lines, keeps the last word of the second line;
 * any other length only logs and leaves appmode null.
 */
package de.sollezo.dceconnections.commands;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Appmode extends AbstractCommand {

	private String appmode;
	public String getAppmode() {
		return appmode;
	}

	private static final Logger logger = LogManager.getLogger(Appmode.class);
	@Override
	public String getServerCommand() {
		return P.APPMODE;
	}

	@Override
	protected void extractDataFromServerResponse(List<String> response) {
		if(response.size()==2){
			this.appmode = lastWord(response.get(1));

		}else {
			logger.warn("Strange Server Response: " + response);
		}	
	}
}
