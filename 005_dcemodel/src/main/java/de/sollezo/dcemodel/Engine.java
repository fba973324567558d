package de.sollezo.dcemodel;

import java.io.Serializable;
import java.util.Objects;

/**
 * This class represents an engine
 */
public class Engine implements Serializable {
    /**
     * the engine's id 
     */
    private Long id;
    /**
     * the engine's name
     */
    private String engineName;
    /**
     * the engine's hostname
     */
    private String hostname;
    /**
     * the engine's port
     */
    private String port;
    /**
     * the engine's username
     */
    private String username;
    /**
     * the engine's password
     */
    private String password;
    /**
     * The engine's verification pin
     */
    private String pin;

    /**
     * The connection timeout in seconds.
     */
    private int connectionTimeoutSec = 60;
    /**
     * The seconds the client is waiting till the engine connection is given
     * when establishing the connection.
     */
    private int createSocketTimeoutSec = 3;

    /**
     * The time the client is waiting till the engine becomes ready to
     * process another message.
     */
    private int busyTimeout = 3;

    /**
     * Indicates if the tcp connection should be closed explicitly after each
     * message.
     */
    private boolean alwaysCloseConnection = true;

    /**
     * The maximum age of cached items in seconds.
     */
    private int maxCacheAgeSec = 20;

    /**
     * Indicates if the client supports the advanced engine interface.
     */
    private boolean advancedMode = false;

    /**
     * Constructor
     */
    public Engine() {
    }

    /**
     * Constructor
     *
     * @param aName
     * @param aHost
     * @param aPort
     * @param user
     * @param password
     */
    public Engine(String aName, String aHost, String aPort, String user,
            String password) {
        engineName = aName;
        hostname = aHost;
        port = aPort;
        username = user;
        this.password = password;
    }

    /**
     * Constructor
     *
     * @param aName
     * @param aHost
     * @param aPort
     * @param user
     * @param password
     * @param connectionTimeOutSec
     * @param createSocketTimeoutSec
     * @param busyTimeout
     * @param alwaysClose
     */
    public Engine(String aName, String aHost, String aPort, String user,
            String password, int connectionTimeOutSec,
            int createSocketTimeoutSec, int busyTimeout, boolean alwaysClose) {
        // Sets the five connection fields first; advancedMode stays false, maxCacheAgeSec 20 and
        // pin null.
        this(aName, aHost, aPort, user, password);
        this.connectionTimeoutSec = connectionTimeOutSec;
        this.createSocketTimeoutSec = createSocketTimeoutSec;
        this.busyTimeout = busyTimeout;
        alwaysCloseConnection = alwaysClose;
    }

    /**
     * Gets equal
     *
     * @param obj
     * @return true if objects are equal
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        // Requires the exact class rather than instanceof, so a subclass instance is never equal
        // to a plain Engine.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Engine other = (Engine) obj;
        // Every setting counts, including password, pin and all timeouts, so two engines with the
        // same name but one changed value are unequal.
        return (Objects.equals(this.engineName, other.engineName)
                && Objects.equals(this.hostname, other.getHostname())
                && Objects.equals(this.pin, other.getPin())
                && Objects.equals(this.username, other.getUsername())
                && Objects.equals(this.password, other.getPassword())
                && Objects.equals(this.port, other.getPort())
                && this.advancedMode == other.isAdvancedMode()
                && this.alwaysCloseConnection == other.isAlwaysCloseConnection()
                && this.busyTimeout == other.busyTimeout
                && this.connectionTimeoutSec == other.connectionTimeoutSec
                && this.createSocketTimeoutSec == other.createSocketTimeoutSec
                && this.maxCacheAgeSec == other.maxCacheAgeSec);
    }

    /**
     * Gets hash code
     *
     * @return
     */
    @Override
    public int hashCode() {
        // Uses only engineName; this stays consistent with equals because equal engines always
        // share a name, but engines differing only in other settings share a hash.
        int hash = 3;
        hash = 73 * hash + (this.engineName != null ? this.engineName.hashCode() : 0);
        return hash;
    }

    /**
     * True if supports advanced mode interface.
     *
     * @return
     */
    public boolean isAdvancedMode() {
        return advancedMode;
    }

    /**
     * set advanced mode
     *
     * @param advancedMode
     */
    public void setAdvancedMode(boolean advancedMode) {
        this.advancedMode = advancedMode;
    }

    public String getEngineName() {
        return engineName;
    }

    /**
     * engineName drives hashCode, so changing it while the engine sits in a hash-based collection
     * makes it unfindable there.
     */
    public void setEngineName(String engineName) {
        this.engineName = engineName;
    }

    public int getMaxCacheAgeSec() {
        return maxCacheAgeSec;
    }

    public void setMaxCacheAgeSec(int maxCacheAgeSec) {
        this.maxCacheAgeSec = maxCacheAgeSec;
    }

    /**
     * Gets user name, host and port
     *
     * @return
     */
    @Override
    public String toString() {
        // Leaves out the password; unset parts print as "null", e.g. user "svc", host "h1", port
        // "8080" gives "svc@h1:8080".
        return username + "@" + hostname + ":" + port;
    }

    public boolean isAlwaysCloseConnection() {
        return alwaysCloseConnection;
    }

    public void setAlwaysCloseConnection(boolean alwaysCloseConnection) {
        this.alwaysCloseConnection = alwaysCloseConnection;
    }

    public int getBusyTimeout() {
        return busyTimeout;
    }

    public void setBusyTimeout(int busyTimeout) {
        this.busyTimeout = busyTimeout;
    }

    public int getConnectionTimeoutSec() {
        return connectionTimeoutSec;
    }

    public void setConnectionTimeoutSec(int connectionTimeoutSec) {
        this.connectionTimeoutSec = connectionTimeoutSec;
    }

    public int getCreateSocketTimeoutSec() {
        return createSocketTimeoutSec;
    }

    public void setCreateSocketTimeoutSec(int createSocketTimeoutSec) {
        this.createSocketTimeoutSec = createSocketTimeoutSec;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
