/*
 * Writes a latitude and longitude pair as white, shadowed text, and can hide or show itself from a
 * single boolean.
 */
package com.zenlavik.map.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.util.Locale;

/**
 * The phone's position in degrees, over the live view.
 */
public class LocationInfoView extends TextView {

    public LocationInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTextColor(Color.WHITE);
        // The black shadow keeps the white text readable over bright parts of the live view.
        setShadowLayer(2f, 1f, 1f, Color.BLACK);
    }

    public void setLocation(double latitude, double longitude) {
        // Locale.US keeps the decimal point a dot on every device; six decimals turn 12.5, -3 into
        // "12.500000, -3.000000".
        setText(String.format(Locale.US, "%.6f, %.6f", latitude, longitude));
    }

    public void setLocationVisibility(boolean visible) {
        // GONE rather than INVISIBLE, so the hidden view takes up no space in the layout.
        setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
