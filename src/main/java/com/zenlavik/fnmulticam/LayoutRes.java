/*
 * Copies layout ids from the generated R class into constants under the names the rest of the code
 * uses, so callers write LayoutRes.x rather than R.layout.x. Each value is exactly the matching
 * R.layout id, so a new layout needs both its XML file and a line here.
 */
package com.zenlavik.fnmulticam;

/**
 * Layout resources, by the names the code uses.
 */
public final class LayoutRes {
    public static final int activity_download = R.layout.activity_download;
    /**
     * The mc_adapter_ layouts, one for each kind of list row.
     */
    public static final int mc_adapter_cedar_teachitem = R.layout.mc_adapter_cedar_teachitem;
    public static final int mc_adapter_connectionitem = R.layout.mc_adapter_connectionitem;
    public static final int mc_adapter_folderitem = R.layout.mc_adapter_folderitem;
    public static final int mc_adapter_settinggriditem = R.layout.mc_adapter_settinggriditem;
    public static final int mc_adapter_teachitem = R.layout.mc_adapter_teachitem;
    /**
     * The mc_adas_ and mc_dialog_ layouts, used for the setting editors.
     */
    public static final int mc_adas_value_setting = R.layout.mc_adas_value_setting;
    public static final int mc_dialog_driverid_setting = R.layout.mc_dialog_driverid_setting;
    public static final int mc_dialog_hot_spot_setting = R.layout.mc_dialog_hot_spot_setting;
    public static final int mc_dialog_p2p_password = R.layout.mc_dialog_p2p_password;
    public static final int mc_dialog_wifi_setting = R.layout.mc_dialog_wifi_setting;
    public static final int mc_dialog_wifi_station = R.layout.mc_dialog_wifi_station;
    /**
     * The mc_fragment_ layouts, one for each screen the navigator shows.
     */
    public static final int mc_fragment_folder_launch = R.layout.mc_fragment_folder_launch;
    public static final int mc_fragment_kenwood_live = R.layout.mc_fragment_kenwood_live;
    public static final int mc_fragment_kenwood_main = R.layout.mc_fragment_kenwood_main;
    public static final int mc_fragment_kenwood_preview = R.layout.mc_fragment_kenwood_preview;
    public static final int mc_fragment_live = R.layout.mc_fragment_live;
    public static final int mc_fragment_setting = R.layout.mc_fragment_setting;
    public static final int mc_fragment_storage = R.layout.mc_fragment_storage;
    public static final int mc_fragment_teach = R.layout.mc_fragment_teach;
    /**
     * The one mc_ui_ layout, which is unlike the rows, dialogs and screens above.
     */
    public static final int mc_ui_player_ctrl = R.layout.mc_ui_player_ctrl;
}
