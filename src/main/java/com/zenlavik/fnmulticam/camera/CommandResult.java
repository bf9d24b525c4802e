package com.zenlavik.fnmulticam.camera;

import com.zenlavik.fnmulticam.media.MediaFile;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The outcome of a camera command: success, the camera's error code when it failed, and what the
 * command returned (a value, an options string, a file list or the path of a saved file).
 */
public class CommandResult {
    public boolean success;
    public Integer error;
    public String file;
    public Object value;
    public String options;
    public ArrayList<MediaFile> files;
    public int elapsedSeconds;

    public CommandResult(boolean success) {
        this.success = success;
    }

    public CommandResult(boolean success, Integer error) {
        this.success = success;
        this.error = error;
    }

    /**
     * From a client reply: success when its errorCode is 0.
     */
    public CommandResult(HashMap result) {
        Object code = result.get("errorCode");
        this.error = code instanceof Integer ? (Integer) code : Integer.valueOf(-1);
        this.success = error.intValue() == 0;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setOptions(String options) {
        this.options = options;
    }

    public void setFiles(ArrayList<MediaFile> files) {
        this.files = files;
    }

    public void setElapsedSeconds(int elapsedSeconds) {
        this.elapsedSeconds = elapsedSeconds;
    }

    public void setPath(String path) {
        this.file = path;
    }
}
