/*
 * Checks how FolderPagerAdapter selects across pages. The first page has a ticked file, an
 * unticked file and a ticked but disabled file; the second page has a ticked video.
 * getSelectedItems must return only the ticked, enabled item of the page on show. Select mode and
 * its ticks must survive notifyDataSetChanged and be cleared on leaving.
 */
package com.zenlavik.fnmulticam.ui.pages;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ResourceIds;

import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FolderPagerAdapterTest {

    /**
     * Builds an item under /DCIM/ with a fixed date and size 1; the tests set its tick and
     * disabled flags directly.
     */
    private static FolderItem item(String name, boolean selected, boolean disabled) {
        FolderItem item = new FolderItem(new MediaFile("/DCIM/" + name, "2024-01-02 03:04:05", 1L, false));
        item.selected = selected;
        item.disabled = disabled;
        return item;
    }

    @Test
    public void onlyTheTickedEnabledFilesOfTheShownPageAreSelected() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FolderItem ticked = item("A.JPG", true, false);
        ArrayList<FolderItem> items = new ArrayList<FolderItem>(Arrays.asList(ticked, item("B.JPG", false, false), item("C.JPG", true, true)));
        ArrayList<FolderData> folders = new ArrayList<FolderData>();
        folders.add(new FolderData(items));
        folders.add(new FolderData(new ArrayList<FolderItem>(Arrays.asList(item("D.MP4", true, false)))));
        FolderPagerAdapter adapter = new FolderPagerAdapter(activity, folders);
        FNViewPager pager = new FNViewPager(activity);
        // The adapter is told about the pager before the pager is given the adapter.
        adapter.setViewPager(pager);
        pager.setAdapter(adapter);

        // D.MP4 is on the other page and C.JPG is disabled, so only A.JPG is left.
        assertEquals(Arrays.asList(ticked), adapter.getSelectedItems());
        // A refresh rebuilds the pages: the shown one stays in select mode, with its ticks.
        adapter.setSelectMode(true, 0, false);
        adapter.notifyDataSetChanged();
        ListView list = (ListView) pager.getChildAt(0);
        // After the rebuild, page 0's first row still has the "[x] " prefix of a ticked item.
        assertEquals("[x] A.JPG", ((TextView) list.getAdapter().getView(0, null, list).findViewById(ResourceIds.txt)).getText().toString());
        adapter.setSelectMode(false, 0, false);
        // Leaving select mode clears the ticks, so nothing is selected.
        assertEquals(0, adapter.getSelectedItems().size());
    }
}
