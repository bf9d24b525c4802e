/*
 * Toggles a setting between its first two options: when the status equals the second option it
 * sets the first, and otherwise it sets the second. A not-supported toast appears if the camera
 * rejects the command.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.widget.Toast;

import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.prefs.SettingItem;

class SwitchRearLensRunnable
	implements Runnable
{

	final LiveClickListener listener;
	final SettingItem setting;
	final CameraDevice camera;

	SwitchRearLensRunnable(LiveClickListener liveclicklistener, SettingItem settingitem, CameraDevice cameradevice)
	{
		listener = liveclicklistener;
		setting = settingitem;
		camera = cameradevice;
	}

	@Override
	public void run()
	{
		String option;
		// Needs at least two options, since get(1) throws otherwise. A status that matches neither
		// of the two options selects the second.
		if (setting.options.get(1).equals(setting.status))
		{
			option = setting.options.get(0);
		} else
		{
			option = setting.options.get(1);
		}
		CommandResult result = camera.setSetting(setting, option, true, false);
		if (!result.success)
		{
			MultiCamApplication.showToast(listener.fragment.getString(StringRes.fn_msg_rear_lens_not_support), Toast.LENGTH_SHORT);
		}
	}
}
