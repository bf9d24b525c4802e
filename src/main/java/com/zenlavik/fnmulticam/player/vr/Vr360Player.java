/*
 * Adapts Vr360PlayerView to the app's Player interface for 360-degree and panoramic video.
 * initView builds the view, wires the inner Vr360PlayerListener that forwards events to the
 * Player.Listener, and sets live and hardware decoding; play, pause, seek and frame capture then
 * go to that view. When the video size changes, detectVrMode derives a VR mode from the frame's
 * width and height and reports it. The many mode setters turn an option (a VR_MODE_* value) and a
 * source (a DISPLAY_* or LAYOUT_* value) into a numeric code handed to the view's VR library
 * through applyVrMode or startVrLibraryMode, and several then post a portrait full-screen change
 * to the main thread.
 */
package com.zenlavik.fnmulticam.player.vr;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import lib.core.player.view.vr.Vr360PlayerListener;
import lib.core.player.view.vr.Vr360PlayerView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.player.Player;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import lib.core.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class Vr360Player extends Player {
    private Vr360PlayerView vrPlayer;
    /**
     * protocol and url are fixed by the constructor and read only when initView builds the view.
     */
    private String protocol = null;
    private String url = null;
    private boolean isLive;
    private Player.Listener listener;

    /**
     * As in the flat player, onError and onPrepared are re-posted to the main thread; the other
     * forwarded events reach the listener on the calling thread.
     */
    private Vr360PlayerListener vrListener = new Vr360PlayerListener() {

        @Override
        public void onStart() {
            listener.onStart();
        }

        @Override
        public void onCompletion() {
            listener.onCompletion();
        }

        @Override
        public void onError() {
            MultiCamApplication.runOnMainThread(new Runnable() {
                public void run() {
                    listener.onError();
                }
            });
        }

        @Override
        public void onVideoSizeChanged() {
            // Falls back to VR_MODE_DEFAULT when the view is gone; otherwise the mode comes from
            // the current frame size.
            int vrMode = Player.VR_MODE_DEFAULT;
            if (vrPlayer != null) {
                int width = vrPlayer.getVideoWidth();
                int height = vrPlayer.getVideoHeight();
                vrMode = detectVrMode(width, height);
            }
            listener.onVideoSize(vrMode);
        }

        @Override
        public void onPrepared() {
            MultiCamApplication.runOnMainThread(new Runnable() {
                public void run() {
                    listener.onPrepared();
                }
            });
        }

        @Override
        public void onBuffering(boolean b, float v) {

        }

        @Override
        public void onProgress(long currentPosition, long duration) {
            listener.onProgress(currentPosition, duration);
        }
    };

    // 依影片寬高判斷VR模式
    private int detectVrMode(int width, int height) {
        // Square frames give VR_MODE_SQUARE and 2:1 frames a panorama mode split by size: 1920x960
        // gives VR_MODE_PANORAMA, 3840x1920 gives VR_MODE_PANORAMA_LARGE, while 1920x1080 or any
        // zero dimension stays VR_MODE_DEFAULT.
        int vrMode = Player.VR_MODE_DEFAULT;
        if (width > 0 && height > 0) {
            if (width == height) {
                vrMode = Player.VR_MODE_SQUARE;
            } else if (width == height * 2) {
                // Because width is exactly twice height here, this passes exactly when width is at
                // most 1920, height then being at most 960.
                if (width <= 1920 && height <= 1080) {
                    vrMode = Player.VR_MODE_PANORAMA;
                } else {
                    vrMode = Player.VR_MODE_PANORAMA_LARGE;
                }
            }
        }
        Logger.d("FN360Player", "detectVRMode(): VR Mode = " + vrMode + ", width = " + width + ", height = " + height);
        return vrMode;
    }

    public Vr360Player(Context context, boolean islive, String protocol, String url) {
        this.isLive = islive;
        this.protocol = protocol;
        this.url = url;
    }

    @Override
    public View initView(Context context, Listener listener) {
        Logger.d("FN360Player", "initView(): isLive = " + isLive);
        this.listener = listener;
        // A non-empty url selects the view constructor that also takes the URL; null or empty uses
        // the other one. Either way "tcp" gives RTSP mode 1 and any other or null protocol gives
        // 0.
        if (this.url != null && url.length() > 0) {
            vrPlayer = new Vr360PlayerView(context, ((protocol != null && protocol.equals("tcp")) ? 1 : 0), this.url);
        } else {
            vrPlayer = new Vr360PlayerView(context, ((protocol != null && protocol.equals("tcp")) ? 1 : 0));
        }
        vrPlayer.setOnFN360PlayerListener(vrListener);
        // Live decoding follows isLive; hardware decoding, as in the flat player, needs the
        // AppConfig flag, API 16 or higher and a non-live source.
        vrPlayer.setLiveDecoding(isLive);
        if (AppConfig.HARDWARE_DECODING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !isLive) {
            vrPlayer.setHardwareDecoding(true);
        }
        // With VR_DIRECTION_BOTTOM set, each view creation stores the SETTINGS_BOTTOM ordinal
        // under the "vr_direction" preference key.
        if (AppConfig.VR_DIRECTION_BOTTOM) {
            GpsPrefs.putInt2("vr_direction", GpsPrefs.SettingsPosition.SETTINGS_BOTTOM.ordinal());
        }
        return vrPlayer;
    }

    @Override
    public void play(final String url, String protocol) {
        Logger.d("FN360Player", "play():  path = " + url + ", isLive = " + isLive);
        if (url == null) {
            return;
        }
        String strUrl;
        File file = new File(url);
        if (file.exists()) {
            strUrl = Uri.fromFile(file).toString();
        } else {
            strUrl = url;
        }
        if (vrPlayer != null) {
            vrPlayer.play(Uri.parse(strUrl));
        }
    }

    @Override
    public void stop() {
        Logger.d("FN360Player", "stop()");
        if (vrPlayer != null) {
            vrPlayer.stop();
        }
    }

    @Override
    public void pause() {
        Logger.d("FN360Player", "pause()");
        if (vrPlayer != null) {
            vrPlayer.pause();
        }
    }

    @Override
    public void resume() {
        Logger.d("FN360Player", "play() :  isLive =  " + isLive);
        if (vrPlayer != null) {
            vrPlayer.start();
        }
    }

    @Override
    public void destroy() {
        Logger.d("FN360Player", "destroy()");
        if (vrPlayer != null) {
            vrPlayer.release();
        }
    }

    @Override
    public void seek(long offset) {
        Logger.d("FN360Player", "seek() : " + offset);
        if (vrPlayer != null) {
            vrPlayer.seekTo(offset);
        }
    }

    @Override
    public byte[] captureFrame() {
        if (vrPlayer != null) {
            byte[] pic_data = null;
            int width = vrPlayer.getVideoWidth();
            int height = vrPlayer.getVideoHeight();
            if (width > 0 && height > 0) {
                Bitmap bt = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                if (vrPlayer.getFrame(bt)) {
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    bt.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                    pic_data = stream.toByteArray();
                }
            }
            if (pic_data == null) {
                pic_data = new byte[0];
            }
            return pic_data;
        } else {
            return new byte[0];
        }
    }

    @Override
    public boolean isPlaying() {
        return vrPlayer.isPlaying();
    }

    @Override
    public int getVideoHeight() {
        if (vrPlayer != null) {
            return vrPlayer.getVideoHeight();
        }
        return 0;
    }

    @Override
    public int getVideoWidth() {
        if (vrPlayer != null) {
            return vrPlayer.getVideoWidth();
        }
        return 0;
    }

    @Override
    public boolean isMotionSupported() {
        if (vrPlayer != null) {
            return vrPlayer.getMotionSupport();
        }
        return false;
    }

    @Override
    public boolean startVrMode(Activity ac) {
        // The portrait full-screen change is only posted, so it may run after the library calls
        // below. With a library present, code 230 goes through applyVrMode before library mode
        // 103, and the result is that of the second call.
        MultiCamApplication.runOnMainThread(new Runnable() {
            public void run() {
                if (AppConfig.VR_PORTRAIT_FULL_SCREEN && vrPlayer.getVRLibrary() != null) {
                    vrPlayer.setPortraitFullScreen(true);
                }
            }
        });
        if (vrPlayer != null && vrPlayer.getVRLibrary() != null) {
            applyVrMode(ac, 230);
            return startVrLibraryMode(ac, 103);
        }
        return false;
    }

    @Override
    public boolean stopVrMode(Activity ac) {
        // Counterpart of startVrMode with codes 229 and 104, posting no portrait change; false
        // comes back when the view or its library is missing.
        applyVrMode(ac, 229);
        return startVrLibraryMode(ac, 104);
    }

    @Override
    public boolean setInteractiveMode(Activity ac, int deviceType) {
        if (vrPlayer != null && vrPlayer.getVRLibrary() != null) {
            // Without motion support the caller's deviceType is replaced by 1, so the requested
            // device type only reaches the library on motion-capable views.
            if (vrPlayer.getMotionSupport()) {
                vrPlayer.getVRLibrary().b(ac, deviceType);
            } else {
                vrPlayer.getVRLibrary().b(ac, 1);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean setVrConfig(c.a.a.a_2.e_2 config) {
        // True once config has been handed to the library; false when the view or library is
        // missing.
        if (vrPlayer != null && vrPlayer.getVRLibrary() != null) {
            vrPlayer.getVRLibrary().a(config);
            return true;
        }
        return false;
    }

    /**
     * Shared by startVrMode, stopVrMode and setOpenMode; with no view or library it returns false
     * and calls nothing.
     */
    private boolean startVrLibraryMode(Activity ac, int mode) {
        if (vrPlayer != null && vrPlayer.getVRLibrary() != null) {
            vrPlayer.getVRLibrary().a(ac, mode);
            return true;
        }
        return false;
    }

    @Override
    public boolean setOpenMode(Activity ac, int openMode) {
        // OPEN_MODE_MOTION selects library mode 102; any other value selects 101.
        if (openMode == Player.OPEN_MODE_MOTION) {
            return startVrLibraryMode(ac, 102);
        } else {
            return startVrLibraryMode(ac, 101);
        }
    }

    @Override
    public boolean setMirror(boolean mirror) {
        if (vrPlayer != null) {
            vrPlayer.setMirror(mirror);
            return true;
        }
        return false;
    }

    // 將模式代碼交給VR函式庫
    private boolean applyVrMode(Activity ac, int mode) {
        if (vrPlayer != null && vrPlayer.getVRLibrary() != null) {
            vrPlayer.getVRLibrary().c(ac, mode);
            return true;
        }
        return false;
    }

    @Override
    public boolean setLayoutMode(Activity ac, int source, int option) {
        // Panorama options pick from the applyLayoutMode table, any other option from
        // applyDirectionMode. For example PANORAMA with LAYOUT_DUAL sends 206, while a square
        // video with LAYOUT_DUAL sends 216, or 218 under VR_INVERTED_DIRECTION. Portrait full
        // screen is then switched off on the main thread.
        boolean result = false;
        if (option == Player.VR_MODE_PANORAMA || option == Player.VR_MODE_PANORAMA_LARGE) {
            result = applyLayoutMode(ac, source);
        } else {
            result = applyDirectionMode(ac, source);
        }
        MultiCamApplication.runOnMainThread(new Runnable() {
            public void run() {
                if (vrPlayer.getVRLibrary() != null) {
                    vrPlayer.setPortraitFullScreen(false);
                }
            }
        });
        return result;
    }

    @Override
    public boolean setDisplayMode(Activity ac, int source, int option) {
        // Keyed by option (one of the two panorama sizes, or anything else) and a DISPLAY_*
        // source; any source other than DISPLAY_ALTERNATE or DISPLAY_NORMAL sends nothing and
        // returns false. Both panorama sizes share the alternate code 206 and differ only in the
        // normal code, 204 versus 205.
        boolean result = false;
        if (option == Player.VR_MODE_PANORAMA) {
            if (source == Player.DISPLAY_ALTERNATE) {
                result = applyVrMode(ac, 206);
            } else if (source == Player.DISPLAY_NORMAL) {
                result = applyVrMode(ac, 204);
            }
        } else if (option == Player.VR_MODE_PANORAMA_LARGE) {
            if (source == Player.DISPLAY_ALTERNATE) {
                result = applyVrMode(ac, 206);
            } else if (source == Player.DISPLAY_NORMAL) {
                result = applyVrMode(ac, 205);
            }
        } else {
            if (source == Player.DISPLAY_ALTERNATE) {
                if (AppConfig.VR_INVERTED_DIRECTION) {
                    result = applyVrMode(ac, 218);
                } else {
                    result = applyVrMode(ac, 216);
                }
            } else if (source == Player.DISPLAY_NORMAL) {
                result = applyVrMode(ac, 220);
            }
        }
        return result;
    }

    @Override
    public boolean setProjectionMode(Activity ac, int source, int option) {
        // Same option and source structure as setDisplayMode: both panorama sizes share alternate
        // code 209, their normal codes being 207 and 208, and other videos get 227 or 225.
        boolean result = false;
        if (option == Player.VR_MODE_PANORAMA) {
            if (source == Player.DISPLAY_ALTERNATE) {
                result = applyVrMode(ac, 209);
            } else if (source == Player.DISPLAY_NORMAL) {
                result = applyVrMode(ac, 207);
            }
        } else if (option == Player.VR_MODE_PANORAMA_LARGE) {
            if (source == Player.DISPLAY_ALTERNATE) {
                result = applyVrMode(ac, 209);
            } else if (source == Player.DISPLAY_NORMAL) {
                result = applyVrMode(ac, 208);
            }
        } else {
            if (source == Player.DISPLAY_ALTERNATE) {
                result = applyVrMode(ac, 227);
            } else if (source == Player.DISPLAY_NORMAL) {
                result = applyVrMode(ac, 225);
            }
        }
        return result;
    }

    @Override
    public boolean setDirectionMode(Activity ac, int source, int option) {
        // Same structure again: panorama alternate is 203 for both sizes, normal is 201 or 202,
        // and other videos get 223 or 214.
        boolean result = false;
        if (option == Player.VR_MODE_PANORAMA) {
            if (source == Player.DISPLAY_ALTERNATE) {
                result = applyVrMode(ac, 203);
            } else if (source == Player.DISPLAY_NORMAL) {
                result = applyVrMode(ac, 201);
            }
        } else if (option == Player.VR_MODE_PANORAMA_LARGE) {
            if (source == Player.DISPLAY_ALTERNATE) {
                result = applyVrMode(ac, 203);
            } else if (source == Player.DISPLAY_NORMAL) {
                result = applyVrMode(ac, 202);
            }
        } else {
            if (source == Player.DISPLAY_ALTERNATE) {
                result = applyVrMode(ac, 223);
            } else if (source == Player.DISPLAY_NORMAL) {
                result = applyVrMode(ac, 214);
            }
        }
        return result;
    }

    @Override
    public boolean setScreenMode(Activity ac, int source, int option) {
        // Options 0, 1 and 2 send codes 235, 233 and 234, other options none, and source is not
        // consulted. The return value is that of setOpenMode(ac, 101), not of the screen code, and
        // portrait full screen is switched off afterwards on the main thread.
        boolean result = false;
        if (option == 0) {
            applyVrMode(ac, 235);
        } else if (option == 1) {
            applyVrMode(ac, 233);
        } else if (option == 2) {
            applyVrMode(ac, 234);
        }
        result = setOpenMode(ac, 101);
        MultiCamApplication.runOnMainThread(new Runnable() {
            public void run() {
                vrPlayer.setPortraitFullScreen(false);
            }
        });
        return result;
    }

    @Override
    public boolean setFixedMode(Activity ac, int source, int option) {
        // Every source gets code 222 through applyFixedMode; afterwards portrait full screen is
        // switched on when AppConfig.VR_PORTRAIT_FULL_SCREEN is set and a library exists.
        boolean result = applyFixedMode(ac, source);
        MultiCamApplication.runOnMainThread(new Runnable() {
            public void run() {
                if (AppConfig.VR_PORTRAIT_FULL_SCREEN && vrPlayer.getVRLibrary() != null) {
                    vrPlayer.setPortraitFullScreen(true);
                }
            }
        });
        return result;
    }

    @Override
    public boolean setRotationMode(Activity ac, int source, int option) {
        // Here source is a LAYOUT_* value: PANORAMA goes to applyDisplayMode, PANORAMA_LARGE to
        // applyProjectionMode, other options to applyRotationMode. For example PANORAMA_LARGE with
        // LAYOUT_SINGLE sends 202, and a square video with LAYOUT_WIDE sends 225.
        boolean result;
        if (option == Player.VR_MODE_PANORAMA) {
            result = applyDisplayMode(ac, source);
        } else if (option == Player.VR_MODE_PANORAMA_LARGE) {
            result = applyProjectionMode(ac, source);
        } else {
            result = applyRotationMode(ac, source);
        }
        MultiCamApplication.runOnMainThread(new Runnable() {
            public void run() {
                if (AppConfig.VR_PORTRAIT_FULL_SCREEN && vrPlayer.getVRLibrary() != null) {
                    vrPlayer.setPortraitFullScreen(true);
                }
            }
        });
        return result;
    }

    @Override
    public boolean setFullScreenVrMode(Activity ac) {
        // Sends code 236 and returns its result, then posts the same conditional portrait
        // full-screen switch as setFixedMode.
        boolean result = applyVrMode(ac, 236);
        MultiCamApplication.runOnMainThread(new Runnable() {
            public void run() {
                if (AppConfig.VR_PORTRAIT_FULL_SCREEN && vrPlayer.getVRLibrary() != null) {
                    vrPlayer.setPortraitFullScreen(true);
                }
            }
        });
        return result;
    }

    /**
     * Each LAYOUT helper maps LAYOUT_DUAL, LAYOUT_SINGLE and LAYOUT_WIDE to one code and returns
     * false without calling the library for any other source. These codes 206, 203 and 209 are the
     * panorama alternate-source codes of setDisplayMode, setDirectionMode and setProjectionMode.
     */
    private boolean applyLayoutMode(Activity ac, int source) {
        int vrMode = 0;
        if (source == Player.LAYOUT_DUAL) {
            vrMode = 206;
        } else if (source == Player.LAYOUT_SINGLE) {
            vrMode = 203;
        } else if (source == Player.LAYOUT_WIDE) {
            vrMode = 209;
        } else {
            return false;
        }
        return applyVrMode(ac, vrMode);
    }

    /**
     * Its codes (216 or 218, then 223 and 227) are the non-panorama alternate-source codes of the
     * same three setters; among the helpers only this one reads VR_INVERTED_DIRECTION.
     */
    private boolean applyDirectionMode(Activity ac, int source) {
        int vrMode = 0;
        if (source == Player.LAYOUT_DUAL) {
            if (AppConfig.VR_INVERTED_DIRECTION)
                vrMode = 218;
            else
                vrMode = 216;
        } else if (source == Player.LAYOUT_SINGLE) {
            vrMode = 223;
        } else if (source == Player.LAYOUT_WIDE) {
            vrMode = 227;
        } else {
            return false;
        }
        return applyVrMode(ac, vrMode);
    }

    /**
     * Codes 205, 202 and 208 are the PANORAMA_LARGE normal-source codes of setDisplayMode,
     * setDirectionMode and setProjectionMode.
     */
    private boolean applyProjectionMode(Activity ac, int source) {
        int vrMode = 0;
        if (source == Player.LAYOUT_DUAL) {
            vrMode = 205;
        } else if (source == Player.LAYOUT_SINGLE) {
            vrMode = 202;
        } else if (source == Player.LAYOUT_WIDE) {
            vrMode = 208;
        } else {
            return false;
        }
        return applyVrMode(ac, vrMode);
    }

    /**
     * Codes 204, 201 and 207 are the PANORAMA normal-source codes of setDisplayMode,
     * setDirectionMode and setProjectionMode.
     */
    private boolean applyDisplayMode(Activity ac, int source) {
        int vrMode = 0;
        if (source == Player.LAYOUT_DUAL) {
            vrMode = 204;
        } else if (source == Player.LAYOUT_SINGLE) {
            vrMode = 201;
        } else if (source == Player.LAYOUT_WIDE) {
            vrMode = 207;
        } else {
            return false;
        }
        return applyVrMode(ac, vrMode);
    }

    /**
     * Codes 220, 214 and 225 are the non-panorama normal-source codes of setDisplayMode,
     * setDirectionMode and setProjectionMode.
     */
    private boolean applyRotationMode(Activity ac, int source) {
        int vrMode = 0;
        if (source == Player.LAYOUT_DUAL) {
            vrMode = 220;
        } else if (source == Player.LAYOUT_SINGLE) {
            vrMode = 214;
        } else if (source == Player.LAYOUT_WIDE) {
            vrMode = 225;
        } else {
            return false;
        }
        return applyVrMode(ac, vrMode);
    }

    private boolean applyFixedMode(Activity ac, int source) {
        // Unlike the other helpers it does not look at source, so an unknown source still sends
        // 222; only a missing view or library makes it return false.
        return applyVrMode(ac, 222);
    }
}
