/*
 * Places camera previews and a map on one board. boundsOf computes each child's rectangle from the
 * map mode and the preview's index in the list. onMeasure and onLayout both apply it, so a change
 * of mode only needs requestLayout. Previews are inserted at child index 0 and the map goes last,
 * and getChildDrawingOrder puts the map under the previews in full mode. Every touch passes
 * through the tap detector before normal dispatch, so preview taps are found by position while the
 * map keeps its own click and long-click listeners. The preview list is guarded by this view's
 * lock.
 */
package com.zenlavik.fnmulticam.fragment.live;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.zenlavik.fnmulticam.camera.CameraPreviewBase;
import com.zenlavik.fnmulticam.map.MapView;

import java.util.ArrayList;

/**
 * The live board: up to four camera previews side by side (one fills it, two split it, more make
 * a 2x2 grid) and the map. The map is hidden, a small window over the corner, one half of the
 * board (the lower half in portrait, the right half in landscape), or the whole board with the
 * previews in the small window. A tap on the map asks to change its size, a long press to change
 * its look; a tap on a preview is passed on with the preview's position.
 */
public class LiveGroupLayout extends ViewGroup {

    /** Stored as an ordinal in the "live_map_mode" preference: the order must stay. */
    public enum MapMode {
        MAP_HIDE, MAP_MINI, MAP_HALF, MAP_FULL
    }

    public interface OnCameraViewClickListener {
        void onCameraViewClick(View view, int position);
    }

    public interface OnMapModeClickListener {
        void onMapModeClick(MapMode mode);

        void onMapClick();

        void onLocationVisibilityChanged(boolean open);
    }

    /**
     * The children also include the map, so this list is the only record of which children are
     * previews and of their slot order. It is always read and written under the lock on this.
     */
    private final ArrayList<CameraPreviewBase> cameraViews = new ArrayList<CameraPreviewBase>();
    private MapView mapView;
    /**
     * The mode is kept even while mapView is null. boundsOf applies the map's areas only when a
     * map is set.
     */
    private MapMode mapMode = MapMode.MAP_HIDE;
    private OnCameraViewClickListener cameraViewClickListener;
    private OnMapModeClickListener mapModeClickListener;
    private final GestureDetector tapDetector;

