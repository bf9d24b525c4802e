/*
 * Shows the photos and videos of a folder, on the phone or on a camera, with one pager page per
 * sub-folder. The fields are set by FolderOpener before the screen shows; onCreateView builds the
 * pager, the empty message and a bottom button bar, then calls load(). load() lists the files on a
 * worker thread, and showFiles() groups them on the main thread into the shared folders list that
 * the adapter draws. Select mode turns taps into ticks for the bar's download, save and delete
 * actions. Navigator broadcasts for thumbnails, downloads and deletions redraw or reload the list.
 */
package com.zenlavik.fnmulticam.ui.folder;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlavik.fnmulticam.DownloadActivity;
import com.zenlavik.fnmulticam.MultiCamApplication;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.camera.CameraDevice;
import com.zenlavik.fnmulticam.dialog.DialogHelper;
import com.zenlavik.fnmulticam.dialog.TransferDialog;
import com.zenlavik.fnmulticam.fragment.preview.MediaPreviewFragment;
import com.zenlavik.fnmulticam.fragment.preview.PreviewHelper;
import com.zenlavik.fnmulticam.media.MediaFile;
import com.zenlavik.fnmulticam.storage.StorageManager;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.editing.DrawFragment;
import com.zenlavik.fnmulticam.ui.pages.FolderData;
import com.zenlavik.fnmulticam.ui.pages.FolderItem;
import com.zenlavik.fnmulticam.ui.pages.FolderPagerAdapter;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import com.zenlavik.fnmulticam.widget.MessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import fnlib.core.cloud.ota.model.FirmwareInfo;
import lib.fncam.client.DownloadError;

/**
 * The files of one folder (FolderOpener): a page per sub-folder, each a list of photos and videos
 * with their thumbnails. A tap previews a file; in select mode the ticked files are downloaded
 * from the camera, saved to the gallery or deleted.
 */
public class FileListFragment extends BaseFragment {
    /**
     * These fields are set by FolderOpener.open before show; a null camera means the folder is on
     * the phone.
     */
    FolderOpener.ItemType type;
    String path;
    String otgInfo;
    CameraDevice camera;
    String fileType;
    MediaPreviewFragment.OnFilesDeletedListener listener;
    boolean noRefresh;
    boolean editing;

    /**
     * The adapter holds this same list; showFiles clears and refills it in place, then notifies
     * the adapter.
     */
    private final ArrayList<FolderData> folders = new ArrayList<FolderData>();
    private FolderPagerAdapter adapter;
    private TransferDialog transferDialog;
    private TextView emptyText, selectButton, downloadButton, saveButton, deleteButton, cancelButton;
    private boolean selectMode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        getFNActionBar().setCoverMode(false);
        getFNActionBar().setLeftButton(0, null);
        getFNActionBar().hideRightButton();
        // With no camera the title is the last part of path, so "/sdcard/DCIM/100MEDIA" shows
        // "100MEDIA".
        getFNActionBar().setTitle(camera != null ? camera.name : new File(path).getName(), null);
        getFNActionBar().setActionBarListener(null, false);
        getFNActionBar().show();

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        FNViewPager viewPager = new FNViewPager(activity);
        layout.addView(viewPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        emptyText = new TextView(activity);
        emptyText.setText(StringRes.fn_msg_no_file);
        emptyText.setGravity(Gravity.CENTER);
        emptyText.setVisibility(View.GONE);
        layout.addView(emptyText, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout bar = new LinearLayout(activity);
        bar.setBackgroundColor(0xFF202020);
        selectButton = addButton(bar, StringRes.fn_btn_select);
        downloadButton = addButton(bar, StringRes.fn_btn_download);
        saveButton = addButton(bar, StringRes.fn_btn_save_gallery);
        deleteButton = addButton(bar, StringRes.fn_btn_delete);
        cancelButton = addButton(bar, StringRes.fn_btn_cancel);
        layout.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        adapter = new FolderPagerAdapter(activity, folders);
        adapter.setViewPager(viewPager);
        adapter.setItemClickListener(new FolderPagerAdapter.ItemClickListener() {
            @Override
            public void onItemClick(FolderData folder, int position, FirmwareInfo info) {
                // position indexes the tapped page's own items, not a list across all pages.
                FolderItem item = folder.items.get(position);
                if (selectMode) {
                    // In select mode a tap only flips the tick and redraws.
                    item.selected = !item.selected;
                    adapter.notifyDataSetChanged();
                    return;
                }
                // In editing mode a photo opens for drawing only if its local copy exists; other
                // files go on to the preview.
                if (editing && item.file.isPhoto() && item.file.getLocalFile().exists()) {
                    DrawFragment.show(item.file);
                    return;
                }
                // The preview gets every file of the tapped page, in listed order, together with
                // the tapped one.
                ArrayList<MediaFile> files = new ArrayList<MediaFile>();
                for (FolderItem i : folder.items)
                    files.add(i.file);
                PreviewHelper.open(item.file, files, camera, listener, noRefresh);
            }
        });
        viewPager.setAdapter(adapter);
        transferDialog = new TransferDialog(activity);
        // Starts in browse mode; folders is still empty here, so the adapter is left alone and
        // only the buttons are set.
        setSelectMode(false);
        load();
        return layout;
    }

    private TextView addButton(LinearLayout bar, int text) {
        TextView button = new TextView(getActivity());
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, 24, 0, 24);
        // Every bar button shares one listener, which tells them apart by identity.
        button.setOnClickListener(buttonListener);
        // Width 0 with weight 1 splits the bar evenly among the buttons that are visible.
        bar.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return button;
    }

