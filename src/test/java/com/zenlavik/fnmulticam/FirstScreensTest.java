/*
 * Drives MainActivity in Robolectric through its first screens and checks which fragment
 * FragmentNavigator shows after each click or back press. settle lets real time pass while moving
 * the main looper's clock, since the connection runs against a CameraStandIn joined over
 * CameraWifi. tearDown restores isTeachLegacy and leaves the camera network after every test, so
 * one test's state does not reach the next.
 */
package com.zenlavik.fnmulticam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment;
import com.zenlavik.fnmulticam.teach.TeachFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.ui.folder.FileListFragment;
import com.zenlavik.fnmulticam.ui.settings.SettingsFragment;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import camera.CameraStandIn;
import camera.CameraWifi;

/**
 * The first screens from the start: the tutorial on the first run, then the connection screen,
 * which connects the camera stand-in and opens the other screens; back returns to it.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstScreensTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by the connect test; in the others it stays null and leave is called with null.
     */
    private CameraStandIn camera;

    @After
    public void tearDown() throws Exception {
        // Put back to true after every test, whatever a test set.
        AppConfig.isTeachLegacy = true;
        CameraWifi.leave(camera);
    }

    private static void settle(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Sleeps and advances the main looper 20 ms at a time, at least once, until ms of real
        // time pass; no final idle follows.
        do {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
    }

    private static MainActivity startAfterTutorial() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // This back press moves off the screen setup shows first; the tests then expect the
        // connection screen.
        activity.onBackPressed();
        settle(200);
        return activity;
    }

    @Test
    public void tutorialOnFirstRunOnlyEndsOnConnectionScreen() throws Exception {
        AppConfig.isTeachLegacy = true;
        // The controller is kept so this first activity can be taken down before the second start.
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = first.get();
        assertTrue(FragmentNavigator.isShowing(TeachFragment.class));
        FNViewPager pager = activity.findViewById(ResourceIds.vp);
        // Two next taps move the pager from page 0 to page 2.
        activity.findViewById(ResourceIds.tv_next).performClick();
        activity.findViewById(ResourceIds.tv_next).performClick();
        assertEquals(2, pager.getCurrentItem());
        ((ViewGroup) activity.findViewById(ResourceIds.ll_select)).getChildAt(1).performClick();
        // Tapping the selector row's child at index 1 moved the pager back to page 1.
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(ResourceIds.iv_close).performClick();
        settle(200);
        assertTrue(FragmentNavigator.isShowing(ConnectionMainFragment.class));
        // The first activity is taken fully down before a new one is built.
        first.pause().stop().destroy();

        // A second start goes straight to the connection screen: the tutorial shows on the first
        // run only.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(FragmentNavigator.isShowing(ConnectionMainFragment.class));
    }

    @Test
    public void connectTapConnectsTheCameraAndLiveOpens() throws Exception {
        camera = new CameraStandIn(tmp.newFolder("camera"), 3000);
        camera.start();
        MainActivity activity = startAfterTutorial();
        TextView status = activity.findViewById(ResourceIds.txt_status);
        assertEquals(activity.getString(StringRes.title_not_connected), status.getText().toString());

        CameraWifi.join(RuntimeEnvironment.getApplication());
        activity.findViewById(ResourceIds.txt_action).performClick();
        // Polls up to 100 times, 100 ms apart, about 10 s, until a CameraDevice is registered; the
        // loop never fails by itself, the status check below does.
        for (int i = 0; i < 100 && CameraDevice.getAll().isEmpty(); i++)
            settle(100);
        settle(300);
        status = activity.findViewById(ResourceIds.txt_status);
        assertEquals(activity.getString(StringRes.title_connected), status.getText().toString());

        // With the camera connected, the same action button opens the live screen.
        activity.findViewById(ResourceIds.txt_action).performClick();
        settle(300);
        assertTrue(FragmentNavigator.isShowing(LiveFragment.class));
        activity.onBackPressed();
        settle(300);
        assertTrue(FragmentNavigator.isShowing(ConnectionMainFragment.class));
    }

    @Test
    public void buttonsOpenTheirScreensAndBackReturns() throws Exception {
        MainActivity activity = startAfterTutorial();
        // Parallel arrays: each button id beside the fragment it opens.
        int[] buttons = {ResourceIds.img_folder, ResourceIds.img_settings, ResourceIds.img_teach};
        Class<?>[] screens = {FileListFragment.class, SettingsFragment.class, TeachFragment.class};
        for (int i = 0; i < buttons.length; i++) {
            activity.findViewById(buttons[i]).performClick();
            settle(300);
            // The screen's class name labels a failure.
            assertTrue(screens[i].getSimpleName(), FragmentNavigator.isShowing(screens[i]));
            activity.onBackPressed();
            settle(200);
            assertTrue(FragmentNavigator.isShowing(ConnectionMainFragment.class));
        }
        // Back on the connection screen, the first of the stack, finishes the activity, and the
        // navigator then shows no connection screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertFalse(FragmentNavigator.isShowing(ConnectionMainFragment.class));
    }
}
