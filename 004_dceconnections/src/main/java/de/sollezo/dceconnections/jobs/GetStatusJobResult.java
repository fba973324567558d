/*
 * Holds one engine status snapshot as filled by GetStatusJob: version text, status message, app
 * mode, event count with first and last event numbers, the selected certificate, the first event's
 * timestamp and an age. Every field is a plain value behind a getter and setter with no checks, so
 * unset fields keep Java defaults, null or zero. toString renders a multi-line readable dump.
 */
package de.sollezo.dceconnections.jobs;

import de.sollezo.dcemodel.Certificate;
import de.sollezo.dcemodel.StatusMessage;

import java.io.Serializable;
import java.util.Date;

public class GetStatusJobResult implements Serializable {
	private String version;
	private StatusMessage statusMessage;
	private String appmode;
	private int eventcount;
	private int firstEvent;
	private int lastEvent;
	private Certificate selectedCert;
	private Date firstEventTimestamp;
	/**
	 * getRelativeAge compares this with the cache limit in seconds times 1000, so it is read as
	 * milliseconds.
	 */
	private long age;

	public int getEventcount() {
		return eventcount;
	}

	public void setEventcount(int eventcount) {
		this.eventcount = eventcount;
	}

	public int getFirstEvent() {
		return firstEvent;
	}

	public void setFirstEvent(int firstEvent) {
		this.firstEvent = firstEvent;
	}

	public int getLastEvent() {
		return lastEvent;
	}

	public void setLastEvent(int lastEvent) {
		this.lastEvent = lastEvent;
	}

	public long getAge() {
		return age;
	}

	public void setAge(long age) {
		this.age = age;
	}

	public String getAppmode() {
		return appmode;
	}

	public void setAppmode(String appmode) {
		this.appmode = appmode;
	}

	public StatusMessage getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(StatusMessage statusMessage) {
		this.statusMessage = statusMessage;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("### Engine Status ###\n");
		sb.append("age:" + age + "\n");
		sb.append("version: " + version + "\n");
		sb.append("appmode: " + appmode + "\n");
		sb.append("eventcount: " + eventcount + "\n");
		sb.append("first event: " + firstEvent + "\n");
		sb.append("last event: " + lastEvent + "\n");
		// firstEventTimestamp is not part of this dump; a null status message or certificate
		// prints as "null".
		sb.append("### Statusmessage: ###\n" + statusMessage + "\n");
		sb.append("### Selected Cert: ###\n" + selectedCert + "\n");

		return sb.toString();
	}

	public Certificate getSelectedCert() {
		return selectedCert;
	}

	public void setSelectedCert(Certificate selectedCert) {
		this.selectedCert = selectedCert;
	}

	public Date getFirstEventTimestamp() {
		return firstEventTimestamp;
	}

	public void setFirstEventTimestamp(Date firstEventTimestamp) {
		this.firstEventTimestamp = firstEventTimestamp;
	}
}
