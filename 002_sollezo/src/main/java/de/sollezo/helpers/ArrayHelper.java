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
        for (String input1 : input) {
            if (null != input1
                    && !input1.trim().isEmpty()
                    && !res.contains(input1.trim())) {
                res.add(input1.trim());
            }
        }
        return res.toArray(new String[res.size()]);

    }
}
