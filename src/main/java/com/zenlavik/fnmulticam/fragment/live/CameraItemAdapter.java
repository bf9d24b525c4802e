/*
 * Supplies list rows that show either a title header or a camera item with an icon, text and a
 * selected state, read from the CameraItem list passed in, which is kept by reference. Each row is
 * inflated from one layout that holds both a title block and an item block, and getView shows one
 * block and hides the other. Rows are scaled once when inflated and are then reused through a
 * ViewHolder kept in the view's tag. isEnabled and isHeaderItem both read isTitle, so title rows
 * cannot be clicked.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.widget.BaseListAdapter;
import lib.view.scale.BitmapCache;

import java.util.ArrayList;

public class CameraItemAdapter extends BaseListAdapter
{
	/**
	 * Holds the child views found in a row, so a recycled row skips the findViewById lookups.
	 */
	private class ViewHolder
	{

		public ImageView itemImage;
		public RelativeLayout itemLayout;
		public TextView itemText;
		public TextView titleText;
		public LinearLayout titleLayout;

	}

	private Activity activity;
	private ArrayList<CameraItem> items;
	private BitmapCache scaler;

	public CameraItemAdapter(Activity activity, ArrayList<CameraItem> items)
	{
		// One scaler is created per adapter with 1080 and 1920, so every row this adapter inflates
		// is scaled by the same instance.
		scaler = new BitmapCache(activity, 1080, 1920, 0);
		this.activity = activity;
		this.items = items;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int i)
	{
		return items.get(i);
	}

	@Override
	public long getItemId(int i)
	{
		// The id is the position, so an item's id changes when items before it are inserted or
		// removed.
		return (long)i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewgroup)
	{
		ViewHolder viewholder;
		// A null view means there is no row to recycle. Otherwise the holder is read back from the
		// tag, which relies on every recycled row having been created by this method.
		if (view == null)
		{
			viewholder = new ViewHolder();
			view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_settinggriditem, null);
			scaler.scaleView(view);
			viewholder.titleLayout = (LinearLayout)view.findViewById(ResourceIds.ll_title);
			viewholder.itemLayout = (RelativeLayout)view.findViewById(ResourceIds.rl_item);
			viewholder.titleText = (TextView)view.findViewById(ResourceIds.txt_title);
			viewholder.itemText = (TextView)view.findViewById(ResourceIds.txt_item);
			viewholder.itemImage = (ImageView)view.findViewById(ResourceIds.img_item);
			view.setTag(viewholder);
		} else
		{
			viewholder = (ViewHolder)view.getTag();
		}
		CameraItem cameraitem = items.get(i);
		// Each branch sets the visibility of both blocks, because a recycled row may still be
		// showing the other kind.
		if (cameraitem.isTitle)
		{
			viewholder.itemLayout.setVisibility(View.GONE);
			viewholder.titleText.setText(cameraitem.title);
			viewholder.titleLayout.setVisibility(View.VISIBLE);
		} else
		{
			viewholder.titleLayout.setVisibility(View.GONE);
			// A zero icon or a null text clears the recycled view's previous image or text.
			if (cameraitem.iconRes != 0)
			{
				viewholder.itemImage.setImageResource(cameraitem.iconRes);
			} else
			{
				viewholder.itemImage.setImageDrawable(null);
			}
			if (cameraitem.text != null)
			{
				viewholder.itemText.setText(cameraitem.text);
			} else
			{
				viewholder.itemText.setText("");
			}
			// The row is drawn selected only when the item is both enabled and active; an item
			// that is enabled but inactive stays unselected.
			viewholder.itemLayout.setSelected(cameraitem.enabled && cameraitem.active);
			viewholder.itemLayout.setVisibility(View.VISIBLE);
		}
		return view;
	}

	@Override
	public boolean isEnabled(int i)
	{
		// Title rows report disabled, so the list does not treat them as clickable.
		return !isHeaderItem(i);
	}

	@Override
	public boolean isHeaderItem(int i)
	{
		// An index outside the list throws, as ArrayList.get does.
		return items.get(i).isTitle;
	}
}
