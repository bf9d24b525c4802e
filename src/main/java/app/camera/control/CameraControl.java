/*
 * Controls a camera over either a TCP socket or Bluetooth LE using a JSON protocol: every request
 * carries a session token and a msg_id, and RequestQueue matches each reply back to its waiting
 * caller by msg_id. openSession picks the transport, socket when no BleClient was supplied, and
 * installs a receive listener that feeds parseStreamChunk and parseMessage. initSession then
 * obtains a token and reads device info and settings, caching setting-name, option-value and
 * attribute mappings that later getters and setters use to translate between camera spellings and
 * normalized names. Unsolicited msg_id 7 messages become numbered events for the CameraListener.
 * Downloads run through two FileDownloader instances over the socket, HTTP or BLE characteristic
 * reads, and closeSession stops the downloaders and transport and clears the session caches.
 */
package app.camera.control;

import android.content.Context;

import app.camera.api.CameraListener;
import lib.fncam.client.DownloadError;
import app.camera.transfer.BaseRequest;
import app.camera.transfer.DownloadItem;
import app.camera.transfer.DownloadTask;
import app.camera.transfer.FileDownloader;
import app.camera.transfer.RequestQueue;
import app.camera.transfer.download.DownloadCallback;
import app.camera.transfer.download.DownloadMode;
import app.camera.util.BleClient;
import app.camera.util.CommandMonitor;
import app.camera.util.ConnectionManager;
import app.camera.util.Crypto;
import lib.core.util.Logger;
import app.camera.util.Md5Util;
import app.camera.util.SocketClient;
import app.camera.util.UrlUtils;
import app.camera.util.Waiter;
import app.camera.util.state.DownloadState;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the listener of both downloaders, the BLE client and the socket client, so
 * progress, link loss and socket callbacks all land in this object. Callers test the "errorCode"
 * entry of each returned map, where 0 is success.
 */
public class CameraControl extends CameraBase implements FileDownloader.Listener, BleClient.Listener, SocketClient.Listener {
    /**
     * The first service and its two characteristics carry commands and replies: sendCommandRaw
     * writes chunks to WRITE_CHAR_UUID, and startReceiving parses notifications from both.
     * SERVICE2_UUID with CHAR2_UUID carries the BLE thumbnail transfer in downloadThumbnail.
     * openSession requires the first three to be present and enables notifications on WRITE, READ
     * and CHAR2.
     */
    private static final UUID SERVICE_UUID = UUID.fromString("a000d123-ff00-a830-fe12-434380519234");
    private static final UUID WRITE_CHAR_UUID = UUID.fromString("a000d123-ff01-a830-fe12-434380519234");
    private static final UUID READ_CHAR_UUID = UUID.fromString("a000d123-ff02-a830-fe12-434380519234");
    private static final UUID SERVICE2_UUID = UUID.fromString("a000d123-fe00-a830-fe12-434380519234");
    private static final UUID CHAR2_UUID = UUID.fromString("a000d123-fe01-a830-fe12-434380519234");

    /**
     * Shared with whoever built this control; its token, reuse flag and deviceInfo let initSession
     * skip the handshake once when a previous session left reuse set.
     */
    private SessionState connectionState;
    /**
     * -1 means there is no session. initSession and connect set it from the msg_id 257 reply,
     * sendCommandRaw inserts it into any payload without "token", and closeSession sends the close
     * command only when it is above -1.
     */
    private int sessionToken = -1;
    /**
     * Set by closeSession and cleared by openSession; while set, sendCommandRaw answers -26
     * without sending and the BLE thumbnail reader loop stops.
     */
    private boolean stopped = false;
    private ConnectionManager connectionManager;
    private CommandMonitor.EventListener eventListener;
    private BleClient bleClient;
    private SocketClient socketClient;
    private RequestQueue requestQueue;
    private CameraListener listener;
    /**
     * Non-null only while dispatchEvent is blocked after delivering event 34 or 59; onStreamEnd
     * completes it and closeSession cancels it, either of which releases the blocked thread.
     */
    private Waiter stopWaiter;
    /**
     * Non-null while a socket reconnect started by connect is in progress. sendCommandRaw blocks
     * on it before and after sending, and handleNotification drops 1793/9999 notices while it is
     * set.
     */
    private Waiter connectWaiter;
    /**
     * Set only during the BLE thumbnail request; the CHAR2 branch in startReceiving stores the
     * parsed reply in it and completes it, which wakes the request's execute method.
     */
    private Waiter downloadWaiter;
    /**
     * Created in the socket file download's onPrepare, completed by get_file_complete or
     * put_file_complete notifications and failed by put_file_fail, then awaited in onVerify.
     */
    private DownloadTask transferWaiter;
    /**
     * Handles socket thumbnail and file downloads and the BLE thumbnail download; customDownloader
     * below is used only for HTTP URL downloads once httpDownloadPort is known.
     */
    private FileDownloader socketDownloader;
    private FileDownloader customDownloader;
    /**
     * Maps normalized setting name to the camera's own type token. Besides translation in
     * toCommandType, key presence is the test for whether the camera has a setting, which partial
     * queryAllSettings and getSettingInfo rely on.
     */
    private HashMap<String, String> tokenNameMap;
    /**
     * Key is "type,normalizedValue", value is the camera's raw option spelling; mapOptionValue
     * uses it to turn a normalized value back into what the camera accepts.
     */
    private HashMap<String, String> optionValueMap;
    /**
     * Attribute maps per normalized setting, filled by fetchSettingList and served by
     * getSettingInfo without another request.
     */
    private HashMap<String, HashMap<String, Object>> attributeMap;
    /**
     * md5sum from the most recent thumbnail info reply in the socket thumbnail onPrepare; onVerify
     * compares the downloaded file against it, so it is shared by whichever socket thumbnail was
     * prepared last.
     */
    private Object md5Sum;
    /**
     * Root directory worked out in initSession from the device info folders; listFiles prefixes it
     * to names returned by msg_id 2051.
     */
    private String mediaRoot;
    /**
     * Text received but not yet consumed as a complete JSON object; startReceiving resets it to ""
     * so nothing from an earlier session is carried over.
     */
    private String receiveBuffer;
    /**
     * Host used for stream and download URLs and for connect. In socket mode it is the address
     * given to openSession; over BLE it follows the camera's reported Wi-Fi IP and is null when
     * Wi-Fi is off or the IP has no dot.
     */
    private String cameraIp;
    private String httpDownloadPort;
    private String httpPlaybackPort;
    /**
     * Taken from the "skey" entry of the init payload in handshake. While non-null, BLE writes use
     * 100-character chunks and every chunk sent or notification received passes through Crypto.
     */
    private String encryptionKey;
    /**
     * Set in initSession from the brand and sdk fields of the device info; it changes Wi-Fi reads
     * and writes, the event 34 dispatch before path queries, and the driverid limits in
     * getSettingInfo.
     */
    private boolean aoniBrand;
    /**
     * True once fetchSettingList runs or app_status answers; afterwards applySettingInternal
     * rejects writes to "status" and getSettingInfo can supply a default status attribute.
     */
    private boolean attributeListed;
    /**
     * True when the recording_setting setting reads "on"; then neither initSession nor the retry
     * in applySettingInternal stops the stream.
     */
    private boolean recordingOn;
    /**
     * Decided in openSession as "no BleClient was supplied" and used throughout to pick between
     * the socket and BLE code paths.
     */
    private boolean socketMode = false;
    /**
     * Passed to openSession; selects the stream setup that switches stream_type to rtsp and forces
     * none mode instead of switching stream_type to none.
     */
    private boolean legacyProtocol;
    /**
     * Set only after initSession succeeds; dispatchEvent delivers nothing while it is false, and
     * handleNotification uses it to decide between dispatching and acknowledging pending notices.
     */
    private boolean connected;
    /**
     * True when stream_channel reads "dual"; getStreamUrls then returns two RTSP addresses instead
     * of one.
     */
    private boolean dualStream = false;
    /**
     * Set by 1793 and 9999 notifications respectively; flushPendingNotifications acknowledges one
     * of them per call, the 9999 notice first, and clears its flag.
     */
    private boolean hasPendingEvent;
    private boolean hasPendingDisconnect;
    /**
     * Parsed from fw_api_ver, -1 when absent or not an integer. Any value above -1 switches
     * settings to the msg_id 2052 list and file listing to msg_id 2051.
     */
    private int firmwareApiVersion = -1;

    /**
     * Request object carried by RequestQueue. The payload constructor is used for outgoing
     * commands; the map constructor wraps an incoming reply so parseMessage can hand it to
     * requestQueue.complete, with the raw text kept as the reason that toString reports.
     */
    private class CommandRequest extends BaseRequest {
        private String reason;

        public CommandRequest(String payload) {
            super(payload);
            // Marks that no result has been delivered yet; finishWith sets it to true once the BLE
            // download request records its outcome.
            resultSent = false;
        }

        public CommandRequest(HashMap<String, Object> param, String reason) {
            super(reason);
            this.reason = reason;
            // Flattens the reply into alternating key/value slots, two per entry plus two for the
            // leading errorCode pair. A reply with keys msg_id, rval and param gives eight slots:
            // errorCode, 0, then the three pairs in map order.
            Object[] result = new Object[param.size() * 2 + 2];
            int i = 2;
            result[0] = "errorCode";
            result[1] = 0;
            for (Map.Entry<String, Object> entry : param.entrySet()) {
                result[i++] = entry.getKey();
                result[i++] = entry.getValue();
            }
            // Code 0 here only says a reply arrived; the camera's own rval is still among the
            // values and is mapped later by normalizeResult or read directly by raw callers.
            super.setResult(0, result);
        }

        /**
         * Lets an overriding execute report its outcome: it stores the code and values and
         * replaces the reason, so toString shows the given text, for example the reply JSON or
         * "writeCharacteristic fail".
         */
        public void finishWith(String string, int code, Object... values) {
            super.setResult(code, values);
            reason = string;
            resultSent = true;
        }

        @Override
        public String toString() {
            return reason != null ? reason : super.toString();
        }
    }

    /**
     * Takes both transports from the shared SessionState; openSession later treats a null
     * bleClient as socket mode. The three maps start empty and are refilled per session by
     * initSession through resetSessionState.
     */
    protected CameraControl(Context context, SessionState state, CommandMonitor.EventListener eventListener) {
        this.connectionManager = ConnectionManager.getInstance(context);
        this.connectionState = state;
        this.eventListener = eventListener;
        socketClient = state.socketClient;
        this.bleClient = state.bleClient;
        this.requestQueue = new RequestQueue();
        this.socketDownloader = new FileDownloader(context, this);
        this.customDownloader = new FileDownloader(context, this);
        this.tokenNameMap = new HashMap<>();
        this.optionValueMap = new HashMap<>();
        this.attributeMap = new HashMap<>();
    }

    /**
     * Reads the full setting list with msg_id 2052. Each entry's type is normalized by
     * toSettingName and recorded in tokenNameMap, its value is normalized, and its options are
     * rewritten into normalized form with optionValueMap entries. The attribute map is stored in
     * attributeMap and returned in a list under "param"; a parse error gives -6 and a failed
     * request passes through unchanged.
     */
    private HashMap<String, Object> fetchSettingList(int timeout) {
        HashMap<String, Object> result = sendCommand(buildJsonString("msg_id", 2052), 2052, false, timeout);
        if (result.get("errorCode").equals(0)) {
            // Set before parsing, so a JSON error below still leaves the session marked as having
            // a listed status attribute.
            attributeListed = true;
            try {
                JSONArray settings = new JSONArray(result.get("param").toString());
                ArrayList<HashMap<String, Object>> param = new ArrayList<>();
                for (int i = 0; i < settings.length(); ++i) {
                    JSONObject setting = settings.getJSONObject(i);
                    String key = setting.getString("type");
                    String value = setting.getString("param");
                    String type = toSettingName(key);
                    String normalizedValue = normalizeSettingValue(type, value);
                    tokenNameMap.put(type, key);
                    HashMap<String, Object> attribute = new HashMap<>();
                    Iterator<String> keys = setting.keys();
                    while (keys.hasNext()) {
                        String name = keys.next();
                        Object opt = setting.get(name);
                        if (name.equals("type")) {
                            // The wifi_ip setting also refreshes cameraIp; a value without a dot
                            // clears it to null.
                            if (type.equals("wifi_ip")) {
                                cameraIp = normalizedValue.contains(".") ? normalizedValue : null;
                            }
                            opt = type;
                        } else if (name.equals("param")) {
                            opt = normalizedValue;
                        } else if (name.equals("options")) {
                            // Only option strings ending in ";" are rewritten. For wifi_enable,
                            // "Enabled;Disabled;" becomes "on;off;" and optionValueMap gains
                            // "wifi_enable,on" to "Enabled" and "wifi_enable,off" to "Disabled".
                            if (opt.toString().endsWith(";")) {
                                String[] options = opt.toString().split(";");
                                ArrayList<String> optionList = new ArrayList<>();
                                String optionString = "";
                                for (String commandOption : options) {
                                    if (commandOption.length() == 0) continue;
                                    String settingName = normalizeSettingValue(type, commandOption);
                                    // Raw options that normalize to the same text are collapsed
                                    // and only the first raw spelling is remembered; for
                                    // video_quality, "S.Fine;SFine;" yields "super fine;" mapped
                                    // back to "S.Fine".
                                    if (optionList.contains(settingName)) continue;
                                    optionList.add(settingName);
                                    optionString = optionString + settingName + ";";
                                    optionValueMap.put(type + "," + settingName, commandOption);
                                }
                                opt = optionString;
                            }
                        } else if (!(opt instanceof Boolean)) {
                            opt = opt.toString();
                        }
                        attribute.put(name, opt);
                    }
                    attributeMap.put(type, attribute);
                    param.add(attribute);
                }
                return this.buildResult(0, "param", param);
            } catch (JSONException e) {
                e.printStackTrace();
                return this.buildResult(-6, new Object[0]);
            }
        }
        return result;
    }

