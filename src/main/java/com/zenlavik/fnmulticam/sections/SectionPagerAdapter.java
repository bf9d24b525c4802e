/*
 * Shows each CategorySection as one page of an FNViewPager, where the page is a ListView backed by
 * an ActionListAdapter built from the section's items and camera. A tap on a list row finds the
 * SectionItem at that position and branches on its SettingItem type string. Some types open a
 * dedicated screen for the section's camera, one opens a web link, and every other type opens a
 * SettingDialog. The list views are kept only as pager children, each tagged with its holder.
 * refreshAdapters finds the adapters through those tags, so it works only after setViewPager has
 * been called.
 */
package com.zenlavik.fnmulticam.sections;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.appinfo.ErrorReporter;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.adas.AdasSettingFragment;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import lib.view.scale.BitmapCache;

import java.util.ArrayList;

/**
 * An adapter for {@link FNViewPager} to show {@link CategorySection}.
 */
public class SectionPagerAdapter extends PagerAdapter {
    /**
     * Scales each newly created ListView.
     */
    private BitmapCache scaler;
    private Activity activity;
    private ArrayList<CategorySection> sections;
    /**
     * Read only by refreshAdapters; it stays null until setViewPager is called.
     */
    private FNViewPager viewPager;

    public SectionPagerAdapter(Activity activity, ArrayList<CategorySection> sections) {
        scaler = new BitmapCache(activity, 1080, 1920, 0);
        this.activity = activity;
        this.sections = sections;
    }

    @Override
    public int getCount() {
        return sections.size();
    }

    /**
     * POSITION_NONE marks every existing page as stale, so notifyDataSetChanged destroys and
     * rebuilds all pages instead of reusing them.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The holder is attached to the ListView as its tag further down, and refreshAdapters
        // later reaches the adapter through that tag.
        SectionViewHolder holder = new SectionViewHolder();
        final CategorySection section = sections.get(position);
        holder.listView = new ListView(activity);
        scaler.scaleView(holder.listView);
        holder.listView.setDividerHeight(0);
        holder.listView.setCacheColorHint(Color.TRANSPARENT);
        holder.listView.setSelector(ColorRes.transparent);
        // The adapter gets the section's own items list, so the click handler's position indexes
        // the same list the rows were drawn from.
        holder.adapter = new ActionListAdapter(activity, section.items, section.cameraInfo);
        holder.listView.setAdapter(holder.adapter);
        holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {

                // When AppConfig.adjustBrightness is set, any row tap first sets the window
                // brightness back to BRIGHTNESS_OVERRIDE_NONE, so the screen follows the system
                // brightness, and only then handles the row.
                if (AppConfig.adjustBrightness) {
                    WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
                    lp.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE;
                    activity.getWindow().setAttributes(lp);
                }

                // Items built from a plain String carry no action, so a tap on a text row stops
                // here.
                final SectionItem item = section.items.get(position);
                if (item.action == null)
                    return;
                // Dispatch compares the type string with equals, so every action reaching this
                // point needs a non-null type.
                if (item.action.type.equals("app_website")) {
                    String url = item.action.status;
                    // A null or empty status opens nothing.
                    if (url != null && !url.equals("")) {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                } else if (item.action.type.equals("adas_value")) {
                    // If ensureReady(true) fails, nothing opens. While the live stream is ready,
                    // an error is reported and the ADAS screen stays closed. The rear variant
                    // below does the same checks but passes false to show.
                    if (!section.cameraInfo.ensureReady(true)) {
                        return;
                    }
                    if (section.cameraInfo.isLiveStreamReady()) {
                        ErrorReporter.report(-30, 0);
                        return;
                    }
                    AdasSettingFragment.show(section.cameraInfo, true);
                } else if (item.action.type.equals("rear_adas_value")) {
                    if (!section.cameraInfo.ensureReady(true)) {
                        return;
                    }
                    if (section.cameraInfo.isLiveStreamReady()) {
                        ErrorReporter.report(-30, 0);
                        return;
                    }
                    AdasSettingFragment.show(section.cameraInfo, false);
                } else if (item.action.type.equals("event_trigger_recording")) {
                    // These four types each open their own screen for the section's camera and
                    // skip the readiness checks.
                    EventRecordController.show(section.cameraInfo, false);
                } else if (item.action.type.equals("app_screen")) {
                    AppScreenController.show(section.cameraInfo, false);
                } else if (item.action.type.equals("storage_available_limit")) {
                    StorageFragment.show(section.cameraInfo, false);
                } else if (item.action.type.equals("active_safety_setting")) {
                    SettingsFragment.show(section.cameraInfo, false);
                } else {
                    // Every type not matched above falls through to the generic SettingDialog.
                    SettingDialog ks;
                    if (item.action.type.equals("se_saveplace")) {
                        // On API 28 and above, a second entry from getExternalFilesDirs (one entry
                        // per mounted storage volume) counts as a card. Older versions ask
                        // StorageManager.getCardDir. Options change only when the size is exactly
                        // 2 or exactly 1, so repeated taps never add a second "card". For example,
                        // [x, card] with no card becomes [x], and a card inserted later turns [x]
                        // back into [x, card].
                        int osVersion = Build.VERSION.SDK_INT;
                        if (osVersion >= Build.VERSION_CODES.P) {
                            if (activity.getExternalFilesDirs("EventRec").length < 2 && item.action.options.size() == 2) { // no SD card: drop the card option
                                item.action.options.remove(1);
                            } else if (activity.getExternalFilesDirs("EventRec").length > 1 && item.action.options.size() == 1) {
                                item.action.options.add("card");
                            }
                        } else {
                            if (StorageManager.getInstance().getCardDir() == null && item.action.options.size() == 2) { // no SD card: drop the card option
                                item.action.options.remove(1);
                            } else if (StorageManager.getInstance().getCardDir() != null && item.action.options.size() == 1) {
                                item.action.options.add("card");
                            }
                        }
                        ks = new SettingDialog(activity, item.action, section.cameraInfo);
                    } else {
                        ks = new SettingDialog(activity, item.action, section.cameraInfo);
                    }
                    // The dialog is built after the options are adjusted, so it lists the current
                    // set.
                    ks.showDialog();
                }
            }
        });
        holder.listView.setTag(holder);
        container.addView(holder.listView);
        // The ListView itself is the key object, which is why isViewFromObject compares by
        // identity.
        return holder.listView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    public void setViewPager(FNViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Only pages currently attached as pager children are updated. Pages created later get a fresh
     * adapter from instantiateItem, and children without a holder tag are skipped. The same items
     * array goes to every attached adapter.
     */
    public void refreshAdapters(SettingItem... items) {
        if (viewPager == null)
            return;
        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View v = viewPager.getChildAt(i);
            SectionViewHolder holder = (SectionViewHolder) v.getTag();
            if (holder != null) {
                holder.adapter.update(items);
            }
        }
    }

    /**
     * Pairs a page's ListView with its adapter so that refreshAdapters can reach the adapter from
     * the view.
     */
    private class SectionViewHolder {
        public ListView listView;
        public ActionListAdapter adapter;
    }
}
