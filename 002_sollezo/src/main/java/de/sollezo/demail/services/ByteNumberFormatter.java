/*
 * Formats a byte count as short text in binary units of 1024. It chooses bytes, kB, MB or GB by
 * the range the value falls into and writes the decimal point as a comma.
 */
package de.sollezo.demail.services;

public class ByteNumberFormatter {

    final static double KILO_BYTE = 1024d;
    final static double MEGA_BYTE = 1024d * KILO_BYTE;
    final static double GIGA_BYTE = 1024d * MEGA_BYTE;

    final static String UNIT_BYTES = "B";
    final static String UNIT_KB = "kB";
    final static String UNIT_MB = "MB";
    final static String UNIT_GB = "GB";


    public static boolean isAtLeastAKiloByte(final double bytes) {
        return bytes >= KILO_BYTE;
    }

    public static boolean isAtLeastAMegaByte(final double bytes) {
        return bytes >= MEGA_BYTE;
    }

    public static boolean isAtLeastAGigaByte(final double bytes) {
        return bytes >= GIGA_BYTE;
    }

    /**
     * The range checks are half-open and disjoint: kB covers [1024, 1048576), MB the next factor
     * of 1024, and GB everything from there up.
     */
    public static boolean isKiloBytes(final double bytes) {
        return isAtLeastAKiloByte(bytes) && !isAtLeastAMegaByte(bytes);
    }

    public static boolean isMegaBytes(final double bytes) {
        return isAtLeastAMegaByte(bytes) && !isAtLeastAGigaByte(bytes);
    }

    public static boolean isGigaBytes(final double bytes) {
        return isAtLeastAGigaByte(bytes);
    }

    public static double asKiloBytes(final double bytes) {
        return bytes / KILO_BYTE;
    }

    public static double asMegaBytes(final double bytes) {
        return bytes / MEGA_BYTE;
    }

    public static double asGigaBytes(final double bytes) {
        return bytes / GIGA_BYTE;
    }

    public static String bytesToString(final double bytes) {
        // Below 1024, and for negative input, the value is rounded to whole bytes: 1023.6 gives
        // "1024 B".
        String ret = String.format("%d %s", Math.round(bytes), UNIT_BYTES);
        if (isGigaBytes(bytes)) {
            ret = String.format("%.1f %s", asGigaBytes(bytes), UNIT_GB);
        }
        // The ranges are disjoint, so this else-if chain never overwrites the GB text set above.
        if (isMegaBytes(bytes)) {
            ret = String.format("%.1f %s", asMegaBytes(bytes), UNIT_MB);
        } else if (isKiloBytes(bytes)) {
            ret = String.format("%.1f %s", asKiloBytes(bytes), UNIT_KB);
        }
        // String.format follows the default locale, so 1536 bytes may format as "1.5 kB" or "1,5
        // kB". Either way the result is "1,5 kB".
        ret = ret.replace('.', ',');
        return ret;
    }

}
