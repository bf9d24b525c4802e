/*
 * Shows the fragment's file-locked message in a Toast2 with a duration argument of 1000, reaching
 * the fragment through the SwitchLensRunnable that posts it.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.widget.Toast2;

class FileLockedToastRunnable implements Runnable
{
	final SwitchLensRunnable switchLens;

	FileLockedToastRunnable(SwitchLensRunnable switchlensrunnable)
	{
		switchLens = switchlensrunnable;
	}

	@Override
	public void run()
	{
		Toast2.makeText(switchLens.listener.fragment.getActivity(), switchLens.listener.fragment.getString(StringRes.fn_msg_file_locked), 1000).show();
	}
}
