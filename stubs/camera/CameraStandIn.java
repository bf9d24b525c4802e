/*
 * Answers the app's commands over loopback sockets the way the camera does, but makes up what a
 * camera would capture. Its photos are single-colour JPEGs, its clips hold random bytes instead of
 * encoded video, and its clock, battery level and device information are fixed values.
 */
package camera;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Stands in for the Wi-Fi camera (a device), on 127.0.0.1: bare JSON commands on port 7878 as
 * CameraControl writes them, file and thumbnail bytes on the data port 8787. It keeps its settings
 * in a table that set commands change, serves, lists and deletes the real files of the folder it
 * is given (camera path /DCIM/A.JPG is folder/DCIM/A.JPG), writes a real file when it records or
 * takes a photo and announces it, and sends the {"msg_id":9999} heartbeat while a session is open.
 */
public class CameraStandIn {
    public static final int COMMAND_PORT = 7878;
    public static final int DATA_PORT = 8787;
    private static final int NOT_FOUND = -26;
    /**
     * Wi-Fi configuration lines: its own network (AP_SSID, AP_PASSWD), the network it joins in
     * station mode (ESSID, PASSWORD) and the mode (WIFI_MODE), kept as the settings named first.
     */
    private static final String[][] WIFI_LINES = {{"wifi", "AP_SSID", "AP_PASSWD"}, {"wifi_station", "ESSID", "PASSWORD"}, {"wifi_mode", "WIFI_MODE", null}};

    private final File folder;
    private final long heartbeatMs;
    private final Random random = new Random();
    /**
     * Camera key → {value, options ("a;b;" or ""), permission}.
     */
    private final LinkedHashMap<String, String[]> settings = new LinkedHashMap<>();
    private final LinkedBlockingDeque<Socket> dataLinks = new LinkedBlockingDeque<>();
    private ServerSocket commandServer;
    private ServerSocket dataServer;
    private volatile boolean running;
    private Socket client;
    private OutputStream out;
    private int token = -1;
    private String phoneAddress;
    private File recording;
    private long recordStart;
    /**
     * The photo timelapse running (each start counts one up) and the status it left.
     */
    private int capture;
    private String beforeCapture;
    private volatile int heartbeatAcks;
    /**
     * Camera path of the file being sent on the data port, its progress, and the wish to stop.
     */
    private String sendingPath;
    private volatile long sentBytes;
    private volatile boolean cancelSend;

