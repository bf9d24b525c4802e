/*
 * Sends an empty value for the given setting to the camera. On success it shows the file-locked
 * toast on the main thread through FileLockedToastRunnable; on failure it shows nothing.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.prefs.SettingItem;

class SwitchLensRunnable implements Runnable
{
	final LiveClickListener listener;
	final CameraDevice camera;
	final SettingItem setting;

	SwitchLensRunnable(LiveClickListener liveclicklistener, CameraDevice cameradevice, SettingItem settingitem)
	{
		listener = liveclicklistener;
		camera = cameradevice;
		setting = settingitem;
	}

	@Override
	public void run()
	{
		if (camera.setSetting(setting, "", false, true).success)
		{
			MultiCamApplication.runOnMainThread(new FileLockedToastRunnable(this));
		}
	}
}
