/*
 * Runs a single worker thread that takes queued jobs in order and fetches each into its local
 * file, by socket, by HTTP, or by bytes the caller feeds in. Each attempt gets the local file
 * ready and asks the callback to prepare, then transfers the bytes and optionally verifies them. A
 * failed attempt is repeated up to retry more times. stop() and finish() come from other threads
 * and reach the running job through the shared current field and this object's monitor. For that
 * reason queue and current are touched only under that lock.
 */
package app.camera.transfer;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;

import app.camera.transfer.download.DownloadCallback;
import app.camera.transfer.download.DownloadMode;
import app.camera.util.state.DownloadState;
import lib.fncam.client.DownloadError;

/**
 * Fetches files one at a time, in the order asked, on its own thread. Each item runs prepare →
 * transfer → verify through its DownloadCallback, and the listener hears DOWNLOADING while bytes
 * arrive, then DOWNLOADED or the error.
 */
public class FileDownloader {

    /**
     * Called on the worker thread, and from stop() on the caller's thread for dropped jobs.
     * Arguments are (offset, -1, DOWNLOAD_FAIL) for dropped jobs, (fileSize, fileSize, DOWNLOADED)
     * on success, and the file length and size with the error on failure.
     */
    public interface Listener {
        void onDownloadProgress(FileDownloader downloader, DownloadItem item, long offset, long length, DownloadError error);
    }

    private final Listener listener;
    private final ArrayList<Job> queue = new ArrayList<>();
    /**
     * The job the worker is running. It is null when the worker has exited, which enqueue uses to
     * decide whether to start a new thread.
     */
    private Job current;

    private static class Job {
        DownloadItem item;
        DownloadMode mode;
        boolean verify;
        int retry;
        String host;
        int port;
        URL url;
        boolean allowPartial;
        int timeout;
        DownloadCallback callback;
        /**
         * stopped and link are written by stop() on another thread and read by the worker, hence
         * volatile.
         */
        volatile boolean stopped;
        boolean deleteOnStop;
        boolean report = true;
        /**
         * The socket or HTTP stream in use, so that stop() can close it and break a blocking read.
         */
        volatile Closeable link;
        /**
         * The state set by finish() for a CUSTOM_DOWNLOAD attempt. It is reset at the start of
         * each attempt.
         */
        DownloadState finished;
    }

    public FileDownloader(Context context, Listener listener) {
        this.listener = listener;
    }

    /**
     * Reads the bytes from host:port, a connection opened before the callback asks the camera
     * to send. allowPartial keeps what the local file already holds and continues after it.
     */
    public void download(DownloadItem.MediaType type, Object tag, File file, String path, boolean verify, int retry, String host, int port, boolean allowPartial, int timeout, DownloadCallback callback) {
        Job job = job(type, tag, file, path, verify, retry, callback);
        job.mode = DownloadMode.SOCKET_DOWNLOAD;
        job.host = host;
        job.port = port;
        job.allowPartial = allowPartial;
        job.timeout = timeout;
        enqueue(job);
    }

    /**
     * The callback moves the bytes itself and ends the item with finish().
     */
    public void download(DownloadItem.MediaType type, Object tag, File file, String path, boolean verify, int retry, DownloadCallback callback) {
        Job job = job(type, tag, file, path, verify, retry, callback);
        job.mode = DownloadMode.CUSTOM_DOWNLOAD;
        enqueue(job);
    }

    /**
     * Fetches the URL over HTTP, asking for the rest only when allowPartial and part is on disk.
     */
    public void download(DownloadItem.MediaType type, Object tag, File file, String path, boolean verify, int retry, URL url, int connections, boolean allowPartial, int timeout, DownloadCallback callback) {
        // mode stays null here. run() then takes its HTTP branch, and matches() picks the job only
        // when the mode filter is null.
        Job job = job(type, tag, file, path, verify, retry, callback);
        job.url = url;
        job.allowPartial = allowPartial;
        job.timeout = timeout;
        enqueue(job);
    }

    /**
     * Ends the running CUSTOM_DOWNLOAD item.
     */
    public void finish(DownloadState state) {
        synchronized (this) {
            // Only the running job can be finished. A call with no job running is ignored.
            if (current != null) {
                current.finished = state;
                notifyAll();
            }
        }
    }

    /**
     * Stops the items matching mode, type and path (null matches any): queued ones are dropped,
     * the running one is cut off unless its callback refuses. deleteFile removes what was
     * fetched; report tells the listener DOWNLOAD_FAIL for each.
     */
    public void stop(DownloadMode mode, DownloadItem.MediaType type, String path, boolean deleteFile, boolean report) {
        ArrayList<Job> dropped = new ArrayList<>();
        Job running;
        synchronized (this) {
            // Iterates over a copy so that queue.remove does not break the loop.
            for (Job job : new ArrayList<>(queue)) {
                if (matches(job, mode, type, path)) {
                    queue.remove(job);
                    dropped.add(job);
                }
            }
            running = current != null && matches(current, mode, type, path) ? current : null;
        }
        // Deleting and reporting happen outside the lock, so a listener that calls back into this
        // object does not block on the monitor.
        for (Job job : dropped) {
            if (deleteFile) job.item.file.delete();
            if (report) listener.onDownloadProgress(this, job.item, 0L, -1L, DownloadError.DOWNLOAD_FAIL);
        }
        if (running != null) {
            DownloadTask task = new DownloadTask();
            // The callback must fail the task before returning to refuse the stop. isFailed is
            // read right away with no wait, so a later failure counts as accepted.
            running.callback.onStopRequested(running.item, task);
            if (!task.isFailed()) {
                running.deleteOnStop = deleteFile;
                running.report = report;
                running.stopped = true;
                // Closing the link makes a blocked read throw, so receive returns. notifyAll wakes
                // runCustom's wait, which then sees stopped.
                close(running.link);
                synchronized (this) {
                    notifyAll();
                }
            }
        }
    }