    public CameraStandIn(File folder, long heartbeatMs) {
        this.folder = folder;
        this.heartbeatMs = heartbeatMs;
        setting("app_status", "idle", "idle;vf;record;capture;", "readonly");
        setting("stream_type", "rtsp", "rtsp;none;", "settable");
        setting("video_resolution", "1920x1080 30P 16:9", "1920x1080 30P 16:9;1280x720 60P 16:9;", "settable");
        setting("video_quality", "S.Fine", "S.Fine;Fine;Normal;", "settable");
        setting("video_loop_rec", "3 Minutes", "Off;1 Minute;3 Minutes;5 Minutes;", "settable");
        setting("microphone", "on", "on;off;", "settable");
        // The clock is read once, at construction, and does not advance, so a later read returns
        // the start time or the last value set, where a camera's clock keeps running.
        setting("camera_clock", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date()), "", "settable");
        setting("battery_level", "85", "", "readonly");
        setting("format", "", "", "settable");
        setting("camera_reset", "", "", "settable");
        setting("wifi", "StandIn|camera123", "", "settable");
        // remote access (P2P): the network it joins to reach the internet and the password it asks
        setting("wifi_station", "|", "", "settable");
        setting("p2p_enable", "off", "on;off;", "settable");
        setting("p2p_password", "", "", "settable");
        // a dashcam's active safety: the ADAS lines (x-y-level) drawn over the front lens
        setting("pip_style", "1T1F", "1T1F;2T2F;", "settable");
        setting("adas_value", "40-129-3", "", "settable");
        setting("adas_gui", "on", "on;off;", "settable");
        setting("fcws", "on", "on;off;", "settable");
        setting("ldws", "off", "on;off;", "settable");
    }

    /**
     * Offers a setting (a camera model's own set differs): its value, options ("a;b;" or "" for
     * any) and permission; camera_reset brings every value back to the one offered.
     */
    public synchronized void setting(String key, String value, String options, String permission) {
        settings.put(key, new String[]{value, options, permission, value});
    }

    /**
     * Listens on 127.0.0.1; a port still held by a stand-in that just stopped is waited for a moment.
     */
    public void start() throws IOException {
        new File(folder, "DCIM").mkdirs();
        new File(folder, "EVENT").mkdirs();
        commandServer = bind(COMMAND_PORT);
        dataServer = bind(DATA_PORT);
        running = true;
        thread("accept commands", new Runnable() {
            @Override
            public void run() {
                acceptCommands();
            }
        });
        thread("accept data", new Runnable() {
            @Override
            public void run() {
                while (running) {
                    try {
                        dataLinks.add(dataServer.accept());
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        });
        thread("heartbeat", new Runnable() {
            @Override
            public void run() {
                heartbeat();
            }
        });
    }

    public void stop() {
        running = false;
        cancelSend = true;
        close(commandServer);
        close(dataServer);
        synchronized (this) {
            close(client);
            client = null;
            token = -1;
        }
        Socket link;
        while ((link = dataLinks.poll()) != null) {
            close(link);
        }
    }

    /**
     * Heartbeats the app has answered.
     */
    public int heartbeatAcks() {
        return heartbeatAcks;
    }

    private static ServerSocket bind(int port) throws IOException {
        long end = System.currentTimeMillis() + 2000;
        while (true) {
            ServerSocket server = new ServerSocket();
            server.setReuseAddress(true);
            try {
                server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
                return server;
            } catch (IOException e) {
                server.close();
                if (System.currentTimeMillis() > end) throw e;
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ie) {
                    throw e;
                }
            }
        }
    }

    private static void thread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, "CameraStandIn " + name);
        thread.setDaemon(true);
        thread.start();
    }

    private void acceptCommands() {
        while (running) {
            final Socket s;
            try {
                s = commandServer.accept();
            } catch (IOException e) {
                return;
            }
            // One app at a time: a new connection takes over.
            synchronized (this) {
                close(client);
                client = s;
                try {
                    out = s.getOutputStream();
                } catch (IOException e) {
                    continue;
                }
            }
            thread("commands", new Runnable() {
                @Override
                public void run() {
                    readCommands(s);
                }
            });
        }
    }

    /**
     * Splits the stream into top-level JSON objects by counting braces.
     */
    private void readCommands(Socket s) {
        StringBuilder text = new StringBuilder();
        int depth = 0;
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            int c;
            while ((c = in.read()) >= 0) {
                if (depth == 0 && c != '{') continue;
                text.append((char) c);
                if (c == '{') depth++;
                if (c == '}' && --depth == 0) {
                    String command = new String(text.toString().getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                    text.setLength(0);
                    handle(s, command);
                }
            }
        } catch (IOException e) {
            // the app went away
        }
        synchronized (this) {
            if (client == s) {
                client = null;
                token = -1;
            }
        }
        close(s);
    }

    private void handle(Socket s, String command) {
        JSONObject reply = new JSONObject();
        Runnable after = null;
        try {
            JSONObject request = new JSONObject(command);
            int id = request.getInt("msg_id");
            if (request.has("rval")) {
                if (id == 9999) heartbeatAcks++;
                return;
            }
            reply.put("msg_id", id);
            int rval;
            synchronized (this) {
                if (id != 257 && request.optInt("token", -1) != token) {
                    rval = -4;
                } else {
                    rval = answer(id, request, reply);
                }
                after = pending;
                pending = null;
            }
            reply.put("rval", rval);
        } catch (JSONException e) {
            return;
        }
        send(s, reply);
        if (after != null) after.run();
    }

    /**
     * Work that must follow the reply on the wire (notifications, data).
     */
    private Runnable pending;

    /**
     * Fills the reply from the camera's state and returns its rval.
     */
    private int answer(int id, JSONObject request, JSONObject reply) throws JSONException {
        String param = request.optString("param", null);
        String type = request.optString("type", null);
        switch (id) {
            case 257:
                token = 1 + random.nextInt(1000000);
                reply.put("param", token);
                return 0;
            case 258:
                token = -1;
                return 0;
            case 11:
                // These identity values are constants and the serial number is the folder's name,
                // rather than values read from a device.
                reply.put("chip", "A12");
                reply.put("brand", "Stand-in");
                reply.put("model", "Camera stand-in");
                reply.put("fw_ver", "1.0.0");
                reply.put("api_ver", "3.0.0");
                reply.put("fw_api_ver", "1");
                reply.put("media_folder", "/DCIM");
                reply.put("event_folder", "/EVENT");
                reply.put("sn", folder.getName());
                return 0;
            case 261:
                phoneAddress = param;
                return param != null ? 0 : -9;
            case 2052: {
                JSONArray list = new JSONArray();
                for (String key : settings.keySet()) {
                    String[] s = settings.get(key);
                    list.put(new JSONObject().put("type", key).put("param", s[0]).put("options", s[1]).put("permission", s[2]));
                }
                reply.put("param", list);
                return 0;
            }
            case 1: {
                String[] s = settings.get(type);
                if (s == null) return -9;
                reply.put("param", s[0]);
                return 0;
            }
            case 9: {
                String[] s = settings.get(param);
                if (s == null) return -9;
                JSONArray options = new JSONArray();
                for (String option : s[1].split(";")) {
                    if (!option.isEmpty()) options.put(option);
                }
                reply.put("type", param).put("options", options).put("permission", s[2]);
                return 0;
            }
            case 2: {
                String[] s = settings.get(type);
                if (s == null) return -9;
                if (!s[2].equals("settable")) return -15;
                if (param == null || !s[1].isEmpty() && !(";" + s[1]).contains(";" + param + ";")) return -13;
                // Video settings hold still while a clip is being recorded.
                if (recording != null && type.startsWith("video")) return -21;
                s[0] = param;
                if (type.equals("camera_reset")) {
                    for (String[] setting : settings.values()) setting[0] = setting[3];
                }
                return 0;
            }
            case 1538: {
                // sets Wi-Fi configuration lines
                if (param == null) return -9;
                LinkedHashMap<String, String> lines = new LinkedHashMap<>();
                for (String line : param.split("\n")) {
                    int at = line.indexOf('=');
                    if (at > 0) lines.put(line.substring(0, at), line.substring(at + 1));
                }
                boolean done = false;
                for (String[] key : WIFI_LINES) {
                    String[] s = settings.get(key[0]);
                    if (s == null || !lines.containsKey(key[1])) continue;
                    if (key[2] != null && !lines.containsKey(key[2])) return -13;
                    String value = lines.get(key[1]) + (key[2] != null ? "|" + lines.get(key[2]) : "");
                    if (key[2] == null && !s[1].isEmpty() && !(";" + s[1]).contains(";" + value + ";")) return -13;
                    s[0] = value;
                    done = true;
                }
                return done ? 0 : -9;
            }
            case 1539: {
                // reads them back
                StringBuilder lines = new StringBuilder();
                for (String[] key : WIFI_LINES) {
                    String[] s = settings.get(key[0]);
                    if (s == null) continue;
                    String[] parts = (s[0] + "|").split("\\|", -1);
                    lines.append(key[1]).append('=').append(parts[0]).append('\n');
                    if (key[2] != null) lines.append(key[2]).append('=').append(parts[1]).append('\n');
                }
                if (lines.length() == 0) return -9;
                reply.put("param", lines.toString());
                return 0;
            }
            case 1542: {
                // Wi-Fi status: the mode
                String[] s = settings.get("wifi_mode");
                if (s == null) return -9;
                reply.put("param", new JSONObject().put("mode", s[0]));
                return 0;
            }
            case 4:
                // format: the card's files are gone
                for (String dir : new String[]{"DCIM", "EVENT"}) {
                    File[] files = new File(folder, dir).listFiles();
                    for (int i = 0; files != null && i < files.length; i++) files[i].delete();
                }
                return 0;
            case 259:
                if (recording != null) return -21;
                settings.get("app_status")[0] = "none_force".equals(param) ? "idle" : "vf";
                return 0;
            case 260:
                if (recording != null) return -13;
                settings.get("app_status")[0] = "idle";
                return 0;
            case 13:
                reply.put("param", settings.get("battery_level")[0]);
                return 0;
            case 5:
                // The free space reported is the host folder's usable bytes divided by 1024, not a
                // memory card's.
                reply.put("param", folder.getUsableSpace() / 1024);
                return 0;
            case 513:
                return startRecording();
            case 514:
                return stopRecording(reply);
            case 515:
                reply.put("param", recording != null ? (System.currentTimeMillis() - recordStart) / 1000 : 0);
                return 0;
            case 769:
                return takePhoto(reply);
            case 2051:
                reply.put("list", listing());
                return 0;
            case 1026:
                return fileInfo(param, reply);
            case 1025:
                return thumbnail(param, type, reply);
            case 1285:
                return sendFile(param, request.optLong("offset", 0), reply);
            case 1287:
                if (param == null || !param.equals(sendingPath)) return NOT_FOUND;
                cancelSend = true;
                reply.put("transferred_size", sentBytes);
                return 0;
            case 1281: {
                File file = file(param);
                if (file == null || !file.isFile()) return NOT_FOUND;
                return file.delete() ? 0 : -15;
            }
            default:
                return -1;
        }
    }

    private int startRecording() {
        if (recording != null) return -13;
        recording = newFile("MP4");
        recordStart = System.currentTimeMillis();
        try (OutputStream o = new FileOutputStream(recording)) {
            // A new clip holds only an ftyp box, and its media arrives only when recording stops.
            o.write(box("ftyp", "isom\0\0\2\0isomiso2mp41".getBytes(StandardCharsets.ISO_8859_1)));
        } catch (IOException e) {
            recording = null;
            return -15;
        }
        settings.get("app_status")[0] = "record";
        notifyLater("starting_video_record", null);
        return 0;
    }

    private int stopRecording(JSONObject reply) throws JSONException {
        if (recording == null) return -13;
        // The clip's media data grows with the time recorded.
        byte[] media = new byte[(int) Math.min(1 << 20, 1024 + (System.currentTimeMillis() - recordStart) * 64)];
        // The mdat body is random bytes, 1024 plus 64 per millisecond recorded, capped at 1 MiB:
        // ten seconds give 1024 + 10000 × 64 = 641,024 bytes. A camera's clip holds encoded video
        // instead.
        random.nextBytes(media);
        try (OutputStream o = new FileOutputStream(recording, true)) {
            o.write(box("mdat", media));
        } catch (IOException e) {
            return -15;
        }
        String path = cameraPath(recording);
        recording = null;
        settings.get("app_status")[0] = "idle";
        reply.put("param", path);
        notifyLater("video_record_complete", path);
        return 0;
    }

    /**
     * In photo mode with photo_timelapse on, the shutter starts a capture (app_status "capture")
     * that shoots at that interval until the shutter is pressed again.
     */
    private int takePhoto(JSONObject reply) throws JSONException {
        String[] status = settings.get("app_status");
        if (status[0].equals("capture")) {
            status[0] = beforeCapture;
            capture++;
            return 0;
        }
        String path = shoot();
        if (path == null) return -15;
        reply.put("param", path);
        notifyLater("photo_taken", path);
        String[] interval = settings.get("photo_timelapse");
        String[] mode = settings.get("mode");
        if (interval != null && !interval[0].equals("off") && (mode == null || mode[0].equals("photo"))) {
            beforeCapture = status[0];
            status[0] = "capture";
            final int mine = ++capture;
            final long ms = (long) (1000 * Double.parseDouble(interval[0].replaceAll("[^0-9.]", "")));
            thread("timelapse", new Runnable() {
                @Override
                public void run() {
                    timelapse(mine, ms);
                }
            });
        }
        return 0;
    }

    private void timelapse(int mine, long ms) {
        while (true) {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                return;
            }
            String path;
            synchronized (this) {
                if (!running || capture != mine) return;
                path = shoot();
            }
            if (path != null) notifyNow("photo_taken", path);
        }
    }

    /**
     * Writes a new photo; its camera path, or null.
     */
    private String shoot() {
        File photo = newFile("JPG");
        // Each photo is 640×360 and filled with one random colour, not a captured image.
        BufferedImage image = new BufferedImage(640, 360, BufferedImage.TYPE_INT_RGB);
        fill(image, new Color(random.nextInt(0xffffff)));
        try {
            ImageIO.write(image, "jpg", photo);
        } catch (IOException e) {
            return null;
        }
        return cameraPath(photo);
    }

    private JSONArray listing() throws JSONException {
        JSONArray list = new JSONArray();
        ArrayList<File> files = new ArrayList<>();
        collect(folder, files);
        for (File file : files) {
            String name = file.getAbsolutePath().substring(folder.getAbsolutePath().length() + 1).replace(File.separatorChar, '/');
            list.put(new JSONObject().put("n", name).put("st", file.lastModified() / 1000).put("s", file.length()));
        }
        return list;
    }

    private static void collect(File dir, ArrayList<File> files) {
        File[] children = dir.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.getName().startsWith(".")) continue;
            if (child.isDirectory()) collect(child, files);
            else files.add(child);
        }
    }

    private int fileInfo(String path, JSONObject reply) throws JSONException {
        File file = file(path);
        if (file == null || !file.isFile()) return NOT_FOUND;
        reply.put("media_type", isMovie(file) ? "mov" : "jpg");
        reply.put("attr", file.canWrite() ? "rw" : "r");
        reply.put("size", file.length());
        reply.put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(new Date(file.lastModified())));
        BufferedImage image = isMovie(file) ? null : read(file);
        if (image != null) reply.put("resolution", image.getWidth() + "x" + image.getHeight());
        return 0;
    }

    /**
     * A 160-wide JPEG of the picture; a movie's first frame is drawn as a plain frame, the
     * stand-in having no video decoder.
     */
    private int thumbnail(String path, String type, JSONObject reply) throws JSONException {
        File file = file(path);
        if (file == null || !file.isFile()) return NOT_FOUND;
        BufferedImage image = isMovie(file) ? null : read(file);
        int height = image != null ? Math.max(1, image.getHeight() * 160 / Math.max(1, image.getWidth())) : 90;
        BufferedImage thumb = new BufferedImage(160, height, BufferedImage.TYPE_INT_RGB);
        if (image != null) {
            thumb.getGraphics().drawImage(image, 0, 0, 160, height, null);
        } else {
            fill(thumb, Color.DARK_GRAY);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            ImageIO.write(thumb, "jpg", bytes);
        } catch (IOException e) {
            return -15;
        }
        final byte[] data = bytes.toByteArray();
        reply.put("size", data.length);
        reply.put("md5sum", md5(data));
        pending = new Runnable() {
            @Override
            public void run() {
                thread("thumbnail", new Runnable() {
                    @Override
                    public void run() {
                        Socket link = dataLink();
                        if (link == null) return;
                        try {
                            link.getOutputStream().write(data);
                        } catch (IOException e) {
                            // the app closed the data link
                        }
                        close(link);
                    }
                });
            }
        };
        return 0;
    }

    /**
     * Replies with the full size, then sends the bytes from offset on the data port and announces
     * get_file_complete.
     */
    private int sendFile(final String path, final long offset, JSONObject reply) throws JSONException {
        final File file = file(path);
        if (file == null || !file.isFile()) return NOT_FOUND;
        reply.put("size", file.length());
        sendingPath = path;
        sentBytes = offset;
        cancelSend = false;
        pending = new Runnable() {
            @Override
            public void run() {
                thread("send " + path, new Runnable() {
                    @Override
                    public void run() {
                        Socket link = dataLink();
                        if (link == null) return;
                        boolean complete = false;
                        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                            OutputStream o = link.getOutputStream();
                            in.seek(offset);
                            byte[] buffer = new byte[16384];
                            int n;
                            while (!cancelSend && (n = in.read(buffer)) > 0) {
                                o.write(buffer, 0, n);
                                sentBytes += n;
                            }
                            complete = !cancelSend;
                        } catch (IOException e) {
                            // the app closed the data link
                        }
                        close(link);
                        if (complete) notifyNow("get_file_complete", path);
                    }
                });
            }
        };
        return 0;
    }

    /**
     * The data connection the app opened last and still holds; older ones are dropped.
     */
    private Socket dataLink() {
        long end = System.currentTimeMillis() + 5000;
        try {
            while (true) {
                Socket link = dataLinks.poll(Math.max(1, end - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
                if (link == null) return null;
                Socket newer;
                while ((newer = dataLinks.poll()) != null) {
                    close(link);
                    link = newer;
                }
                if (isOpen(link)) return link;
                close(link);
            }
        } catch (InterruptedException e) {
            return null;
        }
    }

    /**
     * The app sends nothing on a data link, so a read ends at once only when it has closed it.
     */
    private static boolean isOpen(Socket link) {
        try {
            link.setSoTimeout(1);
            boolean open = link.getInputStream().read() >= 0;
            link.setSoTimeout(0);
            return open;
        } catch (SocketTimeoutException e) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void heartbeat() {
        while (running) {
            try {
                Thread.sleep(heartbeatMs);
            } catch (InterruptedException e) {
                return;
            }
            Socket s;
            synchronized (this) {
                s = token != -1 ? client : null;
            }
            if (s != null) {
                try {
                    send(s, new JSONObject().put("msg_id", 9999));
                } catch (JSONException e) {
                    // cannot happen for this object
                }
            }
        }
    }

    private void notifyLater(final String type, final String param) {
        pending = new Runnable() {
            @Override
            public void run() {
                notifyNow(type, param);
            }
        };
    }

    private void notifyNow(String type, String param) {
        Socket s;
        synchronized (this) {
            s = client;
        }
        try {
            JSONObject message = new JSONObject().put("msg_id", 7).put("type", type);
            if (param != null) message.put("param", param);
            if (s != null) send(s, message);
        } catch (JSONException e) {
            // cannot happen for this object
        }
    }

    private void send(Socket s, JSONObject message) {
        try {
            OutputStream o = s.getOutputStream();
            synchronized (s) {
                o.write(message.toString().getBytes(StandardCharsets.UTF_8));
                o.flush();
            }
        } catch (IOException e) {
            // the app went away
        }
    }

    /**
     * The folder's file for a camera path (/DCIM/A.JPG or C:\DCIM\A.JPG); null outside it.
     */
    private File file(String path) {
        if (path == null || path.contains("..")) return null;
        String relative = path.replace("C:", "").replace('\\', '/');
        return new File(folder, relative.startsWith("/") ? relative.substring(1) : relative);
    }

    private String cameraPath(File file) {
        String relative = file.getAbsolutePath().substring(folder.getAbsolutePath().length());
        return "C:" + relative.replace(File.separatorChar, '\\');
    }

    private File newFile(String extension) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date());
        File file = new File(folder, "DCIM/" + stamp + "." + extension);
        for (int i = 1; file.exists(); i++) {
            file = new File(folder, "DCIM/" + stamp + "_" + i + "." + extension);
        }
        return file;
    }

    private static boolean isMovie(File file) {
        String name = file.getName().toUpperCase(Locale.ENGLISH);
        return name.endsWith(".MP4") || name.endsWith(".MOV");
    }

    private static BufferedImage read(File file) {
        try {
            return ImageIO.read(file);
        } catch (IOException e) {
            return null;
        }
    }

    private static void fill(BufferedImage image, Color color) {
        java.awt.Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
    }

    private static byte[] box(String type, byte[] body) {
        byte[] box = new byte[8 + body.length];
        int size = box.length;
        box[0] = (byte) (size >>> 24);
        box[1] = (byte) (size >>> 16);
        box[2] = (byte) (size >>> 8);
        box[3] = (byte) size;
        System.arraycopy(type.getBytes(StandardCharsets.ISO_8859_1), 0, box, 4, 4);
        System.arraycopy(body, 0, box, 8, body.length);
        return box;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            return "";
        }
    }

    private static void close(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
