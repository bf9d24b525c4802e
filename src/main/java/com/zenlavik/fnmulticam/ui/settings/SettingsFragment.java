/*
 * Builds and runs the settings screen: one pager page for each connected non-phone camera that
 * reports a settings map, plus a final page of app-wide settings. buildFolders turns each camera's
 * settings map into an ordered list of header and setting rows, using one of three layouts chosen
 * by AppConfig flags. It refills the folders list that the pager adapter shares, then reopens the
 * page of cameraDevice. The page listener and the action-bar title popup both move between pages
 * and keep cameraDevice on the visible camera, so later rebuilds from onCameraListChanged or
 * onSettingsChanged land on the same page. When the view is created, syncCameraModes switches
 * remote cameras to the stored default capture mode on background threads behind a progress
 * dialog. onCreate must run before onCreateView, since it creates the list, adapter and scaler
 * that onCreateView uses.
 */
package com.zenlavik.fnmulticam.ui.settings;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.ActionListAdapter;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.dialog.ProgressHelper;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.sections.CategorySection;
import com.zenlavik.fnmulticam.sections.SectionItem;
import com.zenlavik.fnmulticam.sections.SectionPagerAdapter;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import lib.view.scale.BitmapCache;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends BaseFragment {
    /**
     * Pager created in onCreateView. buildFolders and the title popup move it, so buildFolders
     * must not run before onCreateView has assigned it.
     */
    private FNViewPager viewPager;
    /**
     * Pages in pager order: the camera pages from buildFolders, then the app page, whose
     * cameraInfo is null. onCreate hands this same list object to the adapter, so it is changed in
     * place with clear and add and never replaced by a new list.
     */
    private ArrayList<CategorySection> folders;
    /**
     * Adapter over folders. buildFolders notifies it after refilling the list, and
     * onSettingsChanged asks it to refresh existing rows when no full rebuild is needed.
     */
    private SectionPagerAdapter adapter;
    /**
     * Created in onCreate and used once in onCreateView to scale the freshly inflated layout
     * before its views are looked up.
     */
    private BitmapCache scaler;
    /**
     * Attached in onCreateView before the first buildFolders call, so page changes made by the
     * pager or by the title popup reach it.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // position indexes folders directly, because the adapter is built over this same list
            // in the same order.
            CategorySection folder = folders.get(position);

            getFNActionBar().setTitle(folder.title, null);

            // This keeps cameraDevice on the visible page's camera, so a later rebuild from
            // onCameraListChanged or onSettingsChanged reopens the same page. The value is null on
            // the app settings page.
            cameraDevice = folders.get(position).cameraInfo;
        }
    };

    /**
     * Camera whose page should be open. show sets it before the fragment is displayed, and each
     * page change then updates it; null stands for the app settings page. buildFolders looks it up
     * to choose the start page, and onPause clears its pendingUpdate flag.
     */
    private CameraDevice cameraDevice;

    /**
     * Installed by buildFolders only when there is more than one page. Tapping the title then
     * opens a popup that lists every page so the user can jump straight to one.
     */
    private FNActionBar.ActionBarListener actionBarListener = new FNActionBar.ActionBarListener() {

        @Override
        public void onTitleClick() {
            // In the dvr edition, each title tap drops the window's brightness override;
            // BRIGHTNESS_OVERRIDE_NONE hands screen brightness back to the system setting.
            if (AppConfig.dvrEdition) {
                WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
                lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                getActivity().getWindow().setAttributes(lp);
            }

            // Repeats the size check made when the listener was installed; with a single page
            // there is nothing to pick, so no popup is shown.
            if (folders.size() > 1) {
                // One popup item per folder, built in folder order, so the index passed to
                // onPopupItemClick is also the pager position. Example: folders [camera A, camera
                // B, app] give three items, and tapping the third opens the app page at position
                // 2.
                FNActionBar.PopupItem[] items = new FNActionBar.PopupItem[folders.size()];
                for (int i = 0; i < folders.size(); i++) {
                    CategorySection folder = folders.get(i);
                    items[i] = new FNActionBar.PopupItem(folder.sectionType, folder.title, null,
                            ActionListAdapter.mc_actionbar_pop_item_start_bg,
                            ActionListAdapter.mc_actionbar_pop_item_end_bg,
                            ActionListAdapter.mc_actionbar_popup_title,
                            ActionListAdapter.mc_actionbar_popup_msg);
                }
                getFNActionBar().showPopup(items, true);
            }
        }

        @Override
        public void onPopupItemClick(FNActionBar.PopupItem item, int index) {
            // Only the pager is moved here; the title and cameraDevice are left to the page-change
            // listener.
            viewPager.setCurrentItem(index);
        }
    };

    /**
     * Creates the fragment with the camera whose page should open first, where null opens the app
     * settings page, and hands it to FragmentNavigator. backwards is passed through unchanged.
     */
    public static void show(CameraDevice device, boolean backwards) {
        SettingsFragment fragment = new SettingsFragment();

        // Set before the fragment is shown, so the first buildFolders run from onCreateView
        // already finds it.
        fragment.cameraDevice = device;

        FragmentNavigator.show(fragment, backwards);
    }

    /**
     * Rebuilds every page from the given devices, then selects a page and updates the action bar.
     * A camera page's rows are headers, made from a title string, and settings, each wrapping a
     * SettingItem. A setting row appears only when its key is in the camera's map and any extra
     * AppConfig or device check allows it. The app page is appended last on every call, so folders
     * is never empty afterwards.
     */
    private void buildFolders(ArrayList<CameraDevice> devices) {
        // Cleared in place because the adapter holds this same list; assigning a new list would
        // leave the adapter showing the old pages.
        folders.clear();

        for (CameraDevice device : devices) {
            // Phone cameras get no settings page.
            if (device.type == CameraDevice.CameraType.CAMERA_PHONE) {
                continue;
            }

            // A camera whose settings map is null gets no page at all, since the folders.add at
            // the end of the loop body sits inside the null check.
            HashMap<String, SettingItem> cmds = device.deviceInfo.settings;
            ArrayList<SectionItem> items = new ArrayList<>();
            SettingItem item;
            // Index where the current section's first row sits. After a section's rows are
            // appended, a header is inserted at startIndex only if rows were added, and startIndex
            // then moves past them. An empty section therefore gets no header.
            int startIndex;

            if (cmds != null) {
                // Either key replaces the separate fcws, ldws and adas rows below with a single
                // active_safety_setting row.
                boolean has_adas_value = cmds.containsKey("adas_value") || cmds.containsKey("rear_adas_value");

                // Three layouts follow: this full one when neither photoCamera nor compactSettings
                // is set, a compact one when compactSettings is set, and a short one when
                // photoCamera is set without compactSettings.
                if (!AppConfig.photoCamera && !AppConfig.compactSettings) {
                    // These two checks gate the video-only and photo-only sections; when one is
                    // false, all of that section's rows are skipped.
                    boolean has_video_mode = device.isVideoMode();
                    boolean has_photo_mode = device.isPhotoMode();

                    // streaming
                    item = cmds.get("pip_style");
                    // The dvr edition never lists pip_style.
                    if (item != null && !AppConfig.dvrEdition)
                        items.add(new SectionItem(item));
                    if (has_video_mode) {
                        item = cmds.get("live_resolution");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    // Streaming rows start at index 0, so their header goes at 0. Example: with
                    // pip_style and live_resolution present, two rows are added, the header is
                    // inserted at 0 and startIndex becomes 3. With neither, there is no header and
                    // startIndex stays 0.
                    if (items.size() != 0) {
                        items.add(0, new SectionItem(getString(StringRes.fn_title_camera_streaming)));
                        startIndex = items.size();
                    } else {
                        startIndex = 0;
                    }

                    // video mode
                    if (has_video_mode) {
                        item = cmds.get("video_fisheye_mode");
                        // Fisheye mode is listed only when it offers more than one option to
                        // choose from.
                        if (item != null && item.options.size() > 1)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_resolution");
                        // restrictedSettings hides the video resolution row.
                        if (item != null && !AppConfig.restrictedSettings)
                            items.add(new SectionItem(item));

                        item = cmds.get("back_video_resolution");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_fps");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_quality");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_stamp");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_stamp_date");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_stamp_time");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_stamp_driverid");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_hdr");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_wdr");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_ev");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_cyclic");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_slowmotion");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_iso");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_wb");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_spot_metering");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_codec");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_dis");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_ldc");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_output_format");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    // Example: startIndex 3 and four video rows give size 7, so the video header
                    // is inserted at index 3, size becomes 8, and startIndex 8 marks where the
                    // photo section begins.
                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_video)));
                        startIndex = items.size();
                    }

                    // photo mode
                    if (has_photo_mode) {
                        item = cmds.get("continue_shot");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_fisheye_mode");
                        // Same one-option rule as the video fisheye row.
                        if (item != null && item.options.size() > 1)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_resolution");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_quality");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_stamp");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_stamp_date");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_stamp_time");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_stamp_driverid");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_wdr");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_ev");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_burst");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_iso");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_wb");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_exp_time");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_spot_metering");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_scene");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_output_format");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_sharpness");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_dis");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    // The photo header follows the same rule; a camera not in photo mode adds
                    // nothing here, so its page has no photo header.
                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_photo)));
                        startIndex = items.size();
                    }

                    // others (Video / Photo)
                    if (has_video_mode) {
                        // This section holds only video-mode rows, so a camera not in video mode
                        // gets no others header.
                        item = cmds.get("video_motion_det");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("auto_record");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    // From here on, startIndex marks the extended section. It spans gps,
                    // gps_voice, the ADAS rows, and the fatigue, speed_limit and headlight rows
                    // under one header.
                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_others)));
                        startIndex = items.size();
                    }

                    item = cmds.get("gps");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("gps_voice");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // ADAS
                    if (!has_adas_value) {
                        // Separate fcws, ldws and adas rows appear only when the camera reports
                        // neither adas_value key.
                        item = cmds.get("fcws");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("ldws");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("adas");
                        if (item != null)
                            items.add(new SectionItem(item));
                    } else {
                        // These live on the active-safety screen, opened from this row.
                        items.add(new SectionItem(new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "active_safety_setting", "", null,
                                SettingItem.Permission.PERMISSION_SETTABLE, true, false)));
                    }

                    // When an adas_value key exists, the active_safety_setting row is added
                    // unconditionally, so such cameras always get the extended header.
                    item = cmds.get("fatigue");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("speed_limit");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("headlight");
                    if (item != null)
                        items.add(new SectionItem(item));

                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_ex)));
                        startIndex = items.size();
                    }

                    // System Settings
                    if (AppConfig.dvrEdition) {
                        // This row comes from the app-level registry rather than the camera map,
                        // and it is listed when the camera reports any one of the six se_ keys.
                        if (cmds.containsKey("se_gsensor") || cmds.containsKey("se_onetouch") || cmds.containsKey("se_rcw") || cmds.containsKey("se_recsec") || cmds.containsKey("se_overwrite") || cmds.containsKey("se_saveplace")) {
                            item = AppSettingsRegistry.getInstance().settings.get("event_trigger_recording");
                            if (item != null)
                                items.add(new SectionItem(item));
                        }

                        cmds = device.deviceInfo.settings;

                        if (cmds.containsKey("app_screensave") || cmds.containsKey("app_powersave")) {
                            // Likewise, the registry's app_screen row is listed when the camera
                            // has app_screensave or app_powersave.
                            item = AppSettingsRegistry.getInstance().settings.get("app_screen");
                            if (item != null)
                                items.add(new SectionItem(item));
                        }

                        cmds = device.deviceInfo.settings;
                    }

                    // In this layout camera_clock also needs AppConfig.cameraClock; the short
                    // layout further down lists it whenever the key is present.
                    if (AppConfig.cameraClock) {
                        item = cmds.get("camera_clock");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }
                    item = cmds.get("volume");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("gps_timezone");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("speed_warning");
                    if (item != null)
                        items.add(new SectionItem(item));

                    if (has_video_mode) {
                        // The sensitivity, g-sensor axis and audio rows are listed only in video
                        // mode.
                        item = cmds.get("sensor_sensitivity");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("collision_sensitivity");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("gsensor_x");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("gsensor_y");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("gsensor_z");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_audio");
                        // The audio row is hidden only when sdCardStatus is set and the camera
                        // reports its audio as fixed; otherwise presence of the key is enough.
                        if (item != null && (!AppConfig.sdCardStatus || !device.isAudioFixed()))
                            items.add(new SectionItem(item));
                    }

                    item = cmds.get("parking_monitor");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("parking_monitor_emr");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("auto_screen_poweroff");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("sensor_rotate");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("back_mirror");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("back_sensor_rotate");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("light_frequency");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("button_sound");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("language");
                    // language is hidden by either hideLanguage or restrictedSettings.
                    if (item != null && !AppConfig.hideLanguage && !AppConfig.restrictedSettings)
                        items.add(new SectionItem(item));
                    item = cmds.get("wb");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("iso");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("ev");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("back_ev");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("spot_metering");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("auto_poweroff");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("tv_mode");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("driverid");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("power_voice");
                    if (item != null)
                        items.add(new SectionItem(item));

                    if (has_video_mode) {
                        // sos also needs video mode.
                        item = cmds.get("sos");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    item = cmds.get("stamp");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("stamp_iso");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("stamp_gps");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("file_cover");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("night_mode");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("parking_timelapse");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("timelapse_duration");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("poweron_action");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("format");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("camera_reset");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // wifi ssid/password
                    item = cmds.get("wifi_mode");
                    // restrictedSettings hides wifi_mode but not the wifi or p2p_enable rows.
                    if (item != null && !AppConfig.restrictedSettings)
                        items.add(new SectionItem(item));
                    item = cmds.get("wifi");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("p2p_enable");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("date_format");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // The system header covers everything added since the extended section, from
                    // the dvr registry rows or camera_clock through date_format.
                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_system)));
                        startIndex = items.size();
                    }

                    // info
                    if (!AppConfig.brandedEdition) {
                        // Outside the branded edition, camera_free is listed unless
                        // format_free_enable exists with status "on"; a missing format_free_enable
                        // counts as not on.
                        item = cmds.get("format_free_enable");
                        if (item == null || !item.status.equals("on")) {
                            item = cmds.get("camera_free");
                            if (item != null && device != null)
                                items.add(new SectionItem(item));
                        }
                    }

                    String fwVersion = device.deviceInfo.fwVer;
                    if (fwVersion != null) {
                        // The fw_ver and sn rows are built here from deviceInfo rather than read
                        // from the settings map, both as read-only items, and each is skipped when
                        // its value is null.
                        item = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "fw_ver", fwVersion, null,
                                SettingItem.Permission.PERMISSION_READONLY, false, true);
                        items.add(new SectionItem(item));
                    }

                    String sn = device.deviceInfo.sn;
                    if (sn != null) {
                        item = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "sn", sn, null,
                                SettingItem.Permission.PERMISSION_READONLY, false, true);
                        items.add(new SectionItem(item));
                    }

                    if (AppConfig.sdCardStatus) {
                        // card_status is listed only when sdCardStatus is set.
                        item = cmds.get("card_status");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    // Info is the last section, so startIndex is not advanced after its header.
                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_info)));
                    }
                } else if (AppConfig.compactSettings) {
                    // The compact layout keeps the same section order and header rule but regroups
                    // some rows. ev and light_frequency join the video section; video_audio,
                    // sensor_sensitivity and parking_monitor join the others section. The fatigue,
                    // speed_limit, headlight, dvr registry and collision and button-independent
                    // extras of the full layout are left out.
                    boolean has_video_mode = device.isVideoMode();
                    boolean has_photo_mode = device.isPhotoMode();

                    // streaming
                    item = cmds.get("pip_style");
                    if (item != null && !AppConfig.dvrEdition)
                        items.add(new SectionItem(item));
                    if (has_video_mode) {
                        item = cmds.get("live_resolution");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    // Same streaming header rule as in the full layout: header at 0 only when a
                    // streaming row exists.
                    if (items.size() != 0) {
                        items.add(0, new SectionItem(getString(StringRes.fn_title_camera_streaming)));
                        startIndex = items.size();
                    } else {
                        startIndex = 0;
                    }

                    // video mode
                    if (has_video_mode) {
                        item = cmds.get("video_fisheye_mode");
                        if (item != null && item.options.size() > 1)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_resolution");
                        if (item != null && !AppConfig.restrictedSettings)
                            items.add(new SectionItem(item));

                        item = cmds.get("back_video_resolution");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_fps");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_quality");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_stamp");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_stamp_date");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_stamp_time");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_stamp_driverid");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_hdr");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_wdr");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_ev");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_cyclic");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_slowmotion");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_iso");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_wb");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_spot_metering");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_codec");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_dis");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_ldc");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("video_output_format");
                        if (item != null)
                            items.add(new SectionItem(item));

                        // ev and light_frequency sit in the video section here, so they are listed
                        // only in video mode.
                        item = cmds.get("ev");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("light_frequency");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_video)));
                        startIndex = items.size();
                    }

                    // photo mode
                    if (has_photo_mode) {
                        item = cmds.get("continue_shot");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_fisheye_mode");
                        if (item != null && item.options.size() > 1)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_resolution");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_quality");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_stamp");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_stamp_date");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_stamp_time");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_stamp_driverid");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_wdr");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_ev");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_burst");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_iso");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_wb");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_exp_time");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_spot_metering");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_scene");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_output_format");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("photo_sharpness");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("photo_dis");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_photo)));
                        startIndex = items.size();
                    }

                    // others (Video / Photo)
                    if (has_video_mode) {
                        item = cmds.get("video_motion_det");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("auto_record");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("video_audio");
                        // Same audio rule as in the full layout: hidden only when sdCardStatus is
                        // set and the audio is fixed.
                        if (item != null && (!AppConfig.sdCardStatus || !device.isAudioFixed()))
                            items.add(new SectionItem(item));

                        item = cmds.get("sensor_sensitivity");
                        if (item != null)
                            items.add(new SectionItem(item));

                        // In this layout parking_monitor is listed only in video mode, under the
                        // others header.
                        item = cmds.get("parking_monitor");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_others)));
                        startIndex = items.size();
                    }

                    item = cmds.get("gps");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("gps_voice");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // ADAS
                    if (!has_adas_value) {
                        item = cmds.get("fcws");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("ldws");
                        if (item != null)
                            items.add(new SectionItem(item));

                        item = cmds.get("adas");
                        if (item != null)
                            items.add(new SectionItem(item));
                    } else {
                        // These live on the active-safety screen, opened from this row.
                        items.add(new SectionItem(new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "active_safety_setting", "", null,
                                SettingItem.Permission.PERMISSION_SETTABLE, true, false)));
                    }

                    // Here the extended header spans only gps, gps_voice and the ADAS rows.
                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_ex)));
                        startIndex = items.size();
                    }

                    // System Settings
                    if (AppConfig.cameraClock) {
                        item = cmds.get("camera_clock");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }
                    item = cmds.get("volume");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("gps_timezone");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("speed_warning");
                    if (item != null)
                        items.add(new SectionItem(item));

                    if (has_video_mode) {
                        // The g-sensor axis rows need video mode, as in the full layout.
                        item = cmds.get("gsensor_x");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("gsensor_y");
                        if (item != null)
                            items.add(new SectionItem(item));
                        item = cmds.get("gsensor_z");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    item = cmds.get("parking_monitor_emr");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("auto_screen_poweroff");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("sensor_rotate");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("back_mirror");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("back_sensor_rotate");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("button_sound");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("language");
                    if (item != null && !AppConfig.hideLanguage && !AppConfig.restrictedSettings)
                        items.add(new SectionItem(item));
                    item = cmds.get("wb");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("iso");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("back_ev");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("spot_metering");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("auto_poweroff");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("tv_mode");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("driverid");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("power_voice");
                    if (item != null)
                        items.add(new SectionItem(item));

                    if (has_video_mode) {
                        item = cmds.get("sos");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    item = cmds.get("stamp");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("stamp_iso");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("stamp_gps");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("file_cover");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("night_mode");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("parking_timelapse");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("timelapse_duration");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("poweron_action");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("format");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("camera_reset");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // wifi ssid/password
                    item = cmds.get("wifi_mode");
                    if (item != null && !AppConfig.restrictedSettings)
                        items.add(new SectionItem(item));
                    item = cmds.get("wifi");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("p2p_enable");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("date_format");
                    if (item != null)
                        items.add(new SectionItem(item));

                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_system)));
                        startIndex = items.size();
                    }

                    // info
                    item = cmds.get("camera_free");
                    if (item != null && device != null)
                        items.add(new SectionItem(item));

                    String fwVersion = device.deviceInfo.fwVer;
                    if (fwVersion != null) {
                        item = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "fw_ver", fwVersion, null,
                                SettingItem.Permission.PERMISSION_READONLY, false, true);
                        items.add(new SectionItem(item));
                    }

                    String sn = device.deviceInfo.sn;
                    if (sn != null) {
                        item = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "sn", sn, null,
                                SettingItem.Permission.PERMISSION_READONLY, false, true);
                        items.add(new SectionItem(item));
                    }

                    if (AppConfig.sdCardStatus) {
                        item = cmds.get("card_status");
                        if (item != null)
                            items.add(new SectionItem(item));
                    }

                    // Last section again, so startIndex is left as it is.
                    if (items.size() != startIndex) {
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_info)));
                    }
                } else {
                    // video resolution
                    item = cmds.get("video_resolution");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // video capture
                    item = cmds.get("video_audio");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // stamps
                    item = cmds.get("stamp");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("ev");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("light_frequency");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("language");
                    if (item != null && !AppConfig.hideLanguage && !AppConfig.restrictedSettings)
                        items.add(new SectionItem(item));

                    // camera_clock is listed whenever present, with no AppConfig.cameraClock
                    // check.
                    item = cmds.get("camera_clock");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("volume");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("button_sound");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("auto_poweroff");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("auto_screen_poweroff");
                    if (item != null)
                        items.add(new SectionItem(item));

                    item = cmds.get("driverid");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // format
                    item = cmds.get("format");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // System Reset
                    item = cmds.get("camera_reset");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // system settings
                    if (items.size() != 0) {
                        // System rows were added from index 0, so their header goes at 0 once any
                        // exist; startIndex then marks the start of the traffic safety section.
                        items.add(0, new SectionItem(getString(StringRes.fn_title_camera_system)));
                        startIndex = items.size();
                    } else {
                        startIndex = 0;
                    }

                    // traffic safety settings
                    item = cmds.get("tired_tip");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("open_light_onoff");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("motion_detect");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("parking_monitor");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("sensor_sensitivity");
                    if (item != null)
                        items.add(new SectionItem(item));

                    if (items.size() != startIndex) {
                        // Header for the traffic safety rows, inserted only when at least one of
                        // the five keys was found.
                        items.add(startIndex, new SectionItem(getString(StringRes.title_camera_traffic_safety_settings)));
                        startIndex = items.size();
                    }

                    // wifi settings
                    item = cmds.get("wifi");
                    if (item != null)
                        items.add(new SectionItem(item));
                    item = cmds.get("p2p_enable");
                    if (item != null)
                        items.add(new SectionItem(item));

                    if (items.size() != startIndex) {
                        // Same rule for the wifi section.
                        items.add(startIndex, new SectionItem(getString(StringRes.title_camera_wifi_settings)));
                        startIndex = items.size();
                    }

                    // info
                    item = cmds.get("camera_free");
                    if (item != null)
                        items.add(new SectionItem(item));

                    // fw version & serial number
                    String fwVersion = device.deviceInfo.fwVer;
                    if (fwVersion != null) {
                        item = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "fw_ver", fwVersion, null,
                                SettingItem.Permission.PERMISSION_READONLY, false, true);
                        items.add(new SectionItem(item));
                    }

                    String sn = device.deviceInfo.sn;
                    if (sn != null) {
                        item = new SettingItem(SettingItem.SettingScope.TYPE_CAMERA, "sn", sn, null,
                                SettingItem.Permission.PERMISSION_READONLY, false, true);
                        items.add(new SectionItem(item));
                    }

                    if (items.size() != startIndex) {
                        // Info is last, so startIndex is not advanced.
                        items.add(startIndex, new SectionItem(getString(StringRes.fn_title_camera_info)));
                    }
                }

                // A camera page is added even when no row qualified. The device is stored as the
                // page's cameraInfo, which is how pages are matched back to cameras.
                this.folders.add(new CategorySection(DrawableRes.mc_actionbar_folder_camera, device.name, items, device));
            }
        }

        // app settings
        HashMap<String, SettingItem> appSettings = AppSettingsRegistry.getInstance().settings;
        // App page rows come from the registry, filtered by edition flags; each is listed only
        // when the registry holds its key.
        ArrayList<SectionItem> appItems = new ArrayList<>();
        SettingItem item;

        item = appSettings.get("auto_reconnect");
        if (item != null)
            appItems.add(new SectionItem(item));

        // The branded edition hides file_sort and file_cache_clear.
        if (!AppConfig.brandedEdition) {
            item = appSettings.get("file_sort");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        if (!AppConfig.brandedEdition) {
            item = appSettings.get("file_cache_clear");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        // map_setting and offlinemap need mapEnabled with neither the dvr nor the branded edition,
        // while speed_unit below only excludes the branded edition.
        if (AppConfig.mapEnabled && !AppConfig.dvrEdition && !AppConfig.brandedEdition) {
            item = appSettings.get("map_setting");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        if (AppConfig.mapEnabled && !AppConfig.brandedEdition) {
            item = appSettings.get("speed_unit");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        // app_company, app_name, app_website, app_copyright and app_licenses are listed only in
        // the branded edition.
        if (AppConfig.brandedEdition) {
            item = appSettings.get("app_company");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        if (AppConfig.brandedEdition) {
            item = appSettings.get("app_name");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        // app_version is hidden in the dvr edition.
        if (!AppConfig.dvrEdition) {
            item = appSettings.get("app_version");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        if (AppConfig.brandedEdition) {
            item = appSettings.get("app_website");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        if (AppConfig.brandedEdition) {
            item = appSettings.get("app_copyright");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        if (AppConfig.brandedEdition) {
            item = appSettings.get("app_licenses");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        // Both OTA rows depend on otaUpdate alone.
        if (AppConfig.otaUpdate) {
            item = appSettings.get("app_ota");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        if (AppConfig.otaUpdate) {
            item = appSettings.get("fw_ota");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        if (AppConfig.mapEnabled && !AppConfig.dvrEdition && !AppConfig.brandedEdition) {
            item = appSettings.get("offlinemap");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        if (AppConfig.disclaimer) {
            item = appSettings.get("app_disclaimer");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        // app_about is hidden in both the dvr and branded editions.
        if (!AppConfig.dvrEdition && !AppConfig.brandedEdition) {
            item = appSettings.get("app_about");
            if (item != null)
                appItems.add(new SectionItem(item));
        }

        // The app info header goes at 0 only when some row qualified; the app page itself is added
        // either way, with null cameraInfo.
        if (appItems.size() != 0)
            appItems.add(0, new SectionItem(getString(StringRes.fn_title_app_info)));
        this.folders.add(new CategorySection(DrawableRes.mc_actionbar_folder_local, getString(StringRes.fn_title_app_setting),
                appItems, null));

        // The adapter is told once all pages are in place and before setCurrentItem picks a
        // position in the new list.
        adapter.notifyDataSetChanged();

        // open the page of the current camera, or the first page if there is none
        int position = 0;
        // Picks the first page whose cameraInfo equals cameraDevice; a null cameraDevice matches
        // the app page, the only page with null cameraInfo. If the camera is gone, position stays
        // 0. Example: devices A, a phone and B give folders [A, B, app]; cameraDevice B picks 1,
        // null picks 2, a removed camera picks 0.
        for (int i = 0; i < folders.size(); i++) {
            CategorySection folder = folders.get(i);
            if ((cameraDevice == null && folder.cameraInfo == null)
                    || (cameraDevice != null && cameraDevice.equals(folder.cameraInfo))) {
                position = i;
                break;
            }
        }

        // The title is set here directly rather than left to the page listener, so it matches the
        // chosen page even if the pager reports no page change.
        getFNActionBar().setTitle(folders.get(position).title, null);

        // With only the app page, null and false are passed, so tapping the title opens no popup.
        getFNActionBar().setActionBarListener(folders.size() > 1 ? actionBarListener : null, folders.size() > 1);

        viewPager.setCurrentItem(position);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The settings screen is locked to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getFNActionBar().setCoverMode(false);

        // The title stays cleared until buildFolders sets it from the chosen page.
        getFNActionBar().setTitle(0, null);
        getFNActionBar().hideLeftButton();
        getFNActionBar().hideRightButton();

        // Inflated without a parent; the returned view is attached by the fragment framework.
        View view = inflater.inflate(LayoutRes.mc_fragment_setting, null);

        this.scaler.scaleView(view);

        viewPager = (FNViewPager) view.findViewById(ResourceIds.vp);
        // The adapter gets the pager and the pager gets its listener before buildFolders runs,
        // which needs viewPager for setCurrentItem.
        adapter.setViewPager(viewPager);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageListener);

        // Pages are built from the current camera list first, because syncCameraModes walks the
        // pages that buildFolders produced.
        buildFolders(CameraDevice.getAll());
        syncCameraModes();
        return view;
    }

    // Switches remote cameras that are not in the default capture mode to it
    private void syncCameraModes() {
        // The stored default_mode is read as a CameraMode ordinal. With no stored value it
        // defaults to photo or video, following AppConfig.photoCamera. A stored number
        // outside the enum range would fail the array lookup.
        final CameraMode mode = CameraMode.values()[GpsPrefs.getInt("default_mode",
                (AppConfig.photoCamera ? CameraMode.MODE_PHOTO : CameraMode.MODE_VIDEO).ordinal())];
        // A one-element array so the anonymous threads can change the count; it is also the lock
        // they share. It counts the switch requests that are still running.
        final int counter[] = new int[] { 0 };
        // Threads are collected and started only after the dialog is shown, so a quick thread
        // cannot dismiss it before it appears.
        final ArrayList<Thread> threads = new ArrayList<>();

        for (final CategorySection folder : folders) {
            final CameraDevice device = folder.cameraInfo;
            // Only remote cameras not already in the default mode's family are considered.
            // Example: default MODE_PHOTO with a camera in video mode qualifies; default
            // MODE_VIDEO_TIMELAPSE with a camera already in video mode does not.
            if (device != null && device.type == CameraDevice.CameraType.CAMERA_REMOTE
                    && ((mode == CameraMode.MODE_VIDEO || mode == CameraMode.MODE_VIDEO_TIMELAPSE) && !device.isVideoMode()
                    || (mode == CameraMode.MODE_PHOTO || mode == CameraMode.MODE_PHOTO_TIMELAPSE
                    || mode == CameraMode.MODE_PHOTO_SELFTIMER) && !device.isPhotoMode())) {
                // Cameras without a mode setting are left alone.
                final SettingItem modeSetting = device.deviceInfo.settings.get("mode");
                if (modeSetting != null) {
                    Thread thread;
                    // Video is the target when the camera supports video and either lacks photo
                    // support or the default is a video mode. A video-only camera is therefore set
                    // to video even when the default is a photo mode.
                    if (device.isVideoSupported() && (!device.isPhotoSupported() || mode == CameraMode.MODE_VIDEO || mode == CameraMode.MODE_VIDEO_TIMELAPSE)) {
                        // This continue skips the camera before the counter is raised or a thread
                        // is made.
                        if (modeSetting.status.equals("video")) {
                            // already video mode
                            continue;
                        }

                        // Raised on this thread before any worker starts, so the count is complete
                        // before the first decrement.
                        counter[0]++;

                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // On success, other screens are told through FragmentNavigator; on
                                // failure nothing is reported, but the counter still drops below.
                                if (device.setSetting(modeSetting, "video", false, true).success) {
                                    FragmentNavigator.notifySettingChanged(modeSetting);
                                }

                                // The thread that brings the count to zero dismisses the progress
                                // dialog, whether its own request succeeded or not.
                                synchronized (counter) {
                                    if (--counter[0] == 0) {
                                        ProgressHelper.dismiss();
                                    }
                                }
                            }
                        });
                    } else {
                        // Photo branch: skip when the camera lacks photo support, when it also
                        // supports video and the default is not a photo mode, or when mode is
                        // already photo. Example: default MODE_PHOTO, camera supports both and
                        // reports video, so none of these hold and it is switched to photo.
                        if (!device.isPhotoSupported() || device.isVideoSupported() && mode != CameraMode.MODE_PHOTO
                                && mode != CameraMode.MODE_PHOTO_TIMELAPSE && mode != CameraMode.MODE_PHOTO_SELFTIMER
                                || modeSetting.status.equals("photo")) {
                            continue;
                        }

                        counter[0]++;

                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (device.setSetting(modeSetting, "photo", false, true).success) {
                                    FragmentNavigator.notifySettingChanged(modeSetting);
                                }

                                synchronized (counter) {
                                    if (--counter[0] == 0) {
                                        ProgressHelper.dismiss();
                                    }
                                }
                            }
                        });
                    }
                    // A thread exists here on both branches, since each skip path used continue
                    // first.
                    threads.add(thread);
                }
            }
        }

        // The dialog appears only when at least one switch was queued; with none, no thread exists
        // that could dismiss it.
        if (counter[0] > 0) {
            ProgressHelper.show(getActivity(), getString(StringRes.fn_title_progressdialog), getString(StringRes.fn_message_progressdialog));
        }
        for (Thread t : threads) {
            t.start();
        }
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> devices) {
        // Rebuilds all pages; the open page stays on cameraDevice if that camera is still in the
        // new list.
        buildFolders(devices);
    }

    @Override
    public void onSettingsChanged(SettingItem... settings) {
        // Settings are checked in order, and the first one that needs a reload ends the method, so
        // later settings in the same call are not inspected.
        for (SettingItem setting : settings) {
            // A mode change, or in the branded edition a status of record, calls this fragment's
            // onResume directly instead of rebuilding the pages.
            if (setting.type.equals("mode")
                    || (AppConfig.brandedEdition && setting.type.equals("status") && setting.status.equals("record"))) {
                onResume();
                return;
            } else if (setting.type.equals("camera_reset") || AppConfig.reloadOnAnySetting) {
                buildFolders(CameraDevice.getAll());
                return;
            }
        }

        // Reached only when no setting asked for a reload, including a call with no settings; the
        // shown rows are refreshed in place.
        adapter.refreshAdapters(settings);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        scaler = new BitmapCache(getActivity(), 1080, 1920, 0);
        // folders and the adapter must exist before onCreateView, which attaches the adapter to
        // the pager and calls buildFolders.
        this.folders = new ArrayList<>();
        this.adapter = new SectionPagerAdapter(getActivity(), folders);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Clears pendingUpdate on the camera of the page last opened, or on the one passed to show
        // if no page change happened.
        if (cameraDevice != null && cameraDevice.pendingUpdate) {
            cameraDevice.pendingUpdate = false;
        }
    }

    @Override
    public void onResume() {
        // Only the first page is checked, which is the first non-phone camera with settings; if it
        // is the app page, its null cameraInfo stops the check. folders.get(0) relies on
        // buildFolders having run, which always leaves at least the app page.
        if (AppConfig.dvrEdition && folders.get(0).cameraInfo != null
                && folders.get(0).cameraInfo.deviceInfo.settings.get("dvr_unlock") != null) {
            final CameraDevice unlockDevice = folders.get(0).cameraInfo;
            final SettingItem unlockSetting = unlockDevice.deviceInfo.settings.get("dvr_unlock");
            // The dvr_unlock write runs on a new thread and its result is not checked.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    unlockDevice.setSetting(unlockSetting, "", false, false);
                }
            }).start();
        }

        // super.onResume runs once the unlock thread has been started, not after it finishes.
        super.onResume();
    }
}
