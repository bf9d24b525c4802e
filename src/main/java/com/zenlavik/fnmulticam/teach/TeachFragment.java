/*
 * Shows the tutorial in an FNViewPager with a row of dot images that follow and control the
 * current page. The flags AppConfig.isTeachLegacy or AppConfig.isNewHardware pick
 * TeachPagerAdapter; otherwise TeachPagerAdapter2 is used. The same test is repeated in onCreate,
 * onCreateView, onResume and onPause, and only the adapter chosen in onCreate exists, so the flags
 * must stay fixed while the fragment lives. With the first adapter, onResume enters immersive mode
 * and installs a listener that re-enters it, and onPause removes the listener and leaves immersive
 * mode.
 */
package com.zenlavik.fnmulticam.teach;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.zenlavik.fnmulticam.AppConfig;
import com.zenlavik.fnmulticam.DrawableRes;
import com.zenlavik.fnmulticam.LayoutRes;
import com.zenlavik.fnmulticam.ResourceIds;
import com.zenlavik.fnmulticam.ui.BaseFragment;
import com.zenlavik.fnmulticam.ui.FragmentNavigator;
import com.zenlavik.fnmulticam.widget.FNViewPager;

import lib.view.scale.BitmapCache;

/**
 * A fragment to show the teach tutorial.
 */
public class TeachFragment extends BaseFragment {
    private FNViewPager viewPager;
    private LinearLayout dotLayout;

    /**
     * Built in onCreate and used to scale the inflated layout in onCreateView.
     */
    private BitmapCache scaler;
    private TeachPagerAdapter teachAdapter;
    private TeachPagerAdapter2 legacyAdapter;

    // creates the scaler and the adapter for the current configuration
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scaler = new BitmapCache(getActivity(), 1080, 1920, 0);
        // Only one of the two adapter fields is ever set, and the other stays null, so later code
        // must take the same branch.
        if (AppConfig.isTeachLegacy || AppConfig.isNewHardware) {
            teachAdapter = new TeachPagerAdapter(getActivity());
        } else {
            legacyAdapter = new TeachPagerAdapter2(getActivity());
        }
    }

    // enters immersive mode and keeps it while the tutorial is shown
    @Override
    public void onResume() {
        super.onResume();
        if (AppConfig.isTeachLegacy || AppConfig.isNewHardware) {
            Window win = getActivity().getWindow();
            if (win != null) {
                // The listener re-enters immersive mode each time the system UI visibility
                // changes, for example when the bars are swiped in. onPause removes it.
                win.getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        enterImmersiveMode(); // re-enter immersive mode whenever the system bars change
                    }
                });
                enterImmersiveMode();
            }
        }
    }

    /**
     * Hides the navigation bar, lays content out full screen behind the system bars with sticky
     * immersive behaviour, and on Lollipop and above makes the status bar transparent.
     */
    private void enterImmersiveMode() {
        Window win = getActivity().getWindow();
        if (win == null) {
            return;
        }
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // Clearing translucent status flags
        win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); // calling immersive mode
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS has to be set for the status bar colour below to take
        // effect.
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            win.setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * Shows the navigation bar again but keeps LAYOUT_STABLE and LAYOUT_FULLSCREEN, so content
     * still lays out under the status bar. The status bar colour set on entry is left as it is.
     */
    private void exitImmersiveMode() {
        Window win = getActivity().getWindow();
        if (win == null) {
            return;
        }
        win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS); // Clearing translucent status flags
        win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN); // Exit immersive mode
        win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Locks the screen to portrait and clears the action bar title and both side buttons while
        // the tutorial is shown.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getFNActionBar().setTitle(0, null);
        getFNActionBar().hideLeftButton();
        getFNActionBar().hideRightButton();
        View view = inflater.inflate(LayoutRes.mc_fragment_teach, null); // layout for teach
        scaler.scaleView(view);
        viewPager = (FNViewPager) view.findViewById(ResourceIds.vp);
        dotLayout = (LinearLayout) view.findViewById(ResourceIds.ll_select);
        if (AppConfig.isTeachLegacy || AppConfig.isNewHardware) {
            // The adapter needs the pager so that its buttons can change the current page.
            teachAdapter.setViewPager(viewPager);
            viewPager.setAdapter(teachAdapter);
        } else {
            legacyAdapter.setPager(viewPager);
            viewPager.setAdapter(legacyAdapter);
        }
        viewPager.setOnPageChangeListener(pageListener);
        // The dots change only on page selection events, so page 0 is selected here by hand to
        // mark the first dot when the view opens.
        pageListener.onPageSelected(0); // initialize first page
        // A child's index is used as its page number even when other kinds of children are
        // skipped, matching the indexing in onPageSelected. For example, an ImageView at child
        // index 2 always stands for page 2.
        for (int i = 0; i < dotLayout.getChildCount(); i++) {
            View v = dotLayout.getChildAt(i);
            if (!(v instanceof ImageView))
                continue;
            final int page = i;
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewPager.setCurrentItem(page);
                }
            });
        }
        return view;
    }

    // detaches the adapter before the view goes away
    @Override
    public void onDestroyView() {
        // Detaching the adapter lets the pager remove its pages before the view is destroyed. The
        // adapter object stays in its field and is reused if the view is created again.
        viewPager.setAdapter(null);
        super.onDestroyView();
    }

    // leaves immersive mode
    @Override
    public void onPause() {
        super.onPause();
        if (AppConfig.isTeachLegacy || AppConfig.isNewHardware) {
            Window win = getActivity().getWindow();
            if (win != null) {
                win.getDecorView().setOnSystemUiVisibilityChangeListener(null); // stop re-entering immersive mode
                exitImmersiveMode();
            }
        }
    }

    public static void show(boolean animated) { // opens the tutorial
        FragmentNavigator.show(new TeachFragment(), animated);
    }

    /**
     * Created as a field initializer, so it exists before onCreateView uses it. Only
     * onPageSelected does any work.
     */
    private ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int page) {
            // Shows the selected dot on the ImageView whose child index equals the page and the
            // plain dot on every other ImageView.
            for (int i = 0; i < dotLayout.getChildCount(); i++) {
                View v = dotLayout.getChildAt(i);
                if (!(v instanceof ImageView))
                    continue;
                ((ImageView) v).setImageResource(i == page ? DrawableRes.mc_teach_dot_selected : DrawableRes.mc_teach_dot);
            }
        }
    };
}
