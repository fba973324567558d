/*
 * Serializable bean for a web console user with login data, personal details, an enabled flag and
 * a set of authority names. The five-argument constructor fills only the login name, names,
 * language and email. It leaves id and password null, enabled false and the authorities empty.
 */
package de.sollezo.dcemodel;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

/**
 * A user of the web console with the roles granted to him
 */
public class User implements Serializable {

    /**
     * A Long so that it can stay null until a value is assigned.
     */
    private Long id;
    private String loginName;
    /**
     * Stored and returned exactly as set, with no conversion in this class.
     */
    private String password;
    private String firstName;
    private String lastName;
    private String language;
    private String email;
    /**
     * False by default, also after the five-argument constructor.
     */
    private boolean enabled;
    /**
     * Starts as an empty set, so getAuthorities returns null only after setAuthorities(null); the
     * set is handed out itself, so callers can add to it directly.
     */
    private Set<String> authorities = new HashSet<String>();

    public User() {
    }

    public User(String loginName, String firstName, String lastName, String language, String email) {
        this.loginName = loginName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.language = language;
        this.email = email;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Set<String> getAuthorities() {
        return authorities;
    }

    public void setAuthorities(Set<String> authorities) {
        this.authorities = authorities;
    }
}
