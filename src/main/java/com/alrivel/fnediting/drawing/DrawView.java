/*
 * Lets the user draw or erase freehand strokes straight into the bitmap held by DrawSettings.
 * Touch events build a Path, and each accepted move paints the current stroke onto an off-screen
 * Canvas backed by that bitmap. onDraw then copies the bitmap to the screen, so the bitmap holds
 * the picture, not the view. Drawing and erasing share one Paint, and setDrawMode, setEraserMode
 * and the two setters change it in place.
 */
package com.alrivel.fnediting.drawing;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.alrivel.fnediting.settings.DrawSettings;

public class DrawView extends View {

    private Path path = new Path();
    private Paint paint;
    private float lastX, lastY;
    private Canvas canvas;
    private boolean drawn;
    private DrawSettings settings;


    public DrawView(Context context, DrawSettings settings) {
        super(context);
        drawn = false;
        this.settings = settings;
        // Runs after settings is assigned because initCanvas reads its bitmap, color and
        // thickness.
        initCanvas();
        this.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
        // Without this, a plain View may skip onDraw and the bitmap would never reach the screen.
        this.setWillNotDraw(false);
    }

    private void startStroke(float x, float y){
        path.reset();
        path.moveTo(x,y);
        lastX = x;
        lastY = y;
    }
    private void continueStroke(float x, float y) {
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        // Moves under 4 px on both axes are ignored and lastX/lastY stay put, so small steps add
        // up. From (100,100), a move to (103,102) is skipped; a later move to (104,100) curves to
        // the midpoint (102,100) and then lines to (104,100).
        if ( dx >= 4 || dy >= 4){
            path.quadTo(lastX,lastY, (x+lastX)/2, (y+lastY)/2);
            lastX = x;
            lastY = y;
            path.lineTo(lastX,lastY);
            // Paints the full path of the stroke so far, not only the new segment.
            canvas.drawPath(path, paint);
        }
    }
    private void initCanvas() {
        canvas = new Canvas();
        canvas.setBitmap(settings.getBitmap());

        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(settings.getLineColor());
        paint.setStrokeWidth(settings.getLineThickness());
    }

    private void resetPath() {
        path.reset();
    }

    public void clearCanvas(){
        drawn = false;
        Paint clearPaint = new Paint();
        // CLEAR turns every bitmap pixel transparent.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawPaint(clearPaint);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        invalidate();
    }

    public void setEraserMode(){
        paint.reset();
        paint.setColor(0x00000000);
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(30f);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setAlpha(0);
        // DST_IN keeps the destination scaled by source alpha, and with alpha 0 the pixels under
        // the stroke become transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    public void setDrawMode(){
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        // Reads color and thickness from settings again, so values given to setDrawLineColor or
        // setDrawLineThickness are dropped.
        paint.setColor(settings.getLineColor());
        paint.setStrokeWidth(settings.getLineThickness());
    }

    public boolean isDrawn() {
        return drawn;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(settings.getBitmap(), 0,0, null);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        float eventX = event.getX();
        float eventY = event.getY();

        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                startStroke(eventX, eventY);
                break;
            case MotionEvent.ACTION_MOVE:
                continueStroke(eventX, eventY);
                // Set even when the move is too small to draw anything.
                drawn = true;
                break;
            case MotionEvent.ACTION_UP:
                resetPath();
                break;
            default:
                // other actions are consumed without redrawing
                return true;
        }
        invalidate();
        return true;
    }


    public void setDrawLineColor(int color) {
        paint.setColor(color);
    }

    public void setDrawLineThickness(int thickness) {
        paint.setStrokeWidth(thickness);
    }
}
