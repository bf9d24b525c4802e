/*
 * Shows storage figures for the folder where event recordings are saved, and lets the user set a
 * storage limit in GB by typing it or by dragging a knob over a four-colour bar. onCreateView
 * reads total, free and used bytes for that folder and places every view at fixed pixel margins.
 * It restores the bar widths from the "storage_available_limit" setting, then installs an input
 * filter, a knob touch listener and a text watcher that share the one-element width arrays. It
 * then builds one section per non-phone camera and starts background mode switches for remote
 * cameras. onPause completes the typed limit and, under remoteControl, sends it from a background
 * thread; onSettingsChanged also calls it when the mode changes.
 */
package com.zenlavik.fnmulticam.sections;

import static com.zenlavik.fnmulticam.camera.CameraDevice.CameraType.CAMERA_PHONE;
import static com.zenlavik.fnmulticam.camera.CameraDevice.CameraType.CAMERA_REMOTE;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.dialog.ProgressHelper;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.appinfo.ErrorReporter;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import lib.view.scale.BitmapCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StorageFragment extends BaseFragment {
    /**
     * Stores the camera before navigating because onCreateView reads camera.deviceInfo.settings
     * with no null check, so the camera must be set before the view is built; fromExtreme is
     * passed through to the navigator unchanged.
     */
    public static void show(CameraDevice camera, boolean fromExtreme) {
        StorageFragment f = new StorageFragment();

        f.camera = camera;

        FragmentNavigator.show(f, fromExtreme);
    }

    /**
     * Label, number and "GB" unit views for the available, limit, save-available and over-limit
     * rows; their positions come from margins set in onCreateView, not from the inflated layout.
     */
    private TextView availableLabel, numAvailable, availableUnit, numLimit, limitLabel, numSaveAvailable
            , overLimitLabel, numOverLimit, overLimitUnit;
    private TextView usedLabel, numUsed, usedUnit, saveAvailableLabel, saveAvailableUnit, limitUnit;
    private EditText limitInput;
    /**
     * Bars sized from byte shares, laid left to right as used (blue), over limit (red), save
     * available (green) and limit (gray); the dots are the matching row markers.
     */
    private View blueBar, greenBar, grayBar, redBar, blueDot, greenDot, grayDot, redDot;
    private ImageView knobView;

    /**
     * Set by show and by the unregistered page listener; refreshItems compares it against each
     * section to choose the action bar title.
     */
    private CameraDevice camera;

    private BitmapCache bitmapCache;

    /**
     * One section per non-phone camera; the adapter holds this same list object, so refreshItems
     * clears and refills it in place rather than replacing it.
     */
    private ArrayList<CategorySection> items;

    private SectionPagerAdapter adapter;

    public StorageFragment() {
        // Page change listener; it is created here but never registered
        new androidx.viewpager.widget.ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                CategorySection item = items.get(position);
                getFNActionBar().setTitle(item.title, null);
                camera = items.get(position).cameraInfo;
            }
        };
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here so onCreateView can scale the inflated view tree with it.
        bitmapCache = new BitmapCache(getActivity(), 1080, 1920, 0);

        items = new ArrayList<>();

        // The adapter receives the live list, which is why refreshItems must call
        // notifyDataSetChanged after refilling it.
        adapter = new SectionPagerAdapter(getActivity(), items);
    }

    /**
     * Rebuilds the sections from the given cameras, then titles the action bar after the section
     * of the current camera. For cameras [phone, A, B] with camera == B, items becomes [A, B] and
     * index 1 is picked; if camera is not in the list, index 0 is used.
     */
    private void refreshItems(ArrayList<CameraDevice> cameras) {
        items.clear();

        ArrayList<SectionItem> sectionItems;
        HashMap<String, SettingItem> settings;
        SettingItem item;

        for (CameraDevice cameraInfo : cameras) {
            if (cameraInfo.type == CAMERA_PHONE) {
                continue;
            }

            // The item map comes from the app-wide registry, not from the camera, so every section
            // is built from the same two setting items.
            settings = AppSettingsRegistry.getInstance().settings;

            sectionItems = new ArrayList<>();

            // With no registry map, the camera gets no section at all, not an empty one.
            if (settings != null) {

                item = settings.get("storage_available");

                if (item != null) {
                    sectionItems.add(new SectionItem(item));
                }

                item = settings.get("storage_available_limit");

                if (item != null) {
                    sectionItems.add(new SectionItem(item));
                }

                // Only items that exist are added, so a section may hold zero, one or two entries.
                items.add(new CategorySection(
                        DrawableRes.mc_actionbar_folder_camera
                        , getActivity().getString(StringRes.title_storage_available_limit_setting)
                        , sectionItems
                        , cameraInfo));
            }
        }

        // Notified once, after the whole list is rebuilt, so the adapter never sees a half-filled
        // list.
        adapter.notifyDataSetChanged();

        int i = 0;

        int size = items.size();

        for (i = 0; i < size; ++i) {
            CategorySection section = items.get(i);

            // Every section's cameraInfo came from a camera whose type was read above, so it is
            // non-null; a null camera therefore finds no match and falls through to index 0.
            if (camera == null) {
                if (section.cameraInfo == null) {
                    break;
                }
            } else {
                if (camera.equals(section.cameraInfo)) {
                    break;
                }
            }
        }

        // Fall back to the first section when the current camera is not listed
        if (i >= size) {
            i = 0;
        }
        // With no sections, the title is left unchanged.
        if (size > 0) {
            getFNActionBar().setTitle(items.get(i).title, null);
        }

        getFNActionBar().setActionBarListener((FNActionBar.ActionBarListener) null, false);
    }

    /**
     * Brings each remote camera into the photo or video family of the saved default mode, running
     * one thread per camera that needs a switch. A shared counter tracks the running switches, and
     * the thread that brings it to zero dismisses the progress dialog.
     */
    private void refreshCameraModes() {
        // The saved value is used as an ordinal into values(), so it must be in range or the
        // indexing throws; without a saved value the default is photo or video according to
        // AppConfig.photoCamera.
        CameraMode mode = CameraMode.values()[GpsPrefs.getInt("default_mode",
                (AppConfig.photoCamera ? CameraMode.MODE_PHOTO : CameraMode.MODE_VIDEO).ordinal())];

        // Number of mode switches still running
        final int[] pending = {0};
        final ArrayList<Thread> threads = new ArrayList<>();

        for (CategorySection section : items) {
            final CameraDevice cameraInfo = section.cameraInfo;

            // Only remote cameras whose current mode is outside the target family qualify; for
            // example, a target of MODE_VIDEO_TIMELAPSE with a camera where isVideoMode() is
            // false.
            if (cameraInfo != null && cameraInfo.type == CAMERA_REMOTE
                    && ((mode == CameraMode.MODE_VIDEO || mode == CameraMode.MODE_VIDEO_TIMELAPSE) && !cameraInfo.isVideoMode()
                    || (mode == CameraMode.MODE_PHOTO || mode == CameraMode.MODE_PHOTO_TIMELAPSE
                    || mode == CameraMode.MODE_PHOTO_SELFTIMER) && !cameraInfo.isPhotoMode())) {
                // The mode item is read from the camera's own device settings, unlike the app-wide
                // storage items.
                final SettingItem modeItem = cameraInfo.deviceInfo.settings.get("mode");

                if (modeItem != null) {
                    Thread thread;

                    // Video is chosen when the camera supports video and either lacks photo
                    // support or the target is in the video family. For example, a video-only
                    // camera with a photo target still goes to "video".
                    if (cameraInfo.isVideoSupported() && (!cameraInfo.isPhotoSupported()
                            || mode == CameraMode.MODE_VIDEO || mode == CameraMode.MODE_VIDEO_TIMELAPSE)) {
                        if (modeItem.status.equals("video")) {
                            continue;
                        }

                        // Counted on this thread before any thread starts, so the count is
                        // complete before the first decrement can happen.
                        pending[0]++;

                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // notifySettingChanged fires only on success, but the counter
                                // below is decremented either way, so the dialog closes even when
                                // a switch fails.
                                if (cameraInfo.setSetting(modeItem, "video", false, true).success) {
                                    FragmentNavigator.notifySettingChanged(modeItem);
                                }

                                // Threads decrement concurrently, so the read-modify-write must
                                // hold the lock for exactly one of them to see zero.
                                synchronized (pending) {
                                    if (--pending[0] == 0) {
                                        ProgressHelper.dismiss();
                                    }
                                }
                            }
                        });
                    } else {
                        // Skips the switch when the camera cannot take photos, when it supports
                        // video and the target is not a photo mode, or when it already reports
                        // "photo".
                        if (!cameraInfo.isPhotoSupported()
                                || cameraInfo.isVideoSupported() && mode != CameraMode.MODE_PHOTO
                                && mode != CameraMode.MODE_PHOTO_TIMELAPSE && mode != CameraMode.MODE_PHOTO_SELFTIMER
                                || modeItem.status.equals("photo")) {
                            continue;
                        }

                        pending[0]++;

                        thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (cameraInfo.setSetting(modeItem, "photo", false, true).success) {
                                    FragmentNavigator.notifySettingChanged(modeItem);
                                }

                                synchronized (pending) {
                                    if (--pending[0] == 0) {
                                        ProgressHelper.dismiss();
                                    }
                                }
                            }
                        });
                    }

                    // Threads are only collected here and not started yet, so the count is final
                    // before the progress dialog decision below.
                    threads.add(thread);
                }
            }
        }

        // The dialog is shown only if at least one switch is pending, before the switches start.
        if (pending[0] > 0) {
            ProgressHelper.show(getActivity(), getString(StringRes.fn_title_progressdialog), getString(StringRes.fn_message_progressdialog));
        }

        // Starting only after the dialog is shown means the last thread's dismiss cannot come
        // before the show.
        for (Thread t : threads) {
            t.start();
        }
    }

    /**
     * Builds the storage screen in several steps: it reads the partition figures, positions all
     * views in pixels, draws the bars from the saved limit, and installs the three listeners that
     * keep the bars, the knob and the text in step.
     */
    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The pixel layout below is computed from the display width, so it is locked to portrait.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getFNActionBar().setCoverMode(false);
        getFNActionBar().setTitle(0, null);
        getFNActionBar().hideLeftButton();
        getFNActionBar().hideRightButton();

        // Inflated without a parent; each child then gets new RelativeLayout.LayoutParams,
        // replacing whatever the inflated layout set.
        View v = inflater.inflate(LayoutRes.mc_fragment_storage, null);

        bitmapCache.scaleView(v);

        RelativeLayout mainLayout = (RelativeLayout) v.findViewById(ResourceIds.fragment_storage);

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppConfig.remoteControl) {
                    // Reset the screen brightness to the system default

                    final WindowManager.LayoutParams attribute = getActivity().getWindow().getAttributes();
                    attribute.screenBrightness = -1.0f;
                    getActivity().getWindow().setAttributes(attribute);
                }

            }
        });

        // The "phone" save place uses filesPath; any other status, or a missing "se_saveplace"
        // item, uses eventRecPath.
        String file_path = null;

        HashMap<String, SettingItem> settings = camera.deviceInfo.settings;
        SettingItem item = settings.get("se_saveplace");
        if (item != null) {
            if (item.status.equals("phone")) {
                file_path = MultiCamApplication.filesPath + "EventRec/";
            } else {
                file_path = MultiCamApplication.eventRecPath + "EventRec/";
            }
        } else {
            file_path = MultiCamApplication.eventRecPath + "EventRec/";
        }

        // getTotalSpace and getFreeSpace report the partition that holds the path and return 0
        // when the path names no partition.
        File f = new File(file_path);
        final long totalBytes = f.getTotalSpace();
        long freeBytes = f.getFreeSpace();
        final long usedBytes = totalBytes - freeBytes;

        // Decimal gigabytes (10^9 bytes); for example, 32,000,000,000 free bytes formats as
        // "32.0".
        final float denominator = (1000 * 1000 * 1000);
        // Locale.US keeps "." as the decimal separator, because this string is parsed back with
        // Float.parseFloat by every listener as the upper bound for the limit.
        final String availableSpace = String.format(Locale.US, "%.1f", (freeBytes / denominator));

        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // Leaves 60 px on each side, matching the bars' 60 px left margin; a 1080 px wide screen
        // gives 960.
        final int barLength = size.x - 120;

        // Used share of the bar; for example, 24 of 64 GB on a 960 px bar gives 360. One-element
        // arrays let the listeners below update the widths.
        final int[] widthUsed = new int[]{(int) (((float) usedBytes / (float) totalBytes) * barLength)};
        // Remain 0 unless a saved limit is found below.
        final int[] widthLimit = {0}, widthOver = {0}, widthSave = {0};

        // Available storage section
        availableLabel = (TextView) v.findViewById(ResourceIds.tv_storage_available);
        // Each row shares a vertical band: the dot is at x 60, the label at x 120, and the number
        // and unit are aligned to the right edge with right margins of 120 and 60.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(60, 120, 0, 0);
        availableLabel.setLayoutParams(lp);

        numAvailable = (TextView) v.findViewById(ResourceIds.num_storage_available);
        numAvailable.setText(availableSpace);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 80, 140, 0);
        numAvailable.setLayoutParams(lp);

        availableUnit = (TextView) v.findViewById(ResourceIds.txt_gb);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 120, 60, 0);
        availableUnit.setLayoutParams(lp);

        numLimit = (TextView) v.findViewById(ResourceIds.txt_storage_available_limit);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 220, 60, 0);
        numLimit.setLayoutParams(lp);

        // Top y of all four bars; the listeners read this field, so the wide-screen value set
        // below also applies to them.
        barTop = 340;

        // Used storage section
        blueDot = v.findViewById(ResourceIds.view_blue_point);
        lp = new RelativeLayout.LayoutParams(20, 20);
        lp.setMargins(60, 460, 0, 0);
        blueDot.setLayoutParams(lp);

        usedLabel = (TextView) v.findViewById(ResourceIds.tv_used);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(120, 440, 0, 0);
        usedLabel.setLayoutParams(lp);

        numUsed = (TextView) v.findViewById(ResourceIds.num_used);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 440, 120, 0);
        numUsed.setLayoutParams(lp);

        usedUnit = (TextView) v.findViewById(ResourceIds.txt_used_gb);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 450, 60, 0);
        usedUnit.setLayoutParams(lp);

        // Save available storage section
        greenDot = v.findViewById(ResourceIds.view_green_point);
        lp = new RelativeLayout.LayoutParams(20, 20);
        lp.setMargins(60, 560, 0, 0);
        greenDot.setLayoutParams(lp);

        saveAvailableLabel = (TextView) v.findViewById(ResourceIds.tv_save_available);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(120, 540, 0, 0);
        saveAvailableLabel.setLayoutParams(lp);

        numSaveAvailable = (TextView) v.findViewById(ResourceIds.num_save_available);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 540, 120, 0);
        numSaveAvailable.setLayoutParams(lp);

        saveAvailableUnit = (TextView) v.findViewById(ResourceIds.txt_save_available_gb);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 550, 60, 0);
        saveAvailableUnit.setLayoutParams(lp);

        // Available limit storage section
        grayDot = v.findViewById(ResourceIds.view_gray_point);
        lp = new RelativeLayout.LayoutParams(20, 20);
        lp.setMargins(60, 660, 0, 0);
        grayDot.setLayoutParams(lp);

        limitLabel = (TextView) v.findViewById(ResourceIds.tv_storage_available_limit_setting);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(120, 640, 0, 0);
        limitLabel.setLayoutParams(lp);

        limitInput = (EditText) v.findViewById(ResourceIds.num_storage_available_limit_setting);
        lp = new RelativeLayout.LayoutParams(200, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 616, 120, 0);
        limitInput.setLayoutParams(lp);

        limitUnit = (TextView) v.findViewById(ResourceIds.txt_storage_available_limit_setting_gb);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 650, 60, 0);
        limitUnit.setLayoutParams(lp);

        // Over limit size section
        redDot = v.findViewById(ResourceIds.view_red_point);
        lp = new RelativeLayout.LayoutParams(20, 20);
        lp.setMargins(60, 760, 0, 0);
        redDot.setLayoutParams(lp);

        overLimitLabel = (TextView) v.findViewById(ResourceIds.tv_over_limit);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(120, 740, 0, 0);
        overLimitLabel.setLayoutParams(lp);

        numOverLimit =  (TextView) v.findViewById(ResourceIds.num_over_limit);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 740, 120, 0);
        numOverLimit.setLayoutParams(lp);

        overLimitUnit = (TextView) v.findViewById(ResourceIds.txt_over_limit_gb);
        lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lp.setMargins(0, 750, 60, 0);
        overLimitUnit.setLayoutParams(lp);

        blueBar = v.findViewById(ResourceIds.view_blue);
        redBar = v.findViewById(ResourceIds.view_red);
        greenBar = v.findViewById(ResourceIds.view_green);
        grayBar = v.findViewById(ResourceIds.view_gray);
        knobView = (ImageView) v.findViewById(ResourceIds.iv_ctrl);
        knobView.bringToFront();

        // Larger layout for wide screens
        if (size.x > 1400) {
            availableLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(60, 130, 0, 0);
            availableLabel.setLayoutParams(lp);

            numAvailable.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 130, 200, 0);
            numAvailable.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 270, 60, 0);
            numLimit.setLayoutParams(lp);

            barTop = 440;
            // Used storage section
            lp = new RelativeLayout.LayoutParams(20, 20);
            lp.setMargins(60, 630, 0, 0);
            blueDot.setLayoutParams(lp);

            usedLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(120, 600, 0, 0);
            usedLabel.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 580, 160, 0);
            numUsed.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 600, 60, 0);
            usedUnit.setLayoutParams(lp);

            // Save available storage section
            lp = new RelativeLayout.LayoutParams(20, 20);
            lp.setMargins(60, 780, 0, 0);
            greenDot.setLayoutParams(lp);

            saveAvailableLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(120, 750, 0, 0);
            saveAvailableLabel.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 730, 160, 0);
            numSaveAvailable.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 750, 60, 0);
            saveAvailableUnit.setLayoutParams(lp);

            // Available limit storage section
            lp = new RelativeLayout.LayoutParams(20, 20);
            lp.setMargins(60, 930, 0, 0);
            grayDot.setLayoutParams(lp);

            limitLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(120, 900, 0, 0);
            limitLabel.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(260, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 826, 160, 0);
            limitInput.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 900, 60, 0);
            limitUnit.setLayoutParams(lp);

            // Over limit storage section
            lp = new RelativeLayout.LayoutParams(20, 20);
            lp.setMargins(60, 1080, 0, 0);
            redDot.setLayoutParams(lp);

            overLimitLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(120, 1050, 0, 0);
            overLimitLabel.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 1030, 160, 0);
            numOverLimit.setLayoutParams(lp);

            lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            lp.setMargins(0, 1050, 60, 0);
            overLimitUnit.setLayoutParams(lp);
        }

        // Set used storage space
        numUsed.setText(String.format("%.1f", (usedBytes / denominator)));

        // Limits typed input to a decimal number with at most one fractional digit, between 1 and
        // availableSpace. It first builds newVal, the text that would result from the edit, and
        // then decides whether to keep, replace or drop the incoming text. For example, with
        // availableSpace "32.0", typing "5" after "3" gives "35", which is above the bound, so the
        // field is set to "32.0" and the keystroke is dropped.
        InputFilter limitChecker = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // check limit input
                String newVal = null;
                // Matches digits only, including the empty string.
                Pattern mPattern = Pattern.compile("[0-9]*");

                // A leading "." in an empty field becomes "0.".
                if (dest.length() == 0 && source.equals(".")) {
                    return "0.";
                }

                StringBuilder tmp = new StringBuilder(dest.toString());
                // The source is inserted at the cursor; for a deletion the source is empty, so the
                // replaced range is removed next instead. For example, deleting the "5" of "12.5"
                // gives "12.".
                newVal = tmp.insert(dstart, source).toString();

                if (source.length() == 0) {
                    if (dend > dstart) {
                        newVal = tmp.delete(dstart, dend).toString();
                    }
                }


                // The incoming text may hold only digits, plus one "." when the field has none
                // yet; other text is dropped.
                Matcher matcher = mPattern.matcher(source);
                if (dest.toString().contains(".")) {
                    if (!matcher.matches() && !source.equals("")) {
                        return "";
                    }
                } else {
                    // Without a "." in the field, one dotted number such as "3.5" is allowed as
                    // incoming text.
                    if (!matcher.matches() && !source.toString().matches("[0-9]*\\.[0-9]*") && !source.equals("")) {
                        return "";
                    }
                }

                if (!newVal.isEmpty()) {
                    if (Float.parseFloat(newVal) > Float.parseFloat(availableSpace)) {
                        // Multi-character text into an empty field is accepted even above the
                        // bound; only edits to existing text are clamped.
                        if (dest.length() == 0 && source.length() > 1) {
                            return source;
                        } else {
                            limitInput.setText(availableSpace);
                            numLimit.setText(availableSpace + " GB");
                            return "";
                        }
                    } else if (Float.parseFloat(newVal) < 1) {
                        limitInput.setText("1.0");
                        numLimit.setText("1.0 GB");
                        return "";
                    }
                }

                // Allow only one digit after the decimal point
                String[] wholeVals = dest.toString().split("\\.");
                // Blocks insertions within the last character of a field that already has one
                // fractional digit: "3.5" with the cursor at 3 is refused, while inserting at 0 is
                // allowed. For a deletion the source is already empty, so returning "" still
                // deletes.
                if (wholeVals.length > 1 && wholeVals[1].length() == 1 && (dest.length() - dstart) < 2) {
                    return "";
                } else {
                    // null keeps the incoming text as typed.
                    return null;
                }
            }
        };
        limitInput.setFilters(new InputFilter[]{limitChecker});

        // The knob is 36 px wide (knobRad * 3), so 18 px is half its width.
        int knobRad = 12;
        float sysLimit = denominator;
        // Bar width of one GB
        final int sectionWidth = (int) (barLength * (sysLimit / totalBytes));

        // Restore the progress bars from limit setting
        final float limitGB;
        // Read from the app-wide registry, the same item onPause writes.
        SettingItem limit = AppSettingsRegistry.getInstance().settings.get("storage_available_limit");
        if (limit != null) {
            String limitVal = limit.getDisplayValue(getActivity());
            // Drops the last two characters, so the display value must end in a two-character unit
            // such as "GB" or parseFloat below throws.
            limitVal = limitVal.substring(0, limitVal.length() - 2);

            limitGB = Float.parseFloat(limitVal);

            limitInput.setText(limitVal);
            numLimit.setText(limitVal + " GB");

            float limitBytes = limitGB * 1000 * 1000 * 1000;
            // For example, 8 GB of 64 GB on a 960 px bar gives 120.
            widthLimit[0] = (int) ((limitBytes / totalBytes) * barLength);

            // The limit fits in free space, so red stays 0 and green fills the gap between used
            // and the gray limit at the right end. With used 360 and limit 120 on 960, green is
            // 480 and gray starts at 60 + 360 + 480 = 900. The knob at 360 + 42 + 480 = 882 is
            // centred on that boundary, since 42 = 60 - 18.
            if (limitGB <= Float.parseFloat(availableSpace)) {
                lp = new RelativeLayout.LayoutParams(widthUsed[0], 20);
                lp.setMargins(60, barTop, 0, 0);
                blueBar.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(widthOver[0], 20);
                lp.setMargins(widthUsed[0] + 60, barTop, 0, 0);
                redBar.setLayoutParams(lp);

                widthSave[0] = barLength - widthUsed[0] - widthLimit[0];
                lp = new RelativeLayout.LayoutParams(widthSave[0], 20);
                lp.setMargins(widthUsed[0] + 60, barTop, 0, 0);
                greenBar.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(widthLimit[0], 20);
                lp.setMargins(widthUsed[0] + 60 + widthOver[0] + widthSave[0], barTop, 0, 0);
                grayBar.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(knobRad * 3, 150);
                lp.setMargins((widthUsed[0] + 42 + widthOver[0] + widthSave[0]), barTop - 50, 0, 0);
                knobView.setLayoutParams(lp);

                // Total minus used is the free byte count, so this is free space minus the limit;
                // a negative result is shown as "0".
                float numSaveVal = (totalBytes - usedBytes - limitBytes) / denominator;
                numSaveAvailable.setText(String.format("%.1f", numSaveVal));
                if(numSaveVal < 0) {
                    numSaveAvailable.setText("0");
                }

                overLimitLabel.setVisibility(View.GONE);
                redDot.setVisibility(View.GONE);
                numOverLimit.setVisibility(View.GONE);
                overLimitUnit.setVisibility(View.GONE);
            } else {
                widthOver[0] = widthUsed[0] + widthLimit[0] - barLength;
                if (widthOver[0] < 0) {
                    widthOver[0] = 0;
                }
                widthUsed[0] -= widthOver[0];

                lp = new RelativeLayout.LayoutParams(widthUsed[0], 20);
                lp.setMargins(60, barTop, 0, 0);
                blueBar.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(widthOver[0], 20);
                lp.setMargins(widthUsed[0] + 60, barTop, 0, 0);
                redBar.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(widthSave[0], 20);
                lp.setMargins(widthUsed[0] + 60 + widthOver[0], barTop, 0, 0);
                greenBar.setLayoutParams(lp);

                widthLimit[0] -= widthOver[0];
                lp = new RelativeLayout.LayoutParams(widthLimit[0], 20);
                lp.setMargins(widthUsed[0] + 60 + widthOver[0] + widthSave[0], barTop, 0, 0);
                grayBar.setLayoutParams(lp);

                lp = new RelativeLayout.LayoutParams(knobRad * 3, 150);
                lp.setMargins((widthUsed[0] + 42), barTop - 50, 0, 0);
                knobView.setLayoutParams(lp);

                numSaveAvailable.setText("0");
                overLimitLabel.setVisibility(View.VISIBLE);
                redDot.setVisibility(View.VISIBLE);
                numOverLimit.setVisibility(View.VISIBLE);
                overLimitUnit.setVisibility(View.VISIBLE);

                // The overflow shown is the limit minus free space, in GB.
                numOverLimit.setText(String.format("%.1f", (limitGB - Float.parseFloat(availableSpace))));
            }
        } else {
            // With no limit setting, no bar is resized here, and a 0 limit sends every drag to the
            // within-free-space branch.
            limitGB = 0.0f;
        }

        // Fixed snapshots of the widths at view creation. The knob's translation is measured from
        // its original position, so both listeners compute from these values and not from the
        // latest drag.
        final int baseOver = widthOver[0], baseLimit = widthLimit[0], baseSave = widthSave[0], baseUsed = widthUsed[0];

        // Dragging the knob moves the boundary between green and gray, and the new limit in GB is
        // shown in the number views.
        knobView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchX = (int) event.getRawX();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Subtracting the current translation lets a second drag continue from
                        // where the knob was left instead of jumping back.
                        touchStartX = (int) (event.getRawX() - knobView.getTranslationX());
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int value;
                        value = touchX - touchStartX;
                        RelativeLayout.LayoutParams lp;
                        String ntmp = "0.0";

                        // Dragging left grows the limit until save space is 0; dragging right
                        // shrinks it but leaves at least one GB of bar. With baseSave 480,
                        // baseLimit 120 and sectionWidth 15, value is clamped to [-480, 105], and
                        // a value of 60 leaves a 60 px limit, 64 * 60 / 960 = 4.0 GB.
                        if (limitGB <= Float.parseFloat(availableSpace)) {
                            if (value > (baseLimit - sectionWidth)) {
                                value = baseLimit - sectionWidth;
                            } else if (value < 0) {
                                if (-value > baseSave) {
                                    value = -baseSave;
                                }
                            }

                            widthLimit[0] = baseLimit - value;
                            widthSave[0] = baseSave + value;

                            lp = new RelativeLayout.LayoutParams(widthSave[0], 20);
                            lp.setMargins(widthUsed[0] + 60, barTop, 0, 0);
                            greenBar.setLayoutParams(lp);

                            lp = new RelativeLayout.LayoutParams(widthLimit[0], 20);
                            lp.setMargins(widthUsed[0] + 60 + widthSave[0], barTop, 0, 0);
                            grayBar.setLayoutParams(lp);

                            // Converts the gray width back to GB as a share of the total size.
                            float dynamicLimit = totalBytes / denominator * (widthLimit[0] / (float) barLength);
                            String ltmp = String.format(Locale.US, "%.1f", dynamicLimit);
                            String saveTmp = String.format("%.1f", (Float.parseFloat(availableSpace) - Float.parseFloat(ltmp)));

                            // At zero save width, the text shows the exact free-space string
                            // rather than a rounded share, and the save number keeps "0.0".
                            if (widthSave[0] == 0) {
                                // Nothing left to save: the limit takes all available space
                                ltmp = availableSpace;
                            } else {
                                ntmp = saveTmp;
                            }

                            limitInput.setText(ltmp);
                            numLimit.setText(ltmp + " GB");
                            numSaveAvailable.setText(ntmp);
                        } else {
                            // In the over-limit state, the knob starts at the blue/red boundary.
                            // Any drag clears the red part and is clamped to [baseOver, baseLimit
                            // + baseOver - sectionWidth]; for baseOver 60, baseLimit 60 and
                            // sectionWidth 15, that is [60, 105].
                            if (value > (baseLimit + baseOver - sectionWidth)) {
                                value = baseLimit + baseOver - sectionWidth;
                            } else if (value < baseOver) {
                                value = baseOver;
                            }

                            widthLimit[0] = baseLimit + baseOver - value;
                            widthSave[0] = baseSave - baseOver + value;
                            widthOver[0] = 0;

                            lp = new RelativeLayout.LayoutParams(widthUsed[0], 20);
                            lp.setMargins(60, barTop, 0, 0);
                            blueBar.setLayoutParams(lp);

                            lp = new RelativeLayout.LayoutParams(0, 20);
                            lp.setMargins(widthUsed[0] + 60, barTop, 0, 0);
                            redBar.setLayoutParams(lp);

                            lp = new RelativeLayout.LayoutParams(widthSave[0], 20);
                            lp.setMargins(widthUsed[0] + 60, barTop, 0, 0);
                            greenBar.setLayoutParams(lp);

                            lp = new RelativeLayout.LayoutParams(widthLimit[0], 20);
                            lp.setMargins(widthUsed[0] + 60 + widthSave[0], barTop, 0, 0);
                            grayBar.setLayoutParams(lp);

                            float dynamicLimit = totalBytes / denominator * (widthLimit[0] / (float) barLength);
                            String ltmp = String.format(Locale.US, "%.1f", dynamicLimit);
                            String saveTmp = String.format("%.1f", (Float.parseFloat(availableSpace) - Float.parseFloat(ltmp)));

                            if (widthSave[0] == 0) {
                                // Nothing left to save: the limit takes all available space
                                ltmp = availableSpace;
                            } else {
                                ntmp = saveTmp;
                            }

                            limitInput.setText(ltmp);
                            numLimit.setText(ltmp + " GB");
                            numSaveAvailable.setText(ntmp);

                            overLimitLabel.setVisibility(View.GONE);
                            redDot.setVisibility(View.GONE);
                            numOverLimit.setVisibility(View.GONE);
                            overLimitUnit.setVisibility(View.GONE);
                        }

                        // The translation is relative to the margins set when the view was built.
                        knobView.setTranslationX(value);
                        break;
                }

                // Consumes every event so the knob keeps receiving the rest of the gesture.
                return true;
            }
        });

        limitInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().isEmpty()) {
                    return;
                }

                if (Float.parseFloat(s.toString()) > Float.parseFloat(availableSpace)) {
                    // Available limit cannot be larger than the maximum storage available size
                    return;
                }

                if (!s.toString().equals("")) {
                    if (!(Float.parseFloat(s.toString()) < 1)) {
                        String tmpSave = String.format("%.1f", (Float.parseFloat(availableSpace) - Float.parseFloat(s.toString())));
                        // An exact match with the free-space string shows "0.0" rather than a
                        // computed difference.
                        if (availableSpace.equals(s.toString())) {
                            tmpSave = "0.0";
                        }
                        numSaveAvailable.setText(tmpSave);
                        numLimit.setText(s.toString() + " GB");
                        if(widthOver[0] > 0) {
                            widthOver[0] = 0;
                        }

                        overLimitLabel.setVisibility(View.GONE);
                        redDot.setVisibility(View.GONE);
                        numOverLimit.setVisibility(View.GONE);
                        overLimitUnit.setVisibility(View.GONE);

                        float limitBytes = Float.parseFloat(s.toString()) * 1000 * 1000 * 1000;
                        widthLimit[0] = (int) ((limitBytes / totalBytes) * barLength);

                        // The knob moves by how much the gray shrank, plus the overlap that was
                        // cut from used when the view was built.
                        int knobOffset = baseLimit - widthLimit[0] + baseOver;
                        // Restores the full used width by adding back the red part that was taken
                        // from it.
                        widthUsed[0] = baseUsed + baseOver;
                        widthSave[0] = barLength - widthUsed[0] - widthLimit[0];

                        RelativeLayout.LayoutParams lp;

                        lp = new RelativeLayout.LayoutParams(widthUsed[0], 20);
                        lp.setMargins(60, barTop, 0, 0);
                        blueBar.setLayoutParams(lp);

                        lp = new RelativeLayout.LayoutParams(0, 20);
                        lp.setMargins(widthUsed[0] + 60, barTop, 0, 0);
                        redBar.setLayoutParams(lp);

                        lp = new RelativeLayout.LayoutParams(widthSave[0], 20);
                        lp.setMargins(widthUsed[0] + 60, barTop, 0, 0);
                        greenBar.setLayoutParams(lp);

                        lp = new RelativeLayout.LayoutParams(widthLimit[0], 20);
                        lp.setMargins(widthUsed[0] + 60 + widthOver[0] + widthSave[0], barTop, 0, 0);
                        grayBar.setLayoutParams(lp);

                        knobView.setTranslationX(knobOffset);
                    } else {
                        limitInput.setText("1.0");
                    }

                }
            }
        });

        // The listener field is assigned when the fragment is constructed, so it is ready here.
        limitInput.setOnKeyListener(enterKeyListener);
        // Sections are built after the action bar setup above, so their title replaces the cleared
        // one.
        refreshItems(CameraDevice.getAll());
        // Runs after refreshItems because it walks the freshly built sections.
        refreshCameraModes();

        return v;
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> cameras) {
        refreshItems(cameras);
    }

    @Override
    public void onSettingsChanged(SettingItem... items) {
        // Only the first matching item acts. A mode change, or a record status when
        // brandedEdition is set, commits the limit. A camera reset or reloadOnAnySetting rebuilds the
        // sections.
        for (SettingItem item : items) {
            if (item.type.equals("mode")
                    || (AppConfig.brandedEdition
                    && item.type.equals("status")
                    && item.status.equals("record"))) {
                // Runs the fragment's onPause body, validation and sending included, outside the
                // normal lifecycle.
                this.onPause();
                return;
            } else if (item.type.equals("camera_reset") || AppConfig.reloadOnAnySetting) {
                refreshItems(CameraDevice.getAll());
                return;
            }
        }

        // Here items is the SettingItem varargs parameter, which shadows the field holding the
        // sections.
        adapter.refreshAdapters(items);
    }

    /**
     * On Enter key down, completes the limit text to one decimal place: "8" becomes "8.0" and "8."
     * becomes "8.0". Returning false lets the key event continue to the default handling.
     */
    private View.OnKeyListener enterKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                String edit = limitInput.getText().toString();
                if (edit.contains(".")) {
                    if (!edit.endsWith(".")) {
                        // Do nothing
                    } else {
                        // Restore 0 for valid input value
                        limitInput.setText(edit + "0");
                    }
                } else {
                    // An empty field becomes ".0" here.
                    limitInput.setText(edit + ".0");
                }
            }
            return false;
        }
    };

    @Override
    public void onPause() {
        // Check input for limit text again

        String limitVal;
        if (limitInput.getText().toString().contains(".")) {
            if (!limitInput.getText().toString().endsWith(".")) {
                // Do nothing
                limitVal = limitInput.getText().toString();
            } else {
                limitVal = limitInput.getText().toString() + "0";
            }
        } else {
            limitVal = limitInput.getText().toString() + ".0";
        }

        if (limitVal.isEmpty()) {
            ErrorReporter.report(-100, 0);
            limitInput.requestFocus();
            return;
        } else if (Float.parseFloat(limitVal) < 1) {
            ErrorReporter.report(-100, 0);
            limitInput.requestFocus();
            return;
        }

        // The value is sent with the "GB" unit appended, for example "8.0GB". super.onPause
        // runs without waiting for the background thread.
        if (AppConfig.remoteControl) {
            if (limitInput != null) {
                final String limitValue = limitVal;

                // The setting is looked up and applied on the new thread, so none of that work
                // runs on the thread calling onPause.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        SettingItem item = AppSettingsRegistry
                                .getInstance().settings.get("storage_available_limit");

                        AppSettingsRegistry
                                .applySetting(item, limitValue + "GB", true);
                    }
                }).start();
            }
        }

        super.onPause();
    }

    /**
     * Raw x at the press minus the knob's translation at that time.
     */
    private int touchStartX;
    /**
     * Raw x of the latest touch event.
     */
    private int touchX;
    /**
     * Top y of the bars: 340, or 440 on screens wider than 1400 px.
     */
    private int barTop;
}
