/*
 * Counts and shows the elapsed recording time. start resets the clock and begins a tick every
 * second, stop cancels the tick and hides the view, and apply picks one of the two from the
 * camera's state. Visibility and text change only inside runnables posted to the main-thread
 * handler, so start and stop may be called from any thread. apply does not restart a counter that
 * is already visible.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenlavik.fnmulticam.camera.CameraDevice;

import java.util.Locale;

/**
 * Shows that the camera on the live board records, with the time since it started.
 */
public class RecordingStatusView extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long startedAt;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The elapsed time is measured from startedAt. For example, 3725 s shows REC 01:02:05.
            long seconds = (System.currentTimeMillis() - startedAt) / 1000L;
            setText(String.format(Locale.US, "REC %02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60));
            // The tick reschedules itself every second until stop or a new start removes it.
            handler.postDelayed(this, 1000L);
        }
    };

    public RecordingStatusView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.RED);
        setVisibility(View.GONE);
    }

    public RecordingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.RED);
        setVisibility(View.GONE);
    }

    /**
     * Starts counting when the camera records.
     */
    public void start(CameraDevice camera) {
        // If the camera is not recording, the view is left as it is.
        if (!camera.isRecording())
            return;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing any pending tick first keeps a single tick chain running when start is
                // called twice.
                handler.removeCallbacks(tick);
                startedAt = System.currentTimeMillis();
                setVisibility(View.VISIBLE);
                tick.run();
            }
        });
    }

    public void stop() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(tick);
                setVisibility(View.GONE);
            }
        });
    }

    /**
     * Follows the camera's recording state.
     */
    public void apply(CameraDevice camera) {
        if (camera.isRecording()) {
            // start is skipped while the view is shown, so the counter keeps its start time
            // instead of going back to zero on every update.
            if (getVisibility() != View.VISIBLE)
                start(camera);
        } else {
            stop();
        }
    }
}
