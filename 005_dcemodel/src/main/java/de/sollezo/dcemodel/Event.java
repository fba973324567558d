/*
 * Holds one event reported by an engine: record id, event number, numeric severity and module
 * codes, timestamp, file, message and the owning Engine. getSeverityDescription and
 * getModuleDescription turn the numeric codes into display labels and return "unknown" for any
 * code outside their tables. The timestamp is stored as a Calendar and can be set or read either
 * as a Calendar or as a Date.
 */
package de.sollezo.dcemodel;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class Event implements Serializable {

    private Long id;
    private int eventId;
    /**
     * Codes 0 to 4 have labels in getSeverityDescription, and any other value reads as unknown.
     */
    private int severity;
    /**
     * Codes 1 to 19 have labels in getModuleDescription, and 0 or any other value reads as
     * unknown.
     */
    private int module;
    private Calendar timestamp;
    private String file;
    private String message;
    private Engine engine;

    /**
     * Gets description
     *
     * @return
     */
    @Override
    public String toString() {
        // The engine prints through Engine.toString as user@host:port, and the Calendar prints its
        // own field dump rather than a formatted date.
        return "Event :\"" + message + "\" on engine: " + engine + " (" + timestamp + ")";
    }

    /**
     * Gets severity description
     *
     * @return
     */
    public String getSeverityDescription() {
        String result;
        switch (severity) {
            case 0:
                result = "Success";
                break;
            case 1:
                result = "Information";
                break;
            case 2:
                result = "Warning";
                break;
            case 3:
                result = "Failure";
                break;
            case 4:
                result = "Fatal";
                break;
            default:
                result = "unknown";
                break;
        }
        return result;
    }

    /**
     * Gets module description
     *
     * @return
     */
    public String getModuleDescription() {
        String result;
        switch (module) {
            case 1:
                result = "Signature";
                break;
            case 2:
                result = "Signaturesession";
                break;
            case 3:
                result = "Verification";
                break;
            case 4:
                result = "Configuration";
                break;
            case 5:
                result = "Preprocessing";
                break;
            case 6:
                result = "Postprocessing";
                break;
            case 7:
                result = "Image Conversion";
                break;
            case 8:
                result = "Core Application";
                break;
            case 9:
                result = "Copy-Protection";
                break;
            case 10:
                result = "Soap-Engine";
                break;
            case 11:
                result = "Kofax-Engine";
                break;
            case 12:
                result = "Smtp-Engine";
                break;
            case 13:
                result = "Message-Queue";
                break;
            case 14:
                result = "Remote-Console";
                break;
            case 15:
                result = "Timestamp";
                break;
            case 16:
                result = "Timestamp-Session";
                break;
            case 17:
                result = "Kodak-Engine";
                break;
            case 18:
                result = "Verification-Session";
                break;
            case 19:
                result = "Filestore-Engine";
                break;
            default:
                result = "unknown";
                break;
        }
        return result;
    }

    public Engine getEngine() {
        return engine;
    }

    public void setEngine(Engine engine) {
        this.engine = engine;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getModule() {
        return module;
    }

    public void setModule(int module) {
        this.module = module;
    }

    public int getSeverity() {
        return severity;
    }

    public void setSeverity(int severity) {
        this.severity = severity;
    }

    public Date getTimestamp() {
        // The timestamp must be set first, because with a null Calendar this throws
        // NullPointerException.
        return timestamp.getTime();
    }

    /**
     * Returns the stored Calendar itself, so any change the caller makes to it also changes this
     * event's timestamp.
     */
    public Calendar getTimestampCal() {
        return timestamp;
    }

    /**
     * Gets message (limit length to 100 characters)
     *
     * @return
     */
    public String getShorterMessage() {
        // A message of up to 100 characters is returned whole. A longer one keeps its first 96
        // characters plus "...", so a 150-character message comes back as 99 characters.
        final int max = 100;
        if (message == null) {
            return null;
        } else if (message.length() <= max) {
            return message;
        } else {
            return message.substring(0, max - 4) + "...";
        }
    }

    public void setTimestamp(Calendar timestamp) {
        this.timestamp = timestamp;
    }

    public void setTimestamp(Date timestamp) {
        // The Date is wrapped in a GregorianCalendar with the default time zone and locale, and
        // the instant stays the same.
        Calendar cal = new GregorianCalendar();
        cal.setTime(timestamp);
        this.timestamp = cal;
    }
}
