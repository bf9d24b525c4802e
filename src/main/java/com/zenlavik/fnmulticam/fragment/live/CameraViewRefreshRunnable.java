/*
 * Walks the camera views of the fragment's group layout, reached through the record toggle and its
 * listener. For each RemoteCameraView it rebuilds the player and then restarts the stream, and it
 * leaves other preview types alone. RecordToggleRunnable runs it on the main thread after a
 * recording stops.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraPreviewBase;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraView;

import java.util.Iterator;

class CameraViewRefreshRunnable implements Runnable
{
	final RecordToggleRunnable recordToggle;

	CameraViewRefreshRunnable(RecordToggleRunnable recordtogglerunnable)
	{
		recordToggle = recordtogglerunnable;
	}

	@Override
	public void run()
	{
		Iterator iterator = recordToggle.listener.fragment.groupLayout.getCameraViewList().iterator();
		do
		{
			// This inner while acts as an if: it returns at the end of the list and so ends the
			// outer endless loop.
			while (!iterator.hasNext()) 
			{
				return;
			}
			CameraPreviewBase camerapreviewbase = (CameraPreviewBase)iterator.next();
			if (camerapreviewbase instanceof RemoteCameraView)
			{
				((RemoteCameraView)camerapreviewbase).rebuildPlayer();
				camerapreviewbase.restartStream();
			}
		}
		while (true);
	}
}
