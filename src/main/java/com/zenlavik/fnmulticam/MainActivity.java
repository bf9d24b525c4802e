package com.zenlavik.fnmulticam;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zenlavik.fnmulticam.camera.AppSettings;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.CameraConnector;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment2;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNActionBar;

/**
 * The app's one activity: the shared title bar over the container that FragmentNavigator fills
 * with the screens.
 */
public class MainActivity extends Activity {

    public static MainActivity instance;
    public static Activity current;

    /** The camera to connect again when a system settings screen opened for it returns. */
    public CameraDevice pendingDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // the app's own title bar takes the place of the window's
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        instance = this;
        current = this;
        LinearLayout layout = new LinearLayout(this);
        layout.setId(ResourceIds.layout_main);
        layout.setOrientation(LinearLayout.VERTICAL);
        FNActionBar actionBar = new FNActionBar(this);
        actionBar.setId(ResourceIds.ui_actionbar);
        layout.addView(actionBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        container.setId(ResourceIds.fl_main);
        layout.addView(container, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(layout);
        addPhoneCamera();
        showFirstScreen();
    }

    /**
     * The phone's own camera, where it has one, joins the cameras once (switched off: see
     * AppSettings).
     */
    private void addPhoneCamera() {
        if (Camera.getNumberOfCameras() == 0)
            return;
        for (CameraDevice device : CameraDevice.getAll()) {
            if (device.type == CameraDevice.CameraType.CAMERA_PHONE)
                return;
        }
        CameraDevice.add(new AppSettings(Build.MODEL));
    }

    /**
     * The connection or the live screen first, as the edition says; on the first run the
     * tutorial over it, which it returns to when the tutorial ends.
     */
    private void showFirstScreen() {
        if (AppConfig.showConnectionFirst)
            ConnectionMainFragment.show(false);
        else
            LiveFragment2.open(false);
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (!prefs.getBoolean("teach_shown", false)) {
            prefs.edit().putBoolean("teach_shown", true).apply();
            TeachFragment.show(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }

    /**
     * Back from a system settings screen opened for a camera: that camera is connected again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pendingDevice != null) {
            CameraConnector.connectCamera(this, pendingDevice);
            pendingDevice = null;
        }
    }

    @Override
    public void onBackPressed() {
        BaseFragment fragment = FragmentNavigator.getCurrent();
        if (fragment != null)
            fragment.onBackPressed();
        else
            super.onBackPressed();
    }

    /**
     * The P2P domain marked in the settings (stored as true under its name) becomes the current
     * one.
     */
    public void refreshP2p() {
        for (String domain : GpsPrefs.getDomainOtusList()) {
            if (GpsPrefs.getBoolean(domain, false)) {
                GpsPrefs.saveDomainOtus(domain, true);
                return;
            }
        }
    }
}
