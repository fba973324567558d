/*
 * Adapts the application's User to Spring Security's UserDetails. The login name becomes the
 * username, the stored password is handed over as is, and each authority string becomes a
 * SimpleGrantedAuthority. The four status checks always return true, so this class never makes
 * Spring reject an account as expired, locked or disabled.
 */
package de.sollezo.dce.webapp;

import de.sollezo.dcemodel.User;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

public class SollezoUserDetails implements UserDetails {
			
	private static final Logger logger = LogManager.getLogger(SollezoUserDetails.class);
	private final User dceUser;

	public SollezoUserDetails(User u) {
		dceUser = u;
	}
	
	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		// Builds a new set on each call. Duplicate strings collapse to one authority, and an empty
		// set gives no authorities.
		Set<String> auths = dceUser.getAuthorities();
		Set<GrantedAuthority> authorities = new HashSet<>();	
		for (String s : auths)
			authorities.add(new SimpleGrantedAuthority(s));
			
		return authorities;
	}

	@Override
	public String getPassword() {
		return dceUser.getPassword();
	}

	@Override
	public String getUsername() {
		return dceUser.getLoginName();
	}

	@Override
	public boolean isAccountNonExpired() {
		return true;
	}

	@Override
	public boolean isAccountNonLocked() {
		return true;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}
		
}
