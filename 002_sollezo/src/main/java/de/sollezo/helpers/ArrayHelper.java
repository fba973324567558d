/*
 * Cleans a string array into its trimmed, non-blank entries in first-seen order; a null array
 * gives an empty array.
 */
package de.sollezo.helpers;

import java.util.ArrayList;

public class ArrayHelper {

    private ArrayHelper() {
    }

    public static final String[] cleanUpStringArray(String[] input) {
        if (null == input) {
            return new String[0];
        }

        ArrayList<String> res = new ArrayList<String>();
        for (String entry : input) {
            // Duplicates are compared after trimming and case-sensitively, so ' a' and 'a' merge
            // while 'A' stays separate.
            if (null != entry
                    && !entry.trim().isEmpty()
                    && !res.contains(entry.trim())) {
                res.add(entry.trim());
            }
        }
        return res.toArray(new String[res.size()]);

    }
}
