/*
 * Job that brings the machine to READY, reads the status, asks for the range of stored events,
 * fetches the first event for its timestamp, then loads the events from the requested id to the
 * last one.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.commands.Eventcount;
import de.sollezo.dceconnections.commands.Eventlog;
import de.sollezo.dceconnections.commands.Status;
import de.sollezo.dceconnections.exception.ConnectionException;
import de.sollezo.dcemodel.Event;
import de.sollezo.dcemodel.StatusMessage;

import java.util.Date;
import java.util.LinkedList;
import java.util.List;

/**
 * Loads the engine's events from the given event id on, together with its
 * status and the timestamp of its first event.
 */
public class GetEventsJob extends AbstractJob<List<Event>> {

	private final int firstEventId;
	private StatusMessage statusMessage;
	private Date firstEventTimestamp;

	public GetEventsJob(int firstEventId) {
		super();
		this.firstEventId = firstEventId;
	}

	@Override
	public void executeCommands() throws ConnectionException {
		// Set before any command, so an early return or a failure leaves an empty list rather than
		// null.
		payload = new LinkedList<Event>();
		navigateToReadyState();

		Status status = new Status();
		status.execute(machine);
		statusMessage = status.getStatusMessage();

		Eventcount eventcount = new Eventcount();
		eventcount.execute(machine);
		// An empty log ends the job with no events and no first timestamp.
		if (eventcount.getLogEntriesCount() <= 0) {
			return;
		}
		int first = eventcount.getFirst();
		int last = eventcount.getLast();

		// Asks for a range of just one event, only to learn when the log starts.
		Eventlog firstEvent = new Eventlog(first, first);
		firstEvent.execute(machine);
		if (!firstEvent.getEvents().isEmpty()) {
			firstEventTimestamp = firstEvent.getEvents().get(0).getTimestamp();
		}

		// Example: with a requested id of 5 and a log range of 10 to 20, loading starts at 10;
		// with a requested id of 25 it stops, because 25 is past 20, and the payload stays empty.
		int from = Math.max(firstEventId, first);
		if (from > last) {
			return;
		}
		Eventlog eventlog = new Eventlog(from, last);
		eventlog.execute(machine);
		payload = eventlog.getEvents();
	}

	public StatusMessage getStatusMessage() {
		return statusMessage;
	}

	public Date getFirstEventTimestamp() {
		return firstEventTimestamp;
	}
}
