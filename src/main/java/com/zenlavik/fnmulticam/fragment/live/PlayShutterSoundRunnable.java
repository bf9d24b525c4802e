/*
 * Takes a photo on the given camera. On success it plays the start sound in photo timelapse mode
 * and the shutter sound otherwise. It then sets the fragment's shutterSoundPlayed flag, so later
 * runs play no sound until something clears that flag.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;


class PlayShutterSoundRunnable implements Runnable
{
	final LiveClickListener listener;
	final CameraDevice camera;

	PlayShutterSoundRunnable(LiveClickListener liveclicklistener, CameraDevice cameradevice)
	{
		listener = liveclicklistener;
		camera = cameradevice;
	}

	@Override
	public void run()
	{
		CommandResult commandresult = camera.takePhoto(true);
		if (commandresult.success && !listener.fragment.shutterSoundPlayed)
		{
			String sound;
			if (listener.fragment.cameraMode == CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE)
			{
				sound = "rec_start";
			} else
			{
				sound = "shutter";
			}
			listener.fragment.soundPool.play(listener.fragment.soundIds.get(sound), 1.0F, 1.0F, 0, 0, 1.0F);
			listener.fragment.shutterSoundPlayed = true;
		}
	}
}
