/*
 * Drives DrawView with synthetic touch events over a white 100 x 100 picture, then reads the
 * picture's pixels. It checks that a red stroke lands along the finger's path, that a move shorter
 * than four pixels draws nothing, and that clearCanvas wipes the picture and resets isDrawn.
 */
package com.alrivel.fnediting.drawing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import com.alrivel.fnediting.settings.DrawSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DrawViewTest {

    private static DrawSettings settings() {
        Bitmap picture = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        // The copy is created immutable (false) and handed to DrawSettings with red as the colour.
        return new DrawSettings(picture.copy(Bitmap.Config.ARGB_8888, false), Color.RED, 8);
    }

    private static void touch(DrawView view, int action, float x, float y) {
        // Down time, event time and meta state are all 0; only action and position matter here.
        view.onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void aLineDrawnOnAPictureIsKept() {
        DrawSettings settings = settings();
        DrawView view = new DrawView(RuntimeEnvironment.getApplication(), settings);
        touch(view, MotionEvent.ACTION_DOWN, 10, 50);
        touch(view, MotionEvent.ACTION_MOVE, 50, 50);
        touch(view, MotionEvent.ACTION_MOVE, 90, 50);
        touch(view, MotionEvent.ACTION_UP, 90, 50);

        assertTrue(view.isDrawn());
        // (70, 50) lies on the stroke from x 10 to 90 at y 50; (70, 20) is 30 px above it and must
        // stay white.
        assertEquals(Color.RED, settings.getBitmap().getPixel(70, 50));
        assertEquals(Color.WHITE, settings.getBitmap().getPixel(70, 20));
    }

    @Test
    public void movesUnderFourPixelsDrawNothingAndClearingEmptiesThePicture() {
        DrawSettings settings = settings();
        DrawView view = new DrawView(RuntimeEnvironment.getApplication(), settings);
        touch(view, MotionEvent.ACTION_DOWN, 10, 10);
        // A move of 2 px across and 3 px down is under the four-pixel threshold, so (11, 11)
        // between the points stays white.
        touch(view, MotionEvent.ACTION_MOVE, 12, 13);
        assertEquals(Color.WHITE, settings.getBitmap().getPixel(11, 11));

        // From (10, 10) to (40, 10) is 30 px, so a segment is drawn and (30, 10) on it turns red.
        touch(view, MotionEvent.ACTION_MOVE, 40, 10);
        assertEquals(Color.RED, settings.getBitmap().getPixel(30, 10));
        view.clearCanvas();
        // Cleared pixels are 0, fully transparent, not the white the picture started with.
        assertEquals(0, settings.getBitmap().getPixel(30, 10));
        assertTrue(!view.isDrawn());
    }
}
