/*
 * Lets the user position and size an ADAS guide-line overlay on a camera's live video, then writes
 * the result back to the device. show hands in the device and the front/rear choice. onCreateView
 * wires two button sets, one for portrait and one for landscape, and adds the live view. It then
 * loads the adas value and GUI settings on a background thread and applies them on the UI thread.
 * onResume starts the player, a size-sync timer and the keep-screen-on flag, and switches
 * pip_style for this camera. onPause stops all but the pip_style change, which onDestroy restores.
 */
package com.zenlavik.fnmulticam.adas;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import lib.view.scale.BitmapCache;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment2;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CameraPreviewBase;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.AdasLineView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AdasSettingFragment extends BaseFragment
{
	/**
	 * Built in onCreate with 1080x1920 bounds and applied to the inflated layout in onCreateView.
	 */
	private BitmapCache scaler;

	private FrameLayout playerLayout;
	private AdasLineView adasLineView;
	private LinearLayout actionLayout;
	private LinearLayout portraitLayout;
	private RelativeLayout landscapeLayout;

	private Button upButton;
	private Button downButton;
	private Button leftButton;
	private Button rightButton;
	private Button closeButton;
	private Button openButton;
	private Button confirmButton;
	private Button cancelButton;

	private Button altUpButton;
	private Button altDownButton;
	private Button altLeftButton;
	private Button altRightButton;
	private Button altCloseButton;
	private Button altOpenButton;

	/**
	 * Set only through show; onCreateView, onResume and onDestroy dereference it, so the fragment
	 * must be opened with show.
	 */
	private CameraDevice device;
	private CameraPreviewBase player;

	/**
	 * Both stay null until the background load in onCreateView assigns them on the UI thread, and
	 * stay null if the device has no such key; updateVisibility hides the overlay or the controls
	 * while they are null.
	 */
	private SettingItem adasValue;
	private SettingItem guiSetting;

	/**
	 * Holds pip_style as it was before onResume changed it; null when no change was made. Written
	 * and read on background threads.
	 */
	private String savedPipStyle;
	/**
	 * Chooses the "adas_*" or "rear_adas_*" setting keys and the pip_style value set in onResume.
	 */
	private boolean isFront;

	private Timer refreshTimer;

	public static void show(CameraDevice device, boolean isFront)
	{
		AdasSettingFragment fragment = new AdasSettingFragment();
		fragment.device = device;
		fragment.isFront = isFront;
		FragmentNavigator.show(fragment, false);
	}

	/**
	 * Each adjustment is reachable through two ids, one from the portrait set and one from the
	 * landscape set, and moves the overlay by one step. Confirm does its device calls on a new
	 * thread, so onBackPressed is also called from that thread.
	 */
	private final View.OnClickListener clickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			int viewId = view.getId();
			if (viewId == ResourceIds.btn_up || viewId == ResourceIds.btn_up1) {
				adasLineView.shiftY(-1);
			} else if (viewId == ResourceIds.btn_down || viewId == ResourceIds.btn_down1) {
				adasLineView.shiftY(1);
			} else if (viewId == ResourceIds.btn_left || viewId == ResourceIds.btn_left1) {
				adasLineView.shiftX(-1);
			} else if (viewId == ResourceIds.btn_right || viewId == ResourceIds.btn_right1) {
				adasLineView.shiftX(1);
			} else if (viewId == ResourceIds.btn_close || viewId == ResourceIds.btn_close1) {
				adasLineView.adjustLevel(-1);
			} else if (viewId == ResourceIds.btn_open || viewId == ResourceIds.btn_open1) {
				adasLineView.adjustLevel(1);
			} else if (viewId == ResourceIds.btn_confirm) {
				new Thread(new Runnable()
				{
					@Override
					public void run()
					{
						// The value is sent as "x-y-level", for example x 10, y 20, level 3 gives
						// "10-20-3". The screen is left only when the write
						// succeeds. While adasValue is still null, confirming does nothing.
						if (adasValue != null && device.ensureReady(true)
								&& device.setSetting(adasValue, String.format("%s-%s-%s", adasLineView.getXValue(), adasLineView.getYValue(), adasLineView.getLevelValue()), true, true).success) {
							FragmentNavigator.notifySettingChanged(adasValue);
							onBackPressed();
						}
					}
				}).start();
			} else if (viewId == ResourceIds.btn_cancel) {
				onBackPressed();
			}
		}
	};

	/**
	 * Repeats the same one-step adjustments as clickListener for as long as the button is held;
	 * confirm and cancel have no long-click handler.
	 */
	private final View.OnLongClickListener longClickListener = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View view)
		{
			final int viewId = view.getId();
			// A new Timer per long press fires at once and then every 200 ms, so holding for one
			// second applies up to six steps (at 0, 200, 400, 600, 800 and 1000 ms).
			final Timer timer = new Timer();
			timer.schedule(new TimerTask()
			{
				@Override
				public void run()
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							if (viewId == ResourceIds.btn_up || viewId == ResourceIds.btn_up1) {
								adasLineView.shiftY(-1);
							} else if (viewId == ResourceIds.btn_down || viewId == ResourceIds.btn_down1) {
								adasLineView.shiftY(1);
							} else if (viewId == ResourceIds.btn_left || viewId == ResourceIds.btn_left1) {
								adasLineView.shiftX(-1);
							} else if (viewId == ResourceIds.btn_right || viewId == ResourceIds.btn_right1) {
								adasLineView.shiftX(1);
							} else if (viewId == ResourceIds.btn_close || viewId == ResourceIds.btn_close1) {
								adasLineView.adjustLevel(-1);
							} else if (viewId == ResourceIds.btn_open || viewId == ResourceIds.btn_open1) {
								adasLineView.adjustLevel(1);
							}
						}
					});
				}
			}, 0, 200);

			// The touch listener is installed only for the press in progress and removes itself on
			// release or cancel, after stopping that press's timer.
			view.setOnTouchListener(new View.OnTouchListener()
			{
				@SuppressLint("ClickableViewAccessibility")
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					int action = event.getAction();
					if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
						timer.cancel();
						view.setOnTouchListener(null);
					}
					// Returning false leaves the event to the button's own touch handling.
					return false;
				}
			});

			// Returning true marks the long click as consumed, so the release does not also fire a
			// click.
			return true;
		}
	};

	/**
	 * Controls appear only when the GUI setting's status is "on" (any case), and then only the set
	 * for the current orientation. The overlay appears once adasValue is known.
	 */
	private void updateVisibility()
	{
		boolean isPortrait = requireContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		boolean isGUIEnable = guiSetting != null && guiSetting.status.equalsIgnoreCase("on");

		actionLayout.setVisibility(isGUIEnable ? View.VISIBLE : View.GONE);
		portraitLayout.setVisibility(isGUIEnable && isPortrait ? View.VISIBLE : View.GONE);
		landscapeLayout.setVisibility(isGUIEnable && !isPortrait ? View.VISIBLE : View.GONE);
		adasLineView.setVisibility(adasValue == null ? View.GONE : View.VISIBLE);
	}

	// Periodically resizes the line overlay to match the displayed video area
	private void startVideoSizeSync()
	{
		// Runs on the timer's thread every 500 ms; only the layout change is posted to the UI
		// thread.
		refreshTimer = new Timer();
		refreshTimer.schedule(new TimerTask()
		{
			@Override
			public void run()
			{
				int videoWidth = player.getVideoWidth();
				int videoHeight = player.getVideoHeight();

				// Until the player reports video dimensions there is nothing to match, and a zero
				// width or height would divide by zero below.
				if (videoWidth == 0 || videoHeight == 0) {
					return;
				}

				Configuration configuration = requireContext().getResources().getConfiguration();
				boolean isPortrait = configuration.orientation == Configuration.ORIENTATION_PORTRAIT;

				final int width;
				final int height;
				// Portrait fits the player width and landscape fits the player height, keeping the
				// video's aspect ratio. Example: a 1920x1080 video in a 1080-wide portrait player
				// gives height 1080*1080/1920 = 607 after integer division. In a 1080-high
				// landscape player it gives width 1080*1920/1080 = 1920.
				if (isPortrait) {
					width = player.getWidth();
					height = videoHeight * width / videoWidth;
				} else {
					height = player.getHeight();
					width = height * videoWidth / videoHeight;
				}

				final ViewGroup.LayoutParams layoutParams = adasLineView.getLayoutParams();
				// The layout change is posted only when the size differs, so steady ticks cause no
				// relayout.
				if (layoutParams.width != width || layoutParams.height != height) {
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							layoutParams.width = width;
							layoutParams.height = height;
							adasLineView.setLayoutParams(layoutParams);
						}
					});
				}
			}
		}, 0, 500);
	}

	/**
	 * Cancelling ends the timer's thread; onResume creates a fresh Timer each time.
	 */
	private void stopRefreshTimer()
	{
		// refreshTimer is null until onResume has started the size sync.
		if (refreshTimer != null) {
			refreshTimer.cancel();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// The orientation is left unlocked in onCreateView, so rotation reaches here and swaps the
		// portrait and landscape control sets.
		updateVisibility();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		int maxWidth = 1080;
		int maxHeight = 1920;
		scaler = new BitmapCache(requireActivity(), maxWidth, maxHeight, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getFNActionBar().setTitle(0, null);
		getFNActionBar().hide();
		getFNActionBar().show();

		// Inflated without a parent, then scaled by scaler before any views are looked up.
		View view = inflater.inflate(LayoutRes.mc_adas_value_setting, null);
		scaler.scaleView(view);

		playerLayout = view.findViewById(ResourceIds.fl_player);
		adasLineView = view.findViewById(ResourceIds.adas_live_view);

		actionLayout = view.findViewById(ResourceIds.ll_action);
		portraitLayout = view.findViewById(ResourceIds.ll_portrait);
		landscapeLayout = view.findViewById(ResourceIds.rl_landscape);

		upButton = view.findViewById(ResourceIds.btn_up);
		downButton = view.findViewById(ResourceIds.btn_down);
		leftButton = view.findViewById(ResourceIds.btn_left);
		rightButton = view.findViewById(ResourceIds.btn_right);
		closeButton = view.findViewById(ResourceIds.btn_close);
		openButton = view.findViewById(ResourceIds.btn_open);
		confirmButton = view.findViewById(ResourceIds.btn_confirm);
		cancelButton = view.findViewById(ResourceIds.btn_cancel);

		altUpButton = view.findViewById(ResourceIds.btn_up1);
		altDownButton = view.findViewById(ResourceIds.btn_down1);
		altLeftButton = view.findViewById(ResourceIds.btn_left1);
		altRightButton = view.findViewById(ResourceIds.btn_right1);
		altCloseButton = view.findViewById(ResourceIds.btn_close1);
		altOpenButton = view.findViewById(ResourceIds.btn_open1);

		upButton.setOnClickListener(clickListener);
		downButton.setOnClickListener(clickListener);
		leftButton.setOnClickListener(clickListener);
		rightButton.setOnClickListener(clickListener);
		closeButton.setOnClickListener(clickListener);
		openButton.setOnClickListener(clickListener);
		confirmButton.setOnClickListener(clickListener);
		cancelButton.setOnClickListener(clickListener);

		altUpButton.setOnClickListener(clickListener);
		altDownButton.setOnClickListener(clickListener);
		altLeftButton.setOnClickListener(clickListener);
		altRightButton.setOnClickListener(clickListener);
		altCloseButton.setOnClickListener(clickListener);
		altOpenButton.setOnClickListener(clickListener);

		upButton.setOnLongClickListener(longClickListener);
		downButton.setOnLongClickListener(longClickListener);
		leftButton.setOnLongClickListener(longClickListener);
		rightButton.setOnLongClickListener(longClickListener);
		closeButton.setOnLongClickListener(longClickListener);
		openButton.setOnLongClickListener(longClickListener);

		altUpButton.setOnLongClickListener(longClickListener);
		altDownButton.setOnLongClickListener(longClickListener);
		altLeftButton.setOnLongClickListener(longClickListener);
		altRightButton.setOnLongClickListener(longClickListener);
		altCloseButton.setOnLongClickListener(longClickListener);
		altOpenButton.setOnLongClickListener(longClickListener);

		// Inserted at index 0 so that it is drawn beneath the overlay and the other children of
		// the FrameLayout.
		player = (CameraPreviewBase) device.createLiveView(requireContext(), null, null);
		playerLayout.addView(player, 0);

		// Unlocks rotation so both control layouts can be reached.
		requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

		// The first call runs before the settings load, so the controls and the overlay start
		// hidden.
		updateVisibility();

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SettingItem adasValue;
				SettingItem guiSetting;
				if (isFront) {
					adasValue = device.deviceInfo.settings.get("adas_value");
					guiSetting = device.deviceInfo.settings.get("adas_gui");
				} else {
					adasValue = device.deviceInfo.settings.get("rear_adas_value");
					guiSetting = device.deviceInfo.settings.get("rear_adas_gui");
				}

				ArrayList<SettingItem> newMenu = new ArrayList<>();
				// Each setting is refreshed from the device, and only the ones that refresh
				// successfully are reported through notifySettingsChanged. The non-null items are
				// still assigned below even when their refresh failed.
				if (adasValue != null && device.refreshSetting(adasValue).success) {
					newMenu.add(adasValue);
				}
				if (guiSetting != null && device.refreshSetting(guiSetting).success) {
					newMenu.add(guiSetting);
				}
				if (newMenu.size() > 0) {
					FragmentNavigator.notifySettingsChanged(newMenu.toArray(new SettingItem[0]));
				}

				final SettingItem finalAdasValueSetting = adasValue;
				final SettingItem finalGuiSetting = guiSetting;
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Fields shared with the click handlers are assigned on the UI thread.
						AdasSettingFragment.this.adasValue = finalAdasValueSetting;
						AdasSettingFragment.this.guiSetting = finalGuiSetting;
						updateVisibility();

						try {
							if (finalAdasValueSetting != null) {
								// The status is read as "x-y-level"; for example, "10-20-3" calls
								// updateLines(10, 20, 3). Any other number of parts leaves the
								// overlay unchanged, and a non-numeric part is only logged.
								String[] params = finalAdasValueSetting.status.split("-");
								if (params.length == 3) {
									adasLineView.updateLines(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]));
								}
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();

		return view;
	}

	@Override
	public void onCameraListChanged(ArrayList<CameraDevice> newDevices)
	{
		// If this screen's camera is gone from the list, the app opens the live screen instead.
		if (!newDevices.contains(device)) {
			LiveFragment2.open(true);
		}
	}

	@Override
	public void onPause()
	{
		// This undoes what onResume starts: the size sync timer, the keep-screen-on flag and the player.
		stopRefreshTimer();
		requireActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		player.stop();
		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Restore Setting
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// The saved style is written back only when one was saved, it differs from the
				// current status and the device still offers it. This runs on a new thread, which
				// can finish after the fragment is destroyed.
				SettingItem pipStyleSetting = device.deviceInfo.settings.get("pip_style");
				if (pipStyleSetting != null && savedPipStyle != null && !pipStyleSetting.status.equals(savedPipStyle) && pipStyleSetting.options.contains(savedPipStyle)) {
					device.setSetting(pipStyleSetting, savedPipStyle, false, true);
				}
			}
		}).start();
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The player is started here and stopped in onPause, so it runs only while the screen is
		// resumed.
		player.start();
		startVideoSizeSync();

		requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ChangeSetting
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				SettingItem pipStyleSetting = device.deviceInfo.settings.get("pip_style");
				if (pipStyleSetting != null) {
					// The front camera switches pip_style to "1T1F" and the rear to "2T2F". This
					// happens only when that option is offered and not already set. The previous
					// value is kept in savedPipStyle so onDestroy can restore it.
					if (isFront && !pipStyleSetting.status.equals("1T1F") && pipStyleSetting.options.contains("1T1F")) {
						savedPipStyle = pipStyleSetting.status;
						device.setSetting(pipStyleSetting, "1T1F", false, true);
					} else if (!isFront && !pipStyleSetting.status.equals("2T2F") && pipStyleSetting.options.contains("2T2F")) {
						savedPipStyle = pipStyleSetting.status;
						device.setSetting(pipStyleSetting, "2T2F", false, true);
					}

					// When the screen is no longer resumed, the saved style is written back at once.
					if (!isResumed() && savedPipStyle != null) {
						device.setSetting(pipStyleSetting, savedPipStyle, false, true);
					}
				}
			}
		}).start();
	}
}
