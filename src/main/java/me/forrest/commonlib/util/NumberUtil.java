package me.forrest.commonlib.util;

import java.util.regex.Pattern;

/**
 * Number parsing helpers.
 */
public class NumberUtil {

    /** "20,25,30" with "," gives {20, 25, 30}; blanks around numbers are ignored. */
    public static int[] StringToIntArray(String str, String separator) {
        String[] parts = str.trim().split(Pattern.quote(separator));
        int[] result = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Integer.parseInt(parts[i].trim());
        }
        return result;
    }
}
