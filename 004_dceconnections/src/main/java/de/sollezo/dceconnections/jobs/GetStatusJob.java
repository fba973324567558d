/*
 * Collects one snapshot of an engine's state and derives from it which control actions are
 * allowed. executeCommands brings the machine to its ready state, then runs status, version,
 * optional signer-cert, appmode, event-count and first-event queries in turn, storing each answer
 * in a newly created GetStatusJobResult. The predicates, getStatusCode and getRelativeAge read
 * only that payload, so before a run fills it they answer false, null or zero.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dceconnections.commands.Appmode;
import de.sollezo.dceconnections.commands.Eventcount;
import de.sollezo.dceconnections.commands.Eventlog;
import de.sollezo.dceconnections.commands.P;
import de.sollezo.dceconnections.commands.Signercert;
import de.sollezo.dceconnections.commands.Status;
import de.sollezo.dceconnections.commands.Version;
import de.sollezo.dceconnections.exception.ConnectionException;
import de.sollezo.dcemodel.Event;

import java.io.Serializable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * GetStatusJob.
 * </p>
 * 
 */
public class GetStatusJob extends AbstractJob<GetStatusJobResult> implements Serializable {
	public GetStatusJob() {
		super();
	}

	public GetStatusJob(String exceptionMessage) {
		super(exceptionMessage);
	}

	static final Logger logger = LogManager.getLogger(GetStatusJob.class);

	@Override
	public void executeCommands() throws ConnectionException {
		// A new result per run, so fields skipped in this run, such as selectedCert, keep their
		// defaults instead of earlier values.
		payload = new GetStatusJobResult();

		navigateToReadyState();

		Status status = new Status();
		status.execute(machine);
		payload.setStatusMessage(status.getStatusMessage());

		Version version = new Version();
		version.execute(machine);
		payload.setVersion(version.getVersion());

		// The signer certificate is queried only for a running engine whose version contains
		// "Autosigner"; this match is case-sensitive, unlike the lowercased check in
		// isAutoverifier.
		String code = status.getStatusMessage().getCode();
		if (code.contains(P.RUNNING) && (version.getVersion() != null) && version.getVersion().contains("Autosigner")) {
			Signercert signercert = new Signercert();
			signercert.execute(machine);
			payload.setSelectedCert(signercert.getSelectedCert());
		}

		Appmode appmode = new Appmode();
		appmode.execute(machine);
		payload.setAppmode(appmode.getAppmode());

		Eventcount eventcount = new Eventcount();
		eventcount.execute(machine);
		payload.setEventcount(eventcount.getLogEntriesCount());
		payload.setFirstEvent(eventcount.getFirst());
		payload.setLastEvent(eventcount.getLast());

		// With no entries there is no first event to fetch, so firstEventTimestamp stays null.
		if (eventcount.getLogEntriesCount() > 0) {
			// Passing the first event number as both bounds asks for exactly that one entry.
			Eventlog eventlog = new Eventlog(eventcount.getFirst(), eventcount.getFirst());
			eventlog.execute(machine);
			List<Event> events = eventlog.getEvents();
			// Any answer other than exactly one event is only logged; the job still completes
			// without a timestamp.
			if (events.size() != 1) {
				logger.error("Did not get first Event.");
			} else {
				Event ev = events.get(0);
				payload.setFirstEventTimestamp(ev.getTimestamp());
			}

		}
	}

	/**
	 * <p>
	 * isStartable.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public boolean isStartable() {
		String code = getStatusCode();
		if (code == null) {
			return false;
		}
		return code.contains(P.STOPPED) || code.contains(P.INITIALIZED);
	}

	/**
	 * <p>
	 * isStopable.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public boolean isStopable() {
		String code = getStatusCode();
		if (code == null) {
			return false;
		}
		return code.contains(P.RUNNING);
	}

	/**
	 * <p>
	 * isPausable.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public boolean isPausable() {
		String code = getStatusCode();
		if (code == null) {
			return false;
		}
		// Same condition as isStopable: only a running code allows pausing.
		return code.contains(P.RUNNING);
	}

	/**
	 * <p>
	 * isResumable.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public boolean isResumable() {
		String code = getStatusCode();
		if (code == null) {
			return false;
		}
		return code.contains(P.PAUSED);
	}

	/**
	 * Returns true, if the certificate of the corresponding engine can be
	 * selected.
	 *
	 * @return a boolean.
	 */
	public boolean isCertSelectionPossible() {
		// Autoverifier engines never allow certificate selection, whatever their status.
		if (isAutoverifier()) {
			return false;
		}
		String code = getStatusCode();
		if (code == null) {
			return false;
		}
		return code.contains(P.STOPPED) || code.contains(P.INITIALIZED);
	}

	/**
	 * Returns true, if the certificate of the corresponding engine can be
	 * selected or loaded.
	 *
	 * @return a boolean.
	 */
	public boolean isCertLoadingPossible() {
		if (isAutoverifier()) {
			return false;
		}
		String code = getStatusCode();
		if (code == null) {
			return false;
		}
		// Unlike selection, loading is allowed in every state that is not running, including
		// paused.
		return !code.contains(P.RUNNING);
	}

	/**
	 * <p>
	 * isAutoverifier.
	 * </p>
	 *
	 * @return a boolean.
	 */
	public boolean isAutoverifier() {
		GetStatusJobResult res = getPayload();
		if (res == null) {
			return false;
		}
		String version = res.getVersion();
		if (version == null) {
			return false;
		}
		return version.toLowerCase().contains("autoverifier");
	}

	/**
	 * Returns payload age as a percentage of the engine's cache limit, which is converted from
	 * seconds to milliseconds and capped at 100. Example: age 30000 with a 60 s limit gives
	 * 30000/60000 = 0.5, so 50; age 90000 gives 150, capped to 100.
	 */
	public int getRelativeAge() {
		if (payload == null) {
			return 0;
		}
		long age = payload.getAge();
		long maxAge = engine.getMaxCacheAgeSec()*1000;
		float f = ((float) age) / maxAge;
		return Math.min(100, (int) (f * 100));
	}

	/**
	 * <p>
	 * getStatusCode.
	 * </p>
	 *
	 * @return a {@link java.lang.String} object.
	 */
	public String getStatusCode() {
		if (payload == null) {
			return null;
		}
		// The payload exists before the ready-state step, so a run that failed there leaves a
		// payload without a status message.
		if (payload.getStatusMessage() == null) {
			return null;
		}
		return payload.getStatusMessage().getCode();
	}

}
