package app.camera.transfer;

import app.camera.util.Waiter;
import lib.fncam.client.DownloadError;

/**
 * One step of a download handed to a callback: it completes the task, or fails it with the error
 * to report.
 */
public class DownloadTask extends Waiter {
    private DownloadError failure;

    public synchronized void fail(DownloadError error) {
        failure = error;
        notifyAll();
    }

    public synchronized boolean isFailed() {
        return failure != null;
    }

    /**
     * The error the task failed with, null when it did not fail.
     */
    public synchronized DownloadError failure() {
        return failure;
    }

    @Override
    protected boolean isSettled() {
        return super.isSettled() || failure != null;
    }
}
