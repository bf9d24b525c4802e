package com.zenlavik.fnmulticam.fragment.live;

/**
 * Plays the fragment's shutter animation for the camera that just took a photo.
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
		recordToggle.listener.fragment.playShutterAnimation(recordToggle.camera);
	}
}
