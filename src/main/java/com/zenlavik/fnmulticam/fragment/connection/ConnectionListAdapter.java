/*
 * Backs a list of connection rows, each either a section header or a camera entry, and builds row
 * views whose buttons and switch report to one ItemActionListener. getView reuses recycled rows
 * through a ViewHolder kept in the view tag, shows either the header or the item layout, and then
 * sets buttons by item type: connected, switchable or not found. The holder's device field,
 * cleared for headers, lets checkItem and uncheckItem find the visible row of a camera once
 * setListView has supplied the list. Before the settings or folder callback of a connected camera,
 * an optional lock check over all items can block the action or start background setting writes.
 */
package com.zenlavik.fnmulticam.fragment.connection;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.appinfo.ErrorReporter;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNSwitch;

import lib.view.scale.BitmapCache;

import java.util.ArrayList;

/**
 * The caller's list is stored, not copied, so later changes to it show up in getCount and getView;
 * header rows are reported as disabled through isEnabled.
 */
public class ConnectionListAdapter extends BaseListAdapter {
    private Activity activity;
    private ArrayList<ConnectionItem> items;
    /**
     * Null until setListener is called; click handlers pass nothing on while it is null.
     */
    private ItemActionListener listener;
    /**
     * Only checkItem and uncheckItem use this; while it is null they update the device flag alone.
     */
    private FNListView listView;

    /**
     * Applied once to each newly inflated row, not again when a row is recycled.
     */
    private BitmapCache scaler;

    /**
     * Each callback receives the camera of the row that was tapped.
     */
    public interface ItemActionListener {
        // return true to accept switch state, otherwise change back
        boolean onCheckedChange(CameraDevice device, boolean checked);

        /**
         * Fired by the connect button of a switchable row; the device is marked modified
         * afterwards whatever the listener does.
         */
        void onConnectClick(CameraDevice device);

        /**
         * Fired only from rows whose camera was not found.
         */
        void onDeleteClick(CameraDevice device);

        void onFolderClick(CameraDevice device);

        /**
         * Fired by the connect button of a connected row, which shows the disconnect image.
         */
        void onDisconnect(CameraDevice device);

        void onSettingsClick(CameraDevice device);

        void onShareClick(CameraDevice device);
    }

    /**
     * Child views of one row, stored as its tag; device is the camera the row currently shows, or
     * null for a header, and is what checkItem and uncheckItem match with equals.
     */
    private class ViewHolder {
        public FrameLayout titleLayout;
        public CameraDevice device;
        public RelativeLayout itemLayout;
        public ImageView connectButton;
        public ImageView deleteButton;
        public ImageView folderButton;
        public TextView titleText;
        public TextView nameText;
        public ImageView settingsButton;
        public FNSwitch switchView;
        public ImageView shareButton;
    }

    /**
     * The activity is kept for inflating rows; the scaler is built from it here.
     */
    public ConnectionListAdapter(Activity activity, ArrayList<ConnectionItem> items) {
        this.scaler = new BitmapCache(activity, 1080, 1920, 0);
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
        // Positions serve as ids, so an id follows the position, not the camera.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows can't be clicked or selected as list items.
        return !isHeaderItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;

        // No recycled row: inflate, scale and look up every child once, then keep them in the tag
        // so reuse skips findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_connectionitem, null);
            scaler.scaleView(view);
            holder.itemLayout = view.findViewById(ResourceIds.ll_item);
            holder.titleLayout = view.findViewById(ResourceIds.fl_title);
            holder.titleText = view.findViewById(ResourceIds.txt_title);
            holder.nameText = view.findViewById(ResourceIds.txt_name);
            holder.switchView = view.findViewById(ResourceIds.sw);
            holder.settingsButton = view.findViewById(ResourceIds.img_setting);
            holder.folderButton = view.findViewById(ResourceIds.img_folder);
            holder.connectButton = view.findViewById(ResourceIds.img_connection);
            holder.deleteButton = view.findViewById(ResourceIds.img_delete);
            holder.shareButton = view.findViewById(ResourceIds.img_share);
            view.setTag(holder);
        } else {
            view = convertView;
            // A recycled row may last have shown a header or any item type, so each branch below
            // sets the visibility of all six controls it covers.
            holder = (ViewHolder) view.getTag();
        }

