package lib.fncam.client;

/**
 * Outcome of a file or thumbnail transfer, reported with every progress call: DOWNLOADING while
 * bytes arrive, then one final state.
 */
public enum DownloadError {
    DOWNLOADED,
    DOWNLOADING,
    DOWNLOAD_FAIL,
    DOWNLOAD_SOURCE_NOT_FOUND,
    DOWNLOAD_CANNOT_STOP,
    DOWNLOAD_FILE_CREATE_FAIL,
    DOWNLOAD_NOT_SUPPORT,
    UPLOAD_FAIL
}
