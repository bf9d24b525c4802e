package lib.view.scale;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Fits layouts drawn for a design screen (e.g. 1080 x 1920 px, a phone of density 3, so 360 x 640
 * dp) to the real screen: scaleView multiplies the sizes, margins, paddings and text sizes of a
 * view and all its children by the smaller of the two screen-to-design ratios, so the layout
 * keeps its proportions.
 */
public class BitmapCache {
    private final float factor;

    /** mode 0 (the only one used) fits the whole design into the screen. */
    public BitmapCache(Context context, int designWidth, int designHeight, int mode) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        float designDensity = metrics.density / 3f;
        factor = Math.min(shortSide / (Math.min(designWidth, designHeight) * designDensity),
                longSide / (Math.max(designWidth, designHeight) * designDensity));
    }

    public void scaleView(View view) {
        if (view == null)
            return;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width > 0)
                params.width = scale(params.width);
            if (params.height > 0)
                params.height = scale(params.height);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(scale(margins.leftMargin), scale(margins.topMargin), scale(margins.rightMargin), scale(margins.bottomMargin));
            }
            view.setLayoutParams(params);
        }
        view.setPadding(scale(view.getPaddingLeft()), scale(view.getPaddingTop()), scale(view.getPaddingRight()), scale(view.getPaddingBottom()));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * factor);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                scaleView(group.getChildAt(i));
        }
    }

    private int scale(int px) {
        return px == 0 ? 0 : px < 0 ? -scale(-px) : Math.max(1, Math.round(px * factor));
    }
}
