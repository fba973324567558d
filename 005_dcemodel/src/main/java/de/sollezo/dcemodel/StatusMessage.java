/*
 * Serializable bean holding the engine's reply to the status command. All six fields, the counts
 * and the active-since value included, are kept as strings exactly as set, so nothing is parsed
 * here and a caller has to convert them itself before doing any arithmetic or comparing them as
 * numbers.
 */
package de.sollezo.dcemodel;

import java.io.Serializable;

/**
 * The status an engine reports on the status command
 */
public class StatusMessage implements Serializable {

    private String code;
    private String description;
    private String activeSince;
    private String totalCount;
    private String successfulCount;
    private String failedCount;

    public StatusMessage() {
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getActiveSince() {
        return activeSince;
    }

    public void setActiveSince(String activeSince) {
        this.activeSince = activeSince;
    }

    public String getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(String totalCount) {
        this.totalCount = totalCount;
    }

    public String getSuccessfulCount() {
        return successfulCount;
    }

    public void setSuccessfulCount(String successfulCount) {
        this.successfulCount = successfulCount;
    }

    public String getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(String failedCount) {
        this.failedCount = failedCount;
    }
}
