package com.zenlavik.fnmulticam.util;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

/**
 * Tells a drag from a tap within one touch gesture: the gesture becomes a drag once the finger
 * has moved further than the touch slop from where it went down, and stays one.
 */
public class DragDetector {
    private final int touchSlop;
    private boolean started;
    private float downX;
    private float downY;
    private boolean dragging;

    public DragDetector(Context context) {
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addEvent(MotionEvent event) {
        // Raw coordinates, because the view being touched may itself be moved by the drag.
        if (!started) {
            started = true;
            downX = event.getRawX();
            downY = event.getRawY();
        } else if (Math.hypot(event.getRawX() - downX, event.getRawY() - downY) > touchSlop) {
            dragging = true;
        }
    }

    public boolean isDragging() {
        return dragging;
    }
}
