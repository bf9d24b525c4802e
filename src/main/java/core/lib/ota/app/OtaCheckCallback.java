package core.lib.ota.app;

/**
 * Result of {@link VersionChecker#check}: whether the installed version could be read, and what it is.
 */
public interface OtaCheckCallback {
    void onChecked(boolean result, VersionChecker.OtaInfo info);
}
