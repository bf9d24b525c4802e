/*
 * Checks that FileDownloader retries a download whose bytes are moved by the callback. The
 * listener puts each final state into a queue. The callback fails its first attempt and succeeds
 * on its second. The first end state reported must be DOWNLOADED, after exactly two attempts.
 */
package app.camera.transfer;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.camera.transfer.download.DownloadCallback;
import app.camera.util.state.DownloadState;
import lib.fncam.client.DownloadError;

public class FileDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // An item whose callback moves the bytes, as the BLE thumbnails do, fails once and is tried
    // again: the retry waits for its own end instead of returning the first failure.
    @Test
    public void aFailedCallbackDownloadIsRetried() throws Exception {
        final LinkedBlockingQueue<DownloadError> results = new LinkedBlockingQueue<>();
        final FileDownloader downloader = new FileDownloader(null, new FileDownloader.Listener() {
            @Override
            public void onDownloadProgress(FileDownloader d, DownloadItem item, long offset, long length, DownloadError error) {
                // DOWNLOADING calls are skipped, so the queue holds only end states; a reported
                // first failure would be polled first and fail the test.
                if (error != DownloadError.DOWNLOADING) results.add(error);
            }
        });
        // An array so the anonymous callback can count its own calls.
        final int[] attempts = {0};
        downloader.download(DownloadItem.MediaType.MEDIA_TYPE_THUMB, null, tmp.newFile("A.THM"), "/A.THM", false, 1, new DownloadCallback() {
            @Override
            public boolean onPrepare(DownloadItem item, DownloadTask task) {
                // The post-increment gives the read/write error on call 0 and success on call 1,
                // leaving attempts at 2.
                final DownloadState end = attempts[0]++ == 0 ? DownloadState.DOWNLOAD_READ_WRITE_ERROR : DownloadState.DOWNLOADED;
                task.complete();
                // The end arrives from another thread 100 ms after onPrepare has returned true, so
                // the downloader has to wait for finish rather than treat the return as the end.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            return;
                        }
                        downloader.finish(end);
                    }
                }).start();
                return true;
            }
        });
        // Waits up to 5 s; a timeout yields null and fails the comparison.
        assertEquals(DownloadError.DOWNLOADED, results.poll(5, TimeUnit.SECONDS));
        assertEquals(2, attempts[0]);
    }
}
