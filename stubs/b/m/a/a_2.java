/*
 * Stand-in for the pager library's adapter under its obfuscated name b.m.a.a_2: the same
 * adapter as the androidx PagerAdapter stand-in, with the short names mapped onto it.
 */
package b.m.a;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class a_2 extends PagerAdapter {
    /** Page count. */
    public abstract int a();

    /** Whether the page view belongs to the object returned for it. */
    public abstract boolean a(View view, Object object);

    /** Position of a page object after a data change, or -2 (POSITION_NONE) to rebuild it. */
    public int a(Object object) {
        return POSITION_UNCHANGED;
    }

    /** Builds the page at position inside container. */
    public abstract Object a(ViewGroup container, int position);

    /** Removes a page built by a(ViewGroup, int). */
    public abstract void a(ViewGroup container, int position, Object object);

    /** Tells the pager the data changed. */
    public void b() {
        notifyDataSetChanged();
    }

    /** The pager keeps no saved state. */
    public Parcelable c() {
        return null;
    }

    @Override
    public final int getCount() {
        return a();
    }

    @Override
    public final boolean isViewFromObject(View view, Object object) {
        return a(view, object);
    }

    @Override
    public final int getItemPosition(Object object) {
        return a(object);
    }

    @Override
    public final Object instantiateItem(ViewGroup container, int position) {
        return a(container, position);
    }

    @Override
    public final void destroyItem(ViewGroup container, int position, Object object) {
        a(container, position, object);
    }
}
