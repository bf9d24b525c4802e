package com.zenlavik.map.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The small speed board, in the unit chosen in the settings (speed_unit 0: km/h, 1: mph).
 */
public class SimpleSpeedDashboard extends TextView {

    public SimpleSpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    /** Speed in m/s. */
    public void setSpeed(float speed, int unit) {
        if (unit == 1)
            setText(Math.round(speed * 2.23694f) + " mph");
        else
            setText(Math.round(speed * 3.6f) + " km/h");
    }
}
