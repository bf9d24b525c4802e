/*
 * Shows a dimmed full-screen overlay with a four-column grid of display-mode choices for an
 * FNVRImageView, and applies the one the user taps. show() rebuilds the item list from the saved
 * "vr_display_mode" preference and attaches a new adapter. hide() detaches the adapter and
 * collapses the view. A tap on an applicable grid item goes through applyVrSetting, which writes
 * the choice to GpsPrefs, drives the image view and hides the panel. A touch on the overlay
 * outside the grid also hides it.
 */
package com.zenlavik.fnmulticam.vrimageview;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.zenlavik.fnmulticam.ActionListAdapter;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.widget.RatioGridView;
import lib.core.util.Logger;

import java.util.ArrayList;

public class ImageSettingLayout extends LinearLayout implements View.OnTouchListener {

    /**
     * Backing list for the grid adapter; click positions index straight into it, so it must not
     * change while an adapter built from it is attached. Only show() refills it.
     */
    private ArrayList<SettingItem> items = new ArrayList<>();
    private RatioGridView gridView;

    public ImageSettingLayout(Context context) {
        super(context);
        init();
    }

    public ImageSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ImageSettingLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    // Hide this custom view.
    public void hide() {
        // Dropping the adapter releases the item views, but items keeps its contents until the
        // next show() clears it.
        gridView.setAdapter(null);
        this.setVisibility(View.GONE);
    }

    public void show(FNVRImageView imageView) {
        items.clear();
        populateItems(imageView);
        // The context is cast to Activity, so this view must be created with an Activity context
        // or show() throws ClassCastException.
        gridView.setAdapter(new SettingAdapter((Activity)getContext(), items));
        this.setVisibility(View.VISIBLE);
    }

    // Layout for QuickSettings panel.
    public void init() {
        this.setGravity(Gravity.CENTER);
        this.setOnTouchListener(this);
        this.setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        gridView = new RatioGridView(getContext());

        // GridView layout.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(930, ViewGroup.LayoutParams.MATCH_PARENT);
        // The grid is 930 px wide, and setMargins takes these margins unscaled as pixels: 100 in
        // landscape, 300 in portrait. onConfigurationChanged repeats this choice because init()
        // runs once per view.
        int topDp;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            topDp = 100;
        } else {
            topDp = 300;
        }
        int bottomDp = topDp;
        params.setMargins(0, topDp, 0, bottomDp);
        gridView.setLayoutParams(params);

        gridView.setDividerHeight(0);
        gridView.setCacheColorHint(0);
        gridView.setSelector(ActionListAdapter.transparent);
        gridView.setBackgroundResource(DrawableRes.mc_live_quicksetting_bg);
        gridView.setNumColumns(4);
        gridView.setSideRatio(1.2f);

