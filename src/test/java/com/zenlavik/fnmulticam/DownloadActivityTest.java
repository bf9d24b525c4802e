/*
 * Checks that DownloadActivity, given file paths in its intent, saves them into the media store
 * and reports the outcome in a toast.
 */
package com.zenlavik.fnmulticam;

import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    private static String save(String... paths) {
        // The paths go as one string in list form, such as "[a, b]", under the paths extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DownloadActivity.class).putExtra("paths", Arrays.asList(paths).toString());
        Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        // Idling the main looper runs the work the activity queued there, so its toast exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void savesFilesToTheGalleryWithItsMessage() throws Exception {
        File photo = new File(MultiCamApplication.filesPath + "DCIM/A.JPG");
        // DCIM is created first, since FileOutputStream does not make missing folders.
        photo.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3});
        out.close();

        // The toast is the file name followed by the success message.
        assertEquals("A.JPGダウンロード成功", save(photo.getAbsolutePath()));
        // The shadow resolver records inserts; the first is the image entry, in the images
        // collection with the file's name as display name.
        ShadowContentResolver.InsertStatement insert = shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.getUri());
        assertEquals("A.JPG", insert.getContentValues().getAsString(MediaStore.Images.Media.DISPLAY_NAME));
    }

    @Test
    public void aMissingFileIsReportedAsFailed() {
        // A path with no file behind it gives the failure message alone, without a name.
        assertEquals("ダウンロード失敗", save(MultiCamApplication.filesPath + "DCIM/NONE.MP4"));
    }
}
