package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list view whose shown item rows can be walked without its header and footer rows.
 */
public class FNListView extends ListView {
    public FNListView(Context context) {
        super(context);
    }

    public FNListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Number of item rows shown. */
    public int getListChildCount() {
        int first = getFirstVisiblePosition();
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            int position = first + i;
            if (position >= getHeaderViewsCount() && position < getCount() - getFooterViewsCount())
                count++;
        }
        return count;
    }

    /** The index-th item row shown. */
    public android.view.View getListChildAt(int index) {
        int skip = Math.max(0, getHeaderViewsCount() - getFirstVisiblePosition());
        return getChildAt(skip + index);
    }
}
