/*
 * A fragment that shows a list of browsable folders (remote and OTG cameras, the local files
 * folder, an editing folder, an analysis entry and an SD event-recording folder) and opens the
 * chosen one. The static launch method runs first and often skips the list, going back to the live
 * or connection screen or opening a single folder directly. When the list is shown, buildItems
 * fills the shared items list from the current cameras and AppConfig flags; the adapter draws rows
 * from that list and the click listener sends each row to TrackingLauncher, FileLauncher or
 * FolderOpener. The scaler must be created in onCreate before onCreateView or getView use it.
 */
package com.zenlavik.fnmulticam.folder;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.ColorRes;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraType;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment2;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.editing.FileLauncher;
import com.zenlavik.fnmulticam.ui.folder.FolderOpener;
import com.zenlavik.fnmulticam.ui.folder.FolderOpener.ItemType;
import com.zenlavik.fnmulticam.ui.tracking.TrackingLauncher;
import com.zenlavik.fnmulticam.widget.FNActionBar;

import lib.view.scale.BitmapCache;

import java.util.ArrayList;
import java.util.Iterator;

public class FolderFragment extends BaseFragment {
    private ListView listView;
    /**
     * Backing list for both the adapter and the click listener; buildItems clears and refills it,
     * so a position is only valid until the next rebuild.
     */
    private ArrayList<FolderFragment.FolderItem> items = new ArrayList();
    private BitmapCache scaler;
    private BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return FolderFragment.this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return FolderFragment.this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Row ids are just positions, so an id does not follow an item across rebuilds.
            return (long)i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            FolderFragment.FolderItem item = FolderFragment.this.items.get(position);
            ItemViewHolder holder;
            // Only newly inflated rows are scaled by scaler. Recycled rows already are.
            if(convertView == null) {
                holder = new ItemViewHolder();
                convertView = LayoutInflater.from(FolderFragment.this.getContext()).inflate(LayoutRes.mc_adapter_folderitem, null);
                FolderFragment.this.scaler.scaleView(convertView);
                holder.background = (LinearLayout)convertView.findViewById(ResourceIds.ll_bg);
                holder.thumb = (ImageView)convertView.findViewById(ResourceIds.img_thumb);
                holder.text = (TextView)convertView.findViewById(ResourceIds.txt);
                convertView.setTag(holder);
            } else {
                holder = (ItemViewHolder)convertView.getTag();
            }

