/*
 * Callback contract through which a StatusMessage is passed to an observer.
 */
package de.sollezo.dceconnections;

import de.sollezo.dcemodel.StatusMessage;

/**
 * Generic StatusObserver Interface
 *
 */
public interface IStatusObserver {
	public void UpdateStatus(StatusMessage msg);
}
