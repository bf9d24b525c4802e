/*
 * Lists the files in the folder of the chosen media file, on the phone for a local file or on the
 * fragment's thumbnail camera otherwise. It then closes the progress dialog and opens the preview
 * with that list. The dialog is dismissed even when the listing returns null, and in that case no
 * preview opens.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.ProgressHelper;
import com.zenlavik.fnmulticam.fragment.preview.PreviewHelper;
import com.zenlavik.fnmulticam.media.MediaFile;

import java.io.File;
import java.util.ArrayList;

class OpenPreviewRunnable implements Runnable
{
	final LiveClickListener listener;
	final MediaFile mediaFile;

	OpenPreviewRunnable(LiveClickListener liveclicklistener, MediaFile mediafile)
	{
		listener = liveclicklistener;
		mediaFile = mediafile;
	}

	@Override
	public void run()
	{
		ArrayList<MediaFile> files;
		File file = new File(mediaFile.file);
		CameraDevice cameradevice;
		if (mediaFile.isLocalFile())
		{
			cameradevice = null;
		} else
		{
			cameradevice = listener.fragment.thumbnailCamera;
		}
		files = listener.fragment.storageManager.listFiles(cameradevice, file.getParent(), null, false, false, true);
		ProgressHelper.dismiss();
		if (files != null)
		{
			PreviewHelper.open(mediaFile, files, cameradevice, null, false);
		}
	}
}
