/*
 * Builds one page per PreviewItem: a local player for a video (360 when AppConfig.use360Player is
 * set) and a VR image view for anything else. Each page is tagged with its item and found again by
 * scanning the pager's children for that tag. bind picks the page's picture and may start a camera
 * download, and onDownloadProgress later binds the page again. Player events reach the
 * PreviewListener through PagePlayerListener. A video that starts playing ends the slideshow, and
 * starting a slideshow stops every video. setViewPager must come before any slideshow, since
 * slideTask reads the pager.
 */
package com.zenlavik.fnmulticam.fragment.preview;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.player.FNPlayerView;
import com.zenlavik.fnmulticam.player.Player;
import com.zenlavik.fnmulticam.util.BitmapLoader;
import com.zenlavik.fnmulticam.vrimageview.FNVRImageView;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import java.io.File;
import java.util.ArrayList;

import androidx.viewpager.widget.PagerAdapter;
import lib.fncam.client.DownloadError;

/**
 * The pages of the preview: a photo is shown as a 360 image, a video in a player that plays the
 * phone's copy of the file (a camera file is downloaded first). In a slideshow the pager turns to
 * the next page every few seconds until the last one.
 */
public class PreviewPagerAdapter extends PagerAdapter {
    /**
     * Delay before the first turn after a slideshow starts, and between each later turn.
     */
    private static final long SLIDE_INTERVAL_MS = 3000;
    /**
     * Longest time getPlayPath waits for a camera video to appear on the phone before it gives up.
     */
    private static final long DOWNLOAD_WAIT_MS = 60000;

    public interface PreviewListener {
        void onPlayTimeChanged(MediaFile file, long currTime);
        void onPlayStarted();
        void onPlayPaused();
        void onPlayStopped();
        void onPlayCompleted();
        void onPlayError();
        void onDisplayModeChanged();
        void onSlideShowStarted();
        void onSlideShowStopped();
        void onSlideShowChanged();
    }

    private final Activity activity;
    private final ArrayList<PreviewItem> items;
    private final CameraDevice device;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PreviewListener listener;
    private FNViewPager viewPager;
    /**
     * Changed only through setSlideShow, which keeps at most one slideTask pending.
     */
    private boolean slideShow;

    private final Runnable slideTask = new Runnable() {
        @Override
        public void run() {
            // Example: with five items and page 3 shown, next is 4 and the pager turns to it; on
            // page 4, next is 5, equal to getCount, so the slideshow ends instead.
            int next = viewPager.getCurrentItem() + 1;
            if (next >= getCount()) {
                setSlideShow(false);
                return;
            }
            viewPager.setCurrentItem(next, true);
            if (listener != null)
                listener.onSlideShowChanged();
            // Re-posts itself, so turns go on until the last page, setSlideShow(false) or a video
            // starting.
            handler.postDelayed(this, SLIDE_INTERVAL_MS);
        }
    };

    public PreviewPagerAdapter(Activity activity, ArrayList<PreviewItem> items, CameraDevice device) {
        this.activity = activity;
        this.items = items;
        this.device = device;
    }

    public void setPreviewListener(PreviewListener listener) {
        this.listener = listener;
    }

    public void setViewPager(FNViewPager viewPager) {
        this.viewPager = viewPager;
    }

    public boolean isSlideShow() {
        return slideShow;
    }

