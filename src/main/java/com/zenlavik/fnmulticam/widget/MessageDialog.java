/*
 * Builds its whole layout in code: a white vertical column of title, message, a swappable content
 * frame and a bar of three hidden buttons. The set* methods fill these parts after construction,
 * and each part stays GONE until it is given something to show. Button clicks, list taps and
 * picker changes all reach the caller through this package's listener interfaces, which take the
 * dialog itself as an argument. Calling setView or any of the list or picker setters again
 * replaces whatever the content area held before.
 */
package com.zenlavik.fnmulticam.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

/**
 * The app's dialog: a title, a message, a content area (a custom view, a choice list or a
 * date/time picker) and up to three buttons, which exist from the start and show once set.
 *
 * Buttons are numbered as getButton and the listeners see them: the OK button set by
 * setPositiveButton is BUTTON_NEGATIVE (-2), the one set by setNegativeButton is BUTTON_POSITIVE
 * (-1), and the neutral one is BUTTON_NEUTRAL (-3). Callers gate the OK button through
 * getButton(BUTTON_NEGATIVE), even before it is set.
 */
public class MessageDialog extends Dialog {
    public interface ButtonListener {
        void onClick(MessageDialog dialog, int which);
    }

    public interface MultiChoiceListener {
        void onItemChecked(MessageDialog dialog, int which, boolean checked);
    }

    public interface DateSetListener {
        void onDateSet(MessageDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    public interface TimeSetListener {
        void onTimeSet(MessageDialog dialog, int hourOfDay, int minute);
    }

    /**
     * Made once in the constructor and never replaced, so getButton can hand out the same Button
     * before and after its set* call.
     */
    private final TextView titleText;
    private final TextView messageText;
    private final FrameLayout content;
    private final Button okButton;
    private final Button cancelButton;
    private final Button neutralButton;

    public MessageDialog(Context context) {
        super(context);
        // Removes the platform title bar, so titleText is the only title shown.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // Converts 16 dp to pixels; at density 2.0 this gives 32 px of padding on three sides and
        // 16 px at the bottom, above the button bar.
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad / 2);
        titleText = new TextView(context);
        titleText.setTextColor(Color.BLACK);
        titleText.setTextSize(18);
        titleText.setVisibility(View.GONE);
        root.addView(titleText);
        messageText = new TextView(context);
        messageText.setTextColor(Color.DKGRAY);
        messageText.setVisibility(View.GONE);
        root.addView(messageText);
        content = new FrameLayout(context);
        root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        // Buttons are added in this order into a right-aligned bar, so on screen they read cancel,
        // neutral, OK, with OK at the right end.
        cancelButton = addButton(buttons);
        neutralButton = addButton(buttons);
        okButton = addButton(buttons);
        root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setContentView(root);
    }

    private Button addButton(LinearLayout bar) {
        Button button = new Button(getContext());
        button.setVisibility(View.GONE);
        bar.addView(button);
        return button;
    }