        gridView.setOnItemClickListener(itemClickListener);
        // The grid shares this touch listener, but onTouch returns false for it, so taps still
        // reach the item click listener.
        gridView.setOnTouchListener(this);
        this.addView(gridView);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Adjust margin of GridView after rotated the screen.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) gridView.getLayoutParams();
        // Uses the same 100/300 pixel margins as init(); the existing LayoutParams are set again
        // so the grid is laid out anew.
        int topDp;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            topDp = 100;
        } else {
            topDp = 300;
        }
        int bottomDp = topDp;
        param.setMargins(0, topDp, 0, bottomDp);
        gridView.setLayoutParams(param);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            SettingItem item = items.get(position);
            // An item flagged not applicable only logs its settingInfo; nothing changes and the
            // panel stays open.
            if (item.applicable) {
                Logger.d("PlayerSettingLayout", "onPopupItemClick: position: " + position);
                applyVrSetting(item);
            } else {
                Logger.d("PlayerSettingLayout", "onPopupItemClick: position: " + position + ", settingInfo: " + item.settingInfo);
            }
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch on the overlay itself is consumed so it never reaches views beneath, and
        // lifting the finger closes the panel. Touches on the grid return false so the grid
        // handles them.
        if (v == this) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                hide();
            }
            return true;
        }
        return false;
    }

    /**
     * Saves the item's lens mode ordinal under "vr_display_mode", then either switches the view
     * back to normal (MODE_NORMAL) or recomputes its render angle (dewarp and fisheye modes), and
     * hides the panel. Any other lens mode, null included, returns without saving or hiding.
     */
    private void applyDisplayMode(SettingItem item) {
        if (item.lensMode == GpsPrefs.LensMode.MODE_NORMAL) {
            GpsPrefs.putInt2("vr_display_mode", GpsPrefs.LensMode.MODE_NORMAL.ordinal());
            resetDisplayMode(item);
        } else if (item.lensMode == GpsPrefs.LensMode.MODE_HALF_DEWARP || item.lensMode == GpsPrefs.LensMode.MODE_FULL_DEWARP
                || item.lensMode == GpsPrefs.LensMode.MODE_SINGLE_FISHEYES) {
            if (item.lensMode == GpsPrefs.LensMode.MODE_HALF_DEWARP) {
                GpsPrefs.putInt2("vr_display_mode", GpsPrefs.LensMode.MODE_HALF_DEWARP.ordinal());
            } else if (item.lensMode == GpsPrefs.LensMode.MODE_FULL_DEWARP) {
                GpsPrefs.putInt2("vr_display_mode", GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal());
            } else if (item.lensMode == GpsPrefs.LensMode.MODE_SINGLE_FISHEYES) {
                GpsPrefs.putInt2("vr_display_mode", GpsPrefs.LensMode.MODE_SINGLE_FISHEYES.ordinal());
            }
            refreshView(item);
        } else {
            return;
        }
        hide();
    }

    private void addDisplayModeItems(FNVRImageView imageView) {
        // The saved ordinal, default 0, marks which item is current. The heading comes first, then
        // the fisheye item only when AppConfig.fisheyeEnabled, so the positions of the normal and
        // 720 items shift by one with that flag.
        int type = GpsPrefs.getInt("vr_display_mode", 0);
        items.add(new SettingItem(getContext().getString(StringRes.fn_title_display_mode)));
        if (AppConfig.fisheyeEnabled) {
            items.add(new SettingItem(DrawableRes.mc_display_btn_mode_fisheyes,
                    getContext().getString(StringRes.fn_title_display_mode_fisheyes), imageView, GpsPrefs.LensMode.MODE_SINGLE_FISHEYES, type == GpsPrefs.LensMode.MODE_SINGLE_FISHEYES.ordinal()));
        }
        items.add(new SettingItem(DrawableRes.mc_display_btn_mode_normal,
                getContext().getString(StringRes.fn_title_display_mode_normal), imageView, GpsPrefs.LensMode.MODE_NORMAL, type == GpsPrefs.LensMode.MODE_NORMAL.ordinal()));
        items.add(new SettingItem(DrawableRes.mc_display_btn_mode_720,
                getContext().getString(StringRes.fn_title_display_mode_720), imageView, GpsPrefs.LensMode.MODE_FULL_DEWARP, type == GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal()));
    }

    private void resetDisplayMode(SettingItem item) {
        FNVRImageView imageView = item.imageView;
        GpsPrefs.getInt("vr_settings", 0);
        imageView.switchToNormalMode();
    }

    private void refreshView(SettingItem item) {
        FNVRImageView imageView = item.imageView;
        imageView.updateRenderAngle();
    }

    private void applyVrSetting(SettingItem item) {
        final FNVRImageView imageView = item.imageView;
        // Falls back to the MODE_360_VR ordinal when nothing is stored.
        int fisheye_type = GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal());

        // Runs for every item and already hides the panel for recognised lens modes; the branches
        // below then act on the same item.
        applyDisplayMode(item);

        if (item.settingsType == GpsPrefs.SettingsType.SETTINGS_VR) {
            imageView.setVrType(1);
            GpsPrefs.putInt2("vr_settings", GpsPrefs.SettingsType.SETTINGS_VR.ordinal());
        } else if (item.settingsType == GpsPrefs.SettingsType.SETTINGS_NORMAL) {
            imageView.setVrType(0);
            GpsPrefs.putInt2("vr_settings", GpsPrefs.SettingsType.SETTINGS_NORMAL.ordinal());
        } else {
            if (item.settingsPosition == GpsPrefs.SettingsPosition.SETTINGS_BOTTOM) {
                // Ball mode rotates with 3 and 360 VR with 1; for any other camera mode nothing
                // rotates, but the direction is still saved.
                if (fisheye_type == GpsPrefs.CameraMode.MODE_BALL.ordinal()) {
                    imageView.rotateToBottom(3, false);
                } else if (fisheye_type == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
                    imageView.rotateToBottom(1, false);
                }
                GpsPrefs.putInt2("vr_direction", GpsPrefs.SettingsPosition.SETTINGS_BOTTOM.ordinal());
            } else if (item.settingsPosition == GpsPrefs.SettingsPosition.SETTINGS_UPPER) {
                if (fisheye_type == GpsPrefs.CameraMode.MODE_BALL.ordinal()) {
                    imageView.rotateToUpper(3, false);
                } else if (fisheye_type == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
                    imageView.rotateToUpper(1, false);
                }
                GpsPrefs.putInt2("vr_direction", GpsPrefs.SettingsPosition.SETTINGS_UPPER.ordinal());
            } else if (item.settingsPosition == GpsPrefs.SettingsPosition.SETTINGS_FRONT) {
                if (fisheye_type == GpsPrefs.CameraMode.MODE_BALL.ordinal()) {
                    imageView.rotateToFront(3, false);
                } else if (fisheye_type == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
                    imageView.rotateToFront(1, false);
                }
                GpsPrefs.putInt2("vr_direction", GpsPrefs.SettingsPosition.SETTINGS_FRONT.ordinal());
            } else {
                return;
            }
        }

        hide();
    }

    private void populateItems(FNVRImageView imageView) {
        addDisplayModeItems(imageView);
    }
}
