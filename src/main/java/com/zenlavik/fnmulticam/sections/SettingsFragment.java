/*
 * Builds one pager page of active-safety setting items for each non-phone camera that has a
 * settings map, and keeps the action bar title and selectedCamera in step with the page shown. The
 * page list is rebuilt when the camera list changes or a setting change needs it; otherwise
 * changed settings are passed on to the pager adapter. When the view is created, each remote
 * camera is switched to the default photo or video mode on worker threads, behind a progress
 * dialog that stays up until the last switch ends. onCreate must run before onCreateView, because
 * it creates the list, adapter and scaler that onCreateView uses.
 */
package com.zenlavik.fnmulticam.sections;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.ViewPager;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraType;
import com.zenlavik.fnmulticam.dialog.ProgressHelper;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import lib.view.scale.BitmapCache;

import java.util.ArrayList;
import java.util.HashMap;

public class SettingsFragment extends BaseFragment{
    /**
     * Shared by reference with pagerAdapter, which is built on it in onCreate, so clearing and
     * refilling it here changes the pages once the adapter is notified.
     */
    private ArrayList<CategorySection> folders;
    /**
     * Camera whose page should be shown. It is set by show, updated by onPageSelected, and matched
     * with equals in populateFolders; null matches a section whose cameraInfo is null.
     */
    private CameraDevice selectedCamera;
    private FNViewPager viewPager;
    private SectionPagerAdapter pagerAdapter;
    private BitmapCache screenScaler;

    /**
     * Presets selectedCamera before navigation, so the first populateFolders opens that camera's
     * page.
     */
    public static void show(CameraDevice camera, boolean addToBackStack) {
        SettingsFragment fragment = new SettingsFragment();
        fragment.selectedCamera = camera;

        FragmentNavigator.show(fragment, addToBackStack);
    }

    /**
     * Cameras of type CAMERA_PHONE and cameras with a null settings map get no page. Any other
     * camera gets a page, even an empty one. Items follow a fixed key order. For example,
     * pip_style options containing "1T1F" plus keys adas_value, fcws and ldws give [title,
     * adas_value, fcws, ldws].
     */
    private void populateFolders(ArrayList<CameraDevice> cameras) {
        folders.clear();

        for (CameraDevice camera : cameras) {
            if(camera.type == CameraDevice.CameraType.CAMERA_PHONE) continue;
            HashMap<String, SettingItem> settings = camera.deviceInfo.settings;
            ArrayList<SectionItem> items = new ArrayList<SectionItem>();

            if (settings != null) {
                SettingItem setting = settings.get("pip_style");

                // adas_value is offered only when pip_style exists and its options contain "1T1F";
                // with no pip_style it is left out.
                if((setting!=null) && setting.options.contains("1T1F")){
                    setting = settings.get("adas_value");

                    if (setting != null) {
                        items.add(new SectionItem(setting));
                    }
                }

                // pip_style is looked up again because the variable was overwritten by the
                // adas_value lookup.
                setting = settings.get("pip_style");

                if ((setting != null) && setting.options.contains("2T2F")) {
                    setting = settings.get("rear_adas_value");

                    if (setting != null) {
                        items.add(new SectionItem(setting));
                    }
                }

                setting = settings.get("fcws");

                if (setting != null) {
                    items.add(new SectionItem(setting));
                }

                setting = settings.get("sng");

                if (setting != null) {
                    items.add(new SectionItem(setting));
                }
                setting = settings.get("ldws");

                if (setting != null) {
                    items.add(new SectionItem(setting));
                }

                setting = settings.get("rcw1");

                if (setting != null) {
                    items.add(new SectionItem(setting));
                }

                setting = settings.get("rcw2");

                if (setting != null) {
                    items.add(new SectionItem(setting));
                }
                setting = settings.get("rcw_rec");

                if (setting != null) {
                    items.add(new SectionItem(setting));
                }

                //Add title for adas settings
                if(items.size() != 0){
                    // Inserted at index 0 so the header comes first, and only when at least one
                    // item was found, so a camera with none of these keys gets an empty page
                    // without a header.
                    items.add(0,new SectionItem(getString(StringRes.title_active_safety_setting)));
                }


                CategorySection folder = new CategorySection(DrawableRes.mc_actionbar_folder_camera, camera.name, items,camera);
                folders.add(folder);
            }
        }

        // The adapter is notified before the empty check, so its pages are dropped even when the
        // screen is left.
        pagerAdapter.notifyDataSetChanged();
        // With its camera gone no page is left, and the screen goes back.
        if (folders.isEmpty()) {
            onBackPressed();
            return;
        }
        // Stays 0 when no section matches selectedCamera, for example after that camera
        // disappeared, so the first page is shown.
        int selectedIndex = 0;

        for (int i = 0; i < folders.size(); i++) {
            CategorySection section = folders.get(i);

            if (((selectedCamera == null) && (section.cameraInfo == null)) ||
                    ((selectedCamera != null) && selectedCamera.equals(section.cameraInfo))) {
                selectedIndex = i;
                break;
            }
        }

        // Title and pager position come from the chosen section, and the action bar listener is
        // cleared.
        getFNActionBar().setTitle(folders.get(selectedIndex).title, null);
        getFNActionBar().setActionBarListener(null, false);
        viewPager.setCurrentItem(selectedIndex);
    }

    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Keeping selectedCamera in step means a later rebuild through populateFolders reopens
            // the same camera's page.
            CategorySection section = folders.get(position);

