/*
 * Shows a warning dialog that cannot be cancelled, saying the video file count limit is reached.
 * RecordToggleRunnable posts it to the main thread when file limits are on and 10 or more local
 * videos exist. The OK button's listener does nothing, so the dialog only informs the user.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.widget.MessageDialog;

class VideoLimitDialogRunnable implements Runnable
{

	final RecordToggleRunnable recordToggle;

	VideoLimitDialogRunnable(RecordToggleRunnable recordtogglerunnable)
	{
		recordToggle = recordtogglerunnable;
	}

	@Override
	public void run()
	{
		MessageDialog messagedialog;
		messagedialog = new MessageDialog(recordToggle.listener.fragment.getActivity());
		messagedialog.setTitle(recordToggle.listener.fragment.getString(StringRes.title_warning));
		messagedialog.setMessage(recordToggle.listener.fragment.getString(StringRes.fn_over_video_file_count_limit));
		messagedialog.setCancelable(false);
		messagedialog.setPositiveButton(recordToggle.listener.fragment.getString(StringRes.fn_btn_ok), new MessageDialog.ButtonListener() {

			@Override
			public void onClick(MessageDialog messagedialog1, int i)
			{
			}

		}
		, true);
		messagedialog.show();
	}

}
