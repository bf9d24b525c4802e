/*
 * Decodes bitmaps for the screens. Resources and files are decoded as they are; local pictures
 * become scaled thumbnails; camera URLs become thumbnails saved to a file. loadThumbnail reads the
 * picture's bounds first to pick a power-of-two sample, decodes at that size, then fits the
 * result. createThumbnail tries a video frame through MediaMetadataRetriever, falls back to
 * decoding the URL as a picture, fits the result and writes it out. Width and height in the
 * returned Thumbnail are the source's, not the scaled bitmap's.
 */
package com.zenlavik.fnmulticam.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

/**
 * Decodes pictures for the screens: resources, phone files, and thumbnails made from a file or from
 * a camera file's stream URL.
 */
public class BitmapLoader {

    public static class Thumbnail {
        public Bitmap bitmap;
        /** Size of the source picture or video. */
        public int width;
        public int height;
        /** Length of a video in seconds, 0 for a picture. */
        public int duration;
    }

    public static Bitmap load(Context context, int resId) {
        return BitmapFactory.decodeResource(context.getResources(), resId);
    }

    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * The picture at path scaled down to fit width x height, null when it cannot be decoded.
     */
    public static Thumbnail loadThumbnail(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight without decoding pixels. A
        // non-positive size means the file cannot be read as a picture.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;
        Thumbnail thumbnail = new Thumbnail();
        thumbnail.width = options.outWidth;
        thumbnail.height = options.outHeight;
        options.inJustDecodeBounds = false;
        // For a 4000x3000 picture and a 160x90 target, sampleSize returns 16. The decoded bitmap
        // is about 250x187, which fit then scales to about 120x90.
        options.inSampleSize = sampleSize(options.outWidth, options.outHeight, width, height);
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null)
            return null;
        thumbnail.bitmap = fit(bitmap, width, height);
        return thumbnail;
    }

    /**
     * Makes a thumbnail of a camera file from its URL and writes it to file: the frame at timeMs of
     * a video, or the picture itself. Null when neither can be read or the file cannot be written.
     */
    public static Thumbnail createThumbnail(File file, String url, long timeMs, int width, int height, Bitmap.CompressFormat format, int quality) {
        Thumbnail thumbnail = new Thumbnail();
        Bitmap frame = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            // The position is converted from milliseconds to microseconds. The frame taken is the
            // sync frame closest to that time.
            frame = retriever.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
            if (frame != null) {
                // Size and duration come from metadata when present and numeric; otherwise the
                // size falls back to the frame's own. Duration is converted from milliseconds to
                // seconds.
                thumbnail.width = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), frame.getWidth());
                thumbnail.height = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), frame.getHeight());
                thumbnail.duration = parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0) / 1000;
            }
        } catch (RuntimeException e) {
            // A URL the retriever cannot handle throws here. The method then falls through to
            // decoding the URL as a picture.
            frame = null;
        } finally {
            try {
                // A failure while releasing is caught, so it cannot replace the frame already
                // read.
                retriever.release();
            } catch (IOException | RuntimeException e) {
                // nothing held
            }
        }
        // In the picture fallback the duration stays 0, matching the field's rule for pictures.
        if (frame == null) {
            try {
                InputStream in = new URL(url).openStream();
                try {
                    frame = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                return null;
            }
            if (frame == null)
                return null;
            thumbnail.width = frame.getWidth();
            thumbnail.height = frame.getHeight();
        }
        thumbnail.bitmap = fit(frame, width, height);
        File parent = file.getParentFile();
        // Missing parent folders are created before writing.
        if (parent != null && !parent.exists())
            parent.mkdirs();
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                thumbnail.bitmap.compress(format, quality, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // If the write fails, the partial file is deleted, so no truncated thumbnail is left
            // behind.
            file.delete();
            return null;
        }
        return thumbnail;
    }

    /**
     * A null or non-numeric value yields the fallback.
     */
    private static int parse(String value, int fallback) {
        try {
            return value != null ? Integer.parseInt(value) : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Returns the largest power of two that still leaves both decoded sides at or above the
     * target.
     */
    private static int sampleSize(int srcWidth, int srcHeight, int width, int height) {
        int sample = 1;
        while (srcWidth / (sample * 2) >= width && srcHeight / (sample * 2) >= height)
            sample *= 2;
        return sample;
    }

    private static Bitmap fit(Bitmap bitmap, int width, int height) {
        // The smaller of the two ratios makes both sides fit. A scale of 1 or more means the
        // bitmap is already small enough and is returned unscaled. Math.max keeps each side at
        // least one pixel.
        float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
        if (scale >= 1f)
            return bitmap;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }
}
