/*
 * Exercises FNPlayerView under Robolectric, where main-looper time moves only through idle and
 * idleFor. setUp puts a fresh player into a plain Activity. movie writes a file holding just a
 * moov box, with a movie header and one track header, which is enough for a size and a length.
 * open initialises the player, hands it the file path through a proxy listener, presses play and
 * waits for playback. The tests cover local play, pause, seek and stop; the mapping of VR
 * preferences to the library's display and projection codes; the settings panel; and stopping at
 * the end or on a file that is not a movie.
 */
package com.zenlavik.fnmulticam.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;

import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.TrackHeaderBox;
import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.prefs.GpsPrefs;

import lib.core.player.view.vr.Vr360PlayerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FNPlayerViewTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private FNPlayerView playerView;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        playerView = new FNPlayerView(activity);
        activity.setContentView(playerView);
    }

    /** A movie file as a camera writes it: its size and length in the moov box. */
    static File movie(File dir, int width, int height, long millis) throws Exception {
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        // A timescale of 1000 makes the duration count in milliseconds, so 10000 is a ten-second
        // movie.
        mvhd.setTimescale(1000);
        mvhd.setDuration(millis);
        mvhd.setCreationTime(new Date());
        mvhd.setModificationTime(new Date());
        moov.addBox(mvhd);
        TrackBox trak = new TrackBox();
        TrackHeaderBox tkhd = new TrackHeaderBox();
        // The player takes its video width from this track header; the local test expects 1280
        // back from getVideoWidth.
        tkhd.setWidth(width);
        tkhd.setHeight(height);
        tkhd.setCreationTime(new Date());
        tkhd.setModificationTime(new Date());
        trak.addBox(tkhd);
        moov.addBox(trak);
        // The name is fixed, so a second call in one test would overwrite the first file;
        // TemporaryFolder gives each test its own folder.
        File file = new File(dir, "MOVIE.MP4");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // getBox serialises the moov box and its children to the channel.
            moov.getBox(out.getChannel());
        }
        return file;
    }

    private void open(FNPlayerView.PlayerType type, final File file) {
        playerView.initPlayer(type, Player.DEFAULT_MODE, null);
        // The proxy answers getPlayPath with the movie's path, any boolean method with false, and
        // everything else with null. Returning null for a primitive boolean would throw when
        // unboxed.
        playerView.setOnPlayerListener((FNPlayerView.PlayerListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{FNPlayerView.PlayerListener.class}, (proxy, method, args) ->
                        method.getName().equals("getPlayPath") ? file.getPath() : method.getReturnType() == boolean.class ? false : null));
        click(ResourceIds.img_play);
        // Playback counts as started only when the player is playing and no longer preparing.
        waitFor(() -> playerView.isPlaying() && !playerView.isPreparing());
    }

    private void click(int id) {
        playerView.findViewById(id).performClick();
    }

    /**
     * Moves the paused main looper's clock forward by millis and runs the tasks that fall due,
     * which is how playback time passes in these tests.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Up to 300 rounds, each idling the main looper and sleeping 10 ms (about three seconds), for
     * work that finishes off the main thread. The final assertion fails the test if the condition
     * never held.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void localFilePlaysPausesSeeksAndStops() throws Exception {
        open(FNPlayerView.PlayerType.PLAYER_LOCAL, movie(dir.getRoot(), 1280, 720, 10000));
        SeekBar seekBar = playerView.findViewById(ResourceIds.sb);
        // After 2200 ms of looper time, the seek bar counts whole seconds: a 10000 ms movie gives
        // a max of 10 and a progress of 2.
        idle(2200);
        assertEquals(10, seekBar.getMax());
        assertEquals(2, seekBar.getProgress());
        assertEquals(1280, playerView.getVideoWidth());

        // The play button toggles, so pressing it while playing pauses, and progress stays at 2
        // through two more seconds.
        click(ResourceIds.img_play);
        idle(2000);
        assertTrue(playerView.isPaused());
        assertEquals(2, seekBar.getProgress());

        // Seeks while paused and then resumes: 7000 ms plus 600 ms of play is 7600 ms, which shows
        // as progress 7.
        playerView.seekTo(7000);
        click(ResourceIds.img_play);
        idle(600);
        assertTrue(playerView.isPlaying());
        assertEquals(7, seekBar.getProgress());

        // Stopping is waited on through the thumbnail reappearing; the seek bar then reads 0.
        playerView.stopPlayer();
        waitFor(() -> playerView.getThumbImage().getVisibility() == View.VISIBLE);
        assertTrue(playerView.isStopped());
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void vrDisplayModesReachThePlayer() throws Exception {
        // Turned on before open; the settings panel is used at the end of this test.
        AppConfig.supportsSettings = true;
        open(FNPlayerView.PlayerType.PLAYER_360_LOCAL, movie(dir.getRoot(), 1920, 960, 10000));
        // A 2:1 movie is the whole sphere: the player reports the full dewarp lens mode.
        assertEquals(GpsPrefs.LensMode.MODE_FULL_DEWARP.ordinal(), GpsPrefs.getInt("vr_display_mode", -1));
        // The cast holds only because the 360 local type builds a Vr360PlayerView as the inner
        // view.
        Vr360PlayerView.VRLibrary library = ((Vr360PlayerView) playerView.playerView).getVRLibrary();
        // Each row is written to two prefs and applied, and the library must then report the row's
        // display and projection codes. The last row differs from the second only in vr_settings,
        // which moves the display code from 101 to 102 and leaves the projection at 206.
        int[][] expected = {
                // vr_fisheyes_mode, vr_settings -> display code, projection code
                {GpsPrefs.CameraMode.MODE_NORMAL.ordinal(), 0, 101, 233},
                {GpsPrefs.CameraMode.MODE_360_VR.ordinal(), 0, 101, 206},
                {GpsPrefs.CameraMode.MODE_SEGMENTATION_2IN1.ordinal(), 0, 104, 229},
                {GpsPrefs.CameraMode.MODE_SEGMENTATION_4IN1.ordinal(), 0, 103, 230},
                {GpsPrefs.CameraMode.MODE_360_VR.ordinal(), 1, 102, 206},
        };
        for (int[] mode : expected) {
            GpsPrefs.putInt2("vr_fisheyes_mode", mode[0]);
            GpsPrefs.putInt2("vr_settings", mode[1]);
            playerView.applyDisplayMode();
            // Lets the applied mode reach the library through the main looper before it is read.
            idle(100);
            assertEquals(mode[2], library.displayMode);
            assertEquals(mode[3], library.projectionMode);
        }

        // The player's settings panel: rows are the title, normal and 720.
        click(ResourceIds.img_settings);
        PlayerSettingLayout settings = playerView.findViewById(ResourceIds.player_setting);
        assertEquals(View.VISIBLE, settings.getVisibility());
        ((GridView) settings.getChildAt(0)).performItemClick(null, 1, 1);
        assertEquals(GpsPrefs.LensMode.MODE_NORMAL.ordinal(), GpsPrefs.getInt("vr_display_mode", -1));
        assertEquals(233, library.projectionMode);
        assertEquals(View.GONE, settings.getVisibility());
    }

    @Test
    public void playbackEndsAtTheEndOrOnABadFile() throws Exception {
        // A 3000 ms movie idled for 3500 ms runs past its end, so the player stops by itself and
        // shows the thumbnail again.
        open(FNPlayerView.PlayerType.PLAYER_LOCAL, movie(dir.getRoot(), 1280, 720, 3000));
        idle(3500);
        assertTrue(playerView.isStopped());
        assertEquals(View.VISIBLE, playerView.getThumbImage().getVisibility());

        // A file of plain text has no boxes to read; the player must still end up stopped with the
        // thumbnail showing.
        File bad = dir.newFile("BAD.MP4");
        Files.write(bad.toPath(), "not a movie".getBytes());
        playerView.play(bad.getPath());
        waitFor(() -> playerView.isStopped());
        assertEquals(View.VISIBLE, playerView.getThumbImage().getVisibility());
    }
}
