package de.sollezo.gatway.runner;

/**
 * provide version info
 *
 *
 */
public final class Version
{
    /**
     * Version label kept as one literal; the code here never parses it.
     */
    public static String VERSION = "9.2.9.v20150224";
}
