/*
 * Loads users by login name from UserDAO for Spring Security, with special handling for a
 * configured admin login. When the requested name equals adminLoginName, an existing admin is
 * granted all Authorities, enabled and saved; if none exists, one is created with the configured
 * password and saved. The admin password setter stores a hash, so the admin password is held only
 * in hashed form. For every user, a stored password whose length differs from a hash's length is
 * hashed on the returned object. userDAO must be set through its setter before loadUserByUsername
 * is called.
 */
package de.sollezo.dce.webapp;

import de.sollezo.dcemodel.Authorities;
import de.sollezo.dcemodel.User;
import de.sollezo.dcemodel.dao.UserDAO;

import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

public class CustomUserDetailsService implements UserDetailsService {

    private static final Logger logger = LogManager.getLogger(CustomUserDetailsService.class);
    
    private UserDAO userDAO;

    private String adminLoginName;
    private String adminPassword;
    private static final PasswordHasher hasher = new PasswordHasher();
    /**
     * Hash of a fixed word, used only for its length as the reference size of a valid hash. hasher
     * is declared above it so that it is initialised first; otherwise this static initialiser
     * would fail.
     */
    static final String TEST_HASH = hasher.getPasswordHash("test");

    public String getAdminLoginName() {
        return adminLoginName;
    }

    public void setAdminLoginName(String adminLoginName) {
        this.adminLoginName = adminLoginName;
    }

    public String getAdminPassword() {
        return adminPassword;
    }

    public void setAdminPassword(String adminPassword) {
        // Stores the hash, so getAdminPassword returns the hashed form and a newly created admin
        // receives it unchanged.
        this.adminPassword = hasher.getPasswordHash(adminPassword);
    }

    public UserDAO getUserDAO() {
        return userDAO;
    }

    public void setUserDAO(UserDAO userDAO) {
        this.userDAO = userDAO;
    }

    @Override
    public UserDetails loadUserByUsername(String loginName) throws UsernameNotFoundException, DataAccessException {

        logger.debug("loadUserByUsername(" + loginName + ")");

        if (loginName.equals(adminLoginName)) {
            User adminUser = userDAO.getUserByLoginName(adminLoginName);
            if (adminUser != null) {
                // Repeated on every admin login and then saved, so the admin regains all
                // authorities and the enabled flag even if they were removed.
                adminUser.getAuthorities().addAll(Arrays.asList(Authorities.all));
                adminUser.setEnabled(true);
                userDAO.saveOrUpdateUser(adminUser);

                logger.info("found existing admin user");
                String pw = adminUser.getPassword();
                // A stored value whose length differs from the hash length is treated as plain
                // text and hashed on the returned object; this step comes after the save above.
                if (pw.length() != TEST_HASH.length()) {
                    logger.warn("user '" + adminUser.getLoginName() + "' has a password with an invalid size - rehashing it... Please change this user's password asap.");
                    adminUser.setPassword(hasher.getPasswordHash(adminUser.getPassword()));
                }
                return new SollezoUserDetails(adminUser);
            } else {

                User ad = new User();
                ad.setLoginName(adminLoginName);
                logger.info("admin-pw set");
                // adminPassword is already hashed by its setter, so it is stored as is.
                ad.setPassword(adminPassword);
                ad.getAuthorities().addAll(Arrays.asList(Authorities.all));

                logger.info("created new admin user");
                userDAO.saveOrUpdateUser(ad);

                return new SollezoUserDetails(ad);
            }

        }

        User u = userDAO.getUserByLoginName(loginName);
        if (u == null) {
            throw new UsernameNotFoundException("Username not found:" + loginName);
        }
        String pw = u.getPassword();
        // Same length check as for the admin: the hashed value is set on the object handed to
        // Spring Security, and this method calls no save.
        if (pw.length() != TEST_HASH.length()) {
            logger.warn("user '" + u.getLoginName() + "' has a password with an invalid size - rehashing it... Please change this user's password asap.");
            u.setPassword(hasher.getPasswordHash(u.getPassword()));
        }
        return new SollezoUserDetails(u);
    }
}
