/*
 * Tests FragmentNavigator's stack on a MainActivity run under a plain Application. Home and Detail
 * are empty screens; Detail remembers the last camera event it received. Showing screens stacks
 * them and back pops the top one. Showing a class already in the stack returns to it without
 * adding entries, and an event sent from a worker thread reaches the showing screen only after the
 * main looper runs.
 */
package com.zenlavik.fnmulticam.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlavik.fnmulticam.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FragmentNavigatorTest {
    public static class Home extends BaseFragment {
    }

    public static class Detail extends BaseFragment {
        /**
         * -1 means no event has arrived yet.
         */
        int event = -1;

        @Override
        public void onCameraEvent(int e, Object data) {
            event = e;
        }
    }

    // Screens stack up; back removes the top one; showing a class already in the stack returns
    // to it instead of stacking a second one.
    @Test
    public void screensStackAndReturn() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FragmentNavigator.show(new Home(), false);
        // The depth after Home is kept, to prove later that returning to Home adds no entries.
        int homeDepth = activity.getFragmentManager().getBackStackEntryCount();
        Detail detail = new Detail();
        FragmentNavigator.show(detail, true);
        assertTrue(FragmentNavigator.isShowing(Detail.class));

        // from a worker thread the event waits for the main thread, then reaches the showing screen
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                FragmentNavigator.notifyEvent(7, null);
            }
        });
        worker.start();
        worker.join();
        assertEquals(-1, detail.event);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, detail.event);

        // Back pops Detail, leaving Home on top.
        activity.onBackPressed();
        assertTrue(FragmentNavigator.isShowing(Home.class));

        // Home is still in the stack, so showing a new Home after Detail returns to the old entry,
        // and the depth matches homeDepth again.
        FragmentNavigator.show(new Detail(), false);
        FragmentNavigator.show(new Home(), false);
        assertTrue(FragmentNavigator.isShowing(Home.class));
        assertEquals(homeDepth, activity.getFragmentManager().getBackStackEntryCount());
        // Back from Home removes it as well.
        activity.onBackPressed();
        assertFalse(FragmentNavigator.isShowing(Home.class));
    }
}
