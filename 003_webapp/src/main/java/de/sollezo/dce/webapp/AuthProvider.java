/*
 * Authenticates username/password logins against users loaded through UserDAO, and creates a
 * default administrator when no users exist. Spring's AbstractUserDetailsAuthenticationProvider
 * drives authenticate, which calls retrieveUser and then additionalAuthenticationChecks. Here
 * retrieveUser does both the lookup and the password comparison: it hashes the submitted
 * credentials with PasswordHasher and compares the result to the stored value.
 * doAfterPropertiesSet runs inside the base class's afterPropertiesSet, so userDAO must already be
 * injected at that point.
 */
package de.sollezo.dce.webapp;

import de.sollezo.dcemodel.User;
import de.sollezo.dcemodel.dao.UserDAO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

public class AuthProvider extends AbstractUserDetailsAuthenticationProvider{

    static final Logger log = LogManager.getLogger(AuthProvider.class);
    
    @Autowired
    UserDAO userDAO;
    
    PasswordHasher passwordHasher = new PasswordHasher();
    
    @Override
    protected void additionalAuthenticationChecks(UserDetails ud, UsernamePasswordAuthenticationToken upat) throws AuthenticationException {
        log.debug("additionalAuthenticationChecks(UserDetails ud, UsernamePasswordAuthenticationToken upat)");
    }
    
    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        return super.authenticate(authentication);
    }

    @Override
    protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authdata) throws AuthenticationException {
        User u = userDAO.getUserByLoginName(username);
        // An unknown login and a wrong password both raise BadCredentialsException; only the
        // message differs.
        if (null == u)
            throw new BadCredentialsException("user not found");
        
        // String.valueOf turns null credentials into the text "null", which is then hashed like
        // any other password.
        String pw = String.valueOf(authdata.getCredentials());
        pw = passwordHasher.getPasswordHash(pw);
        // Stored passwords must be hashes made by the same PasswordHasher; a stored plain-text
        // value would never equal the hashed input.
        if (u.getPassword().equals(pw)) {
            return new SollezoUserDetails(u);
        }
        throw new BadCredentialsException("wrong password");
    }

    public UserDetailsService getUserDetailsService() {
        return null;
    }

    @Override
    protected void doAfterPropertiesSet() throws Exception {
        // Runs only when there are no users at all, so the default account is created once and
        // later restarts leave existing users untouched.
        if (userDAO.getAllUsers().isEmpty()) {
            log.warn("no users found in database - inserting default user");
            User u = new User("admin","admin","admin","de","admin@example.com");

            // Stored hashed so that retrieveUser's hash comparison accepts the password "admin".
            u.setPassword(passwordHasher.getPasswordHash("admin"));

            u.getAuthorities().add("ROLE_USER");
            u.getAuthorities().add("ROLE_CONTROLLER");
            u.getAuthorities().add("ROLE_INSTANCEMANAGER");
            u.getAuthorities().add("ROLE_ADMIN");
            userDAO.saveOrUpdateUser(u);
        }
    }
    
}
