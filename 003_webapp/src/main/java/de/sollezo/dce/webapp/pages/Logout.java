package de.sollezo.dce.webapp.pages;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides access to handle logout action
 *
 */
public final class Logout extends Master {

	private static final Logger logger = LogManager.getLogger(Logout.class);
	
	public Logout() {
		super();
		doLogout();
	}

	/**
	 * Session is invalidated, user will be logged out
	 */
	public void doLogout() {
		// invalidate() takes effect at the end of the request, so the session can still be read by
		// the lines below.
		session.signOut();
		session.invalidate();
		session.clear();
		logger.info("user '" + session.getUsername() + "' logged out");
		setResponsePage(HomePage.class);
	}

}
