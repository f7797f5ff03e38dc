/*
 * A touch strip that draws a sliding indicator and maps the touch position onto the tags of a
 * chart component shown in a horizontal scroll view. Touch X becomes a chart content coordinate by
 * taking the indicator's left edge and adding the scroll offset. While the finger is down or
 * moving, selectTagAt fires the tag under it, and on release snapToTag moves the thumb onto the
 * nearest tag. Each touch also moves the background layout's tracking line. setChartAndScrollView
 * must run first: it sets the hit-test mode, the scroll view that onSizeChanged scrolls, and the
 * starting thumb and scroll offset.
 */
package com.zalnolia.tools.ui.chart;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;

import com.zalnolia.tools.ui.Component;

/**
 * @FileName: CustomSeekBar.java
 * @see custom SeekBar View.
 */
public class CustomSeekBar extends View {

    HorizontalScrollView scrollView;
    Component chart;
    LPBackgroundLayout backgroundLayout;
    /**
     * Pixel width of the indicator; half of it converts between the thumb centre and the
     * indicator's left edge.
     */
    int indicatorWidth = 0;
    /**
     * 0 treats a tag as the span from left_ to left_ + width_. 1, chosen for line and ball plots,
     * treats left_ as a centre point, widened by half of width_ only when the tag has a
     * background.
     */
    private int mode = 0;
    /**
     * Horizontal scroll applied by onSizeChanged, computed by setChartAndScrollView when the
     * selected tag lies beyond the strip.
     */
    private int scrollOffset;
    /**
     * Thumb centre in this view's coordinates, not in chart coordinates.
     */
    private float thumbPosition;
    private Paint paint = new Paint();
    private int highlightColor;
    private int baseColor;
    private GradientDrawable background;
    private Rect indicatorRect;
    private Path indicatorPath;
    /**
     * Last tag whose onClick fired from dragging, kept so staying over the same tag does not fire
     * it again.
     */
    private LITag selectedTag;

