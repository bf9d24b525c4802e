/*
 * Keeps a hidden blue banner that appears while the camera streams, with a label that tells
 * whether the stream is mirrored or recorded. Both update methods pass their result to show, which
 * applies it on the main thread, so callers may be on any thread and the last call wins.
 */
package com.zenlavik.fnmulticam.fragment.livestream.view;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.zenlavik.fnmulticam.camera.CameraDevice;

/**
 * Shows that the camera on the live board is streaming to the internet, and whether the stream is
 * mirrored or recorded.
 */
public class LiveStreamStatusView extends TextView {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LiveStreamStatusView(Context context) {
        super(context);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.BLUE);
        setVisibility(View.GONE);
    }

    public LiveStreamStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        setBackgroundColor(Color.BLUE);
        setVisibility(View.GONE);
    }

    public void update(CameraDevice camera, boolean mirror) {
        // Shown only while the camera streams; mirror changes just the label.
        show(camera.isStreaming(), mirror ? "LIVE (mirror)" : "LIVE");
    }

    public void updateRecordingState(CameraDevice camera, boolean recording) {
        // Recording alone also shows the banner: not streaming but recording gives a visible "LIVE
        // REC".
        show(camera.isStreaming() || recording, recording ? "LIVE REC" : "LIVE");
    }

    private void show(final boolean visible, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                setText(text);
                setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }
}
