package core.lib.ota.app;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Knows the installed app version and compares version names such as "1.2.10" or "V1.3":
 * a leading v is dropped, the parts between dots are compared as numbers (the digits they start
 * with), and missing parts count as 0, so "1.2" equals "1.2.0" and "1.10" is newer than "1.9".
 */
public class VersionChecker {
    private final Context context;

    /**
     * The installed version as the check found it.
     */
    public static class OtaInfo {
        public String version;
    }

    public VersionChecker(Context context) {
        this.context = context;
    }

    /**
     * Reads the installed version and hands it to the callback; result is false when the package
     * can't be read.
     */
    public void check(Context context, OtaCheckCallback callback) {
        OtaInfo info = new OtaInfo();
        info.version = getInstalledVersion(context);
        callback.onChecked(info.version != null, info);
    }

    /**
     * True when version is newer than the installed one.
     */
    public static boolean isUpdateAvailable(Context context, String version) {
        String installed = getInstalledVersion(context);
        return version != null && installed != null && compare(version, installed) > 0;
    }

    static String getInstalledVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Negative, zero or positive as version a is older than, the same as or newer than b.
     */
    public static int compare(String a, String b) {
        String[] partsA = strip(a).split("\\.");
        String[] partsB = strip(b).split("\\.");
        for (int i = 0; i < Math.max(partsA.length, partsB.length); i++) {
            int diff = Long.compare(number(partsA, i), number(partsB, i));
            if (diff != 0)
                return diff;
        }
        return 0;
    }

    private static String strip(String version) {
        version = version.trim();
        return version.startsWith("v") || version.startsWith("V") ? version.substring(1) : version;
    }

    private static long number(String[] parts, int index) {
        if (index >= parts.length)
            return 0;
        String part = parts[index].trim();
        int end = 0;
        while (end < part.length() && end < 18 && Character.isDigit(part.charAt(end)))
            end++;
        return end == 0 ? 0 : Long.parseLong(part.substring(0, end));
    }
}
