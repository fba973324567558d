/*
 * Hashes passwords with Spring Security's SHA-256 encoder, using one constant salt for every
 * password. It also offers that same salt through SaltSource, so Spring's authentication compares
 * against hashes made the same way.
 */
package de.sollezo.dce.webapp;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.security.authentication.dao.SaltSource;
import org.springframework.security.authentication.encoding.BasePasswordEncoder;
import org.springframework.security.authentication.encoding.ShaPasswordEncoder;
import org.springframework.security.core.userdetails.UserDetails;

public class PasswordHasher implements SaltSource {

	static final Logger log = LogManager.getLogger(PasswordHasher.class);

	private static final String HASH_SALT = "CHANGE_ME_HASH_SALT";

	BasePasswordEncoder basePasswordEncoder = null;

	public PasswordHasher() {
		basePasswordEncoder = new ShaPasswordEncoder(256);
	}

	/**
	 * Equal passwords always give equal hashes, because the salt is the same for every user.
	 */
	public String getPasswordHash(String password) {

		if (null == password)
			log.warn("provided password is null");

		log.debug("getPasswordHash(" + password.length() + " chars )");

		String res = basePasswordEncoder.encodePassword(password, HASH_SALT);

		log.debug("password hashed");

		return res;
	}

	@Override
	public Object getSalt(UserDetails ud) {
		// The UserDetails argument is ignored; each user gets the same salt that getPasswordHash
		// uses.
		return HASH_SALT;
	}
}
