package app.camera.transfer.download;

import app.camera.transfer.DownloadItem;
import app.camera.transfer.DownloadTask;

/**
 * The camera's part of a download, asked by FileDownloader at each step. Each step settles its task
 * (complete or fail); the defaults let the step pass.
 */
public abstract class DownloadCallback {

    /**
     * Before the transfer: asks the camera to send and sets the item's fileSize. Returns false when
     * there is nothing to prepare.
     */
    public boolean onPrepare(DownloadItem item, DownloadTask task) {
        return false;
    }

    /**
     * After a transfer broke off at offset: lets the camera know and records how much it sent.
     */
    public void onResume(DownloadItem item, long offset, DownloadTask task) {
        task.complete();
    }

    /**
     * After the bytes arrived: checks them.
     */
    public void onVerify(DownloadItem item, DownloadTask task) {
        task.complete();
    }

    /**
     * A stop was asked for while the item runs; failing the task refuses it.
     */
    public void onStopRequested(DownloadItem item, DownloadTask task) {
        task.complete();
    }
}
