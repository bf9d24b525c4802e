package com.zenlavik.fnmulticam.appinfo;

import com.zenlavik.fnmulticam.prefs.SettingItem;

/**
 * The action an app setting runs when it is applied: the item's listener, handed the item by
 * SettingItem.notifyListener.
 */
public abstract class Event implements SettingItem.SettingListener {
    public abstract void onSettingApply();

    @Override
    public void onSettingChanged(SettingItem item) {
        onSettingApply();
    }
}
