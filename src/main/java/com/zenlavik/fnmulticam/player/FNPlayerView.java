/*
 * Hosts a swappable video Player behind an inflated control overlay (play buttons, seek bar, time
 * labels, settings and scale buttons), receives the Player's callbacks and relays state changes to
 * a PlayerListener. initPlayer builds the concrete Player for a PlayerType and puts its rendering
 * view at child index 0. Playback starts through startPlayback, then getPlayPath, which asks the
 * listener for a path on a worker thread, then playWithLink, whose PlayStartTask waits on the
 * shared switching flag so that a source is not opened while a stop started by stopAsync or
 * stopWithCallback is still running. The Player callbacks update the local status field and the
 * controls, and a main-looper handler tells the listener to hide the controller 5 s after playback
 * activity.
 */
package com.zenlavik.fnmulticam.player;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import lib.core.util.Logger;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.remote.ThumbnailLoader;
import com.zenlavik.fnmulticam.player.local.LocalPlayer;
import com.zenlavik.fnmulticam.player.vr.FlatVideoPlayer;
import com.zenlavik.fnmulticam.player.vr.Vr360Player;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import video.render.engine.RenderEngine;

/**
 * The status field is this view's own record of playback state. play, stopAsync and
 * stopWithCallback set it before the player confirms anything, and the player callbacks correct it
 * afterwards.
 */
public class FNPlayerView extends FrameLayout implements Player.PlayerCallback {
    /**
     * This is null until initPlayer runs. seekTo, pausePlayback, resumePlayback, applyRenderConfig
     * and the play-button toggle use it without checking, so initPlayer must have run first.
     */
    Player player;
    /**
     * This view is created by player.createView and kept at index 0 so the inflated overlay draws
     * on top of it. It is removed and replaced on every initPlayer.
     */
    View playerView;
    private RelativeLayout ctrlLayout;
    private RelativeLayout seekLayout;
    private RelativeLayout subSeekLayout;
    private ImageView thumbImage;
    private ImageView playButton;
    private ImageView settingsButton;
    private ImageView scaleButton;
    private ImageView subPlayButton;
    private TextView timeText;
    private TextView lengthText;
    private SeekBar seekBar;
    private PlayerSettingLayout settingLayout;

    PlayerListener listener;
    /**
     * This holds the PlayerType, not the int mode argument passed to initPlayer.
     */
    private PlayerType mode;
    private Player.PlayerStatus status;

    private View.OnClickListener scaleClickListener;

    /**
     * -1 means unset. Only PLAYER_360_LIVE sets it, and onPlaying then stores it instead of the
     * display mode the player reports.
     */
    int vrDisplayMode = -1;

    /**
     * This is true while startPlayback's polling thread runs. It is cleared on the main thread
     * just before getPlayPath.
     */
    public boolean waitingPlayPath = false;
    /**
     * This gates the visibility of playButton and seekLayout in every state callback, so a
     * disabled controller stays hidden across state changes.
     */
    private boolean controllerEnabled = true;

