package media.mp4.file;

import com.coremedia.iso.IsoFile;

import java.io.IOException;

/**
 * An MP4 file opened through isoparser: its boxes are found with Path, and getByteBuffer/close
 * come from IsoFile.
 */
public class Mp4File extends IsoFile {

    public Mp4File(String path) throws IOException {
        super(path);
    }
}