            getFNActionBar().setTitle(section.title, null);
            selectedCamera = folders.get(position).cameraInfo;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Portrait is requested before inflating, and the action bar is reset to a plain bar with
        // no title and no side buttons.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getFNActionBar().setCoverMode(false);
        getFNActionBar().setTitle(0, null);
        getFNActionBar().hideLeftButton();
        getFNActionBar().hideRightButton();

        View view = inflater.inflate(LayoutRes.mc_fragment_setting, null);
        screenScaler.scaleView(view);

        // Adapter and page listener are attached before populateFolders, which calls
        // notifyDataSetChanged and setCurrentItem on them.
        viewPager = (FNViewPager)view.findViewById(ResourceIds.vp);
        pagerAdapter.setViewPager(viewPager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(pageListener);
        populateFolders(CameraDevice.getAll());
        // Runs after populateFolders because it walks the freshly built folders.
        syncCameraModes();

        return view;
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> cameras) {
        populateFolders(cameras);
    }

    /**
     * Example: with reloadOnAnySetting false and items [fcws, mode], fcws matches neither test,
     * and mode then triggers onResume and returns, so refreshAdapters is skipped. With
     * reloadOnAnySetting true, fcws alone already forces populateFolders.
     */
    @Override
    public void onSettingsChanged(SettingItem... settingItems) {
        // The first mode, record-status or reset item decides the outcome and the rest are
        // ignored. With reloadOnAnySetting, any non-mode item forces a full rebuild.
        for (SettingItem item : settingItems) {
            // Mode changed
            if (item.type.equals("mode") ||
                    (AppConfig.brandedEdition && item.type.equals("status") && item.status.equals("record"))) {
                // Calls onResume directly to rerun the resume path, which in the DVR edition sends
                // dvr_unlock again.
                onResume();
                return;
            }

            // Full refresh
            if (item.type.equals("camera_reset") || AppConfig.reloadOnAnySetting) {
                populateFolders(CameraDevice.getAll());
                return;
            }
        }

        // Reached only when no item asked for a mode reset or a rebuild; every item is then passed
        // on.
        pagerAdapter.refreshAdapters(settingItems);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created here, not in onCreateView, because onCreateView scales the inflated view with
        // it.
        screenScaler = new BitmapCache(getActivity(), 1080, 1920, 0);

        folders = new ArrayList<CategorySection>();
        // The adapter receives the same list that populateFolders fills.
        pagerAdapter = new SectionPagerAdapter(getActivity(), folders);
    }

