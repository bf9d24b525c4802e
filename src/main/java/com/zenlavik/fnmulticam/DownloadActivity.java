/*
 * Copies recorded photos and videos from the app's external files directory into the shared
 * gallery, then closes without user interaction. onCreate reads a bracketed, comma-separated list
 * from the "paths" extra and passes each entry to copyToGallery. copyToGallery registers a
 * MediaStore entry under DCIM/Camera and streams the file into it. When the insert yields no URI,
 * it writes a plain file in the public DCIM/Camera folder instead. Results are reported through
 * MultiCamApplication toasts.
 */
package com.zenlavik.fnmulticam;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.zenlavik.fnmulticam.media.MediaFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;

public class DownloadActivity extends Activity {
    String url;
    String[] pathList;
    String paths;

    public synchronized void copyToGallery(String paths) {
        try {
            // The display name is the last "/" segment, so "/x/Rec/a.mp4" gives "a.mp4".
            String name = paths.split("/")[paths.split("/").length - 1];
            ContentResolver resolver = getApplicationContext().getContentResolver();
            ContentValues values = new ContentValues();
            Uri uri;
            // Anything MediaFile does not class as a photo, including unknown extensions, is filed
            // as an MP4 video.
            if (MediaFile.getMediaType(name) == MediaFile.MediaType.TYPE_PHOTO) {
                values.put(MediaStore.Images.Media.DESCRIPTION, "This is an image");
                values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
                uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else {
                values.put(MediaStore.Video.Media.DESCRIPTION, "This is an video");
                values.put(MediaStore.Video.Media.DISPLAY_NAME, name);
                values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, "DCIM/Camera");
                uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            }

            // A null result falls through to the direct-file branch below.
            Uri insertUri = resolver.insert(uri, values);

            Log.d("download", "insertUri: " + insertUri);
            // Rebuilds the source under the external files dir by removing that dir's prefix and
            // trimming. The trim also drops the space left by splitting "[a, b]", so "
            // <files>/Rec/b.mp4" becomes "Rec/b.mp4".
            File mediaFile = new File(getExternalFilesDir(null), paths.replace(Objects.requireNonNull(getExternalFilesDir(null)).toString() + "/", "").trim());

            // A missing source throws here, outside the inner try, so it reaches the outer catch
            // and its generic failure toast.
            InputStream is = new FileInputStream(mediaFile);
            OutputStream os = null;
            byte[] buffer = new byte[1024];
            int length;

            File outputFile;
            // Set only after the whole stream is copied, so finally never shows the success toast
            // for a partial write.
            boolean copied = false;
            try {
                if (insertUri != null) {
                    os = resolver.openOutputStream(insertUri);
                } else {
                    outputFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM) + "/Camera/", name);
                    os = new FileOutputStream(outputFile);
                }
                if (null != os) {
                    while ((length = is.read(buffer)) != -1) {
                        os.write(buffer, 0, length);
                    }
                    copied = true;
                }
            } catch (IOException e) {
                Log.d("download", "fail: " + e.getMessage());
                MultiCamApplication.showToast(name + "ダウンロード失敗", Toast.LENGTH_SHORT);
            } finally {
                try {
                    if (null != os) {
                        os.close();
                        if (copied)
                            MultiCamApplication.showToast(name + "ダウンロード成功", Toast.LENGTH_SHORT);
                    } else {
                        MultiCamApplication.showToast(name + "ダウンロード失敗", Toast.LENGTH_SHORT);
                    }
                } catch (IOException e) {
                    Log.d("download", "fail in close: " + e.getMessage());
                }
                try {
                    is.close();
                } catch (IOException e) {
                    Log.d("download", "fail in close: " + e.getMessage());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            MultiCamApplication.showToast("ダウンロード失敗", Toast.LENGTH_SHORT);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(LayoutRes.activity_download);
        url = getIntent().getStringExtra("url");
        getIntent().getStringExtra("uris");
        paths = getIntent().getStringExtra("paths");
        // Brackets are stripped and entries split on commas, so "[/a/x.jpg, /a/y.mp4]" gives
        // "/a/x.jpg" and " /a/y.mp4". A missing extra leaves pathList null and nothing is copied.
        if (paths != null)
            pathList = paths.replaceAll("\\[", "").replaceAll("\\]", "").split(",");

        if (pathList != null) {
            for (String p : pathList) {
                copyToGallery(p);
            }
        }

        // Every copy runs synchronously inside onCreate, so the activity closes only after all of
        // them finish.
        finish();

    }
}