    /**
     * All three constructors inflate the same layout with attachToRoot true, so the controls
     * become children of this FrameLayout and bindViews finds them there.
     */
    public FNPlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        bindViews(LayoutInflater.from(context).inflate(LayoutRes.mc_ui_player_ctrl, this, true));
    }

    public FNPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        bindViews(LayoutInflater.from(context).inflate(LayoutRes.mc_ui_player_ctrl, this, true));
    }

    public FNPlayerView(Context context) {
        super(context);

        bindViews(LayoutInflater.from(context).inflate(LayoutRes.mc_ui_player_ctrl, this, true));
    }

    /**
     * Field initializers such as clickListener and handler run before the constructor body, so
     * they are already non-null when bindViews wires them. The view starts with no controls shown
     * and status STOP.
     */
    private void bindViews(View view) {
        ctrlLayout = view.findViewById(ResourceIds.rl_ctrl);
        seekLayout = view.findViewById(ResourceIds.rl_seek);
        subSeekLayout = view.findViewById(ResourceIds.rl_subseek);
        thumbImage = view.findViewById(ResourceIds.img_thumb);
        playButton = view.findViewById(ResourceIds.img_play);
        subPlayButton = view.findViewById(ResourceIds.img_subplay);
        timeText = view.findViewById(ResourceIds.txt_time);
        lengthText = view.findViewById(ResourceIds.txt_length);
        settingsButton = view.findViewById(ResourceIds.img_settings);
        settingLayout = view.findViewById(ResourceIds.player_setting);
        scaleButton = view.findViewById(ResourceIds.img_scale);
        seekBar = view.findViewById(ResourceIds.sb);

        settingsButton.setOnClickListener(clickListener);
        playButton.setOnClickListener(clickListener);
        subPlayButton.setOnClickListener(clickListener);
        scaleButton.setOnClickListener(clickListener);

        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    // Dragging restarts the auto-hide timer so the controller does not vanish
                    // while the user scrubs.
                    scheduleAutoHide();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in whole seconds because onProgress divides by 1000, so it is scaled
                // back to milliseconds. For example, progress 75 leads to seekTo(75000). The seek
                // happens only on release, not during the drag.
                seekTo((long) (seekBar.getProgress() * 1000));
            }
        });

        playButton.setVisibility(View.GONE);
        subPlayButton.setVisibility(View.GONE);
        subSeekLayout.setVisibility(View.GONE);
        seekLayout.setVisibility(View.GONE);
        settingsButton.setVisibility(View.GONE);

        status = Player.PlayerStatus.STATUS_STOP;
    }

    /**
     * Splits a second count into hours, minutes and seconds, and drops the hour field when it is
     * zero. For example, 3725 gives "01:02:05" and 125 gives "02:05", or "02 : 05" with the custom
     * skin.
     */
    private String formatTime(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        if(AppConfig.isCustomSkin) {
            return hours > 0 ? String.format("%02d : %02d : %02d", hours, minutes, secs) : String.format("%02d : %02d", minutes, secs);
        } else {
            return hours > 0 ? String.format("%02d:%02d:%02d", hours, minutes, secs) : String.format("%02d:%02d", minutes, secs);
        }
    }

    // message 0 fires when the controller should be hidden
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    // The view changes nothing itself on timeout; the listener decides what to
                    // hide.
                    if (FNPlayerView.this.listener != null) {
                        FNPlayerView.this.listener.onHideControllerTimeout();
                    }
                    break;
            }
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == ResourceIds.img_play || id == ResourceIds.img_subplay) {
                    // Stopped is judged by this view's status. A stopped view takes the full start
                    // path, otherwise the player's own isPlaying chooses between pause and resume.
                    if (isStopped()) {
                        startPlayback();
                    } else if (player.isPlaying()) {
                        pausePlayback();
                    } else {
                        resumePlayback();
                    }
            } else if (id == ResourceIds.img_settings) {
                    // The settings panel opens only when this view is at least half the display
                    // height. For example, on a 1920 px tall display the view must be at least 960
                    // px, otherwise a toast asks for full screen. The cast requires an Activity
                    // context.
                    DisplayMetrics dm = new DisplayMetrics();
                    ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);

                    if (FNPlayerView.this.getHeight() < dm.heightPixels / 2) {
                        MultiCamApplication.showToastResource(StringRes.fn_msg_switch_to_full_screen, Toast.LENGTH_SHORT);
                    } else {
                        if (settingLayout.isShown()) {
                            settingLayout.hide();
                        } else {
                            settingLayout.show(FNPlayerView.this);
                        }
                    }
            } else if (id == ResourceIds.img_scale) {
                    if (scaleClickListener != null) {
                        scaleClickListener.onClick(view);
                    }
            }
        }
    };

    /**
     * A progress report arriving while status is PAUSE counts as playback having resumed. Status
     * flips to PLAYING and listener.onPlaying fires once.
     */
    @Override
    public void onProgress(long playerTime, long totalTime) {
        if (status == Player.PlayerStatus.STATUS_PAUSE) {
            status = Player.PlayerStatus.STATUS_PLAYING;

            if (listener != null) {
                listener.onPlaying();
            }
        }

        // Milliseconds are truncated to whole seconds. For example, 90500 ms becomes 90, and this
        // matches the seek bar's unit.
        int length = (int) (totalTime / 1000);
        int position = (int) (playerTime / 1000);

        seekBar.setMax(length);
        // A source that reports a total of 0 leaves the seek bar disabled, so it cannot be
        // scrubbed.
        seekBar.setEnabled(totalTime != 0);
        seekBar.setProgress(position);
        timeText.setText(formatTime(position));

        // seekbar上的數字
        if (AppConfig.isCustomSkin) {
            // With the custom skin both labels show the current position instead of position and
            // total.
            lengthText.setText(formatTime(position));
        } else {
            lengthText.setText(formatTime(length));
        }

        if (listener != null) {
            listener.onProgress(playerTime, totalTime);
        }
    }

    /**
     * onReset, onClosed and onDisplayEnded apply the same reset of the controls and status. They
     * differ only in whether the listener gets onReset, onClosed or onEnded.
     */
    @Override
    public void onReset() {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        playButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start_large : android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start : android.R.drawable.ic_media_play);
        playButton.setVisibility(controllerEnabled ? View.VISIBLE : View.GONE);
        subSeekLayout.setVisibility(View.GONE);
        // The thumbnail replaces the video surface. This needs playerView, so initPlayer must have
        // run.
        playerView.setVisibility(View.GONE);
        thumbImage.setVisibility(View.VISIBLE);

        if (AppConfig.supportsSettings) {
            settingsButton.setVisibility(View.GONE);
        }

        status = Player.PlayerStatus.STATUS_STOP;

        if (listener != null) {
            listener.onReset();
        }

        // A stopped view keeps its controls visible, so any pending hide is dropped.
        cancelAutoHide();
    }

    /**
     * Besides the player, stopAsync and StopCallback call this directly when a stop interrupted a
     * playback that was still preparing.
     */
    @Override
    public void onClosed() {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        playButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start_large : android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start : android.R.drawable.ic_media_play);
        playButton.setVisibility(controllerEnabled ? View.VISIBLE : View.GONE);
        subSeekLayout.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        thumbImage.setVisibility(View.VISIBLE);

        if (AppConfig.supportsSettings) {
            settingsButton.setVisibility(View.GONE);
        }

        status = Player.PlayerStatus.STATUS_STOP;

        if (listener != null) {
            listener.onClosed();
        }

        cancelAutoHide();
    }

    @Override
    public void onDisplayEnded() {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        timeText.setText(formatTime(0));
        lengthText.setText(formatTime(0));
        playButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start_large : android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start : android.R.drawable.ic_media_play);
        playButton.setVisibility(controllerEnabled ? View.VISIBLE : View.GONE);
        subSeekLayout.setVisibility(View.GONE);
        playerView.setVisibility(View.GONE);
        thumbImage.setVisibility(View.VISIBLE);

        if (AppConfig.supportsSettings) {
            settingsButton.setVisibility(View.GONE);
        }

        status = Player.PlayerStatus.STATUS_STOP;

        if (listener != null) {
            listener.onEnded();
        }

        cancelAutoHide();
    }

    /**
     * In dual-screen or custom-skin layouts the small subPlayButton takes the place of the large
     * playButton while playing.
     */
    @Override
    public void onPlaying(int displayMode) {
        if (AppConfig.isDualScreen || AppConfig.isCustomSkin) {
            playButton.setVisibility(View.GONE);
            subPlayButton.setVisibility(View.VISIBLE);
        } else {
            playButton.setVisibility(controllerEnabled ? View.VISIBLE : View.GONE);
        }

        // The custom skin keeps the same start drawable on the large button in both states; only
        // the default skin switches to the pause icon.
        playButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start_large : android.R.drawable.ic_media_pause);
        subPlayButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_pause : android.R.drawable.ic_media_pause);
        subSeekLayout.setVisibility(View.VISIBLE);
        seekLayout.setVisibility(controllerEnabled ? View.VISIBLE : View.GONE);
        thumbImage.setVisibility(View.GONE);

        if (AppConfig.supportsSettings) {
            // For PLAYER_360_LIVE with isSwitchable set, no display mode is stored or applied
            // here. Otherwise the initPlayer value is stored if one was given, else the player's
            // reported mode, and applyDisplayMode then reads the preferences.
            if (mode != PlayerType.PLAYER_360_LIVE || !AppConfig.isSwitchable) {
                if (vrDisplayMode != -1) {
                    GpsPrefs.putInt2("vr_display_mode", vrDisplayMode);
                } else {
                    GpsPrefs.putInt2("vr_display_mode", displayMode);
                }

                applyDisplayMode();
            }

            settingsButton.setVisibility(AppConfig.settingsHidden ? View.GONE: View.VISIBLE);
        }

        // The listener hears onPlaying only on the transition, so repeated player callbacks do not
        // repeat it.
        if (status != Player.PlayerStatus.STATUS_PLAYING) {
            status = Player.PlayerStatus.STATUS_PLAYING;

            if (listener != null) {
                listener.onPlaying();
            }
        }

        scheduleAutoHide();
    }

    /**
     * Pausing cancels auto-hide, so the controls stay up while paused.
     */
    @Override
    public void onPaused() {
        playButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start_large : android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start : android.R.drawable.ic_media_play);
        
        if (!AppConfig.isDualScreen && !AppConfig.isCustomSkin) {
            playButton.setVisibility(controllerEnabled ? View.VISIBLE : View.GONE);
        }
        
        subSeekLayout.setVisibility(View.VISIBLE);
        seekLayout.setVisibility(controllerEnabled ? View.VISIBLE : View.GONE);

        if (AppConfig.supportsSettings) {
            settingsButton.setVisibility(AppConfig.settingsHidden ? View.GONE : View.VISIBLE);
        }

        if (status != Player.PlayerStatus.STATUS_PAUSE) {
            status = Player.PlayerStatus.STATUS_PAUSE;

            if (listener != null) {
                listener.onPaused();
            }
        }

        cancelAutoHide();
    }

    /**
     * Like the other mode setters below, this reports a user interaction to the listener first,
     * even when there is no player, and then returns false if player is null.
     */
    public boolean setSplitFour() {
        if (listener != null) {
            listener.onUserInteraction();
        }

        return player != null && player.startVrMode((Activity) getContext());
    }

    public boolean setSplitTwo() {
        if (listener != null) {
            listener.onUserInteraction();
        }

        return player != null && player.stopVrMode((Activity) getContext());
    }

    public void initPlayer(PlayerType type, int mode, String protocol) {
        // When the RTMP preference contains "off", the stored link is cleared before it is read,
        // so the 360 players receive an empty link.
        if (GpsPrefs.getRtmpEnable().contains("off")) {
            GpsPrefs.setRtmpLink("");
        }

        String rtmpLink = GpsPrefs.getRtmpLink();
        // A non-empty link is logged only as "<set>". Null or empty values are printed as they
        // are.
        Logger.d("FNPlayerView", "initPlayer: playerMode = " + mode + ", rtsp = " + protocol + ", rtmpLink = "
                + (rtmpLink != null && !rtmpLink.isEmpty() ? "<set>" : rtmpLink));

        if (playerView != null) {
            removeView(playerView);
        }

        this.mode = type;
        vrDisplayMode = -1;

        // Live types hide ctrlLayout and the others show it. The int mode argument is used only by
        // PLAYER_360_LIVE.
        if (type != PlayerType.PLAYER_LOCAL) {
            if (type == PlayerType.PLAYER_IJK_LIVE) {
                player = new FlatVideoPlayer(getContext(), true);
                ((FlatVideoPlayer) player).setProtocol(protocol);
                ctrlLayout.setVisibility(GONE);
            } else if (type == PlayerType.PLAYER_IJK) {
                player = new FlatVideoPlayer(getContext(), false);
                ((FlatVideoPlayer) player).setProtocol(protocol);
                ctrlLayout.setVisibility(VISIBLE);
            } else if (type == PlayerType.PLAYER_360_LIVE) {
                vrDisplayMode = mode;
                player = new Vr360Player(getContext(), true, protocol, rtmpLink);
                ctrlLayout.setVisibility(GONE);
            } else if (type == PlayerType.PLAYER_360) {
                player = new Vr360Player(getContext(), false, protocol, rtmpLink);
                ctrlLayout.setVisibility(VISIBLE);
            } else if (type == PlayerType.PLAYER_360_LOCAL) {
                player = new Vr360Player(getContext(), false, protocol, rtmpLink);
                ctrlLayout.setVisibility(VISIBLE);
            }
        } else {
            player = new LocalPlayer();
            ctrlLayout.setVisibility(VISIBLE);
        }

        // This view passes itself as the Player.PlayerCallback, which is how the on* callbacks
        // above are reached.
        playerView = player.createView(getContext(), this);

        // Index 0 places the video below the controls inflated in the constructor.
        addView(playerView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        status = Player.PlayerStatus.STATUS_STOP;
        playButton.setVisibility(controllerEnabled ? VISIBLE : GONE);
    }

    public void openPlayer(PlayerType type, String protocol) {
        initPlayer(type, Player.DEFAULT_MODE, protocol);
    }

    public void setOnPlayerListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setOnScaleClickListener(View.OnClickListener listener) {
        scaleClickListener = listener;
    }

    /**
     * Each preference ordinal maps to an interactive mode number: motion with touch is 3, motion
     * is 2 and touch is 1. Any other value leaves the result false but still notifies the
     * listener.
     */
    public boolean setControlMode(Activity activity, int mode) {
        if (player == null) {
            return false;
        }

        boolean result = false;

        if (mode == GpsPrefs.ControlMode.CONTROL_MOTION_WITH_TOUCH.ordinal()) {
            result = player.setInteractiveMode(activity, 3);
        } else if (mode == GpsPrefs.ControlMode.CONTROL_MOTION.ordinal()) {
            result = player.setInteractiveMode(activity, 2);
        } else if (mode == GpsPrefs.ControlMode.CONTROL_TOUCH.ordinal()) {
            result = player.setInteractiveMode(activity, 1);
        }

        if (listener != null) {
            listener.onUserInteraction();
        }

        return result;
    }

    public boolean applyControl(Activity activity, int displayMode, int deLensMode) {
        if (listener != null) {
            listener.onUserInteraction();
        }

        return player != null && player.setFixedMode(activity, displayMode, deLensMode);
    }

    public boolean setViewMode(int viewMode, int lensMode) {
        if (listener != null) {
            listener.onUserInteraction();
        }

        return player != null && player.setViewMode((Activity) getContext(), viewMode, lensMode);
    }

    public boolean setFisheyeMode(int fisheyeMode, int lensMode) {
        if (listener != null) {
            listener.onUserInteraction();
        }

        return player != null && player.setFullScreenVrMode((Activity) getContext());
    }

    public boolean setDisplayMode(int viewMode) {
        if (listener != null) {
            listener.onUserInteraction();
        }

        return player != null && player.setOpenMode((Activity) getContext(), viewMode);
    }

    public boolean setDirection(int viewMode, int lensMode) {
        if (listener != null) {
            listener.onUserInteraction();
        }

        return player != null && player.setDirection((Activity) getContext(), viewMode, lensMode);
    }

    public boolean setDewarpMode(Activity activity, int fisheyeMode, int lensMode) {
        if (listener != null) {
            listener.onUserInteraction();
        }

        return player != null && player.setRotationMode(activity, fisheyeMode, lensMode);
    }

    public boolean setProjection(Activity activity, int fisheyeMode, int lensMode) {
        if (listener != null) {
            listener.onUserInteraction();
        }

        return player != null && player.setLayoutMode(activity, fisheyeMode, lensMode);
    }

    public boolean setBallMode(int viewMode, int lensMode) {
        if (listener != null) {
            listener.onUserInteraction();
        }

        return player != null && player.setBallMode((Activity) getContext(), viewMode, lensMode);
    }

    /**
     * The "vr_settings" preference (default 0) is passed as the screen setting, together with the
     * caller's split-view mode.
     */
    public boolean applyVrSettings(int deSplitViewMode) {
        boolean ret = false;
        int vrSettings = GpsPrefs.getInt("vr_settings", 0);

        if (listener != null) {
            listener.onUserInteraction();
        }

        if (player != null) {
            ret = player.setScreenMode((Activity) getContext(), vrSettings, deSplitViewMode);
        }

        return ret;
    }

    /**
     * There is no null check here, so this requires initPlayer to have run.
     */
    public boolean applyRenderConfig(RenderEngine.Config config) {
        return player.setVrConfig(config);
    }

    public boolean play(String path) {
        return playWithLink(path, null);
    }

    public boolean setMuted(boolean muted) {
        return player != null && player.setMirror(muted);
    }

    /**
     * Status becomes PREPARE at once, so isPlaying is already true and auto-hide can be scheduled.
     * Posting under lock blocks the caller while a StopTask or stopAsync thread holds it. The
     * return value means the start was queued, not that playback began.
     */
    public boolean playWithLink(String path, String rtmpLink) {
        if (player == null) {
            return false;
        }

        status = Player.PlayerStatus.STATUS_PREPARE;

        synchronized (lock) {
            MultiCamApplication.runOnMainThread(new PlayStartTask(this, path, rtmpLink));
        }

        return true;
    }

    /**
     * This has an effect only when the current player is a FlatVideoPlayer; for other players the
     * call does nothing.
     */
    public void setIjkVideoParams(int first, int second) {
        if (player instanceof FlatVideoPlayer) {
            ((FlatVideoPlayer) player).setVideoParams(first, second);
        }
    }

    public void setSource(String uri, String rtmpLink) {
        if (player != null && player instanceof FlatVideoPlayer) {
            ((FlatVideoPlayer) player).setSource(uri, rtmpLink);
        }
    }

    /**
     * Takes milliseconds; the seek bar passes whole seconds times 1000.
     */
    public void seekTo(long millis) {
        player.seek(millis);
    }

    /**
     * Only the icons change here. status becomes PAUSE when the player calls onPaused.
     */
    public void pausePlayback() {
        playButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start_large : android.R.drawable.ic_media_play);
        subPlayButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start : android.R.drawable.ic_media_play);
        player.pause();

        if (listener != null) {
            listener.onPauseRequested();
        }
    }

    /**
     * status returns to PLAYING only through onPlaying or the next onProgress.
     */
    public void resumePlayback() {
        playButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start_large : android.R.drawable.ic_media_pause);
        subPlayButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_pause : android.R.drawable.ic_media_pause);
        player.resume();

        if (listener != null) {
            listener.onResume();
        }
    }

    public void setFullScreen(boolean full) {
        scaleButton.setImageResource(full ? DrawableRes.mc_file_btn_scale_down : DrawableRes.mc_file_btn_scale_up);
    }

    /**
     * listener.getPlayPath runs on a new thread so it may block, and the result is handled on the
     * main thread. A null path calls listener.onReset rather than this view's onReset. This
     * requires a non-null listener.
     */
    public void getPlayPath() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String path = listener.getPlayPath();

                MultiCamApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (path != null) {
                            play(path);

                            if (AppConfig.isDualScreen || AppConfig.isCustomSkin) {
                                playButton.setVisibility(View.GONE);
                                subPlayButton.setVisibility(View.VISIBLE);
                            }

                            // The pause icons go up optimistically, before the player reports
                            // onPlaying.
                            playButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_start_large : android.R.drawable.ic_media_pause);
                            subPlayButton.setImageResource(AppConfig.isCustomSkin ? DrawableRes.mc_kenwood_btn_preview_pause : android.R.drawable.ic_media_pause);
                        } else {
                            listener.onReset();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * listener.onBeforePlay runs first. If the thumbnail loader is busy or the listener reports
     * isPlayPathReady, fetching the path is delayed by a polling thread; otherwise it starts at
     * once.
     */
    public void startPlayback() {
        boolean playPathReady = false;

        if (listener != null) {
            listener.onBeforePlay();
            playPathReady = listener.isPlayPathReady();
        }

        if (ThumbnailLoader.isBusy() || playPathReady) {

            waitingPlayPath = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    int i = 0;

                    // wait up to about 1.6 s before fetching the play path
                    while (i <= 15 && (ThumbnailLoader.isBusy() || listener.isPlayPathReady())) {
                        // i counts from 0 to 15, so there are at most 16 sleeps of 100 ms. The
                        // loop exits early once both conditions are false, and after the limit it
                        // proceeds anyway.
                        ++i;

                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    MultiCamApplication.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            waitingPlayPath = false;
                            getPlayPath();
                        }
                    });
                }
            }).start();
        } else {
            getPlayPath();
        }
    }

    /**
     * Disabling hides the controls immediately. Enabling shows nothing until the next state
     * callback or setControllerShown.
     */
    public void setControllerEnabled(boolean enable) {
        controllerEnabled = enable;

        if (!enable) {
            playButton.setVisibility(GONE);
            seekLayout.setVisibility(GONE);
        }
    }

    /**
     * When stopped, playButton, subSeekLayout and settingsButton are left as they are, but
     * seekLayout is always updated. The timer restarts whether showing or hiding.
     */
    public void setControllerShown(boolean show) {
        if (!isStopped()) {
            playButton.setVisibility(show && controllerEnabled && !AppConfig.isDualScreen && !AppConfig.isCustomSkin ? VISIBLE : GONE);
            subSeekLayout.setVisibility(show ? VISIBLE : GONE);

            if (AppConfig.supportsSettings) {
                if (AppConfig.settingsHidden) {
                    settingsButton.setVisibility(GONE);
                } else {
                    settingsButton.setVisibility(show ? VISIBLE : GONE);
                }
            }
        }

        scheduleAutoHide();

        seekLayout.setVisibility(show && controllerEnabled ? VISIBLE : GONE);
    }

    private void cancelAutoHide() {
        handler.removeMessages(0);
    }

    /**
     * Any earlier message is always removed first, so at most one hide is pending. For example,
     * showing at 0 s and again at 3 s hides at 8 s. isPlaying includes PREPARE.
     */
    private void scheduleAutoHide() {
        if (isPlaying()) {
            handler.removeMessages(0);
            handler.sendEmptyMessageDelayed(0, 5000);
        } else {
            handler.removeMessages(0);
        }
    }

    /**
     * Reads five preferences with their defaults. The single-fisheye and dewarp view modes
     * combined with any camera mode other than normal take a per-camera-mode branch; everything
     * else goes to applyVrSettings(1). Each branch passes directionMode as the setter's first
     * argument and the stored view mode as lensMode.
     */
    public void applyDisplayMode() {
        int viewMode = GpsPrefs.getInt("vr_display_mode", 0);
        int fisheyeMode = GpsPrefs.getInt("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_360_VR.ordinal());
        int lensMode = GpsPrefs.getInt("vr_settings", 0);
        int directionMode = GpsPrefs.getInt("vr_direction", 0);
        int controlMode = GpsPrefs.getInt("vr_control", 0);

        if ((viewMode == GpsPrefs.LensMode.MODE_SINGLE_FISHEYES.ordinal() || viewMode == GpsPrefs.LensMode.MODE_HALF_DEWARP.ordinal() || viewMode == GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal()) && fisheyeMode != GpsPrefs.CameraMode.MODE_NORMAL.ordinal()) {
            if (fisheyeMode == GpsPrefs.CameraMode.MODE_360_VR.ordinal()) {
                setViewMode(directionMode, viewMode);
                // Only the 360 VR camera mode uses the "vr_settings" value as display mode; the
                // other branches use Player.DEFAULT_DISPLAY_MODE.
                setDisplayMode(lensMode);
            } else if (fisheyeMode == GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal()) {
                setViewMode(directionMode, viewMode);
                setDisplayMode(Player.DEFAULT_DISPLAY_MODE);
                setSplitFour();
            } else if (fisheyeMode == GpsPrefs.CameraMode.MODE_BALL.ordinal()) {
                setDirection(directionMode, viewMode);
                setDisplayMode(Player.DEFAULT_DISPLAY_MODE);
            } else if (fisheyeMode == GpsPrefs.CameraMode.MODE_ASTEROID.ordinal()) {
                setFisheyeMode(directionMode, viewMode);
                setDisplayMode(Player.DEFAULT_DISPLAY_MODE);
            } else if(fisheyeMode == GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal()) {
                setViewMode(directionMode, viewMode);
                setDisplayMode(Player.DEFAULT_DISPLAY_MODE);
                setSplitTwo();
            } else if(fisheyeMode == GpsPrefs.CameraMode.MODE_PANORAMA.ordinal()){
                setBallMode(directionMode, viewMode);
                setDisplayMode(Player.DEFAULT_DISPLAY_MODE);
            }
        } else {
            applyVrSettings(1);
        }

        // Motion control is applied only if the player reports support; otherwise touch control is
        // forced whatever the preference says.
        if (getMotionSupport()) {
            setControlMode((Activity) getContext(), controlMode);
        } else {
            setControlMode((Activity) getContext(), GpsPrefs.ControlMode.CONTROL_TOUCH.ordinal());
        }
    }

    /**
     * Busy covers preparing (through isPlaying), playing, paused and a stop still in progress.
     */
    public boolean isBusy() {
        return isPlaying() || isPaused() || isSwitching();
    }

    public ImageView getThumbImage() {
        return thumbImage;
    }

    public int getVideoHeight() {
        return player != null ? player.getVideoHeight() : 0;
    }

    public int getVideoWidth() {
        return player != null ? player.getVideoWidth() : 0;
    }

    public boolean isSeekVisible() {
        return seekLayout.getVisibility() == VISIBLE;
    }

    public boolean isSubSeekVisible() {
        return subSeekLayout.getVisibility() == VISIBLE;
    }

    public boolean getMotionSupport() {
        return player != null && player.isMotionSupported();
    }

    public PlayerType getPlayerType() {
        return mode;
    }

    public boolean isPaused() {
        return status == Player.PlayerStatus.STATUS_PAUSE;
    }

    public boolean isPreparing() {
        return status == Player.PlayerStatus.STATUS_PREPARE;
    }

    /**
     * PREPARE counts as playing, so auto-hide and the play toggle treat a starting playback as
     * running.
     */
    public boolean isPlaying() {
        return status == Player.PlayerStatus.STATUS_PLAYING || status == Player.PlayerStatus.STATUS_PREPARE;
    }

    public boolean isStopped() {
        return status == Player.PlayerStatus.STATUS_STOP;
    }

    /**
     * The flag is static, so a stop in any FNPlayerView makes every instance report switching.
     */
    public boolean isSwitching() {
        return switching;
    }

    public boolean stopPlayer() {
        return stopWithCallback(null);
    }

    /**
     * Status becomes STOP at once, and switching stays true until player.stop returns on the
     * worker under lock. onClosed is posted only when the stop interrupted PREPARE, and unlike
     * stopWithCallback the listener gets no onReady.
     */
    public boolean stopAsync() { //background call;
        if (player == null) {
            return false;
        }

        final Player.PlayerStatus previous = status;

        status = Player.PlayerStatus.STATUS_STOP;
        switching = true;

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (lock) {
                    player.stop();
                    switching = false;

                    if (previous == Player.PlayerStatus.STATUS_PREPARE) {
                        MultiCamApplication.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                onClosed();
                            }
                        });
                    }
                }
            }
        }).start();

        return true;
    }

    public interface OnFinishListener {
        void onDone();
    }

    /**
     * Runs on a worker thread. It holds the owner's lock across stopAndWait so that playWithLink
     * cannot post a start mid-stop, clears the shared switching flag, then posts StopCallback to
     * the main thread.
     */
    static class StopTask implements Runnable {
        final FNPlayerView owner;
        final Player.PlayerStatus previousStatus;
        final OnFinishListener callback;

        StopTask(FNPlayerView owner, Player.PlayerStatus previousStatus, OnFinishListener callback) {
            this.owner = owner;
            this.previousStatus = previousStatus;
            this.callback = callback;
        }

        @Override
        public void run() {
            synchronized (owner.lock) {
                owner.player.stopAndWait();
                switching = false;

                MultiCamApplication.runOnMainThread(new StopCallback(this));
            }
        }

        /**
         * Runs on the main thread in a fixed order: onClosed if the stop interrupted a preparing
         * playback, then the caller's callback, then listener.onReady.
         */
        static class StopCallback implements Runnable {
            final StopTask task;

            StopCallback(StopTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                if (task.previousStatus == Player.PlayerStatus.STATUS_PREPARE) {
                    task.owner.onClosed();
                }

                if (task.callback != null) {
                    task.callback.onDone();
                }

                if (task.owner.listener != null) {
                    task.owner.listener.onReady();
                }
            }
        }
    }

    /**
     * Without a player the callback and listener.onReady are still delivered on the main thread
     * and false is returned, so callers can chain on onDone either way.
     */
    public boolean stopWithCallback(final OnFinishListener callback) {
        if (player == null) {
            MultiCamApplication.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onDone();
                    }

                    if (listener != null) {
                        listener.onReady();
                    }
                }
            });

            return false;
        }

        final Player.PlayerStatus previous = status;

        status = Player.PlayerStatus.STATUS_STOP;
        switching = true;

        new Thread(new StopTask(this, previous, callback)).start();

        return true;
    }

    /**
     * Without a player this returns an empty array rather than null.
     */
    public byte[] getFrameBytes() {
        if (player == null) {
            return new byte[0];
        }

        return player.getFrameBytes();
    }

    /**
     * Runs on the main thread. It fires listener.onStart, then hands off to a worker that waits
     * out any pending stop.
     */
    static class PlayStartTask implements Runnable {
        final FNPlayerView owner;
        final String path;
        final String link;

        PlayStartTask(FNPlayerView owner, String path, String link) {
            this.owner = owner;
            this.path = path;
            this.link = link;
        }

        @Override
        public void run() {
            if (owner.listener != null) {
                owner.listener.onStart();
            }

            new Thread(new WaitUntilIdle(this)).start();
        }

        static class WaitUntilIdle implements Runnable {
            final PlayStartTask task;

            WaitUntilIdle(PlayStartTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                // wait until a pending stop has finished
                while (switching) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // The wait polls every 100 ms with no time limit. Opening the source goes back to
                // the main thread.
                MultiCamApplication.runOnMainThread(new PlayAfterWait(this));
            }

            /**
             * Opens the source and shows the video surface. The thumbnail is hidden later, in
             * onPlaying.
             */
            static class PlayAfterWait implements Runnable {
                final WaitUntilIdle waiter;

                PlayAfterWait(WaitUntilIdle waiter) {
                    this.waiter = waiter;
                }

                @Override
                public void run() {
                    waiter.task.owner.player.openSource(waiter.task.path, waiter.task.link);
                    waiter.task.owner.playerView.setVisibility(VISIBLE);
                }
            }
        }
    }

    /**
     * switching is static and volatile, so it is shared by all instances, and writes from stop
     * workers are seen by the polling threads. lock belongs to each instance and serialises
     * starting against stopping.
     */
    static volatile boolean switching = false;
    final Object lock = new Object();

    /**
     * getPlayPath and isPlayPathReady are called from worker threads; the other methods are called
     * on the main thread.
     */
    public interface PlayerListener {
        void onStart();
        void onReady();
        void onPlaying();
        void onPaused();
        void onResume();
        void onProgress(long playerTime, long totalTime);
        void onHideControllerTimeout();
        void onPauseRequested();
        void onUserInteraction();
        void onBeforePlay();
        void onReset();
        void onClosed();
        void onEnded();

        String getPlayPath();
        boolean isPlayPathReady();
    }

    /**
     * The live types hide ctrlLayout in initPlayer, and PLAYER_360_LIVE is the only type that
     * keeps the display mode passed to initPlayer.
     */
    public enum PlayerType {
        PLAYER_LOCAL,
        PLAYER_IJK,
        PLAYER_IJK_LIVE,
        PLAYER_360,
        PLAYER_360_LIVE,
        PLAYER_360_LOCAL
    }
}