    @Override
    public void setTitle(CharSequence title) {
        titleText.setText(title);
        // A null or empty title collapses the row instead of leaving a blank gap.
        titleText.setVisibility(title == null || title.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        messageText.setText(message);
        messageText.setVisibility(message == null || message.length() == 0 ? View.GONE : View.VISIBLE);
    }

    public void setMessage(CharSequence message, int gravity) {
        setMessage(message);
        // Sets the text first, so the message's visibility still follows setMessage's empty check,
        // then aligns it.
        messageText.setGravity(gravity);
    }

    /** Puts view in the content area, in place of what was there. */
    public void setView(View view) {
        // Clears the frame first, so only one content view is shown; passing null simply empties
        // the area.
        content.removeAllViews();
        if (view != null)
            content.addView(view);
    }

    /**
     * Any value other than the three DialogInterface constants returns null.
     */
    public Button getButton(int which) {
        switch (which) {
            case DialogInterface.BUTTON_NEGATIVE:
                return okButton;
            case DialogInterface.BUTTON_POSITIVE:
                return cancelButton;
            case DialogInterface.BUTTON_NEUTRAL:
                return neutralButton;
        }
        return null;
    }

    public void setPositiveButton(String text, ButtonListener listener, boolean dismiss) {
        setButton(okButton, DialogInterface.BUTTON_NEGATIVE, text, listener, dismiss);
    }

    public void setNegativeButton(String text, ButtonListener listener, boolean dismiss) {
        setButton(cancelButton, DialogInterface.BUTTON_POSITIVE, text, listener, dismiss);
    }

    public void setNeutralButton(String text, ButtonListener listener, boolean dismiss) {
        setButton(neutralButton, DialogInterface.BUTTON_NEUTRAL, text, listener, dismiss);
    }

    /**
     * Shows the button and replaces any earlier click listener, so setting the same button twice
     * keeps only the last listener and text.
     */
    private void setButton(Button button, final int which, String text, final ButtonListener listener, final boolean dismiss) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onClick(MessageDialog.this, which);
                // The listener runs before dismiss, so it still sees the dialog open; passing
                // false leaves the dialog up.
                if (dismiss)
                    dismiss();
            }
        });
    }

    /** A list with one choice; checked is the chosen index or -1. A tap reports the index. */
    public void setSingleChoiceItems(CharSequence[] items, int checked, final ButtonListener listener, final boolean dismiss) {
        // Built fresh on each call and placed through setView, so it replaces any earlier list or
        // picker.
        RadioGroup group = new RadioGroup(getContext());
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            RadioButton button = new RadioButton(getContext());
            // A RadioGroup needs distinct ids on its buttons to keep only one checked, so each
            // gets a generated id.
            button.setId(View.generateViewId());
            button.setText(items[i]);
            button.setTextColor(Color.BLACK);
            // A checked value of -1, or any index outside the list, leaves every row unchecked.
            button.setChecked(i == checked);
            // A click listener rather than a check-change listener, so tapping the row that is
            // already chosen still reports its index.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null)
                        listener.onClick(MessageDialog.this, index);
                    if (dismiss)
                        dismiss();
                }
            });
            group.addView(button);
        }
        // Wrapped in a ScrollView so that long lists stay reachable inside the dialog.
        setView(scrolling(group));
    }

    /** A list of check boxes set from checked; each change reports its index and state. */
    public void setMultiChoiceItems(CharSequence[] items, boolean[] checked, final MultiChoiceListener listener, boolean dismiss) {
        LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        for (int i = 0; i < items.length; i++) {
            final int index = i;
            CheckBox box = new CheckBox(getContext());
            box.setText(items[i]);
            box.setTextColor(Color.BLACK);
            // A null array starts every box unchecked; otherwise checked needs at least as many
            // entries as items.
            box.setChecked(checked != null && checked[i]);
            // Attached after setChecked, so the starting state is never reported, only later user
            // changes.
            box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (listener != null)
                        listener.onItemChecked(MessageDialog.this, index, isChecked);
                }
            });
            list.addView(box);
        }
        setView(scrolling(list));
    }

    /**
     * Holds the list inside a new ScrollView so it can scroll when taller than the dialog.
     */
    private View scrolling(View list) {
        ScrollView scroll = new ScrollView(getContext());
        scroll.addView(list);
        return scroll;
    }

    /** A date picker starting at the date given (month 0-based); each change is reported. */
    public void setDatePicker(int year, int month, int day, final DateSetListener listener) {
        DatePicker picker = new DatePicker(getContext());
        // init sets the start date and the listener together; the listener fires on every change
        // while scrolling, not once on confirm, and months stay 0-based (January is 0).
        picker.init(year, month, day, new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int y, int m, int d) {
                if (listener != null)
                    listener.onDateSet(MessageDialog.this, y, m, d);
            }
        });
        setView(picker);
    }

    /** A 24-hour time picker starting at the time given; each change is reported. */
    public void setTimePicker(int hour, int minute, final TimeSetListener listener) {
        TimePicker picker = new TimePicker(getContext());
        // Shows 0–23 hours, so hour and the values reported back need no AM/PM handling.
        picker.setIs24HourView(true);
        picker.setHour(hour);
        picker.setMinute(minute);
        // Attached after setHour and setMinute, so the starting time is not reported back.
        picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int h, int m) {
                if (listener != null)
                    listener.onTimeSet(MessageDialog.this, h, m);
            }
        });
        setView(picker);
    }
}
