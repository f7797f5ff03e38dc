/*
 * Slides a new view into place over an old one. The old view is kept as a bitmap in an ImageView
 * at the origin, and the new view is laid out one full width or height beyond one edge. The group
 * then scrolls its own content by that same distance. The first onMeasure fixes the distance from
 * cutoverType and starts FlingRunnable, which posts itself each frame and turns Scroller positions
 * into scrollBy steps, so views and cutoverType must be set before startCutover triggers that
 * measure.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Scroller;

/**
 * 切换动画效果控件
 * 
 * 使用过程: 1. 创建CutoverView对象； 2. 添加原始View(快照)和新生View； 3. 设置切换动画类型(向左，向右，向上或向下)； 4.
 * 将自身作为根View加入到指定的Activity或容器ViewGroup。
 * 
 */
public class CutoverView extends ViewGroup {
    
    /** 从右侧切入 */
    public static final int SLIDE_FROM_RIGHT = 5;

    /** 从左侧切入 */
    public static final int SLIDE_FROM_LEFT = 4;

    /** 从顶部向下切入 */
    public static final int SLIDE_FROM_UP = 6;

    /** 从底部向上切入 */
    public static final int SLIDE_FROM_DOWN = 7;

    /**
     * 切入实现类
     */
    public class FlingRunnable implements Runnable {

        // 动画时长
        private int duration = 500;

        // 滚动对象
        private Scroller scroller = null;
        /**
         * Scroller position seen in the previous frame; run subtracts the current position from it
         * to get this frame's step.
         */
        private int lastX = 0;
        private int lastY = 0;

        protected FlingRunnable() {

        }

        /**
         * Runs on the frame where computeScrollOffset returns false; nothing is posted after it.
         */
        private void onFlingFinished() {

        }

        @Override
        public void run() {
            Scroller scroller = this.scroller;
            // 当前滚动位置坐标
            int x = scroller.getCurrX(), y = scroller.getCurrY();
            // The position is read before computeScrollOffset, so each frame applies the step
            // computed on the previous frame and the first frame moves by zero; with
            // startFling(480, 0), reading x = 120 after lastX = 0 gives dx = -120, which
            // scrollContent turns into scrollBy(120, 0).
            int dx = lastX - x;
            int dy = lastY - y;

            // 根据滚动过的距离移动内容
            scrollContent(dx, dy);

            // True means the animation is still running, so the frame is redrawn and the runnable
            // reposts itself; the frame that sees false has already applied its last step above.
            if (scroller.computeScrollOffset()) {
                invalidate();
                lastX = x;
                lastY = y;
                post(this);
            } else {
                onFlingFinished();
            }
        }

        /**
         * Scrolls from (0, 0) by (x, y) over duration ms, which is why lastX and lastY restart at
         * 0; each call replaces the Scroller.
         */
        public void startFling(int x, int y) {
            lastX = 0;
            lastY = 0;
            scroller = new Scroller(getContext());
            scroller.startScroll(0, 0, x, y, duration);
            invalidate();
            post(this);
        }

    }

    /**
     * -1 matches no SLIDE_FROM_* case, so without setCutoverType the fling distance is zero and
     * the new view gets an empty rectangle.
     */
    private int cutoverType = -1;
    private View snapshotView = null;
    private View newbornView = null;
    private FlingRunnable flingRunnable = null;

    public CutoverView(Context context) {
        super(context);
        flingRunnable = new FlingRunnable();
        setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }

    /**
     * 获取视图对象的快照
     * 
     * @param view
     * @return
     */
    private Bitmap captureView(final View view) {
        view.clearFocus();
        view.setPressed(false);
        // The cache flag and cache background colour are saved here and restored once the bitmap
        // is taken.
        boolean willNotCache = view.willNotCacheDrawing();
        view.setWillNotCacheDrawing(false);
        int color = view.getDrawingCacheBackgroundColor();
        view.setDrawingCacheBackgroundColor(0);
        // 快照
        if (color != 0) {
            // An existing cache was built on a non-zero background, so it is dropped and rebuilt
            // on the transparent one set above.
            view.destroyDrawingCache();
        }
        view.buildDrawingCache();
        Bitmap cacheBitmap = view.getDrawingCache();
        // 开始创建
        if (cacheBitmap == null) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(cacheBitmap);
        view.destroyDrawingCache();
        view.setWillNotCacheDrawing(willNotCache);
        view.setDrawingCacheBackgroundColor(color);
        return bitmap;
    }

