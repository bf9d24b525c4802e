package app.camera.util;

/**
 * A one-shot wait: one thread waits, another completes or cancels it, optionally handing over a
 * result first.
 */
public class Waiter {
    private boolean done;
    private boolean cancelled;
    private Object result;

    /**
     * Waits until completed, cancelled or ms have passed. Returns at once when already settled.
     */
    public synchronized void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!isSettled()) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected boolean isSettled() {
        return done || cancelled;
    }

    public synchronized boolean isDone() {
        return done;
    }

    public synchronized void complete() {
        done = true;
        notifyAll();
    }

    public synchronized boolean isCancelled() {
        return cancelled;
    }

    public synchronized void cancel() {
        cancelled = true;
        notifyAll();
    }

    public synchronized void signal(Object result) {
        this.result = result;
    }

    public synchronized Object getResult() {
        return result;
    }
}