        final ConnectionItem item = items.get(position);
        // Header: only the title shows, and device is cleared so check lookups never match this
        // row.
        if (item.isHeader) {
            holder.itemLayout.setVisibility(View.GONE);
            holder.titleText.setText(item.title);
            holder.titleLayout.setVisibility(View.VISIBLE);
            holder.device = null;
        } else {
            holder.titleLayout.setVisibility(View.GONE);

            final CameraDevice device = item.camera;
            holder.device = device;
            holder.nameText.setText(device.name);
            holder.nameText.setSelected(true);

            if (item.type == ConnectionItem.Type.TYPE_CONNECTED) {
                holder.connectButton.setImageResource(DrawableRes.mc_connection_btn_disconnect);
                // Shown for non-phone cameras, and for phone cameras only when hideSwitchButtons
                // is set; e.g. a phone camera with switches visible gets no disconnect button.
                holder.connectButton.setVisibility((device.type != CameraDevice.CameraType.CAMERA_PHONE || AppConfig.hideSwitchButtons) ? View.VISIBLE : View.GONE);
                holder.connectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDisconnect(device);
                        }
                    }
                });

                holder.settingsButton.setVisibility(View.VISIBLE);
                holder.settingsButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // With the lock feature on, every item is scanned first: a camera
                            // whose dvr_lock_status is "1" shows a toast and ends the click, and a
                            // recording camera reports an error and ends it, so onSettingsClick is
                            // not reached.
                            if (AppConfig.dvrLockEnabled) {
                                for (ConnectionItem item : items) {
                                    if (item.camera != null && item.camera.deviceInfo.settings.get("dvr_lock_status") != null && item.camera.deviceInfo.settings.get("dvr_lock_status").status.equals("1")) {
                                        MultiCamApplication.showToastResource(StringRes.msg_dvr_operation, Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    if (item.camera != null && item.camera.isRecording()) {
                                        ErrorReporter.report(-30, 0);
                                        return;
                                    }
                                }

                                // Only after that scan, each camera with a dvr_lock setting must
                                // pass ensureReady(true) or the click ends; passing cameras get
                                // that setting written with an empty value on a new thread, and
                                // threads already started keep running if a later camera fails.
                                for (final ConnectionItem item : items) {
                                    if (item.camera != null && item.camera.deviceInfo.settings.get("dvr_lock") != null) {
                                        if (!item.camera.ensureReady(true)) return;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                item.camera.setSetting(item.camera.deviceInfo.settings.get("dvr_lock"), "", false, false);
                                            }
                                        }).start();
                                    }
                                }
                            }
                            // Reached with the lock feature off, or once every check passed; the
                            // background writes may still be running.
                            listener.onSettingsClick(device);
                        }
                    }
                });

                holder.folderButton.setVisibility(View.VISIBLE);
                holder.folderButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            // Same gate as the settings button, ending in onFolderClick instead.
                            if (AppConfig.dvrLockEnabled) {
                                for (ConnectionItem item : items) {
                                    if (item.camera != null && item.camera.deviceInfo.settings.get("dvr_lock_status") != null && item.camera.deviceInfo.settings.get("dvr_lock_status").status.equals("1")) {
                                        MultiCamApplication.showToastResource(StringRes.msg_dvr_operation, Toast.LENGTH_SHORT);
                                        return;
                                    }
                                    if (item.camera != null && item.camera.isRecording()) {
                                        ErrorReporter.report(-30, 0);
                                        return;
                                    }
                                }
                                for (final ConnectionItem item : items) {
                                    if (item.camera != null && item.camera.deviceInfo.settings.get("dvr_lock") != null) {
                                        if (!item.camera.ensureReady(true)) return;
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                item.camera.setSetting(item.camera.deviceInfo.settings.get("dvr_lock"), "", false, false);
                                            }
                                        }).start();
                                    }
                                }
                            }
                            listener.onFolderClick(device);
                        }
                    }
                });

                // Hidden when hideSwitchButtons is set, the opposite of the phone-camera rule for
                // the connect button, so a phone camera shows exactly one of the switch and the
                // disconnect button.
                holder.switchView.setVisibility(!AppConfig.hideSwitchButtons ? View.VISIBLE : View.GONE);
                // Shows device.checked, the flag that checkItem and uncheckItem also set.
                holder.switchView.setChecked(device.checked);
                holder.switchView.setOnCheckedChangeListener(new FNSwitch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(FNSwitch switchView, boolean isChecked) {
                        // A false return from the listener puts the switch back; device.modified
                        // is set whether or not the change was accepted.
                        if ((listener != null) && !listener.onCheckedChange(device, isChecked)) {
                            switchView.setChecked(!isChecked);
                        }
                        device.modified = true;
                    }
                });

                // Share appears only when the device has a share URL.
                holder.shareButton.setVisibility((device.shareUrl != null) ? View.VISIBLE : View.GONE);
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onShareClick(device);
                        }
                    }
                });
                holder.deleteButton.setVisibility(View.GONE);
            } else if (item.type == ConnectionItem.Type.TYPE_SWITCHABLE) {
                // The image must be set again because a recycled row may still show the disconnect
                // drawable.
                holder.connectButton.setImageResource(DrawableRes.mc_connection_btn_connect);
                holder.connectButton.setVisibility(View.VISIBLE);
                holder.connectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onConnectClick(device);
                        }
                        // Set even when no listener is attached.
                        device.modified = true;
                    }
                });

                holder.shareButton.setVisibility((device.shareUrl != null) ? View.VISIBLE : View.GONE);
                holder.shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onShareClick(device);
                        }
                    }
                });
                holder.settingsButton.setVisibility(View.GONE);
                holder.folderButton.setVisibility(View.GONE);
                holder.switchView.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
            } else if (item.type == ConnectionItem.Type.TYPE_NOT_FOUND) {
                // Not-found rows offer only deletion.
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onDeleteClick(device);
                        }
                    }
                });
                holder.connectButton.setVisibility(View.GONE);
                holder.settingsButton.setVisibility(View.GONE);
                holder.folderButton.setVisibility(View.GONE);
                holder.switchView.setVisibility(View.GONE);
                holder.shareButton.setVisibility(View.GONE);
            }

            // Background comes from each item and is set for every non-header row.
            holder.itemLayout.setBackgroundResource(item.backgroundRes);
            holder.itemLayout.setVisibility(View.VISIBLE);
        }

        return view;
    }

    @Override
    public boolean isHeaderItem(int position) {
        return items.get(position).isHeader;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    /**
     * The flag is set first so it holds even when no row is visible or listView is unset; then the
     * first visible row showing this camera, matched with equals, gets its switch turned off.
     */
    public void uncheckItem(CameraDevice device) {
        device.checked = false;
        if (listView == null) return;

        ViewHolder tag;
        for (int i = 0; i < listView.getListChildCount(); i++) {
            tag = (ViewHolder) listView.getListChildAt(i).getTag();
            if (tag != null && tag.device != null && tag.device.equals(device)) {
                tag.switchView.setChecked(false);
                return;
            }
        }
    }

    /**
     * Same as uncheckItem with the opposite value.
     */
    public void checkItem(CameraDevice device) {
        device.checked = true;
        if (listView == null) return;

        ViewHolder tag;
        for (int i = 0; i < listView.getListChildCount(); i++) {
            tag = (ViewHolder) listView.getListChildAt(i).getTag();
            if (tag != null && tag.device != null && tag.device.equals(device)) {
                tag.switchView.setChecked(true);
                return;
            }
        }
    }

    /**
     * Needed before checkItem and uncheckItem can change on-screen switches.
     */
    public void setListView(FNListView listView) {
        this.listView = listView;
    }
}
