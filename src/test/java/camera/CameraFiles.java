package camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.MovieHeaderBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.Date;

/**
 * What a camera's card holds in the host: two photos, two movies and the NMEA track of one of them,
 * in the folder the camera stand-in serves.
 */
public class CameraFiles {

    public static void fill(File dcim) throws IOException {
        dcim.mkdirs();
        write(dcim, "A.JPG", jpeg());
        write(dcim, "B.JPG", jpeg());
        write(dcim, "CLIP.MP4", movie(2000000));
        write(dcim, "MOV2.MP4", movie(1000));
        write(dcim, "CLIP.NMEA", ("$GPRMC,072809.00,A,2503.2500,N,12130.5000,E,19.438,90.0,050324,,,A*53\n"
                + "$GPRMC,072810.00,A,2503.2600,N,12130.5200,E,21.600,90.0,050324,,,A*58\n").getBytes());
    }

    private static void write(File dcim, String name, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(new File(dcim, name))) {
            out.write(bytes);
        }
    }

    private static byte[] jpeg() {
        Bitmap bitmap = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(70, 130, 180));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A movie as a camera writes it: its length in the moov box, then size bytes of media data. */
    private static byte[] movie(int size) throws IOException {
        MovieBox moov = new MovieBox();
        MovieHeaderBox mvhd = new MovieHeaderBox();
        mvhd.setTimescale(1000);
        mvhd.setDuration(10000);
        mvhd.setCreationTime(new Date());
        mvhd.setModificationTime(new Date());
        moov.addBox(mvhd);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        moov.getBox(Channels.newChannel(out));
        out.write(ByteBuffer.allocate(8).putInt(size + 8).put("mdat".getBytes()).array());
        out.write(new byte[size]);
        return out.toByteArray();
    }
}
