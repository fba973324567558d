/*
 * Serializable bean describing a certificate that an engine offers for signing, filled field by
 * field through its setters. There is no check or conversion: every value is stored and returned
 * as given.
 */
package de.sollezo.dcemodel;

import java.io.Serializable;
import java.util.Date;

/**
 * A certificate an engine offers for signing
 */
public class Certificate implements Serializable {

    private String serial;
    private String fingerprint;
    private String subject;
    private String email;
    private String organization;
    private String issuer;
    /**
     * A plain int, 0 until it is set.
     */
    private int keyusage;
    /**
     * The Date objects are stored and returned by reference, so changing a returned Date changes
     * this certificate too.
     */
    private Date notbefore;
    private Date notafter;
    /**
     * Null until it is set, because the no-argument constructor leaves every object field null.
     */
    private CertificateType qualified;

    public Certificate() {
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getFingerprint() {
        return fingerprint;
    }

    public void setFingerprint(String fingerprint) {
        this.fingerprint = fingerprint;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getOrganization() {
        return organization;
    }

    public void setOrganization(String organization) {
        this.organization = organization;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public int getKeyusage() {
        return keyusage;
    }

    public void setKeyusage(int keyusage) {
        this.keyusage = keyusage;
    }

    public Date getNotbefore() {
        return notbefore;
    }

    public void setNotbefore(Date notbefore) {
        this.notbefore = notbefore;
    }

    public Date getNotafter() {
        return notafter;
    }

    public void setNotafter(Date notafter) {
        this.notafter = notafter;
    }

    public CertificateType getQualified() {
        return qualified;
    }

    public void setQualified(CertificateType qualified) {
        this.qualified = qualified;
    }
}
