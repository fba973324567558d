package de.sollezo.dcemodel;

/**
 * Classifies a certificate; reordering constants changes each one's ordinal.
 */
public enum CertificateType {

    /**
     * Unknown certificate type
     *
     */
    UNKOWN,
    /**
     * Certificate from CA as simple signature certificate
     *
     */
    ADVANCED,
    /**
     * Certificate from CA as qualified signature certificate.
     *
     */
    QUALIFIED
}
