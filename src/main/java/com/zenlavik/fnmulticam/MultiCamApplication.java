/*
 * Sets up process-wide static state when the app starts, which the rest of the app reads through
 * static fields and helpers. onCreate stores the context, main thread and a main-thread Handler;
 * the posting and toast helpers depend on these, so they must not be used before onCreate runs. It
 * then initializes the SDK, storage, map and GPS preference modules and resolves cache, files,
 * DCIM and event-recording directories into path strings ending in a separator. It creates the
 * enabled folders and seeds image and font assets. Finally it replaces the default HTTPS socket
 * factory and hostname verifier.
 */
package com.zenlavik.fnmulticam;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.zenlavik.fnmulticam.map.MapPreferences;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.widget.Toast2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import lib.fncam.client.SdkInitializer;
import lib.core.util.Logger;

public class MultiCamApplication extends Application {

    /**
     * Defaults used for screen size; nothing in this class updates them.
     */
    public static int screenWidth = 720;
    public static int screenHeight = 1080;
    /**
     * Each path below ends with a separator. Those built from DCIM or external storage stay null
     * when that directory is not writable, so readers must check for null.
     */
    public static String cachePath;
    public static String filesPath; // external files dir, or the internal files dir when it is not writable
    public static String editingPath;
    public static String imagePath;
    public static String fontPath;
    public static String recordPath;
    public static String storagePath;
    public static String eventRecPath;
    public static String dcimEventRecPath;
    /**
     * These four are assigned only in onCreate and stay null until then.
     */
    private static Context context;
    private static Thread mainThread;
    private static Handler handler;
    private static Application application;

    public static Context getContext() {
        return context;
    }

    public static void runOnMainThread(Runnable r) {
        postToMainThreadDelayed(r, 0);
    }

    /**
     * Always queues, even on the main thread, so the task runs after the current message finishes.
     */
    public static void postToMainThread(Runnable r) {
        handler.post(r);
    }

    /**
     * A zero delay on the main thread runs the task inline, before returning. Any other call is
     * queued on the handler, so a posted task never runs synchronously.
     */
    public static void postToMainThreadDelayed(Runnable r, long delay) {
        if (delay == 0 && Thread.currentThread() == mainThread) {
            r.run();
        } else {
            handler.postDelayed(r, delay);
        }
    }

    /**
     * Goes through runOnMainThread, so background threads can call it and the toast is still built
     * on the main thread.
     */
    public static void showToast(String message, int length) {
        runOnMainThread(() -> {
            Toast2.makeText(MultiCamApplication.getContext(), message, length).show();
        });
    }

    public static void showToastResource(int message, int length) {
        runOnMainThread(() -> {
            Toast2.makeText(MultiCamApplication.getContext(), getContext().getString(message), length).show();
        });
    }

    public static void showToastResourceWithNumber(int message, Integer number, int length) {
        runOnMainThread(() -> {
            // A non-null number is appended in parentheses, so message "Saved" with 3 shows "Saved
            // (3)". Null shows the message alone.
            Toast2.makeText(MultiCamApplication.getContext(), getContext().getString(message) + (number != null ? " (" + number + ")" : ""), length).show();
        });
    }

    public static Application getApplication() {
        return application;
    }

    /**
     * Copies in 1 KB chunks until read returns -1. It does not close either stream; the caller
     * owns them.
     */
    private void copyStream(InputStream is, OutputStream os) throws IOException {
        byte[] buf = new byte[1024];
        int length;
        while ((length = is.read(buf)) != -1) {
            os.write(buf, 0, length);
        }
    }

