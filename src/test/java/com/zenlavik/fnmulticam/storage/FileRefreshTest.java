/*
 * Checks that StorageManager's refresh and delete results reach whatever screen FragmentNavigator
 * is showing. Screen is a BaseFragment that only keeps what its two callbacks receive, and
 * screen() builds MainActivity and shows a fresh one. A video's GPS route is read from a .NMEA
 * file with the same base name, once that file exists. Deleting a mix of an existing file and a
 * missing one reports each file on the matching success or failure side.
 */
package com.zenlavik.fnmulticam.storage;

import android.os.Looper;

import com.zenlavik.fnmulticam.MainActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileRefreshTest {

    public static class Screen extends BaseFragment {
        /**
         * Stays null until onFilesDeleted runs; the delete test polls for deleted becoming
         * non-null.
         */
        ArrayList<MediaFile> deleted, kept;
        MediaFile refreshed;

        @Override
        public void onFilesDeleted(ArrayList<MediaFile> successList, ArrayList<MediaFile> failList) {
            deleted = successList;
            kept = failList;
        }

        @Override
        public void onFileRefreshed(MediaFile file) {
            refreshed = file;
        }
    }

    /**
     * Paths are relative to MultiCamApplication.filesPath; the parent folders are made first so
     * the writer can create the file.
     */
    private static File write(String path, String text) throws Exception {
        File file = new File(MultiCamApplication.filesPath + path);
        file.getParentFile().mkdirs();
        FileWriter out = new FileWriter(file);
        out.write(text);
        out.close();
        return file;
    }

    private static Screen screen() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Screen screen = new Screen();
        FragmentNavigator.show(screen, false);
        return screen;
    }

    @Test
    public void theRouteOfAVideoIsReadFromItsNmeaFile() throws Exception {
        Screen screen = screen();
        MediaFile video = new MediaFile(write("DCIM/CLIP.MP4", ""));
        StorageManager.getInstance().refreshFile(video, false);
        // No .NMEA file exists yet, so the refresh finds no route points.
        assertEquals(0, video.gpsData.size());

        // Each RMC line is one point. 2503.2500 N is 25 degrees and 3.25 minutes, which is 25 +
        // 3.25/60 = 25.054167. A speed of 19.438 knots times 0.514444 gives about 10.0 m/s.
        File nmea = write("DCIM/CLIP.NMEA", "$GPRMC,072809.00,A,2503.2500,N,12130.5000,E,19.438,90.0,050324,,,A*53\n"
                + "$GPRMC,072810.00,A,2503.2600,N,12130.5200,E,21.600,90.0,050324,,,A*58\n");
        StorageManager.getInstance().refreshFile(video, false);
        // The callback is checked only after idling the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, video.gpsData.size());
        assertEquals(25.054167, video.gpsData.get(0).getLatitude(), 1e-6);
        assertEquals(10.0, video.gpsData.get(0).getSpeed(), 0.01);
        // Each point keeps the absolute path of the .NMEA file it came from.
        assertEquals(nmea.getAbsolutePath(), video.gpsData.get(1).getUrl());
        assertEquals(video, screen.refreshed);
    }

    @Test
    public void deletedAndUndeletableFilesReachTheShowingScreen() throws Exception {
        Screen screen = screen();
        MediaFile photo = new MediaFile(write("DCIM/A.JPG", "x"));
        // This file is never written, so it cannot be deleted and must come back in the fail list.
        MediaFile gone = new MediaFile(new File(MultiCamApplication.filesPath + "DCIM/GONE.JPG"));
        StorageManager.getInstance().deleteFiles(null, null, new MediaFile[]{photo, gone});
        // Results arrive later on the main looper: up to 100 rounds of a 20 ms sleep and an idle,
        // about two seconds.
        for (int i = 0; i < 100 && screen.deleted == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, screen.deleted.size());
        assertEquals(gone, screen.kept.get(0));
        assertFalse(photo.getLocalFile().exists());
    }
}