    public synchronized boolean isDownloading(DownloadMode mode, DownloadItem.MediaType type, String path) {
        if (current != null && matches(current, mode, type, path)) {
            return true;
        }
        for (Job job : queue) {
            if (matches(job, mode, type, path)) return true;
        }
        return false;
    }

    private static boolean matches(Job job, DownloadMode mode, DownloadItem.MediaType type, String path) {
        // A null argument matches anything. For example, stop(null, MEDIA_TYPE_THUMB, null, …)
        // matches every thumbnail job whatever its path or mode.
        return (mode == null || job.mode == mode) && (type == null || job.item.mediaType == type)
                && (path == null || path.equals(job.item.remotePath));
    }

    private static Job job(DownloadItem.MediaType type, Object tag, File file, String path, boolean verify, int retry, DownloadCallback callback) {
        Job job = new Job();
        job.item = new DownloadItem(type, tag, file, path);
        job.verify = verify;
        job.retry = retry;
        job.callback = callback;
        return job;
    }

    private synchronized void enqueue(Job job) {
        queue.add(job);
        // A thread is started only when this is the first queued job and none is running. work()
        // clears current under this same lock when it exits, so a worker is never missed and never
        // doubled.
        if (queue.size() == 1 && current == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    work();
                }
            }, "FileDownloader").start();
        }
    }

    private void work() {
        while (true) {
            Job job;
            synchronized (this) {
                if (queue.isEmpty()) {
                    current = null;
                    return;
                }
                // Removed from the queue and made current in one step under the lock.
                // isDownloading and stop therefore always see the job in exactly one of the two
                // places.
                job = current = queue.remove(0);
            }
            DownloadError error;
            int attempt = 0;
            do {
                error = run(job);
            } while (error != null && !job.stopped && attempt++ < job.retry);
            // The file is removed when a stop asked for deletion, or when a failure left it empty.
            // A failed partial file stays for a later allowPartial resume.
            if (job.stopped && job.deleteOnStop || error != null && job.item.file.length() == 0) {
                job.item.file.delete();
            }
            if (error == null) {
                listener.onDownloadProgress(this, job.item, job.item.fileSize, job.item.fileSize, DownloadError.DOWNLOADED);
            } else if (job.report) {
                listener.onDownloadProgress(this, job.item, job.item.file.length(), job.item.fileSize, error);
            }
        }
    }

    /**
     * One attempt; null on success.
     */
    private DownloadError run(Job job) {
        DownloadItem item = job.item;
        if (job.mode != DownloadMode.CUSTOM_DOWNLOAD) {
            // Without allowPartial every attempt starts from an empty file. With it, bytes kept by
            // an earlier attempt are appended to. createNewFile leaves an existing file as it is.
            if (!job.allowPartial) item.file.delete();
            File dir = item.file.getParentFile();
            try {
                if (dir != null) dir.mkdirs();
                item.file.createNewFile();
            } catch (IOException e) {
                return DownloadError.DOWNLOAD_FILE_CREATE_FAIL;
            }
        }
        DownloadError error;
        if (job.mode == DownloadMode.SOCKET_DOWNLOAD) {
            error = runSocket(job);
        } else if (job.mode == DownloadMode.CUSTOM_DOWNLOAD) {
            error = runCustom(job);
        } else {
            error = runHttp(job);
        }
        if (error == null && job.verify) {
            DownloadTask task = new DownloadTask();
            job.callback.onVerify(item, task);
            error = settle(task, job.timeout);
        }
        // A stop during any step turns the outcome into DOWNLOAD_FAIL, even if the transfer
        // succeeded.
        return job.stopped ? DownloadError.DOWNLOAD_FAIL : error;
    }

    private DownloadError runSocket(Job job) {
        DownloadItem item = job.item;
        Socket socket = new Socket();
        job.link = socket;
        try {
            // The timeout serves both for connecting and, through setSoTimeout, for each read. A
            // read that idles longer throws and fails the attempt.
            socket.connect(new InetSocketAddress(job.host, job.port), job.timeout);
            socket.setSoTimeout(job.timeout);
        } catch (IOException | IllegalArgumentException e) {
            close(socket);
            return DownloadError.DOWNLOAD_FAIL;
        }
        try {
            // Set before prepare, so the callback knows how much the local file already holds. The
            // callback can then ask the camera to continue from there.
            item.transferredSize = item.file.length();
            DownloadError error = prepare(job);
            if (error != null) return error;
            if (!receive(job, socket.getInputStream(), item.fileSize)) {
                // On a broken transfer, the callback gets the local length so the camera can be
                // told where data ended. The attempt still fails, and the retry loop runs the next
                // one.
                DownloadTask task = new DownloadTask();
                job.callback.onResume(item, item.file.length(), task);
                task.waitFor(job.timeout);
                return DownloadError.DOWNLOAD_FAIL;
            }
            return null;
        } catch (IOException e) {
            return DownloadError.DOWNLOAD_FAIL;
        } finally {
            close(socket);
        }
    }

    private DownloadError runCustom(Job job) {
        synchronized (this) {
            // Cleared under the lock, so a finish() from an earlier attempt does not end this one.
            job.finished = null;
        }
        DownloadError error = prepare(job);
        if (error != null) return error;
        synchronized (this) {
            // Loops because wait can return for other notifyAll calls, such as stop or a finish
            // for nothing. Only finish() or stopped ends it.
            while (job.finished == null && !job.stopped) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return DownloadError.DOWNLOAD_FAIL;
                }
            }
        }
        // Any finished state other than DOWNLOADED, or a stop, counts as failure.
        return job.finished == DownloadState.DOWNLOADED ? null : DownloadError.DOWNLOAD_FAIL;
    }

    private DownloadError runHttp(Job job) {
        DownloadItem item = job.item;
        DownloadError error = prepare(job);
        if (error != null) return error;
        HttpURLConnection connection = null;
        try {
            long have = item.file.length();
            connection = (HttpURLConnection) job.url.openConnection();
            connection.setConnectTimeout(job.timeout);
            connection.setReadTimeout(job.timeout);
            // Asks only for the missing tail. For example, 1000 bytes on disk sends "bytes=1000-".
            if (have > 0) connection.setRequestProperty("Range", "bytes=" + have + "-");
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) return DownloadError.DOWNLOAD_SOURCE_NOT_FOUND;
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) return DownloadError.DOWNLOAD_FAIL;
            // A 200 answer to a Range request means the server sent the whole file, so the partial
            // local file is discarded and writing starts again from 0.
            if (code == HttpURLConnection.HTTP_OK && have > 0) {
                item.file.delete();
                item.file.createNewFile();
                have = 0;
            }
            long length = connection.getContentLengthLong();
            // With 1000 bytes kept and a 206 with Content-Length 4000, fileSize becomes 5000. An
            // unknown length (-1) leaves fileSize at -1, and receive reads to the end.
            item.fileSize = length < 0 ? -1 : have + length;
            InputStream in = connection.getInputStream();
            job.link = in;
            return receive(job, in, item.fileSize) ? null : DownloadError.DOWNLOAD_FAIL;
        } catch (IOException e) {
            return DownloadError.DOWNLOAD_FAIL;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private DownloadError prepare(Job job) {
        DownloadTask task = new DownloadTask();
        // false from onPrepare skips waiting and lets the step pass.
        if (!job.callback.onPrepare(job.item, task)) return null;
        return settle(task, job.timeout);
    }

    private static DownloadError settle(DownloadTask task, int timeout) {
        // A zero or negative timeout falls back to 10000 ms. A task still unsettled afterwards
        // counts as DOWNLOAD_FAIL.
        task.waitFor(timeout > 0 ? timeout : 10000L);
        if (task.isDone()) return null;
        return task.isFailed() ? task.failure() : DownloadError.DOWNLOAD_FAIL;
    }

    /**
     * Appends to the item's file until it holds size bytes (to the end when size is -1).
     * Returns false when the stream broke off first.
     */
    private boolean receive(Job job, InputStream in, long size) {
        DownloadItem item = job.item;
        long offset = item.file.length();
        // Starting at 0 makes the first chunk report at once. Later reports come at least 200 ms
        // apart.
        long reported = 0;
        byte[] buffer = new byte[65536];
        try (OutputStream out = new FileOutputStream(item.file, true)) {
            while (size < 0 || offset < size) {
                // The read is capped at the bytes still missing, so no more than size bytes are
                // written. The int cast is safe because the value is at most buffer.length.
                int n = in.read(buffer, 0, size < 0 ? buffer.length : (int) Math.min(buffer.length, size - offset));
                if (n < 0) break;
                out.write(buffer, 0, n);
                offset += n;
                item.transferredSize = offset;
                long now = System.currentTimeMillis();
                if (now - reported >= 200) {
                    reported = now;
                    listener.onDownloadProgress(this, item, offset, size, DownloadError.DOWNLOADING);
                }
            }
        } catch (IOException e) {
            return false;
        }
        // When the size was unknown, the bytes actually received become fileSize. work() then
        // reports that value with DOWNLOADED.
        if (size < 0) item.fileSize = offset;
        // A full file still counts as broken off if a stop arrived meanwhile.
        return !job.stopped && (size < 0 || offset >= size);
    }

    private static void close(Closeable link) {
        if (link != null) {
            try {
                link.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