            // All three row views are rebound on every call, because a recycled row still shows
            // the values of whichever item it displayed before.
            holder.thumb.setImageResource(item.iconRes);
            holder.text.setText(item.title);
            holder.background.setBackgroundResource(item.backgroundRes);
            return convertView;
        }
    };
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The position indexes items directly, so a click maps to the item built by the latest
            // buildItems call.
            FolderFragment.FolderItem item = FolderFragment.this.items.get(i);
            CameraDevice camera = item.camera;
            // Local and analysis items have no camera and skip the readiness check; a camera item
            // opens only if ensureReady succeeds for playback mode, otherwise the click does
            // nothing.
            if(camera == null || camera.ensureReady(true, CameraDevice.CameraMode.MODE_PLAYBACK)) {
                // Only the analysis item has a null path, and it is only added when
                // analysisEnabled is set, so later branches can call path.equals safely for the
                // items buildItems creates.
                if(item.path == null && item.type.equals(ItemType.TYPE_TRACKING) && AppConfig.analysisEnabled) {
                    TrackingLauncher.open(FolderFragment.this.getContext(), FolderFragment.this.getActivity().getApplication(), MultiCamApplication.filesPath, item.camera, false);
                } else if(item.path.equals(MultiCamApplication.editingPath)) {
                    FileLauncher.open(FolderFragment.this.getContext(), item.type, MultiCamApplication.filesPath, null, item.camera, null, null, false);
                } else if(item.camera != null && item.camera.type == CameraType.CAMERA_OTG) {
                    FolderOpener.open(FolderFragment.this.getContext(), item.type, item.path, item.otgInfo, item.camera, null, null, false);
                } else {
                    FolderOpener.open(FolderFragment.this.getContext(), item.type, item.path, null, item.camera, null, null, false);
                }
            }

        }
    };
    /**
     * Computed once at class load: true only when editing is disabled and the app is not
     * restricted, which enables the direct-open shortcuts in launch.
     */
    private static final boolean localOnly = !AppConfig.editingEnabled && !AppConfig.restricted;

    public FolderFragment() {
    }

    /**
     * Returns to the live/connection screen, or opens the single obvious folder directly,
     * falling back to showing the folder list.
     */
    public static void launch(Context context, boolean backToLive, boolean addToBackStack) {
        CameraDevice otgCamera = null;
        CameraDevice remoteCamera = null;
        int remoteCount = 0;
        int otgCount = 0;
        int remoteConnected = 0;
        // One pass counts remote and OTG cameras, keeps the last of each type seen, and sets
        // remoteConnected to 1 if any remote camera is not disconnected.
        Iterator iterator = CameraDevice.getAll().iterator();

        CameraDevice camera;
        while(iterator.hasNext()) {
            camera = (CameraDevice)iterator.next();
            if(camera.type == CameraType.CAMERA_REMOTE) {
                ++remoteCount;
                remoteCamera = camera;
                if(!camera.disconnected) {
                    remoteConnected = 1;
                }
            } else if(camera.type == CameraType.CAMERA_OTG) {
                ++otgCount;
                otgCamera = camera;
            }
        }

        if(backToLive) {
            // With remoteFirst the connection screen is shown only if neither it nor LiveFragment
            // is already visible, which avoids stacking a second copy.
            if(AppConfig.remoteFirst) {
                if(!FragmentNavigator.isShowing(LiveFragment.class) && !FragmentNavigator.isShowing(ConnectionMainFragment.class)) {
                    ConnectionMainFragment.show(true);
                }
            } else {
                LiveFragment2.open(true);
            }
        } else if(localOnly && remoteCount == 0 && MultiCamApplication.filesPath != null) {
            FolderOpener.open(context, ItemType.TYPE_LOCAL, MultiCamApplication.filesPath, null, null, null, null, false);
        } else if(localOnly && remoteCount == 0 && MultiCamApplication.eventRecPath != null) {
            FolderOpener.open(context, ItemType.TYPE_LOCAL, MultiCamApplication.eventRecPath, null, null, null, null, false);
        } else if(localOnly && remoteCount == 0 && otgCount == 1) {
            FolderOpener.open(context, ItemType.TYPE_OTG, otgCamera.deviceInfo.rootPath, otgCamera.deviceInfo.otgInfo, otgCamera, null, null, false);
        } else if(localOnly && remoteCount == 1) {
            if(!AppConfig.singleCameraMode || remoteConnected != 0) {
                FolderOpener.open(context, ItemType.TYPE_CAMERA, remoteCamera.deviceInfo.rootPath, null, remoteCamera, null, null, false);
            } else {
                FolderOpener.open(context, ItemType.TYPE_LOCAL, MultiCamApplication.filesPath, null, null, null, null, false);
            }
        } else {
            // addToBackStack is only used here; the other branches hand navigation to other
            // screens.
            FolderFragment fragment = new FolderFragment();
            FragmentNavigator.show(fragment, addToBackStack);
        }

    }

    /**
     * Order matters for the rows: with multi-camera or OTG enabled, cameras come first, otherwise
     * they are appended after the local entries. Cameras of any type other than remote or OTG
     * never get a row.
     */
    private void buildItems(ArrayList<CameraDevice> cameras) {
        this.items.clear();
        if(AppConfig.multiCameraEnabled || AppConfig.otgEnabled) {
            Iterator iterator = cameras.iterator();

            while(iterator.hasNext()) {
                CameraDevice camera = (CameraDevice)iterator.next();
                if(camera.type == CameraType.CAMERA_REMOTE) {
                    this.items.add(new FolderFragment.FolderItem(DrawableRes.mc_folder_camera, DrawableRes.mc_folder_camera_bg, camera.name, camera));
                } else if(camera.type == CameraType.CAMERA_OTG) {
                    this.items.add(new FolderFragment.FolderItem(DrawableRes.mc_folder_camera, DrawableRes.mc_folder_camera_bg, camera.name, camera));
                }
            }
        }

        if(MultiCamApplication.filesPath != null) {
            this.items.add(new FolderFragment.FolderItem(DrawableRes.mc_folder_local, DrawableRes.mc_folder_local_bg, this.getString(AppConfig.isPhoneFolder?StringRes.fn_title_phone_folder:StringRes.fn_title_phone_app_folder), MultiCamApplication.filesPath));
            if(AppConfig.editingEnabled && MultiCamApplication.editingPath != null && !AppConfig.restricted) {
                this.items.add(new FolderFragment.FolderItem(DrawableRes.mc_folder_local, DrawableRes.mc_folder_local_bg, this.getString(StringRes.fn_editing_entrance), MultiCamApplication.editingPath));
            }
        }

        if(AppConfig.analysisEnabled) {
            // This constructor makes the TYPE_TRACKING item with no path or camera, which the
            // click listener sends to TrackingLauncher.
            this.items.add(new FolderFragment.FolderItem(DrawableRes.mc_folder_local, DrawableRes.mc_folder_local_bg, "ANALYSIS"));
        }

        // The SD event-recording folder is listed only in the plain single-camera setup without
        // OTG and when not restricted.
        if(MultiCamApplication.eventRecPath != null && !AppConfig.multiCameraEnabled && !AppConfig.otgEnabled && !AppConfig.restricted) {
            this.items.add(new FolderFragment.FolderItem(DrawableRes.mc_folder_local_sd, DrawableRes.mc_folder_local_sd_bg, this.getString(StringRes.fn_title_phone_sd_folder), MultiCamApplication.eventRecPath));
        }

        if(!AppConfig.multiCameraEnabled && !AppConfig.otgEnabled) {
            Iterator iterator = cameras.iterator();

            while(iterator.hasNext()) {
                CameraDevice camera = (CameraDevice)iterator.next();
                if(camera.type == CameraType.CAMERA_REMOTE) {
                    this.items.add(new FolderFragment.FolderItem(DrawableRes.mc_folder_camera, DrawableRes.mc_folder_camera_bg, camera.name, camera));
                } else if(camera.type == CameraType.CAMERA_OTG) {
                    this.items.add(new FolderFragment.FolderItem(DrawableRes.mc_folder_camera, DrawableRes.mc_folder_camera_bg, camera.name, camera));
                }
            }
        }

        // The adapter reads items directly, so it must be told after each rebuild or the ListView
        // can index stale counts.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter unregisters the ListView's observer, so a later buildItems from
        // onCameraListChanged no longer updates a destroyed view.
        this.listView.setAdapter(null);
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The folder list is always shown in portrait, and the action bar is reset to a titled bar
        // with no left or right button and no listener.
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getFNActionBar().setCoverMode(false);
        this.getFNActionBar().setLeftButton(0, null);
        this.getFNActionBar().hideRightButton();
        this.getFNActionBar().setTitle(this.getString(StringRes.fn_title_file_broswer), null);
        this.getFNActionBar().setActionBarListener((FNActionBar.ActionBarListener)null, false);
        this.getFNActionBar().show();
        View view = inflater.inflate(LayoutRes.mc_fragment_folder_launch, null);
        // scaler is created in onCreate, which runs before onCreateView.
        this.scaler.scaleView(view);
        this.listView = (ListView)view.findViewById(ResourceIds.lv);
        this.listView.setDividerHeight(0);
        this.listView.setCacheColorHint(0);
        this.listView.setSelector(ColorRes.transparent);
        // The adapter and listener are attached before buildItems, so the first
        // notifyDataSetChanged already reaches this ListView.
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this.itemClickListener);
        this.buildItems(CameraDevice.getAll());
        return view;
    }

    @Override
    public void onCameraListChanged(ArrayList<CameraDevice> cameras) {
        // Rebuilds from the list passed in rather than calling CameraDevice.getAll again.
        this.buildItems(cameras);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.scaler = new BitmapCache(this.getActivity(), 1080, 1920, 0);
    }

    @Override
    public void onBackPressed() {
        // Goes to the same screen as launch with backToLive, but without checking what is already
        // showing.
        if(AppConfig.remoteFirst) {
            ConnectionMainFragment.show(true);
        } else {
            LiveFragment2.open(true);
        }

    }

    /**
     * Caches a row's child views in its tag so getView finds them once per inflated row.
     */
    private class ItemViewHolder {
        public LinearLayout background;
        public ImageView thumb;
        public TextView text;

        private ItemViewHolder() {
        }
    }

    /**
     * One list row; the constructor chosen sets the type (tracking, camera or local), which the
     * click listener uses together with path and camera.
     */
    private class FolderItem {
        public ItemType type;
        public CameraDevice camera;
        public int iconRes;
        public int backgroundRes;
        public String title;
        public String path;
        public String otgInfo;

        public FolderItem(int iconRes, int backgroundRes, String title) {
            this.type = ItemType.TYPE_TRACKING;
            this.iconRes = iconRes;
            this.backgroundRes = backgroundRes;
            this.title = title;
        }

        public FolderItem(int iconRes, int backgroundRes, String title, CameraDevice camera) {
            this.type = ItemType.TYPE_CAMERA;
            this.iconRes = iconRes;
            this.backgroundRes = backgroundRes;
            this.title = title;
            // Path and otgInfo are copied from the camera's deviceInfo when the item is built, so
            // later changes to deviceInfo are not seen until the next rebuild.
            this.path = camera.deviceInfo.rootPath;
            this.otgInfo = camera.deviceInfo.otgInfo;
            this.camera = camera;
        }

        public FolderItem(int iconRes, int backgroundRes, String title, String path) {
            // Local items have no camera, so clicking them skips the camera readiness check.
            this.type = ItemType.TYPE_LOCAL;
            this.iconRes = iconRes;
            this.backgroundRes = backgroundRes;
            this.title = title;
            this.path = path;
            this.otgInfo = null;
            this.camera = null;
        }
    }
}
