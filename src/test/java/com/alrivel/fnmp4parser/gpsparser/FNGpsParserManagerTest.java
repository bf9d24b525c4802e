/*
 * Builds small files in each recorder family's layout with the Mp4Boxes helpers and checks that
 * FNGpsParserManager reads the same points from each: 25°03.25'N, 121°30.5'E at 10 m/s, at times
 * T0 and T1 one second apart. Helpers build checksummed NMEA sentences, DOD records and Novatek
 * records. A video with no GPS and no NMEA file must give null.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.alrivel.fnmp4parser.gpsparser.Mp4Boxes.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Each recorder family's file, as the manager finds and reads it (the iCatch one is in FNICATCHV35MGpsParserTest). */
public class FNGpsParserManagerTest {
    /**
     * Degrees plus minutes over 60, as ddmm.mmmm 2503.2500 and 12130.5000 decode: about 25.054167
     * and 121.508333.
     */
    static final double LAT = 25 + 3.25 / 60, LON = 121 + 30.5 / 60;
    static final String T0 = "2024-03-05T07:28:09Z", T1 = "2024-03-05T07:28:10Z";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final FNGpsParserManager manager = new FNGpsParserManager();

    static String nmea(String body) {
        // The checksum XORs every character between '$' and '*', printed as two uppercase hex
        // digits; for body "AB", 0x41 ^ 0x42 gives "$AB*03".
        int sum = 0;
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    static String rmc(String time, String lat, String lon) {
        // 19.438445 knots times 0.514444 m/s per knot is 10.000 m/s, the speed every test expects.
        return nmea("GPRMC," + time + ",A," + lat + "," + lon + ",19.438445,90.0,050324,,,A");
    }

    /** 24-byte "$S" record after a "freeGPS" tag: 10 m/s, 123.45 m, 2024-03-05 07:28, seconds in tenths. */
    static byte[] dodRecord(int tenths) {
        // The speed and height shorts are hundredths (1000 is 10 m/s, 12345 is 123.45 m). The
        // coordinates are degrees times 10^7 (250541667 is 25.0541667, LAT). The fields fill 23 of
        // the 24 bytes, and tenths 95 and 105 must read back as seconds 9 and 10.
        return bytes("freeGPS ",
                ByteBuffer.allocate(24).put("$S".getBytes()).putShort((short) 1000).putShort((short) 12345)
                        .putShort((short) 2024).put(new byte[] {3, 5, 7, 28}).putShort((short) tenths).put((byte) 0)
                        .putInt(250541667).putInt(1215083333).array());
    }

    /** 44-byte little-endian record: 2024-03-05 07:28, ddmm.m position, 19.44 knots (10 m/s). */
    static byte[] novatekRecord(int second) {
        return novatekRecord(second, 2503.25f, 12130.5f);
    }

    static byte[] novatekRecord(int second, float lat, float lon) {
        // Six ints of time and date (24 bytes), four letter bytes (28), then four floats: 44 bytes
        // in all.
        return le(44).putInt(7).putInt(28).putInt(second).putInt(24).putInt(3).putInt(5).put("ANE\0".getBytes())
                .putFloat(lat).putFloat(lon).putFloat(19.438445f).putFloat(90f).array();
    }

    @Test
    public void readsNmeaFileBesideVideo() throws Exception {
        File nmeaFile = tmp.newFile("CLIP.NMEA");
        // The GGA line is present but only the two RMC lines become points; the second one's S and
        // W give negative LAT and LON.
        Files.write(nmeaFile.toPath(), Arrays.asList(
                nmea("GPGGA,072809.00,2503.2500,N,12130.5000,E,1,08,0.9,40.0,M,,M,,"),
                rmc("072809.00", "2503.2500,N", "12130.5000,E"),
                rmc("072810.00", "2503.2500,S", "12130.5000,W")));
        // CLIP.MP4 is never created, so the points come from the NMEA file alone.
        ArrayList<GpsParserData> points = manager.getGpsData(new File(tmp.getRoot(), "CLIP.MP4"), nmeaFile);
        assertEquals(2, points.size());
        assertPoint(points.get(0), LAT, LON, 10f, T0);
        assertPoint(points.get(1), -LAT, -LON, 10f, T1);
    }

    @Test
    public void readsAmbaTextTrack() throws Exception {
        byte[] s0 = ("P" + rmc("072809", "2503.2500,N", "12130.5000,E")).getBytes();
        byte[] s1 = ("P" + rmc("072810", "2503.2500,N", "12130.5000,E")).getBytes();
        // Sample offsets start at 8, past the mdat box header, and the second sample follows the
        // first.
        File file = write(tmp.newFile("amba.mp4"), box("mdat", s0, s1),
                box("moov", trak("text", new int[] {8, 8 + s0.length}, new int[] {s0.length, s1.length})));
        ArrayList<GpsParserData> points = manager.getGpsData(file);
        assertEquals(2, points.size());
        assertPoint(points.get(0), LAT, LON, 10f, T0);
        assertPoint(points.get(1), LAT, LON, 10f, T1);
    }

    @Test
    public void readsDod96650FreeGpsAfterAudio() throws Exception {
        File file = audioEndFile(tmp.newFile("dod50.mp4"), 373, dodRecord(95), dodRecord(105));
        ArrayList<GpsParserData> points = manager.getGpsData(file);
        assertEquals(2, points.size());
        assertPoint(points.get(0), LAT, LON, 10f, T0);
        assertPoint(points.get(1), LAT, LON, 10f, T1);
    }

    @Test
    public void readsDod96660GpsBox() throws Exception {
        File file = gpsBoxFile(tmp.newFile("dod60.mp4"), dodRecord(95), dodRecord(105));
        ArrayList<GpsParserData> points = manager.getGpsData(file);
        assertEquals(2, points.size());
        assertPoint(points.get(0), LAT, LON, 10f, T0);
        assertPoint(points.get(1), LAT, LON, 10f, T1);
    }

    @Test
    public void readsNovatek96650FreeGpsAfterAudio() throws Exception {
        // 4-byte length, 8-byte tag and 32 zero bytes make a 44-byte header; with the 44-byte
        // record that is 88, the size passed below.
        byte[] header = bytes(ints(88), "freeGPS ", new byte[32]);
        File file = audioEndFile(tmp.newFile("nt50.mp4"), 88,
                bytes(header, novatekRecord(9)), bytes(header, novatekRecord(10)));
        ArrayList<GpsParserData> points = manager.getGpsData(file);
        assertEquals(2, points.size());
        assertPoint(points.get(0), LAT, LON, 10f, T0);
        assertPoint(points.get(1), LAT, LON, 10f, T1);
    }

    /** Both layouts of the box's samples: the record 48 bytes in, and 16 bytes in. */
    @Test
    public void readsNovatek96660GpsBox() throws Exception {
        // 4 + 8 + 36 puts the record at byte 48 of a 92-byte sample; 4 + 8 + 4 puts it at 16 of a
        // 60-byte one.
        File file = gpsBoxFile(tmp.newFile("nt60.mp4"),
                bytes(ints(92), "freeGPS ", new byte[36], novatekRecord(9)),
                bytes(ints(60), "freeGPS ", new byte[4], novatekRecord(10)));
        ArrayList<GpsParserData> points = manager.getGpsData(file);
        assertEquals(2, points.size());
        assertPoint(points.get(0), LAT, LON, 10f, T0);
        assertPoint(points.get(1), LAT, LON, 10f, T1);
    }

    // A position below 100 degrees of longitude or 10 of latitude has fewer degree digits.
    @Test
    public void novatekPositionsWithFewerDegreeDigits() throws Exception {
        byte[] header = bytes(ints(88), "freeGPS ", new byte[32]);
        // 503.25 is 5°3.25' and 830.5 is 8°30.5', one and two degree digits instead of two and
        // three.
        File file = audioEndFile(tmp.newFile("nt50.mp4"), 88, bytes(header, novatekRecord(9, 503.25f, 830.5f)));
        assertPoint(manager.getGpsData(file).get(0), 5 + 3.25 / 60, 8 + 30.5 / 60, 10f, T0);
        file = gpsBoxFile(tmp.newFile("nt60.mp4"), bytes(ints(92), "freeGPS ", new byte[36], novatekRecord(9, 503.25f, 830.5f)));
        assertPoint(manager.getGpsData(file).get(0), 5 + 3.25 / 60, 8 + 30.5 / 60, 10f, T0);
    }

    // A '$' as the last byte of a DOD buffer is no record start.
    @Test
    public void dodBufferEndingInDollar() throws Exception {
        // copyOf pads the 32-byte record with zeros to 373 bytes, then a '$' is set as the very
        // last byte.
        byte[] record = Arrays.copyOf(dodRecord(95), 373);
        record[372] = '$';
        assertEquals(1, manager.getGpsData(audioEndFile(tmp.newFile("dod50.mp4"), 373, record)).size());
        assertEquals(1, manager.getGpsData(gpsBoxFile(tmp.newFile("dod60.mp4"), bytes(dodRecord(95), "$"))).size());
    }

    @Test
    public void videoWithoutGpsGivesNull() throws Exception {
        File file = audioEndFile(tmp.newFile("plain.mp4"), 373, new byte[373]);
        // plain.NMEA does not exist and the 373 zero bytes hold no GPS tag.
        assertNull(manager.getGpsData(file, new File(tmp.getRoot(), "plain.NMEA")));
    }
}