    @Override
    public void onResume() {
        // Only the first section's camera is checked for a dvr_unlock setting. The empty value is
        // sent on a worker thread, so the call does not block the UI thread.
        if(AppConfig.dvrEdition) {
            if (folders.get(0).cameraInfo != null && (folders.get(0).cameraInfo.deviceInfo.settings.get("dvr_unlock") != null)) {
                final CameraDevice unlockDevice = folders.get(0).cameraInfo;
                final SettingItem unlockSetting = unlockDevice.deviceInfo.settings.get("dvr_unlock");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        unlockDevice.setSetting(unlockSetting, "", false, false);
                    }
                }).start();
            }
        }
        super.onResume();
    }

    private void syncCameraModes() {
        // The AppConfig choice only serves as the fallback ordinal when GpsPrefs holds no stored
        // default_mode.
        CameraMode defautMode = AppConfig.photoCamera ? CameraMode.MODE_PHOTO : CameraMode.MODE_VIDEO;

        defautMode = CameraMode.values()[com.zenlavik.fnmulticam.prefs.GpsPrefs.getInt("default_mode", defautMode.ordinal())];

        // Mode changes still running, plus one held by this method until the dialog is shown; the
        // progress dialog is dismissed by the last one
        final int[] syncCount = {1};
        for (final CategorySection section : folders) {
            final CameraDevice camera = section.cameraInfo;

            // Only remote cameras are switched; sections without a camera are skipped.
            if ((camera == null) || (camera.type != CameraType.CAMERA_REMOTE)) {
                continue;
            }

            // A camera is skipped when it cannot do the kind of mode the default asks for, video
            // or photo.
            if ((((defautMode == CameraMode.MODE_VIDEO) || (defautMode == CameraMode.MODE_VIDEO_TIMELAPSE)) && !camera.isVideoSupported() ||
                ((defautMode == CameraMode.MODE_PHOTO) || (defautMode == CameraMode.MODE_PHOTO_TIMELAPSE) || (defautMode == CameraMode.MODE_PHOTO_SELFTIMER)) && !camera.isPhotoSupported())) {
                continue;
            }

            final SettingItem modeSetting = camera.deviceInfo.settings.get("mode");

            if (modeSetting == null) {
                continue;
            }

            // Select video mode
            if (camera.isVideoSupported() && (!camera.isPhotoSupported() || (defautMode == CameraMode.MODE_VIDEO) || (defautMode == CameraMode.MODE_VIDEO_TIMELAPSE))) {
                if (!modeSetting.status.equals("video")) {
                    synchronized (syncCount) {
                        syncCount[0]++;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The listener is notified only on success, but the counter is
                            // decremented either way, so a failed switch still lets the dialog
                            // close.
                            if (camera.setSetting(modeSetting, "video", false, true).success) {
                                FragmentNavigator.notifySettingChanged(modeSetting);
                            }
                            synchronized (syncCount) {
                                syncCount[0]--;

                                if (syncCount[0] == 0) {
                                    ProgressHelper.dismiss();
                                }
                            }
                        }
                    }).start();
                }
            }

            // Select photo mode
            else if (camera.isPhotoSupported()) {
                // Reached for a camera that supports video only when the default is not a video
                // mode. If the default is also not one of the three photo modes, the camera's mode
                // is left unchanged.
                if (camera.isVideoSupported() && (defautMode != CameraMode.MODE_PHOTO) && (defautMode != CameraMode.MODE_PHOTO_TIMELAPSE) && (defautMode != CameraMode.MODE_PHOTO_SELFTIMER)) {
                    continue;
                }

                if (!modeSetting.status.equals("photo")) {

                    synchronized (syncCount) {
                        syncCount[0]++;
                    }
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (camera.setSetting(modeSetting, "photo", false, true).success) {
                                FragmentNavigator.notifySettingChanged(modeSetting);
                            }
                            synchronized (syncCount) {
                                syncCount[0]--;

                                if (syncCount[0] == 0) {
                                    ProgressHelper.dismiss();
                                }
                            }
                        }
                    }).start();
                }
            }
        }

        // Example: two cameras need a switch, so the count is 1+2=3. It is above 1, so the dialog
        // is shown and the held unit is released, leaving 2, and the last thread to finish
        // dismisses the dialog at 0. If both threads finish before this block, the count is
        // already 1, no dialog is shown, and it drops to 0.
        synchronized (syncCount) {
            if (syncCount[0] > 1) {
                ProgressHelper.show(getActivity(),getString(StringRes.fn_title_progressdialog),getString(StringRes.fn_message_progressdialog));
            }
            syncCount[0]--;
        }
    }
}
