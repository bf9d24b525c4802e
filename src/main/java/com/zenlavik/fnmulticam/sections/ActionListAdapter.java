/*
 * Binds a page's SectionItem rows to the mc_adapter_settingitem layout, one row per item in list
 * order. Title rows show their text on the title background and are never tappable. Setting rows
 * show the item's title, and a value only when the item is advanced. update replaces the
 * SettingItem of every row whose type matches a changed setting, then redraws the list.
 */
package com.zenlavik.fnmulticam.sections;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.prefs.SettingItem;

import java.util.ArrayList;

/**
 * The rows of one settings page: section titles, and settings with their current value. A
 * setting row can be tapped when its item is visible, and shows its value when it is advanced.
 */
public class ActionListAdapter extends BaseAdapter {
    private Activity activity;
    private ArrayList<SectionItem> items;

    public ActionListAdapter(Activity activity, ArrayList<SectionItem> items, CameraDevice camera) {
        this.activity = activity;
        this.items = items;
    }

    /** The given settings changed: rows of the same type take the new item and show it. */
    public void update(SettingItem... settings) {
        for (SettingItem setting : settings) {
            for (SectionItem item : items) {
                // Compared by type string, so each row of that type takes the new item; a setting
                // whose type has no row is ignored.
                if (item.action != null && item.action.type.equals(setting.type))
                    item.action = setting;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Needed so the list view asks isEnabled per row instead of treating every row as
        // tappable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        SectionItem item = items.get(position);
        // A non-title row must carry a non-null action, or this throws.
        return !item.isText && item.action.visible;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when given one; both branches below set the status text and
        // background, so a reused row keeps nothing from its previous item.
        View view = convertView != null ? convertView : LayoutInflater.from(activity).inflate(R.layout.mc_adapter_settingitem, parent, false);
        TextView title = (TextView) view.findViewById(ResourceIds.txt_title);
        TextView status = (TextView) view.findViewById(ResourceIds.txt_status);
        SectionItem item = items.get(position);
        if (item.isText) {
            title.setText(item.text);
            status.setText("");
            view.setBackgroundResource(R.color.mc_title_bg);
        } else {
            title.setText(item.action.getTitle(activity));
            // Non-advanced items and null display values both leave the status empty.
            String value = item.action.advanced ? item.action.getDisplayValue(activity) : null;
            status.setText(value != null ? value : "");
            view.setBackgroundResource(R.color.transparent);
        }
        return view;
    }
}
