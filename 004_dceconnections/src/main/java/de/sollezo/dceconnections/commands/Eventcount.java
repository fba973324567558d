/*
 * Asks for the event count and expects four lines: after the status line come the entry count and
 * the first and last event numbers, each reduced to its digits.
 */
package de.sollezo.dceconnections.commands;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Eventcount extends AbstractCommand {

	private static final Logger logger = LogManager.getLogger(Eventcount.class);
	
	@Override
	public String getServerCommand() {
		return P.EVENTCOUNT;
	}

	@Override
	protected void extractDataFromServerResponse(List<String> response) {
		
		if (response.size() == 4 ) {
			try{
				// "first: 17" gives 17; a line with no digits makes parseInt fail, keeping earlier
				// fields and leaving later ones at 0.
				this.logEntriesCount = Integer.parseInt(digitsOnly(response.get(1)));
				this.first = Integer.parseInt(digitsOnly(response.get(2)));
				this.last = Integer.parseInt(digitsOnly(response.get(3)));				
			}catch(NumberFormatException e){
				logger.warn("Strange server response:" + response);
			}
		} else{
			logger.warn("Strange server response:" + response);			
		}
	}

	private int logEntriesCount;
	private int first;
	private int last;

	public int getFirst() {
		return first;
	}

	public int getLast() {
		return last;
	}

	public int  getLogEntriesCount() {
		return logEntriesCount;
	}

}
