package de.sollezo.gatway.runner;

/**
 * Simple class to store webapp version
 *
 */
public final class Version {

    /**
     * The webapp version, kept as a literal string.
     */
    public static String VERSION = "10.0.6";
}
