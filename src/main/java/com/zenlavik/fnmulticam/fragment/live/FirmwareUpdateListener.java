/*
 * Receives update-check callbacks for the live fragment. Firmware info is only logged. Software
 * info is compared with the installed app, and when an update is available a filled-in message is
 * posted to the main thread as an update dialog. The start, progress, finish, cancel and error
 * callbacks do nothing.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.StringRes;
import core.lib.ota.app.VersionChecker;
import lib.common.core.callback.DialogCallback;
import fnlib.core.cloud.ota.model.FirmwareInfo;
import fnlib.core.cloud.ota.model.SoftwareInfo;
import lib.core.util.Logger;

class FirmwareUpdateListener implements DialogCallback
{
	final LiveFragment2 fragment;

	FirmwareUpdateListener(LiveFragment2 livefragment2)
	{
		fragment = livefragment2;
	}

	@Override
	public void onCancel()
	{
	}

	@Override
	public void onError()
	{
	}

	@Override
	public void onFinish()
	{
	}

	@Override
	public void onNewFwInfo(boolean isNewer, FirmwareInfo firmwareinfo)
	{
		Logger.log("LiveFragment", (new StringBuilder()).append("onNewFwInfo: name = ").append(firmwareinfo.name).append(", url = ").append(firmwareinfo.url).toString());
	}

	@Override
	public void onNewSwInfo(boolean isNewer, SoftwareInfo softwareinfo)
	{
		if (softwareinfo == null)
		{
			// A null software info returns here, before any version check or logging.
			return;
		}
		boolean updateAvailable = VersionChecker.isUpdateAvailable(fragment.getActivity(), softwareinfo.version);
		Logger.log("LiveFragment", (new StringBuilder()).append("onNewSwInfo: name = ").append(softwareinfo.name).append(", url = ").append(softwareinfo.url).toString());
		if (updateAvailable)
		{
			// Fills the ${APP_NAME}, ${VERSION} and ${DATE} placeholders in the localized text
			// with the software info fields. String.replace throws if any of those fields is null.
			String s = fragment.getString(StringRes.fn_msg_app_ota_update_dowload).replace("${APP_NAME}", softwareinfo.name).replace("${VERSION}", softwareinfo.version).replace("${DATE}", softwareinfo.date);
			// The dialog is built on the main thread by ShowOtaUpdateRunnable, which also keeps
			// softwareinfo for the OK handler.
			MultiCamApplication.postToMainThread(new ShowOtaUpdateRunnable(this, s, softwareinfo));
		}
	}

	@Override
	public void onProgress(long l)
	{
	}

	@Override
	public void onStart()
	{
	}
}
