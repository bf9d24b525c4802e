/*
 * Handles the update dialog's OK button by passing the software url and the fragment's activity to
 * ShareUtils.share. A null url does nothing, and the button index i is not checked.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.util.ShareUtils;
import com.zenlavik.fnmulticam.widget.MessageDialog;

class UpdateDialogClickListener implements MessageDialog.ButtonListener
{
	final ShowOtaUpdateRunnable showUpdate;

	UpdateDialogClickListener(ShowOtaUpdateRunnable showotaupdaterunnable)
	{
		showUpdate = showotaupdaterunnable;
	}

	@Override
	public void onClick(MessageDialog messagedialog, int i)
	{
		if (showUpdate.softwareInfo.url != null)
		{
			ShareUtils.share(showUpdate.listener.fragment.getActivity(), showUpdate.softwareInfo.url);
		}
	}
}
