/*
 * Requests events from firstEvent to lastEvent and turns each pipe-separated reply line into an
 * Event with id, severity, module, timestamp, file and message. Lines with the wrong field count
 * or non-numeric ids are logged and skipped.
 */
package de.sollezo.dceconnections.commands;

import de.sollezo.dcemodel.Event;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Eventlog extends AbstractCommand {

	private static final Logger logger = LogManager.getLogger(Eventlog.class);

	private int firstEvent;
	private int lastEvent;

	private List<Event> events = new LinkedList<Event>();

	public Eventlog(int firstEvent, int lastEvent) {
		this.firstEvent = firstEvent;
		this.lastEvent = lastEvent;
	}


	@Override
	public String getServerCommand() {
		return P.EVENTLOG + " " + this.firstEvent + " " + this.lastEvent;
	}

	@Override
	protected void extractDataFromServerResponse(List<String> response) {
		if(response.size()<3){
			logger.warn("Strange Server response: " + response);
		}
		// Drops the status line and one header line; this changes the list passed in.
		response.remove(0);
		if (!response.isEmpty()) {
			response.remove(0);
		}

		for(String line:response){
			if(line.contains(P.EVENT_LOG_END)){
				continue;
			}
			String[] t = line.split("\\|");
			// split drops a trailing empty field, so "1|2|3|t|f|" yields five parts and an empty
			// message is appended to make six.
			if(line.endsWith("|")){
				String[] tt = Arrays.copyOf(t, t.length+1);
				tt[t.length] = "";
				t = tt;
			}
			if(t.length != 6){
				logger.error("Strange line from server, should have six segments " + line);
				continue;
			}
			Event e = new Event();
			try {
				e.setEventId(Integer.parseInt(t[0]));
				e.setSeverity(Integer.parseInt(t[1]));
				e.setModule(Integer.parseInt(t[2]));
				// A timestamp that fails to parse becomes null but does not skip the event.
				e.setTimestamp(parseDate(t[3]));
				e.setFile(t[4]);
				e.setMessage(t[5]);
				events.add(e);
			} catch (NumberFormatException ex) {
				logger.error("Strange line from server, throwing NumberFormatException " + line);
			}
		}
	}

	public List<Event> getEvents() {
		return events;
	}

}
