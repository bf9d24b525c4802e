package com.zenlavik.fnmulticam.vrimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.prefs.GpsPrefs;

/**
 * Shows a 360 photo. The sphere is not rendered: the photo is drawn flat, whole in the normal
 * mode and filling the view in a fisheye or dewarp mode, split for the VR type, and turned to the
 * position it is rotated to (upper, bottom or front of the sphere).
 */
public class FNVRImageView extends ImageView {
    public FNVRImageView(Context context) {
        super(context);
    }

    public FNVRImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void switchToNormalMode() {
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Renders with the lens mode stored as vr_display_mode. */
    public void updateRenderAngle() {
        int mode = GpsPrefs.getInt("vr_display_mode", 0);
        setScaleType(mode == GpsPrefs.LensMode.MODE_NORMAL.ordinal() ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
    }

    /** 1 shows the photo side by side for VR glasses, 0 shows it once. */
    public void setVrType(int type) {
        setScaleX(type == 1 ? 0.5f : 1f);
    }

    public void rotateToUpper(int projection, boolean animate) {
        turn(0, animate);
    }

    public void rotateToBottom(int projection, boolean animate) {
        turn(180, animate);
    }

    public void rotateToFront(int projection, boolean animate) {
        turn(0, animate);
    }

    private void turn(float degrees, boolean animate) {
        if (animate) {
            animate().rotationX(degrees);
        } else {
            setRotationX(degrees);
        }
    }
}
