package com.zenlavik.fnmulticam.media;

import android.content.Context;
import android.content.SharedPreferences;

import com.alrivel.fnmp4parser.gpsparser.FNGpsParserManager;
import com.alrivel.fnmp4parser.model.GpsParserData;
import com.zenlavik.fnmulticam.MultiCamApplication;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import core.shared.media.gps.GpsData;

/**
 * A photo, video or other file, either on a camera (file is its path there) or on the phone (file
 * is its absolute path). A camera file is downloaded under the app's files path and its thumbnail
 * under its cache path, both in the camera's folder layout.
 */
public class MediaFile {
    public enum MediaType {
        TYPE_PHOTO, TYPE_VIDEO, TYPE_FOLDER, TYPE_OTHER
    }

    private static final String INFO_PREFS = "media_info";

    /** Path on the camera, or the absolute path of a phone file. */
    public String file;
    public String name;
    public MediaType type;
    public String date;
    public long dateMillis;
    public long size;
    public boolean readOnly;
    public boolean writeProtected;
    public String resolution;
    public int framerate = -1;
    public int duration = -1;
    public String downloadPlay;
    public boolean infoMissing;
    public long downloadedSize = -1L;
    public long totalSize = -1L;
    public boolean thumbnailLoading;
    /** Where in a video its thumbnail is taken, in ms. */
    public long thumbnailSource = 1000L;
    public MediaFile secureFile;
    public MediaFile rFile;
    public MediaFile mainFile;
    /** The route of the file, read by loadGpsData; null until then. */
    public ArrayList<GpsData> gpsData;
    private final boolean local;

    /**
     * A file on the camera. The date is "yyyy-MM-dd HH:mm:ss" in the phone's time zone.
     */
    public MediaFile(String path, String date, long size, boolean readOnly) {
        this.file = path;
        this.name = path.substring(path.lastIndexOf('/') + 1);
        this.type = getMediaType(name);
        this.date = date;
        try {
            this.dateMillis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            this.dateMillis = 0L;
        }
        this.size = size;
        this.readOnly = readOnly;
        this.writeProtected = readOnly;
        this.local = false;
    }

    /**
     * A file on the phone. Info saved for it by copyInfo is read back.
     */
    public MediaFile(File localFile) {
        this.file = localFile.getAbsolutePath();
        this.name = localFile.getName();
        this.type = localFile.isDirectory() ? MediaType.TYPE_FOLDER : getMediaType(name);
        this.size = localFile.length();
        this.dateMillis = localFile.lastModified();
        this.local = true;
        String info = prefs().getString(file, null);
        if (info != null) {
            String[] parts = info.split("\\|", -1);
            resolution = parts[0].isEmpty() ? null : parts[0];
            framerate = Integer.parseInt(parts[1]);
            duration = Integer.parseInt(parts[2]);
            downloadPlay = parts[3].isEmpty() ? null : parts[3];
            dateMillis = Long.parseLong(parts[4]);
        }
        this.date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dateMillis);
    }

    public static MediaType getMediaType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png") || lower.endsWith(".dng"))
            return MediaType.TYPE_PHOTO;
        if (lower.endsWith(".mp4") || lower.endsWith(".mov") || lower.endsWith(".ts") || lower.endsWith(".avi")
                || lower.endsWith(".3gp") || lower.endsWith(".mkv"))
            return MediaType.TYPE_VIDEO;
        return MediaType.TYPE_OTHER;
    }

    public boolean isLocalFile() {
        return local;
    }

    public boolean isPhoto() {
        return type == MediaType.TYPE_PHOTO;
    }

    /**
     * The info read from the camera is missing, so it must be read again.
     */
    public boolean needsRefresh() {
        return infoMissing;
    }

    /**
     * The folder a camera file is downloaded to.
     */
    public File getSaveDir() {
        if (local)
            return new File(file).getParentFile();
        return new File(MultiCamApplication.filesPath + parentPath());
    }

    /**
     * The folder the client downloads a camera file's thumbnail to before it is moved into place.
     */
    public File getStorageDir() {
        return new File(MultiCamApplication.cachePath + "download" + File.separator + parentPath());
    }

    /**
     * The phone's copy of the file: the file itself for a phone file.
     */
    public File getLocalFile() {
        if (local)
            return new File(file);
        return new File(getSaveDir(), name);
    }

    public File getThumbnailFile() {
        String path = local ? file : file.startsWith("/") ? file.substring(1) : file;
        return new File(MultiCamApplication.cachePath + "thumbnail" + File.separator + path + ".jpg");
    }

    /**
     * Keeps the info read from the camera for the phone's copy, so it is known when the copy is
     * listed again.
     */
    public void updateInfo() {
        File localFile = getLocalFile();
        if (localFile.exists())
            new MediaFile(localFile).copyInfo(this);
    }

    /**
     * Takes the info and date of another file (the camera file this one was downloaded from) and
     * keeps them for this phone file.
     */
    public void copyInfo(MediaFile other) {
        resolution = other.resolution;
        framerate = other.framerate;
        duration = other.duration;
        downloadPlay = other.downloadPlay;
        dateMillis = other.dateMillis;
        date = other.date;
        prefs().edit().putString(file, (resolution != null ? resolution : "") + "|" + framerate + "|" + duration + "|"
                + (downloadPlay != null ? downloadPlay : "") + "|" + dateMillis).apply();
    }

    /**
     * Reads gpsData through the app's GPS parser from the phone's copy and the NMEA file beside it
     * (same name, extension NMEA); each point keeps the NMEA file's path. Empty when there is none.
     */
    public void loadGpsData() {
        File video = getLocalFile();
        String path = video.getAbsolutePath();
        File nmea = new File(path.substring(0, path.lastIndexOf('.') + 1) + "NMEA");
        ArrayList<GpsParserData> points = new FNGpsParserManager().getGpsData(video, nmea.exists() ? nmea : null);
        ArrayList<GpsData> list = new ArrayList<GpsData>();
        if (points != null) {
            for (GpsParserData point : points)
                list.add(new GpsData(point.getLatitude(), point.getLongitude(), point.getSpeed(), nmea.exists() ? nmea.getAbsolutePath() : null));
        }
        gpsData = list;
    }

    private String parentPath() {
        String path = file.startsWith("/") ? file.substring(1) : file;
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash + 1);
    }

    private static SharedPreferences prefs() {
        return MultiCamApplication.getContext().getSharedPreferences(INFO_PREFS, Context.MODE_PRIVATE);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MediaFile && ((MediaFile) o).local == local && ((MediaFile) o).file.equals(file);
    }

    @Override
    public int hashCode() {
        return file.hashCode();
    }

    @Override
    public String toString() {
        return file;
    }
}