    /**
     * Flat copy of one asset folder into des. Each listed name is opened as a file, and a name
     * that fails to open or copy is logged and skipped without stopping the rest.
     */
    private void copyAssetFolder(String src, String des) {
        AssetManager am = this.getAssets();
        String[] files;
        try {
            files = am.list(src);
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
            files = null;
        }
        // A failed listing means nothing is copied.
        if (files == null) return;

        for (String filename : files) {

            InputStream is = null;
            OutputStream os = null;
            try {
                is = am.open(src + File.separator + filename);
                File outFile = new File(des, filename);
                // FileOutputStream truncates, so an existing file of the same name is overwritten.
                os = new FileOutputStream(outFile);
                copyStream(is, os);
            } catch (IOException e) {
                Log.e("tag", "Failed to copy asset file: " + filename, e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        // NOOP
                    }
                }
            }
        }
    }

    /**
     * Replaces the process-wide HttpsURLConnection defaults. For servers, an empty chain gets a
     * toast and IllegalArgumentException, and a null or empty authType gets a toast and
     * CertificateException. Any other chain goes to the platform's default trust manager. Client
     * checks accept everything, and the accepted-issuer list is empty. Any exception during setup
     * is swallowed, leaving the previous defaults in place.
     */
    public static void trustAllCertificates() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the system's default trust material.
            tmf.init((KeyStore) null);
            final X509TrustManager defaultTm = (X509TrustManager) tmf.getTrustManagers()[0];
            // The platform verifier is captured before it is replaced. Looking it up inside verify
            // afterwards would return the new verifier and recurse.
            final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType)
                        throws CertificateException {
                    if (certs == null || certs.length <= 0) {
                        Toast.makeText(MultiCamApplication.getContext(), "checkServerTrusted() IllegalArgumentException.", Toast.LENGTH_LONG).show();
                        throw new IllegalArgumentException("checkServerTrusted() IllegalArgumentException.");
                    }

                    if (authType == null || authType.equals("")) {
                        Toast.makeText(MultiCamApplication.getContext(), "checkServerTrusted() exception.", Toast.LENGTH_LONG).show();
                        throw new CertificateException("checkServerTrusted() exception.");
                    }
                    defaultTm.checkServerTrusted(certs, authType);
                }
            }};
            // Null key managers mean this context presents no client certificate.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String hostname, SSLSession session) {
                    // Null or empty hostnames are rejected; any other hostname is decided by the
                    // captured platform verifier.
                    if (hostname != null && !hostname.equals("")) {
                        return defaultVerifier.verify(hostname, session);
                    } else {
                        return false;
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.enabled = AppConfig.logEnabled;

        // These statics go first so the helpers and later init calls can use the context, thread
        // and handler.
        application = this;
        context = getApplicationContext();
        mainThread = Thread.currentThread();
        handler = new Handler();

        SdkInitializer.init(this);

        StorageManager.init(this);

        MapPreferences.init(this);

        // Uses internal cache when external cache is missing or unwritable; filesPath below
        // follows the same rule.
        File cache = this.getExternalCacheDir();
        if (cache == null || !cache.canWrite()) {
            cache = this.getCacheDir();
        }
        cachePath = cache.getAbsolutePath() + "/";

        File files = null;
        files = getExternalFilesDir("");
        if (files == null || !files.canWrite()) {
            files = getFilesDir();
        }
        filesPath = files.getAbsolutePath() + "/";

        // All four editing paths share the DCIM root: DCIM/<folder>/<editing>/ plus its Image,
        // Fonts and Record subfolders. All four are null when DCIM is not writable.
        File file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        editingPath = null;
        if (file != null && file.canWrite())
            editingPath = file.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator;
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        imagePath = null;
        if (file != null && file.canWrite())
            imagePath = file.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator + "Image" + File.separator;
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        fontPath = null;
        if (file != null && file.canWrite())
            fontPath = file.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator + "Fonts" + File.separator;
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        recordPath = null;
        if (file != null && file.canWrite())
            recordPath = file.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + getString(R.string.fn_editing_folder_name) + File.separator + "Record" + File.separator;

        if (filesPath != null) {
            File directory = new File(filesPath);
            if (!directory.exists())
                directory.mkdirs();
        }
        // Editing folders are only created when editing is enabled, though the paths are set
        // either way.
        if (AppConfig.editingEnabled) {
            if (editingPath != null) {
                File directory = new File(editingPath);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
            }
        }
        if (AppConfig.editingEnabled) {
            if (imagePath != null) {
                File directory = new File(imagePath);
                // Assets are seeded only when the Image folder did not exist. The copy runs once
                // on first creation and again only if the folder is deleted.
                if (!directory.exists()) {
                    directory.mkdirs();
                    copyAssetFolder("image", imagePath);
                }
            }
        }
        if (AppConfig.editingEnabled) {
            if (fontPath != null) {
                File directory = new File(fontPath);
                if (!directory.exists()) {
                    directory.mkdirs();
                    copyAssetFolder("fonts", fontPath);
                }
            }
        }
        if (AppConfig.editingEnabled) {
            if (recordPath != null) {
                File directory = new File(recordPath);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
            }
        }
        file = Environment.getExternalStorageDirectory();
        storagePath = null;
        if (file != null && file.canWrite())
            storagePath = file.getAbsolutePath() + "/";
        // Starts with the StorageManager directory, which may be replaced below.
        file = StorageManager.getInstance().getStorageDir();
        eventRecPath = null;
        if (file != null && file.canWrite())
            eventRecPath = file.getAbsolutePath() + "/";
        // On API 28 and up, or when the StorageManager directory is unusable, it prefers the last
        // external files dir when there is more than one. The last entry is the secondary volume
        // after the primary. With a single volume the earlier value, possibly null, is kept.
        if (Build.VERSION.SDK_INT >= 28 || eventRecPath == null) {
            int sdCardNum;
            // Subtracting 9 removes the trailing "EventRec/", so "<files>/EventRec/" becomes
            // "<files>/".
            if ((sdCardNum = context.getExternalFilesDirs("EventRec").length) > 1) {
                file = context.getExternalFilesDirs("EventRec")[sdCardNum - 1];
                String sdCardPath = null;
                if (file != null && file.canWrite())
                    sdCardPath = file.getAbsolutePath() + "/";
                // strip the trailing "EventRec/"
                if (sdCardPath != null)
                    eventRecPath = sdCardPath.substring(0, (sdCardPath.length() - 9));
            }
        }
        // Resolves DCIM/<folder>/EventRec/, created only when event recording is enabled.
        file = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcimEventRecPath = null;
        if (file != null && file.canWrite())
            dcimEventRecPath = file.getAbsolutePath() + File.separator + getString(R.string.fn_folder_name) + File.separator + "EventRec" + File.separator;
        if (AppConfig.eventRecEnabled) {
            if (dcimEventRecPath != null) {
                File directory = new File(dcimEventRecPath);
                if (!directory.exists()) {
                    directory.mkdirs();
                }
            }
        }
        // GpsPrefs must be initialized before the reads below.
        GpsPrefs.init(this);
        if (AppConfig.vrEnabled) {
            // A -1 default marks an absent key, so defaults are written only on first run and user
            // choices are kept. Values are stored as enum ordinals, so reordering those enums
            // would change what saved settings mean.
            if (GpsPrefs.getInt("vr_settings", -1) == -1) {
                GpsPrefs.putInt2("vr_settings", GpsPrefs.SettingsType.SETTINGS_NORMAL.ordinal());
            }
            if (GpsPrefs.getInt("vr_fisheyes_mode", -1) == -1)
                GpsPrefs.putInt2("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_NORMAL.ordinal());
        } else if (AppConfig.fisheyeEnabled) {
            if (GpsPrefs.getInt("vr_settings", -1) == -1) {
                GpsPrefs.putInt2("vr_settings", GpsPrefs.SettingsType.SETTINGS_NORMAL.ordinal());
            }
            if (GpsPrefs.getInt("vr_fisheyes_mode", -1) == -1)
                GpsPrefs.putInt2("vr_fisheyes_mode", GpsPrefs.CameraMode.MODE_NORMAL.ordinal());
        }

        // Runs last, after every other initialization step.
        trustAllCertificates();
    }
}
