/*
 * Builds MP4 byte layouts in memory for the GPS parser tests and writes them to files. bytes joins
 * strings and arrays, box wraps content in a size-and-type header, and trak, gpsBoxFile and
 * audioEndFile nest these into an mdat box and then a moov box whose sample tables point at
 * absolute file offsets. Those offsets hold only because mdat is written as the file's first box,
 * so its payload starts at byte 8. assertPoint checks a parsed point against expected values.
 */
package com.alrivel.fnmp4parser.gpsparser;

import com.alrivel.fnmp4parser.model.GpsParserData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

import static org.junit.Assert.assertEquals;

/** Writes the small MP4 files the GPS tests read: an mdat payload first, then a moov. */
class Mp4Boxes {

    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            // Strings become their US-ASCII bytes; any other part must already be a byte[], or the
            // cast throws.
            byte[] b = part instanceof String ? ((String) part).getBytes(StandardCharsets.US_ASCII) : (byte[]) part;
            out.write(b, 0, b.length);
        }
        return out.toByteArray();
    }

    static byte[] box(String type, Object... content) {
        byte[] body = bytes(content);
        // The size field counts the 8-byte header too: a 4-byte body gives a 12-byte box, written
        // as 00 00 00 0C and then the four type characters.
        return bytes(ints(8 + body.length), type, body);
    }

    static byte[] ints(int... values) {
        // ByteBuffer defaults to big-endian, the byte order of MP4 box fields.
        ByteBuffer buffer = ByteBuffer.allocate(values.length * 4);
        for (int v : values) buffer.putInt(v);
        return buffer.array();
    }

    static ByteBuffer le(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** A track with the given handler and one sample per chunk. */
    static byte[] trak(String handler, int[] offsets, int[] sizes) {
        // stco and stsz are full boxes: a zero version-and-flags word, then for stsz a zero
        // default sample size so that each listed size counts, then the entry count.
        ByteBuffer stco = ByteBuffer.allocate(8 + offsets.length * 4).putInt(0).putInt(offsets.length);
        ByteBuffer stsz = ByteBuffer.allocate(12 + sizes.length * 4).putInt(0).putInt(0).putInt(sizes.length);
        for (int o : offsets) stco.putInt(o);
        for (int s : sizes) stsz.putInt(s);
        // The hdlr body is version/flags and a pre-defined word, the handler type, then 13 zero
        // bytes; a four-character handler keeps that layout.
        return box("trak", box("mdia",
                box("hdlr", ints(0, 0), handler, new byte[13]),
                box("minf", box("stbl", box("stco", stco.array()), box("stsz", stsz.array())))));
    }

    static File write(File file, byte[]... boxes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            for (byte[] b : boxes) out.write(b);
        }
        return file;
    }

    /** Each sample in mdat (first box, payload at 8), listed in the moov's "gps " box. */
    static File gpsBoxFile(File file, byte[]... samples) throws IOException {
        byte[] payload = bytes((Object[]) samples);
        // Table layout: zero version/flags, the sample count, then an offset and a size per
        // sample. Two samples of 10 and 20 bytes give entries (8, 10) and (28, 20).
        ByteBuffer table = ByteBuffer.allocate(8 + samples.length * 8).putInt(0).putInt(samples.length);
        int offset = 8;
        for (byte[] s : samples) {
            table.putInt(offset).putInt(s.length);
            offset += s.length;
        }
        return write(file, box("mdat", payload), box("moov", box("gps ", table.array())));
    }

    /** Each record 65540 bytes after an audio chunk; a video chunk follows the last one. */
    static File audioEndFile(File file, int recordLength, byte[]... records) throws IOException {
        // Each block is a 65540-byte audio chunk followed by recordLength bytes for one record.
        // With recordLength 100 and two records, audio chunks sit at file offsets 8 and 65648, the
        // records at 65548 and 131188, and the 16-byte video chunk at 131288.
        int block = 65540 + recordLength;
        // The last 16 bytes hold the video chunk; records shorter than recordLength leave zero
        // bytes after them.
        byte[] payload = new byte[records.length * block + 16];
        int[] audio = new int[records.length];
        for (int i = 0; i < records.length; i++) {
            audio[i] = 8 + i * block;
            System.arraycopy(records[i], 0, payload, i * block + 65540, records[i].length);
        }
        int[] sizes = new int[records.length];
        java.util.Arrays.fill(sizes, 65540);
        return write(file, box("mdat", payload), box("moov",
                trak("vide", new int[] {8 + records.length * block}, new int[] {16}),
                trak("soun", audio, sizes)));
    }

    /**
     * Coordinates must match within 1e-6 and speed within 1e-3; the time must equal the instant's
     * epoch milliseconds exactly.
     */
    static void assertPoint(GpsParserData point, double lat, double lon, float speed, String utc) {
        assertEquals(lat, point.getLatitude(), 1e-6);
        assertEquals(lon, point.getLongitude(), 1e-6);
        assertEquals(speed, point.getSpeed(), 1e-3);
        assertEquals(Instant.parse(utc).toEpochMilli(), point.getTime());
    }
}
