/*
 * Shows the update dialog on the main thread with the message prepared by FirmwareUpdateListener.
 * Its OK button hands off to UpdateDialogClickListener and its Cancel button has no listener. The
 * software info is kept so the OK handler can read the url.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.dialog.DialogHelper;
import fnlib.core.cloud.ota.model.SoftwareInfo;

class ShowOtaUpdateRunnable implements Runnable
{
	final FirmwareUpdateListener listener;
	final String message;
	final SoftwareInfo softwareInfo;

	ShowOtaUpdateRunnable(FirmwareUpdateListener firmwareupdatelistener, String s, SoftwareInfo softwareinfo)
	{
		listener = firmwareupdatelistener;
		message = s;
		softwareInfo = softwareinfo;
	}

	@Override
	public void run()
	{
		DialogHelper.show(listener.fragment.getActivity(), listener.fragment.getString(StringRes.fn_titile_app_ota_update_dowload), message, 17, listener.fragment.getString(StringRes.fn_btn_ok), new UpdateDialogClickListener(this), listener.fragment.getString(StringRes.fn_btn_cancel), null);
	}
}
