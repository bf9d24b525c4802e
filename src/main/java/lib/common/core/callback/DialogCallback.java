package lib.common.core.callback;

import fnlib.core.cloud.ota.model.FirmwareInfo;
import fnlib.core.cloud.ota.model.SoftwareInfo;

/**
 * Progress of an update check. The updater calls these from its own thread: onStart, then the
 * newest software and firmware it was told about, then onFinish; onError when the update server
 * can't be reached or read, onCancel when the check is stopped.
 */
public interface DialogCallback {
    void onStart();

    void onProgress(long progress);

    /**
     * @param isNewer true when the offered app version is newer than the installed one
     */
    void onNewSwInfo(boolean isNewer, SoftwareInfo info);

    /**
     * @param isNewer true when the offered firmware is newer than the one given to the updater
     */
    void onNewFwInfo(boolean isNewer, FirmwareInfo info);

    void onFinish();

    void onError();

    void onCancel();
}
