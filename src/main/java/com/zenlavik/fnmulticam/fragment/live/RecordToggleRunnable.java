/*
 * Carries out the capture button's action for the live fragment, choosing a path by the isLive
 * flag and the camera mode, and hands UI work to the main thread through small runnables. In live
 * mode it acts once per pending flag: it turns RTMP off on cameras when there is no stream
 * session, or starts the session. Video modes take a photo, start recording or stop recording, and
 * after a start or stop they poll the cameras each second until one is ready, then refresh the
 * remote views. Photo modes check the local photo limit, then take a photo and play a sound or the
 * shutter animation.
 */
package com.zenlavik.fnmulticam.fragment.live;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.media.MediaFile;

import java.util.Iterator;

class RecordToggleRunnable implements Runnable
{
	final LiveClickListener listener;
	final boolean isLive;
	final CameraDevice camera;
	final boolean isStart;

	RecordToggleRunnable(LiveClickListener liveclicklistener, boolean isLive, CameraDevice cameradevice, boolean isStart)
	{
		listener = liveclicklistener;
		this.isLive = isLive;
		camera = cameradevice;
		this.isStart = isStart;
	}

	@Override
	public void run()
	{
		if (isLive)
		{
			// stopBroadcastPending is set on the first pass and is not cleared in this class, so
			// later live presses return here.
			if (listener.fragment.stopBroadcastPending)
			{
				return;
			}
			listener.fragment.stopBroadcastPending = true;
			if (listener.fragment.liveStreamSession == null)
			{
				// no stream session: switch RTMP off on every camera that still has it on
				for (Iterator iterator = listener.fragment.cameraList.iterator(); iterator.hasNext(); )
				{
					CameraDevice cameradevice = (CameraDevice)iterator.next();
					// The setting is checked for existence before its status is read, so cameras
					// with no rtmp_enable entry are skipped.
					if (cameradevice != null && cameradevice.deviceInfo.settings.get("rtmp_enable") != null && cameradevice.deviceInfo.settings.get("rtmp_enable").status.equals("on"))
					{
						cameradevice.setSetting(cameradevice.deviceInfo.settings.get("rtmp_enable"), "off", false, true);
					}
				}
				return;
			}
			MultiCamApplication.runOnMainThread(new StreamStartRunnable(this));
			return;
		}
		if (listener.fragment.cameraMode == CameraDevice.CameraMode.MODE_VIDEO || listener.fragment.cameraMode == CameraDevice.CameraMode.MODE_VIDEO_TIMELAPSE)
		{
			// lonePhone is true only when the list holds exactly one camera and that camera is the
			// phone.
			boolean lonePhone = false;
			int localVideos;
			if (listener.fragment.cameraList.size() == 1 && listener.fragment.cameraList.get(0).type == CameraDevice.CameraType.CAMERA_PHONE)
			{
				lonePhone = true;
			}
			// With photoCamera set, any setup other than a lone phone takes a photo from the video
			// button instead of recording.
			if (AppConfig.photoCamera && !lonePhone)
			{
				if (camera.isTimelapseCapturing())
				{
					return;
				}
				listener.fragment.disableActionButton();
				if (camera.takePhoto(true).success)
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
				}
				listener.fragment.enableActionButton();
				return;
			}
			if (isStart)
			{
				localVideos = 0;
				// Without the file limit, localVideos stays 0 and never blocks. With it, 9 local videos
				// still allow a start and 10 show the dialog instead.
				if (AppConfig.fileLimitEnabled)
				{
					for (MediaFile mediafile : listener.fragment.storageManager.listFiles(null, MultiCamApplication.filesPath, null, false, false, true))
					{
						if (mediafile.type == MediaFile.MediaType.TYPE_VIDEO)
						{
							localVideos++;
						}
					}
				}
				if (localVideos >= 10)
				{
					MultiCamApplication.postToMainThread(new VideoLimitDialogRunnable(this));
					return;
				}
				// When the camera is already recording, the start request is dropped before the
				// button is disabled.
				if (camera.isRecording())
				{
					return;
				}
				listener.fragment.disableActionButton();
				// Only a successful start plays the sound, starts map tracking and polls; if the
				// start fails, the button is simply re-enabled.
				if (camera.startRecording(true).success)
				{
					listener.fragment.soundPool.play(listener.fragment.soundIds.get("rec_start").intValue(), 1.0F, 1.0F, 0, 0, 1.0F);
					listener.fragment.startMapTracking();
					// The flag is reset before polling. Each round checks every camera with
					// ensureReady(false) and then sleeps 1000 ms, so even a camera that is ready
					// at once holds this thread for about one second, and if no camera becomes
					// ready the loop keeps polling.
					listener.fragment.stopRequested = false;
					// poll the cameras once a second until one of them reports back
					while (!listener.fragment.stopRequested) 
					{
						Iterator iterator3 = listener.fragment.cameraList.iterator();
						while (iterator3.hasNext()) 
						{
							CameraDevice cameradevice6 = (CameraDevice)iterator3.next();
							if (cameradevice6.ensureReady(false))
							{
								listener.fragment.stopRequested = true;
							}
						}
						try
						{
							Thread.sleep(1000L);
						}catch(InterruptedException interruptedexception1)
						{
							interruptedexception1.printStackTrace();
						}
					}
					MultiCamApplication.runOnMainThread(new CameraViewUpdateRunnable(this));
				}
				listener.fragment.enableActionButton();
				return;
			}
			// The stop path does nothing when the camera is not recording.
			if (!camera.isRecording())
			{
				return;
			}
			listener.fragment.disableActionButton();
			if (camera.stopRecording(true).success)
			{
				listener.fragment.soundPool.play(listener.fragment.soundIds.get("rec_stop").intValue(), 1.0F, 1.0F, 0, 0, 1.0F);
				listener.fragment.stopMapTracking();
			}
			listener.fragment.enableActionButton();
			// Unlike the start path, polling and the refresh run after a stop whether or not
			// stopRecording succeeded.
			listener.fragment.stopRequested = false;
			// poll the cameras once a second until one of them reports back
			while (!listener.fragment.stopRequested) 
			{
				Iterator iterator1 = listener.fragment.cameraList.iterator();
				while (iterator1.hasNext()) 
				{
					CameraDevice cameradevice3 = (CameraDevice)iterator1.next();
					if (cameradevice3.ensureReady(false))
					{
						listener.fragment.stopRequested = true;
					}
				}
				try
				{
					Thread.sleep(1000L);
				}catch(InterruptedException interruptedexception)
				{
					interruptedexception.printStackTrace();
				}
			}
			MultiCamApplication.runOnMainThread(new CameraViewRefreshRunnable(this));
			return;
		}
		// Any mode other than the two video modes handled above and these three photo modes does
		// nothing.
		if (listener.fragment.cameraMode != CameraDevice.CameraMode.MODE_PHOTO && listener.fragment.cameraMode != CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE && listener.fragment.cameraMode != CameraDevice.CameraMode.MODE_PHOTO_SELFTIMER)
		{
			return;
		}
		// A stop press in the photo modes acts only during timelapse capture: it sends another
		// takePhoto and plays the stop sound if that succeeds.
		if (!isStart)
		{
			if (!camera.isTimelapseCapturing())
			{
				return;
			}
			listener.fragment.disableActionButton();
			if (camera.takePhoto(true).success)
			{
				listener.fragment.soundPool.play(listener.fragment.soundIds.get("rec_stop").intValue(), 1.0F, 1.0F, 0, 0, 1.0F);
			}
		} else
		{
			// Uses the same limit as for videos but counts TYPE_PHOTO files: 10 or more local
			// photos show the photo limit dialog instead.
			int i = 0;
			if (AppConfig.fileLimitEnabled)
			{
				for (MediaFile mediafile1 : listener.fragment.storageManager.listFiles(null, MultiCamApplication.filesPath, null, false, false, true))
				{
					if (mediafile1.type == MediaFile.MediaType.TYPE_PHOTO)
					{
						i++;
					}
				}
			}
			if (i >= 10)
			{
				MultiCamApplication.postToMainThread(new PhotoLimitDialogRunnable(this));
				return;
			}
			// A timelapse that is already running blocks a new start, before the button is
			// disabled.
			if (camera.isTimelapseCapturing())
			{
				return;
			}
			listener.fragment.disableActionButton();
			if (camera.takePhoto(true).success)
			{
				// A photo taken outside timelapse gets the shutter animation on the main thread; a
				// timelapse start plays the start sound instead.
				if (listener.fragment.cameraMode != CameraDevice.CameraMode.MODE_PHOTO_TIMELAPSE)
				{
					MultiCamApplication.runOnMainThread(new ReloadItemRunnable(this));
				} else
				{
					listener.fragment.soundPool.play(listener.fragment.soundIds.get("rec_start").intValue(), 1.0F, 1.0F, 0, 0, 1.0F);
				}
			}
		}
		// Every path that reaches this line has disabled the button above, because the early
		// returns come before their disable call.
		listener.fragment.enableActionButton();
	}
}
