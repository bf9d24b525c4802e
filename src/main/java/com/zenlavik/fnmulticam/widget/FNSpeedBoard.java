/*
 * Shows a speed, already in whole km/h, as centred white text on a dark backing; callers pass the
 * number ready to show, and this view does no conversion or rounding.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The speed board over the map, in km/h.
 */
public class FNSpeedBoard extends TextView {

    public FNSpeedBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Alpha 160 of 255 keeps the black backing partly see-through, so the map under the board
        // stays visible.
        setBackgroundColor(Color.argb(160, 0, 0, 0));
        setGravity(Gravity.CENTER);
        setTextColor(Color.WHITE);
    }

    public void setSpeed(int kmh) {
        setText(kmh + " km/h");
    }
}
