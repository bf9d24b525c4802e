/*
 * Builds the rows of one file list from a FolderItem list that it holds by reference, so changes
 * the caller makes appear on the next redraw. Each row shows a thumbnail, the file name with its
 * download percentage, and, in select mode, a tick marker. A disabled item's row is dimmed and
 * disabled. The adapter holds only the select-mode flag; the ticks themselves live in the items.
 */
package com.zenlavik.fnmulticam.ui.pages;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.util.BitmapLoader;

import java.io.File;
import java.util.ArrayList;

/**
 * The rows of one file list page: thumbnail and name of each file, its download progress, and in
 * select mode whether it is ticked.
 */
public class FolderItemAdapter extends BaseAdapter {
    private final Activity activity;
    private final ArrayList<FolderItem> items;
    private ListView listView;
    private boolean selectMode;

    public FolderItemAdapter(Activity activity, ArrayList<FolderItem> items) {
        this.activity = activity;
        this.items = items;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
        // The ListView does not track checked rows. Ticks are kept in FolderItem.selected and
        // shown as a text marker instead.
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    }

    /** Leaving select mode unticks every row. */
    public void setSelectMode(boolean enable) {
        selectMode = enable;
        if (!enable) {
            for (FolderItem item : items)
                item.selected = false;
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the row's position, so ids shift whenever the list order changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and every view property below is set on every call, so nothing
        // from a previous row can remain.
        if (convertView == null)
            convertView = activity.getLayoutInflater().inflate(LayoutRes.mc_adapter_folderitem, parent, false);
        FolderItem item = items.get(position);
        MediaFile file = item.file;
        ImageView thumb = (ImageView) convertView.findViewById(ResourceIds.img_thumb);
        TextView text = (TextView) convertView.findViewById(ResourceIds.txt);

        // The thumbnail is chosen in order. The cached thumbnail file comes first; next, for a
        // photo, a 160x90 copy decoded from its local file; otherwise a photo or video icon.
        Bitmap bitmap = null;
        File thumbFile = file.getThumbnailFile();
        if (thumbFile.exists())
            bitmap = BitmapLoader.decodeFile(thumbFile.getAbsolutePath());
        else if (file.isPhoto() && file.getLocalFile().exists()) {
            BitmapLoader.Thumbnail thumbnail = BitmapLoader.loadThumbnail(file.getLocalFile().getAbsolutePath(), 160, 90);
            bitmap = thumbnail != null ? thumbnail.bitmap : null;
        }
        if (bitmap != null)
            thumb.setImageBitmap(bitmap);
        else
            thumb.setImageResource(file.isPhoto() ? DrawableRes.mc_status_photo : DrawableRes.mc_status_video);

        String label = file.name;
        // For example, 30 of 120 bytes shows "25%". The totalSize check prevents division by zero,
        // and a negative downloadedSize shows no percentage.
        if (file.totalSize > 0 && file.downloadedSize >= 0)
            label += "  " + (file.downloadedSize * 100 / file.totalSize) + "%";
        if (selectMode)
            label = (item.selected ? "[x] " : "[ ] ") + label;
        text.setText(label);
        // A disabled row is half transparent and does not respond.
        convertView.setEnabled(!item.disabled);
        convertView.setAlpha(item.disabled ? 0.5f : 1f);
        return convertView;
    }
}
