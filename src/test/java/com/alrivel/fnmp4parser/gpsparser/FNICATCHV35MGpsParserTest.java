package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;

import static com.alrivel.fnmp4parser.gpsparser.FNGpsParserManagerTest.*;
import static com.alrivel.fnmp4parser.gpsparser.Mp4Boxes.*;
import static org.junit.Assert.assertEquals;

/** The iCatch reader logs through android.util.Log, so it runs in Robolectric. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FNICATCHV35MGpsParserTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** RTC time, GPS time, N/S dd mmmmmm, E/W ddd mmmmmm, speed in km/h, each field after its tag byte. */
    static byte[] record(String gpsTime, String geo) {
        return bytes(new byte[] {(byte) 0xfe, (byte) 0xfe}, "20240305152809", new byte[] {0x0c}, gpsTime,
                new byte[] {0x03}, geo, new byte[] {0x2c}, "036");
    }

    @Test
    public void readsUdatRecords() throws Exception {
        File file = write(tmp.newFile("icatch.mp4"), box("ftyp", "isom", ints(0)), box("udat",
                record("20240305072809", "N25032500E121305000"), record("20240305072810", "S25032500W121305000")));
        ArrayList<GpsParserData> points = new FNGpsParserManager().getGpsData(file);
        assertEquals(2, points.size());
        assertPoint(points.get(0), LAT, LON, 10f, T0);
        assertPoint(points.get(1), -LAT, -LON, 10f, T1);
    }

    // Bytes between the udat marker and the first record.
    @Test
    public void readsRecordsAfterAHeader() throws Exception {
        File file = write(tmp.newFile("icatch.mp4"), box("ftyp", "isom", ints(0)), box("udat", new byte[4],
                record("20240305072809", "N25032500E121305000"), record("20240305072810", "N25032500E121305000")));
        assertEquals(2, new FNGpsParserManager().getGpsData(file).size());
    }
}