    /**
     * Builds a JSON object string from alternating key/value arguments, e.g. ("msg_id", 1, "type",
     * "x") gives {"msg_id":1,"type":"x"}. An odd argument count or a null key throws
     * IllegalArgumentException, which is not caught here; a JSONException makes it return null.
     */
    private String buildJsonString(Object... args) {
        try {
            JSONObject json = new JSONObject();
            if (args != null) {
                Object key = null;
                if (args.length % 2 != 0) {
                    throw new IllegalArgumentException("Odd number of arguments");
                }
                for (int i = 0; i < args.length; ++i) {
                    Object value = args[i];
                    switch (i % 2) {
                        case 0: {
                            if (value == null) {
                                throw new IllegalArgumentException("Null key value");
                            }
                            key = value;
                            break;
                        }
                        case 1: {
                            json.put((String) key, value);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
            return json.toString();
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Normal command path: it waits on any reconnect in progress, unlike the direct sendCommandRaw
     * call made by connect itself.
     */
    private HashMap<String, Object> sendCommand(final String payload, Object requestId, final boolean rawResult, final int timeout) {
        return this.sendCommandRaw(payload, requestId, rawResult, timeout, false);
    }

    /**
     * Sends one command and blocks until the reply or timeout. requestId is the key RequestQueue
     * uses for the reply; callers pass null for pending-notice acknowledgements and when
     * queryStatus or disableWifi are called without forceSend. rawResult true keeps the camera's
     * rval unmapped, and a timeout of -1 means 10000 ms for every wait here.
     */
    private HashMap<String, Object> sendCommandRaw(final String payload, final Object requestId, final boolean rawResult, final int timeout, final boolean skipReconnectWait) {
        if (this.stopped) {
            return this.buildResult(-26, new Object[0]);
        }
        try {
            BaseRequest request;
            JSONObject json = new JSONObject(payload);
            // A reconnect in progress must finish before anything is sent; if it does not finish
            // within the timeout the call returns -3.
            if (!skipReconnectWait && this.connectWaiter != null) {
                Waiter waiter = this.connectWaiter;
                waiter.waitFor(timeout == -1 ? 10000L : timeout);
                if (!waiter.isDone()) {
                    return this.buildResult(-3, new Object[0]);
                }
            }
            // Payloads without a token get the session token inserted first and their keys copied
            // after it; {"msg_id":2052} with token 5 becomes {"token":5,"msg_id":2052}. Handshake
            // payloads carry token 0 and are sent as given.
            if (!json.has("token")) {
                JSONObject requestJson = new JSONObject();
                requestJson.put("token", sessionToken);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    requestJson.put(key, json.get(key));
                }
                json = requestJson;
            }
            // Socket mode hands the whole JSON text to the queue with the socket client; BLE mode
            // overrides execute so the queue's request writes characteristic chunks itself.
            if (this.socketMode) {
                this.eventListener.onSend(json.toString());
                request = this.requestQueue.submit(this.socketClient, new CommandRequest(json.toString()), timeout == -1 ? 10000 : timeout, requestId);
            } else {
                final String data = json.toString();
                this.eventListener.onSend(data);
                request = this.requestQueue.submit(new CommandRequest(data) {

                    @Override
                    public void execute() {
                        // BLE writes are split into chunks; encrypted chunks are smaller
                        int chunkSize;
                        if (CameraControl.this.encryptionKey != null) {
                            chunkSize = 100;
                        } else {
                            chunkSize = 182;
                        }
                        // Number of chunks. Unencrypted, a 400-character payload gives
                        // ceil(400/182) = 3 chunks covering characters 0-181, 182-363 and 364-399,
                        // the last chunk taking whatever remains.
                        double max = Math.ceil((double) data.length() / chunkSize);
                        int i = 0;
                        int[] status;
                        while (true) {
                            if ((double) i >= max) {
                                return;
                            }
                            String chunk;
                            if ((double) i != max - 1.0) {
                                chunk = data.substring(chunkSize * i, chunkSize * (i + 1));
                            } else {
                                chunk = data.substring(chunkSize * i);
                            }
                            // Each chunk is encrypted on its own with the session key. When
                            // encryption returns null, execute returns without calling
                            // requestQueue.complete, so the waiting request is not finished here.
                            if (CameraControl.this.encryptionKey != null) {
                                byte[] encryptBytes = Crypto.encrypt(chunk.getBytes(), CameraControl.this.encryptionKey);
                                if (encryptBytes == null) {
                                    Logger.log("FNAmba3Control", "writeCharacteristic(" + CameraControl.WRITE_CHAR_UUID + ") can not be encoded: " + chunk);
                                    return;
                                }
                                chunk = new String(encryptBytes);
                            }
                            status = new int[]{0};
                            long timeoutMs = timeout == -1 ? 10000L : timeout;
                            // A null return from writeCharacteristic is a failed write. Only a
                            // request with a non-null requestId stops and reports it; with a null
                            // requestId the loop goes on writing the remaining chunks.
                            if (CameraControl.this.bleClient.writeCharacteristic(SERVICE_UUID, WRITE_CHAR_UUID, chunk, timeoutMs, status) == null && requestId != null) {
                                break;
                            }
                            ++i;
                        }
                        CameraControl.this.eventListener.onSendFailed();
                        // Failure result: the BLE status written into status[0] is converted by
                        // toErrorCode, and -3 is used when the write left no status.
                        CameraControl.this.requestQueue.complete(requestId, new BaseRequest(status[0] != 0 ? CameraControl.this.toErrorCode(status[0]) : -3, new Object[0]));
                    }
                }, timeout == -1 ? 10000 : timeout, requestId);
            }
            // Waits again in case a reconnect began while the command was in flight; if the
            // request did not succeed, the whole command is sent again after reconnecting, as a
            // recursive call, which repeats for each further reconnect.
            if (!skipReconnectWait && this.connectWaiter != null) {
                Waiter waiter = this.connectWaiter;
                waiter.waitFor(timeout == -1 ? 10000L : timeout);
                if (!waiter.isDone()) {
                    return this.buildResult(-3, new Object[0]);
                }
                if (request.resultCode != 0) {
                    return this.sendCommandRaw(payload, requestId, rawResult, timeout, false);
                }
            }
            // A closeSession during the wait turns the outcome into -26 whatever the reply was.
            if (this.stopped) {
                return this.buildResult(-26, new Object[0]);
            }
            // Only successful, keyed, non-raw replies are normalized; raw callers such as
            // applySettingInternal and setNoneMode inspect rval themselves.
            if (!rawResult && request.resultCode == 0 && requestId != null) {
                return this.normalizeResult(request.toMap());
            }
            return request.toMap();
        } catch (JSONException e) {
            e.printStackTrace();
            return this.buildResult(-5, new Object[0]);
        }
    }

    /**
     * Reads one setting by normalized name. Synthetic settings use dedicated commands, Wi-Fi
     * settings parse the Wi-Fi status or info replies, and anything else is fetched with msg_id 1
     * using the camera's type token. queryAllSettings passes prefetched status and info maps to
     * avoid repeat requests; they are copied before "param" is overwritten so one map serves
     * several calls. On success "type" is set to the requested name.
     */
    private HashMap<String, Object> getSettingValue(String setting, HashMap<String, Object> wifiStatusResult, HashMap<String, Object> wifiInfoResult, int timeout) {
        HashMap<String, Object> result;
        if (setting == null) {
            return this.buildResult(-5, new Object[0]);
        }
        if (setting.equals("zoom_max")) {
            result = this.getMaxZoom(timeout);
        } else if (setting.equals("zoom_current")) {
            result = this.getCurrentZoom(timeout);
        } else if (setting.equals("camera_free")) {
            result = this.getFreeSpace(timeout);
        } else if (setting.equals("battery_level")) {
            result = this.getBatteryLevel(timeout);
        } else if (setting.equals("format") || setting.equals("camera_reset") || setting.equals("wifi_reconnect")) {
            result = this.buildResult(0, new Object[]{"param", ""});
        } else if (setting.equals("wifi_enable")) {
            if (wifiStatusResult != null) {
                result = new HashMap<>(wifiStatusResult);
            } else {
                result = this.getWifiStatus(timeout);
            }
            // The Wi-Fi status param is itself JSON text with "status", "mode" and "IP" fields; a
            // missing status or unparsable text gives -6.
            if (result.get("errorCode").equals(0)) {
                try {
                    JSONObject wifiInfo = new JSONObject(result.get("param").toString());
                    String status = wifiInfo.optString("status", null);
                    if (status == null) {
                        return this.buildResult(-6, new Object[0]);
                    }
                    String enable = this.normalizeSettingValue(setting, status);
                    result.put("param", enable);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return this.buildResult(-6, new Object[0]);
                }
            }
        } else if (setting.equals("wifi_mode")) {
            if (wifiStatusResult != null) {
                result = new HashMap<>(wifiStatusResult);
            } else {
                result = this.getWifiStatus(timeout);
            }
            if (result.get("errorCode").equals(0)) {
                try {
                    JSONObject wifiInfo = new JSONObject(result.get("param").toString());
                    String status = wifiInfo.optString("status", null);
                    String mode = wifiInfo.optString("mode", null);
                    // When the mode is absent but Wi-Fi is reported off, the value is "unknown";
                    // absent while on is -6. The IP branch below follows the same rule.
                    if (mode != null) {
                        String wifiMode = this.normalizeSettingValue(setting, mode);
                        result.put("param", wifiMode);
                    } else if (status != null && this.normalizeSettingValue("wifi_enable", status).equals("off")) {
                        result.put("param", "unknown");
                    } else {
                        return this.buildResult(-6, new Object[0]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return this.buildResult(-6, new Object[0]);
                }
            }
        } else if (setting.equals("wifi_ip")) {
            if (wifiStatusResult != null) {
                result = new HashMap<>(wifiStatusResult);
            } else {
                result = this.getWifiStatus(timeout);
            }
            if (result.get("errorCode").equals(0)) {
                try {
                    JSONObject wifiInfo = new JSONObject(result.get("param").toString());
                    String status = wifiInfo.optString("status", null);
                    String ip = wifiInfo.optString("IP", null);
                    if (ip != null) {
                        String wifiIp = this.normalizeSettingValue(setting, ip);
                        result.put("param", wifiIp);
                    } else if (status != null && this.normalizeSettingValue("wifi_enable", status).equals("off")) {
                        result.put("param", "unknown");
                    } else {
                        return this.buildResult(-6, new Object[0]);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return this.buildResult(-6, new Object[0]);
                }
            }
        } else if (!setting.equals("wifi")) {
            String value;
            if (setting.equals("wifi_station")) {
                if (wifiInfoResult != null) {
                    result = new HashMap<>(wifiInfoResult);
                } else {
                    result = this.getWifiInfo(timeout);
                }
                String ssid = null;
                String password = null;
                if (result.get("errorCode").equals(0)) {
                    value = (String) result.get("param");
                    if (value == null) {
                        return this.buildResult(-6, new Object[0]);
                    }
                    // The info text is KEY=value lines. "ESSID=cam\nPASSWORD=pass1234" gives
                    // "cam|pass1234"; both keys are required or the result is -6.
                    String[] lines = value.split("\n");
                    for (String line : lines) {
                        if (line.contains("ESSID=")) {
                            ssid = line.replace("ESSID=", "");
                            continue;
                        }
                        if (!line.contains("PASSWORD=")) continue;
                        password = line.replace("PASSWORD=", "");
                    }
                    if (ssid == null || password == null) {
                        return this.buildResult(-6, new Object[0]);
                    }
                    String token = ssid + "|" + password;
                    result.put("param", token);
                } else if (!this.socketMode && result.get("errorCode").equals(-1)) {
                    result = this.buildResult(0, new Object[]{"param", "unknown"});
                }
            } else {
                result = this.sendCommand(this.buildJsonString("msg_id", 1, "type", this.toCommandType(setting)), 1, false, timeout);
                if (!result.get("errorCode").equals(0)) {
                    return result;
                }
                Object commandValue = result.get("param");
                if (commandValue == null) {
                    return this.buildResult(-6, new Object[0]);
                }
                // The camera's raw value is put into the normalized spelling used by
                // optionValueMap, for example "S.Fine" for video_quality becomes "super fine".
                value = this.normalizeSettingValue(setting, (String) commandValue);
                result.put("param", value);
            }
        } else if (this.aoniBrand) {
            result = this.buildResult(0, new Object[]{"param", ""});
        } else {
            if (wifiInfoResult != null) {
                result = new HashMap<>(wifiInfoResult);
            } else {
                result = this.getWifiInfo(timeout);
            }
            String ssid = null;
            String password = null;
            if (result.get("errorCode").equals(0)) {
                String value = (String) result.get("param");
                if (value == null) {
                    return this.buildResult(-6, new Object[0]);
                }
                // Same line format as wifi_station but with the AP keys;
                // "AP_SSID=cam\nAP_PASSWD=pass1234" gives "cam|pass1234".
                String[] lines = value.split("\n");
                for (String line : lines) {
                    if (line.contains("AP_SSID=")) {
                        ssid = line.replace("AP_SSID=", "");
                        continue;
                    }
                    if (!line.contains("AP_PASSWD=")) continue;
                    password = line.replace("AP_PASSWD=", "");
                }
                if (ssid == null || password == null) {
                    return this.buildResult(-6, new Object[0]);
                }
                String token = ssid + "|" + password;
                result.put("param", token);
            } else if (!this.socketMode && result.get("errorCode").equals(-1)) {
                result = this.buildResult(0, new Object[]{"param", "unknown"});
            }
        }
        if (result.get("errorCode").equals(0)) {
            result.put("type", setting);
        }
        return result;
    }

    /**
     * Turns a raw reply into a caller result: rval is mapped by mapRval, and on 0 the rval and
     * msg_id keys are removed and the rest kept; any other code returns a fresh error map that
     * carries none of the reply's fields.
     */
    private HashMap<String, Object> normalizeResult(HashMap<String, Object> result) {
        int code = this.mapRval(result);
        if (code == 0) {
            result.remove("rval");
            result.remove("msg_id");
            return result;
        }
        return this.buildResult(code, new Object[0]);
    }

    /**
     * Delivers an event only while connected with a listener, replacing null data with an empty
     * map. Events 34 and 59 block the calling thread for up to 10 s until onStreamEnd or
     * closeSession releases stopWaiter.
     */
    private void dispatchEvent(int event, HashMap<String, Object> data) {
        if (this.connected && this.listener != null) {
            if (event != 34 && event != 59) {
                this.listener.onEvent(event, data == null ? new HashMap<String, Object>() : data);
            } else {
                Waiter waiter = this.stopWaiter = new Waiter();
                this.listener.onEvent(event, data == null ? new HashMap<String, Object>() : data);
                waiter.waitFor(10000L);
                this.stopWaiter = null;
            }
        }
    }

    /**
     * Turns a message that has msg_id but no rval into a listener event. msg_id 7 carries a "type"
     * name mapped to an event number, 1793 and 9999 are pending notices that need acknowledgement,
     * and anything else becomes event 0 with the raw text. Before connected is set, nothing is
     * dispatched and only pending notices are acted on.
     */
    private void handleNotification(final HashMap<String, Object> result, String payload) {
        int event;
        Object messageId = result.get("msg_id");
        Object param = result.get("param");
        Object type = result.get("type");
        // The same ids are sent back with rval 0 by flushPendingNotifications to acknowledge these
        // notices.
        int pendingEventId = 1793;
        int pendingDisconnectId = 9999;
        if (messageId != null && messageId.equals(7) && type != null) {
            String message = type.toString().toLowerCase();
            if (param != null) {
                String paramText = param.toString();
                // Camera paths are rewritten to slash form: "C:\DCIM\a.mp4" becomes "/DCIM/a.mp4".
                if (paramText.startsWith("C:")) {
                    paramText = paramText.replace("C:", "").replace("\\", "/");
                }
                result.put("param", paramText);
            }
            if (message.equals("fw_upgrade_complete")) {
                event = 13;
            } else if (message.equals("get_file_complete")) {
                event = 14;
                // Transfer notifications also settle transferWaiter, which the socket file
                // download's onVerify is waiting on.
                if (this.transferWaiter != null) {
                    this.transferWaiter.complete();
                }
            } else if (message.equals("put_file_complete")) {
                event = 15;
                if (this.transferWaiter != null) {
                    this.transferWaiter.complete();
                }
            } else if (message.equals("put_file_fail")) {
                event = 16;
                if (this.transferWaiter != null) {
                    this.transferWaiter.fail(DownloadError.UPLOAD_FAIL);
                }
            } else if (message.equals("disconnect_hdmi")) {
                event = 17;
            } else if (message.equals("disconnect_shutdown")) {
                event = 18;
            } else if (message.equals("starting_video_record")) {
                event = 19;
            } else if (message.equals("video_record_complete")) {
                event = 20;
            } else if (message.equals("photo_taken")) {
                event = 21;
            } else if (message.equals("continue_capture_start")) {
                event = 22;
            } else if (message.equals("continue_capture_stop")) {
                event = 23;
            } else if (message.equals("continue_burst_start")) {
                event = 24;
            } else if (message.equals("continue_burst_complete")) {
                event = 25;
            } else if (message.equals("low_battery_warning")) {
                event = 26;
            } else if (message.equals("low_storage_warning")) {
                event = 27;
            } else if (message.equals("timelapse_video_status")) {
                event = 28;
            } else if (message.equals("timelapse_photo_status")) {
                event = 29;
            } else if (message.equals("camera_connect_to_pc")) {
                event = 30;
            } else if (message.equals("log_updated")) {
                event = 31;
            } else if (message.equals("power_mode_change")) {
                event = 32;
            } else if (message.equals("vf_start")) {
                event = 33;
            } else if (message.equals("vf_stop")) {
                event = 34;
            } else if (message.equals("auto_file_delete")) {
                event = 35;
            } else if (message.equals("storage_runout")) {
                event = 4;
            } else if (message.equals("storage_io_error")) {
                event = 5;
            } else if (message.equals("low_speed_card")) {
                event = 36;
            } else if (message.equals("muxer_index_limit")) {
                event = 7;
            } else if (message.equals("muxer_file_size_limit")) {
                event = 8;
            } else if (message.equals("card_removed")) {
                event = 9;
            } else if (message.equals("cannot_issue_piv")) {
                event = 10;
            } else if (message.equals("disconnect")) {
                event = 51;
            } else if (message.equals("video_record_split")) {
                event = 44;
            } else if (message.equals("file_lock_on")) {
                event = 43;
            } else if (message.equals("file_lock_off")) {
                event = 42;
            } else if (message.equals("reset_rec_time")) {
                event = 44;
            } else if (message.equals("setting_changed")) {
                event = 66;
            } else if (message.equals("wifi_on")) {
                event = 64;
                // Over BLE the new IP is fetched on a separate thread, which refreshes cameraIp
                // through getWifiStatus without holding the receive path while the query waits for
                // its reply.
                if (!this.socketMode) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            CameraControl.this.queryValue("wifi_ip", 10000);
                        }
                    }).start();
                }
            } else if (message.equals("wifi_off")) {
                event = 65;
                if (!this.socketMode) {
                    this.cameraIp = null;
                }
            } else {
                event = 0;
            }
            // For a recognized type the routing keys are removed and the event gets the remaining
            // fields; an unrecognized type becomes event 0 with only the raw text under "param".
            if (event != 0) {
                result.remove("msg_id");
                result.remove("type");
            } else {
                result.clear();
                result.put("param", payload);
            }
        } else if ((messageId == null || !messageId.equals(pendingEventId)) && (messageId == null || !messageId.equals(pendingDisconnectId))) {
            result.clear();
            result.put("param", payload);
            event = 0;
        } else if (this.connectWaiter != null) {
            return;
        } else if (messageId.equals(pendingEventId)) {
            event = 37;
            this.hasPendingEvent = true;
            result.remove("msg_id");
        } else {
            event = 50;
            this.hasPendingDisconnect = true;
            result.remove("msg_id");
        }
        if (!this.connected) {
            // Before the session is connected, pending notices are acknowledged on a background
            // thread once a token exists, since events cannot be dispatched yet.
            if (this.sessionToken != -1 && messageId != null && this.sessionToken != -1 && (messageId.equals(pendingEventId) || messageId.equals(pendingDisconnectId))) {
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        CameraControl.this.flushPendingNotifications(10000);
                    }
                }).start();
            }
        } else {
            this.dispatchEvent(event, result);
        }
    }

    /**
     * Appends received text and consumes each complete top-level object. For "{a}{b}" the first
     * '}' at index 2 parses "{a}" and leaves "{b}" with previousMessageEnd 3; the next at index 5
     * gives length 5-3+1 = 3, parsing "{b}". Depth restarts at 0 on every call, which works
     * because the whole buffer is rescanned. Text after the last complete object stays buffered,
     * and the return value tells whether any object was completed.
     */
    private boolean parseStreamChunk(byte[] data, int offset, int length) {
        this.receiveBuffer = this.receiveBuffer + new String(data, offset, length);
        char[] characters = this.receiveBuffer.toCharArray();
        int previousMessageEnd = 0;
        int braceDepth = 0;
        boolean completedAny = false;
        // split the buffer into complete top-level JSON objects
        for (int i = 0; i < characters.length; ++i) {
            char character = characters[i];
            if (character == '{') {
                ++braceDepth;
                continue;
            }
            if (character != '}' || --braceDepth != 0) continue;
            completedAny = true;
            this.parseMessage(this.receiveBuffer.substring(0, i - previousMessageEnd + 1));
            this.receiveBuffer = this.receiveBuffer.substring(i - previousMessageEnd + 1);
            previousMessageEnd = i + 1;
        }
        return completedAny;
    }

    /**
     * Translates the camera's rval into this library's error codes, for example -4 becomes -3 and
     * -30 becomes -15. A missing, non-numeric or unlisted rval gives -1.
     */
    private int mapRval(HashMap<String, Object> result) {
        Object object = result.get("rval");
        if (object != null && object instanceof Number) {
            switch ((Integer) object) {
                case -30:
                    return -15;
                case -29:
                    return -22;
                case -28:
                    return -21;
                case -27:
                    return -19;
                case -26:
                    return -12;
                case -25:
                case -24:
                    return -5;
                case -23:
                    return -2;
                case -22:
                case -21:
                    return -13;
                case -20:
                    return -25;
                case -19:
                    return -9;
                case -18:
                    return -10;
                case -17:
                    return -9;
                case -16:
                    return -17;
                case -15:
                case -14:
                case -13:
                    return -5;
                case -12:
                    return -18;
                case -9:
                    return -5;
                case -8:
                    return -4;
                case -7:
                    return -5;
                case -5:
                    return -8;
                case -4:
                    return -3;
                case -3:
                    return -7;
                case -1:
                    return -1;
                case 0:
                    return 0;
                default:
                    return -1;
            }
        }
        return -1;
    }

    /**
     * Reverse of option normalization: after "Enabled;" was seen for wifi_enable, ("wifi_enable",
     * "on") gives "Enabled". Values never seen are sent unchanged.
     */
    private String mapOptionValue(String type, String value) {
        String optionValue = this.optionValueMap.get(type + "," + value);
        if (optionValue != null) {
            return optionValue;
        }
        return value;
    }

    /**
     * Requests a session with token 0 and msg_id 257; the reply's param becomes the token. Over
     * BLE a JSON init payload has its keys merged into the request, except "skey", which becomes
     * encryptionKey before sending, so this request is already encrypted. A non-JSON init payload
     * is sent as a "uuid" string instead.
     */
    private HashMap<String, Object> handshake(byte[] initPayload, int timeout) {
        String payload;
        if (this.socketMode) {
            payload = this.buildJsonString("token", 0, "msg_id", 257);
        } else if (initPayload != null) {
            String initPayloadText = new String(initPayload);
            try {
                JSONObject json = new JSONObject();
                json.put("token", 0);
                json.put("msg_id", 257);
                JSONObject initJson = new JSONObject(initPayloadText);
                Iterator<String> keys = initJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key.equals("skey")) {
                        this.encryptionKey = initJson.getString("skey");
                        continue;
                    }
                    json.put(key, initJson.get(key));
                }
                return this.sendCommand(json.toString(), 257, false, timeout);
            } catch (JSONException e) {
                payload = this.buildJsonString("token", 0, "msg_id", 257, "uuid", initPayloadText);
            }
        } else {
            payload = this.buildJsonString("token", 0, "msg_id", 257);
        }
        return this.sendCommand(payload, 257, false, timeout);
    }

    /**
     * Starts a session: it clears cached state, gets a token and device info either from the
     * shared SessionState or by handshake and msg_id 11, fills in defaults, works out the media
     * root, registers the client address in socket mode, reads all settings and finally puts the
     * stream into the expected mode. Any failing step returns its error, and openSession then
     * closes the session.
     */
    private HashMap<String, Object> initSession(byte[] initPayload, int timeout) {
        this.resetSessionState();
        SessionState state = this.connectionState;
        HashMap<String, Object> result;
        int token;
        // A stored token is reused only once; the flag is cleared so the following open performs a
        // real handshake.
        if (state.reuse && (token = state.token) != -1) {
            state.reuse = false;
            this.sessionToken = token;
            result = state.deviceInfo;
        } else {
            this.connectionState.reuse = false;
            HashMap<String, Object> tokenResult = this.handshake(initPayload, timeout);
            if (!tokenResult.get("errorCode").equals(0)) {
                return tokenResult;
            }
            this.connectionState.token = this.sessionToken = (Integer) tokenResult.get("param");
            result = this.queryDeviceInfo(timeout);
            this.connectionState.deviceInfo = result;
            if (!result.get("errorCode").equals(0)) {
                return result;
            }
        }
        Object chip = result.get("chip");
        boolean isH2;
        boolean supported;
        if (chip != null) {
            isH2 = chip.toString().equalsIgnoreCase("h2");
            supported = isH2 || chip.toString().equalsIgnoreCase("a12");
        } else {
            isH2 = false;
            supported = false;
        }
        // A reported chip other than h2 or a12 ends with an empty success and sets reuse, so the
        // next initSession on this SessionState takes the stored token and deviceInfo instead of
        // handshaking. A missing chip is treated as supported.
        if (chip != null && !supported) {
            this.connectionState.reuse = true;
            return this.buildResult(0, new Object[0]);
        }
        this.connectionState.reuse = false;
        result.put("platform", "ambarella");
        if (result.get("chip") == null) {
            result.put("chip", isH2 ? "H2" : "A12");
        }
        if (result.get("api_ver") == null) {
            result.put("api_ver", "3.0.0");
        }
        if (result.get("fw_ver") == null) {
            result.put("fw_ver", "Default Firmware");
        }
        if (result.get("model") == null) {
            result.put("model", isH2 ? "Ambarella H2" : "Ambarella A12");
        }
        if (result.get("brand") == null) {
            result.put("brand", "Ambarella");
        }
        Object sdk = result.get("zenlavik_sdk");
        // Sets the brand flag that later changes Wi-Fi handling and event dispatch.
        this.aoniBrand = result.get("brand").toString().toLowerCase().equals("aoni")
                || result.get("brand").toString().toLowerCase().equals("gosafe560 wifi")
                || (sdk != null && sdk.toString().toLowerCase().equals("aoni"));
        Object fwApiVersion = result.get("fw_api_ver");
        try {
            this.firmwareApiVersion = fwApiVersion != null ? Integer.parseInt(fwApiVersion.toString()) : -1;
        } catch (NumberFormatException e) {
            this.firmwareApiVersion = -1;
        }
        String mediaFolder = (String) result.get("media_folder");
        String eventFolder = (String) result.get("event_folder");
        String path;
        // Keeps each segment that is equal at the same index in both folders. "/tmp/SD0/DCIM/" and
        // "/tmp/SD0/EVENT/" split into ["", "tmp", "SD0", ...]; the empty first part is skipped,
        // tmp and SD0 match, DCIM and EVENT do not, giving "/tmp/SD0/".
        if (mediaFolder != null && eventFolder != null) {
            String[] mediaFolders = mediaFolder.split("/");
            String[] eventFolders = eventFolder.split("/");
            int count = mediaFolders.length > eventFolders.length ? eventFolders.length : mediaFolders.length;
            path = "/";
            for (int i = 0; i < count; ++i) {
                if (mediaFolders[i].equals("") || !mediaFolders[i].equals(eventFolders[i])) continue;
                path = path + mediaFolders[i] + "/";
            }
        } else if (mediaFolder != null) {
            String[] parts = mediaFolder.split("/");
            path = "/";
            for (String part : parts) {
                if (part.equals("")) continue;
                path = path + part + "/";
            }
        } else if (eventFolder != null) {
            String[] parts = eventFolder.split("/");
            path = "/";
            for (String part : parts) {
                if (part.equals("")) continue;
                path = path + part + "/";
            }
        } else {
            path = "/tmp/SD0/";
        }
        this.mediaRoot = path;
        result.put("root_path", path);
        result.put("sdk_ver", "v1.15.39.0010000000000");
        if (this.socketMode) {
            // In socket mode the camera is told the phone's address via msg_id 261 with type
            // "TCP": the hotspot address when the phone's AP is on, otherwise its Wi-Fi address.
            HashMap<String, Object> clientResult = this.sendParamCommand("TCP", this.connectionManager.isApEnabled() ? this.connectionManager.getApAddress() : this.connectionManager.getWifiAddress(), timeout);
            if (!clientResult.get("errorCode").equals(0)) {
                return clientResult;
            }
        }
        ArrayList<HashMap<String, Object>> settings = new ArrayList<>();
        // A full query also refills tokenNameMap, which later reads and writes depend on.
        HashMap<String, Object> settingsResult = this.queryAllSettings(true, timeout);
        if (!settingsResult.get("errorCode").equals(0)) {
            return settingsResult;
        }
        String status = null;
        String streamType = null;
        for (HashMap<String, Object> attribute : (ArrayList<HashMap<String, Object>>) settingsResult.get("param")) {
            String type = (String) attribute.get("type");
            String value = (String) attribute.get("param");
            if (type.equals("status")) {
                status = value;
            } else if (type.equals("stream_type")) {
                streamType = value;
            } else if (type.equals("recording_setting")) {
                this.recordingOn = value.equals("on");
            } else if (type.equals("http_download_port")) {
                this.httpDownloadPort = value;
            } else if (type.equals("http_playback_port")) {
                this.httpPlaybackPort = value;
            } else if (type.equals("stream_channel")) {
                this.dualStream = value.equals("dual");
            }
            settings.add(attribute);
        }
        result.put("settinginfos", settings);
        // Stream setup applies only when the camera is idle or in view finder. The legacy path
        // switches stream_type to rtsp, stopping the stream first unless recording is configured,
        // then forces none mode; the other path stops the stream and sets stream_type to none. The
        // stream_type writes pass retryAfterStop false and their results are ignored.
        if (status != null && (status.equals("idle") || status.equals("vf"))) {
            if (this.legacyProtocol) {
                if (streamType != null && !streamType.equals("rtsp")) {
                    if (!this.recordingOn && !status.equals("idle")) {
                        HashMap<String, Object> stopResult = this.stopRecording(timeout);
                        if (!stopResult.get("errorCode").equals(0)) {
                            return stopResult;
                        }
                    }
                    this.applySettingInternal("stream_type", "rtsp", false, timeout);
                    status = "idle";
                }
                if (!this.recordingOn && status.equals("idle")) {
                    HashMap<String, Object> modeResult = this.setNoneMode(timeout);
                    if (!modeResult.get("errorCode").equals(0)) {
                        return modeResult;
                    }
                }
            } else {
                if (!this.recordingOn && !status.equals("idle")) {
                    HashMap<String, Object> stopResult = this.stopRecording(timeout);
                    if (!stopResult.get("errorCode").equals(0)) {
                        return stopResult;
                    }
                }
                if (streamType != null && !streamType.equals("none")) {
                    this.applySettingInternal("stream_type", "none", false, timeout);
                }
            }
        }
        return result;
    }

    /**
     * Compares two directories ignoring every slash, so "/tmp/SD0/" and "tmp/SD0" count as the
     * same.
     */
    private boolean pathsMatch(String a, String b) {
        return a.replace("/", "").equals(b.replace("/", ""));
    }

    /**
     * Falls back to the normalized name itself when the camera never reported a token for it, as
     * for synthetic settings.
     */
    private String toCommandType(String setting) {
        String commandType = this.tokenNameMap.get(setting);
        if (commandType != null) {
            return commandType;
        }
        return setting;
    }

    /**
     * Parses one complete message. If the text is not valid JSON, it is cut to the span from the
     * first '{' to the last '}' and parsed again; a second failure is only logged. Messages with
     * msg_id and rval complete the request waiting on that msg_id, msg_id without rval goes to
     * handleNotification, and messages without msg_id are only logged.
     */
    private void parseMessage(String command) {
        this.eventListener.onReceive(command, true);
        try {
            JSONObject value;
            try {
                value = new JSONObject(command);
            } catch (JSONException e) {
                int i;
                int n = command.indexOf("{");
                if (n != -1) {
                    command = command.substring(n);
                }
                if ((i = command.lastIndexOf("}")) != -1) {
                    command = command.substring(0, i + 1);
                }
                value = new JSONObject(command);
            }
            HashMap<String, Object> result = new HashMap<>();
            Iterator<String> keys = value.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                result.put(key, value.opt(key));
            }
            Object requestId = result.get("msg_id");
            if (requestId != null) {
                if (result.containsKey("rval")) {
                    this.requestQueue.complete(requestId, new CommandRequest(result, command));
                } else {
                    Logger.log("FNAmba3Control", "notification: " + command);
                    this.handleNotification(result, command);
                }
            } else {
                Logger.log("FNAmba3Control", "unknown command: " + command);
            }
        } catch (JSONException e) {
            Logger.log("FNAmba3Control", "not json command: " + command);
        }
    }

    /**
     * Clears what is tied to one session; cameraIp, encryptionKey, mediaRoot, firmwareApiVersion
     * and the brand flag are left as they are until the next initSession overwrites them.
     */
    private void resetSessionState() {
        this.sessionToken = -1;
        this.attributeListed = false;
        this.recordingOn = false;
        this.hasPendingEvent = false;
        this.hasPendingDisconnect = false;
        this.httpDownloadPort = null;
        this.httpPlaybackPort = null;
        this.tokenNameMap.clear();
        this.optionValueMap.clear();
        this.attributeMap.clear();
        this.dualStream = false;
    }

    /**
     * Installs the data listener for the current transport. Socket data goes straight into
     * parseStreamChunk. BLE notifications are decrypted, parsed as JSON to decide routing, then
     * the decrypted bytes are fed to parseStreamChunk, or a length-announced response is read back
     * separately.
     */
    private void startReceiving() {
        this.receiveBuffer = "";
        if (this.socketMode) {
            this.socketClient.setDataListener(new SocketClient.DataListener() {

                @Override
                public void onData(byte[] bytes, int offset, int length) {
                    CameraControl.this.parseStreamChunk(bytes, offset, length);
                }
            });
        } else {
            // Serializes the reader threads so two length-announced responses cannot have their
            // reads interleaved.
            final Object lock = new Object();
            this.bleClient.setDataListener(new BleClient.DataListener() {

                @Override
                public void onDataReceived(final BleClient client, UUID uuid, byte[] value) {
                    if (CameraControl.this.encryptionKey != null) {
                        byte[] decodedValue = Crypto.decrypt(value, CameraControl.this.encryptionKey);
                        if (decodedValue == null) {
                            Logger.log("FNAmba3Control", "onDataReceive(" + uuid + ") can not be decoded: " + new String(value));
                            return;
                        }
                        value = decodedValue;
                    }
                    String data = new String(value);
                    Logger.log("FNAmba3Control", "onDataReceive(" + uuid + "): " + data);
                    HashMap<String, Object> result = new HashMap<>();
                    try {
                        JSONObject json = new JSONObject(data);
                        Iterator<String> keys = json.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            result.put(key, json.opt(key));
                        }
                    } catch (JSONException e) {
                        Logger.log("FNAmba3Control", "not json command: " + data);
                        return;
                    }
                    // Write-characteristic notifications with "resplen" announce a response to
                    // read back; other write-characteristic notifications and all
                    // read-characteristic ones fall through to the direct parse at the end.
                    if (uuid.equals(WRITE_CHAR_UUID)) {
                        if (result.containsKey("resplen")) {
                            int resplen;
                            try {
                                resplen = Integer.parseInt(result.get("resplen").toString());
                            } catch (NumberFormatException e) {
                                e.printStackTrace();
                                return;
                            }
                            final int resplenF = resplen;
                            // the response is announced by length and then read in pieces
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    synchronized (lock) {
                                        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                        int read = 0;
                                        // Reads until resplen bytes arrive or a read returns null.
                                        // Encrypted data is collected and decrypted once as a
                                        // whole, dropping bytes beyond resplen: with resplen 300
                                        // and reads of 182 each, only 118 bytes of the second read
                                        // are kept. Unencrypted pieces are parsed as they arrive,
                                        // and requestQueue.flush() is called after a piece that
                                        // completes no object.
                                        while (read < resplenF) {
                                            byte[] bytes = client.readCharacteristic(SERVICE_UUID, WRITE_CHAR_UUID, 10000L, null);
                                            if (bytes == null) break;
                                            if (CameraControl.this.encryptionKey != null) {
                                                if (bytes.length > resplenF - read) {
                                                    Logger.log("FNAmba3Control", "readCharacteristic(" + CameraControl.WRITE_CHAR_UUID + ") read length over resplen, resplen is " + resplenF + ", already read " + read + " bytes, now read " + bytes.length + " bytes.");
                                                    buffer.write(bytes, 0, resplenF - read);
                                                    read = resplenF;
                                                } else {
                                                    buffer.write(bytes, 0, bytes.length);
                                                    read += bytes.length;
                                                }
                                                if (read >= resplenF) {
                                                    byte[] received = buffer.toByteArray();
                                                    byte[] decoded = Crypto.decrypt(received, CameraControl.this.encryptionKey);
                                                    if (decoded == null) {
                                                        Logger.log("FNAmba3Control", "readCharacteristic(" + CameraControl.WRITE_CHAR_UUID + ") can not be decoded: " + new String(received));
                                                        return;
                                                    }
                                                    CameraControl.this.parseStreamChunk(decoded, 0, decoded.length);
                                                    // After the whole response is decrypted and parsed,
                                                    // read equals resplen, so this continue ends the
                                                    // loop.
                                                    continue;
                                                }
                                            } else {
                                                read += bytes.length;
                                                if (CameraControl.this.parseStreamChunk(bytes, 0, bytes.length)) continue;
                                            }
                                            CameraControl.this.requestQueue.flush();
                                        }
                                    }
                                }
                            }).start();
                            return;
                        }
                    } else if (!uuid.equals(READ_CHAR_UUID)) {
                        // CHAR2 notifications answer the BLE thumbnail request: the parsed map is
                        // handed to downloadWaiter and the waiter completed; with no waiter they
                        // are dropped, as are notifications from any other characteristic.
                        if (uuid.equals(CHAR2_UUID)) {
                            Waiter waiter = CameraControl.this.downloadWaiter;
                            if (waiter != null) {
                                waiter.signal(result);
                                waiter.complete();
                            }
                        }
                        return;
                    }
                    CameraControl.this.parseStreamChunk(value, 0, value.length);
                }
            });
        }
    }

    /**
     * Detaches the data listener from the active transport so nothing more reaches
     * parseStreamChunk after closing.
     */
    private void stopReceiving() {
        if (this.socketMode) {
            this.socketClient.setDataListener(null);
        } else {
            this.bleClient.setDataListener(null);
        }
    }

    /**
     * Maps BLE status codes to library errors: 1-17 become -100 to -116, 128-143 become -117 to
     * -132, 253-255 become -133 to -135, 225 and 226 become -136 and -137, 0 stays 0 and any other
     * code gives -1.
     */
    private int toErrorCode(int code) {
        switch (code) {
            case 225: {
                return -136;
            }
            case 226: {
                return -137;
            }
            case 255: {
                return -135;
            }
            case 254: {
                return -134;
            }
            case 253: {
                return -133;
            }
            case 143: {
                return -132;
            }
            case 142: {
                return -131;
            }
            case 141: {
                return -130;
            }
            case 140: {
                return -129;
            }
            case 139: {
                return -128;
            }
            case 138: {
                return -127;
            }
            case 137: {
                return -126;
            }
            case 136: {
                return -125;
            }
            case 135: {
                return -124;
            }
            case 134: {
                return -123;
            }
            case 133: {
                return -122;
            }
            case 132: {
                return -121;
            }
            case 131: {
                return -120;
            }
            case 130: {
                return -119;
            }
            case 129: {
                return -118;
            }
            case 128: {
                return -117;
            }
            case 17: {
                return -116;
            }
            case 16: {
                return -115;
            }
            case 15: {
                return -114;
            }
            case 14: {
                return -113;
            }
            case 13: {
                return -112;
            }
            case 12: {
                return -111;
            }
            case 11: {
                return -110;
            }
            case 10: {
                return -109;
            }
            case 9: {
                return -108;
            }
            case 8: {
                return -107;
            }
            case 7: {
                return -106;
            }
            case 6: {
                return -105;
            }
            case 5: {
                return -104;
            }
            case 4: {
                return -103;
            }
            case 3: {
                return -102;
            }
            case 2: {
                return -101;
            }
            case 1: {
                return -100;
            }
            case 0: {
                return 0;
            }
        }
        return -1;
    }

    /**
     * Converts a camera value into the normalized spelling reported to callers; getSettingInfo and
     * fetchSettingList apply the same conversion to options and record the raw form for
     * mapOptionValue. Unhandled types are only trimmed.
     */
    protected String normalizeSettingValue(String type, String value) {
        if (type.equals("status")) {
            String string = value.trim().toLowerCase();
            if (string.equals("vf")) {
                // View finder is reported as idle, so callers see "vf" as "idle".
                return "idle";
            }
            return string;
        }
        if (type.equals("tv_mode")) {
            return value.trim().toUpperCase();
        }
        if (type.equals("capture_mode")) {
            String string = value.trim().toLowerCase();
            if (string.equals("precise quality")) {
                return "normal";
            }
            if (string.equals("precise quality cont.")) {
                return "continue";
            }
            if (string.equals("burst quality cont.")) {
                return "burst1";
            }
            if (string.equals("burst mode")) {
                return "burst2";
            }
            return string;
        }
        if (type.equals("video_resolution")) {
            String string = value.trim();
            String[] parts = string.split(" ");
            // "HDR 1920x1080 30P 16:9" is rotated to "1920x1080 30P 16:9 HDR"; other forms are
            // only trimmed.
            if (parts.length == 4 && parts[0].equals("HDR")) {
                return parts[1] + " " + parts[2] + " " + parts[3] + " " + parts[0];
            }
            return string;
        }
        if (type.equals("video_quality")) {
            String string = value.trim().toLowerCase();
            if (string.equals("s.fine") || string.equals("sfine")) {
                return "super fine";
            }
            return string;
        }
        // Durations become "<n> min", "<n> sec" or "<n> hour": "5 Minutes" gives "5 min", "30s"
        // gives "30 sec", "10sec" gives "10 sec", "2 hours" gives "2 hour" and "1h" gives "1
        // hour". Values such as "off" containing none of these letters are only lowercased and
        // trimmed.
        if (type.equals("video_cyclic") || type.equals("photo_selftimer") || type.equals("auto_poweroff") || type.equals("auto_screen_poweroff")) {
            String lowerTime = value.toLowerCase();
            if (lowerTime.contains("minute")) {
                return lowerTime.replace(" ", "").replace("minutes", " min").replace("minute", " min");
            }
            if (lowerTime.contains("second")) {
                return lowerTime.replace(" ", "").replace("seconds", " sec").replace("second", " sec");
            }
            if (lowerTime.contains("hour")) {
                if (lowerTime.contains("hours")) {
                    return lowerTime.replace(" ", "").replace("hours", " hour");
                }
                return lowerTime.replace(" ", "").replace("hour", " hour");
            }
            if (lowerTime.contains("s") && !lowerTime.contains("m") && !lowerTime.contains("h")) {
                if (lowerTime.endsWith("s")) {
                    return lowerTime.replace(" ", "").replace("s", " sec");
                }
                return lowerTime.replace(" ", "").replace("sec", " sec");
            }
            if (!lowerTime.contains("s") && lowerTime.contains("m") && !lowerTime.contains("h")) {
                if (lowerTime.endsWith("m")) {
                    return lowerTime.replace(" ", "").replace("m", " min");
                }
                return lowerTime.replace(" ", "").replace("min", " min");
            }
            if (!lowerTime.contains("s") && !lowerTime.contains("m") && lowerTime.contains("h")) {
                if (lowerTime.endsWith("h")) {
                    return lowerTime.replace(" ", "").replace("h", " hour");
                }
                return lowerTime.replace(" ", "").replace("hour", " hour");
            }
            return lowerTime.trim();
        }
        if (type.equals("sensor_sensitivity")) {
            String string = value.trim().toLowerCase();
            if (string.equals("mid")) {
                return "medium";
            }
            if (string.equals("disable")) {
                return "off";
            }
            return string;
        }
        if (type.equals("photo_resolution")) {
            // Parentheses are removed and a three-word value is reordered: "12M (4032x3024) 4:3"
            // becomes "4032x3024 12M 4:3". Any other word count returns the original value
            // trimmed, parentheses included.
            String string = value.trim().replace("(", "").replace(")", "");
            String[] parts = string.split(" ");
            if (parts.length == 3) {
                return parts[1] + " " + parts[0] + " " + parts[2];
            }
            return value.trim();
        }
        if (type.equals("photo_quality")) {
            String string = value.trim().toLowerCase();
            if (string.equals("s.fine") || string.equals("sfine")) {
                return "super fine";
            }
            return string;
        }
        if (type.equals("language")) {
            String string = value.trim().toUpperCase();
            if (string.equals("ENGLISH")) {
                return "EN";
            }
            if (string.equals("SIMPLIFIED_CHINESE") || string.equals("CHINESESIMPLE") || string.equals("SIMPLIFIED CHINESE")) {
                return "SC";
            }
            if (string.equals("TRADITIONAL_CHINESE") || string.equals("CHINESECOMPLEX") || string.equals("TRADITIONAL CHINESE")) {
                return "TC";
            }
            if (string.equals("RUSSIAN") || string.equals("RUSSIA")) {
                return "RU";
            }
            if (string.equals("JAPANESE")) {
                return "JA";
            }
            if (string.equals("FRENCH")) {
                return "FR";
            }
            if (string.equals("GERMAN")) {
                return "DE";
            }
            if (string.equals("DUTCH")) {
                return "NL";
            }
            if (string.equals("PORTUGUESE")) {
                return "PT";
            }
            if (string.equals("SPANISH")) {
                return "ES";
            }
            if (string.equals("KOREAN")) {
                return "KO";
            }
            if (string.equals("ITALIAN")) {
                return "IT";
            }
            return string;
        }
        if (type.equals("wifi_mode")) {
            String string = value.trim().toLowerCase();
            if (string.equals("ap")) {
                return "ap";
            }
            if (string.equals("sta")) {
                return "station";
            }
            return string;
        }
        if (type.equals("mode")) {
            String string = value.toLowerCase();
            if (string.equalsIgnoreCase("photo mode")) {
                return "photo";
            }
            if (string.equalsIgnoreCase("video mode")) {
                return "video";
            }
            return string.trim();
        }
        // "3 Pics" becomes "3".
        if (type.equals("photo_burst")) {
            value = value.toLowerCase();
            value = value.replace(" pics", "");
            return value;
        }
        // Any type containing "stamp" is lowercased with " and " replaced by "/", so "Date and
        // Time" becomes "date/time".
        if (type.contains("stamp")) {
            value = value.toLowerCase();
            value = value.replace(" and ", "/");
            return value;
        }
        if (type.equals("wifi_enable")) {
            if (value.equalsIgnoreCase("enabled")) {
                return "on";
            }
            if (value.equalsIgnoreCase("disabled")) {
                return "off";
            }
            return value.trim();
        }
        return value.trim();
    }

    /**
     * Tears down the session and returns the close command's reply, or success when none was sent.
     * The close command (msg_id 258) must go before stopped is set, because sendCommandRaw answers
     * -26 afterwards; it is skipped when already stopped, with no token, or on a socket whose port
     * is 0. Then the queue is cleared, the listener and transport released, any blocked
     * dispatchEvent freed and the caches reset.
     */
    @Override
    public HashMap<String, Object> closeSession(int timeout) {
        HashMap<String, Object> result;
        if (this.connectWaiter != null) {
            this.connectWaiter.cancel();
        }
        this.socketDownloader.stop(null, null, null, false, true);
        this.customDownloader.stop(null, null, null, false, true);
        if (!(this.stopped || this.sessionToken <= -1 || this.socketMode && this.socketClient.getPort() == 0)) {
            result = this.sendCommand(this.buildJsonString("msg_id", 258), 258, false, timeout);
        } else {
            result = this.buildResult(0, new Object[0]);
        }
        this.stopped = true;
        this.requestQueue.clear();
        this.stopReceiving();
        if (this.socketMode) {
            this.socketClient.disconnect();
        } else {
            this.bleClient.disconnect();
        }
        if (this.stopWaiter != null) {
            this.stopWaiter.cancel();
        }
        this.resetSessionState();
        return result;
    }

    /**
     * Sends a text configuration block with msg_id 1538; the Wi-Fi setters use it for KEY=value
     * lines.
     */
    protected HashMap<String, Object> sendRawCommand(int timeout, String command) {
        if (command == null) {
            return this.buildResult(-5, new Object[0]);
        }
        return this.sendCommand(this.buildJsonString("msg_id", 1538, "param", command), 1538, false, timeout);
    }

    /**
     * forceSend decides whether the reply is awaited under msg_id 1537 or the request is queued
     * with a null requestId.
     */
    protected HashMap<String, Object> queryStatus(int timeout, boolean forceSend) {
        return this.sendCommand(this.buildJsonString("msg_id", 1537), forceSend ? 1537 : null, false, timeout);
    }

    /**
     * Lists files in one of two ways. When firmwareApiVersion is set, msg_id 2051 returns the
     * whole list and path is ignored. Otherwise it needs path: it reads the current directory with
     * getPassword, changes directory with msg_id 1283 when different, and lists with msg_id 1282.
     * Each entry becomes a map with name, path and, when known, date and size.
     */
    @Override
    protected HashMap<String, Object> listFiles(String path, int timeout) {
        String directory = path;
        if (this.firmwareApiVersion > -1) {
            HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 2051), 2051, false, timeout);
            if (result.get("errorCode").equals(0)) {
                try {
                    JSONArray files = new JSONArray(result.get("list").toString());
                    ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                    for (int i = 0; i < files.length(); ++i) {
                        JSONObject fileJson = files.getJSONObject(i);
                        String name = fileJson.getString("n");
                        // Names are made absolute under mediaRoot with one leading slash dropped:
                        // with root "/tmp/SD0/", "/DCIM/a.mp4" gives path "/tmp/SD0/DCIM/a.mp4"
                        // and name "a.mp4".
                        StringBuilder builder = new StringBuilder().append(this.mediaRoot);
                        if (name.startsWith("/")) {
                            name = name.substring(1);
                        }
                        String filePath = builder.append(name).toString();
                        String[] parts = filePath.split("/");
                        String fileName = parts[parts.length - 1];
                        HashMap<String, Object> item = new HashMap<>();
                        item.put("name", fileName);
                        item.put("path", filePath);
                        // "st" is in seconds and formatted in the device's time zone; a missing st
                        // formats as epoch zero, and a missing "s" gives size "-1".
                        item.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Long.valueOf(fileJson.optLong("st", 0L) * 1000L)));
                        item.put("size", String.valueOf(fileJson.optLong("s", -1L)));
                        Iterator<String> keys = fileJson.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (key.equals("n") || key.equals("st") || key.equals("s")) continue;
                            Object value = fileJson.get(key);
                            // Short keys d and p are renamed duration and priority; other extra
                            // keys are copied, stringified unless Boolean.
                            if (key.equals("d")) {
                                key = "duration";
                                value = value.toString();
                            } else if (key.equals("p")) {
                                key = "priority";
                                value = value.toString();
                            } else if (!(value instanceof Boolean)) {
                                value = value.toString();
                            }
                            item.put(key, value);
                        }
                        list.add(item);
                    }
                    return this.buildResult(0, "param", list);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return this.buildResult(-6, new Object[0]);
                }
            }
            return result;
        }
        if (path == null) {
            return this.buildResult(-5, new Object[0]);
        }
        if (!path.endsWith("/")) {
            directory = path + "/";
        }
        HashMap<String, Object> result = this.getPassword(timeout);
        if (result.get("errorCode").equals(0)) {
            // Directory change only when needed; pathsMatch ignores slashes, so "/tmp/SD0/" and
            // "tmp/SD0/" count as equal.
            if (!this.pathsMatch(directory, (String) result.get("param"))) {
                HashMap<String, Object> changeResult = this.sendStringCommand(directory, timeout);
                if (!changeResult.get("errorCode").equals(0)) {
                    return changeResult;
                }
            }
            HashMap<String, Object> listing = this.sendCommand(this.buildJsonString("msg_id", 1282, "param", "-D -S"), 1282, false, timeout);
            if (listing.get("errorCode").equals(0)) {
                try {
                    JSONArray files = new JSONArray(listing.get("listing").toString());
                    ArrayList<HashMap<String, Object>> list = new ArrayList<>();
                    for (int i = 0; i < files.length(); ++i) {
                        JSONObject fileJson = files.getJSONObject(i);
                        // Each entry is a one-key object, name to "size bytes|date"; "1024
                        // bytes|<date>" gives size "1024". Entries that do not split into exactly
                        // two parts keep only name and path.
                        String name = fileJson.names().getString(0);
                        String filePath = directory + name;
                        String description = fileJson.optString(name);
                        String[] parts;
                        if (description != null) {
                            parts = description.split("\\|");
                        } else {
                            parts = new String[0];
                        }
                        HashMap<String, Object> item = new HashMap<>();
                        item.put("name", name);
                        item.put("path", filePath);
                        if (parts.length == 2) {
                            String size = parts[0].replace(" bytes", "");
                            item.put("date", parts[1]);
                            item.put("size", size);
                        }
                        list.add(item);
                    }
                    return this.buildResult(0, "param", list);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return this.buildResult(-6, new Object[0]);
                }
            }
            return listing;
        }
        return result;
    }

    /**
     * msg_id 1287 for a file; a negative sentSize leaves "sent_size" out. The socket download's
     * onResume calls it with -1 to read back "transferred_size".
     */
    protected HashMap<String, Object> readFileRange(String path, long sentSize, int timeout) {
        if (path == null) {
            return this.buildResult(-5, new Object[0]);
        }
        if (sentSize < 0L) {
            return this.sendCommand(this.buildJsonString("msg_id", 1287, "param", path), 1287, false, timeout);
        }
        return this.sendCommand(this.buildJsonString("msg_id", 1287, "param", path, "sent_size", sentSize), 1287, false, timeout);
    }

    /**
     * msg_id 1285; the socket file download passes the local file length as offset and 0 as
     * fetch_size, and reads the total size from the reply's "size".
     */
    protected HashMap<String, Object> sendFileChunk(String path, long offset, long fetchSize, int timeout) {
        if (path == null) {
            return this.buildResult(-5, new Object[0]);
        }
        return this.sendCommand(this.buildJsonString("msg_id", 1285, "param", path, "offset", offset, "fetch_size", fetchSize), 1285, false, timeout);
    }

    /**
     * Public writes may stop the view finder and retry once if the camera refuses; internal writes
     * from initSession pass false.
     */
    @Override
    protected HashMap<String, Object> setSetting(String type, String value, int timeout) {
        return this.applySettingInternal(type, value, true, timeout);
    }

    /**
     * Writes one setting by normalized name. Read-only names, and "status" once listed, are
     * rejected with -5. Synthetic settings map to dedicated commands; everything else uses msg_id
     * 2 with the camera token and raw option spelling. On success "type" is added, and when the
     * reply has no param a state string tells the caller what happens next.
     */
    protected HashMap<String, Object> applySettingInternal(String type, String value, boolean retryAfterStop, int timeout) {
        String param = value;
        if (type == null) {
            return this.buildResult(-5, new Object[0]);
        }
        if (type.equals("zoom_max") || type.equals("camera_free") || type.equals("battery_level") || type.equals("wifi_ip")
                || (this.attributeListed && type.equals("status"))) {
            return this.buildResult(-5, new Object[0]);
        }
        HashMap<String, Object> result;
        if (type.equals("zoom_current")) {
            if (value == null) {
                return this.buildResult(-5, new Object[0]);
            }
            result = this.sendTypedCommand("fast", value, timeout);
        } else if (type.equals("format")) {
            result = this.formatStorage(timeout);
        } else if (type.equals("wifi")) {
            String[] parts;
            // Value must be "ssid|password" with exactly two parts. With the brand flag it is sent
            // as given; otherwise it becomes "AP_SSID=...\nAP_PASSWD=..." lines.
            if (value == null || (parts = value.split("\\|")).length != 2) {
                return this.buildResult(-5, new Object[0]);
            }
            String config;
            if (this.aoniBrand) {
                config = parts[0] + "|" + parts[1];
            } else {
                config = "AP_SSID=" + parts[0] + "\nAP_PASSWD=" + parts[1];
            }
            result = this.sendRawCommand(timeout, config);
        } else if (type.equals("wifi_station")) {
            String[] parts;
            // The appended "| " lets an empty password pass: "cam|pw" splits into three parts,
            // "cam|" becomes "cam|| " and still gives three parts with an empty password, while
            // "cam" alone gives two and is rejected.
            if (value == null || (parts = (value + "| ").split("\\|")).length != 3) {
                return this.buildResult(-5, new Object[0]);
            }
            result = this.sendRawCommand(timeout, "ESSID=" + parts[0] + "\nPASSWORD=" + parts[1]);
        } else if (type.equals("wifi_mode")) {
            String config;
            if (value != null && value.equals("ap")) {
                config = "WIFI_MODE=" + this.mapOptionValue(type, value);
            } else {
                if (value == null || !value.equals("station")) {
                    return this.buildResult(-5, new Object[0]);
                }
                // Switching to station while the camera is in AP mode also passes the phone's
                // device name and the AP SSID as STA_DEVICE_NAME; over BLE a -1 from the info
                // request becomes -31.
                HashMap<String, Object> wifiInfo = this.getWifiInfo(timeout);
                String deviceName = null;
                String ssid = null;
                String mode = null;
                if (wifiInfo.get("errorCode").equals(0)) {
                    String text = (String) wifiInfo.get("param");
                    if (text != null) {
                        deviceName = this.connectionManager.getDeviceName();
                        for (String line : text.split("\n")) {
                            if (line.contains("AP_SSID=")) {
                                ssid = line.replace("AP_SSID=", "");
                            } else if (line.contains("WIFI_MODE=")) {
                                mode = line.replace("WIFI_MODE=", "");
                            }
                        }
                    }
                } else if (!this.socketMode && wifiInfo.get("errorCode").equals(-1)) {
                    return this.buildResult(-31, new Object[0]);
                }
                if (deviceName != null && ssid != null && mode != null && mode.equals("ap")) {
                    config = "WIFI_MODE=" + this.mapOptionValue(type, value) + "\nSTA_DEVICE_NAME=" + deviceName + "|" + ssid;
                } else {
                    config = "WIFI_MODE=" + this.mapOptionValue(type, value);
                }
            }
            result = this.sendRawCommand(timeout, config);
        } else if (type.equals("wifi_reconnect")) {
            // Over BLE the status query waits for its msg_id 1537 reply; in socket mode it is
            // queued with a null requestId.
            result = this.queryStatus(timeout, !this.socketMode);
        } else if (type.equals("wifi_enable")) {
            if (value != null && value.equals("on")) {
                // Enabling Wi-Fi gets a 20000 ms default instead of the usual 10000.
                result = this.enableWifi(timeout == -1 ? 20000 : timeout);
            } else {
                if (value == null || !value.equals("off")) {
                    return this.buildResult(-5, new Object[0]);
                }
                result = this.disableWifi(timeout, !this.socketMode);
            }
        } else {
            // camera_reset with no value, an empty value or "on" is sent as "on".
            boolean reset = type.equals("camera_reset") && (value == null || value.equals("") || value.equals("on"));
            if (reset) {
                param = "on";
            }
            HashMap<String, Object> setResult;
            if (param != null) {
                // Raw result so the camera's rval can be checked for the refusal codes below
                // before it is mapped.
                setResult = this.sendCommand(this.buildJsonString("msg_id", 2, "type", this.toCommandType(type), "param", this.mapOptionValue(type, param)), 2, true, timeout);
            } else {
                setResult = this.sendCommand(this.buildJsonString("msg_id", 2, "type", this.toCommandType(type)), 2, true, timeout);
            }
            if (!setResult.get("errorCode").equals(0)) {
                return setResult;
            }
            Object rval = setResult.get("rval");
            // the camera refuses some settings while the view finder runs; stop it and retry
            if (!this.recordingOn && retryAfterStop && rval != null && (rval.equals(-14) || rval.equals(-21))) {
                // A camera that is recording gives -30 instead of being stopped. Otherwise the
                // stream is stopped, the same write sent again with a normal result, and on legacy
                // sessions, except for camera_reset, none mode forced again; the retry's error is
                // reported before the mode error.
                HashMap<String, Object> status = this.queryValue("status", timeout);
                if (!status.get("errorCode").equals(0)) {
                    return status;
                }
                if (status.get("param").equals("record")) {
                    return this.buildResult(-30, new Object[0]);
                }
                HashMap<String, Object> stopResult = this.stopRecording(timeout);
                if (!stopResult.get("errorCode").equals(0)) {
                    return stopResult;
                }
                String retryPayload;
                if (param != null) {
                    retryPayload = this.buildJsonString("msg_id", 2, "type", this.toCommandType(type), "param", this.mapOptionValue(type, param));
                } else {
                    retryPayload = this.buildJsonString("msg_id", 2, "type", this.toCommandType(type));
                }
                result = this.sendCommand(retryPayload, 2, false, timeout);
                HashMap<String, Object> modeResult;
                if (!reset && this.legacyProtocol) {
                    modeResult = this.setNoneMode(timeout);
                } else {
                    modeResult = null;
                }
                if (!result.get("errorCode").equals(0)) {
                    return result;
                }
                if (modeResult != null && !modeResult.get("errorCode").equals(0)) {
                    return modeResult;
                }
            } else {
                // Any other rval is mapped, e.g. rval -4 becomes -3.
                result = this.normalizeResult(setResult);
            }
        }
        if (!result.get("errorCode").equals(0)) {
            return result;
        }
        result.put("type", type);
        if (!result.containsKey("param")) {
            String state;
            if (type.equals("wifi")) {
                if (this.aoniBrand) {
                    state = "reset_after_disconnect";
                } else {
                    state = "reset_after_camera_wifi_restart";
                }
            } else if (type.equals("wifi_ssid") || type.equals("wifi_password") || type.equals("wifi_station")
                    || type.equals("wifi_station_ssid") || type.equals("wifi_station_password")
                    || type.equals("wifi_mode")) {
                state = "reset_after_camera_wifi_restart";
            } else if (this.socketMode && (type.equals("wifi_reconnect") || type.equals("wifi_enable") && param != null && param.equals("off"))
                    || type.equals("camera_reset")) {
                this.sessionToken = -1;
                this.closeSession(timeout);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(200L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (CameraControl.this.listener != null) {
                            CameraListener cameraListener = CameraControl.this.listener;
                            CameraControl.this.listener = null;
                            cameraListener.onDisconnected();
                        }
                    }
                }).start();
                state = "reset_immediate";
            } else {
                // Other settings return without a state. Over BLE, turning Wi-Fi on reads wifi_ip,
                // which refreshes cameraIp through getWifiStatus, and turning it off clears
                // cameraIp.
                if (!type.equals("wifi_reconnect")) {
                    if (!type.equals("wifi_enable")) {
                        return result;
                    }
                    if (!this.socketMode) {
                        if (param != null && param.equals("on")) {
                            HashMap<String, Object> ipResult = this.queryValue("wifi_ip", timeout);
                            if (!ipResult.get("errorCode").equals(0)) {
                                return ipResult;
                            }
                        } else if (param != null && param.equals("off")) {
                            this.cameraIp = null;
                        }
                    }
                }
                state = "complete";
            }
            result.put("param", state);
        }
        return result;
    }

    /**
     * Opens the transport and runs initSession; connected becomes true only on full success, and
     * any failure closes the session before returning. SessionGuard refusing gives -7. The socket
     * is connected on port 7878 unless it is already on that port. Over BLE the link is connected
     * if needed, the command service and both characteristics must exist, and notifications are
     * enabled on the three characteristics; failure gives the mapped BLE status or -2.
     */
    @Override
    public HashMap<String, Object> openSession(String address, byte[] initPayload, boolean legacyProtocol, boolean reserved, int timeout) {
        if (!SessionGuard.isAllowed()) {
            return this.buildResult(-7, new Object[0]);
        }
        this.connected = false;
        this.stopped = false;
        this.socketMode = this.bleClient == null;
        if (this.socketMode) {
            if (this.socketClient.getPort() != 7878 && !this.socketClient.connect(address, 7878, 1000)) {
                this.closeSession(timeout);
                return this.buildResult(-2, new Object[0]);
            }
            this.socketClient.setListener(this);
            this.startReceiving();
            this.cameraIp = address;
        } else {
            int[] status = {0};
            long timeoutMs = timeout == -1 ? 10000L : timeout;
            if (!this.bleClient.isConnected() && !this.bleClient.connect(185, 30000L)
                    || !this.bleClient.getServiceUuids().contains(SERVICE_UUID)
                    || !this.bleClient.getCharacteristicUuids(SERVICE_UUID).contains(WRITE_CHAR_UUID)
                    || !this.bleClient.getCharacteristicUuids(SERVICE_UUID).contains(READ_CHAR_UUID)
                    || !this.bleClient.setNotification(SERVICE_UUID, WRITE_CHAR_UUID, true, timeoutMs, status)
                    || !this.bleClient.setNotification(SERVICE_UUID, READ_CHAR_UUID, true, timeoutMs, status)
                    || !this.bleClient.setNotification(SERVICE2_UUID, CHAR2_UUID, true, timeoutMs, status)) {
                this.closeSession(timeout);
                return this.buildResult(status[0] != 0 ? this.toErrorCode(status[0]) : -2, new Object[0]);
            }
            this.bleClient.setListener(this);
            this.startReceiving();
        }
        this.legacyProtocol = legacyProtocol;
        HashMap<String, Object> result = this.initSession(initPayload, timeout);
        if (result.get("errorCode").equals(0)) {
            this.connected = true;
        } else {
            this.closeSession(timeout);
        }
        return result;
    }

    /**
     * Returns settings either as a flat name-to-value map (full false) or, when full, as a list of
     * attribute maps with options. With firmwareApiVersion set it uses fetchSettingList. Otherwise
     * msg_id 3 gives single-key objects; a full query registers every token, a partial one keeps
     * only names already known. Synthetic settings are then added from their own commands.
     */
    protected HashMap<String, Object> queryAllSettings(boolean full, int timeout) {
        if (this.firmwareApiVersion > -1) {
            HashMap<String, Object> listResult = this.fetchSettingList(timeout);
            if (!listResult.get("errorCode").equals(0)) {
                return listResult;
            }
            if (full) {
                return listResult;
            }
            HashMap<String, Object> result = this.buildResult(0, new Object[0]);
            for (HashMap<String, Object> item : (ArrayList<HashMap<String, Object>>) listResult.get("param")) {
                String key = (String) item.get("type");
                String value = (String) item.get("param");
                // fetchSettingList has just registered every type it returned, so this keeps every
                // listed setting.
                if (!this.tokenNameMap.containsKey(key)) continue;
                result.put(key, value);
            }
            return result;
        }
        HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 3), 3, false, timeout);
        if (result.get("errorCode").equals(0)) {
            try {
                JSONArray settings = new JSONArray(result.get("param").toString());
                HashMap<String, Object> map = this.buildResult(0, new Object[0]);
                for (int i = 0; i < settings.length(); ++i) {
                    JSONObject setting = settings.getJSONObject(i);
                    String key = setting.names().getString(0);
                    String value = setting.getString(key);
                    String type = this.toSettingName(key);
                    String normalizedValue = this.normalizeSettingValue(type, value);
                    if (full) {
                        this.tokenNameMap.put(type, key);
                    } else if (!this.tokenNameMap.containsKey(type)) continue;
                    map.put(type, normalizedValue);
                }
                HashMap<String, Object> entry;
                HashMap<String, Object> object;
                // Status comes from app_status when a full list lacked it or status was already
                // listed; success also locks "status" against writes.
                if ((full && !map.containsKey("status") || this.attributeListed) && (entry = this.queryValue("app_status", timeout)).get("errorCode").equals(0)) {
                    this.tokenNameMap.put("status", "app_status");
                    map.put("status", entry.get("param"));
                    this.attributeListed = true;
                }
                // Zoom is added only when both max and current can be read.
                if ((full || this.tokenNameMap.containsKey("zoom_max") || this.tokenNameMap.containsKey("zoom_current")) && (entry = this.getMaxZoom(timeout)).get("errorCode").equals(0) && (object = this.getCurrentZoom(timeout)).get("errorCode").equals(0)) {
                    this.tokenNameMap.put("zoom_max", "zoom_max");
                    map.put("zoom_max", entry.get("param"));
                    this.tokenNameMap.put("zoom_current", "zoom_current");
                    map.put("zoom_current", object.get("param"));
                }
                if ((full || this.tokenNameMap.containsKey("camera_free")) && (entry = this.getFreeSpace(timeout)).get("errorCode").equals(0)) {
                    this.tokenNameMap.put("camera_free", "camera_free");
                    map.put("camera_free", entry.get("param"));
                }
                if ((full || this.tokenNameMap.containsKey("battery_level")) && (entry = this.getBatteryLevel(timeout)).get("errorCode").equals(0)) {
                    this.tokenNameMap.put("battery_level", "battery_level");
                    map.put("battery_level", entry.get("param"));
                }
                // Set-only settings have no readable value and are listed with an empty one.
                if (full || this.tokenNameMap.containsKey("format")) {
                    this.tokenNameMap.put("format", "format");
                    map.put("format", "");
                }
                if (full || this.tokenNameMap.containsKey("wifi_reconnect")) {
                    this.tokenNameMap.put("wifi_reconnect", "wifi_reconnect");
                    map.put("wifi_reconnect", "");
                }
                // One Wi-Fi status reply serves wifi_enable, wifi_mode and wifi_ip, passed as the
                // prefetched map so getSettingValue sends nothing more.
                if (full || this.tokenNameMap.containsKey("wifi_enable") || this.tokenNameMap.containsKey("wifi_mode") || this.tokenNameMap.containsKey("wifi_ip")) {
                    entry = this.getWifiStatus(timeout);
                    if (entry.get("errorCode").equals(0)) {
                        object = this.getSettingValue("wifi_enable", entry, null, timeout);
                        if (object.get("errorCode").equals(0)) {
                            this.tokenNameMap.put("wifi_enable", "wifi_enable");
                            map.put("wifi_enable", object.get("param"));
                        }
                        object = this.getSettingValue("wifi_mode", entry, null, timeout);
                        if (object.get("errorCode").equals(0)) {
                            this.tokenNameMap.put("wifi_mode", "wifi_mode");
                            map.put("wifi_mode", object.get("param"));
                        }
                        object = this.getSettingValue("wifi_ip", entry, null, timeout);
                        if (object.get("errorCode").equals(0)) {
                            this.tokenNameMap.put("wifi_ip", "wifi_ip");
                            map.put("wifi_ip", object.get("param"));
                        }
                    }
                }
                // With the brand flag only "wifi" is read, through queryValue; otherwise one Wi-Fi
                // info reply serves both wifi and wifi_station, and a BLE -1 lists both as
                // "unknown".
                if (full || this.tokenNameMap.containsKey("wifi") || this.tokenNameMap.containsKey("wifi_station")) {
                    if (this.aoniBrand) {
                        entry = this.queryValue("wifi", timeout);
                        if (entry.get("errorCode").equals(0)) {
                            this.tokenNameMap.put("wifi", "wifi");
                            map.put("wifi", entry.get("param"));
                        }
                    } else {
                        entry = this.getWifiInfo(timeout);
                        if (entry.get("errorCode").equals(0)) {
                            object = this.getSettingValue("wifi", null, entry, timeout);
                            if (object.get("errorCode").equals(0)) {
                                this.tokenNameMap.put("wifi", "wifi");
                                map.put("wifi", object.get("param"));
                            }
                            object = this.getSettingValue("wifi_station", null, entry, timeout);
                            if (object.get("errorCode").equals(0)) {
                                this.tokenNameMap.put("wifi_station", "wifi_station");
                                map.put("wifi_station", object.get("param"));
                            }
                        } else if (!this.socketMode && entry.get("errorCode").equals(-1)) {
                            this.tokenNameMap.put("wifi", "wifi");
                            map.put("wifi", "unknown");
                            this.tokenNameMap.put("wifi_station", "wifi_station");
                            map.put("wifi_station", "unknown");
                        }
                    }
                }
                if (full) {
                    ArrayList<HashMap<String, Object>> param = new ArrayList<>();
                    // Each setting's attributes come from getSettingInfo, whose "param" becomes
                    // "options"; if any one fails the whole query returns that error.
                    for (Map.Entry<String, Object> name : map.entrySet()) {
                        String settingName = name.getKey();
                        Object settingValue = name.getValue();
                        if (settingName.equals("errorCode")) continue;
                        HashMap<String, Object> attributes = new HashMap<>();
                        attributes.put("type", settingName);
                        attributes.put("param", settingValue);
                        entry = this.getSettingInfo(settingName, timeout);
                        if (!entry.get("errorCode").equals(0)) {
                            return entry;
                        }
                        for (Map.Entry<String, Object> info : entry.entrySet()) {
                            String infoKey = info.getKey();
                            Object infoValue = info.getValue();
                            if (infoKey.equals("errorCode")) continue;
                            if (infoKey.equals("param")) {
                                attributes.put("options", infoValue.toString());
                                continue;
                            }
                            if (!(infoValue instanceof Boolean)) {
                                infoValue = infoValue.toString();
                            }
                            attributes.put(infoKey, infoValue);
                        }
                        param.add(attributes);
                    }
                    return this.buildResult(0, "param", param);
                }
                return map;
            } catch (JSONException e) {
                e.printStackTrace();
                return this.buildResult(-6, new Object[0]);
            }
        }
        return result;
    }

    /**
     * Treats the bytes as JSON command text and sends them through handleJsonResponse; null is -5.
     */
    @Override
    protected HashMap<String, Object> handleBytesCommand(byte[] data, int timeout) {
        if (data == null) {
            return this.buildResult(-5, new Object[0]);
        }
        return this.handleJsonResponse(new String(data), timeout);
    }

    /**
     * Forwards download progress to the listener. File progress is forwarded in every state;
     * thumbnail progress in socket mode skips DOWNLOADING updates, and the thumbnail form also
     * passes isMovie.
     */
    @Override
    public void onDownloadProgress(FileDownloader filedownloader, final DownloadItem item, final long offset, final long len, final DownloadError error) {
        if (this.listener != null) {
            if (item.mediaType == DownloadItem.MediaType.MEDIA_TYPE_FILE) {
                this.listener.onProgress(item.tag, item.file, item.remotePath, offset, len, item.info, error);
            } else if (item.mediaType == DownloadItem.MediaType.MEDIA_TYPE_THUMB && (!this.socketMode || error != DownloadError.DOWNLOADING)) {
                this.listener.onProgress(item.tag, item.file, item.remotePath, offset, len, item.info, item.isMovie, error);
            }
        }
    }

    @Override
    protected void setListener(CameraListener cameraListener) {
        this.listener = cameraListener;
    }

    /**
     * Clearing the token first makes closeSession skip the close command on a link that is already
     * gone; the listener is cleared before the call so onDisconnected is reported once.
     */
    @Override
    public void onDisconnected(BleClient client) {
        this.sessionToken = -1;
        this.closeSession(0);
        if (this.listener != null) {
            CameraListener cameraListener = this.listener;
            this.listener = null;
            cameraListener.onDisconnected();
        }
    }

    /**
     * Fetches a thumbnail into file. Socket mode downloads it from port 8787 after querying file
     * info (msg_id 1026) and thumbnail info (msg_id 1025), then checks the MD5. Over BLE the
     * transfer is requested on CHAR2 and read back chunk by chunk. A null file or path is reported
     * asynchronously through onDownloadProgress instead.
     */
    @Override
    protected void downloadThumbnail(final Object tag, final File file, final String path, final boolean md5, final int retry, final int timeout) {
        if (file != null && path != null) {
            if (this.socketMode) {
                this.socketDownloader.download(DownloadItem.MediaType.MEDIA_TYPE_THUMB, tag, file, path, md5, retry, this.cameraIp, 8787, false, timeout == -1 ? 10000 : timeout, new DownloadCallback() {

                    @Override
                    public boolean onPrepare(DownloadItem key, DownloadTask downloadtask) {
                        HashMap<String, Object> info = CameraControl.this.fetchFileInfo(key.remotePath, timeout);
                        if (info.get("errorCode").equals(0)) {
                            for (Map.Entry<String, Object> entry : info.entrySet()) {
                                String value = entry.getKey();
                                Object object = entry.getValue();
                                if (value.equals("errorCode")) continue;
                                // media_type "mov" marks the item as a movie, so the thumbnail
                                // info request below asks for "idr" instead of "thumb".
                                if (value.equals("media_type")) {
                                    key.isMovie = object.equals("mov");
                                    key.info.put(value, object.toString());
                                    continue;
                                }
                                if (value.equals("attr")) {
                                    key.info.put(value, object.toString());
                                    // An attr of "r" also adds permission "readonly"; other
                                    // attribute values are copied as strings unless Boolean.
                                    if (!object.equals("r")) continue;
                                    key.info.put("permission", "readonly");
                                    continue;
                                }
                                if (object instanceof Boolean) {
                                    key.info.put(value, object);
                                    continue;
                                }
                                key.info.put(value, object.toString());
                            }
                        }
                        HashMap<String, Object> chunk = CameraControl.this.fetchThumbnailInfo(key.remotePath, key.isMovie ? "idr" : "thumb", timeout);
                        // Only -13 fails the download outright; any other reply without a "size"
                        // fails as source not found.
                        DownloadError error = chunk.get("errorCode").equals(-13) ? DownloadError.DOWNLOAD_FAIL : null;
                        if (error == null) {
                            CameraControl.this.md5Sum = chunk.get("md5sum");
                            Object size = chunk.get("size");
                            if (size != null) {
                                key.fileSize = Long.parseLong(size.toString());
                            } else {
                                error = DownloadError.DOWNLOAD_SOURCE_NOT_FOUND;
                            }
                        }
                        if (error != null) {
                            downloadtask.fail(error);
                        } else {
                            downloadtask.complete();
                        }
                        return true;
                    }

                    @Override
                    public void onVerify(DownloadItem key, DownloadTask downloadtask) {
                        String md5sum = Md5Util.md5(key.file);
                        // The camera's md5sum is compared ignoring spaces and case; a mismatch or
                        // missing sum deletes the file and fails.
                        if (CameraControl.this.md5Sum == null || !CameraControl.this.md5Sum.toString().replace(" ", "").equalsIgnoreCase(md5sum)) {
                            key.file.delete();
                            downloadtask.fail(DownloadError.DOWNLOAD_FAIL);
                            return;
                        }
                        downloadtask.complete();
                    }

                    @Override
                    public void onStopRequested(DownloadItem key, DownloadTask downloadtask) {
                        downloadtask.fail(DownloadError.DOWNLOAD_CANNOT_STOP);
                    }
                });
            } else {
                this.socketDownloader.download(DownloadItem.MediaType.MEDIA_TYPE_THUMB, tag, file, path, md5, retry, new DownloadCallback() {

                    @Override
                    public boolean onPrepare(final DownloadItem key, DownloadTask downloadtask) {
                        // Any earlier copy is removed first, since the reader thread writes the
                        // file from the start.
                        key.file.delete();
                        HashMap<String, Object> info = CameraControl.this.fetchFileInfo(key.remotePath, timeout);
                        if (info.get("errorCode").equals(0)) {
                            for (Map.Entry<String, Object> entry : info.entrySet()) {
                                String object = entry.getKey();
                                Object value = entry.getValue();
                                if (object.equals("errorCode")) continue;
                                if (object.equals("media_type")) {
                                    key.info.put(object, value.toString());
                                    continue;
                                }
                                if (object.equals("attr")) {
                                    key.info.put(object, value.toString());
                                    if (!value.equals("r")) continue;
                                    key.info.put("permission", "readonly");
                                    continue;
                                }
                                if (value instanceof Boolean) {
                                    key.info.put(object, value);
                                    continue;
                                }
                                key.info.put(object, value.toString());
                            }
                        }
                        // The CHAR2 request is {"action":"datastart","file":path}; it is queued
                        // with a null requestId and its execute writes it and waits for the CHAR2
                        // notification.
                        JSONObject json = new JSONObject();
                        try {
                            json.put("action", "datastart");
                            json.put("file", path);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            downloadtask.fail(DownloadError.DOWNLOAD_FAIL);
                            return true;
                        }
                        final String payload = json.toString();
                        CommandRequest request = new CommandRequest(payload) {

                            @Override
                            public void execute() {
                                final Waiter waiter = new Waiter();
                                CameraControl.this.downloadWaiter = waiter;
                                String value = payload;
                                if (CameraControl.this.encryptionKey != null) {
                                    byte[] bytes = Crypto.encrypt(value.getBytes(), CameraControl.this.encryptionKey);
                                    if (bytes == null) {
                                        Logger.log("FNAmba3Control", "writeCharacteristic(" + CameraControl.CHAR2_UUID + ") can not be encoded: " + value);
                                        return;
                                    }
                                    value = new String(bytes);
                                }
                                int[] status = new int[]{0};
                                long timeoutMs = timeout == -1 ? 10000L : timeout;
                                if (CameraControl.this.bleClient.writeCharacteristic(SERVICE2_UUID, CHAR2_UUID, value, timeoutMs, status) != null) {
                                    waiter.waitFor(timeout != -1 ? timeout : 10000L);
                                    CameraControl.this.downloadWaiter = null;
                                    if (waiter.isDone()) {
                                        HashMap<String, Object> result = (HashMap<String, Object>) waiter.getResult();
                                        String resultStr = new JSONObject(result).toString();
                                        // A reply with "filesize" starts a reader thread and ends
                                        // the request with 0 at once; the transfer's outcome is
                                        // reported later through socketDownloader.finish. A
                                        // filesize outside int range fails parsing and ends the
                                        // request with -6.
                                        if (result.containsKey("filesize")) {
                                            try {
                                                key.fileSize = Integer.parseInt(result.get("filesize").toString());
                                                new Thread(new Runnable() {

                                                    @Override
                                                    public void run() {
                                                        FileOutputStream stream = null;
                                                        try {
                                                            long offset = 0;
                                                            stream = new FileOutputStream(file);
                                                            // Reads CHAR2 until filesize bytes arrive, the
                                                            // session stops, or a read returns null. Reaching
                                                            // the size finishes as DOWNLOADED; a stop deletes
                                                            // the file with DOWNLOAD_STOP; a short read deletes
                                                            // it with a read/write error.
                                                            while (!CameraControl.this.stopped && offset < key.fileSize) {
                                                                byte[] fileData = CameraControl.this.bleClient.readCharacteristic(SERVICE2_UUID, CHAR2_UUID, timeout == -1 ? 10000L : timeout, null);
                                                                if (fileData == null) break;
                                                                stream.write(fileData);
                                                                offset += (long) fileData.length;
                                                            }
                                                            stream.close();
                                                            if (offset >= key.fileSize) {
                                                                CameraControl.this.socketDownloader.finish(DownloadState.DOWNLOADED);
                                                            } else if (CameraControl.this.stopped) {
                                                                key.file.delete();
                                                                CameraControl.this.socketDownloader.finish(DownloadState.DOWNLOAD_STOP);
                                                            } else {
                                                                key.file.delete();
                                                                CameraControl.this.socketDownloader.finish(DownloadState.DOWNLOAD_READ_WRITE_ERROR);
                                                            }
                                                        } catch (IOException e) {
                                                            e.printStackTrace();
                                                            key.file.delete();
                                                            CameraControl.this.socketDownloader.finish(DownloadState.DOWNLOAD_READ_WRITE_ERROR);
                                                        } finally {
                                                            if (stream != null) {
                                                                try {
                                                                    stream.close();
                                                                } catch (IOException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }).start();
                                                finishWith(resultStr, 0, new Object[0]);
                                            } catch (NumberFormatException e) {
                                                e.printStackTrace();
                                                finishWith(resultStr, -6, new Object[0]);
                                            }
                                        } else if (result.containsKey("rval")) {
                                            // A reply with rval but no filesize ends the request
                                            // with the mapped code; one with neither gives -6.
                                            finishWith(resultStr, CameraControl.this.mapRval(result), new Object[0]);
                                        } else {
                                            finishWith(resultStr, -6, new Object[0]);
                                        }
                                    } else {
                                        // No CHAR2 reply within the timeout ends with -4.
                                        finishWith("null", -4, new Object[0]);
                                    }
                                } else {
                                    CameraControl.this.downloadWaiter = null;
                                    // A failed write clears downloadWaiter and reports the mapped
                                    // BLE status or -3.
                                    int code = status[0] != 0 ? CameraControl.this.toErrorCode(status[0]) : -3;
                                    finishWith("writeCharacteristic fail", code, new Object[0]);
                                }
                            }
                        };
                        // onPrepare succeeds when the request returns 0, that is when the reader
                        // thread has started.
                        if (CameraControl.this.requestQueue.submit(request, timeout == -1 ? 10000 : timeout, null).resultCode == 0) {
                            downloadtask.complete();
                        } else {
                            downloadtask.fail(DownloadError.DOWNLOAD_FAIL);
                        }
                        return true;
                    }

                    @Override
                    public void onStopRequested(DownloadItem key, DownloadTask downloadtask) {
                        downloadtask.fail(DownloadError.DOWNLOAD_CANNOT_STOP);
                    }
                });
            }
        } else {
            // Reported on the dispatcher rather than inline: a null file is a create failure,
            // otherwise a missing path is source not found.
            Dispatcher.post(new Runnable() {

                @Override
                public void run() {
                    DownloadItem item = new DownloadItem(DownloadItem.MediaType.MEDIA_TYPE_THUMB, tag, file, path);
                    DownloadError error = file == null ? DownloadError.DOWNLOAD_FILE_CREATE_FAIL : DownloadError.DOWNLOAD_SOURCE_NOT_FOUND;
                    CameraControl.this.onDownloadProgress(null, item, 0L, -1L, error);
                }
            });
        }
    }

    /**
     * Chooses the route by transport and HTTP port. Socket mode without an HTTP port downloads
     * from port 8787 with resume support; socket mode with a port and a valid URL uses
     * customDownloader over HTTP. A null file or path, or a known port with no usable URL, is
     * reported as create failure or source not found, and any other BLE case as not supported.
     */
    @Override
    protected void downloadFile(final Object tag, final File file, final String path, final boolean md5, final int retry, boolean allowPartial, final int timeout) {
        String port = this.httpDownloadPort;
        URL url;
        if (port != null) {
            String urlString = String.format(Locale.ENGLISH, "http://%s:%s%s", this.cameraIp, port, UrlUtils.encode(path));
            try {
                url = new URL(urlString);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                url = null;
            }
        } else {
            url = null;
        }
        DownloadItem item;
        if (file != null && path != null && this.httpDownloadPort == null) {
            if (this.socketMode) {
                this.socketDownloader.download(DownloadItem.MediaType.MEDIA_TYPE_FILE, tag, file, path, md5, retry, this.cameraIp, 8787, allowPartial, timeout == -1 ? 10000 : timeout, new DownloadCallback() {

                    @Override
                    public void onResume(DownloadItem key, long offset, DownloadTask downloadtask) {
                        // A negative sentSize asks only for the progress; the camera's
                        // "transferred_size" becomes the resume point, and without it resume
                        // fails.
                        Object size = CameraControl.this.readFileRange(key.remotePath, -1L, timeout).get("transferred_size");
                        if (size != null) {
                            key.transferredSize = Long.parseLong(size.toString());
                            downloadtask.complete();
                        } else {
                            downloadtask.fail(DownloadError.DOWNLOAD_CANNOT_STOP);
                        }
                    }

                    @Override
                    public boolean onPrepare(DownloadItem key, DownloadTask downloadtask) {
                        // A new transferWaiter is made before the transfer so the
                        // get_file_complete notification has something to complete and onVerify
                        // has something to wait on.
                        CameraControl.this.transferWaiter = new DownloadTask();
                        HashMap<String, Object> info = CameraControl.this.fetchFileInfo(key.remotePath, timeout);
                        if (info.get("errorCode").equals(0)) {
                            for (Map.Entry<String, Object> entry : info.entrySet()) {
                                String value = entry.getKey();
                                Object object = entry.getValue();
                                if (value.equals("errorCode")) continue;
                                if (value.equals("attr")) {
                                    key.info.put(value, object.toString());
                                    if (!object.equals("r")) continue;
                                    key.info.put("permission", "readonly");
                                    continue;
                                }
                                if (object instanceof Boolean) {
                                    key.info.put(value, object);
                                    continue;
                                }
                                key.info.put(value, object.toString());
                            }
                        }
                        // Offset is the local file's current length, so a partial file resumes
                        // where it ended; the reply's "size" becomes the expected total.
                        HashMap<String, Object> content = CameraControl.this.sendFileChunk(key.remotePath, key.file.length(), 0L, timeout);
                        if (content.get("errorCode").equals(-13)) {
                            downloadtask.fail(DownloadError.DOWNLOAD_FAIL);
                            return true;
                        }
                        Object object = content.get("size");
                        if (object != null) {
                            key.fileSize = Long.parseLong(object.toString());
                            downloadtask.complete();
                        } else {
                            downloadtask.fail(DownloadError.DOWNLOAD_SOURCE_NOT_FOUND);
                        }
                        return true;
                    }

                    @Override
                    public void onVerify(DownloadItem key, DownloadTask downloadtask) {
                        // Waits up to the timeout for get_file_complete. If it is not done, the
                        // task fails with transferWaiter's failure() when it was failed, and with
                        // DOWNLOAD_FAIL on a timeout.
                        DownloadTask waiter = CameraControl.this.transferWaiter;
                        waiter.waitFor(timeout == -1 ? 10000L : timeout);
                        if (CameraControl.this.transferWaiter.isDone()) {
                            downloadtask.complete();
                        } else {
                            downloadtask.fail(waiter.isFailed() ? waiter.failure() : DownloadError.DOWNLOAD_FAIL);
                        }
                    }
                });
                return;
            }
            item = new DownloadItem(DownloadItem.MediaType.MEDIA_TYPE_FILE, tag, file, path);
        } else {
            if (file == null || path == null || this.httpDownloadPort == null || url == null) {
                Dispatcher.post(new Runnable() {

                    @Override
                    public void run() {
                        DownloadItem item = new DownloadItem(DownloadItem.MediaType.MEDIA_TYPE_FILE, tag, file, path);
                        DownloadError error = file == null ? DownloadError.DOWNLOAD_FILE_CREATE_FAIL : DownloadError.DOWNLOAD_SOURCE_NOT_FOUND;
                        CameraControl.this.onDownloadProgress(null, item, 0L, -1L, error);
                    }
                });
                return;
            }
            if (this.socketMode) {
                this.customDownloader.download(DownloadItem.MediaType.MEDIA_TYPE_FILE, tag, file, path, md5, retry, url, 1, allowPartial, timeout == -1 ? 10000 : timeout, new DownloadCallback() {

                    @Override
                    public boolean onPrepare(DownloadItem key, DownloadTask downloadtask) {
                        HashMap<String, Object> info = CameraControl.this.fetchFileInfo(key.remotePath, timeout);
                        if (info.get("errorCode").equals(0)) {
                            for (Map.Entry<String, Object> entry : info.entrySet()) {
                                String value = entry.getKey();
                                Object object = entry.getValue();
                                if (value.equals("errorCode")) continue;
                                if (value.equals("attr")) {
                                    key.info.put(value, object.toString());
                                    if (!object.equals("r")) continue;
                                    key.info.put("permission", "readonly");
                                    continue;
                                }
                                if (object instanceof Boolean) {
                                    key.info.put(value, object);
                                    continue;
                                }
                                key.info.put(value, object.toString());
                            }
                        }
                        downloadtask.complete();
                        return true;
                    }
                });
                return;
            }
            item = new DownloadItem(DownloadItem.MediaType.MEDIA_TYPE_FILE, tag, file, path);
        }
        this.onDownloadProgress(null, item, 0L, -1L, DownloadError.DOWNLOAD_NOT_SUPPORT);
    }

    /**
     * Calls stop on the downloader serving the current route: customDownloader with no mode or
     * type when HTTP is available, the socket downloader for socket files, and nothing over BLE
     * without HTTP.
     */
    @Override
    protected void startFileDownload(String path, boolean md5, int timeout) {
        FileDownloader download = null;
        DownloadMode mode = null;
        DownloadItem.MediaType type = null;
        if (this.httpDownloadPort != null) {
            download = this.customDownloader;
        } else if (this.socketMode) {
            type = DownloadItem.MediaType.MEDIA_TYPE_FILE;
            mode = DownloadMode.SOCKET_DOWNLOAD;
            download = this.socketDownloader;
        }
        if (download != null) {
            download.stop(mode, type, path, md5, true);
        }
    }

    /**
     * Returns the downloader's isDownloading answer for path on the same route choice as
     * startFileDownload; BLE without HTTP gives false.
     */
    @Override
    protected boolean cancelDownload(String path) {
        if (this.httpDownloadPort != null) {
            return this.customDownloader.isDownloading(null, null, path);
        }
        if (this.socketMode) {
            return this.socketDownloader.isDownloading(DownloadMode.SOCKET_DOWNLOAD, DownloadItem.MediaType.MEDIA_TYPE_FILE, path);
        }
        return false;
    }

    /**
     * Needs cameraIp, otherwise -2. Dual-channel cameras get "front" on port 554 and "back" on
     * 8554; others get one "main" URL on the default RTSP port.
     */
    @Override
    protected HashMap<String, Object> getStreamUrls(int timeout) {
        ArrayList<HashMap<String, Object>> param = new ArrayList<>();
        HashMap<String, Object> info = new HashMap<>();
        if (this.cameraIp == null) {
            return this.buildResult(-2, new Object[0]);
        }
        if (this.dualStream) {
            info.put("description", "front");
            info.put("param", String.format(Locale.ENGLISH, "rtsp://%s:554/live", this.cameraIp));
            param.add(info);
            info = new HashMap<>();
            info.put("description", "back");
            info.put("param", String.format(Locale.ENGLISH, "rtsp://%s:8554/live", this.cameraIp));
        } else {
            info.put("description", "main");
            info.put("param", String.format(Locale.ENGLISH, "rtsp://%s/live", this.cameraIp));
        }
        param.add(info);
        return this.buildResult(0, "param", param);
    }

    /**
     * Same null-requestId choice as queryStatus, controlled by forceSend.
     */
    protected HashMap<String, Object> disableWifi(int timeout, boolean forceSend) {
        return this.sendCommand(this.buildJsonString("msg_id", 1540), forceSend ? 1540 : null, false, timeout);
    }

    /**
     * Public reads pass no prefetched maps, so each Wi-Fi setting read sends its own request.
     */
    @Override
    protected HashMap<String, Object> queryValue(String type, int timeout) {
        return this.getSettingValue(type, null, null, timeout);
    }

    @Override
    protected HashMap<String, Object> getStreamUrl(String path, int timeout) {
        String ip = this.cameraIp;
        if (ip == null) {
            return this.buildResult(-2, new Object[0]);
        }
        if (path == null) {
            return this.buildResult(-5, new Object[0]);
        }
        String playbackPort = this.httpPlaybackPort;
        if (playbackPort != null) {
            return this.buildResult(0, "param", String.format(Locale.ENGLISH, "http://%s:%s%s", ip, playbackPort, UrlUtils.encode(path)));
        }
        return this.buildResult(0, "param", String.format(Locale.ENGLISH, "rtsp://%s%s", ip, UrlUtils.encode(path)));
    }

    /**
     * Returns isDownloading for the thumbnail from socketDownloader, with the mode chosen by
     * transport.
     */
    @Override
    protected boolean startThumbnailDownload(String path) {
        return this.socketMode ? this.socketDownloader.isDownloading(DownloadMode.SOCKET_DOWNLOAD, DownloadItem.MediaType.MEDIA_TYPE_THUMB, path) : this.socketDownloader.isDownloading(DownloadMode.CUSTOM_DOWNLOAD, DownloadItem.MediaType.MEDIA_TYPE_THUMB, path);
    }

    /**
     * Maps a camera token to the normalized name. Several tokens collapse to one name, e.g.
     * delay_power_off and auto_power_off both become auto_poweroff, so when a camera reports both
     * the last one stored in tokenNameMap wins. Unknown tokens are returned lowercased and
     * trimmed.
     */
    protected String toSettingName(String type) {
        String name = type.trim().toLowerCase();
        if (name.equals("app_status")) {
            return "status";
        }
        if (name.equals("save_low_resolution_clip") || name.equals("std_def_video")) {
            return "dual_streams";
        }
        if (name.equals("stream_out_type")) {
            return "stream_type";
        }
        if (name.equals("timelapse_video")) {
            return "video_timelapse";
        }
        if (name.equals("microphone") || name.equals("record_audio") || name.equals("video_audio_recording")) {
            return "video_audio";
        }
        if (name.equals("video_loop_rec") || name.equals("video_duration")) {
            return "video_cyclic";
        }
        if (name.equals("gsensor") || name.equals("event_record_sensitivity")) {
            return "sensor_sensitivity";
        }
        if (name.equals("photo_size")) {
            return "photo_resolution";
        }
        if (name.equals("timelapse_photo")) {
            return "photo_timelapse";
        }
        if (name.equals("default_setting")) {
            return "camera_reset";
        }
        if (name.equals("video_standard")) {
            return "tv_mode";
        }
        if (name.equals("auto_off_screen")) {
            return "auto_screen_poweroff";
        }
        if (name.equals("wifi_passwd")) {
            return "wifi_password";
        }
        if (name.equals("delay_power_off")) {
            return "auto_poweroff";
        }
        if (name.equals("flicker")) {
            return "light_frequency";
        }
        if (name.equals("driver_id")) {
            return "driverid";
        }
        if (name.equals("vin_channel")) {
            return "stream_channel";
        }
        if (name.equals("app_mode")) {
            return "mode";
        }
        if (name.equals("video_motion_detection")) {
            return "video_motion_det";
        }
        if (name.equals("photo_self_capture")) {
            return "photo_selftimer";
        }
        if (name.equals("photo_brust_mode")) {
            return "photo_burst";
        }
        if (name.equals("auto_power_off")) {
            return "auto_poweroff";
        }
        if (name.equals("flip_mode")) {
            return "sensor_rotate";
        }
        if (name.equals("lcd_off")) {
            return "auto_screen_poweroff";
        }
        if (name.equals("lcd_brightness")) {
            return "screen_brightness";
        }
        if (name.equals("file_lock")) {
            return "file_protect";
        }
        return name;
    }

    /**
     * Unless the brand flag is set, event 34 is dispatched first, which can block up to 10 s
     * waiting on stopWaiter while connected; then msg_id 513 is sent.
     */
    @Override
    protected HashMap<String, Object> getModelInfo(int timeout) {
        if (!this.aoniBrand) {
            this.dispatchEvent(34, null);
        }
        return this.sendCommand(this.buildJsonString("msg_id", 513), 513, false, timeout);
    }

    /**
     * Builds a setting's attribute map with options in "param". Known settings use the cached
     * attributeMap entry or a built-in default for synthetic ones; otherwise msg_id 9 asks the
     * camera and its options are normalized and stored in optionValueMap. Wi-Fi and driverid
     * entries then get default length and character limits when the camera gave none.
     */
    @Override
    protected HashMap<String, Object> getSettingInfo(String type, int timeout) {
        if (type == null) {
            return this.buildResult(-5, new Object[0]);
        }
        HashMap<String, Object> attribute;
        if (this.tokenNameMap.containsKey(type)) {
            HashMap<String, Object> stored = this.attributeMap.get(type);
            if (stored != null) {
                attribute = this.buildResult(0, new Object[0]);
                for (String key : stored.keySet()) {
                    if (key.equals("param")) continue;
                    // Cached "options" take the place of "param"; the cached current value is
                    // dropped.
                    if (key.equals("options")) {
                        attribute.put("param", stored.get(key));
                        continue;
                    }
                    attribute.put(key, stored.get(key));
                }
            } else {
                attribute = null;
            }
            if (type.equals("status") && this.attributeListed) {
                if (attribute == null) {
                    attribute = this.buildResult(0, "type", type, "param", "idle;record;capture;", "permission", "readonly");
                }
            } else if (type.equals("zoom_max") || type.equals("camera_free") || type.equals("battery_level")) {
                if (attribute == null) {
                    attribute = this.buildResult(0, "type", type, "param", "", "permission", "readonly");
                }
            } else if (type.equals("zoom_current")) {
                if (attribute == null) {
                    attribute = this.buildResult(0, "type", type, "param", "", "permission", "settable");
                }
            } else if (type.equals("format") || type.equals("wifi_reconnect")) {
                if (attribute == null) {
                    attribute = this.buildResult(0, "type", type, "param", "", "permission", "setonly");
                }
            } else if (type.equals("wifi_enable")) {
                if (attribute == null) {
                    attribute = this.buildResult(0, "type", type, "param", "on;off;", "permission", "settable");
                }
            } else if (type.equals("wifi_ip")) {
                if (attribute == null) {
                    attribute = this.buildResult(0, "type", type, "param", "", "permission", "readonly");
                }
            } else if (type.equals("wifi")) {
                if (attribute == null) {
                    attribute = this.buildResult(0, "type", type, "param", "ssid|password", "permission", this.aoniBrand ? "setonly" : "settable");
                }
            } else if (type.equals("wifi_station")) {
                if (attribute == null) {
                    attribute = this.buildResult(0, "type", type, "param", "ssid|password", "permission", this.aoniBrand ? "setonly" : "settable");
                }
            } else if (type.equals("wifi_mode")) {
                if (attribute == null) {
                    // Built-in options "ap" and "sta" give "ap;station;" and record
                    // "wifi_mode,station" to "sta" for later writes.
                    String[] options = new String[]{"ap", "sta"};
                    ArrayList<String> optionList = new ArrayList<>();
                    String optionString = "";
                    for (String option : options) {
                        String value;
                        if (option.length() == 0 || optionList.contains(value = this.normalizeSettingValue(type, option))) continue;
                        optionList.add(value);
                        optionString = optionString + value + ";";
                        this.optionValueMap.put(type + "," + value, option);
                    }
                    attribute = this.buildResult(0, "type", type, "param", optionString, "permission", "settable");
                }
            } else {
                attribute = null;
            }
        } else {
            attribute = null;
        }
        if (attribute == null) {
            HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 9, "param", this.toCommandType(type)), 9, false, timeout);
            if (!result.get("errorCode").equals(0)) {
                return result;
            }
            attribute = this.buildResult(0, new Object[0]);
            String[] options = null;
            for (Map.Entry<String, Object> entry : result.entrySet()) {
                String key = entry.getKey();
                Object object = entry.getValue();
                if (key.equals("errorCode") || key.equals("param")) continue;
                if (key.equals("options")) {
                    try {
                        JSONArray array = new JSONArray(object.toString());
                        options = new String[array.length()];
                        for (int i = 0; i < array.length(); ++i) {
                            options[i] = array.getString(i);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                if (object instanceof Boolean) {
                    attribute.put(key, object);
                    continue;
                }
                attribute.put(key, object.toString());
            }
            String setting = "";
            if (options != null) {
                // camera_clock reports a date pattern instead of options; camera_reset keeps an
                // empty option string.
                if (type.equals("camera_clock")) {
                    setting = "yyyy-MM-dd HH:mm:ss";
                } else if (!type.equals("camera_reset")) {
                    if (type.equals("status")) {
                        String permission = (String) attribute.get("permission");
                        // A status permission listing values separated by ";" is used as the
                        // option list and the permission becomes "readonly".
                        if (permission != null && permission.contains(";")) {
                            options = permission.split(";");
                            attribute.put("permission", "readonly");
                        }
                    }
                    ArrayList<String> list = new ArrayList<>();
                    for (String option : options) {
                        if (option.length() == 0) continue;
                        String key = this.normalizeSettingValue(type, option);
                        if (list.contains(key)) continue;
                        list.add(key);
                        setting = setting + key + ";";
                        this.optionValueMap.put(type + "," + key, option);
                    }
                }
            } else {
                // Without options the current value is reported instead; if that read fails,
                // "param" is left out.
                result = this.queryValue(type, timeout);
                setting = result.get("errorCode").equals(0) ? (String) result.get("param") : null;
            }
            if (setting != null) {
                attribute.put("param", setting);
            }
        }
        attribute.put("type", type);
        // Limits are "ssid range|password range": "1-32|8-32" allows an SSID of 1 to 32 and a
        // password of 8 to 32 characters.
        if (type.equals("wifi")) {
            if (!attribute.containsKey("limit_length")) {
                attribute.put("limit_length", "1-32|8-32");
            }
            if (!attribute.containsKey("limit_character")) {
                attribute.put("limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: |0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
        } else if (type.equals("wifi_station")) {
            if (!attribute.containsKey("limit_length")) {
                attribute.put("limit_length", "1-32|8-32");
            }
            if (!attribute.containsKey("limit_character")) {
                attribute.put("limit_character", "| !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~");
            }
            if (!attribute.containsKey("allow_empty_password")) {
                attribute.put("allow_empty_password", true);
            }
        } else if (type.equals("wifi_ssid")) {
            if (!attribute.containsKey("limit_length")) {
                attribute.put("limit_length", "1-32");
            }
            if (!attribute.containsKey("limit_character")) {
                attribute.put("limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ_-: ");
            }
        } else if (type.equals("wifi_password")) {
            if (!attribute.containsKey("limit_length")) {
                attribute.put("limit_length", "8-32");
            }
            if (!attribute.containsKey("limit_character")) {
                attribute.put("limit_character", "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
            }
        } else if (type.equals("driverid")) {
            if (!attribute.containsKey("limit_length")) {
                String string = "0-9";
                attribute.put("limit_length", this.aoniBrand ? "9-9" : string);
            }
            if (!attribute.containsKey("limit_character")) {
                String string = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{}~";
                attribute.put("limit_character", this.aoniBrand ? "0123456789qwertzuiopasdfghjklyxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM" : string);
            }
        }
        return attribute;
    }

    /**
     * msg_id 14 with a type and value; applySettingInternal uses it for zoom with type "fast".
     */
    protected HashMap<String, Object> sendTypedCommand(String type, String param, int timeout) {
        return this.sendCommand(this.buildJsonString("msg_id", 14, "type", type, "param", param), 14, false, timeout);
    }

    /**
     * Reconnects the socket in the background. connectWaiter is installed before the thread starts
     * so commands issued meanwhile wait in sendCommandRaw. Up to three attempts, each after 500 ms
     * and clearing the queue, try port 7878 and a handshake. Cancellation ends the attempt
     * quietly, closing the session if the socket had just connected. After three failures the
     * session is closed and the listener told onDisconnected once.
     */
    @Override
    public void connect() {
        final Waiter waiter = this.connectWaiter = new Waiter();
        new Thread(new Runnable() {

            @Override
            public void run() {
                // up to three reconnect attempts before giving up
                for (int retry = 3; retry != 0; retry--) {
                    try {
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    requestQueue.clear();
                    if (waiter.isCancelled()) {
                        connectWaiter = null;
                        return;
                    }
                    if (socketClient.connect(cameraIp, 7878, 1000)) {
                        if (waiter.isCancelled()) {
                            connectWaiter = null;
                            closeSession(10000);
                            return;
                        }
                        // Skips the reconnect wait, which would otherwise block on the waiter this
                        // thread is about to complete.
                        HashMap<String, Object> result = CameraControl.this.sendCommandRaw(CameraControl.this.buildJsonString("token", 0, "msg_id", 257), 257, false, 10000, true);
                        if (result.get("errorCode").equals(0)) {
                            int token = (Integer) result.get("param");
                            sessionToken = token;
                            connectionState.token = token;
                            // connectWaiter is cleared before completing so woken commands do not
                            // wait on it again, and the new token is stored in the shared state
                            // too.
                            connectWaiter = null;
                            waiter.complete();
                            if (listener != null) {
                                listener.onConnected();
                            }
                            return;
                        }
                    } else if (waiter.isCancelled()) {
                        connectWaiter = null;
                        return;
                    }
                }
                connectWaiter = null;
                waiter.cancel();
                sessionToken = -1;
                closeSession(0);
                if (listener != null) {
                    CameraListener cameraListener = CameraControl.this.listener;
                    CameraControl.this.listener = null;
                    cameraListener.onDisconnected();
                }
            }
        }).start();
    }

    /**
     * Same event 34 dispatch as getModelInfo, then msg_id 514; the path is rewritten to slash
     * form, "C:\DCIM" becoming "/DCIM". A reply without param is success without a path.
     */
    @Override
    protected HashMap<String, Object> getStoragePath(int timeout) {
        HashMap<String, Object> result;
        if (!this.aoniBrand) {
            this.dispatchEvent(34, null);
        }
        if ((result = this.sendCommand(this.buildJsonString("msg_id", 514), 514, false, timeout)).get("errorCode").equals(0)) {
            Object mediaroot = result.get("param");
            if (mediaroot != null) {
                return this.buildResult(0, "param", mediaroot.toString().replace("C:", "").replace("\\", "/").toString());
            }
            return this.buildResult(0, new Object[0]);
        }
        return result;
    }

    @Override
    protected HashMap<String, Object> deleteFile(String path, int timeout) {
        if (path == null) {
            return this.buildResult(-5, new Object[0]);
        }
        return this.sendCommand(this.buildJsonString("msg_id", 1281, "param", path), 1281, false, timeout);
    }

    /**
     * msg_id 261 with a type and value; initSession uses it to register the phone's address.
     * Either one null gives -5.
     */
    protected HashMap<String, Object> sendParamCommand(String type, String param, int timeout) {
        if (type == null || param == null) {
            return this.buildResult(-5, new Object[0]);
        }
        return this.sendCommand(this.buildJsonString("msg_id", 261, "type", type, "param", param), 261, false, timeout);
    }

    /**
     * msg_id 515, stringified; a reply without param gives -6.
     */
    @Override
    protected HashMap<String, Object> getStorageInfo(int timeout) {
        HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 515), 515, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object storage = result.get("param");
            if (storage != null) {
                return this.buildResult(0, "param", storage.toString());
            }
            return this.buildResult(-6, new Object[0]);
        }
        return result;
    }

    /**
     * Sends nothing; any non-null path is accepted.
     */
    @Override
    protected HashMap<String, Object> checkFile(String path, int timeout) {
        if (path == null) {
            return this.buildResult(-5, new Object[0]);
        }
        return this.buildResult(0, new Object[0]);
    }

    /**
     * msg_id 1025; the reply's "md5sum" and "size" drive the socket thumbnail download.
     */
    protected HashMap<String, Object> fetchThumbnailInfo(String path, String type, int timeout) {
        if (path == null) {
            return this.buildResult(-5, new Object[0]);
        }
        return this.sendCommand(this.buildJsonString("msg_id", 1025, "param", path, "type", type), 1025, false, timeout);
    }

    /**
     * msg_id 769 with the same slash rewrite as getStoragePath.
     */
    @Override
    protected HashMap<String, Object> getRecordPath(int timeout) {
        HashMap<String, Object> result;
        if ((result = this.sendCommand(this.buildJsonString("msg_id", 769), 769, false, timeout)).get("errorCode").equals(0)) {
            Object videoroot = result.get("param");
            if (videoroot != null) {
                return this.buildResult(0, "param", videoroot.toString().replace("C:", "").replace("\\", "/").toString());
            }
            return this.buildResult(0, new Object[0]);
        }
        return result;
    }

    /**
     * Calls stop on socketDownloader for this thumbnail path, using the mode that matches the
     * transport.
     */
    @Override
    protected void prepareThumbnail(String path, int timeout) {
        if (this.socketMode) {
            this.socketDownloader.stop(DownloadMode.SOCKET_DOWNLOAD, DownloadItem.MediaType.MEDIA_TYPE_THUMB, path, true, false);
        } else {
            this.socketDownloader.stop(DownloadMode.CUSTOM_DOWNLOAD, DownloadItem.MediaType.MEDIA_TYPE_THUMB, path, true, false);
        }
    }

    /**
     * msg_id 770, same rewrite as getRecordPath.
     */
    @Override
    protected HashMap<String, Object> getPhotoPath(int timeout) {
        HashMap<String, Object> result;
        if ((result = this.sendCommand(this.buildJsonString("msg_id", 770), 770, false, timeout)).get("errorCode").equals(0)) {
            Object photoroot = result.get("param");
            if (photoroot != null) {
                return this.buildResult(0, "param", photoroot.toString().replace("C:", "").replace("\\", "/").toString());
            }
            return this.buildResult(0, new Object[0]);
        }
        return result;
    }

    /**
     * Sends caller-built JSON with its own msg_id as the reply key and returns the raw reply, rval
     * unmapped. A token is inserted if missing; invalid JSON or a missing msg_id gives -5.
     */
    protected HashMap<String, Object> handleJsonResponse(String json, int timeout) {
        Object requestId;
        if (json == null) {
            return this.buildResult(-5, new Object[0]);
        }
        try {
            JSONObject req = new JSONObject(json);
            requestId = req.get("msg_id");
            return this.sendCommand(json, requestId, true, timeout);
        } catch (JSONException e) {
            e.printStackTrace();
            return this.buildResult(-5, new Object[0]);
        }
    }

    /**
     * Acknowledges one pending notice per call by echoing its msg_id with rval 0, the 9999 notice
     * taking priority, and clears the flag whatever the result. With nothing pending it returns
     * success without sending.
     */
    @Override
    protected HashMap<String, Object> flushPendingNotifications(int timeout) {
        HashMap<String, Object> result = this.buildResult(0, new Object[0]);
        if (this.hasPendingDisconnect) {
            result = this.sendCommand(this.buildJsonString("msg_id", 9999, "rval", 0), null, false, timeout);
            this.hasPendingDisconnect = false;
        } else if (this.hasPendingEvent) {
            result = this.sendCommand(this.buildJsonString("msg_id", 1793, "rval", 0), null, false, timeout);
            this.hasPendingEvent = false;
        }
        return result;
    }

    /**
     * msg_id 1283 with the text as param; listFiles uses it to change the current directory.
     */
    protected HashMap<String, Object> sendStringCommand(String command, int timeout) {
        if (command == null) {
            return this.buildResult(-5, new Object[0]);
        }
        return this.sendCommand(this.buildJsonString("msg_id", 1283, "param", command), 1283, false, timeout);
    }

    /**
     * Partial query: only names already in tokenNameMap from the full query at open are returned.
     */
    @Override
    protected HashMap<String, Object> getCurrentState(int timeout) {
        return this.queryAllSettings(false, timeout);
    }

    protected HashMap<String, Object> fetchFileInfo(String path, int timeout) {
        if (path == null) {
            return this.buildResult(-5, new Object[0]);
        }
        return this.sendCommand(this.buildJsonString("msg_id", 1026, "param", path), 1026, false, timeout);
    }

    /**
     * The three confirm steps send nothing and report success.
     */
    @Override
    protected HashMap<String, Object> confirmSetup(int timeout) {
        return this.buildResult(0, new Object[0]);
    }

    @Override
    protected HashMap<String, Object> confirmStart(int timeout) {
        return this.buildResult(0, new Object[0]);
    }

    @Override
    protected HashMap<String, Object> confirmStop(int timeout) {
        return this.buildResult(0, new Object[0]);
    }

    /**
     * Releases a dispatchEvent blocked after event 34 or 59.
     */
    @Override
    protected void onStreamEnd(int event) {
        if (event == 34 || event == 59) {
            if (this.stopWaiter != null) {
                this.stopWaiter.complete();
            }
        }
    }

    /**
     * msg_id 11; initSession stores the reply as the shared deviceInfo.
     */
    protected HashMap<String, Object> queryDeviceInfo(int timeout) {
        return this.sendCommand(this.buildJsonString("msg_id", 11), 11, false, timeout);
    }

    /**
     * Sends msg_id 259 with "none_force" and reads rval raw. On -14, a plain 259 is sent and
     * none_force retried, returning the retry's mapped result; -21 becomes -30; anything else is
     * mapped normally.
     */
    protected HashMap<String, Object> setNoneMode(int timeout) {
        HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 259, "param", "none_force"), 259, true, timeout);
        if (result.get("errorCode").equals(0)) {
            Object rval = result.get("rval");
            if (rval != null && rval.equals(-14)) {
                this.sendCommand(this.buildJsonString("msg_id", 259), 259, false, timeout);
                return this.sendCommand(this.buildJsonString("msg_id", 259, "param", "none_force"), 259, false, timeout);
            }
            if (rval != null && rval.equals(-21)) {
                return this.buildResult(-30, new Object[0]);
            }
            return this.normalizeResult(result);
        }
        return result;
    }

    /**
     * msg_id 260. Success dispatches event 34, which can block up to 10 s for onStreamEnd; -13 is
     * rewritten to -30 in the same map, which applySettingInternal and initSession return as is.
     */
    protected HashMap<String, Object> stopRecording(int timeout) {
        HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 260), 260, false, timeout);
        Object ret = result.get("errorCode");
        if (ret.equals(0)) {
            this.dispatchEvent(34, null);
        } else if (ret.equals(-13)) {
            result.put("errorCode", -30);
        }
        return result;
    }

    /**
     * msg_id 4 with "C:" as the target.
     */
    protected HashMap<String, Object> formatStorage(int timeout) {
        return this.sendCommand(this.buildJsonString("msg_id", 4, "param", "C:"), 4, false, timeout);
    }

    /**
     * msg_id 15 type "max"; the value is stringified and a reply without param gives -6.
     * getCurrentZoom below differs only in type "current".
     */
    protected HashMap<String, Object> getMaxZoom(int timeout) {
        HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 15, "type", "max"), 15, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object zoom = result.get("param");
            if (zoom != null) {
                return this.buildResult(0, "param", zoom.toString());
            }
            return this.buildResult(-6, new Object[0]);
        }
        return result;
    }

    protected HashMap<String, Object> getCurrentZoom(int timeout) {
        HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 15, "type", "current"), 15, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object zoom = result.get("param");
            if (zoom != null) {
                return this.buildResult(0, "param", zoom.toString());
            }
            return this.buildResult(-6, new Object[0]);
        }
        return result;
    }

    /**
     * msg_id 5 type "free"; the reply is multiplied by 1024, so "2048" becomes "2097152". A
     * non-numeric or missing value gives -6.
     */
    protected HashMap<String, Object> getFreeSpace(int timeout) {
        HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 5, "type", "free"), 5, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object free = result.get("param");
            if (free != null) {
                try {
                    return this.buildResult(0, "param", String.valueOf(Long.parseLong(free.toString()) * 1024L));
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    return this.buildResult(-6, new Object[0]);
                }
            }
            return this.buildResult(-6, new Object[0]);
        }
        return result;
    }

    /**
     * msg_id 13; the level is stringified, and a missing param gives -6.
     */
    protected HashMap<String, Object> getBatteryLevel(int timeout) {
        HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 13), 13, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object battery = result.get("param");
            if (battery != null) {
                return this.buildResult(0, "param", battery.toString());
            }
            return this.buildResult(-6, new Object[0]);
        }
        return result;
    }

    /**
     * msg_id 1284; the reply's "pwd" field is returned as param, which listFiles compares with the
     * directory it wants, and a missing field gives -6.
     */
    protected HashMap<String, Object> getPassword(int timeout) {
        HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 1284), 1284, false, timeout);
        if (result.get("errorCode").equals(0)) {
            Object password = result.get("pwd");
            if (password != null) {
                return this.buildResult(0, "param", password.toString());
            }
            return this.buildResult(-6, new Object[0]);
        }
        return result;
    }

    /**
     * msg_id 1539; the param is text of KEY=value lines, parsed by getSettingValue and the
     * wifi_mode setter.
     */
    protected HashMap<String, Object> getWifiInfo(int timeout) {
        return this.sendCommand(this.buildJsonString("msg_id", 1539), 1539, false, timeout);
    }

    /**
     * msg_id 1542. Over BLE it also refreshes cameraIp: an IP with a dot is stored, one without
     * clears it, and Wi-Fi reported off clears it. Parse errors are only logged and the reply is
     * returned unchanged.
     */
    protected HashMap<String, Object> getWifiStatus(int timeout) {
        HashMap<String, Object> result = this.sendCommand(this.buildJsonString("msg_id", 1542), 1542, false, timeout);
        if (!this.socketMode && result.get("errorCode").equals(0)) {
            try {
                JSONObject wifiInfo = new JSONObject(result.get("param").toString());
                String status = wifiInfo.optString("status", null);
                String ip = wifiInfo.optString("IP", null);
                if (ip != null) {
                    ip = this.normalizeSettingValue("wifi_ip", ip);
                    this.cameraIp = !ip.contains(".") ? null : ip;
                } else if (status != null && this.normalizeSettingValue("wifi_enable", status).equals("off")) {
                    this.cameraIp = null;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * msg_id 1541; applySettingInternal calls it with a 20000 ms default timeout.
     */
    protected HashMap<String, Object> enableWifi(int timeout) {
        return this.sendCommand(this.buildJsonString("msg_id", 1541), 1541, false, timeout);
    }

}
