package app.camera.util.state;

/**
 * How a transfer that its caller runs itself ended (FileDownloader.finish).
 */
public enum DownloadState {
    DOWNLOADED,
    DOWNLOAD_STOP,
    DOWNLOAD_READ_WRITE_ERROR
}
