/*
 * Shows an overlay whose grid lists the display modes a player can be switched to. Each call to
 * show rebuilds the rows from the stored vr_display_mode: a title row, a single-fisheye row only
 * when fisheye support is enabled in the app config, then normal and full-dewarp rows. It marks
 * the stored mode as selected and puts a fresh SettingAdapter on the grid. A tap on an applicable
 * row saves its LensMode ordinal, tells the FNPlayerView passed to show to apply the display mode,
 * and hides the overlay. hide drops the adapter and sets the view GONE.
 */
package com.zenlavik.fnmulticam.player;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.vrimageview.SettingAdapter;
import com.zenlavik.fnmulticam.vrimageview.SettingItem;

import java.util.ArrayList;

/**
 * The player's display settings: a translucent overlay over the video with the display modes in
 * a grid, the sibling of ImageSettingLayout. A tap on a mode stores it as vr_display_mode and
 * applies it to the player; a tap outside the grid closes it.
 */
public class PlayerSettingLayout extends LinearLayout implements View.OnTouchListener {
    /**
     * Rows of the grid currently shown, in grid order; rebuilt by each show, so click positions
     * index straight into it.
     */
    private final ArrayList<SettingItem> items = new ArrayList<>();
    private GridView gridView;
    /**
     * Set by show; the click handler calls this view, so clicks only make sense after show.
     */
    private FNPlayerView playerView;

    public PlayerSettingLayout(Context context) {
        super(context);
        init();
    }

    public PlayerSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER);
        setOnTouchListener(this);
        setBackgroundResource(android.R.drawable.screen_background_dark_transparent);
        gridView = new GridView(getContext());
        // Four columns; with up to three mode rows plus the title they fit in one grid row.
        gridView.setNumColumns(4);
        gridView.setBackgroundResource(DrawableRes.mc_live_quicksetting_bg);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SettingItem item = items.get(position);
                // Rows that are not applicable do nothing and leave the overlay open.
                if (item.applicable) {
                    GpsPrefs.putInt2("vr_display_mode", item.lensMode.ordinal());
                    playerView.applyDisplayMode();
                    hide();
                }
            }
        });
        addView(gridView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Starts hidden; only show makes it visible.
        setVisibility(GONE);
    }

    public void show(FNPlayerView playerView) {
        this.playerView = playerView;
        // Falls back to 0 when no mode was stored; a stored value that matches none of the listed
        // modes leaves every row unselected.
        int type = GpsPrefs.getInt("vr_display_mode", 0);
        items.clear();
        items.add(new SettingItem(getContext().getString(StringRes.fn_title_display_mode)));
        if (AppConfig.fisheyeEnabled) {
            items.add(new SettingItem(DrawableRes.mc_display_btn_mode_fisheyes, getContext().getString(StringRes.fn_title_display_mode_fisheyes),
                    null, GpsPrefs.LensMode.MODE_SINGLE_FISHEYES, type == GpsPrefs.LensMode.MODE_SINGLE_FISHEYES.ordinal()));
        }
        items.add(new SettingItem(DrawableRes.mc_display_btn_mode_normal, getContext().getString(StringRes.fn_title_display_mode_normal),
                null, GpsPrefs.LensMode.MODE_NORMAL, type == GpsPrefs.LensMode.MODE_NORMAL.ordinal()));
        items.add(new SettingItem(DrawableRes.mc_display_btn_mode_720, getContext().getString(StringRes.fn_title_display_mode_720),
                null, GpsPrefs.LensMode.MODE_FULL_DEWARP, type == GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal()));
        // The cast requires this view to sit in an Activity's context; any other context throws
        // ClassCastException.
        gridView.setAdapter(new SettingAdapter((Activity) getContext(), items));
        setVisibility(VISIBLE);
    }

    public void hide() {
        gridView.setAdapter(null);
        setVisibility(GONE);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        // Returning true consumes every touch that reaches the overlay itself, so it does not pass
        // through to the video underneath.
        return true;
    }
}