    public CustomSeekBar(Context context) {
        super(context);
        paint.setAntiAlias(true);
        highlightColor = Color.parseColor("#F18000");
        baseColor = Color.parseColor("#7D7E7F");
        background = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.WHITE, Color.WHITE, Color.GRAY});
        background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        background.setCornerRadii(new float[]{
                8, 8, 8, 8,
                8, 8, 8, 8});
        indicatorRect = new Rect();
        indicatorPath = new Path();

    }

    public CustomSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        paint.setAntiAlias(true);
        highlightColor = Color.parseColor("#F18000");
        baseColor = Color.parseColor("#7D7E7F");
        background = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{Color.WHITE, Color.WHITE, Color.GRAY});
        background.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        background.setCornerRadii(new float[]{
                8, 8, 8, 8,
                8, 8, 8, 8});
        indicatorRect = new Rect();
        indicatorPath = new Path();

    }

    /**
     * finding current selected item;
     */
    private void selectTagAt(float thumbPosition) {
        if (chart != null) {
            // Example: thumb 50, indicator width 20 and scroll 100 give 40 + 100 = 140 in chart
            // coordinates; the clamp at 0 happens before the scroll is added.
            float currentPosition = thumbPosition - (indicatorWidth >> 1);
            if (currentPosition < 0) {
                currentPosition = 0;
            }
            if (scrollView != null) {
                currentPosition += scrollView.getScrollX();
            }
            // Forgetting the old tag once the position leaves its range lets onClick fire again
            // when the finger returns to it.
            if (selectedTag != null && mode == 0) {
                if ((int) currentPosition < ((LITag) selectedTag).left_
                        || (int) currentPosition > ((LITag) selectedTag).left_
                        + ((LITag) selectedTag).width_) {
                    selectedTag = null;
                }
            } else if (selectedTag != null && mode == 1) {
                int halfWidth = 0;
                if (selectedTag.hasBackground) {
                    halfWidth = ((LITag) selectedTag).width_ >> 1;
                }
                if ((int) currentPosition < ((LITag) selectedTag).left_ - halfWidth
                        || (int) currentPosition > ((LITag) selectedTag).left_ + halfWidth) {
                    selectedTag = null;
                }
            }
            // Tags are tested in list order and the first match wins; with no match the selection
            // stays as left above.
            int len = chart.childrenList_.size();
            for (int i = 0; i < len; i++) {
                LITag litag = (LITag) chart.childrenList_.get(i);
                if (mode == 1) {
                    int halfWidth = 0;
                    if (litag.hasBackground) {
                        // Without a background halfWidth stays 0, so in mode 1 a tag matches only
                        // when the truncated position equals left_ exactly.
                        halfWidth = litag.width_ >> 1;
                    }
                    if ((int) currentPosition >= litag.left_ - halfWidth
                            && (int) currentPosition <= litag.left_ + halfWidth) {
                        if (litag != selectedTag) {
                            selectedTag = litag;
                            litag.onClick();
                        }
                        break;
                    }
                } else if ((int) currentPosition >= litag.left_
                        && (int) currentPosition <= litag.left_ + litag.width_) {
                    if (litag != selectedTag) {
                        selectedTag = litag;
                        litag.onClick();
                    }
                    break;
                }
            }
        }

    }

    /**
     * Moves the thumb to the nearest tag, using half the gap to the neighbour as the cut-off. The
     * first-tag branch reads element i + 1 only when a second tag exists.
     */
    private void snapToTag(float thumbPosition) {
        if (chart != null) {
            LITag selectedLI = null;
            float currentPosition = thumbPosition - (indicatorWidth >> 1);
            if (currentPosition < 0) {
                currentPosition = 0;
            }
            if (scrollView != null) {
                currentPosition += scrollView.getScrollX();
            }
            int len = chart.childrenList_.size();
            for (int i = 0; i < len; i++) {
                LITag tempLI = (LITag) chart.childrenList_.get(i);
                // An exact hit breaks with nothing selected, so the thumb keeps the finger
                // position and no click fires.
                if (currentPosition == tempLI.left_) {
                    // already exactly on a tag, nothing to snap to
                    break;
                } else if (i == 0) {
                    // Positions before the first tag, or any position when there is only one tag,
                    // go to the first tag.
                    if (currentPosition < tempLI.left_ || len == 1) {
                        selectedLI = tempLI;
                        break;
                    }
                    LITag nextLi = (LITag) chart.childrenList_.get(i + 1);
                    // Example: first tag at 0 and next at 100 give a cut-off of 50, so 30 snaps to
                    // the first tag and 60 moves on to test the second.
                    if (currentPosition - tempLI.left_ < (nextLi.left_ - tempLI.left_) >> 1) {
                        selectedLI = tempLI;
                        break;
                    }
                } else if (i == len - 1) {
                    // A position past the last tag snaps to it; otherwise the position must lie
                    // within half the gap to the previous tag.
                    if (currentPosition > tempLI.left_) {
                        selectedLI = tempLI;
                        break;
                    }
                    LITag preLi = (LITag) chart.childrenList_.get(i - 1);
                    if (tempLI.left_ - currentPosition < (tempLI.left_ - preLi.left_) >> 1) {
                        selectedLI = tempLI;
                        break;
                    }
                } else {
                    LITag nextLi = (LITag) chart.childrenList_.get(i + 1);
                    // A middle tag wins if the position is right of it within half the gap to the
                    // next tag, or at or left of it within half the gap to the previous one; a
                    // position in no window leaves nothing selected.
                    if (tempLI.left_ < currentPosition
                            && Math.abs(tempLI.left_ - currentPosition) < Math.abs((tempLI.left_ - nextLi.left_) >> 1)) {
                        selectedLI = tempLI;
                        break;
                    }
                    LITag preLi = (LITag) chart.childrenList_.get(i - 1);
                    if (tempLI.left_ >= currentPosition
                            && tempLI.left_ - currentPosition < (tempLI.left_ - preLi.left_) >> 1) {
                        selectedLI = tempLI;
                        break;
                    }
                }
            }
            if (selectedLI != null) {
                // Converts the tag back to view coordinates. Example: left_ 140, scroll 100 and
                // indicator width 20 give 140 - 100 + 10 = 50, and in mode 0 a width of 40 adds 20
                // for 70.
                this.thumbPosition = selectedLI.left_ - scrollView.getScrollX() + (indicatorWidth >> 1);
                if (mode == 0 && selectedLI.width_ > 0) {
                    this.thumbPosition += selectedLI.width_ >> 1;
                }
                // onClick fires only for a tag other than the one dragging already selected;
                // selectedTag itself is not updated here.
                if (selectedLI != selectedTag) {
                    selectedLI.onClick();
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw background;
        background.setBounds(getPaddingLeft(), getHeight() / 5, getWidth() - getPaddingRight(), getHeight() * 4 / 5);
        // The rounded gradient band fills the middle three fifths of the height, inside the
        // horizontal padding.
        background.draw(canvas);

        // draw indicator with its triangle
        canvas.save();
        // Keeps the whole indicator inside the view: its left edge is clamped to between 0 and
        // width minus indicatorWidth.
        float currentPosition = (thumbPosition - (indicatorWidth >> 1));
        if (currentPosition < 0) {
            currentPosition = 0;
        } else if (currentPosition > getWidth() - indicatorWidth) {
            currentPosition = getWidth() - indicatorWidth;
        }
        canvas.translate(currentPosition, 0);
        indicatorRect.set(0, 0, indicatorWidth, getHeight());
        paint.setColor(baseColor);
        // Alpha is set after setColor because setColor replaces the alpha with the colour's own.
        paint.setAlpha(200);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(indicatorRect, paint);
        // The opaque highlight colour also resets the alpha to full for the triangle.
        paint.setColor(highlightColor);

        // The triangle points up, from two thirds of the height at both edges to its tip at one
        // third in the middle.
        indicatorPath.moveTo(0, getHeight() * 2 / 3);
        indicatorPath.lineTo(indicatorWidth >> 1, getHeight() / 3);
        indicatorPath.lineTo(indicatorWidth, getHeight() * 2 / 3);
        indicatorPath.close();
        canvas.drawPath(indicatorPath, paint);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Applies the offset chosen in setChartAndScrollView once the view has a size; scrollView
        // must already be set.
        scrollView.scrollTo(scrollOffset, 0);

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // The thumb follows the raw touch X for every action; on release snapToTag may overwrite
        // it before the line update and redraw below use it.
        thumbPosition = event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                selectTagAt(thumbPosition);
                break;
            case MotionEvent.ACTION_MOVE:
                selectTagAt(thumbPosition);
                break;
            case MotionEvent.ACTION_UP:
                snapToTag(thumbPosition);
                break;
            default:
                break;
        }
        if (backgroundLayout != null && scrollView != null) {
            // The tracking line goes to the indicator's left edge in chart coordinates; unlike in
            // selectTagAt, this value is not clamped at 0.
            backgroundLayout.setLine_X_coordinate_(thumbPosition - (indicatorWidth >> 1) + scrollView.getScrollX());
        }
        invalidate();
        // Returning true claims the whole gesture so move and up events keep arriving.
        return true;
    }

    public void setChartAndScrollView(Component Chart, HorizontalScrollView scrollView) {
        this.chart = Chart;
        this.scrollView = scrollView;
        // Only these two chart types switch to centre-point hit testing; mode is never set back to
        // 0 here.
        if (this.chart instanceof LPLinePlotLayout || this.chart instanceof LPBallPlotLayout) {
            mode = 1;
        }
        if (this.chart != null && this.chart.childrenList_ != null && scrollView != null) {
            int len = this.chart.childrenList_.size();
            LITag li = null;
            // Finds the first tag marked selected; li is reset on each pass, so when no tag is
            // selected it ends up null.
            for (int i = 0; i < len; i++) {
                li = (LITag) this.chart.childrenList_.get(i);
                if (li.selected) {
                    break;
                }
                li = null;
            }
            if (li != null) {
                // Reads the layout width, so layout params must be set before this call. Example:
                // width 300 and indicator width 20 give 290.
                int striangle_left = getLayoutParams().width - (indicatorWidth >> 1);
                if (li.left_ > striangle_left) {
                    // A tag past that point scrolls the content instead: left_ 500, width_ 40 and
                    // 290 give 500 + 40 + 20 - 290 = 270, with the thumb parked at 290.
                    scrollOffset = li.left_ + li.width_ + li.width_ / 2 - striangle_left;
                    thumbPosition = striangle_left;
                } else {
                    // Otherwise the thumb sits on the tag as snapToTag would place it, with no
                    // scroll subtracted.
                    thumbPosition = li.left_ + (indicatorWidth >> 1);
                    if (mode == 0 && li.width_ > 0) {
                        thumbPosition += li.width_ >> 1;
                    }
                }
            }
        }
    }
}
