/*
 * Runnable started by AlternateConfirmListener that calls setSetting on the listener's handler
 * with the listener's setting and a fixed value.
 */
package com.zenlavik.fnmulticam.camera.remote;

class AlternateConfirmTask implements Runnable {
    final AlternateConfirmListener listener;

    AlternateConfirmTask(AlternateConfirmListener owner) {
        this.listener = owner;
    }

    @Override
    public void run() {
        this.listener.camera.setSetting(this.listener.setting, "", false, false);
    }
}
