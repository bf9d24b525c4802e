package com.zenlavik.fnmulticam.sections;

import com.zenlavik.fnmulticam.prefs.SettingItem;

/**
 * An object that represent the item in {@link CategorySection} and shown in ListView.
 */
public class SectionItem {
    /**
     * isText tells which field is set: text for label rows, action for setting rows; the other one
     * stays null.
     */
    public final boolean isText;
    public String text;
    public SettingItem action;

    public SectionItem(SettingItem action) {
        this.isText = false;
        this.action = action;
    }

    public SectionItem(String text) {
        this.isText = true;
        this.text = text;
    }
}
