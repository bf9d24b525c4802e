/*
 * The title bar as a horizontal LinearLayout built in code. It has a square left button, a title
 * filling the remaining width, and a container of right buttons, all 48dp high. One listener, set
 * by setActionBarListener, hears both title taps and popup picks. showPopup drops a list under the
 * bar, keeping only one popup at a time. The bar starts opaque with its left button hidden.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlavik.fnmulticam.ui.FragmentNavigator;

/**
 * The title bar shared by all screens: a left button, the title and a row of right buttons.
 * Each screen sets it up in onCreateView; the title can open a popup list of items.
 */
public class FNActionBar extends LinearLayout {
    public interface ActionBarListener {
        void onTitleClick();

        void onPopupItemClick(PopupItem item, int index);
    }

    /**
     * One entry of the title popup. The first entries use startBg, the last one endBg; the
     * colours are colour resources for the title and the message.
     */
    public static class PopupItem {
        public int id;
        public String title;
        public String message;
        public int startBg;
        public int endBg;
        public int titleColor;
        public int messageColor;

        public PopupItem(int id, String title, String message, int startBg, int endBg, int titleColor, int messageColor) {
            this.id = id;
            this.title = title;
            this.message = message;
            this.startBg = startBg;
            this.endBg = endBg;
            this.titleColor = titleColor;
            this.messageColor = messageColor;
        }
    }

    private final TextView leftButton;
    private final TextView titleText;
    private final LinearLayout rightButtons;
    private ActionBarListener listener;
    /**
     * This is the most recently shown popup; each showPopup call replaces it.
     */
    private PopupWindow popup;

    public FNActionBar(Context context) {
        this(context, null);
    }

    public FNActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // At density 2.0, 48dp is 96px. This height sizes the square left button, the title's
        // height and the right container's minimum width.
        int height = dp(48);
        setMinimumHeight(height);
        leftButton = new TextView(context);
        leftButton.setGravity(Gravity.CENTER);
        leftButton.setTextColor(Color.WHITE);
        leftButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        addView(leftButton, new LayoutParams(height, height));
        titleText = new TextView(context);
        titleText.setGravity(Gravity.CENTER);
        titleText.setTextColor(Color.WHITE);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onTitleClick();
            }
        });
        // setOnClickListener makes the title clickable, so this resets it until
        // setActionBarListener allows taps.
        titleText.setClickable(false);
        // Zero width with weight 1 lets the title take all space left between the buttons.
        addView(titleText, new LayoutParams(0, height, 1f));
        rightButtons = new LinearLayout(context);
        rightButtons.setMinimumWidth(height);
        addView(rightButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, height));
        setCoverMode(false);
        hideLeftButton();
    }

    private int dp(int value) {
        // The product is truncated toward zero, so 48dp at density 1.5 gives 72px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /** Sets the title from a string resource; 0 clears it. The icon is drawn after the text. */
    public void setTitle(int titleRes, Drawable icon) {
        // A resource id of 0 sets a null title.
        setTitle(titleRes == 0 ? null : getContext().getString(titleRes), icon);
    }

    public void setTitle(CharSequence title, Drawable icon) {
        titleText.setText(title);
        // The icon is placed at the right of the text; a null icon removes it.
        titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
    }

    /** In cover mode the bar lies over the screen content and lets it show through. */
    public void setCoverMode(boolean cover) {
        // Cover mode uses half-transparent black; normal mode uses opaque dark grey.
        setBackground(new ColorDrawable(cover ? 0x80000000 : 0xFF202020));
    }

    /** Shows the left button; icon 0 is the back arrow and a null listener goes back. */
    public void setLeftButton(int iconRes, final OnClickListener l) {
        // Each branch clears what the other sets, so switching between icon and arrow leaves
        // nothing behind.
        if (iconRes != 0) {
            leftButton.setText(null);
            leftButton.setBackgroundResource(iconRes);
        } else {
            leftButton.setBackground(null);
            leftButton.setText("<");
        }
        // Without a listener, the button pops the navigator's back stack.
        leftButton.setOnClickListener(l != null ? l : new OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentNavigator.popBackStack();
            }
        });
        leftButton.setVisibility(VISIBLE);
    }

    public void hideLeftButton() {
        leftButton.setOnClickListener(null);
        // INVISIBLE keeps the button's space, so the title does not shift when it hides.
        leftButton.setVisibility(INVISIBLE);
    }

    public void addRightButton(int iconRes, OnClickListener l) {
        ImageView button = new ImageView(getContext());
        button.setImageResource(iconRes);
        button.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        button.setOnClickListener(l);
        // Buttons are appended in call order, each 48dp square.
        rightButtons.addView(button, new LayoutParams(dp(48), dp(48)));
    }

    public void hideRightButton() {
        // This removes every right button rather than hiding them; they must be added again to
        // reappear.
        rightButtons.removeAllViews();
    }

    /** The listener hears title taps (only when titleClickable) and popup choices. */
    public void setActionBarListener(ActionBarListener l, boolean titleClickable) {
        listener = l;
        // Taps need both a listener and titleClickable, so a null listener also disables the
        // title.
        titleText.setClickable(l != null && titleClickable);
    }

    /** Lists items below the bar; a tap reports the item and closes the list. */
    public void showPopup(final PopupItem[] items, boolean dismissOnOutsideTouch) {
        // Any earlier popup is closed first, so at most one is shown.
        if (popup != null)
            popup.dismiss();
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(VERTICAL);
        for (int i = 0; i < items.length; i++) {
            final PopupItem item = items[i];
            final int index = i;
            LinearLayout row = new LinearLayout(getContext());
            row.setOrientation(VERTICAL);
            row.setPadding(dp(16), dp(8), dp(16), dp(8));
            // The last row uses endBg and every earlier row uses startBg, so a single item gets
            // endBg. A background of 0 falls back to dark grey.
            int bg = i == items.length - 1 ? item.endBg : item.startBg;
            if (bg != 0)
                row.setBackgroundResource(bg);
            else
                row.setBackgroundColor(0xFF303030);
            TextView title = new TextView(getContext());
            title.setText(item.title);
            // A colour resource of 0 falls back to white for titles and light grey for messages.
            title.setTextColor(item.titleColor != 0 ? getContext().getColor(item.titleColor) : Color.WHITE);
            row.addView(title);
            if (item.message != null) {
                TextView message = new TextView(getContext());
                message.setText(item.message);
                message.setTextColor(item.messageColor != 0 ? getContext().getColor(item.messageColor) : Color.LTGRAY);
                row.addView(message);
            }
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list closes before the pick is reported. The index is the row's position
                    // in items.
                    popup.dismiss();
                    if (listener != null)
                        listener.onPopupItemClick(item, index);
                }
            });
            list.addView(row);
        }
        // The popup takes the bar's current width. Its focusable flag follows
        // dismissOnOutsideTouch, as does outside touchability on the next line.
        popup = new PopupWindow(list, getWidth(), LayoutParams.WRAP_CONTENT, dismissOnOutsideTouch);
        popup.setOutsideTouchable(dismissOnOutsideTouch);
        popup.showAsDropDown(this);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        // GONE frees the bar's space, unlike the INVISIBLE used for the left button.
        setVisibility(GONE);
    }
}
