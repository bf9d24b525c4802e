package com.zenlavik.fnmulticam.fragment.connection;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraHandler;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.folder.FolderOpener;
import com.zenlavik.fnmulticam.ui.settings.SettingsFragment;
import com.zenlavik.fnmulticam.util.ShareUtils;
import com.zenlavik.fnmulticam.widget.FNListView;

import java.util.ArrayList;

/**
 * The connection list: the connected cameras, the phone's own among them, each with its switch
 * (shown in the live screen or not), settings, folder, share and disconnect; then the camera the
 * phone reaches but has not connected, with its connect button.
 */
public class ConnectionFragment extends BaseFragment implements ConnectionListAdapter.ItemActionListener {
    /** Set when the phone's Wi-Fi changed: the camera is connected again when the list shows. */
    private static volatile boolean reconnectPending;

    private final ArrayList<ConnectionItem> items = new ArrayList<>();
    private ConnectionListAdapter adapter;

    public static void show(boolean animate) {
        FragmentNavigator.show(new ConnectionFragment(), animate);
    }

    /**
     * The phone's Wi-Fi or hotspot changed: the list shows and connects the camera on the phone's
     * network again.
     */
    public static void requestReconnect(boolean animate) {
        reconnectPending = true;
        show(animate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getFNActionBar().setCoverMode(false);
        getFNActionBar().setLeftButton(0, null);
        getFNActionBar().hideRightButton();
        getFNActionBar().setTitle(0, null);
        getFNActionBar().setActionBarListener(null, false);
        getFNActionBar().show();
        FNListView listView = new FNListView(getActivity());
        listView.setId(ResourceIds.fragment_connection);
        adapter = new ConnectionListAdapter(getActivity(), items);
        adapter.setListener(this);
        adapter.setListView(listView);
        listView.setAdapter(adapter);
        refresh();
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (reconnectPending) {
            reconnectPending = false;
            CameraConnector.connect(getActivity());
        }
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> cameras) {
        refresh();
    }

    private void refresh() {
        items.clear();
        ArrayList<CameraDevice> connected = CameraDevice.getAll();
        if (!connected.isEmpty())
            items.add(header(StringRes.title_connected));
        for (CameraDevice device : connected) {
            device.checked = device.active;
            items.add(row(device, ConnectionItem.Type.TYPE_CONNECTED));
        }
        RemoteCameraHandler reachable = CameraConnector.reachable(getActivity());
        if (reachable != null && !connected.contains(reachable)) {
            items.add(header(StringRes.title_not_connected));
            items.add(row(reachable, ConnectionItem.Type.TYPE_SWITCHABLE));
        }
        adapter.notifyDataSetChanged();
    }

    private ConnectionItem header(int titleRes) {
        ConnectionItem item = new ConnectionItem();
        item.isHeader = true;
        item.title = getString(titleRes);
        return item;
    }

    private static ConnectionItem row(CameraDevice device, ConnectionItem.Type type) {
        ConnectionItem item = new ConnectionItem();
        item.camera = device;
        item.type = type;
        return item;
    }

    /**
     * The switch shows the camera in the live screen or not; the live screen loads its cameras
     * again when it shows.
     */
    @Override
    public boolean onCheckedChange(CameraDevice device, boolean checked) {
        if (checked)
            adapter.checkItem(device);
        else
            adapter.uncheckItem(device);
        device.active = checked;
        return true;
    }

    @Override
    public void onConnectClick(CameraDevice device) {
        CameraConnector.connectCamera(getActivity(), device);
    }

    @Override
    public void onDeleteClick(CameraDevice device) {
        ((RemoteCameraHandler) device).removeFromCache();
        refresh();
    }

    @Override
    public void onFolderClick(CameraDevice device) {
        if (device.type == CameraDevice.CameraType.CAMERA_PHONE)
            FolderOpener.open(getActivity(), FolderOpener.ItemType.TYPE_LOCAL, MultiCamApplication.filesPath, null, null, null, null, false);
        else
            FolderOpener.open(getActivity(), FolderOpener.ItemType.TYPE_CAMERA, device.deviceInfo.rootPath, null, device, null, null, false);
    }

    @Override
    public void onDisconnect(final CameraDevice device) {
        // the camera is let go off the main thread; the list follows the camera list
        new Thread(new Runnable() {
            @Override
            public void run() {
                device.disconnectCamera(true);
            }
        }).start();
    }

    @Override
    public void onSettingsClick(CameraDevice device) {
        SettingsFragment.show(device, true);
    }

    @Override
    public void onShareClick(CameraDevice device) {
        ShareUtils.share(getActivity(), device.shareUrl);
    }
}
