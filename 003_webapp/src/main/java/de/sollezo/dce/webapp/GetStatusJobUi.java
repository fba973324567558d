/*
 * Wraps an existing GetStatusJob so a page can show it: each overridden getter forwards to the
 * wrapped job, and getStatusImg adds a mapping from the payload's status-message code to an image
 * path under /img. The overridden getters read only the wrapped job, so what a page shows comes
 * from the job passed to the constructor.
 */
package de.sollezo.dce.webapp;

import de.sollezo.dceconnections.MachineState;
import de.sollezo.dceconnections.jobs.GetStatusJob;
import de.sollezo.dceconnections.jobs.GetStatusJobResult;
import de.sollezo.dcemodel.Engine;
import de.sollezo.dcemodel.StatusMessage;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class GetStatusJobUi extends GetStatusJob {

	/**
	 * The job whose results are shown; it is set once in the constructor and read by every
	 * overridden getter and by getStatusImg.
	 */
	private final GetStatusJob gsj;

	public GetStatusJobUi(GetStatusJob gsj) {
		super();
		this.gsj = gsj;
	} 

	private static final Logger logger = LogManager.getLogger(GetStatusJobUi.class);
	
	/**
	 * Returns null when there is no payload, no status message, or a code that is not a decimal
	 * integer. Codes 1 to 4 each get their own image, and any other integer, such as 0 or 7, falls
	 * through to the warning image.
	 */
	public String getStatusImg() {
		
		if (gsj.getPayload() == null)
			return null;
		
		GetStatusJobResult jr = gsj.getPayload();
			
		if (jr.getStatusMessage() == null)
			return null;
		
		StatusMessage sm = jr.getStatusMessage();
		String codeString = sm.getCode();
		int code = 0;
		
		try {
			// A code of "2" parses to 2 and selects the paused image. A null code, an empty code,
			// or " 2" with a space makes parseInt throw, and the method returns null.
			code = Integer.parseInt(codeString);
		} catch (NumberFormatException nfe) {
			return null;
		}
		
		switch (code) {
			
			case 1: // running
				return "/img/status_running.png";
				
			case 2:  // paused
				return "/img/status_paused.png";
				
			case 3:  // stopped
				return "/img/status_stopped.png";
				
			case 4:  // initialized
				return "/img/status_initialized.png";
				
			default:
				return "/img/status_warning.png";
		}
	}
	
	@Override
	public int getRelativeAge() {
		return gsj.getRelativeAge();
	}
	@Override
	public boolean isCertLoadingPossible() {
		return gsj.isCertLoadingPossible();
	}
	@Override
	public boolean isCertSelectionPossible() {
		return gsj.isCertSelectionPossible();
	}
	@Override
	public boolean isPausable() {
		return gsj.isPausable();
	}
	@Override
	public boolean isResumable() {
		return gsj.isResumable();
	}
	@Override
	public boolean isStartable() {
		return gsj.isStartable();
	}
	@Override
	public boolean isStopable() {
		return gsj.isStopable();
	}
	@Override
	public long getDuration() {
		return gsj.getDuration();
	}
	@Override
	public Engine getEngine() {
		return gsj.getEngine();
	}
	@Override
	public String getExceptionMessage() {
		return gsj.getExceptionMessage();
	}
	@Override
	public String getFailedCommand() {
		return gsj.getFailedCommand();
	}
	@Override
	public MachineState getFinalState() {
		return gsj.getFinalState();
	}
	@Override
	public String getHtml() {
		return gsj.getHtml();
	}
	@Override
	public String getName() {
		return gsj.getName();
	}
	@Override
	public GetStatusJobResult getPayload() {
		return gsj.getPayload();
	}
	@Override
	public String getResponseHtml() {
		return gsj.getResponseHtml();
	}
	@Override
	public List<String> getServerResponse() {
		return gsj.getServerResponse();
	}
	@Override
	public long getTimestampStart() {
		return gsj.getTimestampStart();
	}
	@Override
	public long getTimestampStop() {
		return gsj.getTimestampStop();
	}
	@Override
	public boolean isExecuted() {
		return gsj.isExecuted();
	}
	@Override
	public boolean isSuccessful() {
		return gsj.isSuccessful();
	}	
}
