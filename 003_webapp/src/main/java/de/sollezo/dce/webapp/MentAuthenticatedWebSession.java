/*
 * Wicket session that signs users in through the injected Spring authentication manager and keeps
 * the user name and the granted roles between requests. Wicket calls authenticate during sign-in,
 * and getRoles feeds the role checks of the authorization strategy.
 */
package de.sollezo.dce.webapp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.wicket.authroles.authentication.AuthenticatedWebSession;
import org.apache.wicket.authroles.authorization.strategies.role.Roles;
import org.apache.wicket.injection.Injector;
import org.apache.wicket.request.Request;
import org.apache.wicket.spring.injection.annot.SpringBean;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;

/**
 * The web session: signs in through the Spring bean "authenticationManager"
 * and keeps the user name and the granted roles.
 */
public class MentAuthenticatedWebSession extends AuthenticatedWebSession {

	private static final Logger log = LogManager.getLogger(MentAuthenticatedWebSession.class);

	/**
	 * Filled by the injector call in the constructor, not by Spring directly.
	 */
	@SpringBean(name = "authenticationManager")
	private AuthenticationManager authenticationManager;

	private String username;
	private final Roles roles = new Roles();

	public MentAuthenticatedWebSession(Request request) {
		super(request);
		// Needed because the session is no component: without it the field above would stay null
		// and authenticate would throw.
		Injector.get().inject(this);
	}

	@Override
	protected boolean authenticate(String username, String password) {
		// Cleared first so that a failed attempt never keeps the roles of an earlier sign-in.
		roles.clear();
		try {
			Authentication auth = authenticationManager.authenticate(new UsernamePasswordAuthenticationToken(username, password));
			for (GrantedAuthority authority : auth.getAuthorities()) {
				// Each granted authority string becomes one Wicket role name.
				roles.add(authority.getAuthority());
			}
			this.username = username;
			return auth.isAuthenticated();
		} catch (AuthenticationException ex) {
			// Only AuthenticationException is turned into a false result; any other exception from
			// the manager leaves this method.
			log.warn("authentication failed for user '" + username + "': " + ex.getMessage());
			return false;
		}
	}

	@Override
	public Roles getRoles() {
		// A fresh empty Roles when not signed in, so roles still held from a sign-in grant
		// nothing.
		return isSignedIn() ? roles : new Roles();
	}

	public String getUsername() {
		return username;
	}
}
