/*
 * Pairs a success flag with an optional reason text; both stay mutable through setters, and the
 * reason remains null unless supplied.
 */
package de.sollezo.helpers;

public class ReasonedBoolean {
	boolean success;
	String reason=null;
	public String getReason() {
		return reason;
	}
	public void setReason(String reason) {
		this.reason=reason;
	}
	public ReasonedBoolean(boolean success,String reason) {
		this.success=success;
		this.reason=reason;
	}
	public ReasonedBoolean(boolean success) {
		this.success=success;
		this.reason=null;
	}
	/**
	 * A no-argument instance starts as a failure with no reason.
	 */
	public ReasonedBoolean() {
		this.success=false;
		this.reason=null;
	}
	public boolean isSuccess() {
		return success;
	}
	public void setSuccess(boolean success) {
		this.success = success;
	}
}
