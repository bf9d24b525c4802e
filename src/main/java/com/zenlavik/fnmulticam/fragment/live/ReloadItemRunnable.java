package com.zenlavik.fnmulticam.fragment.live;

/**
 * Reloads the fragment's item for the camera that just took a photo.
 */
class ReloadItemRunnable implements Runnable
{
	final RecordToggleRunnable recordToggle;

	ReloadItemRunnable(RecordToggleRunnable recordtogglerunnable)
	{
		recordToggle = recordtogglerunnable;
	}

	@Override
	public void run()
	{
		LiveFragment2.reloadItem(recordToggle.listener.fragment, recordToggle.camera);
	}
}
