/*
 * Pager adapter in which each page is a list view showing one FolderData's items through a
 * FolderItemAdapter. A page's PageHolder is stored as the list view's tag, and destroyItem,
 * setSelectMode, notifyDataSetChanged and saveState find it there. Scroll state is saved per
 * position when a page is destroyed or state is saved, and restored when that position is rebuilt.
 * Clicks are forwarded with the folder, position and the item's FirmwareInfo. setViewPager must be
 * called before select mode, refreshes or saved state can reach pages that are already built.
 */
package com.zenlavik.fnmulticam.ui.pages;

import android.app.Activity;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.viewpager.widget.PagerAdapter;
import com.zenlavik.fnmulticam.ActionListAdapter;
import com.zenlavik.fnmulticam.widget.FNListView;
import com.zenlavik.fnmulticam.widget.FNViewPager;
import fnlib.core.cloud.ota.model.FirmwareInfo;
import lib.view.scale.BitmapCache;

import java.util.ArrayList;
import java.util.HashMap;

public class FolderPagerAdapter extends PagerAdapter {
    private Activity activity;
    /**
     * Held by reference, so getCount reflects later changes to the caller's list.
     */
    private ArrayList<FolderData> folders;
    private BitmapCache screenScaler;
    private ItemClickListener itemClickListener;
    private FNViewPager viewPager;
    private ItemLongClickListener itemLongClickListener;

    /**
     * Keyed by page position, not by folder, so after the list is reordered a saved scroll state
     * is applied to whatever folder now sits at that position.
     */
    private HashMap<Integer, Parcelable> savedStates = new HashMap<Integer, Parcelable>();

    /**
     * Kept so that pages built later start in the current select mode.
     */
    private boolean selectMode;

    public static interface ItemClickListener {
        public void onItemClick(FolderData folder, int position, FirmwareInfo info);
    }

    public static interface ItemLongClickListener {
        public boolean onItemLongClick(FolderData folder, int position, FirmwareInfo info);
    }

    public FolderPagerAdapter(Activity activity, ArrayList<FolderData> folders) {
        this.screenScaler = new BitmapCache(activity, 1080, 1920, 0);
        this.activity = activity;
        this.folders = folders;

        this.selectMode = false;
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    // Pages are always rebuilt when the data changes
    @Override
    public int getItemPosition(Object object) {
        // -2 is PagerAdapter.POSITION_NONE, so every notifyDataSetChanged destroys and
        // re-instantiates the pages, and destroyItem saves their scroll state first.
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PageHolder holder = new PageHolder();
        final FolderData folder = folders.get(position);

        holder.position = position;

        holder.listView = new FNListView(activity);

        screenScaler.scaleView(holder.listView);
        holder.listView.setDividerHeight(0);
        holder.listView.setCacheColorHint(0);
        holder.listView.setSelector(ActionListAdapter.transparent);

        holder.adapter = new FolderItemAdapter(activity, folder.items);
        holder.adapter.setListView(holder.listView);
        // A page rebuilt in select mode keeps it, with its ticks.
        if (selectMode)
            holder.adapter.setSelectMode(true);
        holder.listView.setAdapter(holder.adapter);

        // Previously saved scroll state for this position, applied after the adapter is attached.
        Parcelable state = savedStates.get(position);

        if (state != null) {
            holder.listView.onRestoreInstanceState(state);
        }

        holder.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
            }
        });

        holder.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The AdapterView position is used directly as an index into folder.items, which
                // relies on the list showing those items one to one.
                FolderItem folderItem = folder.items.get(position);
                FirmwareInfo info = folderItem.info;

                if (itemClickListener != null) {
                    itemClickListener.onItemClick(folder, position, info);
                }
            }
        });

        holder.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                FolderItem folderItem = folder.items.get(position);
                FirmwareInfo info = folderItem.info;

                // Returns false when no listener is set, so the long press is not consumed.
                return (itemLongClickListener != null) && itemLongClickListener.onItemLongClick(folder, position, info);
            }
        });

        holder.listView.setTag(holder);
        container.addView(holder.listView);

        return holder.listView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the list view returned by instantiateItem. Its scroll state is saved and
        // its adapter detached before it leaves the container.
        View view = (View)object;
        PageHolder holder = (PageHolder)view.getTag();

        if (holder != null) {
            if ((holder.listView != null) && (holder.listView.getAdapter() != null)) {
                savedStates.put(position, holder.listView.onSaveInstanceState());
                holder.listView.setAdapter(null);
            }
        }

        container.removeView(view);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setItemLongClickListener(ItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void setViewPager(FNViewPager v) {
        viewPager = v;
    }

    /**
     * The flag is stored before the viewPager check, so it takes effect on rebuilt pages even when
     * no pager is set. Only the live page at the current index is updated.
     */
    public void setSelectMode(boolean enable, int selectCount, boolean forceFull) {
        selectMode = enable;

        if (viewPager == null) {
            return;
        }

        // Paging is turned off while select mode is on and back on when it ends.
        viewPager.setCanSelect(!enable);

        int index = viewPager.getCurrentItem();
        ArrayList<FolderItem> items = folders.get(index).items;

        for (@SuppressWarnings("unused") FolderItem item : items) {
        }

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            PageHolder holder = (PageHolder)child.getTag();

            if ((holder != null) && (holder.position == index)) {
                if (holder.adapter != null) {
                    holder.adapter.setSelectMode(enable);
                    holder.adapter.notifyDataSetChanged();
                }

                break;
            }
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return (view == object);
    }

    private class PageHolder {
        public FNListView listView;
        public FolderItemAdapter adapter;
        public int position;
    }

    @Override
    public void notifyDataSetChanged() {
        // Besides the pager update, each live page's list adapter is refreshed so its rows redraw.
        super.notifyDataSetChanged();

        if (viewPager == null) {
            return;
        }

        for (int i = 0; i < viewPager.getChildCount(); i++) {
            View child = viewPager.getChildAt(i);
            PageHolder holder = (PageHolder)child.getTag();

            if (holder != null) {
                if (holder.adapter != null) {
                    holder.adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public Parcelable saveState() {
        if (viewPager != null) {
            for (int i = 0; i < viewPager.getChildCount(); i++) {
                View child = viewPager.getChildAt(i);
                PageHolder holder = (PageHolder)child.getTag();

                if (holder != null) {
                    if ((holder.listView != null) && (holder.listView.getAdapter() != null)) {
                        savedStates.put(holder.position, holder.listView.onSaveInstanceState());
                        holder.listView.setAdapter(null);
                    }
                }
            }
        }

        return super.saveState();
    }

    /**
     * Needs setViewPager first. Returns every enabled, selectable item of the current page that is ticked.
     */
    public ArrayList<FolderItem> getSelectedItems() {
        ArrayList<FolderItem> output = new ArrayList<FolderItem>();
        int index = viewPager.getCurrentItem();
        ArrayList<FolderItem> items = folders.get(index).items;

        for (FolderItem folderItem : items) {
            if (!folderItem.disabled && folderItem.selectable && folderItem.selected) {
                output.add(folderItem);
            }
        }

        return output;
    }
}