    private void setSelectMode(boolean enable) {
        selectMode = enable;
        // The adapter is told of the mode only when there are pages to show it on.
        if (!folders.isEmpty())
            adapter.setSelectMode(enable, 0, false);
        selectButton.setVisibility(enable ? View.GONE : View.VISIBLE);
        // Download shows only for a camera folder, since it copies from the camera.
        downloadButton.setVisibility(enable && camera != null ? View.VISIBLE : View.GONE);
        saveButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(enable ? View.VISIBLE : View.GONE);
        cancelButton.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    private final View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == selectButton) {
                setSelectMode(true);
                return;
            }
            // Cancel takes an empty list, so no branch below acts and the tap only leaves select
            // mode.
            final ArrayList<FolderItem> selected = v == cancelButton ? new ArrayList<FolderItem>() : adapter.getSelectedItems();
            if (v == downloadButton) {
                for (FolderItem item : selected)
                    camera.downloadFileQuick(item.file, false, 1, false);
            } else if (v == saveButton) {
                // Only ticked files with a local copy are passed on; the list is sent as its
                // toString form, such as "[/a/1.jpg, /a/2.mp4]".
                ArrayList<String> paths = new ArrayList<String>();
                for (FolderItem item : selected) {
                    if (item.file.getLocalFile().exists())
                        paths.add(item.file.getLocalFile().getAbsolutePath());
                }
                if (!paths.isEmpty())
                    startActivity(new Intent(getActivity(), DownloadActivity.class).putExtra("paths", paths.toString()));
            } else if (v == deleteButton && !selected.isEmpty()) {
                final MediaFile[] toDelete = new MediaFile[selected.size()];
                for (int i = 0; i < toDelete.length; i++)
                    toDelete[i] = selected.get(i).file;
                // The message picks the single-file wording when exactly one file is ticked.
                DialogHelper.show(getActivity(), null, getString(toDelete.length == 1 ? StringRes.fn_msg_file_delete_single : StringRes.fn_msg_file_delete_multi),
                        Gravity.CENTER, getString(StringRes.fn_btn_delete), new MessageDialog.ButtonListener() {
                            @Override
                            public void onClick(MessageDialog dialog, int which) {
                                // The result comes back through onFilesDeleted, which leaves
                                // select mode and reloads.
                                StorageManager.getInstance().deleteFiles(camera, getActivity(), toDelete);
                            }
                        }, getString(StringRes.fn_btn_cancel), null);
                // Returns so select mode stays on while the dialog is open; cancelling the dialog
                // keeps the ticks.
                return;
            }
            // Download, save, cancel and an empty delete all end select mode here.
            setSelectMode(false);
        }
    };

    /** Lists the folder on a worker thread; the camera's thumbnails are fetched for files without one. */
    private void load() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The listing runs off the main thread; a null path lists from "/".
                final ArrayList<MediaFile> files = StorageManager.getInstance().listFiles(camera, path != null ? path : "/", fileType, true, false, true);
                // showFiles goes back to the main thread because it changes folders and the views.
                MultiCamApplication.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showFiles(files);
                    }
                });
            }
        }).start();
    }

    private void showFiles(ArrayList<MediaFile> files) {
        // A LinkedHashMap keeps pages in the order folders first appear: a/1.jpg, b/2.jpg, a/3.mp4
        // give pages a with 1 and 3, then b with 2.
        LinkedHashMap<String, ArrayList<FolderItem>> byFolder = new LinkedHashMap<String, ArrayList<FolderItem>>();
        // A null listing is treated as empty, which shows the empty message.
        if (files != null) {
            for (MediaFile file : files) {
                // Only photos and videos get a place on a page; other types are skipped.
                if (file.type != MediaFile.MediaType.TYPE_PHOTO && file.type != MediaFile.MediaType.TYPE_VIDEO)
                    continue;
                String folder = new File(file.file).getParent();
                if (!byFolder.containsKey(folder))
                    byFolder.put(folder, new ArrayList<FolderItem>());
                byFolder.get(folder).add(new FolderItem(file));
                // Camera files without a local thumbnail are fetched; onMediaAdded redraws as each
                // one arrives.
                if (camera != null && !file.getThumbnailFile().exists())
                    camera.downloadFile(file, false, 1);
            }
        }
        folders.clear();
        for (ArrayList<FolderItem> items : byFolder.values())
            folders.add(new FolderData(items));
        emptyText.setVisibility(folders.isEmpty() ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMediaAdded(MediaFile file) {
        // Redraws so a thumbnail that has just arrived shows in its item.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDownloadProgress(MediaFile file, long downloadedSize, long totalSize, DownloadError error) {
        // The transfer dialog is updated only for a camera folder; the list is redrawn in every
        // case.
        if (camera != null)
            transferDialog.update(camera, file, error, downloadedSize, totalSize);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onFilesDeleted(ArrayList<MediaFile> successList, ArrayList<MediaFile> failList) {
        // The listener hears only the files that were deleted, and only when there are any.
        if (listener != null && !successList.isEmpty())
            listener.onDeleted(successList.toArray(new MediaFile[0]));
        // The success toast shows only when no file failed to delete.
        MultiCamApplication.showToastResource(failList.isEmpty() ? StringRes.msg_error_delete_success : StringRes.msg_error_delete_fail, Toast.LENGTH_SHORT);
        setSelectMode(false);
        // Lists the folder again so the deleted files drop out of the pages.
        load();
    }
}
