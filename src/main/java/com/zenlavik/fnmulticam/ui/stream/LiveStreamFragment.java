/*
 * Screen for one camera's rtmp_enable setting. It shows whether streaming is on, the RTMP link
 * stored in GpsPrefs, and a button that flips the setting. A tap sends the opposite value to the
 * camera on a background thread. On success it stores the value in GpsPrefs and announces the
 * change; onSettingsChanged then redraws the screen through refresh.
 */
package com.zenlavik.fnmulticam.ui.stream;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.prefs.SettingItem;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;

/**
 * The stream screen of a camera in station Wi-Fi mode: the RTMP address the camera pushes to, and
 * a button that switches the camera's streaming (its rtmp_enable setting) on or off.
 */
public class LiveStreamFragment extends BaseFragment {
    private CameraDevice camera;
    private TextView statusText;
    private Button switchButton;

    public static void show(CameraDevice camera, boolean animate) {
        LiveStreamFragment fragment = new LiveStreamFragment();
        // The camera is set directly on the new fragment rather than passed in arguments.
        fragment.camera = camera;
        FragmentNavigator.show(fragment, animate);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        statusText = new TextView(getActivity());
        switchButton = new Button(getActivity());
        layout.addView(statusText);
        layout.addView(switchButton);
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final SettingItem rtmp = camera.deviceInfo.settings.get("rtmp_enable");
                // Nothing is sent if the camera lacks the setting or if ensureReady(true) returns
                // false.
                if (rtmp == null || !camera.ensureReady(true))
                    return;
                // Any status other than "on" counts as off, so the tap then sends "on".
                final String value = rtmp.status.equals("on") ? "off" : "on";
                // The camera request runs off the UI thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Prefs and listeners are updated only on success, so a failed request
                        // leaves the screen unchanged.
                        if (camera.setSetting(rtmp, value, true, true).success) {
                            GpsPrefs.setRtmpEnable(value);
                            FragmentNavigator.notifySettingChanged(rtmp);
                        }
                    }
                }).start();
            }
        });
        refresh();
        return layout;
    }

    private void refresh() {
        // With no camera or no rtmp_enable setting, the screen shows OFF and disables the button.
        SettingItem rtmp = camera == null ? null : camera.deviceInfo.settings.get("rtmp_enable");
        boolean on = rtmp != null && "on".equals(rtmp.status);
        statusText.setText(getString(StringRes.fn_live_stream_dialog_title) + (on ? ": ON\n" : ": OFF\n") + GpsPrefs.getRtmpLink());
        switchButton.setText(on ? "Stop" : "Start");
        switchButton.setEnabled(rtmp != null);
    }

    @Override
    public void onSettingsChanged(SettingItem... items) {
        // The screen redraws on any changed setting, not only rtmp_enable.
        refresh();
    }
}
