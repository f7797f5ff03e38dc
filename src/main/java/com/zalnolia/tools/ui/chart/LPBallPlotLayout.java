/*
 * A ball chart component whose real view is an absolute layout holding one LpBall view per child
 * component. mouldW rebuilds those views. Each ball reads its child's style and value, turns the
 * value into a height against the y scale, and places itself either at the child's own left_ or
 * centred in x column index. The scale setters must run before mouldW, since a ball that needs the
 * y scale returns without layout params when the list is null. A ball draws a solid circle with a
 * smaller radial highlight, and a release on it runs the child's onclick script.
 */
package com.zalnolia.tools.ui.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.CssStyle;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * @File: LPBallPlotLayout.java
 * @see mould Ball in canvas.
 */
public class LPBallPlotLayout extends Component implements Chart {

    /**
     * Held for LpBall, which reads yScaleValues and both spacings during mould.
     */
    List xScaleValues;
    List yScaleValues;
    float xScaleMarginTop, yScaleMarginTop;

    @Override
    public List getXScaleValue() {
        return xScaleValues;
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
    public void initRealView(Activity rootActivity, String select) {
        super.initRealView(rootActivity, select);
        realView_ = new MyLPBallPlotLayout(rootActivity, select);
        childrenList_ = new ArrayList<Component>();
    }

    @Override
    public void mouldW() throws Exception {
        int ballCount = childrenList_.size();
        AbsoluteLayout ballRoot = (AbsoluteLayout) realView_;
        // Clearing first keeps a repeated mouldW from stacking duplicate balls.
        ballRoot.removeAllViews();
        Component tempLP = null;
        for (int i = 0; i < ballCount; i++) {
            tempLP = (Component) childrenList_.get(i);
            // The child's list position becomes its x column index.
            LpBall lpBall = new LpBall(getContext(), tempLP, i);
            // mould runs before addView so the ball's layout params are in place when it is added;
            // an exception from mould aborts the rest of the loop.
            lpBall.mould();
            ballRoot.addView(lpBall);
        }
    }

    @Override
    public void setXScaleMarginTop(float xScalemarginTop) {
        xScaleMarginTop = xScalemarginTop;

    }

    @Override
    public void setXScaleValues(List xScaleVaues) {
        xScaleValues = xScaleVaues;
    }

    @Override
    public void setYScaleMarginTop(float yScaleMarginTop) {
        this.yScaleMarginTop = yScaleMarginTop;

    }

    @Override
    public void setYScaleValues(List yScaleVaues) {
        yScaleValues = yScaleVaues;
    }

    public class MyLPBallPlotLayout extends AbsoluteLayout implements CompositedComponent {

        public MyLPBallPlotLayout(Context context, String select) {
            super(context);
        }

        @Override
        public Component composited() {
            return LPBallPlotLayout.this;
        }
    }

    public class LpBall extends View {

        /**
         * c is the child component supplying the size, style, value and click script; index is its
         * position in the list.
         */
        Component c;
        CssStyle cssStyle;
        String clickScript;
        int color;
        int startColor, endColor;
        int gradientType;
        Paint paint;
        RadialGradient gradient;
        float radius;

        public LpBall(Context context) {
            super(context);
        }

        private int index;

        public LpBall(Context context, Component c, int index) {
            super(context);
            this.c = c;
            this.index = index;
        }

        public void mould() throws Exception {
            LPBallPlotLayout.this.mouldChildList();
            clickScript = (String) c.property_.get("onclick");
            cssStyle = c.cssStyle();
            // width_ / 2 is integer division: a width of 21 gives radius 10.
            radius = c.width_ / 2;
            String background_color = cssStyle.getProperty("background-color");
            // Without a background colour, color stays 0, which is fully transparent.
            if (background_color != null && !background_color.equals("")) {
                color = Utils.getColorValue(background_color);
            }
            paint = new Paint();
            paint.setAntiAlias(true);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);

            gradientType = cssStyle.gradientType;
            startColor = cssStyle.startColorStr;
            endColor = cssStyle.endColorStr;
            String content = c.getPropertyByName("value");
            AbsoluteLayout.LayoutParams layoutParams = null;
            // A positive left_ means the child gives its own x; its height, if not positive, is
            // derived from the value, and top_ defaults to that height.
            if (c.left_ > 0) {
                if (c.height_ <= 0) {
                    if (yScaleValues == null) {
                        return;
                    }
                    int ys_len = yScaleValues.size();
                    // height = (scale entries - 1) × spacing × value / (first scale value - last).
                    // Example: scale "100", "50", "0" with spacing 40 and value 50 give 2 × 40 ×
                    // 50 / 100 = 40. Scale entries must be numeric Strings and the value must be
                    // set.
                    c.height_ = (int) ((ys_len - 1) * yScaleMarginTop * Float.parseFloat(content) / ((Float
                            .parseFloat((String) (yScaleValues.get(0)))) - Float.parseFloat((String) (yScaleValues
                            .get(ys_len - 1)))));
                }
                if (c.top_ <= 0) {
                    c.top_ = c.height_;
                }
                // AbsoluteLayout measures y from the top, so top_, counted from the bottom,
                // becomes height_ - top_.
                layoutParams = new AbsoluteLayout.LayoutParams(c.width_, c.height_, c.left_, height_ - c.top_);
            } else {
                if (yScaleValues == null) {
                    return;
                }
                int ys_len = yScaleValues.size();
                // The same value-to-height formula, here giving the ball centre's height above the
                // bottom.
                int y_ = (int) ((ys_len - 1) * yScaleMarginTop * Float.parseFloat(content) / ((Float
                        .parseFloat((String) (yScaleValues.get(0)))) - Float.parseFloat((String) (yScaleValues
                        .get(ys_len - 1)))));
                // Centres the ball on its column and on y_. Example: spacing 60, index 2, width
                // 20, height_ 300 and y_ 40 give x = 150 - 10 = 140 and y = 300 - 40 - 10 = 250.
                layoutParams = new AbsoluteLayout.LayoutParams(c.width_, c.height_,
                        (int) (xScaleMarginTop * (index + 0.5) - (c.width_ / 2f)), (int) (height_ - y_ - (c.width_ / 2f)));
                // The computed position is written back to the child so later reads of its left_
                // and top_ see where the ball is.
                c.left_ = (int) (xScaleMarginTop * (index + 0.5) - (c.width_ / 2f));
                c.top_ = (int) (height_ - y_ - (c.width_ / 2f));
            }
            this.setLayoutParams(layoutParams);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The base circle of radius width_ / 2 sits in the view's top-left corner in the solid
            // colour.
            canvas.drawCircle(radius, radius, radius, paint);
            // The shader is created only when both colours are non-zero and stays on paint, so
            // later redraws fill the base circle with it too.
            if (startColor != 0 && endColor != 0) {
                gradient = new RadialGradient(radius * 3 / 4, radius * 3 / 4, radius / 2f, startColor, endColor,
                        Shader.TileMode.CLAMP);
                paint.setShader(gradient);
            }
            // Highlight circle: radius 10 puts its centre at 7.5, 7.5 with radius 5.
            canvas.drawCircle(radius * 3 / 4, radius * 3 / 4, radius / 2f, paint);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    // Only a release runs the script; true is returned for every action so the
                    // ball keeps receiving the gesture.
                    LPBallPlotLayout.this.onClick(clickScript);
                    break;

                default:
                    break;
            }
            return true;
        }
    }

}
