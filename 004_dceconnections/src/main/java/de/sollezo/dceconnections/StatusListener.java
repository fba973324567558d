/*
 * Passes the status message of a finished GetEventsJob on to the registered observers.
 * statusUpdate reads the job's fields and hands getStatusMessage to each non-null observer in the
 * order they were added. The observers are held in an ArrayList without any synchronization.
 */
package de.sollezo.dceconnections;

import de.sollezo.dceconnections.jobs.GetEventsJob;
import de.sollezo.dcemodel.StatusMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class StatusListener {
	
	private static final Logger logger = LogManager.getLogger(StatusListener.class);

	private List<IStatusObserver> observers = new ArrayList<IStatusObserver>();

	public StatusListener () {
	}
	
	public void addObserver(IStatusObserver observer) {		
		this.observers.add(observer);		
	}

	public void removeObserver(IStatusObserver observer) {
		// If an observer was added twice, only its first entry is removed.
		this.observers.remove(observer);
	}

	
	void statusUpdate(GetEventsJob getEventsJob) {
		logger.debug("new GetEventsJob received");
		
		long duration = 0;
		
		boolean ok = getEventsJob.isSuccessful();
		@SuppressWarnings("unused") String  failedCommand;
		@SuppressWarnings("unused") List<String> response;
		@SuppressWarnings("unused") String  exceptionMessage;
		
		if(!ok){
			failedCommand = getEventsJob.getFailedCommand();
			response = getEventsJob.getServerResponse(); 
			exceptionMessage = getEventsJob.getExceptionMessage();			
		}
		
		StatusMessage statusMessage = getEventsJob.getStatusMessage();
		
		// addObserver accepts null, so null entries are skipped here.
		for(IStatusObserver iStatusObserver : observers){
			if(null != iStatusObserver){
				iStatusObserver.UpdateStatus(statusMessage);
			}
		}
		duration = getEventsJob.getDuration();
	}


}
