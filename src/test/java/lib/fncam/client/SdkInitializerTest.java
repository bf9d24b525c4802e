package lib.fncam.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import camera.CameraStandIn;
import camera.CameraWifi;

/**
 * The camera jobs through SdkInitializer against the camera stand-in, found as the gateway of
 * the phone's Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SdkInitializerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final LinkedBlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();
    private File folder;
    private File phone;
    private CameraStandIn camera;
    private SdkInitializer client;
    private HashMap<String, Object> session;

    @Before
    public void connect() throws Exception {
        folder = tmp.newFolder("camera");
        phone = tmp.newFolder("phone");
        camera = new CameraStandIn(folder, 300);
        camera.start();
        Application app = RuntimeEnvironment.getApplication();
        CameraWifi.join(app);
        SdkInitializer.init(app);
        client = new SdkInitializer();
        session = client.connect(null, null, true, false);
        client.setListener(new CameraListener() {
            @Override
            public void onNotification(int event, HashMap<String, Object> info) {
                // The heartbeat is answered as the app does.
                if (event == 50) client.checkSocketState();
                heard.add(new Object[]{"event", event, info.get("param")});
            }

            @Override
            public void onFileTransfer(Object owner, File file, String srcPath, long sizeNow, long sizeAll, HashMap<String, Object> fileInfo, DownloadError status) {
                if (status != DownloadError.DOWNLOADING) heard.add(new Object[]{"file", status, file});
            }

            @Override
            public void onThumbTransfer(Object owner, File file, String srcPath, long sizeNow, long sizeAll, HashMap<String, Object> fileInfo, boolean checkIdr, DownloadError status) {
                heard.add(new Object[]{"thumb", status, file});
            }

            @Override
            public void onDisconnected() {
                heard.add(new Object[]{"disconnected"});
            }

            @Override
            public void onCameraUnstable() {
                heard.add(new Object[]{"unstable"});
            }
        });
    }

    @After
    public void close() {
        client.disconnect();
        camera.stop();
    }

    /**
     * The next report of the given kind (and event number), skipping others.
     */
    private Object[] next(String kind, Object event) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        Object[] report;
        while ((report = heard.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (report[0].equals(kind) && (event == null || event.equals(report[1]))) return report;
        }
        throw new AssertionError("no " + kind + " " + event);
    }

    private File photo() throws Exception {
        HashMap<String, Object> shot = client.takePhoto();
        assertEquals(0, shot.get("errorCode"));
        return new File(folder, ((String) shot.get("param")).replace("C:\\", "").replace('\\', '/'));
    }

    @Test
    public void openSessionReadsDeviceInfoAndSettings() {
        assertEquals(0, session.get("errorCode"));
        assertEquals("Camera stand-in", session.get("model"));
        assertEquals("/", session.get("root_path"));
        HashMap<String, Object> quality = null;
        for (HashMap<String, Object> info : (ArrayList<HashMap<String, Object>>) session.get("settinginfos")) {
            if (info.get("type").equals("video_quality")) quality = info;
        }
        assertEquals("super fine", quality.get("param"));
        assertEquals("super fine;fine;normal;", quality.get("options"));
        assertEquals("settable", quality.get("permission"));
    }

    @Test
    public void readsOneSettingAndItsOptions() {
        assertEquals("3 min", client.getSetting("video_cyclic").get("param"));
        assertEquals("off;1 min;3 min;5 min;", client.getSettingOptions("video_cyclic").get("param"));
    }

    @Test
    public void changesSettingAndKeepsItWhenRefused() {
        assertEquals(0, client.setSetting("video_quality", "fine").get("errorCode"));
        assertEquals("fine", client.getSetting("video_quality").get("param"));
        assertNotEquals(0, client.setSetting("video_quality", "grainy").get("errorCode"));
        assertNotEquals(0, client.setSetting("battery_level", "100").get("errorCode"));
        assertEquals("fine", client.getSetting("video_quality").get("param"));
    }

    @Test
    public void recordsAndTakesPhoto() throws Exception {
        long start = System.currentTimeMillis();
        assertEquals(0, client.toggleRecord().get("errorCode"));
        // The view finder stop (event 34) is let go at once, not after its 10 s wait.
        assertTrue(System.currentTimeMillis() - start < 5000);
        next("event", 19);
        assertEquals("record", client.getSetting("status").get("param"));
        // A video setting cannot change while the camera records.
        assertNotEquals(0, client.setSetting("video_quality", "normal").get("errorCode"));
        HashMap<String, Object> stop = client.toggleRecord();
        String clip = (String) stop.get("param");
        assertEquals(clip, next("event", 20)[2]);
        assertTrue(new File(folder, clip).length() > 8);
        assertEquals("idle", client.getSetting("status").get("param"));
        File photo = photo();
        assertTrue(photo.length() > 0);
        assertEquals("/DCIM/" + photo.getName(), next("event", 21)[2]);
    }

    @Test
    public void listsFiles() throws Exception {
        File photo = photo();
        ArrayList<HashMap<String, Object>> files = (ArrayList<HashMap<String, Object>>) client.listFiles(null).get("param");
        assertEquals(1, files.size());
        assertEquals("/DCIM/" + photo.getName(), files.get(0).get("path"));
        assertEquals(String.valueOf(photo.length()), files.get(0).get("size"));
    }

    @Test
    public void downloadsFileAndThumbnail() throws Exception {
        File photo = photo();
        String path = "/DCIM/" + photo.getName();
        client.downloadFile("owner", phone, "/DCIM/GONE.JPG", true, 0, false);
        assertEquals(DownloadError.DOWNLOAD_SOURCE_NOT_FOUND, next("file", null)[1]);
        client.downloadFile("owner", phone, path, true, 0, false);
        Object[] file = next("file", null);
        assertEquals(DownloadError.DOWNLOADED, file[1]);
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(((File) file[2]).toPath()));
        client.downloadThumbnail("owner", phone, path, true, 0);
        Object[] thumb = next("thumb", null);
        assertEquals(DownloadError.DOWNLOADED, thumb[1]);
        assertTrue(((File) thumb[2]).length() > 0);
    }

    @Test
    public void deletesFile() throws Exception {
        File photo = photo();
        assertEquals(0, client.deleteFile("/DCIM/" + photo.getName()).get("errorCode"));
        assertFalse(photo.exists());
        assertNotEquals(0, client.deleteFile("/DCIM/" + photo.getName()).get("errorCode"));
    }

    @Test
    public void heartbeatKeepsSessionAndItsLossEndsIt() throws Exception {
        next("event", 50);
        next("event", 50);
        Thread.sleep(300);
        assertTrue(camera.heartbeatAcks() >= 2);
        assertEquals(0, client.getSetting("status").get("errorCode"));
        camera.stop();
        next("disconnected", null);
    }

    @Test
    public void reconnectsWhenTheLinkDrops() throws Exception {
        camera.stop();
        camera = new CameraStandIn(folder, 300);
        camera.start();
        next("unstable", null);
        assertEquals("super fine", client.getSetting("video_quality").get("param"));
    }

    @Test
    public void disconnects() {
        assertEquals(0, client.disconnect().get("errorCode"));
        assertNotEquals(0, client.getSetting("status").get("errorCode"));
    }
}
