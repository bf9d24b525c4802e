/*
 * Holds the list of FolderItem entries shown as one folder page.
 */
package com.zenlavik.fnmulticam.ui.pages;

import java.util.ArrayList;

public class FolderData {
    public ArrayList<FolderItem> items;

    public FolderData(ArrayList<FolderItem> items) {
        this.items = items;
    }
}
