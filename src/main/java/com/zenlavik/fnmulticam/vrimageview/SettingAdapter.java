/*
 * Shows SettingItems in a grid, building a fresh vertical cell for each position. A cell has an
 * optional icon above a centred title. Selection is shown in two ways: as the icon's selected
 * state and as a yellow title instead of a white one. Items that are not applicable, which are the
 * title rows, get bold text.
 */
package com.zenlavik.fnmulticam.vrimageview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows SettingItems in a grid: a title row as bold text, a choice as its icon over its title,
 * the selected choice highlighted.
 */
public class SettingAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<SettingItem> items;

    public SettingAdapter(Activity activity, ArrayList<SettingItem> items) {
        this.activity = activity;
        this.items = items;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingItem item = items.get(position);
        // A new cell is built on each call, so nothing from an earlier row can remain on it.
        LinearLayout cell = new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        // Title rows are built with iconRes 0, so they get no icon.
        if (item.iconRes != 0) {
            ImageView icon = new ImageView(activity);
            icon.setImageResource(item.iconRes);
            icon.setSelected(item.selected);
            cell.addView(icon);
        }
        TextView title = new TextView(activity);
        title.setText(item.settingInfo);
        title.setGravity(Gravity.CENTER);
        title.setTextColor(item.selected ? Color.YELLOW : Color.WHITE);
        // Bold text marks the non-applicable title rows.
        if (!item.applicable) {
            title.setTypeface(Typeface.DEFAULT_BOLD);
        }
        cell.addView(title);
        return cell;
    }
}
