package com.zenlavik.fnmulticam.util;

/**
 * A dotted version number such as "1.9.3", compared part by part as numbers ("1.10" is newer
 * than "1.9"; missing parts count as 0). A part that is not a number throws
 * NumberFormatException.
 */
public class Version implements Comparable<Version> {
    private final int[] parts;

    public Version(String version) {
        String[] items = version.trim().split("\\.");
        parts = new int[items.length];
        for (int i = 0; i < items.length; i++)
            parts[i] = Integer.parseInt(items[i]);
    }

    @Override
    public int compareTo(Version other) {
        for (int i = 0; i < Math.max(parts.length, other.parts.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.parts.length ? other.parts[i] : 0;
            if (a != b)
                return a < b ? -1 : 1;
        }
        return 0;
    }
}
