package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The app's pager. It takes adapters and page listeners under both the androidx and the short
 * names, and swiping between pages can be turned off with setCanSelect.
 */
public class FNViewPager extends androidx.viewpager.widget.ViewPager {
    private boolean canSelect = true;

    public FNViewPager(Context context) {
        super(context);
    }

    public FNViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanSelect(boolean canSelect) {
        this.canSelect = canSelect;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return canSelect && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canSelect && super.onTouchEvent(ev);
    }
}