    /**
     * 根据滑过的距离来拖动内容
     * 
     * @param dx
     *            水平方向位移
     * @param dy
     *            垂直方向位移
     */
    private void scrollContent(int dx, int dy) {
        // scrollBy shifts every child together; the sign flip undoes run's lastX - x, so a
        // positive scroller step moves the scroll offset forward.
        scrollBy(-dx, -dy); // 拖动页面内容
    }

    /**
     * 添加新生View
     * 
     * @param view
     */
    public void addNewbornView(View view) {
        newbornView = view;
        addView(newbornView);
    }

    /**
     * 添加原始View(自动取View快照)
     * 
     * @param view
     */
    public void addOriginalView(View view) {
        Bitmap bitmap = captureView(view);
        if (bitmap != null && !bitmap.isRecycled()) {
            snapshotView = new ImageView(getContext());
            snapshotView.setBackgroundDrawable(new BitmapDrawable(bitmap));
            addView(snapshotView);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 布局快照容器
        if (snapshotView != null) {
            snapshotView.layout(0, 0, r - l, b - t);
        }
        // 布局新生View容器
        if (newbornView != null) {
            int left = 0, top = 0, right = 0, bottom = 0;
            // For l = 0 and r = 480, SLIDE_FROM_LEFT gives -480..0 and SLIDE_FROM_RIGHT 480..960,
            // one width off-screen; the vertical cases do the same with heights.
            switch (cutoverType) {
            case SLIDE_FROM_LEFT:
                // 放在左侧
                left = l - r;
                right = 0;
                top = 0;
                bottom = b - t;
                break;
            case SLIDE_FROM_RIGHT:
                // 放在右侧
                left = r - l;
                right = 2 * r - l;
                top = 0;
                bottom = b - t;
                break;
            case SLIDE_FROM_UP:
                // 顶部向下滑动
                left = 0;
                right = r - l;
                top = t - b;
                bottom = 0;
                break;
            case SLIDE_FROM_DOWN:
                // 底部向上滑动
                left = 0;
                right = r - l;
                top = b - t;
                bottom = 2 * b - t;
                break;
            }
            newbornView.layout(left, top, right, bottom);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Each child is measured to exactly this view's size.
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        // 测量完毕后顺便设置一把切换动画参数
        int x = 0;
        int y = 0;
        // Each distance is the measured size with the sign of the side where onLayout put the new
        // view, so scrolling by it brings that view to (0, 0) and pushes the snapshot out the
        // opposite edge.
        switch (cutoverType) {
        case SLIDE_FROM_LEFT:
            // 从左向右滑动切入
            x = -getMeasuredWidth();
            break;
        case SLIDE_FROM_RIGHT:
            // 从右向左滑动切入
            x = getMeasuredWidth();
            break;
        case SLIDE_FROM_UP:
            // 顶部向下滑动
            y = -getMeasuredHeight();
            break;
        case SLIDE_FROM_DOWN:
            // 底部向上滑动
            y = getMeasuredHeight();
            break;
        }
        setHorizontalScrollBarEnabled(false);
        // Only the first measure pass starts the fling.
        if (flingRunnable.scroller == null) {
            // startFling posts rather than runs, so the first frame comes after this traversal has
            // laid the children out.
            flingRunnable.startFling(x, y);
        }
        setHorizontalScrollBarEnabled(true);
    }

    /**
     * 设置切换动画类型
     * 
     * @param cutoverType
     */
    public void setCutoverType(int cutoverType) {
        // Must be set before the first measure, which fixes the fling distance; layout reads it on
        // every pass.
        this.cutoverType = cutoverType;
    }

    /**
     * 开启动画切换
     * 
     * @param container
     */
    public void startCutover(Object container) {
        // An Activity gets this group as its whole content view and a ViewGroup gets it as an
        // extra child; any other object is ignored, so nothing is measured and no animation
        // starts.
        if (container instanceof Activity) {
            ((Activity) container).setContentView(this);
        } else if (container instanceof ViewGroup) {
            ((ViewGroup) container).addView(this);
        }
    }

}
