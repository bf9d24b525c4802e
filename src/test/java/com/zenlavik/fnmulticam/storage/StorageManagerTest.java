/*
 * Tests StorageManager, reached through getInstance, and MediaFile's mapping between camera paths
 * and files on the phone. write makes a three-byte file with a chosen modification time, which
 * fixes both its size and its sort position. The tests cover listing and sort order, addFile
 * rejecting duplicates and missing files, copying into the public DCIM folder, a camera file
 * keeping its date and duration on the phone, and measuring and clearing a cache folder.
 */
package com.zenlavik.fnmulticam.storage;

import android.os.Environment;

import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.R;
import com.zenlavik.fnmulticam.media.MediaFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    private static File write(File file, long modified) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        // Three bytes per file, so two files in the cache test add up to 6.
        out.write(new byte[]{1, 2, 3});
        out.close();
        // The modification time sets the listing order: B at 2000000 is newer than A at 1000000.
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void storesListsAndSavesFilesOfTheApp() throws IOException {
        StorageManager storage = StorageManager.getInstance();
        File older = write(new File(MultiCamApplication.filesPath + "SD/DCIM/A.JPG"), 1000000L);
        write(new File(MultiCamApplication.filesPath + "SD/DCIM/B.MP4"), 2000000L);

        // B.MP4, the newer file, comes first before any order is set here, and the .MP4 name gives
        // it the video type.
        ArrayList<MediaFile> files = storage.listFiles(null, MultiCamApplication.filesPath + "SD/DCIM", null, false, false, true);
        assertEquals(2, files.size());
        assertEquals("B.MP4", files.get(0).name);
        assertEquals(MediaFile.MediaType.TYPE_VIDEO, files.get(0).type);
        // After the switch to oldest first, the same listing starts with A.JPG.
        assertTrue(storage.setSortOrder(StorageManager.FileSortOrder.SORT_OLDEST_FIRST));
        assertEquals("A.JPG", storage.listFiles(null, MultiCamApplication.filesPath + "SD/DCIM", null, false, false, true).get(0).name);

        MediaFile photo = new MediaFile(older);
        // The first add of a file succeeds. A second MediaFile of the same file is refused, as is
        // a file that does not exist.
        assertTrue(storage.addFile(photo));
        assertFalse(storage.addFile(new MediaFile(older)));
        // The copy lands in DCIM under the folder named by fn_folder_name, keeping the name A.JPG.
        assertTrue(storage.copyToGallery(photo));
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        assertTrue(new File(dcim, RuntimeEnvironment.getApplication().getString(R.string.fn_folder_name) + "/A.JPG").isFile());
        assertFalse(storage.addFile(new MediaFile(new File(MultiCamApplication.filesPath + "missing.jpg"))));
    }

    @Test
    public void cameraFileGoesUnderTheFilesPathAndKeepsItsInfoOnThePhone() throws IOException {
        // The camera path /SD/DCIM/100MEDIA/C.MP4 maps to filesPath + SD/DCIM/100MEDIA/C.MP4, and
        // its thumbnail is kept under cachePath.
        MediaFile remote = new MediaFile("/SD/DCIM/100MEDIA/C.MP4", "2024-01-02 03:04:05", 3L, false);
        assertEquals(new File(MultiCamApplication.filesPath + "SD/DCIM/100MEDIA/C.MP4"), remote.getLocalFile());
        assertTrue(remote.getThumbnailFile().getPath().startsWith(MultiCamApplication.cachePath));
        // The duration is set on the camera-side object, the file is written with a modification
        // time of 5000, and updateInfo is called. A new MediaFile made from the local file then
        // reads back duration 12 and the camera's date, not a date taken from that modification
        // time.
        remote.duration = 12;
        write(remote.getLocalFile(), 5000L);
        remote.updateInfo();

        MediaFile local = new MediaFile(remote.getLocalFile());
        assertTrue(local.isLocalFile());
        assertEquals(12, local.duration);
        assertEquals(remote.dateMillis, local.dateMillis);
        assertEquals("2024-01-02 03:04:05", local.date);
    }

    @Test
    public void cacheIsMeasuredAndCleared() throws IOException {
        StorageManager storage = StorageManager.getInstance();
        File dir = new File(MultiCamApplication.cachePath + "thumbnail");
        write(new File(dir, "x/1.jpg"), 1000L);
        write(new File(dir, "2.jpg"), 1000L);
        // 1.jpg sits in a subfolder and 2.jpg at the top, three bytes each, so 6 shows that
        // subfolders are counted.
        assertEquals(6L, storage.getCacheSize(dir));
        assertTrue(storage.clearCache(dir));
        assertEquals(0L, storage.getCacheSize(dir));
        // Clearing empties the folder but keeps the folder itself.
        assertTrue(dir.isDirectory());
        // An anonymous CameraDevice with nothing overridden yields null from listFiles rather than
        // an empty list.
        assertNull(storage.listFiles(new com.zenlavik.fnmulticam.camera.CameraDevice() {
        }, "/SD", null, false, false, true));
    }
}
