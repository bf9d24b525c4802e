/*
 * Supplies the pages of a tutorial ViewPager: numbered step pages with image, title and message,
 * then one final page whose start text leaves the tutorial. AppConfig.reducedTeach sets the page
 * count, decides which page is final, and hides the counter and arrow controls. One shared click
 * listener moves the pager set through setPager back or forward, or opens the connection or live
 * screen from the final page. Each page's root view is also its key object.
 */
package com.zenlavik.fnmulticam.teach;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.StringRes;
import com.zenlavik.fnmulticam.fragment.connection.ConnectionMainFragment;
import com.zenlavik.fnmulticam.fragment.live.LiveFragment2;
import com.zenlavik.fnmulticam.util.BitmapLoader;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import lib.view.scale.BitmapCache;

public class TeachPagerAdapter2 extends androidx.viewpager.widget.PagerAdapter {

    /**
     * Stays null until setPager, and until then back and next clicks do nothing.
     */
    private Activity activity;
    private FNViewPager pager;
    private BitmapCache viewScaler;

    public TeachPagerAdapter2(Activity activity) {
        this.activity = activity;
        this.viewScaler = new BitmapCache(activity, 1080, 1920, 0);
    }

    @Override
    public int getCount() {
        // Reduced mode has steps 0 to 2 plus a final page at 3, and full mode has steps 0 to 3
        // plus a final page at 4.
        return AppConfig.reducedTeach ? 4 : 5;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE
        return -2;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        PageViews views = new PageViews();

        // Inflated without a parent and added to the container below. Returning the root itself is
        // what lets the identity check in isViewFromObject match it.
        View root = LayoutInflater.from(activity).inflate(LayoutRes.mc_adapter_teachitem, null);
        viewScaler.scaleView(root);

        views.root = (RelativeLayout) root.findViewById(ResourceIds.ll_page);
        views.pageImage = (ImageView) root.findViewById(ResourceIds.img_page);
        views.teachImage = (ImageView) root.findViewById(ResourceIds.img_teach);
        views.backButton = (ImageView) root.findViewById(ResourceIds.img_back);
        views.nextButton = (ImageView) root.findViewById(ResourceIds.img_next);
        views.pageText = (TextView) root.findViewById(ResourceIds.txt_page);
        views.nextText = (TextView) root.findViewById(ResourceIds.txt_next);
        views.startText = (TextView) root.findViewById(ResourceIds.txt_start);
        views.titleText = (TextView) root.findViewById(ResourceIds.txt_title);
        views.msgText = (TextView) root.findViewById(ResourceIds.txt_msg);

        // Example: position 3 is a step page in full mode (3 < 4) but the final page in reduced
        // mode (3 is not < 3).
        if (AppConfig.reducedTeach ? position < 3 : position < 4) {
            if (position == 0) {
                views.teachImage.setImageBitmap(BitmapLoader.load(activity, DrawableRes.mc_teach_step1));
                views.titleText.setText(StringRes.fn_msg_teach_step1);
                views.msgText.setText(StringRes.fn_msg_teach_step1_msg);
                views.backButton.setVisibility(View.GONE);
            } else if (position == 1) {
                views.teachImage.setImageBitmap(BitmapLoader.load(activity, DrawableRes.mc_teach_step2));
                views.titleText.setText(StringRes.fn_msg_teach_step2);
                views.msgText.setText(StringRes.fn_msg_teach_step2_msg);
                // Reduced mode hides back on every step, while full mode hides it only on the
                // first page.
                views.backButton.setVisibility(AppConfig.reducedTeach ? View.GONE : View.VISIBLE);
            } else if (position == 2) {
                views.teachImage.setImageBitmap(BitmapLoader.load(activity, DrawableRes.mc_teach_step3));
                views.titleText.setText(StringRes.fn_msg_teach_step3);
                views.msgText.setText(StringRes.fn_msg_teach_step3_msg);
                views.backButton.setVisibility(AppConfig.reducedTeach ? View.GONE : View.VISIBLE);
            } else if (position == 3) {
                views.teachImage.setImageBitmap(BitmapLoader.load(activity, DrawableRes.mc_teach_step4));
                views.titleText.setText(StringRes.fn_msg_teach_step4);
                views.msgText.setText(StringRes.fn_msg_teach_step4_msg);
                views.backButton.setVisibility(AppConfig.reducedTeach ? View.GONE : View.VISIBLE);
            }

            // Reduced mode hides the counter block, next text and both arrows on step pages.
            views.root.setVisibility(AppConfig.reducedTeach ? View.GONE : View.VISIBLE);
            // The counter is 1-based: position 0 shows "1".
            views.pageText.setText(String.valueOf(position + 1));
            views.nextText.setOnClickListener(clickListener);
            views.nextText.setVisibility(AppConfig.reducedTeach ? View.GONE : View.VISIBLE);
            views.startText.setVisibility(View.GONE);
            views.pageImage.setVisibility(AppConfig.reducedTeach ? View.GONE : View.VISIBLE);
            views.nextButton.setVisibility(AppConfig.reducedTeach ? View.GONE : View.VISIBLE);
        } else {
            views.teachImage.setImageBitmap(BitmapLoader.load(activity, DrawableRes.mc_teach_step5));
            // The final page always uses the step 5 image. Reduced mode uses step 4 texts because
            // that page is fourth.
            views.titleText.setText(AppConfig.reducedTeach ? StringRes.fn_msg_teach_step4 : StringRes.fn_msg_teach_step5);
            views.msgText.setText(AppConfig.reducedTeach ? StringRes.msg_teach_step4_msg : StringRes.fn_msg_teach_step5_msg);
            views.root.setVisibility(View.GONE);
            views.pageText.setVisibility(View.GONE);
            views.nextText.setVisibility(View.GONE);
            views.startText.setOnClickListener(clickListener);
            views.startText.setVisibility(View.VISIBLE);
            views.pageImage.setVisibility(View.GONE);
            views.nextButton.setVisibility(View.GONE);
        }

        // Listeners are set on every page, even where the view is hidden, because hidden views
        // take no clicks.
        views.backButton.setOnClickListener(clickListener);
        views.nextButton.setOnClickListener(clickListener);

        container.addView(root);
        return root;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    public void setPager(FNViewPager pager) {
        this.pager = pager;
    }

    /**
     * Dispatches by view id: next text and next arrow both advance one page, the back arrow goes
     * back one, and start opens ConnectionMainFragment in reduced mode or LiveFragment2 otherwise.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == ResourceIds.txt_next) {
                if (pager == null) return;
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            } else if (id == ResourceIds.txt_start) {
                if (AppConfig.reducedTeach) {
                    ConnectionMainFragment.show(true);
                } else {
                    LiveFragment2.open(true);
                }
            } else if (id == ResourceIds.img_back) {
                if (pager == null) return;
                pager.setCurrentItem(pager.getCurrentItem() - 1);
            } else if (id == ResourceIds.img_next) {
                if (pager == null) return;
                pager.setCurrentItem(pager.getCurrentItem() + 1);
            }
        }
    };

    /**
     * Groups the lookups only while one page is bound. It is not stored, since the root view is
     * the page object.
     */
    private class PageViews {

        public RelativeLayout root;
        public ImageView pageImage;
        public ImageView teachImage;
        public ImageView backButton;
        public ImageView nextButton;
        public TextView pageText;
        public TextView nextText;
        public TextView startText;
        public TextView titleText;
        public TextView msgText;
    }
}
