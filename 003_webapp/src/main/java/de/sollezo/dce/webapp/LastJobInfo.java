/*
 * Keeps, per engine id, a summary of the most recent job registered for that engine, so pages can
 * show its description, result text, duration and a display class. registerLastJob writes the
 * entry and replaces any earlier one for the same engine. The static getters read it back and fall
 * back to defaults when nothing was registered.
 */
package de.sollezo.dce.webapp;

import de.sollezo.dceconnections.jobs.AbstractJob;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LastJobInfo {

	/**
	 * A ConcurrentHashMap keyed by engine id, so requests can register and read entries at the
	 * same time.
	 */
	private static final Map<Long, JobInfo> lastJobsInfoMap = new ConcurrentHashMap<>();
	
	private static final Logger log = LogManager.getLogger(LastJobInfo.class);
	
	public static void registerLastJob(AbstractJob job) {
		
		JobInfo jobInfo = new JobInfo();
		jobInfo.jobDuration = job.getDuration();
		jobInfo.jobDescription = job.getName();

		if (job.isSuccessful()) {
			jobInfo.jobResult = "successful";
			log.info("job successfully done in " + job.getDuration() + " ms");
			jobInfo.jobClass = "response-success";

		} else {
			
			String responseMessage = job.getExceptionMessage();
			jobInfo.jobResult = responseMessage;
			log.error("job failed: " + responseMessage);
			jobInfo.jobClass = "response-failure";
		}
		
		// The job's engine must be set. A later job for the same engine replaces the earlier
		// entry.
		lastJobsInfoMap.put(job.getEngine().getId(), jobInfo);		
	}
	
	private static JobInfo getJobInfoInternal(long engineId) {
		// An unknown engine id yields a fresh default record rather than null, so callers get "-",
		// empty strings or -1 without a null check. The default record is not stored in the map.
		return lastJobsInfoMap.getOrDefault(engineId, new JobInfo());
	}
	
	public static String getLastJobDescription(long engineId) {
		return getJobInfoInternal(engineId).jobDescription;
	}
	
	public static String getLastJobResult(long engineId) {
		return getJobInfoInternal(engineId).jobResult;
	}
	
	public static long getLastJobDuration(long engineId) {
		return getJobInfoInternal(engineId).jobDuration;
	}
	
	public static String getLastJobClass(long engineId) {
		return getJobInfoInternal(engineId).jobClass;
	}
	
	/**
	 * The defaults mean that no job has run yet: description "-", empty result and class, and a
	 * duration of -1.
	 */
	private static class JobInfo {
		
		public String jobDescription = "-";
		public String jobResult = "";
		public long jobDuration = -1L;
		public String jobClass = "";
	}
}
