/*
 * Starts the fragment's live stream session with the info that session itself returns; the session
 * must be non-null when this runs.
 */
package com.zenlavik.fnmulticam.fragment.live;

class StreamStartRunnable implements Runnable
{
	final RecordToggleRunnable recordToggle;

	StreamStartRunnable(RecordToggleRunnable recordtogglerunnable)
	{
		recordToggle = recordtogglerunnable;
	}

	@Override
	public void run()
	{
		recordToggle.listener.fragment.liveStreamSession.start(recordToggle.listener.fragment.liveStreamSession.getInfo());
	}
}
