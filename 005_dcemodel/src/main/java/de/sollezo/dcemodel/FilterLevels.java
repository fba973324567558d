package de.sollezo.dcemodel;

import java.util.ArrayList;
import java.util.List;

/**
 * This enum is used for filtering the incoming events
 */
public enum FilterLevels {
    NONE,
    INFORMATION,
    WARNING,
    FAILURE,
    FATAL;

    /**
     * Returns an array with the severity values covered by the given filter
     * level
     *
     * @param value the filter level
     * @return the severity values as int array
     */
    public static int[] getArray(FilterLevels value) {
        // Example: WARNING gives {1, 0}, FATAL gives {3, 2, 1, 0}, NONE gives an empty array.
        List<Integer> result = new ArrayList<>();
        // cases fall through on purpose, each level also includes the lower ones
        switch (value) {
            case FATAL:
                result.add(3);
            case FAILURE:
                result.add(2);
            case WARNING:
                result.add(1);
            case INFORMATION:
                result.add(0);
                break;
            case NONE:
            default:
                result.clear();
                break;
        }
        return result.stream().mapToInt(Integer::intValue).toArray();
    }
}
