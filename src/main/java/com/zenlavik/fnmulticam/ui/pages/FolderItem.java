package com.zenlavik.fnmulticam.ui.pages;

import com.zenlavik.fnmulticam.media.MediaFile;

import fnlib.core.cloud.ota.model.FirmwareInfo;

/**
 * One row of a file list page: a file, with the firmware it carries when it is one (null
 * otherwise). A disabled row cannot be picked; a selectable one can be ticked in select mode.
 */
public class FolderItem {
    public MediaFile file;
    public FirmwareInfo info;
    public boolean disabled;
    public boolean selectable = true;
    public boolean selected;

    public FolderItem(MediaFile file) {
        this.file = file;
    }
}
