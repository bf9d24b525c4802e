/*
 * Builds the five tutorial pages for an FNViewPager, inflating one shared layout per page and
 * setting its views by position. Page 0 shows banners instead of a numbered step title, and page 4
 * hides the close button and labels the next button as the start button. AppConfig.isNewHardware
 * swaps the content of pages 2 and 3, so the Wi-Fi connecting step comes earlier on that hardware.
 * All buttons share one click listener that branches on view id: it opens the system Wi-Fi
 * settings, leaves the tutorial, or moves to the next page. Moving to the next page needs
 * setViewPager to have been called.
 */
package com.zenlavik.fnmulticam.teach;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment2;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import lib.view.scale.BitmapCache;

/**
 * An adapter for {@link FNViewPager} to show each page of teach tutorial.
 */
public class TeachPagerAdapter extends PagerAdapter {
    /**
     * Used to inflate pages, resolve strings and start the Wi-Fi settings activity.
     */
    private Activity activity;
    /**
     * Set through setViewPager and read only by the next button. While it is null, next does
     * nothing.
     */
    private FNViewPager viewPager;

    private BitmapCache scaler;

    public TeachPagerAdapter(Activity a) {
        this.activity = a;
        this.scaler = new BitmapCache(activity, 1080, 1920, 0);
    }

