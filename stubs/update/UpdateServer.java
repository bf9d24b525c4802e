/*
 * Stand-in for the update server that AppOtaUpdater asks for the newest app release and camera
 * firmware (the real one can't be had). A small HTTP server on 127.0.0.1 that answers
 * GET /latest?app=<package>[&model=<camera model>...] from a catalogue file it is given, read anew
 * on every request:
 *   {"software": [{"package", "name", "version", "date", "url"}, ...],
 *    "firmware": [{"model", "name", "version", "date", "url"}, ...]}
 * The answer holds the software entry of the asked package (if any) and the firmware entries of
 * the asked models (all of them when no model is asked).
 */
package update;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class UpdateServer {
    private final File catalogue;
    private ServerSocket serverSocket;

    public UpdateServer(File catalogue) {
        this.catalogue = catalogue;
    }

    /**
     * Listens on 127.0.0.1 at port (0 for a free one) and returns the port.
     */
    public int start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try (Socket socket = serverSocket.accept()) {
                        serve(socket);
                    } catch (IOException e) {
                        // closed, or the client went away
                    }
                }
            }
        }, "UpdateServer");
        thread.setDaemon(true);
        thread.start();
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket socket) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        String requestLine = in.readLine();
        String line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            // headers are not needed
        }
        String[] request = requestLine == null ? new String[0] : requestLine.split(" ");
        int status = 404;
        String body = "{}";
        if (request.length >= 2 && request[0].equals("GET") && request[1].split("\\?")[0].equals("/latest")) {
            try {
                body = answer(request[1].contains("?") ? request[1].substring(request[1].indexOf('?') + 1) : "").toString();
                status = 200;
            } catch (JSONException e) {
                status = 500;
                body = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
            }
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\nContent-Type: application/json\r\nContent-Length: "
                + bytes.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private JSONObject answer(String query) throws IOException, JSONException {
        String app = null;
        List<String> models = new ArrayList<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0)
                continue;
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (pair.startsWith("app="))
                app = value;
            else if (pair.startsWith("model="))
                models.add(value);
        }

        JSONObject held = new JSONObject(new String(Files.readAllBytes(catalogue.toPath()), StandardCharsets.UTF_8));
        JSONObject result = new JSONObject();
        JSONArray software = held.optJSONArray("software");
        for (int i = 0; software != null && i < software.length(); i++) {
            JSONObject entry = software.getJSONObject(i);
            if (entry.optString("package").equals(app))
                result.put("software", entry);
        }
        JSONArray firmware = new JSONArray();
        JSONArray heldFirmware = held.optJSONArray("firmware");
        for (int i = 0; heldFirmware != null && i < heldFirmware.length(); i++) {
            JSONObject entry = heldFirmware.getJSONObject(i);
            if (models.isEmpty() || models.contains(entry.optString("model")))
                firmware.put(entry);
        }
        result.put("firmware", firmware);
        return result;
    }
}
