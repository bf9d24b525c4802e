/*
 * Percent-encodes a path one segment at a time, so the slashes survive as separators.
 */
package app.camera.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlUtils {

    /**
     * Percent-encodes each path segment and keeps the slashes: "/DCIM/A B.MP4" gives
     * "/DCIM/A%20B.MP4".
     */
    public static String encode(String path) {
        StringBuilder out = new StringBuilder();
        // The -1 limit keeps empty segments, so leading, trailing and doubled slashes come back
        // unchanged.
        String[] segments = path.split("/", -1);
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) {
                out.append('/');
            }
            try {
                // URLEncoder writes spaces in form style as "+", but a path needs "%20".
                out.append(URLEncoder.encode(segments[i], "UTF-8").replace("+", "%20"));
            } catch (UnsupportedEncodingException e) {
                out.append(segments[i]);
            }
        }
        return out.toString();
    }
}
