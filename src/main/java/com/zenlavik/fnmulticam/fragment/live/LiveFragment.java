/*
 * Shows a connected camera's live preview with controls for the folder, camera settings, emergency
 * recording, microphone, backlight dimming and VR display modes, plus a GPS map and speed board in
 * map-enabled builds. onCreate() prepares the bitmap cache and sound effects. onCreateView() binds
 * the views, lays them out for the orientation, builds the map and derives the camera mode.
 * onResume() then adds a fresh preview and applies the stored default mode, relying on the mode
 * that onCreateView() already derived. Blocking camera commands run on new threads while the
 * buttons are dimmed, and view changes from those threads are posted back with
 * MultiCamApplication.runOnMainThread(); state shared across calls lives in GpsPrefs keys such as
 * "default_mode", "live_map_mode" and "vr_fisheyes_mode".
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.RawIds;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraDevice.CameraMode;
import com.zenlavik.fnmulticam.camera.CameraPreviewBase;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraView;
import com.zenlavik.fnmulticam.appinfo.AppSettingsRegistry;
import com.zenlavik.fnmulticam.dialog.SettingDialog;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.util.BitmapLoader;
import com.zenlavik.fnmulticam.map.MapController;
import com.zenlavik.fnmulticam.map.MapControllerFactory;
import com.zenlavik.fnmulticam.map.MapView;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.player.Player;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.folder.FolderFragment;
import com.zenlavik.fnmulticam.ui.settings.SettingsFragment;
import com.zenlavik.fnmulticam.widget.FNActionBar;
import com.zenlavik.fnmulticam.widget.FNCaptureAni;
import com.zenlavik.fnmulticam.widget.FNSpeedBoard;

import core.lib.gps.LiveEventListener;
import core.shared.media.gps.GpsData;
import lib.view.scale.BitmapCache;
import lib.core.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class LiveFragment extends BaseFragment implements LiveEventListener {

	private static final String TAG = LiveFragment.class.getSimpleName();

	private LinearLayout bottomPanel;
	private LinearLayout vrPanel;

	private FNCaptureAni captureAnim;
	private RecordingStatusView recordingStatus;
	private FNSpeedBoard speedBoard;

	private LinearLayout mainLayout;
	private FrameLayout playerContainer;
	private FrameLayout mapContainer;
	private LinearLayout settingsPanel;

	private ImageView folderButton;
	private ImageView emrRecordButton;
	private ImageView settingsButton;
	private ImageView backlightButton;
	private ImageView micButton;
	private ImageView vrNormalButton;
	private ImageView vr360AllButton;
	private ImageView vr2in1Button;
	private ImageView vr4in1Button;
	private ImageView vr360VrButton;
	private ImageView mapShowButton;
	private ImageView mapHideButton;
	private ImageView backlightBackground;

	/**
	 * Set only by open() before the fragment is shown; the lifecycle methods below dereference it
	 * without a null check, so it must be non-null by then.
	 */
	private CameraDevice cameraDevice;
	/**
	 * Live preview created in onResume() and removed in onPause(); onPause() keeps its own
	 * reference so the worker thread stops that same instance.
	 */
	private CameraPreviewBase previewView;
	/**
	 * Mode derived by updateCameraMode(); applyDefaultMode() reads it on a worker thread to pick
	 * which mode value to send.
	 */
	private CameraMode cameraMode;
	private SoundPool soundPool;
	/**
	 * Maps the names "rec_start", "rec_stop" and "shutter" to the ids that SoundPool.load()
	 * returned in onCreate(); play() takes these ids.
	 */
	private HashMap<String, Integer> soundIds;

	private MapView mapView;
	private MapController mapController;

	private BitmapCache bitmapCache;

	/**
	 * The camera is stored on the new instance before navigation, since every later callback reads
	 * it from this field.
	 */
	public static void open(CameraDevice cameraDevice) {
		LiveFragment fragment = new LiveFragment();
		fragment.cameraDevice = cameraDevice;
		FragmentNavigator.show(fragment, false);
	}

	/**
	 * Dispatches by view id. Branches that talk to the camera build a Thread and fall through to
	 * thread.start() at the end; every other branch returns before it, so the start is reached
	 * only with a thread assigned.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int id = v.getId();

			Thread thread;
			if (id == ResourceIds.img_folder) {
				// Disabled before the worker starts so the folder, settings and emergency buttons
				// can't queue a second request; each path in the worker re-enables them.
				disableButtons();
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						if (cameraDevice != null && cameraDevice.isRecording()) {
							// Recording is stopped before leaving the live view; if the stop fails
							// the worker returns and the folder screen is not opened.
							CommandResult result = cameraDevice.stopRecording(true);
							enableButtons();
							if (!result.success) {
								return;
							}
							// soundIds is filled in onCreate(); unboxing the Integer here needs the
							// "rec_stop" key to be present.
							soundPool.play(soundIds.get("rec_stop"), 1, 1, 0, 0, 1);
							// The map track is ended only after a successful stop, posted to the
							// main thread by stopMapTrack().
							stopMapTrack();
						} else {
							enableButtons();
						}
						// Reached both after a successful stop and when nothing was recording.
						FolderFragment.launch(requireContext(), false, true);
					}
				});
			} else if (id == ResourceIds.img_emr_record) {
				// The emergency button works only when the camera lists an "emergency" setting and
				// ensureReady(true) passes; otherwise the click does nothing.
				final SettingItem item = cameraDevice.deviceInfo.settings.get("emergency");
				if (item != null) {
					if (cameraDevice.ensureReady(true)) {
						disableButtons();
						thread = new Thread(new Runnable() {
							@Override
							public void run() {
								// Sends an empty value for the setting; the buttons are re-enabled
								// whatever the result.
								cameraDevice.setSetting(item, "", false, true);
								enableButtons();
							}
						});
					} else {
						return;
					}
				} else {
					return;
				}
			} else if (id == ResourceIds.img_settings) {
				disableButtons();
				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						if (cameraDevice != null && cameraDevice.isRecording()) {
							// Same stop-then-navigate order as the folder branch, ending at the
							// camera settings screen instead.
							CommandResult result = cameraDevice.stopRecording(true);
							enableButtons();
							if (!result.success) {
								return;
							}
							soundPool.play(soundIds.get("rec_stop"), 1, 1, 0, 0, 1);
							stopMapTrack();
						} else {
							enableButtons();
						}
						SettingsFragment.show(cameraDevice, false);
					}
				});
			} else if (id == ResourceIds.img_backlight) {
				// Toggles: from the default brightness the screen dims, from any override it is
				// restored.
				if (isBrightnessDefault()) {
					dimScreen();
				} else {
					restoreScreen();
				}
				return;
			} else if (id == ResourceIds.img_mic) {
				final SettingItem audio = cameraDevice.deviceInfo.settings.get("video_audio");
				if (audio != null) {
					if (cameraDevice.ensureReady(true)) {
						// A setting that is not a simple toggle gets a dialog instead of a direct
						// change, and no thread is started.
						if (!audio.isToggle) {
							new SettingDialog(getActivity(), audio, cameraDevice).showDialog();
							return;
						}
					} else {
						return;
					}
				} else {
					return;
				}

				thread = new Thread(new Runnable() {
					@Override
					public void run() {
						// Flips the status: "on" becomes "off", and any other status, "off"
						// included, becomes "on". Listeners are told only on success.
						CommandResult result = cameraDevice.setSetting(audio, audio.status.equals("on") ? "off" : "on", true, true);
						if (result.success) {
							FragmentNavigator.notifySettingChanged(audio);
						}
					}
				});
			} else {
				if (id == ResourceIds.img_vr_display_normal) {
					// The five VR buttons share the app-level "vr_fisheyes" setting and differ
					// only in the display mode passed on; without that setting the click does
					// nothing.
					SettingItem item = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
					if (item != null) {
						setVrDisplayMode(item, GpsPrefs.CameraMode.MODE_NORMAL);
					}
					return;
				} else if (id == ResourceIds.img_vr_display_360_all) {
					SettingItem item = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
					if (item != null) {
						setVrDisplayMode(item, GpsPrefs.CameraMode.MODE_PANORAMA);
					}
					return;
				} else if (id == ResourceIds.img_vr_display_2in1) {
					SettingItem item = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
					if (item != null) {
						setVrDisplayMode(item, GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1);
					}
					return;
				} else if (id == ResourceIds.img_vr_display_4in1) {
					SettingItem item = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
					if (item != null) {
						setVrDisplayMode(item, GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1);
					}
					return;
				} else if (id == ResourceIds.img_vr_display_360_vr) {
					SettingItem item = AppSettingsRegistry.getInstance().settings.get("vr_fisheyes");
					if (item != null) {
						setVrDisplayMode(item, GpsPrefs.CameraMode.MODE_BALL);
					}
					return;
				} else if (id == ResourceIds.img_map_show) {
					// Map show and hide only store the layout choice; the re-layout at the end of
					// this block applies it.
					GpsPrefs.putInt2("live_map_mode", LiveGroupLayout.MapMode.MAP_HALF.ordinal());
				} else if (id == ResourceIds.img_map_hide) {
					GpsPrefs.putInt2("live_map_mode", LiveGroupLayout.MapMode.MAP_HIDE.ordinal());
				} else if (id == ResourceIds.img_map_clear) {
					// Clears the drawn track and returns without a re-layout.
					mapView.clearTrack();
					return;
				} else {
					// Tapping the overlay shown by dimScreen() brings brightness back; any other
					// id is ignored.
					if (id == ResourceIds.img_back_light_bg) {
						restoreScreen();
					}
					return;
				}
				// Rebuilds the layout for the current orientation so the newly stored
				// "live_map_mode" takes effect.
				updateOrientation(getResources().getConfiguration().orientation);
				return;
			}
			thread.start();
		}
	};

	/**
	 * Runs only in map-enabled builds; the controller is started, then this fragment is registered
	 * for its callbacks, which onDestroyView() unregisters.
	 */
	private void initMap() {
		if (AppConfig.mapEnabled) {
			mapController = MapControllerFactory.create(requireActivity().getApplication());
			mapController.start();
			mapController.setListener(this);
		}
	}

	/**
	 * -1 is the window's no-override value, so system brightness applies; dimScreen() sets a
	 * positive value and restoreScreen() puts -1 back.
	 */
	private boolean isBrightnessDefault() {
		WindowManager.LayoutParams layout = requireActivity().getWindow().getAttributes();
		return layout.screenBrightness == -1f;
	}

	/**
	 * Derives the current CameraMode from the stored default and the camera's live state, stores
	 * it back, then refreshes the button states from it.
	 */
	private void updateCameraMode() {
		/** Update mode */
		CameraMode defaultMode = AppConfig.photoCamera ? CameraMode.MODE_PHOTO : CameraMode.MODE_VIDEO;
		// The stored "default_mode" ordinal indexes CameraMode.values(), so it must be a valid
		// ordinal; with none stored the default is photo or video by AppConfig.photoCamera.
		cameraMode = CameraMode.values()[GpsPrefs.getInt("default_mode", defaultMode.ordinal())];

		boolean isVideoMode = cameraDevice.isVideoMode();
		boolean isPhotoMode = cameraDevice.isPhotoMode();
		boolean isRecording = cameraDevice.isRecording();
		boolean isShooting = cameraDevice.isCaptureStatus();
		boolean isModeError = false;

		// A camera in neither video nor photo mode yields MODE_UNKNOWN further down, and the
		// stored default is left untouched.
		if (!isVideoMode && !isPhotoMode) {
			isModeError = true;
		} else if (!isRecording && !isShooting) {
			// Idle camera: video wins when it is the only mode or the stored mode is a video mode,
			// and the timelapse flag then picks between the two video modes. Example: both modes
			// reported with stored MODE_PHOTO, so this test fails and the next applies.
			if (isVideoMode && (!isPhotoMode || cameraMode == CameraMode.MODE_VIDEO || cameraMode == CameraMode.MODE_VIDEO_TIMELAPSE)) {
				cameraMode = cameraDevice.isVideoTimelapseOn() ? CameraMode.MODE_VIDEO_TIMELAPSE : CameraMode.MODE_VIDEO;
			} else if (isPhotoMode && !isVideoMode || cameraMode == CameraMode.MODE_PHOTO || cameraMode == CameraMode.MODE_PHOTO_CAPTURE
					|| cameraMode == CameraMode.MODE_PHOTO_SELFTIMER || cameraMode == CameraMode.MODE_PHOTO_TIMELAPSE) {
				// Reached when only photo mode is reported or the stored mode is one of the four
				// photo modes; flags are checked in order photo timelapse, normal timelapse,
				// self-timer, else plain photo. If neither test holds, the stored mode is kept.
				cameraMode = cameraDevice.isPhotoTimelapseActive() ? CameraMode.MODE_PHOTO_TIMELAPSE : cameraDevice.hasNormalTimelapse() ? CameraMode.MODE_PHOTO_CAPTURE
						: cameraDevice.isSelftimerActive() ? CameraMode.MODE_PHOTO_SELFTIMER : CameraMode.MODE_PHOTO;
			}
		} else if (isRecording) {
			// While recording or shooting, the camera's live state overrides the stored mode.
			cameraMode = cameraDevice.isVideoTimelapseOn() ? CameraMode.MODE_VIDEO_TIMELAPSE : CameraMode.MODE_VIDEO;
		} else {
			cameraMode = cameraDevice.isPhotoTimelapseActive() ? CameraMode.MODE_PHOTO_TIMELAPSE : cameraDevice.hasNormalTimelapse() ? CameraMode.MODE_PHOTO_CAPTURE
					: cameraDevice.isSelftimerActive() ? CameraMode.MODE_PHOTO_SELFTIMER : CameraMode.MODE_PHOTO;
		}

		// Only a derived mode is written back, so an unknown state never overwrites the last good
		// stored mode.
		if (isModeError) {
			cameraMode = CameraMode.MODE_UNKNOWN;
		} else {
			GpsPrefs.putInt2("default_mode", cameraMode.ordinal());
		}

		/** Update folder, settings and emergency button status */
		if (cameraMode == CameraMode.MODE_VIDEO || cameraMode == CameraMode.MODE_VIDEO_TIMELAPSE) {
			// Video modes select the settings button and the three listed photo modes the folder
			// button; MODE_PHOTO_CAPTURE and MODE_UNKNOWN leave all three selections as they were.
			folderButton.setSelected(false);
			settingsButton.setSelected(true);
			emrRecordButton.setSelected(false);
		} else if (cameraMode == CameraMode.MODE_PHOTO || cameraMode == CameraMode.MODE_PHOTO_TIMELAPSE || cameraMode == CameraMode.MODE_PHOTO_SELFTIMER) {
			folderButton.setSelected(true);
			settingsButton.setSelected(false);
			emrRecordButton.setSelected(false);
		}

		/** Update backlight button status */
		backlightButton.setVisibility(AppConfig.backlightButton ? View.VISIBLE : View.GONE);

		/** Update mic button status */
		final SettingItem audio = cameraDevice.deviceInfo.settings.get("video_audio");
		// Shown only in video mode with a "video_audio" setting; status "off" picks the off icon,
		// any other status the on icon.
		if (audio != null && cameraDevice.isVideoMode()) {
			int resid = audio.status.equals("off") ? DrawableRes.mc_kenwood_btn_live_mic_off : DrawableRes.mc_kenwood_btn_live_mic_on;
			micButton.setImageResource(resid);
			micButton.setVisibility(View.VISIBLE);
		} else {
			micButton.setVisibility(View.GONE);
		}

		/** Update 360 VR button status */
		int vrMode = GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal());
		// At most one VR button is selected, the one whose mode matches the stored value; the
		// default MODE_360_VR matches none of the five, so all stay unselected.
		vrNormalButton.setSelected(vrMode == GpsPrefs.CameraMode.MODE_NORMAL.ordinal());
		vr360AllButton.setSelected(vrMode == GpsPrefs.CameraMode.MODE_PANORAMA.ordinal());
		vr2in1Button.setSelected(vrMode == GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal());
		vr4in1Button.setSelected(vrMode == GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal());
		vr360VrButton.setSelected(vrMode == GpsPrefs.CameraMode.MODE_BALL.ordinal());
	}

	/**
	 * 1/255 is about 0.0039, the lowest non-zero brightness step; the overlay shown here catches
	 * the next tap and restores the screen.
	 */
	private void dimScreen() {
		WindowManager.LayoutParams layout = requireActivity().getWindow().getAttributes();
		layout.screenBrightness = 1f / 255f;
		backlightBackground.setVisibility(View.VISIBLE);
		requireActivity().getWindow().setAttributes(layout);
	}

	private void restoreScreen() {
		WindowManager.LayoutParams layout = requireActivity().getWindow().getAttributes();
		layout.screenBrightness = -1f;
		backlightBackground.setVisibility(View.GONE);
		requireActivity().getWindow().setAttributes(layout);
	}

	/**
	 * Runs from onResume(), after onCreateView() has set cameraMode. Either starts recording when
	 * the camera already suits the stored default, or first switches the camera's "mode" setting
	 * on a worker thread.
	 */
	private void applyDefaultMode() {
		CameraMode defaultMode = AppConfig.photoCamera ? CameraMode.MODE_PHOTO : CameraMode.MODE_VIDEO;
		defaultMode = CameraMode.values()[GpsPrefs.getInt("default_mode", defaultMode.ordinal())];

		boolean isVideoDefault = defaultMode == CameraMode.MODE_VIDEO || defaultMode == CameraMode.MODE_VIDEO_TIMELAPSE;
		boolean isPhotoDefault = defaultMode == CameraMode.MODE_PHOTO || defaultMode == CameraMode.MODE_PHOTO_TIMELAPSE || defaultMode == CameraMode.MODE_PHOTO_SELFTIMER;

		// The camera already supports the default mode: only start recording if idle in video mode
		if ((!isVideoDefault || cameraDevice.isVideoMode()) && (!isPhotoDefault || cameraDevice.isPhotoMode())) {
			// The default matches what the camera reports, or is neither video nor photo, so no
			// switch is sent; a camera idle in video mode starts recording.
			if (cameraDevice.isVideoMode() && !cameraDevice.isRecording()) {
				disableButtons();
				new Thread(new Runnable() {
					@Override
					public void run() {
						cameraDevice.startRecording(true);
						enableButtons();
					}
				}).start();
			}
			return;
		}

		// Without a "mode" setting the camera can't be switched, and nothing happens.
		final SettingItem modeItem = cameraDevice.deviceInfo.settings.get("mode");
		if (modeItem == null) {
			return;
		}

		// Final copy so the worker thread can read the stored default.
		final CameraMode defaultMode2 = defaultMode;
		disableButtons();
		new Thread(new Runnable() {
			@Override
			public void run() {
				CommandResult result = null;

				// The target comes from cameraMode, not the stored default; a command is sent only
				// when the status differs, otherwise result stays null and no change is announced.
				if (cameraMode == CameraMode.MODE_VIDEO || cameraMode == CameraMode.MODE_VIDEO_TIMELAPSE) {
					if (!modeItem.status.equals("video")) {
						result = cameraDevice.setSetting(modeItem, "video", false, true);
					} else {
						result = null;
					}
				} else if (cameraMode == CameraMode.MODE_PHOTO || cameraMode == CameraMode.MODE_PHOTO_TIMELAPSE || cameraMode == CameraMode.MODE_PHOTO_SELFTIMER) {
					if (!modeItem.status.equals("photo")) {
						result = cameraDevice.setSetting(modeItem, "photo", false, true);
					} else {
						result = null;
					}
				} else if (cameraMode == CameraMode.MODE_UNKNOWN) {
					// For an unknown mode the stored default breaks the tie: video if supported
					// and either photo is unsupported or the default is a video mode, else photo
					// by the mirror test. Example: both supported and default MODE_PHOTO, so
					// "photo" is sent.
					if (cameraDevice.isVideoSupported() && (!cameraDevice.isPhotoSupported() || defaultMode2 == CameraMode.MODE_VIDEO || defaultMode2 == CameraMode.MODE_VIDEO_TIMELAPSE)) {
						if (!modeItem.status.equals("video")) {
							result = cameraDevice.setSetting(modeItem, "video", false, true);
						} else {
							result = null;
						}
					} else if (cameraDevice.isPhotoSupported() && (!cameraDevice.isVideoSupported() || defaultMode2 == CameraMode.MODE_PHOTO || defaultMode2 == CameraMode.MODE_PHOTO_TIMELAPSE || defaultMode2 == CameraMode.MODE_PHOTO_SELFTIMER)) {
						if (!modeItem.status.equals("photo")) {
							result = cameraDevice.setSetting(modeItem, "photo", false, true);
						} else {
							result = null;
						}
					}
				}

				// Checked after any switch, so a camera now idle in video mode starts recording.
				if (cameraDevice.isVideoMode() && !cameraDevice.isRecording()) {
					cameraDevice.startRecording(true);
				}

				enableButtons();

				// A null result means no command was sent, so only a successful switch is
				// announced.
				if (result != null) {
					if (result.success) {
						FragmentNavigator.notifySettingChanged(modeItem);
					}
				}
			}
		}).start();
	}

	/**
	 * Posted to the main thread since it changes a view; it does nothing when the map is off or
	 * not yet built.
	 */
	private void updateSnapshot(final Bitmap bitmap) {
		if (AppConfig.mapEnabled) {
			if (mapView != null) {
				MultiCamApplication.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mapView.setThumbnail(bitmap);
					}
				});
			}
		}
	}

	private void updateGps(GpsData gps) {
		if (gps != null) {
			// The speed is scaled by 3.6 and truncated to int; for example 10.0 shows as 36. The
			// map follows the position only once it is ready.
			speedBoard.setSpeed((int) (gps.getSpeed() * 3.6f));
			if (mapView != null) {
				if (mapView.isMapReady()) {
					mapView.moveTo(gps.getLatitude(), gps.getLongitude(), true);
				}
			}
		}
	}

	/**
	 * The mode's ordinal goes both to the VR preference and, as text, to the setting's status; the
	 * status and listeners change only when the preference write and applyVrMode() both succeed.
	 */
	private void setVrDisplayMode(SettingItem settingItem, GpsPrefs.CameraMode cameraMode) {
		String value = String.valueOf(cameraMode.ordinal());
		// getLiveView() must return a RemoteCameraView here, or the cast throws.
		boolean success = applyVrMode((RemoteCameraView) cameraDevice.getLiveView(), Integer.parseInt(value));
		if (GpsPrefs.putInt2("vr_fisheyes_mode", Integer.parseInt(value)) && success) {
			settingItem.setStatus(value);
			Logger.d(TAG, "set " + settingItem.type + ": " + value + " ==> success");
			FragmentNavigator.notifySettingChanged(settingItem);
		} else {
			Logger.d(TAG, "set " + settingItem.type + ": " + value + " ==> fail");
		}
	}

	/**
	 * Reads lens, direction and rotation from preferences, calls the view setter that matches mode
	 * and returns what the final call returned; an ordinal with no branch returns false.
	 */
	private boolean applyVrMode(RemoteCameraView playerView, int mode) {
		int lens = GpsPrefs.getInt("vr_display_mode", 0);
		int direction = GpsPrefs.getInt("vr_direction", 0);
		int rotation = GpsPrefs.getInt("vr_settings", 0);

		String stitchMode = cameraDevice.getVideoFisheyeMode();
		String photoDewarp = cameraDevice.getPhotoFisheyeMode();

		// && binds tighter than ||, so full dewarp replaces the stored lens for video mode with
		// video fisheye "full_dewarp" or for photo mode with photo fisheye "full_dewarp".
		if (stitchMode != null && cameraDevice.isVideoMode() && stitchMode.equals("full_dewarp") || photoDewarp != null && cameraDevice.isPhotoMode() && photoDewarp.equals("full_dewarp")) {
			lens = GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal();
		}

		boolean result = false;
		if (mode == GpsPrefs.CameraMode.MODE_NORMAL.ordinal()) {
			playerView.setNormalView(1);
			result = (playerView.applyVrSettings(Player.DEFAULT_ROTATION));
		} else {
			// Only the 360 VR mode uses the stored rotation; normal, ball, asteroid and panorama
			// use Player.DEFAULT_ROTATION, and the segmentation modes return the result of their
			// own setter.
			if (mode == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
				playerView.setVrView(direction, lens);
				result = (playerView.applyVrSettings(rotation));
			} else if (mode == GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
				playerView.setVrView(direction, lens);
				result = (playerView.setSegmentation4in1());
			} else if (mode == GpsPrefs.CameraMode.MODE_BALL.ordinal()) {
				playerView.setBallView(direction, lens);
				result = (playerView.applyVrSettings(Player.DEFAULT_ROTATION));
			} else if (mode == GpsPrefs.CameraMode.MODE_ASTEROID.ordinal()) {
				playerView.setAsteroidView(direction, lens);
				result = (playerView.applyVrSettings(Player.DEFAULT_ROTATION));
			} else if (mode == GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal()) {
				playerView.setVrView(direction, lens);
				result = (playerView.setSegmentation2in1());
			} else if (mode == GpsPrefs.CameraMode.MODE_PANORAMA.ordinal()) {
				playerView.setPanoramaView(direction, lens);
				result = (playerView.applyVrSettings(Player.DEFAULT_ROTATION));
			}
		}
		return result;
	}

	/**
	 * Portrait stacks player and map vertically with the action bar shown; landscape places them
	 * side by side in fullscreen with the action bar and both bottom panels hidden.
	 */
	private void updateOrientation(int orientation) {
		int mapModeIndex = 0;

		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getFNActionBar().show();
			mainLayout.setOrientation(LinearLayout.VERTICAL);

			// Video player
			ViewGroup.LayoutParams playerParams = playerContainer.getLayoutParams();
			// Any stored value other than MAP_HALF hides the map and shows the map-show button,
			// anchored bottom-left in portrait.
			mapModeIndex = GpsPrefs.getInt("live_map_mode", LiveGroupLayout.MapMode.MAP_HALF.ordinal());

			if (mapModeIndex == LiveGroupLayout.MapMode.MAP_HALF.ordinal()) {
				mapShowButton.setVisibility(View.GONE);
				mapHideButton.setVisibility(View.VISIBLE);
				mapContainer.setVisibility(View.VISIBLE);
			} else {
				ViewGroup.LayoutParams mapParams = mapShowButton.getLayoutParams();
				if (mapParams instanceof FrameLayout.LayoutParams) {
					((FrameLayout.LayoutParams) mapParams).gravity = Gravity.START | Gravity.BOTTOM;
				}
				mapShowButton.setLayoutParams(mapParams);
				mapShowButton.setVisibility(View.VISIBLE);
				mapHideButton.setVisibility(View.GONE);
				mapContainer.setVisibility(View.GONE);
			}

			// Weights 200 for the player and 300 for the map split the leftover space 2:3, that is
			// 40% and 60% of it.
			playerParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			if (playerParams instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) playerParams).weight = 200;
			}
			playerContainer.setLayoutParams(playerParams);

			// Map
			ViewGroup.LayoutParams mapParams = mapContainer.getLayoutParams();
			if (mapParams instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) mapParams).weight = 300;
			}
			mapContainer.setLayoutParams(mapParams);

			// Buttons
			ViewGroup.LayoutParams buttonsParams = settingsPanel.getLayoutParams();
			// The settings panel sits bottom-right in portrait and bottom-left in landscape.
			if (buttonsParams instanceof FrameLayout.LayoutParams) {
				((FrameLayout.LayoutParams) buttonsParams).gravity = Gravity.END | Gravity.BOTTOM;
			}
			settingsPanel.setLayoutParams(buttonsParams);

			vrPanel.setVisibility(View.VISIBLE);
			bottomPanel.setVisibility(View.VISIBLE);
			// With the map hidden in portrait the speed board moves up by the mic button's layout
			// height; every other case resets it to 0.
			speedBoard.setTranslationY(mapModeIndex == LiveGroupLayout.MapMode.MAP_HIDE.ordinal() ? -micButton.getLayoutParams().height : 0);

		} else {
			requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getFNActionBar().hide();
			mainLayout.setOrientation(LinearLayout.HORIZONTAL);

			// Video player
			ViewGroup.LayoutParams playerParams = playerContainer.getLayoutParams();
			mapModeIndex = GpsPrefs.getInt("live_map_mode", LiveGroupLayout.MapMode.MAP_HALF.ordinal());

			if (mapModeIndex == LiveGroupLayout.MapMode.MAP_HALF.ordinal()) {
				mapShowButton.setVisibility(View.GONE);
				mapHideButton.setVisibility(View.VISIBLE);
				mapContainer.setVisibility(View.VISIBLE);
			} else {
				// In landscape the map-show button is anchored top-right instead.
				ViewGroup.LayoutParams mapParams = mapShowButton.getLayoutParams();
				if (mapParams instanceof FrameLayout.LayoutParams) {
					((FrameLayout.LayoutParams) mapParams).gravity = Gravity.END | Gravity.TOP;
				}
				mapShowButton.setLayoutParams(mapParams);
				mapShowButton.setVisibility(View.VISIBLE);
				mapHideButton.setVisibility(View.GONE);
				mapContainer.setVisibility(View.GONE);
			}

			// Landscape weights 312 and 500 split the leftover width about 38% to 62%.
			playerParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
			if (playerParams instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) playerParams).weight = 312;
			}
			playerContainer.setLayoutParams(playerParams);

			// Map
			ViewGroup.LayoutParams mapParams = mapContainer.getLayoutParams();
			if (mapParams instanceof LinearLayout.LayoutParams) {
				((LinearLayout.LayoutParams) mapParams).weight = 500;
			}
			mapContainer.setLayoutParams(mapParams);

			// Buttons
			ViewGroup.LayoutParams buttonsParams = settingsPanel.getLayoutParams();
			if (buttonsParams instanceof FrameLayout.LayoutParams) {
				((FrameLayout.LayoutParams) buttonsParams).gravity = Gravity.START | Gravity.BOTTOM;
			}
			settingsPanel.setLayoutParams(buttonsParams);

			vrPanel.setVisibility(View.GONE);
			bottomPanel.setVisibility(View.GONE);
			speedBoard.setTranslationY(0);
		}
		// A build without a map shows none, nor its buttons and the speed board that it feeds.
		if (!AppConfig.mapEnabled) {
			mapContainer.setVisibility(View.GONE);
			mapShowButton.setVisibility(View.GONE);
			speedBoard.setVisibility(View.GONE);
		}
	}

	/**
	 * Posted to the main thread so worker threads, such as the stop-recording paths in the click
	 * handler, can call it.
	 */
	private void stopMapTrack() {
		if (AppConfig.mapEnabled) {
			if (mapView != null) {
				MultiCamApplication.runOnMainThread(new Runnable() {
					@Override
					public void run() {
						mapView.stopTracking();
					}
				});
			}
		}
	}

	/**
	 * Posted to the main thread so worker threads can call it. Nothing is touched when isAdded() is
	 * false.
	 */
	private void disableButtons() {
		MultiCamApplication.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					folderButton.setEnabled(false);
					folderButton.setAlpha(0.5f);
					settingsButton.setEnabled(false);
					settingsButton.setAlpha(0.5f);
					emrRecordButton.setEnabled(false);
					emrRecordButton.setAlpha(0.5f);
				}
			}
		});
	}

	/**
	 * Counterpart of disableButtons(), restoring full opacity; each path that calls
	 * disableButtons() calls this from its worker once the camera command returns.
	 */
	private void enableButtons() {
		MultiCamApplication.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (isAdded()) {
					folderButton.setEnabled(true);
					folderButton.setAlpha(1f);
					settingsButton.setEnabled(true);
					settingsButton.setAlpha(1f);
					emrRecordButton.setEnabled(true);
					emrRecordButton.setAlpha(1f);
				}
			}
		});
	}

	/**
	 * Builds the live map only in map-enabled builds, inserting it at index 0 so the container's
	 * other children draw above it; tracking starts now if the map is ready, otherwise from the
	 * ready callback.
	 */
	private void initMapView() {
		if (AppConfig.mapEnabled) {
			initMap();
			speedBoard.setSpeed(0);
			mapView = new MapView(requireContext(), MapView.MapStyle.STYLE_LIVE);
			mapContainer.addView(mapView, 0);
			if (mapView.isMapReady()) {
				mapView.startTracking();
			} else {
				mapView.setOnMapReadyListener(new MapView.OnMapReadyListener() {
					@Override
					public void onMapReady(MapView mapView2) {
						mapView2.startTracking();
					}
				});
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Unregisters from the map controller so location callbacks stop reaching this fragment,
		// and drops the fullscreen flag that the landscape layout adds.
		if (mapController != null) {
			mapController.setListener(null);
		}
		requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Orientation is left free so onConfigurationChanged() can re-lay out the screen; the
		// action bar is reset to an empty title with no buttons or listener.
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		getFNActionBar().setTitle((CharSequence) null, null);
		getFNActionBar().setCoverMode(false);
		getFNActionBar().setActionBarListener((FNActionBar.ActionBarListener) null, false);
		getFNActionBar().hideLeftButton();
		getFNActionBar().hideRightButton();
		View rootView = inflater.inflate(LayoutRes.mc_fragment_kenwood_live, container, false);
		// bitmapCache is created in onCreate(), which must have run before this.
		bitmapCache.scaleView(rootView);

		playerContainer = rootView.findViewById(ResourceIds.fl_player);
		mapContainer = rootView.findViewById(ResourceIds.fl_map);
		mainLayout = rootView.findViewById(ResourceIds.ll_main_layout);
		settingsPanel = rootView.findViewById(ResourceIds.ll_settings_panel);
		bottomPanel = rootView.findViewById(ResourceIds.ll_bottom_panel);
		vrPanel = rootView.findViewById(ResourceIds.ll_vr_panel);

		folderButton = rootView.findViewById(ResourceIds.img_folder);
		emrRecordButton = rootView.findViewById(ResourceIds.img_emr_record);
		settingsButton =  rootView.findViewById(ResourceIds.img_settings);
		backlightButton = rootView.findViewById(ResourceIds.img_backlight);
		micButton = rootView.findViewById(ResourceIds.img_mic);
		vrNormalButton = rootView.findViewById(ResourceIds.img_vr_display_normal);
		vr360AllButton = rootView.findViewById(ResourceIds.img_vr_display_360_all);
		vr2in1Button = rootView.findViewById(ResourceIds.img_vr_display_2in1);
		vr4in1Button = rootView.findViewById(ResourceIds.img_vr_display_4in1);
		vr360VrButton = rootView.findViewById(ResourceIds.img_vr_display_360_vr);
		mapShowButton = rootView.findViewById(ResourceIds.img_map_show);
		mapHideButton = rootView.findViewById(ResourceIds.img_map_hide);
		ImageView mapClearButton = rootView.findViewById(ResourceIds.img_map_clear);
		backlightBackground = rootView.findViewById(ResourceIds.img_back_light_bg);
		captureAnim = rootView.findViewById(ResourceIds.ani_take_photo);
		recordingStatus = rootView.findViewById(ResourceIds.ui_record_status);
		speedBoard = rootView.findViewById(ResourceIds.view_speed_board);

		folderButton.setOnClickListener(clickListener);
		emrRecordButton.setOnClickListener(clickListener);
		settingsButton.setOnClickListener(clickListener);
		backlightButton.setOnClickListener(clickListener);
		micButton.setOnClickListener(clickListener);
		vrNormalButton.setOnClickListener(clickListener);
		vr360AllButton.setOnClickListener(clickListener);
		vr2in1Button.setOnClickListener(clickListener);
		vr4in1Button.setOnClickListener(clickListener);
		vr360VrButton.setOnClickListener(clickListener);
		mapShowButton.setOnClickListener(clickListener);
		mapHideButton.setOnClickListener(clickListener);
		mapClearButton.setOnClickListener(clickListener);
		backlightBackground.setOnClickListener(clickListener);

		// Order matters: layout first, then the map view added into its container, then the
		// mode-driven button states.
		updateOrientation(getResources().getConfiguration().orientation);
		initMapView();
		updateCameraMode();

		return rootView;
	}

	@Override
	public void onLocationChanged(double latitude, double longitude, GpsData gps) {
		// Ignored once the fragment is detached, because updateGps() touches its views.
		if (AppConfig.mapEnabled) {
			if (isAdded()) {
				updateGps(gps);
			}
		}
	}

	@Override
	public void onCameraEvent(int eventId, Object data) {
		Runnable runnable = null;

		// Only events 21 and 56 are handled: 21 plays the capture animation and 56 passes its data
		// to the countdown; any other event returns without posting.
		if (eventId == 21) {
			runnable = new Runnable() {
				@Override
				public void run() {
					captureAnim.play();
				}
			};
		} else if (eventId == 56) {
			runnable = new Runnable() {
				@Override
				public void run() {
					if (data != null) {
						int sec = 0;
						try {
							// Text that isn't a number leaves sec at 0, so the countdown is set to
							// 0; a negative number is skipped. Example: "5" sets 5, "-1" sets
							// nothing.
							sec = Integer.parseInt(data.toString());
						} catch (NumberFormatException e) {
							// Ignore
						}

						if (sec >= 0) {
							captureAnim.setCountdown(sec);
						}
					}
				}
			};
		} else {
			return;
		}

		MultiCamApplication.runOnMainThread(runnable);
	}

	@Override
	public void onModeSelected(final CameraMode cameraMode, final String value) {
		if (!cameraDevice.ensureReady(true, cameraMode)) {
			return;
		}

		// The stored default is written before the switch is sent, so it holds even if
		// setCaptureMode() fails.
		GpsPrefs.putInt2("default_mode", cameraMode.ordinal());

		final SettingItem modeItem = cameraDevice.deviceInfo.settings.get("mode");
		if (modeItem != null) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					CommandResult result = cameraDevice.setCaptureMode(cameraMode, value, true);
					if (result.success) {
						FragmentNavigator.notifySettingChanged(modeItem);
					}
				}
			}).start();
		} else {
			// With no "mode" setting the screen is left by popping the back stack.
			new Thread(new Runnable() {
				@Override
				public void run() {
					FragmentNavigator.popBackStack();
				}
			}).start();
		}
	}

	@Override
	public void onCameraListChanged(ArrayList<CameraDevice> cameraDevices) {
		// When the shown camera is no longer in the list, the app returns to the connection
		// screen.
		if (!cameraDevices.contains(cameraDevice)) {
			ConnectionMainFragment.show(true);
		}
	}

	@Override
	public void onSettingsChanged(SettingItem... settingItem) {
		// Any setting change re-derives the mode and refreshes the button states.
		updateCameraMode();
	}

	@Override
	public void onMediaAdded(MediaFile mediaFile) {
		// Only the camera's latest file gets a thumbnail, and only a photo in a map-enabled build.
		MediaFile currentFile = cameraDevice.getLastFile();
		if (currentFile != null && currentFile.equals(mediaFile)) {
			Bitmap bitmap = BitmapLoader.decodeFile(currentFile.getLocalFile().getAbsolutePath());
			if (AppConfig.mapEnabled) {
				if (bitmap != null) {
					int width;
					int height;
					width = bitmap.getWidth();
					height = bitmap.getHeight();
					// Small images are halved and others cut to a fifth, the compound assignments
					// truncating back to int. Example: 150x100 becomes 75x50, 4000x3000 becomes
					// 800x600.
					if (width < 200 && height < 200) {
						width *= 0.5;
						height *= 0.5;
					} else {
						width *= 0.2;
						height *= 0.2;
					}
					if (currentFile.type == MediaFile.MediaType.TYPE_PHOTO) {
						BitmapLoader.Thumbnail thumbnail = BitmapLoader.loadThumbnail((currentFile.getLocalFile().getAbsolutePath()), width, height);
						if (thumbnail != null) {
							updateSnapshot(thumbnail.bitmap);
						}
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		// Keeps the screen awake only while resumed; onResume() sets the flag again.
		requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// The local copy is what the worker stops: the view is removed on the main thread first
		// and stop() then runs off it.
		final CameraPreviewBase preview = previewView;
		playerContainer.removeView(preview);
		new Thread(new Runnable() {
			@Override
			public void run() {
				preview.stop();
			}
		}).start();
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bitmapCache = new BitmapCache(requireActivity(), 1080, 1920, 0);
		soundIds = new HashMap<String, Integer>();
		// Up to 10 streams may play at once; each load() result is kept by name for later play()
		// calls.
		soundPool = new SoundPool(10, AudioManager.STREAM_MUSIC, 5);
		soundIds.put("rec_start", soundPool.load(getActivity(), RawIds.mc_rec_start, 1));
		soundIds.put("rec_stop", soundPool.load(getActivity(), RawIds.mc_rec_stop, 1));
		soundIds.put("shutter", soundPool.load(getActivity(), RawIds.mc_shutter, 1));
	}

	@Override
	public void onDestroy() {
		// Releases the pool loaded in onCreate(); no sound can play after this.
		soundPool.release();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// A fresh preview is created and added at index 0, below the container's other children,
		// each time. onPause() removes and releases it.
		previewView = (CameraPreviewBase) cameraDevice.createLiveView(requireContext(), recordingStatus, null);
		playerContainer.addView(previewView, 0);
		// The preview is added either way but started only when the camera reports video or photo
		// mode.
		if (cameraDevice.isVideoMode() || cameraDevice.isPhotoMode()) {
			previewView.start();
		}

		// Runs after the preview is in place and may switch the camera's mode or start recording.
		applyDefaultMode();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Re-lays out the existing views for the new orientation.
		updateOrientation(newConfig.orientation);
	}
}
