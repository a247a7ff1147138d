/*
 * Small string helpers: pairing an array into a map, joining with a delimiter, trimming spaces,
 * building an HTML link, and case-insensitive or Chinese-locale comparison.
 */
package com.dortaza.weism.util;

import java.text.Collator;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StringUtils {

    /**
     * Entries are read as alternating key and value. A later duplicate key overwrites the earlier
     * one, and an odd-length array throws on its last key.
     */
    public static Map<String, String> toMap(String[] infos) {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < infos.length; i += 2) {
            map.put(infos[i], infos[i + 1]);
        }
        return map;
    }
    /**
     * start is clamped to 0 and end to info.length; e.g. join(",", {"a","b","c"}, 1, 9) gives
     * "b,c", and start >= end gives "".
     */
    public static String join(String delimiter, String[] info, int start, int end) {
        StringBuffer sb = new StringBuffer();
        start = start < 0 ? 0 : start;
        end = end > info.length ? info.length : end;
        for (int i = start; i < end; ++i) {
            sb.append(info[i]);
            if (i != end - 1) {
                sb.append(delimiter);
            }
        }

        return new String(sb);
    }

    public static String join(String delimiter, String[] info) {
        return join(delimiter, info, 0);
    }

    public static String join(String delimiter, String[] info, int start) {
        return join(delimiter, info, start, info.length);
    }

    /**
     * A counter checked against size() keeps a delimiter from following the last element.
     */
    public static String join(String delimiter, Collection<String> info) {
        StringBuffer sb = new StringBuffer();
        int i = 0;
        for (String name : info) {
            sb.append(name);
            if (i != info.size() - 1) {
                sb.append(delimiter);
            }
            ++i;
        }

        return new String(sb);
    }

    public static String strip(String str) {
        // Only spaces and no-break spaces (U+00A0) are removed from each end; tabs and newlines
        // stay.
        return str.replaceAll("^[ \\xA0]*", "").replaceAll("[ \\xA0]*$", "");
    }

    public static String makeHref(String title, String location) {
        return String.format("<a href='%s'>%s</a>", location, title);
    }

    public static int compareInEnglish(String v1, String v2) {
        return v1.compareToIgnoreCase(v2);
    }

    public static int compareInChinese(String v1, String v2) {
        // A fresh Collator is fetched on every call.
        Collator instance = Collator.getInstance(Locale.CHINESE);
        return instance.compare(v1, v2);
    }
}
