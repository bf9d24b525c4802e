/*
 * Gives every cell a height tied to its column width by swapping in an adapter that wraps the
 * caller's. The wrapper passes counts, items, ids and data observers through unchanged, and only
 * changes each row view's layout params as the grid asks for it. setSideRatio re-runs layout so
 * that rows already shown pick up the new height.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose cells are sideRatio times as high as they are wide, with dividerHeight between
 * the rows.
 */
public class RatioGridView extends GridView {
    /**
     * Zero until set, and no cell height is forced while it stays 0 or below.
     */
    private float sideRatio;

    public RatioGridView(Context context) {
        super(context);
    }

    public RatioGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSideRatio(float ratio) {
        sideRatio = ratio;
        // Rows take their new height only when getView runs again, so a layout pass is requested.
        requestLayout();
    }

    public void setDividerHeight(int height) {
        // The gap between grid rows is GridView's vertical spacing, so this setter just maps onto
        // it.
        setVerticalSpacing(height);
    }

    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter == null ? null : new BaseAdapter() {
            @Override
            public int getCount() {
                return adapter.getCount();
            }

            @Override
            public Object getItem(int position) {
                return adapter.getItem(position);
            }

            @Override
            public long getItemId(int position) {
                return adapter.getItemId(position);
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = adapter.getView(position, convertView, parent);
                // Before the first layout the column width can still be 0, so the view keeps its
                // own height until then. With a 200 px column and a ratio of 0.75, for example,
                // each cell is 150 px high.
                if (sideRatio > 0 && getColumnWidth() > 0)
                    view.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (getColumnWidth() * sideRatio)));
                return view;
            }

            @Override
            public void registerDataSetObserver(DataSetObserver observer) {
                // Observers go to the wrapped adapter, so calling notifyDataSetChanged on the
                // caller's adapter still refreshes this grid.
                adapter.registerDataSetObserver(observer);
            }

            @Override
            public void unregisterDataSetObserver(DataSetObserver observer) {
                adapter.unregisterDataSetObserver(observer);
            }
        });
    }
}
