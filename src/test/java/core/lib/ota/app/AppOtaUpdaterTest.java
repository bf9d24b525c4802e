package core.lib.ota.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import fnlib.core.cloud.ota.model.FirmwareInfo;
import fnlib.core.cloud.ota.model.SoftwareInfo;
import lib.common.core.callback.DialogCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import update.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class AppOtaUpdaterTest {
    private Context context;
    private File catalogue;
    private UpdateServer server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        catalogue = File.createTempFile("ota", ".json");
        server = new UpdateServer(catalogue);
        int port = server.start(0);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(AppOtaUpdater.PREF_SERVER, "http://127.0.0.1:" + port).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        catalogue.delete();
    }

    @Test
    public void newerAppIsReportedWithItsDetails() throws Exception {
        hold("{\"software\":[{\"package\":\"other.app\",\"name\":\"Other\",\"version\":\"9.0\",\"date\":\"2025-02-01\",\"url\":\"http://x/o.apk\"},"
                + "{\"package\":\"com.zenlavik.fnmulticam\",\"name\":\"MultiCam\",\"version\":\"1.2.0\",\"date\":\"2025-03-04\",\"url\":\"http://x/m.apk\"}]}");
        Recorder r = run();
        assertEquals("start sw finish", r.events);
        assertTrue(r.swNewer);
        assertEquals("MultiCam", r.sw.name);
        assertEquals("1.2.0", r.sw.version);
        assertEquals("2025-03-04", r.sw.date);
        assertEquals("http://x/m.apk", r.sw.url);
    }

    @Test
    public void sameOrMissingAppIsNotNewer() throws Exception {
        hold("{\"software\":[{\"package\":\"com.zenlavik.fnmulticam\",\"name\":\"MultiCam\",\"version\":\"1.0\",\"date\":\"2024-01-01\"}]}");
        Recorder r = run();
        assertFalse(r.swNewer);
        assertEquals("1.0", r.sw.version);

        hold("{\"software\":[]}");
        r = run();
        assertEquals("start sw finish", r.events);
        assertNull(r.sw);
    }

    @Test
    public void unreadableOrUnsetServerEndsInError() throws Exception {
        hold("not json");
        assertEquals("start error", run().events);

        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(AppOtaUpdater.PREF_SERVER).commit();
        assertEquals("start error", run().events);
    }

    private void hold(String json) throws Exception {
        Files.write(catalogue.toPath(), json.getBytes(StandardCharsets.UTF_8));
    }

    private Recorder run() throws Exception {
        Recorder r = new Recorder();
        new AppOtaUpdater(context, r).start();
        assertTrue(r.done.await(10, TimeUnit.SECONDS));
        return r;
    }

    static class Recorder implements DialogCallback {
        final CountDownLatch done = new CountDownLatch(1);
        String events = "";
        SoftwareInfo sw;
        boolean swNewer;

        private void add(String event) {
            events = events.isEmpty() ? event : events + " " + event;
        }

        @Override public void onStart() { add("start"); }
        @Override public void onProgress(long progress) { add("progress"); }
        @Override public void onNewSwInfo(boolean isNewer, SoftwareInfo info) { add("sw"); swNewer = isNewer; sw = info; }
        @Override public void onNewFwInfo(boolean isNewer, FirmwareInfo info) { add("fw"); }
        @Override public void onFinish() { add("finish"); done.countDown(); }
        @Override public void onError() { add("error"); done.countDown(); }
        @Override public void onCancel() { add("cancel"); done.countDown(); }
    }
}
