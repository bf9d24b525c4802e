/*
 * Runnable started by OffConfirmListener; it sets the listener's setting to "off" through the
 * handler's setSetting.
 */
package com.zenlavik.fnmulticam.camera.remote;

class OffConfirmTask implements Runnable {
    final OffConfirmListener listener;

    OffConfirmTask(OffConfirmListener owner) {
        this.listener = owner;
    }

    @Override
    public void run() {
        this.listener.camera.setSetting(this.listener.setting, "off", false, false);
    }
}
