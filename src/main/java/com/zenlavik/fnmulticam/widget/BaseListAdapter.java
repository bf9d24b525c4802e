package com.zenlavik.fnmulticam.widget;

import android.widget.BaseAdapter;

/**
 * A list adapter whose rows are either header rows or item rows.
 */
public abstract class BaseListAdapter extends BaseAdapter {
    public abstract boolean isHeaderItem(int position);
}
