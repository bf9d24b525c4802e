/*
 * Wraps the platform checked-change callback so a listener gets this FNSwitch itself, not a plain
 * CompoundButton. One listener is held at a time, and passing null removes it.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.Switch;

/**
 * An on/off switch whose listener is told the switch and its new state.
 */
public class FNSwitch extends Switch {
    public interface OnCheckedChangeListener {
        void onCheckedChanged(FNSwitch switchView, boolean isChecked);
    }

    public FNSwitch(Context context) {
        super(context);
    }

    public FNSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * An overload of the platform setter, since the parameter type differs. Each call replaces any
     * earlier listener with a new adapter that forwards to the given one.
     */
    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener == null ? null : new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // FNSwitch.this is passed, not buttonView, so the listener gets the FNSwitch type
                // without a cast.
                listener.onCheckedChanged(FNSwitch.this, isChecked);
            }
        });
    }
}
