/*
 * Keeps at most one TCP socket: connect() replaces any current one and starts a reader thread for
 * it, send() writes UTF-8 text, and disconnect() clears and closes it. The reader hands each chunk
 * to the data listener; when its read ends it clears the socket only if that socket is still the
 * current one. So only a drop the client did not cause itself, through disconnect() or a newer
 * connect(), calls Listener.connect. The socket field is read and written under the object's lock;
 * the listeners are volatile so any thread can swap them.
 */
package app.camera.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * A TCP command link. Received bytes go to the data listener as they arrive; when the peer drops
 * the link (not on disconnect()) the listener is asked to connect again.
 */
public class SocketClient {

    public interface Listener {
        void connect();
    }

    public interface DataListener {
        void onData(byte[] bytes, int offset, int length);
    }

    private Socket socket;
    private volatile Listener listener;
    private volatile DataListener dataListener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setDataListener(DataListener dataListener) {
        this.dataListener = dataListener;
    }

    /**
     * The remote port while connected, else 0.
     */
    public synchronized int getPort() {
        return socket != null ? socket.getPort() : 0;
    }

    public boolean connect(String host, int port, int timeout) {
        // disconnect() nulls the field before closing, so the old reader thread finds its socket
        // no longer current and does not ask to reconnect.
        disconnect();
        final Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), timeout);
        } catch (IOException | IllegalArgumentException e) {
            close(s);
            return false;
        }
        synchronized (this) {
            socket = s;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                receive(s);
            }
        }, "SocketClient " + host + ":" + port).start();
        return true;
    }

    public boolean send(String data) {
        Socket s;
        synchronized (this) {
            s = socket;
        }
        if (s == null) {
            return false;
        }
        try {
            OutputStream out = s.getOutputStream();
            // Locking on the socket keeps writes from different threads from interleaving their
            // bytes.
            synchronized (s) {
                out.write(data.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void disconnect() {
        Socket s;
        synchronized (this) {
            s = socket;
            socket = null;
        }
        close(s);
    }

    private void receive(Socket s) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(buffer)) > 0) {
                DataListener l = dataListener;
                if (l != null) {
                    // The same buffer is filled by the next read, so a listener must copy any
                    // bytes it keeps after the call returns.
                    l.onData(buffer, 0, n);
                }
            }
        } catch (IOException e) {
            // the link is gone
        }
        boolean lost;
        synchronized (this) {
            // Equal only when neither disconnect() nor connect() replaced the socket meanwhile,
            // that is when the peer closed it or the read failed.
            lost = socket == s;
            if (lost) {
                socket = null;
            }
        }
        close(s);
        Listener l = listener;
        if (lost && l != null) {
            l.connect();
        }
    }

    private static void close(Socket s) {
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
