package com.zenlavik.fnmulticam.fragment.connection;

import com.zenlavik.fnmulticam.camera.CameraDevice;

/**
 * One row of the connection list: a header with a title, or a camera in one of three states.
 */
public class ConnectionItem {
    public enum Type {
        TYPE_CONNECTED,
        TYPE_SWITCHABLE,
        TYPE_NOT_FOUND
    }

    public boolean isHeader;
    public String title;
    public CameraDevice camera;
    public Type type;
    public int backgroundRes;
}
