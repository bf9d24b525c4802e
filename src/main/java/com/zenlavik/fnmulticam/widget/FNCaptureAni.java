package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/**
 * The shutter flash over the live view, and the self-timer's countdown.
 */
public class FNCaptureAni extends TextView {

    public FNCaptureAni(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        setTextSize(96f);
        setVisibility(View.GONE);
    }

    /** A white flash that fades out. */
    public void play() {
        animate().cancel();
        setText(null);
        setBackgroundColor(Color.WHITE);
        setAlpha(1f);
        setVisibility(View.VISIBLE);
        animate().alpha(0f).setDuration(300L).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
            }
        });
    }

    /** Seconds left before the camera shoots; 0 ends the countdown. */
    public void setCountdown(int seconds) {
        animate().cancel();
        setBackgroundColor(Color.TRANSPARENT);
        setAlpha(1f);
        setText(String.valueOf(seconds));
        setVisibility(seconds > 0 ? View.VISIBLE : View.GONE);
    }
}
