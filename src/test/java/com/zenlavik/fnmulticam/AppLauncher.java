package com.zenlavik.fnmulticam;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;


import camera.CameraFiles;
import core.lib.ota.app.AppOtaUpdater;
import update.UpdateServer;
import camera.CameraStandIn;
import camera.CameraWifi;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of the start: runs MainActivity in Robolectric and passes on typed commands,
 * one a line, as a phone passes on a person's touches. Not a test: surefire skips it.
 * Commands: tap ID|TEXT [N], type ID TEXT, back, wait MS, views, shot FILE.png, quit; before the first of
 * them, set FLAG VALUE sets one of AppConfig's build-time switches.
 */
public class AppLauncher {

    public static void main(String[] args) {
        // JUnitCore drives Session with its Robolectric runner; each failure's trace is printed
        // and the exit code is 0 only when the run succeeded.
        Result result = JUnitCore.runClasses(Session.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * NATIVE graphics mode gives real drawing for shot; the qualifiers fix a 360x640 dp screen at
     * xxhdpi, three pixels per dp, so 1080x1920 pixels.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public static class Session {

        /**
         * Null until the first command other than set; that null is also what lets set lines
         * through.
         */
        private Activity activity;

        @Test
        public void run() throws Exception {
            startCamera();
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            String line;
            // Reads until end of input or quit; each line is handled fully before the next is
            // read.
            while ((line = in.readLine()) != null) {
                // The limit of 3 keeps everything after the second word as one part, so "type
                // search a b c" types "a b c".
                String[] cmd = line.trim().split("\\s+", 3);
                if (cmd[0].isEmpty() || cmd[0].startsWith("#")) continue;
                try {
                    if (activity == null && cmd[0].equals("set")) {
                        // An edition's build-time switch, before the app's first screen starts.
                        Field flag = AppConfig.class.getField(cmd[1]);
                        // Boolean fields get the parsed value and any other field gets the text as
                        // a String, so a field of another type throws and is reported as an error
                        // line.
                        flag.set(null, flag.getType() == boolean.class ? Boolean.parseBoolean(cmd[2]) : cmd[2]);
                        System.out.println("set " + cmd[1] + " " + flag.get(null));
                        continue;
                    }
                    // Any other command starts the app first; quit makes command return false,
                    // which ends the loop, the test and so main.
                    if (activity == null) start();
                    if (!command(cmd)) break;
                } catch (Exception e) {
                    // A failing command prints one error line and the session goes on with the
                    // next line.
                    System.out.println("error " + e);
                }
                // Flushing after every line lets a host reading the pipe see the reply before it
                // sends the next command.
                System.out.flush();
            }
        }

        private void start() throws Exception {
            // setup takes the activity through create, start and resume; the 300 ms settle lets
            // its first screen's work run before started is printed.
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            settle(300);
            System.out.println("started " + activity.getClass().getSimpleName());
        }

        private boolean command(String[] cmd) throws Exception {
            switch (cmd[0]) {
                case "tap": {
                    // The rest of the line is tried as one text first, so "tap Save all" finds a
                    // view showing "Save all".
                    View v = find(cmd.length > 2 ? cmd[1] + " " + cmd[2] : cmd[1]);
                    // tap ID N: the N-th of the views with that id, from the top (a list's rows)
                    if (v == null && cmd.length > 2 && cmd[2].matches("\\d+")) v = nth(cmd[1], Integer.parseInt(cmd[2]));
                    if (v == null) { System.out.println("no view " + cmd[1]); break; }
                    tap(v);
                    // Settling after the click lets its effects show in a following views or shot.
                    settle(300);
                    System.out.println("tapped " + describe(v));
                    break;
                }
                case "type": {
                    View v = find(cmd[1]);
                    if (!(v instanceof EditText)) { System.out.println("no text field " + cmd[1]); break; }
                    ((EditText) v).setText(cmd.length > 2 ? cmd[2] : "");
                    settle(100);
                    System.out.println("typed " + describe(v));
                    break;
                }
                case "back":
                    activity.onBackPressed();
                    settle(300);
                    System.out.println("back");
                    break;
                case "wait":
                    // A missing or non-numeric value throws here and prints an error line.
                    settle(Long.parseLong(cmd[1]));
                    System.out.println("waited " + cmd[1]);
                    break;
                case "views":
                    for (View root : roots()) print(root, 0);
                    break;
                case "shot":
                    shot(cmd[1]);
                    System.out.println("wrote " + cmd[1]);
                    break;
                case "quit":
                    return false;
                default:
                    System.out.println("unknown " + cmd[0]);
            }
            return true;
        }

        /** The camera: the stand-in serving target/camera (its card as it comes), the gateway of the phone's Wi-Fi; the phone's own lenses. */
        private void startCamera() throws Exception {
            File dcim = new File("target/camera/DCIM");
            File[] left = dcim.listFiles();
            // Only files directly in DCIM are deleted, so the card starts each run from what
            // CameraFiles.fill writes; listFiles is null when the folder does not exist yet.
            if (left != null) for (File f : left) f.delete();
            CameraFiles.fill(dcim);
            new CameraStandIn(dcim.getParentFile(), 3000).start();
            CameraWifi.join(RuntimeEnvironment.getApplication());
            CameraWifi.lenses();
            // The update server's returned port is built into the server URL below.
            int updates = new UpdateServer(new File("stubs/update/catalogue.json")).start(0);
            // commit writes the preference at once, before MainActivity starts and can read it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putString(AppOtaUpdater.PREF_SERVER, "http://127.0.0.1:" + updates).commit();
        }

        /** Lets real time pass for the worker threads and the main looper's clock alike. */
        private void settle(long ms) throws InterruptedException {
            long end = System.currentTimeMillis() + ms;
            // Each 20 ms of sleep gives worker threads real time while the main looper's clock
            // moves by the same 20 ms, so delayed posts come due at about real time; the loop runs
            // at least once, even for 0.
            do {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            } while (System.currentTimeMillis() < end);
            // The final idle runs whatever is due at the last clock time.
            shadowOf(Looper.getMainLooper()).idle();
        }

        @SuppressWarnings("unchecked")
        private List<View> roots() throws Exception {
            // WindowManagerGlobal's mViews holds the root view of every added window, so dialogs
            // and popups are searched too, not only the activity.
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            // A copy, so windows added or removed later do not change the list being walked.
            List<View> roots = new ArrayList<>((List<View>) views.get(instance));
            if (roots.isEmpty()) roots.add(activity.getWindow().getDecorView());
            return roots;
        }

        private View find(String key) throws Exception {
            List<View> roots = roots();
            // Later roots are newer windows on top, so they are searched first.
            for (int i = roots.size() - 1; i >= 0; i--) {
                View v = find(roots.get(i), key);
                if (v != null) return v;
            }
            // not in sight: a list is scrolled further down, as a person would, and looked at again
            for (View root : roots) {
                // Each successful scroll searches again from the start; the search ends with null
                // once no shown list can scroll further down.
                if (scrollDown(root)) return find(key);
            }
            return null;
        }

        /** Scrolls the first shown list that can go further down by half its height. */
        private boolean scrollDown(View v) {
            if (!v.isShown()) return false;
            if (v instanceof AbsListView && ((AbsListView) v).canScrollList(1)) {
                ((AbsListView) v).scrollListBy(v.getHeight() / 2);
                return true;
            }
            // Children are tried in order; the first one that scrolls ends the search.
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                if (scrollDown(((ViewGroup) v).getChildAt(i))) return true;
            }
            return false;
        }

        private View find(View v, String key) {
            // A hidden view and everything under it are never matched.
            if (!v.isShown()) return null;
            if (key.equals(idName(v))) return v;
            // Text is compared whole after trimming, not as a part of a longer text.
            if (v instanceof TextView && key.equals(String.valueOf(((TextView) v).getText()).trim())) return v;
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                // Children from last to first, so among matches the one drawn on top wins.
                for (int i = g.getChildCount() - 1; i >= 0; i--) {
                    View found = find(g.getChildAt(i), key);
                    if (found != null) return found;
                }
            }
            return null;
        }

        private View nth(String id, int n) throws Exception {
            List<View> found = new ArrayList<>();
            for (View root : roots()) collect(root, id, found);
            // N counts from 1 in tree order, first root first; an N out of range gives null and so
            // "no view".
            return n >= 1 && n <= found.size() ? found.get(n - 1) : null;
        }

        private void collect(View v, String id, List<View> found) {
            if (!v.isShown()) return;
            if (id.equals(idName(v))) found.add(v);
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), id, found);
        }

        private void tap(View v) {
            // Walks up from the view to the first ancestor that takes clicks.
            for (View cur = v; cur != null; cur = cur.getParent() instanceof View ? (View) cur.getParent() : null) {
                if (cur.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) cur.getParent();
                    int pos = list.getPositionForView(cur);
                    if (!cur.isClickable()) {
                        // A list row that is not clickable is tapped as a list would:
                        // performItemClick with its position and item id, which reaches the list's
                        // item click listener.
                        list.performItemClick(cur, pos, list.getItemIdAtPosition(pos));
                        return;
                    }
                }
                // The first view on the way up that is clickable or has a click listener gets the
                // click.
                if (cur.isClickable() || cur.hasOnClickListeners()) {
                    cur.performClick();
                    return;
                }
            }
            // With nothing clickable above, the view itself is clicked.
            v.performClick();
        }

        private String idName(View v) {
            // Views without an id match and print as an empty name.
            if (v.getId() == View.NO_ID) return "";
            try {
                return v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                // getResourceEntryName throws when the id is not a resource, such as one made in
                // code; such views also count as unnamed.
                return "";
            }
        }

        private String describe(View v) {
            // Only TextViews add their text, in quotes.
            String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
            return idName(v) + " " + v.getClass().getSimpleName() + text;
        }

        private void print(View v, int depth) {
            if (!v.isShown()) return;
            String id = idName(v);
            boolean text = v instanceof TextView && ((TextView) v).getText().length() > 0;
            // Only views with an id or some text get a line, but their children are still walked;
            // indentation stops growing past 12 levels, 24 spaces.
            if (!id.isEmpty() || text) {
                System.out.println("  ".repeat(Math.min(depth, 12)) + describe(v).trim());
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i), depth + 1);
            }
        }

        private void shot(String file) throws Exception {
            View decor = activity.getWindow().getDecorView();
            // Bitmap.createBitmap refuses a zero size, which a window not yet laid out would give,
            // so each side is at least 1 pixel.
            int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            for (View root : roots()) {
                int[] at = new int[2];
                root.getLocationOnScreen(at);
                canvas.save();
                // Each root is drawn at its own place on screen, so a dialog lands over the
                // activity where it shows; save and restore keep one root's shift from moving the
                // next.
                canvas.translate(at[0], at[1]);
                root.draw(canvas);
                canvas.restore();
            }
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
