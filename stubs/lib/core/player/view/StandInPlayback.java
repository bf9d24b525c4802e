/*
 * Simulates playback timing without decoding: open first calls stop, then on the main looper
 * checks the source and either reports an error or becomes prepared and starts. A local file must
 * parse as an MP4 whose moov box gives the duration in milliseconds and the size of the last track
 * with a positive width and height; a path with no existing file must contain "://". While
 * playing, a tick every 500 ms adds the uptime since the last tick to the position, appends the
 * held frame to any open recording and reports progress until a known duration is reached. Until
 * prepared, width and height read zero and the frame reads empty; stop cancels every pending
 * callback and closes the recording.
 */
package lib.core.player.view;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the decoding engine under the outside video renderers (VideoPlayerView and
 * Vr360PlayerView). It decodes and draws nothing: it opens a source, reads the size and length
 * of a local MP4 from its moov box (streams get the size the renderer was given), reports size,
 * prepared and started on the main thread, advances the position with the clock while playing,
 * and reports progress and completion. The frame it holds is one plain frame of the video size
 * as JPEG bytes; a recording writes the frames it holds into the file it is given.
 */
public class StandInPlayback {
    public interface Events {
        void onSize();
        void onPrepared();
        void onStart();
        void onProgress(long position, long duration);
        void onCompletion();
        void onError();
    }

    private static final long TICK_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Events events;
    private int width, height;
    private long duration, position, lastTick;
    private boolean prepared, playing;
    private byte[] frame = new byte[0];
    private FileOutputStream record;

    public StandInPlayback(Events events, int width, int height) {
        this.events = events;
        this.width = width;
        this.height = height;
    }

    /** Sets the size a stream is decoded at. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void open(String source) {
        stop();
        String path = source != null && source.startsWith("file:") ? Uri.parse(source).getPath() : source;
        final File file = path != null ? new File(path) : null;
        handler.post(new Runnable() {
            public void run() {
                if (file == null || (file.exists() ? !readMovie(file) : !path.contains("://"))) {
                    events.onError();
                    return;
                }
                frame = plainFrame(width, height);
                prepared = true;
                events.onSize();
                events.onPrepared();
                start();
            }
        });
    }

    /** A movie starts with a box: a size that fits the file and a four-letter type. */
    private static boolean startsWithBox(File file) {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            long size = in.readInt() & 0xffffffffL;
            byte[] type = new byte[4];
            in.readFully(type);
            return size >= 8 && size <= file.length() && new String(type, "ISO-8859-1").matches("[a-z0-9 ]{4}");
        } catch (IOException e) {
            return false;
        }
    }

    private boolean readMovie(File file) {
        if (!startsWithBox(file)) {
            return false;
        }
        try (IsoFile iso = new IsoFile(file.getAbsolutePath())) {
            MovieBox moov = iso.getMovieBox();
            if (moov == null) {
                return false;
            }
            MovieHeaderBox mvhd = moov.getMovieHeaderBox();
            duration = mvhd.getTimescale() > 0 ? mvhd.getDuration() * 1000 / mvhd.getTimescale() : 0;
            for (TrackBox track : moov.getBoxes(TrackBox.class)) {
                TrackHeaderBox tkhd = track.getTrackHeaderBox();
                if (tkhd.getWidth() > 0 && tkhd.getHeight() > 0) {
                    width = (int) tkhd.getWidth();
                    height = (int) tkhd.getHeight();
                }
            }
            return true;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    private static byte[] plainFrame(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        return out.toByteArray();
    }

    private final Runnable tick = new Runnable() {
        public void run() {
            if (!playing) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            position += now - lastTick;
            lastTick = now;
            writeFrame();
            if (duration > 0 && position >= duration) {
                position = duration;
                events.onProgress(position, duration);
                playing = false;
                events.onCompletion();
                return;
            }
            events.onProgress(position, duration);
            handler.postDelayed(this, TICK_MS);
        }
    };

    public void start() {
        if (!prepared || playing) {
            return;
        }
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        events.onStart();
        handler.postDelayed(tick, TICK_MS);
    }

    public void pause() {
        if (playing) {
            tick.run();
            playing = false;
            handler.removeCallbacks(tick);
        }
    }

    public void seekTo(long millis) {
        position = Math.max(0, duration > 0 ? Math.min(millis, duration) : millis);
        lastTick = SystemClock.uptimeMillis();
        if (prepared) {
            events.onProgress(position, duration);
        }
    }

    public void stop() {
        playing = false;
        prepared = false;
        position = 0;
        handler.removeCallbacksAndMessages(null);
        stopRecord();
    }

    public boolean isPlaying() {
        return playing;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public int getWidth() {
        return prepared ? width : 0;
    }

    public int getHeight() {
        return prepared ? height : 0;
    }

    public long getPosition() {
        return position;
    }

    public long getDuration() {
        return duration;
    }

    public byte[] getFrame() {
        return prepared ? frame : new byte[0];
    }

    /** Starts writing the frames held while playing into file, or stops a running recording. */
    public boolean toggleRecord(File file) {
        if (record != null) {
            stopRecord();
            return false;
        }
        try {
            file.getParentFile().mkdirs();
            record = new FileOutputStream(file);
            writeFrame();
            return true;
        } catch (IOException e) {
            record = null;
            return false;
        }
    }

    public boolean isRecording() {
        return record != null;
    }

    private void writeFrame() {
        if (record != null) {
            try {
                record.write(getFrame());
            } catch (IOException e) {
                stopRecord();
            }
        }
    }

    private void stopRecord() {
        if (record != null) {
            try {
                record.close();
            } catch (IOException ignored) {
            }
            record = null;
        }
    }
}
