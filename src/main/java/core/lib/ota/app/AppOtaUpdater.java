/*
 * Runs the whole check on a new thread, so every callback call comes from that thread and not the
 * UI thread. It builds a query from the package name and each connected camera's model, fetches it
 * over HTTP and reads a JSON answer. The answer's "software" object goes to onNewSwInfo, then each
 * element of its "firmware" array goes to onNewFwInfo, and onFinish follows. A missing server
 * setting, a network error or a bad JSON answer ends the check in onError, after onStart and
 * without onFinish.
 */
package core.lib.ota.app;

import android.content.Context;
import android.preference.PreferenceManager;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import fnlib.core.cloud.ota.model.FirmwareInfo;
import fnlib.core.cloud.ota.model.SoftwareInfo;
import lib.common.core.callback.DialogCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Asks the update server for the newest release of this app and the newest firmware of the
 * connected cameras' models (of every model when none is connected), and reports them through the
 * callback from its own thread; a firmware is newer when a connected camera of its model runs an
 * older version. The server's address (for example "http://host:port") is the app setting
 * {@link #PREF_SERVER}; without it the check ends in onError.
 */
public class AppOtaUpdater {
    /**
     * The key read from the default SharedPreferences; its value is the server's base address with
     * no path.
     */
    public static final String PREF_SERVER = "ota_server";

    private final Context context;
    private final DialogCallback callback;

    public AppOtaUpdater(Context context, DialogCallback callback) {
        // Keeps the application context, so a caller's Activity is not held for the life of the
        // worker thread.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    /**
     * Each call starts a new thread, so two calls run two independent checks.
     */
    public void start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                check();
            }
        }, "AppOtaUpdater").start();
    }

    private void check() {
        callback.onStart();
        String server = PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_SERVER, "");
        // An empty or unset address ends the check here, before any network access.
        if (server.isEmpty()) {
            callback.onError();
            return;
        }
        JSONObject answer;
        try {
            StringBuilder query = new StringBuilder("/latest?app=").append(URLEncoder.encode(context.getPackageName(), "UTF-8"));
            // Adds one model parameter per connected camera that reports a model, giving for
            // example "/latest?app=pkg&model=A&model=B"; cameras of the same model add it twice.
            for (CameraDevice camera : CameraDevice.getAll())
                if (camera.deviceInfo.model != null)
                    query.append("&model=").append(URLEncoder.encode(camera.deviceInfo.model, "UTF-8"));
            // Both a failed request and a body that is not a JSON object reach the same onError.
            answer = new JSONObject(get(server + query));
        } catch (IOException | JSONException e) {
            callback.onError();
            return;
        }

        SoftwareInfo software = null;
        JSONObject sw = answer.optJSONObject("software");
        if (sw != null) {
            software = new SoftwareInfo();
            software.name = sw.optString("name", null);
            software.version = sw.optString("version", null);
            software.date = sw.optString("date", null);
            software.url = sw.optString("url", null);
        }
        // onNewSwInfo is called even without a "software" object, in which case it gets false and
        // null.
        callback.onNewSwInfo(software != null && VersionChecker.isUpdateAvailable(context, software.version), software);

        JSONArray firmware = answer.optJSONArray("firmware");
        // The null check in the loop condition makes a missing "firmware" array skip the loop.
        for (int i = 0; firmware != null && i < firmware.length(); i++) {
            JSONObject fw = firmware.optJSONObject(i);
            FirmwareInfo info = new FirmwareInfo();
            info.model = fw.optString("model", null);
            info.name = fw.optString("name", null);
            info.version = fw.optString("version", null);
            info.date = fw.optString("date", null);
            info.url = fw.optString("url", null);
            callback.onNewFwInfo(isNewer(info), info);
        }
        callback.onFinish();
    }

    /**
     * True when at least one connected camera of the same model reports a firmware version that
     * VersionChecker.compare ranks below info.version; missing fields on either side count as not
     * newer.
     */
    private static boolean isNewer(FirmwareInfo info) {
        for (CameraDevice camera : CameraDevice.getAll())
            if (info.model != null && info.model.equals(camera.deviceInfo.model) && info.version != null
                    && camera.deviceInfo.fwVer != null && VersionChecker.compare(info.version, camera.deviceInfo.fwVer) > 0)
                return true;
        return false;
    }

    private static String get(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Five seconds each for connecting and for reading keep a server that does not answer from
        // holding the thread indefinitely.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        try {
            // Anything but 200 becomes an IOException, so check() sends it to onError.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("update server answered " + connection.getResponseCode());
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // Reads until read returns -1 at the end of the stream.
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            // The body is decoded as UTF-8 whatever charset the server declares.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
