package com.zenlavik.fnmulticam.sections;

import com.zenlavik.fnmulticam.camera.CameraDevice;

import java.util.ArrayList;

/**
 * An object that represent a section that will be shown in {@link SectionPagerAdapter}.
 */
public class CategorySection {
    public int sectionType;
    public CameraDevice cameraInfo;
    public String title;
    public ArrayList<SectionItem> items;

    /**
     * The items list is stored as given, not copied, so later changes to that list show up in this
     * section.
     */
    public CategorySection(int sectionType, String title, ArrayList<SectionItem> items, CameraDevice cameraInfo) {
        this.sectionType = sectionType;
        this.title = title;
        this.items = items;
        this.cameraInfo = cameraInfo;
    }
}
