package de.sollezo.dceconnections;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An Enum to hold the states of a Distinct Crypto Engine Connection
 * After reading the lines sent by the server, a Machine can determine
 * which state change should take place. A Machine changes to a state
 * either by changing it explicitly, or by making certain assumptions
 * about the lines sent by the server (often it is sufficient to look at the first line)
 *
 */
public enum MachineState {
	NEW,
	CONNECTED_BUT_NOT_LOGGED_IN,
	READY,
	DISCONNECTED
	;

	final static Logger logger = LogManager.getLogger(MachineState.class);

	/**
	 * Allowed moves are NEW to CONNECTED_BUT_NOT_LOGGED_IN to READY, and from each of these to
	 * DISCONNECTED. DISCONNECTED has no successors. A new array is built on each call.
	 */
	private MachineState[] getSuccessors() {
		switch (this) {
			case NEW: return new MachineState[] {
				CONNECTED_BUT_NOT_LOGGED_IN,
				DISCONNECTED
			};
			case CONNECTED_BUT_NOT_LOGGED_IN: return new MachineState[] {
				READY,
				DISCONNECTED
			};
			case READY: return new MachineState[] {
				DISCONNECTED
			};
			case DISCONNECTED: return new MachineState[] {};
			default:
				logger.error("No case for State: " + this);
				return new MachineState[] {};
		}
	}

	/**
	 * Staying in the same state is always allowed, even for DISCONNECTED.
	 */
	public boolean isPossibleSuccessor (MachineState next) {
		if (next == this)
			return true;
		Set<MachineState> succesors = new HashSet<MachineState>(Arrays.asList(this.getSuccessors()));
		return succesors.contains(next);
	}

	private final boolean in(MachineState[] states) {
		return Arrays.asList(states).contains(this);
	}

	@Override
	public String toString (){
		return name();
	}
}
