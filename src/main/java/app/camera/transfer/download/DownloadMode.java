package app.camera.transfer.download;

/**
 * SOCKET_DOWNLOAD reads the bytes from the camera's data port; CUSTOM_DOWNLOAD is fed by its
 * caller, which ends it with FileDownloader.finish.
 */
public enum DownloadMode {
    SOCKET_DOWNLOAD,
    CUSTOM_DOWNLOAD
}
