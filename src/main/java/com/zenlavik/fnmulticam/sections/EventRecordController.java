/*
 * Opens a settings page for one camera: show stores the camera, a title and an ordered list of
 * setting types on a new fragment and hands it to FragmentNavigator. onCreateView looks each type
 * up, first in the camera's settings and then in the app's registry. It puts the found items into
 * a single CategorySection, shown through a SectionPagerAdapter on the page's view pager. Later
 * setting changes are passed to that adapter, so the rows refresh in place.
 */
package com.zenlavik.fnmulticam.sections;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import java.util.ArrayList;

/**
 * The event-trigger recording page of a camera: its se_ settings, then the app's event storage
 * rows (storage_available_limit opens StorageFragment). AppScreenController shows the screen
 * settings through the same page.
 */
public class EventRecordController extends BaseFragment {
    private CameraDevice camera;
    private int titleRes;
    private String[] types;
    private SectionPagerAdapter adapter;

    /**
     * The event page's types; their order here is the order of the rows on the page.
     */
    public static void show(CameraDevice camera, boolean animate) {
        show(camera, animate, StringRes.title_event_trigger_recording,
                "se_gsensor", "se_onetouch", "se_rcw", "se_recsec", "se_overwrite", "se_saveplace",
                "storage_available", "storage_available_limit");
    }

    /**
     * Package-visible so other pages, such as the screen settings, can reuse this page with their
     * own title and types.
     */
    static void show(CameraDevice camera, boolean animate, int titleRes, String... types) {
        EventRecordController fragment = new EventRecordController();
        fragment.camera = camera;
        fragment.titleRes = titleRes;
        fragment.types = types;
        FragmentNavigator.show(fragment, animate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getFNActionBar().setTitle(titleRes, null);
        View view = inflater.inflate(LayoutRes.mc_fragment_setting, null);
        FNViewPager viewPager = (FNViewPager) view.findViewById(ResourceIds.vp);

        // A type is taken from the camera's settings, or else from the app's.
        ArrayList<SectionItem> items = new ArrayList<>();
        // A camera setting hides an app setting of the same type; a type known to neither is
        // silently left out, so the page can have fewer rows than types.
        for (String type : types) {
            SettingItem item = camera.deviceInfo.settings.get(type);
            if (item == null)
                item = AppSettingsRegistry.getInstance().settings.get(type);
            if (item != null)
                items.add(new SectionItem(item));
        }
        ArrayList<CategorySection> sections = new ArrayList<>();
        // The whole page is one section, headed by the camera folder icon and the page title.
        sections.add(new CategorySection(DrawableRes.mc_actionbar_folder_camera, getString(titleRes), items, camera));
        adapter = new SectionPagerAdapter(getActivity(), sections);
        adapter.setViewPager(viewPager);
        viewPager.setAdapter(adapter);
        return view;
    }

    @Override
    public void onSettingsChanged(SettingItem... items) {
        // Relies on adapter, which onCreateView creates; the refresh reaches every row of a
        // changed type.
        adapter.refreshAdapters(items);
    }
}