    public LiveGroupLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Without this flag, getChildDrawingOrder is never consulted.
        setChildrenDrawingOrderEnabled(true);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                OnCameraViewClickListener l = cameraViewClickListener;
                if (l == null)
                    return false;
                // A tap on the visible map window, in mini or half mode, is left to the map's own
                // click listener instead of the preview under it. In full mode the previews are
                // drawn above the map, so this check is skipped.
                if (mapMode != MapMode.MAP_FULL && mapView != null && mapView.getVisibility() == VISIBLE && contains(mapView, e))
                    return false;
                // The first preview that contains the point wins. The position reported is its
                // index in the preview list, the same index boundsOf uses for its slot.
                ArrayList<CameraPreviewBase> views = getCameraViewList();
                for (int i = 0; i < views.size(); i++) {
                    if (contains(views.get(i), e)) {
                        l.onCameraViewClick(views.get(i), i);
                        return true;
                    }
                }
                return false;
            }
        });
    }

    private static boolean contains(View v, MotionEvent e) {
        return e.getX() >= v.getLeft() && e.getX() < v.getRight() && e.getY() >= v.getTop() && e.getY() < v.getBottom();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees every event but never consumes it, so the children still get normal
        // dispatch and the map's click and long click keep working.
        tapDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /** A copy: callers remove views while walking it, and worker threads read it. */
    public synchronized ArrayList<CameraPreviewBase> getCameraViewList() {
        return new ArrayList<CameraPreviewBase>(cameraViews);
    }

    public void addCameraView(CameraPreviewBase view) {
        synchronized (this) {
            cameraViews.add(view);
        }
        // Inserting at index 0 keeps the map as the last child, which getChildDrawingOrder relies
        // on.
        addView(view, 0);
    }

    public void removeCameraView(CameraPreviewBase view) {
        synchronized (this) {
            cameraViews.remove(view);
        }
        removeView(view);
    }

    @Override
    public void removeAllViews() {
        synchronized (this) {
            cameraViews.clear();
        }
        // The map is dropped here too, so that boundsOf and the drawing order do not refer to a
        // map that is no longer a child.
        mapView = null;
        super.removeAllViews();
    }

    public void setMapView(MapView view, MapMode mode) {
        // A new map replaces the old one instead of stacking on top of it.
        if (mapView != null)
            removeView(mapView);
        mapView = view;
        addView(view);
        view.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mapModeClickListener != null)
                    mapModeClickListener.onMapModeClick(mapMode);
            }
        });
        view.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mapModeClickListener != null)
                    mapModeClickListener.onMapClick();
                // Without a listener the long press is not consumed.
                return mapModeClickListener != null;
            }
        });
        setMapViewMode(mode);
    }

    public MapMode getMapViewMode() {
        return mapMode;
    }

    public void setMapViewMode(MapMode mode) {
        // Comparing the old open state with the new one makes onLocationVisibilityChanged fire
        // only on a change between hidden and shown. For example, MINI to HALF sends nothing,
        // while HALF to HIDE sends false.
        boolean wasOpen = mapMode != MapMode.MAP_HIDE;
        mapMode = mode;
        if (mapView != null)
            mapView.setVisibility(mode == MapMode.MAP_HIDE ? INVISIBLE : VISIBLE);
        requestLayout();
        if (wasOpen != (mode != MapMode.MAP_HIDE) && mapModeClickListener != null)
            mapModeClickListener.onLocationVisibilityChanged(mode != MapMode.MAP_HIDE);
    }

    public void setOnCameraViewClickListener(OnCameraViewClickListener listener) {
        cameraViewClickListener = listener;
    }

    public void setOnMapModeClickListener(OnMapModeClickListener listener) {
        mapModeClickListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The board takes the size its parent offers. Every child is then forced to exactly the
        // rectangle from boundsOf, whatever size the child would choose.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
        int w = getMeasuredWidth(), h = getMeasuredHeight();
        for (int i = 0; i < getChildCount(); i++) {
            int[] r = boundsOf(getChildAt(i), w, h);
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(r[2] - r[0], MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(r[3] - r[1], MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            // Coordinates are relative to this view, so the board spans 0,0 to r-l, b-t.
            int[] box = boundsOf(getChildAt(i), r - l, b - t);
            getChildAt(i).layout(box[0], box[1], box[2], box[3]);
        }
    }

    /** The map is the last child; as the whole board it is drawn first, under the previews. */
    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        if (mapView == null || mapMode != MapMode.MAP_FULL)
            return i;
        // With children [p1, p0, map], the count is 3. Draw step 0 gives child 2 (the map), step 1
        // gives child 0 and step 2 gives child 1. The map is drawn first and the previews land on
        // top in their usual order.
        return i == 0 ? childCount - 1 : i - 1;
    }

    /** left, top, right, bottom of a child on a w x h board. */
    private int[] boundsOf(View child, int w, int h) {
        // A square board counts as portrait, so in half mode the map goes below the previews.
        boolean portrait = h >= w;
        int[] board = {0, 0, w, h};
        // The mini window is the lower-right third in each direction. For example, on 900x1200 it
        // spans 600,800 to 900,1200.
        int[] mini = {w - w / 3, h - h / 3, w, h};
        if (child == mapView) {
            switch (mapMode) {
                case MAP_MINI:
                    return mini;
                case MAP_HALF:
                    return portrait ? new int[]{0, h / 2, w, h} : new int[]{w / 2, 0, w, h};
                default:
                    return board;
            }
        }
        // Previews share what the map leaves them: the other half in half mode, the mini window in
        // full mode, and the whole board otherwise. In mini mode the map simply covers a corner of
        // the previews.
        int[] area = board;
        if (mapView != null && mapMode == MapMode.MAP_HALF)
            area = portrait ? new int[]{0, 0, w, h / 2} : new int[]{0, 0, w / 2, h};
        else if (mapView != null && mapMode == MapMode.MAP_FULL)
            area = mini;
        int index, count;
        synchronized (this) {
            index = cameraViews.indexOf(child);
            count = cameraViews.size();
        }
        // A view that is not in the list, or a lone preview, gets the whole area.
        if (index < 0 || count <= 1)
            return area;
        int aw = area[2] - area[0], ah = area[3] - area[1];
        if (count == 2) {
            // Two previews split along the longer side. For example, in a 1200x800 area index 1
            // gets 600,0 to 1200,800. In an 800x1200 area it gets 0,600 to 800,1200.
            boolean sideBySide = aw > ah;
            return sideBySide ? new int[]{area[0] + index * aw / 2, area[1], area[0] + (index + 1) * aw / 2, area[3]}
                    : new int[]{area[0], area[1] + index * ah / 2, area[2], area[1] + (index + 1) * ah / 2};
        }
        // Three or four previews fill a 2x2 grid row by row. Index 2 of a 1000x800 area gets 0,400
        // to 500,800. With three previews, the lower-right cell stays empty.
        int col = index % 2, row = index / 2;
        return new int[]{area[0] + col * aw / 2, area[1] + row * ah / 2, area[0] + (col + 1) * aw / 2, area[1] + (row + 1) * ah / 2};
    }
}
