/*
 * Moves a camera's lens setting to its next option, and shows a not-supported toast when no
 * command was sent or the command failed. The known values follow a fixed order, with fallback
 * rules, and a setting that lacks these values steps through its own option list.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.widget.Toast;

import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.prefs.SettingItem;

class CycleLensRunnable implements Runnable
{
	final LiveClickListener listener;
	final SettingItem setting;
	final CameraDevice camera;

	CycleLensRunnable(LiveClickListener liveclicklistener, SettingItem settingitem, CameraDevice cameradevice)
	{
		listener = liveclicklistener;
		setting = settingitem;
		camera = cameradevice;
	}

	@Override
	public void run()
	{
		CommandResult commandresult = null;
		// From 1T1B2S the setting goes to 1T1F, and from 1T1F it goes to 2T2F. Any other status,
		// including 2T2F, goes back to 1T1B2S when that option exists.
		if (setting.status.equals("1T1B2S") && setting.options.contains("1T1F"))
		{
			commandresult = camera.setSetting(setting, "1T1F", true, false);
		} else
		if (setting.status.equals("1T1F") && setting.options.contains("2T2F"))
		{
			commandresult = camera.setSetting(setting, "2T2F", true, false);
		} else
		if (setting.options.contains("1T1B2S"))
		{
			commandresult = camera.setSetting(setting, "1T1B2S", true, false);
		} else
		if (setting.options.size() > 0)
		{
			// step to the option after the current one, wrapping around
			int i = setting.options.indexOf(setting.status);
			int j;
			// A status that is not in the list restarts at index 0. For example, with three
			// options and the status at index 2, j is (2+1)%3 = 0.
			if (i == -1)
			{
				j = 0;
			} else
			{
				j = (i + 1) % setting.options.size();
			}
			commandresult = camera.setSetting(setting, setting.options.get(j), true, false);
		}
		// A null result means no branch ran, which happens only when options is empty.
		if (commandresult == null || !commandresult.success)
		{
			MultiCamApplication.showToast(listener.fragment.getString(StringRes.fn_msg_rear_lens_not_support), Toast.LENGTH_SHORT);
		}
	}
}
