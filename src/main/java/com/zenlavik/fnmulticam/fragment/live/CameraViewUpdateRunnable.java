/*
 * Does the same pass as the refresh runnable: for each RemoteCameraView in the fragment's group
 * layout it rebuilds the player and restarts the stream, and it skips other preview types.
 * RecordToggleRunnable runs it on the main thread after a recording starts and a camera reports
 * ready.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraPreviewBase;
import com.zenlavik.fnmulticam.camera.remote.RemoteCameraView;

import java.util.Iterator;

class CameraViewUpdateRunnable implements Runnable
{
	final RecordToggleRunnable recordToggle;

	CameraViewUpdateRunnable(RecordToggleRunnable recordtogglerunnable)
	{
		recordToggle = recordtogglerunnable;
	}

	@Override
	public void run()
	{
		CameraPreviewBase camerapreviewbase;
		for (Iterator iterator = recordToggle.listener.fragment.groupLayout.getCameraViewList().iterator(); iterator.hasNext(); )
		{
			camerapreviewbase = (CameraPreviewBase)iterator.next();
			if (camerapreviewbase instanceof RemoteCameraView)
			{
				((RemoteCameraView)camerapreviewbase).rebuildPlayer();
				camerapreviewbase.restartStream();
			}
		}
	}
}
