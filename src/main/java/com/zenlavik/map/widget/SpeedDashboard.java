/*
 * Draws a round dial behind its text and writes a speed in m/s as whole km/h on two lines.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The round speed board of the live screen: the phone's speed in km/h.
 */
public class SpeedDashboard extends TextView {

    public SpeedDashboard(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable dial = new GradientDrawable();
        dial.setShape(GradientDrawable.OVAL);
        dial.setColor(Color.argb(160, 0, 0, 0));
        // A 4-pixel white ring around the dark oval marks the dial's edge.
        dial.setStroke(4, Color.WHITE);
        setBackground(dial);
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
        // Starts at "0 km/h", so the dial has text before the first update arrives.
        setSpeed(0f);
    }

    /** Speed in m/s. */
    public void setSpeed(float speed) {
        // Multiplies by 3.6 and rounds, so 10 m/s shows as 36 over "km/h"; the newline puts the
        // unit on its own line.
        setText(Math.round(speed * 3.6f) + "\nkm/h");
    }
}
