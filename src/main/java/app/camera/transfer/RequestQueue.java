package app.camera.transfer;

import java.util.ArrayList;

import app.camera.util.SocketClient;

/**
 * Matches replies to the requests waiting for them. A request waits under its id (the msg_id)
 * until complete() hands it the reply or its time runs out (-3); replies with one id go to the
 * oldest request waiting under it. A request without id is not waited for.
 */
public class RequestQueue {
    private final ArrayList<Pending> pending = new ArrayList<>();

    private static class Pending {
        final Object id;
        final int timeout;
        long deadline;
        BaseRequest reply;

        Pending(Object id, int timeout) {
            this.id = id;
            this.timeout = timeout;
            this.deadline = System.currentTimeMillis() + timeout;
        }
    }

    /**
     * Writes the request's payload to the socket and waits for its reply. A failed write gives -2.
     */
    public BaseRequest submit(SocketClient client, BaseRequest request, int timeout, Object id) {
        Pending p;
        synchronized (this) {
            p = register(id, timeout);
            // Registered and written under one lock, so waiting order is wire order.
            if (!client.send(request.payload)) {
                pending.remove(p);
                return new BaseRequest(-2);
            }
        }
        return p == null ? new BaseRequest(0) : await(p);
    }

    /**
     * Lets the request send itself, then waits for its reply unless it already has a result.
     */
    public BaseRequest submit(BaseRequest request, int timeout, Object id) {
        Pending p;
        synchronized (this) {
            p = register(id, timeout);
        }
        request.execute();
        if (request.resultSent) {
            synchronized (this) {
                pending.remove(p);
            }
            return request;
        }
        return p == null ? new BaseRequest(0) : await(p);
    }

    public synchronized void complete(Object id, BaseRequest reply) {
        for (Pending p : pending) {
            if (p.id.equals(id)) {
                p.reply = reply;
                pending.remove(p);
                notifyAll();
                return;
            }
        }
    }

    /**
     * Fails every waiting request with -3.
     */
    public synchronized void clear() {
        for (Pending p : pending) {
            p.reply = new BaseRequest(-3);
        }
        pending.clear();
        notifyAll();
    }

    /**
     * Data is still arriving: every waiting request gets its full time again.
     */
    public synchronized void flush() {
        long now = System.currentTimeMillis();
        for (Pending p : pending) {
            p.deadline = now + p.timeout;
        }
    }

    private Pending register(Object id, int timeout) {
        if (id == null) {
            return null;
        }
        Pending p = new Pending(id, timeout);
        pending.add(p);
        return p;
    }

    private synchronized BaseRequest await(Pending p) {
        while (p.reply == null) {
            long left = p.deadline - System.currentTimeMillis();
            if (left <= 0) {
                pending.remove(p);
                return new BaseRequest(-3);
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                pending.remove(p);
                return new BaseRequest(-3);
            }
        }
        return p.reply;
    }
}
