/*
 * Draws a red horizontal line and two white dashed lines that fan out downward from a base point,
 * placed by x, y and level values held in clamped ranges. Every setter goes through updateLines,
 * which maps the values from a 320 by 180 reference grid onto the view size, rebuilds the three
 * paths and invalidates. onDraw only strokes the latest paths.
 */
package com.zenlavik.fnmulticam.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class AdasLineView extends View {
    /**
     * updateLines takes tan of these angles again, so each slope from 0.667 up to 5.93 becomes the
     * sideways offset per unit of drop.
     */
    private static final float ANGLE_LEVEL_1 = (float)Math.atan(0.6666666666666666);
    private static final float ANGLE_LEVEL_2 = (float)Math.atan(1.1466666666666667);
    private static final float ANGLE_LEVEL_3 = (float)Math.atan(1.4666666666666666);
    private static final float ANGLE_LEVEL_4 = (float)Math.atan(2.0);
    private static final float ANGLE_LEVEL_5 = (float)Math.atan(2.711864406779661);
    private static final float ANGLE_LEVEL_6 = (float)Math.atan(3.902439024390244);
    private static final float ANGLE_LEVEL_7 = (float)Math.atan(5.925925925925926);

    private final Paint redPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private Path horizonPath = new Path();
    private Path leftPath = new Path();
    private Path rightPath = new Path();

    /**
     * -1 means not yet set: the getters return it and the paths stay empty. If onSizeChanged makes
     * the first call, the clamps turn these into x 13, y 110, level 1.
     */
    private int xValue = -1;
    private int yValue = -1;
    private int levelValue = -1;

    public AdasLineView(Context context) {
        this(context, null);
    }

    public AdasLineView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdasLineView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        redPaint.setColor(Color.RED);
        redPaint.setStyle(Paint.Style.STROKE);

        dashPaint.setColor(Color.WHITE);
        dashPaint.setStyle(Paint.Style.STROKE);

        float density = context.getResources().getDisplayMetrics().density;

        redPaint.setStrokeWidth(density);
        dashPaint.setStrokeWidth(density);
        // Strokes are 1 dp wide, and the dashes are 14 dp drawn with 10 dp gaps.
        dashPaint.setPathEffect(new DashPathEffect(new float[] {14f * density, 10f * density}, 0));
    }

    public void adjustLevel(int delta) {
        updateLines(xValue, yValue, levelValue + delta);
    }

    public void updateLines(int x, int y, int level) {
        if (x > 67)
            x = 67;
        else if (x < 13)
            x = 13;

        if (y > 148)
            y = 148;
        else if (y < 110)
            y = 110;

        if (level > 7)
            level = 7;
        else if (level < 1)
            level = 1;

        xValue = x;
        yValue = y;
        levelValue = level;

        // For a 320 by 180 view with x 40, y 129, level 4: baseX is 160 and baseY is 105 (y minus
        // 24 in reference units). targetY is 51 × 0.75 + 129 = 167.25. The horizon runs from 80 to
        // 240, the offset is 62.25 × 2 = 124.5, and the dashed lines end at x 35.5 and 284.5.
        float baseX = (xValue - 40 + 160) * getWidth()/320f;
        float baseY = (yValue - 129 + 105) * getHeight()/180f;
        float targetY = ((180 - yValue) * 0.75f + yValue) * getHeight()/180f;

        Path newHorizonPath = new Path();
        Path newLeftPath = new Path();
        Path newRightPath = new Path();
        float width = getWidth()/4f;

        newHorizonPath.moveTo(baseX - width, baseY);
        newHorizonPath.lineTo(baseX + width, baseY);

        float angle;

        // levelValue is already clamped to 1..7, so default only ever receives 7.
        switch (levelValue) {
            case 1:
                angle = ANGLE_LEVEL_1;
                break;

            case 2:
                angle = ANGLE_LEVEL_2;
                break;

            case 3:
                angle = ANGLE_LEVEL_3;
                break;

            case 4:
                angle = ANGLE_LEVEL_4;
                break;

            case 5:
                angle = ANGLE_LEVEL_5;
                break;

            case 6:
                angle = ANGLE_LEVEL_6;
                break;

            default:
                angle = ANGLE_LEVEL_7;
                break;
        }
        float offset = (targetY - baseY) * (float)Math.tan(angle);

        newLeftPath.moveTo(baseX, baseY);
        newLeftPath.lineTo(baseX - offset, targetY);

        newRightPath.moveTo(baseX, baseY);
        newRightPath.lineTo(baseX + offset, targetY);

        horizonPath = newHorizonPath;
        leftPath = newLeftPath;
        rightPath = newRightPath;

        invalidate();
    }

    public void shiftX(int delta) {
        updateLines(xValue + delta, yValue, levelValue);
    }

    public void shiftY(int delta) {
        updateLines(xValue, yValue + delta, levelValue);
    }

    public int getLevelValue() {
        return levelValue;
    }

    public int getXValue() {
        return xValue;
    }

    public int getYValue() {
        return yValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(leftPath, dashPaint);
        canvas.drawPath(rightPath, dashPaint);
        canvas.drawPath(horizonPath, redPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Before layout the width and height are 0 and every point collapses to the origin, so the
        // stored values are redrawn at the real size here.
        updateLines(xValue, yValue, levelValue);
    }
}
