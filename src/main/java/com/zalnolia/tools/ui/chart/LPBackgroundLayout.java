/*
 * Draws either a single vertical tracking line or a chart grid, a choice fixed in the constructor.
 * In line mode it draws at lineX, which CustomSeekBar moves on each touch through
 * setLine_X_coordinate_. In grid mode it draws one horizontal line per y scale step above the
 * bottom row and one vertical line per x column. The y scale list, both spacings, height and
 * lineWidth must be set before a grid draw.
 */
package com.zalnolia.tools.ui.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.List;

/**
 * @File: LPBackgroundLayout.java
 * @see draw chart background.
 */
public class LPBackgroundLayout extends View implements Chart {

    /**
     * height is the y of the bottom grid row and the tracking line's length; lineWidth is the
     * length of the horizontal grid lines. The constructor sets neither.
     */
    int height;
    int lineWidth;
    float xScaleMarginTop;
    List yScaleValues;
    float yScaleMarginTop;
    private float lineX;
    int bottomY;
    private boolean isTouching;
    int xCount;
    private Paint linePaint;
    private boolean singleLine;

    public LPBackgroundLayout(Context context, int xCount, int bottomY, boolean singleLine, int lineColor) {
        super(context);
        this.singleLine = singleLine;
        this.xCount = xCount;
        this.bottomY = bottomY;
        linePaint = new Paint();
        linePaint.setAntiAlias(true);
        linePaint.setColor(lineColor);
        linePaint.setStrokeWidth(1);
        if (this.singleLine) {
            setBackgroundColor(Color.TRANSPARENT);
            // Line mode replaces the lineColor argument with a fixed colour and draws over a
            // transparent background.
            linePaint.setColor(Color.parseColor("#B51B1A"));
        }
    }

    private void drawMovingLine(Canvas canvas) {
        canvas.save();
        canvas.translate(lineX, 0);
        canvas.drawLine(0, 0, 0, height, linePaint);
        canvas.restore();
    }

    private void drawGrid(Canvas canvas) {
        // yScaleValues must be set; a null list throws here.
        int ys_len = yScaleValues.size();
        for (int n = 0; n < ys_len; n++) {
            if (n == 0) {
                //x轴没有画，用图片上退出画好了
            } else {
                // Rows step up from the bottom: height 300 and spacing 50 put rows 1 and 2 at 250
                // and 200.
                canvas.drawLine(0, height - n * yScaleMarginTop, lineWidth, height - n * yScaleMarginTop, linePaint);
            }
        }
        for (int n = 0; n < xCount; n++) {
            // Column lines sit at column centres: spacing 60 gives x = 30, 90, 150, the same
            // centres LpBall uses for balls. Each line runs from height to bottomY.
            canvas.drawLine((float) (xScaleMarginTop * (n + 0.5)), height, (float) (xScaleMarginTop * (n + 0.5)),
                    bottomY, linePaint);
        }
    }

    @Override
    public List getXScaleValue() {
        // No x scale list is kept; the matching setter ignores its argument.
        return null;
    }

    @Override
    public float getXScalemarginTop() {
        return xScaleMarginTop;
    }

    @Override
    public float getYScaleMarginTop() {
        return yScaleMarginTop;
    }

    @Override
    public List getYScaleVaues() {
        return yScaleValues;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (singleLine) {
            drawMovingLine(canvas);
        } else {
            drawGrid(canvas);
        }
    }

    public void setIsTouching(boolean isTouching) {
        this.isTouching = isTouching;
    }

    public void setLine_X_coordinate_(float line_x_coordinate_) {

        this.lineX = line_x_coordinate_;
        // Redraws so the line follows the finger at once.
        invalidate();
    }

    @Override
    public void setXScaleMarginTop(float xScaleMarginTop) {
        this.xScaleMarginTop = xScaleMarginTop;

    }

    @Override
    public void setXScaleValues(List xScaleVaues) {
    }

    @Override
    public void setYScaleMarginTop(float yScaleMarginTop) {
        this.yScaleMarginTop = yScaleMarginTop;

    }

    @Override
    public void setYScaleValues(List yScaleVaues) {
        this.yScaleValues = yScaleVaues;
    }

}
