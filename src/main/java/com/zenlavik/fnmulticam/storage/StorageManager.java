package com.zenlavik.fnmulticam.storage;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.camera.CommandResult;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The app's own file store: the files downloaded from cameras, taken by the phone's camera or
 * recorded from a live view, kept in the app's files folder (the files path the application sets),
 * thumbnails in its cache, and copies saved to the gallery.
 */
public class StorageManager {
    public enum FileSortOrder {
        SORT_NEWEST_FIRST, SORT_OLDEST_FIRST
    }

    private static StorageManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    private final ArrayList<MediaFile> files = new ArrayList<MediaFile>();

    private StorageManager(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("storage", Context.MODE_PRIVATE);
    }

    public static void init(Context context) {
        instance = new StorageManager(context.getApplicationContext());
    }

    public static StorageManager getInstance() {
        return instance;
    }

    /**
     * The folder the app keeps its files in: the external files folder, or the internal one when
     * that cannot be written.
     */
    public File getStorageDir() {
        File dir = context.getExternalFilesDir("");
        if (dir == null || !dir.canWrite())
            dir = context.getFilesDir();
        return dir;
    }

    /**
     * The app's folder on a removable card, null when the phone has none.
     */
    public File getCardDir() {
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs.length > 1 && dirs[dirs.length - 1] != null && dirs[dirs.length - 1].canWrite())
            return dirs[dirs.length - 1];
        return null;
    }

    public FileSortOrder getSortOrder() {
        return FileSortOrder.values()[prefs.getInt("sort_order", FileSortOrder.SORT_NEWEST_FIRST.ordinal())];
    }

    public boolean setSortOrder(FileSortOrder order) {
        return prefs.edit().putInt("sort_order", order.ordinal()).commit();
    }

    /**
     * Bytes held by the folder and everything under it.
     */
    public long getCacheSize(File dir) {
        if (!dir.isDirectory())
            return dir.length();
        long size = 0;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children)
                size += getCacheSize(child);
        }
        return size;
    }

    /**
     * Deletes everything under the folder, keeping the folder. False when something stayed.
     */
    public boolean clearCache(File dir) {
        boolean cleared = true;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory())
                    cleared &= clearCache(child);
                cleared &= child.delete();
            }
        }
        return cleared;
    }

    /**
     * Takes a new file of the app into the store. False when it does not exist or is known.
     */
    public synchronized boolean addFile(MediaFile file) {
        if (!file.getLocalFile().exists() || files.contains(file))
            return false;
        files.add(file);
        scanFile(file.getLocalFile());
        return true;
    }

    /**
     * Tells the phone's media index about a new or changed file.
     */
    public void scanFile(File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public void refreshDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isFile())
                    scanFile(child);
            }
        }
    }

    /**
     * Copies the phone's copy of the file into the gallery folder. False when there is no copy, no
     * gallery folder or the copy failed.
     */
    public boolean copyToGallery(MediaFile file) {
        File source = file.getLocalFile();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!source.isFile() || dcim == null)
            return false;
        File dir = new File(dcim, context.getString(StringRes.fn_folder_name));
        if (!dir.exists() && !dir.mkdirs())
            return false;
        File target = new File(dir, source.getName());
        try {
            InputStream in = new FileInputStream(source);
            OutputStream out;
            try {
                out = new FileOutputStream(target);
            } catch (IOException e) {
                in.close();
                throw e;
            }
            try {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1)
                    out.write(buf, 0, n);
            } finally {
                in.close();
                out.close();
            }
        } catch (IOException e) {
            target.delete();
            return false;
        }
        scanFile(target);
        return true;
    }

    /**
     * The files of a folder, in the chosen sort order: a phone folder when camera is null, else the
     * camera's files in that folder. Null when the camera cannot list them.
     */
    public ArrayList<MediaFile> listFiles(CameraDevice camera, String dir, String fileType, boolean recursive, boolean withFolders, boolean sort) {
        ArrayList<MediaFile> list = new ArrayList<MediaFile>();
        if (camera == null) {
            listLocal(new File(dir), recursive, withFolders, list);
        } else {
            CommandResult result = camera.listFiles(fileType, false);
            if (!result.success || result.files == null)
                return null;
            String prefix = dir.endsWith("/") ? dir : dir + "/";
            for (MediaFile file : result.files) {
                if (file.file.startsWith(prefix) && (recursive || file.file.indexOf('/', prefix.length()) < 0))
                    list.add(file);
            }
        }
        if (sort) {
            final boolean newestFirst = getSortOrder() == FileSortOrder.SORT_NEWEST_FIRST;
            Collections.sort(list, new Comparator<MediaFile>() {
                @Override
                public int compare(MediaFile a, MediaFile b) {
                    return newestFirst ? Long.compare(b.dateMillis, a.dateMillis) : Long.compare(a.dateMillis, b.dateMillis);
                }
            });
        }
        return list;
    }

    private void listLocal(File dir, boolean recursive, boolean withFolders, ArrayList<MediaFile> list) {
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File child : children) {
            if (child.isDirectory()) {
                if (withFolders)
                    list.add(new MediaFile(child));
                if (recursive)
                    listLocal(child, true, withFolders, list);
            } else {
                list.add(new MediaFile(child));
            }
        }
    }

    /**
     * Deletes the files on a worker thread: a phone file (or any, when camera is null) from the
     * phone, with its thumbnail, a camera file on the camera. The showing screen then hears
     * onFilesDeleted with the deleted files and those that stayed.
     */
    public void deleteFiles(final CameraDevice camera, Activity activity, final MediaFile[] toDelete) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<MediaFile> successList = new ArrayList<MediaFile>();
                ArrayList<MediaFile> failList = new ArrayList<MediaFile>();
                for (MediaFile file : toDelete) {
                    boolean deleted;
                    if (camera == null || file.isLocalFile())
                        deleted = new File(file.file).delete();
                    else
                        deleted = camera.deleteRemoteFile(file).success;
                    if (deleted) {
                        file.getThumbnailFile().delete();
                        synchronized (StorageManager.this) {
                            files.remove(file);
                        }
                        successList.add(file);
                    } else {
                        failList.add(file);
                    }
                }
                FragmentNavigator.notifyFilesDeleted(successList, failList);
            }
        }).start();
    }

    /**
     * Reads a camera file's info again: its thumbnail is fetched anew with the info that comes with
     * it (the thumbnail download of the camera, downloadType as there).
     */
    public void reload(CameraDevice camera, MediaFile file, boolean overwrite, int downloadType) {
        if (camera != null)
            camera.downloadFile(file, overwrite, downloadType);
    }

    /**
     * Reads the file's GPS route (from the NMEA file beside its phone copy) when it has none yet, or
     * always with overwrite; the showing screen then hears onFileRefreshed and onFileUpdated.
     */
    public void refreshFile(MediaFile file, boolean overwrite) {
        if (overwrite || file.gpsData == null || file.gpsData.isEmpty())
            file.loadGpsData();
        FragmentNavigator.notifyFileRefreshed(file);
        FragmentNavigator.notifyFileSaved(file);
    }
}