    public void setSlideShow(boolean on) {
        // Setting the same state again does nothing, so listeners hear each start or stop once and
        // no second task is posted.
        if (slideShow == on)
            return;
        slideShow = on;
        // Clearing any pending turn first leaves a single slideTask queued after repeated toggles.
        handler.removeCallbacks(slideTask);
        if (on) {
            // Videos stop before the first turn, so a slideshow never runs over a playing video.
            stopPlayback();
            handler.postDelayed(slideTask, SLIDE_INTERVAL_MS);
        }
        if (listener != null) {
            if (on)
                listener.onSlideShowStarted();
            else
                listener.onSlideShowStopped();
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /** Pages are built again whenever the items change. */
    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, which makes the pager destroy each page and
        // instantiate it again on notifyDataSetChanged.
        return -2;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final PreviewItem item = items.get(position);
        View page;
        if (item.file.type == MediaFile.MediaType.TYPE_VIDEO) {
            FNPlayerView player = new FNPlayerView(activity);
            // The file to play is not given here; PagePlayerListener.getPlayPath supplies it
            // later.
            player.initPlayer(AppConfig.use360Player ? FNPlayerView.PlayerType.PLAYER_360_LOCAL : FNPlayerView.PlayerType.PLAYER_LOCAL, Player.DEFAULT_MODE, null);
            player.setOnPlayerListener(new PagePlayerListener(item.file));
            page = player;
        } else {
            FNVRImageView image = new FNVRImageView(activity);
            image.updateRenderAngle();
            page = image;
        }
        // The tag links the view to its item. bind reads it, so it must be set first, and pages,
        // page and refreshFile use it to find the view again.
        page.setTag(item);
        bind(page);
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View page = (View) object;
        // A running player is stopped before its view leaves the pager, so no video keeps playing
        // off screen.
        if (page instanceof FNPlayerView && !((FNPlayerView) page).isStopped())
            ((FNPlayerView) page).stopPlayer();
        container.removeView(page);
    }

    /** Shows the picture of the page's file: the phone's copy of a photo, else its thumbnail. */
    private void bind(View page) {
        MediaFile file = ((PreviewItem) page.getTag()).file;
        Bitmap bitmap = null;
        // A photo's phone copy comes first; a video, or a photo not yet downloaded, falls back to
        // the cached thumbnail file.
        if (file.isPhoto() && file.getLocalFile().exists()) {
            BitmapLoader.Thumbnail picture = BitmapLoader.loadThumbnail(file.getLocalFile().getAbsolutePath(), 1920, 1080);
            bitmap = picture != null ? picture.bitmap : null;
        } else if (file.getThumbnailFile().exists()) {
            bitmap = BitmapLoader.decodeFile(file.getThumbnailFile().getAbsolutePath());
        }
        // Only a camera photo with no picture at all is fetched here; when it arrives,
        // onDownloadProgress binds the page again.
        if (file.isPhoto() && bitmap == null && device != null && !file.isLocalFile())
            device.downloadFileQuick(file, false, 1, false);
        // A video page shows the picture in its player's thumbnail image; a photo page is itself
        // the image view.
        ImageView image = page instanceof FNPlayerView ? ((FNPlayerView) page).getThumbImage() : (ImageView) page;
        // Without a bitmap, the image keeps what it showed before.
        if (bitmap != null)
            image.setImageBitmap(bitmap);
    }

    private ArrayList<View> pages() {
        ArrayList<View> pages = new ArrayList<View>();
        // With no pager set the list is empty, so every page-wide action does nothing.
        if (viewPager != null) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                if (viewPager.getChildAt(i).getTag() instanceof PreviewItem)
                    pages.add(viewPager.getChildAt(i));
            }
        }
        return pages;
    }

    private View page(int position) {
        // Out of range, or a position whose page is not built at present, yields null.
        if (position < 0 || position >= items.size())
            return null;
        for (View page : pages()) {
            // Compared by identity with the item object set as the tag.
            if (page.getTag() == items.get(position))
                return page;
        }
        return null;
    }

    /** Whether the video of the page plays (or is starting). */
    public boolean isPlaying(int position) {
        View page = page(position);
        // False when the page isn't built or shows a photo.
        return page instanceof FNPlayerView && ((FNPlayerView) page).isPlaying();
    }

    /** Stops every video; true when one was playing or paused. */
    public boolean stopPlayback() {
        boolean stopped = false;
        for (View page : pages()) {
            if (page instanceof FNPlayerView && !((FNPlayerView) page).isStopped()) {
                ((FNPlayerView) page).stopPlayer();
                stopped = true;
            }
        }
        return stopped;
    }

    public void pause() {
        for (View page : pages()) {
            // A player still preparing is left alone.
            if (page instanceof FNPlayerView && ((FNPlayerView) page).isPlaying() && !((FNPlayerView) page).isPreparing())
                ((FNPlayerView) page).pausePlayback();
        }
    }

    /** A video left behind stops. */
    public void onPageSelected(int position) {
        // current is null when the selected page is not built, and then every running player
        // stops.
        View current = page(position);
        for (View page : pages()) {
            if (page != current && page instanceof FNPlayerView && !((FNPlayerView) page).isStopped())
                ((FNPlayerView) page).stopPlayer();
        }
    }

    /** A file of a page came down from the camera: its page shows it. */
    public void onDownloadProgress(MediaFile file, long downloadedSize, long totalSize, DownloadError error) {
        // Progress reports and errors are ignored; only a finished download refreshes pages.
        if (error == DownloadError.DOWNLOADED)
            refreshFile(file);
    }

    public void refreshFile(MediaFile file) {
        for (View page : pages()) {
            // MediaFile.equals matches on path and local flag, so a different object for the same
            // file also matches.
            if (((PreviewItem) page.getTag()).file.equals(file))
                bind(page);
        }
    }

    /** The VR display settings changed: a playing video takes them. */
    public void reloadSettings() {
        for (View page : pages()) {
            if (page instanceof FNPlayerView && !((FNPlayerView) page).isStopped())
                ((FNPlayerView) page).applyDisplayMode();
        }
        // The listener hears of the change even when no video runs.
        if (listener != null)
            listener.onDisplayModeChanged();
    }

    private class PagePlayerListener implements FNPlayerView.PlayerListener {
        private final MediaFile file;

        PagePlayerListener(MediaFile file) {
            this.file = file;
        }

        /** The phone's copy; a camera file is downloaded first (this runs on a worker thread). */
        @Override
        public String getPlayPath() {
            File local = file.getLocalFile();
            // A phone file, or a copy that is already downloaded, plays at once; only a camera
            // file without a copy starts a download.
            if (!local.exists() && device != null && !file.isLocalFile()) {
                device.downloadFileQuick(file, false, 1, false);
                long end = System.currentTimeMillis() + DOWNLOAD_WAIT_MS;
                // Polls every 100 ms for up to DOWNLOAD_WAIT_MS; an interrupt ends the wait early.
                while (!local.exists() && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }
            // Null when the copy still hasn't appeared, for example after the full 60 s wait.
            return local.exists() ? local.getAbsolutePath() : null;
        }

        @Override
        public boolean isPlayPathReady() {
            return false;
        }

        @Override
        public void onProgress(long playerTime, long totalTime) {
            if (listener != null)
                listener.onPlayTimeChanged(file, playerTime);
        }

        @Override
        public void onPlaying() {
            // A video that starts playing ends any slideshow, which also tells the listener the
            // slideshow stopped.
            setSlideShow(false);
            if (listener != null)
                listener.onPlayStarted();
        }

        @Override
        public void onPaused() {
            if (listener != null)
                listener.onPlayPaused();
        }

        @Override
        public void onClosed() {
            if (listener != null)
                listener.onPlayStopped();
        }

        @Override
        public void onReset() {
            // A player reset is reported as a play error.
            if (listener != null)
                listener.onPlayError();
        }

        @Override
        public void onEnded() {
            if (listener != null)
                listener.onPlayCompleted();
        }

        @Override
        public void onStart() {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onHideControllerTimeout() {
        }

        @Override
        public void onPauseRequested() {
        }

        @Override
        public void onUserInteraction() {
        }

        @Override
        public void onBeforePlay() {
        }
    }
}
