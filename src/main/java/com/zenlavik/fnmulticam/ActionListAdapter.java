package com.zenlavik.fnmulticam;

/**
 * Resources of the settings lists and the settings title popup, by the names the code uses
 * (the list adapter itself is sections.ActionListAdapter).
 */
public final class ActionListAdapter {
    public static final int mc_actionbar_pop_item_end_bg = R.drawable.mc_actionbar_pop_item_end_bg;
    public static final int mc_actionbar_pop_item_start_bg = R.drawable.mc_actionbar_pop_item_start_bg;
    public static final int mc_actionbar_popup_msg = R.color.mc_actionbar_popup_msg;
    public static final int mc_actionbar_popup_title = R.color.mc_actionbar_popup_title;
    public static final int transparent = R.color.transparent;
}
