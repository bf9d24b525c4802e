/*
 * Shows a camera's media files one per page in a swipeable pager, beside an optional map and speed
 * board driven by each file's GPS entries. show() fills the fields, and onCreate then builds the
 * pager adapter around the shared previewItems list. onCreateView wires the buttons and calls
 * loadFiles, which fills that list and selects the starting page. Page changes go through
 * selectPage, and refreshMap runs when a swipe settles. refreshMap sets hasGps, which
 * applyOrientation reads to split the screen between player and map. Playback time from the
 * adapter moves the marker and speed, and device callbacks delete, refresh or download files and
 * can leave for the connection screen.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.camera.remote.Availability;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraHandler;
import com.zenlavik.fnmulticam.dialog.DialogHelper;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveGroupLayout;
import com.zenlavik.fnmulticam.map.MapView;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.vrimageview.FNVRImageView;
import com.zenlavik.fnmulticam.vrimageview.ImageSettingLayout;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNSpeedBoard;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import lib.fncam.client.DownloadError;
import core.shared.media.gps.GpsData;
import lib.core.util.Logger;

import java.io.File;
import java.util.ArrayList;

public class MediaPreviewFragment extends BaseFragment {
	private static final String TAG = MediaPreviewFragment.class.getSimpleName();
	private com.zenlavik.fnmulticam.storage.StorageManager mediaLibrary;
	private lib.view.scale.BitmapCache bitmapSizer;
	private FrameLayout playerFrame, mapFrame;
	private LinearLayout mainLayout, vrPanel;
	private ImageView vrNormalButton, vr360AllButton, vr2in1Button, vr4in1Button, vr360VrButton;
	private ImageView mapShowButton, mapHideButton;
	private ImageView slideButton;
	private ImageView settingsButton;
	private ImageSettingLayout imageSettingLayout;
	private FNViewPager viewPager;
	private FNSpeedBoard speedBoard;
	private com.zenlavik.fnmulticam.map.MapView mapView;
	private com.zenlavik.fnmulticam.camera.CameraDevice device;
	private MediaFile selectedFile;
	/**
	 * Holds the caller's list itself; onFilesDeleted removes deleted entries from it, so the
	 * caller sees those removals too.
	 */
	private ArrayList<MediaFile> fileList;
	private PreviewPagerAdapter pagerAdapter;
	/**
	 * The same list instance is passed to PreviewPagerAdapter in onCreate; loadFiles clears and
	 * refills it in place, so the adapter sees new pages after notifyDataSetChanged.
	 */
	private ArrayList<PreviewItem> previewItems;
	private OnFilesDeletedListener deleteListener;
	/**
	 * When noRefresh is true, onNoFiles skips the storage query. needsReload is true from onCreate
	 * until the first onCreateView loads files. pageScrolling remembers whether a swipe was in
	 * progress. hasGps is written by refreshMap and read by applyOrientation.
	 */
	private boolean noRefresh, needsReload, pageScrolling = false, hasGps = false;
	
	/**
	 * One listener serves every button in the view and dispatches on the clicked view's id. Each
	 * of the five display-mode buttons needs the "vr_fisheyes" setting item; if it is not
	 * registered, the click is ignored.
	 */
	private OnClickListener modeClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			SettingItem item;
			GpsPrefs.CameraMode mode;

			if (v.getId() == ResourceIds.img_vr_display_normal) {
				item = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
				if (item == null)
					return;
				mode = GpsPrefs.CameraMode.MODE_NORMAL;
				applyVrMode(item, mode);
			} else if (v.getId() == ResourceIds.img_vr_display_360_all) {
				item = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
				if (item == null)
					return;
				mode = GpsPrefs.CameraMode.MODE_PANORAMA;
				applyVrMode(item, mode);
			} else if (v.getId() == ResourceIds.img_vr_display_2in1) {
				item = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
				if (item == null)
					return;
				mode = GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1;
				applyVrMode(item, mode);
			} else if (v.getId() == ResourceIds.img_vr_display_4in1) {
				item = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
				if (item == null)
					return;
				mode = GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1;
				applyVrMode(item, mode);
			} else if (v.getId() == ResourceIds.img_vr_display_360_vr) {
				item = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
				if (item == null)
					return;
				mode = GpsPrefs.CameraMode.MODE_BALL;
				applyVrMode(item, mode);
			} else if (v.getId() == ResourceIds.img_map_show) {
				// The map mode is stored as an enum ordinal and compared by ordinal in
				// applyOrientation, so reordering MapMode would change what stored values mean.
				GpsPrefs.putInt2("live_map_mode", LiveGroupLayout.MapMode.MAP_HALF.ordinal());
				applyOrientation(getResources().getConfiguration().orientation);
			} else if (v.getId() == ResourceIds.img_map_hide) {
				GpsPrefs.putInt2("live_map_mode", LiveGroupLayout.MapMode.MAP_HIDE.ordinal());
				applyOrientation(getResources().getConfiguration().orientation);
			} else if (v.getId() == ResourceIds.img_vp_slide) {
				// The icon is set opposite to the new state: stopping the slide show shows the _on
				// drawable and starting it shows the _off drawable.
				if(pagerAdapter.isSlideShow()){
					pagerAdapter.setSlideShow(false);
					slideButton.setImageResource(DrawableRes.mc_kenwood_preview_slide_on);
				}else{
					pagerAdapter.setSlideShow(true);
					slideButton.setImageResource(DrawableRes.mc_kenwood_preview_slide_off);
				}
			} else if (v.getId() == ResourceIds.img_settings) {
				// A photo's 360 settings open over it, as the player's own open over a video.
				View page = viewPager.findViewWithTag(previewItems.get(viewPager.getCurrentItem()));
				// The current page is found by its tag matching the current PreviewItem. If it is
				// not an FNVRImageView, such as a video page, nothing opens.
				if (page instanceof FNVRImageView)
					imageSettingLayout.show((FNVRImageView) page);
			}
		}
	};

	/**
	 * Only playback time and display-mode changes do anything here; the other callbacks are left
	 * empty.
	 */
	private PreviewPagerAdapter.PreviewListener pagerListener = new PreviewPagerAdapter.PreviewListener() {
		@Override
		public void onPlayTimeChanged(MediaFile file, long currTime) {
			updateSpeed(file, currTime);
		}

		@Override
		public void onPlayStarted() {

		}

		@Override
		public void onPlayPaused() {

		}

		@Override
		public void onPlayStopped() {

		}

		@Override
		public void onPlayCompleted() {

		}

		@Override
		public void onPlayError() {

		}

		@Override
		public void onDisplayModeChanged() {
			// Reload the selected file when it needs a refresh
			if (selectedFile != null && selectedFile.needsRefresh())
				mediaLibrary.reload(device, selectedFile, true, -2);
		}

		@Override
		public void onSlideShowStarted() {

		}

		@Override
		public void onSlideShowStopped() {

		}

		@Override
		public void onSlideShowChanged() {
			
		}
	};

	/**
	 * The map is rebuilt once per swipe, when scrolling settles, rather than on every intermediate
	 * scroll frame.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrollStateChanged(int state) {
			// pageScrolling still holds the previous state at this check, so refreshMap runs only
			// on a change from scrolling to idle.
			if (state == ViewPager.SCROLL_STATE_IDLE) {
				if (pageScrolling) {
					// Scrolling stopped
					refreshMap();
				}
			}
			pageScrolling = (state != ViewPager.SCROLL_STATE_IDLE);
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The pager is already on this position, so selectPage skips setCurrentItem and only
			// updates the title, the settings button and any NMEA fetch.
			selectPage(position, true);
			pagerAdapter.onPageSelected(position);
		}
	};

	/**
	 * The device, file list and selection are assigned before the fragment is handed to
	 * FragmentNavigator, because onCreate passes device to the adapter and onCreateView reads
	 * fileList and selectedFile.
	 */
	public static void show(MediaFile selectedFile, ArrayList<MediaFile> fileList, com.zenlavik.fnmulticam.camera.CameraDevice device, OnFilesDeletedListener listener, boolean noRefresh) {
		MediaPreviewFragment f = new MediaPreviewFragment();
		f.device = device;
		f.selectedFile = selectedFile;
		f.previewItems = new ArrayList<PreviewItem>(fileList.size());
		f.fileList = fileList;
		f.deleteListener = listener;
		f.noRefresh = noRefresh;

		FragmentNavigator.show(f, false);
	}

	/**
	 * The mode's ordinal is turned into text and parsed back for storage; for example, ordinal 2
	 * becomes "2" and is stored as 2. Only when the write succeeds does the item get the new
	 * status and listeners get notified; a failed write leaves the item unchanged.
	 */
	private void applyVrMode(SettingItem item, GpsPrefs.CameraMode mode) {
		String status = String.valueOf(mode.ordinal());
		if (GpsPrefs.putInt2("vr_fisheyes_mode", Integer.parseInt(status))) {
			item.setStatus(status);
			Logger.d(TAG, "set " + item.type + ": " + status + " ==> success");
			FragmentNavigator.notifySettingsChanged(item);	// Send callback to listeners
		} else
			Logger.d(TAG, "set " + item.type + ": " + status + " ==> fail");
	}

	/**
	 * Folders are skipped, so currentItem is an index into previewItems rather than into files.
	 * For example, [folder, A, B] with B selected gives pages [A, B] and currentItem 1. If the
	 * selected file is absent, page 0 is used.
	 */
	private void loadFiles(ArrayList<MediaFile> files) {
		int currentItem = 0, add = 0;

		previewItems.clear();

		for (MediaFile f : files) {
			if (f.type != MediaFile.MediaType.TYPE_FOLDER) {
				add++;
				previewItems.add(new PreviewItem(f));
				if (f.equals(selectedFile))
					currentItem = previewItems.size() - 1;
			}
		}

		if (add == 0) {
			// No files any more
			onNoFiles();
		} else {
			// The adapter must be notified before selectPage runs, because selectPage rejects
			// indexes at or beyond the adapter's count.
			pagerAdapter.notifyDataSetChanged();
			selectPage(currentItem, false);
			refreshMap();
		}
	}

	/**
	 * In portrait the player sits above the map and its height is sized; in landscape they sit
	 * side by side and its width is sized. Without GPS, or with the map hidden, the player takes
	 * the full size and the map frame is made invisible.
	 */
	private void applyOrientation(int orientation) {
		ViewGroup.LayoutParams params;
		ViewGroup.LayoutParams mapShowParams;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			// Show ActionBar
			requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getFNActionBar().show();

			mainLayout.setOrientation(LinearLayout.VERTICAL);
			params = playerFrame.getLayoutParams();

			// With no stored value, the map defaults to half mode.
			int mapMode = GpsPrefs.getInt("live_map_mode", LiveGroupLayout.MapMode.MAP_HALF.ordinal());
			if(!hasGps){
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
				mapShowButton.setVisibility(View.GONE);
				mapHideButton.setVisibility(View.GONE);
				mapFrame.setVisibility(View.INVISIBLE);
			}else{
				if(mapMode == LiveGroupLayout.MapMode.MAP_HALF.ordinal()) {
					// The height below the display-mode panel is scaled by 300/583 using integer
					// math. For example, with 1920 pixels of height and a 200-pixel panel, (1720 *
					// 300) / 583 gives 885.
					params.height = (getResources().getDisplayMetrics().heightPixels - vrPanel.getLayoutParams().height) * 300 / 583;
					mapShowButton.setVisibility(View.GONE);
					mapHideButton.setVisibility(View.VISIBLE);
					mapFrame.setVisibility(View.VISIBLE);
				}else{
					params.height = ViewGroup.LayoutParams.MATCH_PARENT;
					mapShowParams = mapShowButton.getLayoutParams();
					// Gravity is changed only for FrameLayout params; any other params are set
					// back unchanged.
					if (mapShowParams instanceof FrameLayout.LayoutParams) {
						((FrameLayout.LayoutParams) mapShowParams).gravity = Gravity.START | Gravity.BOTTOM;
					}
					mapShowButton.setLayoutParams(mapShowParams);
					mapShowButton.setVisibility(View.VISIBLE);
					mapHideButton.setVisibility(View.GONE);
					mapFrame.setVisibility(View.INVISIBLE);
				}
			}
			params.width = ViewGroup.LayoutParams.MATCH_PARENT;
			playerFrame.setLayoutParams(params);
			vrPanel.setVisibility(View.VISIBLE);
			
		} else {
			// Hide ActionBar
			requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getFNActionBar().hide();

			mainLayout.setOrientation(LinearLayout.HORIZONTAL);
			params = playerFrame.getLayoutParams();

			int mapMode = GpsPrefs.getInt("live_map_mode", LiveGroupLayout.MapMode.MAP_HALF.ordinal());
			if(!hasGps){
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				mapShowButton.setVisibility(View.GONE);
				mapHideButton.setVisibility(View.GONE);
				mapFrame.setVisibility(View.INVISIBLE);
			}else{
				if(mapMode == LiveGroupLayout.MapMode.MAP_HALF.ordinal()) {
					// Integer math again: a 1920-pixel-wide display gives 1920 * 500 / 812 = 1182
					// pixels for the player.
					params.width = getResources().getDisplayMetrics().widthPixels * 500 / 812;
					mapShowButton.setVisibility(View.GONE);
					mapHideButton.setVisibility(View.VISIBLE);
					mapFrame.setVisibility(View.VISIBLE);
				}else{
					params.width = ViewGroup.LayoutParams.MATCH_PARENT;
					mapShowParams = mapShowButton.getLayoutParams();
					if (mapShowParams instanceof FrameLayout.LayoutParams) {
						((FrameLayout.LayoutParams) mapShowParams).gravity = Gravity.END | Gravity.TOP;
					}
					mapShowButton.setLayoutParams(mapShowParams);
					mapShowButton.setVisibility(View.VISIBLE);
					mapHideButton.setVisibility(View.GONE);
					mapFrame.setVisibility(View.INVISIBLE);
				}
			}
			params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			playerFrame.setLayoutParams(params);
			vrPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * The five compared constants belong to one enum and so have distinct ordinals, which means at
	 * most one button is shown as selected.
	 */
	private void updateVrButtons() {
		int mode = GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal());

		vrNormalButton.setSelected(mode == GpsPrefs.CameraMode.MODE_NORMAL.ordinal());
		vr360AllButton.setSelected(mode == GpsPrefs.CameraMode.MODE_PANORAMA.ordinal());
		vr2in1Button.setSelected(mode == GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal());
		vr4in1Button.setSelected(mode == GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal());
		vr360VrButton.setSelected(mode == GpsPrefs.CameraMode.MODE_BALL.ordinal());
	}

	/**
	 * Only the upper bound of index is checked here. The NMEA track is fetched only when both
	 * config flags are on, a device exists, the first GPS entry has no URL, and no local .NMEA
	 * file sits beside the media file.
	 */
	private void selectPage(final int index, boolean smoothScroll) {
		if (pagerAdapter.getCount() == 0 || index >= pagerAdapter.getCount())
			return;

		selectedFile = previewItems.get(index).file;

		if (AppConfig.nmeaSupported && AppConfig.autoDownloadNmea && device != null) {
			String url = null;

			// Load corresponding NMEA data
			if (selectedFile.gpsData != null && selectedFile.gpsData.size() > 0)
				url = selectedFile.gpsData.get(0).getUrl();

			if (url == null || url.equals("")) {
				String nmeaName = selectedFile.getLocalFile().getAbsolutePath();
				// The extension is replaced; for example, "/x/clip.mp4" becomes "/x/clip.NMEA".
				// The path must contain a dot, otherwise substring(0, -1) throws.
				nmeaName = nmeaName.substring(0, nmeaName.lastIndexOf(".")) + ".NMEA";
				File f = new File(nmeaName);

				if (!f.exists()) {
					// Download NMEA data
					// The remote path is derived the same way from the file's device path, while
					// the local target comes from the local path above.
					nmeaName = selectedFile.file;
					nmeaName = nmeaName.substring(0, nmeaName.lastIndexOf(".")) + ".NMEA";
					// A size of 0 is passed, since the track's size is not known here.
					MediaFile nmeaFile = new MediaFile(nmeaName, selectedFile.date, 0, false);
					device.downloadFileQuick(nmeaFile, false, 1, true);
				}
			}
		}

		getFNActionBar().setTitle(selectedFile.name, null);
		getFNActionBar().setActionBarListener((FNActionBar.ActionBarListener) null, false);
		// A video has the player's settings button instead.
		settingsButton.setVisibility(selectedFile.isPhoto() ? View.VISIBLE : View.GONE);

		// This guard stops a repeated setCurrentItem when the call comes from onPageSelected.
		if (viewPager.getCurrentItem() != index)
			viewPager.setCurrentItem(index, smoothScroll);
	}

	/**
	 * Each GPS entry covers 1000 units of play time: a time of 4500 selects entry 4. Times past
	 * the end of the list leave the speed and marker unchanged.
	 */
	private void updateSpeed(MediaFile file, long time) {
		if (!AppConfig.mapEnabled)
			return;

		ArrayList<GpsData> gpsList = file.gpsData;
		int index = (int) (time / 1000);

		if (gpsList != null && gpsList.size() > 0 && index < gpsList.size()) {
			GpsData data = gpsList.get(index);

			// The speed is scaled by 3.6 and truncated, so 10.0 becomes 36.
			speedBoard.setSpeed((int) (data.getSpeed() * 3.6f));

			if (mapView != null)
				mapView.moveMarker(data.getLatitude(), data.getLongitude(), true);
		}
	}

	/**
	 * The method returns early when the pager has no valid page, such as an empty list. hasGps
	 * must be set before applyOrientation, because the layout depends on it.
	 */
	private void refreshMap() {
		if (!AppConfig.mapEnabled)
			return;

		int index = viewPager.getCurrentItem();
		if (index < 0 || index >= previewItems.size())
			return;

		MediaFile f = previewItems.get(index).file;

		if (mapView != null) {
			mapView.clear();

			ArrayList<GpsData> gpsList = f.gpsData;
			if (gpsList == null || gpsList.size() <= 0) {
				hasGps = false;
				// No GPS
				applyOrientation(getResources().getConfiguration().orientation);
				speedBoard.setVisibility(View.GONE);
				return;
			}
			
			hasGps = true;
			applyOrientation(getResources().getConfiguration().orientation);
			speedBoard.setVisibility(View.VISIBLE);
			// The layout and speed board are already updated at this point; only the drawing is
			// deferred, and the listener calls this method again once the map is ready.
			if (!mapView.isMapReady()) {
				// Map is not ready yet, re-load data later
				mapView.setOnMapReadyListener(new MapView.OnMapReadyListener() {
					@Override
					public void onMapReady(MapView view) {
						refreshMap();
					}
				});
				return;
			}

			// A video gets its whole route, a start point and a marker at that start; an end point
			// is drawn only when there are at least two entries. A photo gets a single point from
			// its first entry.
			if (f.type == MediaFile.MediaType.TYPE_VIDEO) {
				mapView.setRoute(gpsList);

				GpsData startData = gpsList.get(0);
				mapView.setStartPoint(startData.getLatitude(), startData.getLongitude());		// START point
				if (gpsList.size() > 1) {
					GpsData endData = gpsList.get(gpsList.size() - 1);
					mapView.setEndPoint(endData.getLatitude(), endData.getLongitude());		// END point
				}

				mapView.moveMarker(startData.getLatitude(), startData.getLongitude(), false);	// Move marker to START point
			} else if (f.type == MediaFile.MediaType.TYPE_PHOTO) {
				GpsData data = gpsList.get(0);
				mapView.setPoint(data.getLatitude(), data.getLongitude());
				mapView.moveMarker(data.getLatitude(), data.getLongitude(), false);
			}
		}

		// Resets the speed board to the first GPS entry. This also runs when mapView is null.
		updateSpeed(f, 0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mediaLibrary = StorageManager.getInstance();
		bitmapSizer = new lib.view.scale.BitmapCache(requireActivity(), 1080, 1920, 0);
		previewItems = new ArrayList<PreviewItem>();
		pagerAdapter = new PreviewPagerAdapter(getActivity(), previewItems, device);
		pagerAdapter.setPreviewListener(pagerListener);
		// This makes the first onCreateView load the file list; the flag is cleared after that.
		needsReload = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The keep-screen-on flag added here is cleared again in onPause.
		requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	public void onPause() {
		requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Pauses the adapter's playback along with releasing the keep-screen-on flag.
		pagerAdapter.pause();
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-applies the player and map split for the new orientation on the existing views.
		applyOrientation(newConfig.orientation);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This lets the preview rotate freely, so applyOrientation handles both orientations.
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// When no file was chosen, the first listed file is used, so fileList must not be empty
		// here.
		if (selectedFile == null)
			selectedFile = fileList.get(0);

		getFNActionBar().setTitle(selectedFile.name, null);
		getFNActionBar().setCoverMode(false);
		getFNActionBar().setActionBarListener((FNActionBar.ActionBarListener) null, false);
		getFNActionBar().hideRightButton();
		getFNActionBar().addRightButton(DrawableRes.mc_file_btn_delete, new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deletion is refused while the current page is playing. The file is captured when
				// the delete button is clicked, so swiping while the dialog is open does not
				// change which file is deleted.
				if (!pagerAdapter.isPlaying(viewPager.getCurrentItem())) {
					pagerAdapter.stopPlayback();
					final MediaFile file = previewItems.get(viewPager.getCurrentItem()).file;
					String detailMsg = getString(StringRes.fn_msg_file_delete_single);
					DialogHelper.show(requireActivity(), null, detailMsg, Gravity.CENTER,	getString(StringRes.fn_btn_delete), new MessageDialog.ButtonListener() {
								@Override
								public void onClick(MessageDialog dialog, int which) {
									MediaFile[] toDelete = new MediaFile[] { file };
									mediaLibrary.deleteFiles(device, requireActivity(), toDelete);
								}
							}, getString(StringRes.fn_btn_cancel), null);
				} else {
					MultiCamApplication.showToast(getString(StringRes.fn_msg_can_not_delete_while_play), Toast.LENGTH_SHORT);
				}
			}
		});
		getFNActionBar().setLeftButton(0, null);

		View v = inflater.inflate(LayoutRes.mc_fragment_kenwood_preview, container, false);
		bitmapSizer.scaleView(v);

		playerFrame = (FrameLayout) v.findViewById(ResourceIds.fl_player);
		mapFrame = (FrameLayout) v.findViewById(ResourceIds.fl_map);
		mainLayout = (LinearLayout) v.findViewById(ResourceIds.ll_main_layout);
		vrPanel = (LinearLayout) v.findViewById(ResourceIds.ll_vr_panel);

		vrNormalButton = (ImageView) v.findViewById(ResourceIds.img_vr_display_normal);
		vr360AllButton = (ImageView) v.findViewById(ResourceIds.img_vr_display_360_all);
		vr2in1Button = (ImageView) v.findViewById(ResourceIds.img_vr_display_2in1);
		vr4in1Button = (ImageView) v.findViewById(ResourceIds.img_vr_display_4in1);
		vr360VrButton = (ImageView) v.findViewById(ResourceIds.img_vr_display_360_vr);

		mapShowButton = (ImageView) v.findViewById(ResourceIds.img_map_show);
		mapHideButton = (ImageView) v.findViewById(ResourceIds.img_map_hide);
		slideButton = (ImageView) v.findViewById(ResourceIds.img_vp_slide);
		settingsButton = (ImageView) v.findViewById(ResourceIds.img_settings);
		imageSettingLayout = (ImageSettingLayout) v.findViewById(ResourceIds.vr_image_setting);
		viewPager = (FNViewPager) v.findViewById(ResourceIds.vp);
		speedBoard = (FNSpeedBoard) v.findViewById(ResourceIds.view_speed_board);

		vrNormalButton.setOnClickListener(modeClickListener);
		vr360AllButton.setOnClickListener(modeClickListener);
		vr2in1Button.setOnClickListener(modeClickListener);
		vr4in1Button.setOnClickListener(modeClickListener);
		vr360VrButton.setOnClickListener(modeClickListener);

		mapShowButton.setOnClickListener(modeClickListener);
		mapHideButton.setOnClickListener(modeClickListener);
		slideButton.setOnClickListener(modeClickListener);
		settingsButton.setOnClickListener(modeClickListener);
		
		 // The adapter receives the pager before it becomes the pager's adapter.
		 pagerAdapter.setViewPager(viewPager);
		 viewPager.setAdapter(pagerAdapter);
		 viewPager.setOnPageChangeListener(pageChangeListener);

		// Map
		if (AppConfig.mapEnabled) {
			speedBoard.setSpeed(0);

			mapView = new com.zenlavik.fnmulticam.map.MapView(getContext(), MapView.MapStyle.STYLE_PREVIEW);
			mapView.setMyLocationType(0);
			// Index 0 places the map beneath the frame's other children, such as its buttons.
			mapFrame.addView(mapView, 0);
		} else {
			mapFrame.setVisibility(View.GONE);
			mapShowButton.setVisibility(View.GONE);
			speedBoard.setVisibility(View.GONE);
		}

		// This initial layout uses the current hasGps value; loadFiles then calls refreshMap,
		// which lays the views out again for the selected file.
		applyOrientation(getResources().getConfiguration().orientation);
		updateVrButtons();

		if (needsReload) {
			loadFiles(fileList);
			needsReload = false;
		}

		// Used for controlling availability while in preview screen
		if (device instanceof RemoteCameraHandler) {
			((RemoteCameraHandler) device).setStatusListener(new Availability() {
				@Override
				public boolean isAvailable() {
					return pagerAdapter.isPlaying(viewPager.getCurrentItem());
				}
			});
		}

		return v;
	}

	@Override
	public void onDestroyView() {
		// Removes the availability listener, which refers to this view's pager, and clears the
		// fullscreen flag that landscape layout may have set.
		if (device instanceof RemoteCameraHandler) {
			((RemoteCameraHandler) device).setStatusListener(null);
		}
		requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Detaches the adapter so it no longer drives this pager.
		viewPager.setAdapter(null);
		super.onDestroyView();
	}

	@Override
	public void onNoFiles() {
		// When stopPlayback returns true, nothing else is done.
		if (pagerAdapter.stopPlayback())
			return;
		
		// Unless noRefresh is set, the device's storage info is queried on a background thread
		// before the base class handles the empty list.
		if (!noRefresh && device != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					device.queryStorageInfo();
				}
			}).start();
		}

		super.onNoFiles();
	}

	/**
	 * Removes deleted files from the shared list and reports them to the listener. The toast text
	 * is then built: one success and one failure give the success text, a newline, the failed
	 * file's name with a newline, then the failure text. Finally the pages are rebuilt.
	 */
	@Override
	public void onFilesDeleted(ArrayList<MediaFile> successList, ArrayList<MediaFile> failList) {
		fileList.removeAll(successList);

		if (deleteListener != null)
			deleteListener.onDeleted(successList.toArray(new MediaFile[] {}));

		String msg = "";
		if (successList.size() > 0) {
			Logger.d(TAG, "successList: " + successList);
			msg += getString(StringRes.msg_error_delete_success);
		}

		if (failList.size() > 0) {
			if (!msg.equals(""))
				msg += "\n";
			
			Logger.d(TAG, "failList: " + failList);
			for (MediaFile file : failList)
				msg += file.name + "\n";

			msg += getString(StringRes.msg_error_delete_fail);
		}

		if (!msg.equals(""))
			MultiCamApplication.showToast(msg, Toast.LENGTH_SHORT);

		loadFiles(fileList);
	}

	@Override
	public void onFileUpdated(MediaFile file) {
		// Refresh the map if the updated file is on the current page
		int currentItem = viewPager.getCurrentItem();
		// The size check keeps get() within range when the list has shrunk.
		if (previewItems.size() > currentItem && file.equals(previewItems.get(currentItem).file)) {
			refreshMap();
		}
	}

	/**
	 * After a video finishes downloading, its NMEA track is fetched using the video's device path.
	 * When a TYPE_OTHER file finishes, its base name is matched against the list. Every event is
	 * still passed on to the adapter.
	 */
	@Override
	public void onDownloadProgress(MediaFile file, long downloadedSize, long totalSize, DownloadError error) {
		// Download NMEA file if corresponding video file was downloaded
		if (AppConfig.nmeaSupported && AppConfig.autoDownloadNmea && error == DownloadError.DOWNLOADED) {
			if (file.type == MediaFile.MediaType.TYPE_VIDEO && device != null) {
				String nmeaName = file.getLocalFile().getAbsolutePath();
				nmeaName = nmeaName.substring(0, nmeaName.lastIndexOf(".")) + ".NMEA";
				nmeaName = file.file;
				nmeaName = nmeaName.substring(0, nmeaName.lastIndexOf(".")) + ".NMEA";
				MediaFile f = new MediaFile(nmeaName, file.date, 0, false);
				device.downloadFileQuick(f, false, 1, true);
			} else if (file.type == MediaFile.MediaType.TYPE_OTHER) {
				// Refresh the first listed file whose name contains the downloaded file's base name
				String fileName = file.name;
				// For example, "clip.NMEA" becomes "clip", which matches "clip.mp4", and that file
				// is refreshed.
				fileName = fileName.substring(0, fileName.lastIndexOf("."));

				for (MediaFile f : fileList) {
					if (f.name.contains(fileName)) {
						mediaLibrary.refreshFile(f, false);
						break;
					}
				}
			}
		}

		pagerAdapter.onDownloadProgress(file, downloadedSize, totalSize, error);
	}

	@Override
	public void onCameraListChanged(ArrayList<com.zenlavik.fnmulticam.camera.CameraDevice> devices) {
		// If this device is no longer listed, playback stops and the app returns to the connection
		// screen. A null device is ignored.
		if (device != null && !devices.contains(device)) {
			pagerAdapter.stopPlayback();
			ConnectionMainFragment.show(true);
		}
	}

	@Override
	public void onFileRefreshed(MediaFile file) {
		// Only a refresh of the selected file reaches the adapter.
		if (!file.equals(selectedFile))
			return;
		
		 pagerAdapter.refreshFile(file);
	}

	/**
	 * When the "mode" setting moves off "playback", playback stops and storage is re-queried, and
	 * the connection screen opens unless it or the live screen is already showing; any remaining
	 * items are then ignored. Otherwise, any non-null item other than "battery_level" triggers one
	 * reload after the loop.
	 */
	@Override
	public void onSettingsChanged(SettingItem... items) {
		boolean needReload = false;

		for (SettingItem item : items) {
			if (item == null)
				continue;
			
			if (device != null && item.type.equals("mode") && !item.status.equals("playback")) {
				// Camera left playback mode
				pagerAdapter.stopPlayback();
				new Thread(new Runnable() {
					@Override
					public void run() {
						device.queryStorageInfo();
					}
				}).start();

				if (!FragmentNavigator.isShowing(LiveFragment.class) && !FragmentNavigator.isShowing(ConnectionMainFragment.class))
					ConnectionMainFragment.show(true);

				return;
			}

			if (!item.type.equals("battery_level"))
				needReload = true;
		}

		if (needReload) {
			updateVrButtons();
			pagerAdapter.reloadSettings();
		}
	}

	/**
	 * Receives the files that were deleted successfully.
	 */
	public interface OnFilesDeletedListener {
		void onDeleted(MediaFile... files);
	}
}