    @Override
    public int getCount() {
        // The count is fixed. instantiateItem handles positions 0 to 4 and the click listener
        // treats 4 as the last page, so all three must change together.
        return 5;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged rebuild every page instead of keeping the old
        // views.
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The holder is used only while this page is being set up and is not attached to the view.
        TeachPageHolder holder = new TeachPageHolder();
        View view = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_cedar_teachitem, null);
        scaler.scaleView(view);
        holder.banners = (RelativeLayout) view.findViewById(ResourceIds.rl_banners);
        holder.stepTitle = (RelativeLayout) view.findViewById(ResourceIds.rl_step_title);
        holder.numberImage = (ImageView) view.findViewById(ResourceIds.iv_number);
        holder.titleText = (TextView) view.findViewById(ResourceIds.tv_title);
        holder.diagramImage = (ImageView) view.findViewById(ResourceIds.iv_interpretation_diagram);
        holder.connectingStep = (LinearLayout) view.findViewById(ResourceIds.ll_connecting_step);
        holder.connectingCamera = (LinearLayout) view.findViewById(ResourceIds.ll_connecting_camera);
        holder.descriptionText = (TextView) view.findViewById(ResourceIds.tv_description);
        holder.closeButton = (ImageView) view.findViewById(ResourceIds.iv_close);
        holder.nextButton = (TextView) view.findViewById(ResourceIds.tv_next);
        // Each page starts from a fresh inflation. Page 0 leaves numberImage and titleText
        // untouched because the whole step title row is hidden.
        if (position == 0) { // introduction page with banners instead of a step title
            holder.banners.setVisibility(View.VISIBLE);
            holder.stepTitle.setVisibility(View.GONE);
            holder.diagramImage.setVisibility(View.VISIBLE);
            holder.diagramImage.setImageResource(DrawableRes.mc_teach_img1); // image 1
            holder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.connectingStep.setVisibility(View.GONE);
            holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step1_msg)); // description text
            holder.closeButton.setVisibility(View.VISIBLE);
            holder.nextButton.setText(activity.getString(StringRes.fn_msg_teach_btn_next));
        } else if (position == 1) {
            holder.banners.setVisibility(View.GONE);
            holder.stepTitle.setVisibility(View.VISIBLE);
            holder.numberImage.setImageResource(DrawableRes.mc_teach_num1); // 1
            holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step2)); // title
            holder.diagramImage.setVisibility(View.VISIBLE);
            holder.diagramImage.setImageResource(DrawableRes.mc_teach_img2); // image 2
            // On new hardware the page 1 image is fitted inside its bounds; otherwise it is
            // cropped to fill them.
            if (AppConfig.isNewHardware) {
                holder.diagramImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                holder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            holder.connectingStep.setVisibility(View.GONE);
            holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step2_msg)); // description text
            holder.closeButton.setVisibility(View.VISIBLE);
            holder.nextButton.setText(activity.getString(StringRes.fn_msg_teach_btn_next));
        } else if (position == 2) {
            holder.banners.setVisibility(View.GONE);
            holder.stepTitle.setVisibility(View.VISIBLE);
            holder.numberImage.setImageResource(DrawableRes.mc_teach_num2); // 2
            holder.closeButton.setVisibility(View.VISIBLE);
            holder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.nextButton.setText(activity.getString(StringRes.fn_msg_teach_btn_next));
            // On new hardware, page 2 shows the step 4 text with the connecting step and no image,
            // and page 3 shows the step 3 image. Other hardware uses the reverse order. The number
            // badges 2 and 3 stay in place either way.
            if (AppConfig.isNewHardware) {
                holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step4)); // title
                holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step4_msg)); // description text
                holder.diagramImage.setVisibility(View.GONE);
                holder.connectingStep.setVisibility(View.VISIBLE);
            } else {
                holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step3)); // title
                holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step3_msg)); // description text
                holder.diagramImage.setVisibility(View.VISIBLE);
                holder.diagramImage.setImageResource(DrawableRes.mc_teach_img3); // image 3
                holder.connectingStep.setVisibility(View.GONE);
            }
        } else if (position == 3) {
            holder.banners.setVisibility(View.GONE); 
            holder.stepTitle.setVisibility(View.VISIBLE);
            holder.numberImage.setImageResource(DrawableRes.mc_teach_num3);
            holder.closeButton.setVisibility(View.VISIBLE);
            holder.nextButton.setText(activity.getString(StringRes.fn_msg_teach_btn_next));
            if (AppConfig.isNewHardware) {
                holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step3)); // title
                holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step3_msg)); // description text
                holder.diagramImage.setVisibility(View.VISIBLE);
                holder.diagramImage.setImageResource(DrawableRes.mc_teach_img3); // image 3
                holder.diagramImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
                holder.connectingStep.setVisibility(View.GONE);
            } else {
                holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step4)); // title
                holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step4_msg)); // description text
                holder.diagramImage.setVisibility(View.GONE);
                // The scale type is still set even though the image is hidden on this page.
                holder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                holder.connectingStep.setVisibility(View.VISIBLE);
            }
        } else if (position == 4) {
            holder.banners.setVisibility(View.GONE); 
            holder.stepTitle.setVisibility(View.VISIBLE);
            holder.numberImage.setImageResource(DrawableRes.mc_teach_num4); // number 4
            holder.titleText.setText(activity.getString(StringRes.fn_msg_teach_step5)); // title
            holder.diagramImage.setVisibility(View.VISIBLE);
            holder.diagramImage.setImageResource(DrawableRes.mc_teach_img4); // image 4
            holder.diagramImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.connectingStep.setVisibility(View.GONE);
            holder.descriptionText.setText(activity.getString(StringRes.fn_msg_teach_step5_msg)); // description text
            // The last page relies on its start button, which leaves the tutorial the same way the
            // close button does.
            holder.closeButton.setVisibility(View.GONE); // hide it
            holder.nextButton.setText(activity.getString(StringRes.fn_msg_teach_btn_start)); // Start
        }
        // Every page gets the same shared listener, which tells the buttons apart by view id
        // rather than by page.
        holder.connectingCamera.setOnClickListener(clickListener);
        holder.closeButton.setOnClickListener(clickListener);
        holder.nextButton.setOnClickListener(clickListener);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        View view = (View) object;
        container.removeView(view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Without this call, the next button does nothing.
     */
    public void setViewPager(FNViewPager pager) {
        this.viewPager = pager;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() { // Buttons's OnClickListener
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == ResourceIds.ll_connecting_camera) { // open the system Wi-Fi settings
                activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            } else if (id == ResourceIds.iv_close) {
                // Both the close button and the last page's start button set
                // LiveFragment2.showConnectOnResume first. They then open ConnectionMainFragment
                // when AppConfig.showConnectionFirst is set, and LiveFragment2 otherwise.
                LiveFragment2.showConnectOnResume = true;
                if (AppConfig.showConnectionFirst) {
                    ConnectionMainFragment.show(true);
                } else {
                    LiveFragment2.open(true);
                }
            } else if (id == ResourceIds.tv_next) {
                if (viewPager == null) {
                    return;
                }
                // Works from the pager's current item, not from the page the button belongs to.
                // For example, a tap while the current item is 2 moves to page 3, and a tap at 4
                // leaves the tutorial.
                if (viewPager.getCurrentItem() != 4) {
                    viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
                } else {
                    LiveFragment2.showConnectOnResume = true;
                    if (AppConfig.showConnectionFirst) {
                        ConnectionMainFragment.show(true);
                    } else {
                        LiveFragment2.open(true);
                    }
                }
            }
        }
    };

    /**
     * Holds the views of one inflated page while instantiateItem sets them up.
     */
    private class TeachPageHolder {
        RelativeLayout banners;
        RelativeLayout stepTitle;
        ImageView numberImage;
        TextView titleText;
        ImageView diagramImage;
        LinearLayout connectingStep;
        LinearLayout connectingCamera;
        TextView descriptionText;
        ImageView closeButton;
        TextView nextButton;
    }
}
