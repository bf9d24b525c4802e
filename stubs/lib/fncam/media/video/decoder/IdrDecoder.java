package lib.fncam.media.video.decoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the H.264 key-frame decoder (a MediaCodec wrapper the host cannot run). It answers
 * what the app asks of it: whether a downloaded movie thumbnail holds a key frame, found as an
 * Annex B start code (00 00 01) followed by an IDR slice (NAL type 5). It decodes no picture.
 */
public class IdrDecoder {

    public static boolean decodeIdr(File file) {
        InputStream in;
        try {
            in = new FileInputStream(file);
        } catch (IOException e) {
            return false;
        }
        try {
            int zeros = 0;
            int b;
            while ((b = in.read()) != -1) {
                if (b == 0) {
                    zeros++;
                    continue;
                }
                if (b == 1 && zeros >= 2) {
                    int nal = in.read();
                    if (nal != -1 && (nal & 0x1F) == 5)
                        return true;
                }
                zeros = 0;
            }
            return false;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // read-only
            }
        }
    }
}
