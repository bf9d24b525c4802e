/*
 * Builds the quick-setting grid from the shown cameras. show works out which modes all of the
 * cameras support, fills the item list with title and mode cells, and hands the list to a new
 * adapter. The grid's click listener reads the same list by position, so the list changes only
 * inside show. For a single camera, the timelapse and self-timer cells come from its setting
 * options, and each cell carries the option value it would pick. A tap on the dimmed frame around
 * the grid hides the layout.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.util.ArrayList;
import java.util.List;

import core.lib.gps.LiveEventListener;

/**
 * The quick settings over the live board: the capture modes the shown cameras can take, as a
 * grid. Video and photo are offered when every camera has them; with one camera also its
 * timelapse and self-timer choices. A pick goes to the listener as the mode and the value of its
 * sub-setting; a tap beside the grid closes it.
 */
public class QuickSettingLayout extends FrameLayout {
    private final GridView gridView;
    private final ArrayList<CameraItem> items = new ArrayList<CameraItem>();
    private LiveEventListener listener;

    public QuickSettingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The half-transparent black frame dims the live board. It is also the view that receives
        // the tap beside the grid.
        setBackgroundColor(Color.argb(128, 0, 0, 0));
        gridView = new GridView(context);
        gridView.setNumColumns(4);
        gridView.setBackgroundColor(Color.WHITE);
        addView(gridView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CameraItem item = items.get(position);
                // Title cells and disabled cells do nothing. The plain video and photo cells pass
                // a null value.
                if (!item.isTitle && item.enabled && listener != null)
                    listener.onModeSelected(item.mode, item.value);
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void setListener(LiveEventListener listener) {
        this.listener = listener;
    }

    public void show(List<CameraDevice> cameras, CameraDevice.CameraMode mode) {
        items.clear();
        // Both flags start true only when there is at least one camera, and every camera must then
        // support the mode. An empty list gives no mode cells at all.
        boolean video = !cameras.isEmpty(), photo = !cameras.isEmpty();
        for (CameraDevice camera : cameras) {
            video &= camera.isVideoSupported();
            photo &= camera.isPhotoSupported();
        }
        // The mode title and the sub-setting choices appear only for exactly one camera. With two
        // or more cameras the grid holds at most the video and photo cells, with no title.
        CameraDevice single = cameras.size() == 1 ? cameras.get(0) : null;
        SettingItem modeSetting = single != null ? single.deviceInfo.settings.get("mode") : null;
        if (modeSetting != null)
            items.add(new CameraItem(modeSetting.getTitle(getContext())));
        if (video)
            items.add(new CameraItem(DrawableRes.mc_live_btn_video_record, label(modeSetting, "video"), CameraDevice.CameraMode.MODE_VIDEO, null, mode == CameraDevice.CameraMode.MODE_VIDEO));
        if (photo)
            items.add(new CameraItem(DrawableRes.mc_live_btn_photo_capture, label(modeSetting, "photo"), CameraDevice.CameraMode.MODE_PHOTO, null, mode == CameraDevice.CameraMode.MODE_PHOTO));
        if (single != null) {
            // A timelapse or self-timer group is added only when its base mode is also offered.
            if (video && single.hasVideoTimelapse())
                addChoices(single, "video_timelapse", DrawableRes.mc_live_btn_video_timelapse, CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE, mode);
            if (photo && single.hasPhotoTimelapse())
                addChoices(single, "photo_timelapse", DrawableRes.mc_live_btn_photo_timelapse, CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE, mode);
            if (photo && single.hasSelftimer())
                addChoices(single, "photo_selftimer", DrawableRes.mc_live_btn_photo_timer, CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER, mode);
        }
        // The context is cast to Activity, so this layout must live in an Activity.
        gridView.setAdapter(new CameraItemAdapter((Activity) getContext(), items));
        setVisibility(VISIBLE);
    }

    /** One item per value of the sub-setting other than "off"; the camera's current one is active. */
    private void addChoices(CameraDevice camera, String type, int icon, CameraDevice.CameraMode itemMode, CameraDevice.CameraMode mode) {
        SettingItem setting = camera.deviceInfo.settings.get(type);
        // A camera without this setting, or with a setting that has no options, gets no title and
        // no cells.
        if (setting == null || setting.options == null)
            return;
        items.add(new CameraItem(setting.getTitle(getContext())));
        // labels is read with the same index as options, so it must follow the options order.
        String[] labels = setting.getDisplayOptions(getContext());
        for (int i = 0; i < setting.options.size(); i++) {
            String value = setting.options.get(i);
            // "off" gets no cell. A cell is active only when the current mode is this mode and the
            // value equals the setting's status. For example, options off, 1s and 5s with status
            // 5s give two cells, and the 5s cell is active.
            if (!value.equals("off"))
                items.add(new CameraItem(icon, labels[i], itemMode, value, mode == itemMode && value.equals(setting.status)));
        }
    }

    private String label(SettingItem modeSetting, String value) {
        // This falls back to the raw value, such as "video", when the camera has no mode setting
        // or does not list the value.
        if (modeSetting == null || modeSetting.options == null || !modeSetting.options.contains(value))
            return value;
        return modeSetting.getDisplayOptions(getContext())[modeSetting.options.indexOf(value)];
    }

    public void dismiss() {
        // GONE hides the layout and frees its space. show rebuilds the items and makes it visible
        // again.
        setVisibility(GONE);
    }
}
