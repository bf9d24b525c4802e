package com.alrivel.fnediting.settings;

import android.graphics.Bitmap;

/**
 * What a DrawView draws on and with: the picture the strokes are painted into (a mutable copy of
 * the one given), the line colour and the line thickness in pixels.
 */
public class DrawSettings {
    private final Bitmap bitmap;
    private final int lineColor;
    private final int lineThickness;

    public DrawSettings(Bitmap bitmap, int lineColor, int lineThickness) {
        this.bitmap = bitmap.isMutable() ? bitmap : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        this.lineColor = lineColor;
        this.lineThickness = lineThickness;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getLineColor() {
        return lineColor;
    }

    public int getLineThickness() {
        return lineThickness;
    }
}
