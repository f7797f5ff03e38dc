/*
 * Lays out a tree of HTML-like panels (body, llv, div, form, table, tr, td, th) on an
 * AbsoluteLayout subclass, MyLPLayout, by computing each child's x and y. adjustXY places a panel
 * inside its parent from css left/top or from the parent's flow cursors (xCursor_, yCursor_,
 * rowCount_), then moves those cursors and grows the parent's wSelfMax_/hSelfMax_. Because every
 * child changes the parent's cursors, siblings must be adjusted in child order. After placing
 * itself, a panel sizes table columns, aligns td contents, pins children by right/center/bottom,
 * and may wrap itself or its llv child in a scroll view. mouldH adds the body height fill, paging
 * indicator, row separator color and background image.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.amap.mapapi.map.MapView;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

import unnamed.BackgroundImageRunnable;

/**
 * 面板。根据css布局属性设置子component的x,y坐标，根据子component的属性来调整自身的长宽。
 */
public class LPLayout extends Component {

    /**
     * Spacing values shared by every instance and only read in this class: getHM, getHG, getVM and
     * getVG return the B group for body and llv, F for form, D for div and T for td/th, and 0 for
     * any other tag.
     */
    public static int HMB;
    public static int HGB;
    public static int VMB;
    public static int VGB;
    /**
     * Form group of the spacing values, returned when the tag is "form".
     */
    public static int HMF;
    public static int HGF;
    public static int VMF;
    public static int VGF;
    /**
     * td/th group of the spacing values, also used by applyTextStyle through getVM to trim
     * vertical free space.
     */
    public static int HMT;
    public static int HGT;
    public static int VMT;
    public static int VGT;
    /**
     * div group of the spacing values.
     */
    public static int HMD;
    public static int HGD;
    public static int VMD;
    public static int VGD;

    /**
     * 居中的component列表
     */
    private ArrayList centeredChildren;
    /**
     * table中的多列的宽度
     */
    int[] columnWidths;
    /**
     * Width already taken from the right edge by right-pinned or right-aligned children during
     * layoutChildren; reset to 0 at the start of each call so right-aligned children stack
     * leftwards from the edge.
     */
    private int rightWidth;
    /**
     * align属性为center元素的总宽度
     */
    private int centerWidth;
    /**
     * Integer.MIN_VALUE means no separator line. setSeparator always ORs in 0xff000000, so a color
     * it stores has a top byte of 0xff and can never equal MIN_VALUE (0x80000000).
     */
    private int separatorColor = Integer.MIN_VALUE;

    /**
     * 计算一行内component的高度，并把该行所有component的高度设为行中的最大高度。
     *
     * @param parent
     * @param childrenAmount
     * @param rowIndex
     * @return 行中的最大高度，为0时返回rowIndex
     */
    private int equalizeRowHeight(LPLayout parent, int childrenAmount, int rowIndex) {
        // Running maximum height of the current line. The method raises every child of the last
        // line (from the last isAfterBr_ child up to childrenAmount - 1) to that maximum.
        int currentRowHeight = 0;
        // With no parent or no children there is no line to equalize, so the caller's value is
        // returned unchanged.
        if (parent == null || childrenAmount == 0) {
            return rowIndex;
        }

        // The last child below childrenAmount that starts after a line break marks where the
        // current line begins; 0 when no child is flagged.
        int startIndex = 0;
        for (int i = 0; i < childrenAmount; i++) {
            Component componentTemp = parent.getChildAt(i);
            startIndex = componentTemp.isAfterBr_ ? i : startIndex; // 寻找此行td[0]的索引
        }

        for (int i = startIndex; i < childrenAmount; i++) {
            Component child = parent.getChildAt(i);
            if (child != null) {
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
                int height = params.height;
                // A new maximum also raises every earlier child of the line. For heights 20, 30,
                // 25 the first child becomes 30 when the second is seen, and the third is raised
                // to 30 in the else branch, so all three end at 30.
                if (currentRowHeight < height) {
                    currentRowHeight = height;
                    // 拉齐该行上所有的td
                    for (int j = startIndex; j < i; j++) {
                        Component child2 = parent.getChildAt(j);
                        AbsoluteLayout.LayoutParams params2 = (AbsoluteLayout.LayoutParams) child2.getLayoutParams();
                        params2.height = height;
                        child2.setLayoutParams(params2);
                    }
                } else if (currentRowHeight > height) {
                    height = currentRowHeight;
                    params.height = height;
                    child.setLayoutParams(params);
                }
            }
        }

        // The line's height replaces the caller's value only when something taller than 0 was
        // found; otherwise the passed-in value is returned as a fallback.
        if (currentRowHeight != 0) {
            rowIndex = currentRowHeight;
        }

        return rowIndex;
    }

    /**
     * 计算tr中每一列所占的宽度。以css样式中的width为准，没有css样式时平均分配tr的宽度。
     *
     * @param trComponent
     */
    private void computeColumnWidths(LPLayout trComponent) {
        // One slot per child of the row. Slots for children that are not td/th, or are GONE, stay
        // 0.
        int childCount = trComponent.getChildCount();
        columnWidths = new int[childCount];

        // Kept across iterations, so a styled cell whose width_ is not positive reuses the width
        // of the previous measured cell (0 for the first).
        int currentWidth = 0;

        for (int i = 0; i < childCount; i++) {
            LPLayout tdComponent = (LPLayout) trComponent.getChildAt(i);

            String tag = tdComponent.getTag();
            if (tag.equalsIgnoreCase("td") || tag.equalsIgnoreCase("th")) {
                if (tdComponent.getVisibility() != View.GONE) {
                    if (tdComponent.cssStyle_ == null) {
                        // Unstyled cells share the row width equally, e.g. a 300-wide row with 3
                        // children gives 100 per column.
                        currentWidth = trComponent.width_ / childCount;
                    } else {
                        if (tdComponent.width_ > 0) {
                            currentWidth = tdComponent.width_;
                        }
                    }
                    columnWidths[i] = currentWidth;
                }
            }
        }
    }

    /**
     * Depth-first search that stops at the first WebView or MapView in the subtree.
     * insertScrollView uses it to avoid putting such views inside a scroll view.
     */
    private boolean containsWebOrMap(View realView) {
        boolean retVal = false;
        if (realView instanceof WebView || realView instanceof MapView) {
            retVal = true;
        } else if (realView instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) realView;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                retVal = containsWebOrMap(child);
                if (retVal) {
                    return retVal;
                }
            }
        }
        return retVal;
    }

    /**
     * Only tables with a non-empty nextUrl get a "loading" label appended as their last child, and
     * only once, because the last child's tag is checked before adding.
     */
    private void updateLoadingIndicator() {
        if (getTag().equalsIgnoreCase("table") && !getPropertyByName("nextUrl").equals("")) {
            if (!getChildAt(getChildCount() - 1).getTag().equalsIgnoreCase("loading")) {
                try {
                    LPLabel loading = new LPLabel();
                    loading.initRealView(getActivity(), "显示更多结果...");
                    loading.stringArr_ = new String[1];
                    loading.stringArr_[0] = "显示更多结果...";
                    loading.textAlign = "center";
                    loading.cssStyle_ = new CssStyle();
                    loading.setStyleByName("width", width_ + "");
                    loading.setTag("loading");
                    loading.setTextColor(0xff000000);
                    Component preChild = getChildAt(getChildCount() - 1);
                    // The label is placed relative to the previous last child's cursors, and
                    // adjustXY is then called so it joins the table's normal flow.
                    int top = preChild.yCursor_ - preChild.rowCount_;
                    loading.setLayoutParams(new AbsoluteLayout.LayoutParams(width_,
                            AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, top));
                    this.addView(loading);
                    loading.adjustXY();
                } catch (Exception e) {
                    Utils.printException(e);
                }
            }
        } else if (getTag().equalsIgnoreCase("table") && getPropertyByName("nextUrl") == null) {
            if (!getChildAt(getChildCount() - 1).getTag().equalsIgnoreCase("loading")) {
                this.removeView(getChildAt(getChildCount() - 1));
            }
        }
    }

    /**
     * 对body中的子元素进行布局，把llv的高度填充为body剩余的大小
     */
    private void fillBodyHeight() {
        // Sums the heights of children that declare a css position (scaled css height, else
        // hSelfMax_) and gives the llv child whatever screen height remains.
        int totalHeight = 0;
        if (realView_ == null) {
            return;
        } else {
            int childCount = this.getChildCount();
            int target = SCREENHEIGHT;
            int index = Integer.MIN_VALUE;
            for (int i = 0; i < childCount; i++) {
                Component child = this.getChildAt(i);
                CssStyle cssStyle = child.cssStyle();
                // When several children are tagged llv, the last one wins.
                if (child.getTag() != null && child.getTag().equals("llv")) {
                    index = i;
                }
                if (cssStyle != null && cssStyle.getProperty("position") != null) {
                    if (cssStyle.getProperty("height") != null && !cssStyle.getProperty("height").equals("")) {
                        totalHeight += Utils.getScaledValueY(Integer.parseInt(Component.fixedPX(cssStyle.getProperty("height"))));
                    } else {
                        totalHeight += child.hSelfMax_;
                    }
                }
            }

            // Nothing is resized when there is no llv. For example, screen height 800 with a 60
            // header and a 40 footer gives the llv height 700; width -1 is the
            // AbsoluteLayout.LayoutParams MATCH_PARENT value.
            if (index != Integer.MIN_VALUE) {
                target = target - totalHeight;
                Component scroller = getChildAt(index);
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) scroller.getLayoutParams();
                scroller.width_ = -1;
                params.width = -1;
                scroller.height_ = target;
                params.height = target;
                scroller.setLayoutParams(params);
            }
        }
    }

    /**
     * Block tags (div, tr, form, table) start a new line unless css display is exactly "inline".
     * The flag is only ever set here, never cleared, and other tags keep their current value.
     */
    private void updateNewLineFlag() {
        String tags = getTag();
        String display = null;
        if (cssStyle_ != null) {
            display = cssStyle_.getProperty("display");
        }
        if (display == null) {
            if (tags.equalsIgnoreCase("div") || tags.equalsIgnoreCase("tr") || tags.equalsIgnoreCase("form") || tags.equalsIgnoreCase("table")) {
                isNewLine_ = true;
            }
        } else {
            if (!display.equals("inline") && (tags.equalsIgnoreCase("div") || tags.equalsIgnoreCase("tr") || tags.equalsIgnoreCase("form") || tags.equalsIgnoreCase("table"))) {
                isNewLine_ = true;
            }
        }
    }

    /**
     * 处理tr中td子元素的对齐属性(align, valign)
     */
    public void applyTextStyle() {
        // Only rows align their cells. Each td's children are measured as a bounding box and then
        // moved inside the td according to align (default "left") and valign (default "middle").
        if (getTag() == null || !getTag().toString().trim().equalsIgnoreCase("tr")) {
            return;
        }

        String align = getPropertyByName("align");
        if (align == null) {
            align = "left";
        }
        String valign = getPropertyByName("valign");
        if (valign == null) {
            valign = "middle";
        }
        int childCount = getChildCount();
        int childPaddingBottom = 0;
        // These carry the previous child's position across iterations so centered children and
        // broken lines are placed after the one before them.
        int oldWidth = 0; // 水平居中布局使用
        int oldBottomPadding = 0; // 垂直居中布局使用
        int oldRightPadding = 0; // 水平居中布局使用
        int oldTopPadding = 0; // 垂直居中布局使用
        int oldLeft = 0; // 水平居中布局使用
        int childPaddingRight = 0;
        int oldTopHeight = 0; // 垂直居中布局使用

        for (int j = 0; j < childCount; j++) {
            LPLayout c = (LPLayout) getChildAt(j); // td

            String tdAlign = c.getPropertyByName("align");
            if (tdAlign == null) {
                tdAlign = align;
            }
            String tdValign = c.getPropertyByName("valign");
            if (tdValign.equals("")) {
                if (!valign.equals("")) {
                    tdValign = valign;
                } else {
                    tdValign = "middle";
                }
            }

            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) c.getLayoutParams();
            // Cell box size: positive layout params first, otherwise this row's own
            // wSelfMax_/hSelfMax_ (and height_ as a last resort).
            int width;
            if (params.width > 0) {
                width = params.width;
            } else {
                width = wSelfMax_;
            }
            int height;
            if (params.height > 0) {
                height = params.height;
            } else if (hSelfMax_ > 0) {
                height = hSelfMax_;
            } else {
                height = height_;
            }

            int leftMostX = 0;
            int topMostY = 0;
            int minPaddingRight = 0;
            int tcount = c.getChildCount();
            int minPaddingBottom = 0;
            // td中是否有换行后的子元素
            boolean hasLineBreak = false;
            for (int t = 0; t < tcount; t++) {
                Component child = c.getChildAt(t); // tdItem
                if (!hasLineBreak) {
                    hasLineBreak = child.isAfterBr_;
                }

                AbsoluteLayout.LayoutParams childParams = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
                int childWidth = childParams.width > 0 ? childParams.width : child.wSelfMax_;
                int childHeight = childParams.height > 0 ? childParams.height : child.hSelfMax_;
                int childX = childParams.x;
                int childY = childParams.y;
                // Gap between the child's right/bottom edge and the cell's edge; e.g. cell width
                // 200, child at x 10 with width 50 gives a right gap of 140. Explicit css
                // right/bottom values replace the measured gaps.
                childPaddingRight = width - childX - childWidth;
                childPaddingBottom = height - childY - childHeight;
                // The first child seeds the minima so the Math.min calls below start from a real
                // child instead of 0.
                if (t == 0) {
                    minPaddingBottom = childPaddingBottom;
                    minPaddingRight = childPaddingRight;
                    topMostY = childY;
                    leftMostX = childX;
                }
                CssStyle childStyle = child.cssStyle();
                if (childStyle != null) {
                    if (childStyle.getProperty("right") != null && !childStyle.getProperty("right").equals("")) {
                        childPaddingRight = Utils.getScaledValueY(Integer.parseInt(Component.fixedPX(childStyle.getProperty("right"))));
                    }
                    if (childStyle.getProperty("bottom") != null && !childStyle.getProperty("bottom").equals("")) {
                        childPaddingBottom = Utils.getScaledValueY(Integer.parseInt(Component.fixedPX(childStyle.getProperty("bottom"))));
                    }
                }

                leftMostX = Math.min(leftMostX, childX);
                topMostY = Math.min(topMostY, childY);
                minPaddingRight = Math.min(minPaddingRight, childPaddingRight);
                minPaddingBottom = Math.min(minPaddingBottom, childPaddingBottom);
            }
            // td中所有子元素所占的高度和宽度
            int contentHeight = height - minPaddingBottom - topMostY;
            int contentWidth = width - leftMostX - minPaddingRight;

            for (int t = 0; t < tcount; t++) {
                Component child = c.getChildAt(t); // tdItem
                AbsoluteLayout.LayoutParams chidParams = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
                int childWidth;
                if (chidParams.width > 0) {
                    childWidth = chidParams.width;
                } else {
                    childWidth = child.wSelfMax_;
                }
                int childHeight;
                if (chidParams.height > 0) {
                    childHeight = chidParams.height;
                } else {
                    childHeight = child.hSelfMax_;
                }

                // Padding is recomputed from the child's own right/bottom properties (0 when
                // absent). A parse failure is swallowed and keeps the previous value.
                String property = child.getPropertyByName("right");
                String bottomValue = child.getPropertyByName("bottom");
                try {
                    if (property != null && !"".equalsIgnoreCase(property)) {
                        childPaddingRight = Utils.getScaledValueX(Float.parseFloat(Component.fixedPX(property)));
                    } else {
                        childPaddingRight = 0;
                    }
                } catch (Exception e) {

                }

                try {
                    if (bottomValue != null && !"".equalsIgnoreCase(bottomValue)) {
                        childPaddingBottom = Utils.getScaledValueX(Float.parseFloat(Component.fixedPX(bottomValue)));
                    } else {
                        childPaddingBottom = 0;
                    }
                } catch (Exception e) {

                }

                CssStyle childStyle = child.cssStyle();

                // Children without css always follow the cell's alignment. With center, the first
                // child or one after a line break starts at half the free width (cell 200, content
                // 120 gives x 40), and each later child goes right after the previous one's x +
                // width + right padding.
                if (childStyle == null) {
                    if (contentWidth < width) {
                        if (tdAlign.equalsIgnoreCase("center")) {
                            if (t != 0 && !child.isAfterBr_) {
                                chidParams.x = oldLeft + oldWidth + oldRightPadding;
                            } else {
                                chidParams.x = (width - contentWidth) >> 1;
                            }
                            oldLeft = chidParams.x;
                            oldWidth = childWidth;
                            oldRightPadding = childPaddingRight;
                        } else if (tdAlign.equalsIgnoreCase("right")) {
                            chidParams.x += (width - contentWidth);
                        }
                    }
                    // Vertical free space is reduced by the cell's top and bottom padding (2 *
                    // VM). With height 60, content 30 and VM 5, bottom adds 20 and middle adds 10.
                    if (contentHeight < height && !tdValign.equalsIgnoreCase("top")) {
                        if (tdValign.equalsIgnoreCase("bottom")) {
                            chidParams.y += (height - contentHeight - c.getVM() * 2);
                        } else {
                            chidParams.y += ((height - contentHeight - c.getVM() * 2) >> 1);
                        }
                    }
                    child.setLayoutParams(chidParams);
                } else {
                    // Styled children are aligned horizontally only when neither left nor right
                    // has a non-empty value; children with either keep their css position.
                    if ((childStyle.getProperty("right") == null && childStyle.getProperty("left") == null)
                            || (childStyle.getProperty("right") == null && childStyle.getProperty("left").equals(""))
                            || (childStyle.getProperty("left") == null && childStyle.getProperty("right").equals(""))
                            || (childStyle.getProperty("left") != null
                            && childStyle.getProperty("left").equals("") && childStyle.getProperty("right")
                            .equals(""))) {
                        if (contentWidth < width) {
                            if (tdAlign.equalsIgnoreCase("center")) {
                                if (t != 0 && !child.isAfterBr_) {
                                    chidParams.x = oldWidth + oldLeft + oldRightPadding;
                                } else {
                                    chidParams.x = (width - contentWidth) >> 1;
                                }
                                oldLeft = chidParams.x;
                                oldRightPadding = childPaddingRight;
                                oldWidth = childWidth;
                            } else if (tdAlign.equalsIgnoreCase("right")) {
                                chidParams.x += (width - contentWidth);
                            }
                        }
                        child.setLayoutParams(chidParams);
                    }

                    // Likewise, vertical alignment only applies when neither top nor bottom is set
                    // to a non-empty value.
                    if ((childStyle.getProperty("top") == null && childStyle.getProperty("bottom") == null)
                            || (childStyle.getProperty("top") == null && childStyle.getProperty("bottom").equals(""))
                            || (childStyle.getProperty("bottom") == null && childStyle.getProperty("top").equals(""))
                            || (childStyle.getProperty("bottom") != null && childStyle.getProperty("bottom").equals(
                            "") && childStyle.getProperty("top").equals(""))) {
                        if (contentHeight < height && !tdValign.equalsIgnoreCase("top")) {
                            if (tdValign.equalsIgnoreCase("bottom")) {
                                // Without line breaks, bottom alignment puts each child flush with
                                // the cell bottom instead of shifting the whole content box.
                                if (hasLineBreak) {
                                    chidParams.y += (height - contentHeight - c.getVM() * 2);
                                } else {
                                    chidParams.y = height - childHeight;
                                }
                            } else if (hasLineBreak) {
                                // With line breaks, the first child is centered by the content
                                // box, and each child that starts a new line goes below the
                                // previous line. equalizeRowHeight supplies that line's height,
                                // and the previous child's y and bottom padding are added. The
                                // old* values are updated for every child in this branch.
                                if (t == 0) {
                                    chidParams.y = c.getVM() + ((height - contentHeight - c.getVM() * 2) >> 1);
                                } else if (child.isAfterBr_) {
                                    chidParams.y = Math.max(c.getVM(), child.getBrHeight())
                                            + (equalizeRowHeight(c, t, oldTopHeight) + oldTopPadding + oldBottomPadding);
                                }
                                oldTopPadding = chidParams.y;
                                oldBottomPadding = childPaddingBottom;
                                oldTopHeight = childHeight;
                            } else {
                                // Single-line middle alignment centers each child on its own
                                // height, e.g. cell 60 and child 20 give y 20.
                                chidParams.y = (height - childHeight) >> 1;
                            }
                        }
                        child.setLayoutParams(chidParams);

                        // The last line never meets a following line break, so it is equalized
                        // once after its final child.
                        if (hasLineBreak && t == tcount - 1) {
                            equalizeRowHeight(c, tcount, oldTopHeight);
                        }
                    }
                }
            }
        }
    }

    /**
     * 把子component的view加入到指定位置
     */
    void addComponentAt(Component child, int index) {
        // Inserts at a raw view index with no zindex ordering. Layout children are added through
        // getLPView(), other components through realView_.
        if (child instanceof LPLayout) {
            ((MyLPLayout) realView_).addView(child.getLPView(), index);
        } else {
            ((MyLPLayout) realView_).addView(child.realView_, index);
        }
    }

    @Override
    public void addView(Component child) {
        // Children are kept sorted by zindex ascending. A child missing zindex gets "0", and a
        // child already present is removed first so it is not added twice.
        if (realView_ == null) {
            return;
        }
        // addView时根据component的zIndex属性将component插入到正确的位置
        if (child == null || child.realView_ == null) {
            return;
        }
        if (TextUtils.isEmpty(child.getPropertyByName("zindex"))) {
            child.setPropertyByName("zindex", "0");
        }
        if (indexOfChild(child.realView_) != -1) {
            removeView(child);
        }
        // The scan passes every child with zindex <= the new one, so equal values keep insertion
        // order. For existing zindex 0, 0, 2 a new 1 lands at index 2.
        int index = 0;
        while (index < this.getChildCount()
                && Utils.getIntValue(child.getPropertyByName("zindex")) >= Utils.getIntValue(getChildAt(index).getPropertyByName("zIndex"))) {
            index++;
        }
        ((MyLPLayout) realView_).addView(child.realView_, index);
    }

    /**
     * 调整自身在父component中的x,y坐标，并布局子component
     */
    @Override
    public void adjustXY() {

        // body and panels hosted directly in a FrameLayout are not positioned against a parent
        // component; they skip to the column, alignment and scroll steps below.
        ViewGroup parent = (ViewGroup) realView_.getParent();
        if (!(parent instanceof FrameLayout) && (getTag() == null || !getTag().equalsIgnoreCase("body"))) {

            // GONE panels return before any step, so they neither move the parent's cursors nor
            // lay out their own children.
            if (realView_.getVisibility() == View.GONE) {
                return;
            }

            updateNewLineFlag();

            LPLayout parentComponent = (LPLayout) getComponent(parent);
            if (parentComponent == null) {
                return;
            }

            String left = null;
            String top = null;
            int left_tmp = Integer.MIN_VALUE;
            int top_tmp = Integer.MIN_VALUE;

            // css left/top are scaled to screen pixels; MIN_VALUE marks "not given" so the flow
            // rules below decide instead.
            if (cssStyle_ != null) {
                left = cssStyle_.getProperty("left");
                if (left == null || left.equals("")) {
                    left_tmp = Integer.MIN_VALUE;
                } else {
                    left_tmp = Utils.getScaledValueX(Integer.parseInt(Component.fixedPX(left)));
                }
                top = cssStyle_.getProperty("top");
                if (top == null || top.equals("")) {
                    top_tmp = Integer.MIN_VALUE;
                } else {
                    top_tmp = Utils.getScaledValueY(Integer.parseInt(Component.fixedPX(top)));
                }
            }

            // Flow placement: new-line panels start at x 0. Inline td/th keep 0 after a line break
            // or else the parent's xCursor_, and other inline panels always take xCursor_. A
            // non-zero x gets the parent's horizontal gap, e.g. cursor 100 with gap 4 gives 104.
            if (cssStyle_ == null || left_tmp == Integer.MIN_VALUE) {
                if (isAfterBr_) {
                    left_tmp = 0;
                } else {
                    left_tmp = parentComponent.xCursor_;
                }
                if (isNewLine_) {
                    left_tmp = 0;
                } else {
                    if (getTag().equalsIgnoreCase("th") || getTag().equalsIgnoreCase("td")) {
                        int componentIndex = parentComponent.indexOfChild(realView_);
                        if (componentIndex > 0) {
                            Component preComponent = parentComponent.getChildAt(componentIndex - 1);
                            if (preComponent != null) {
                                if (preComponent.getLayoutParams() != null
                                        && preComponent.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
                                    AbsoluteLayout.LayoutParams preComponentLp = (AbsoluteLayout.LayoutParams) preComponent.getLayoutParams();
                                }
                            }
                        }
                    } else {
                        left_tmp = parentComponent.xCursor_;
                    }
                }
                if (left_tmp != 0) {
                    left_tmp = left_tmp + parentComponent.getHG();
                }

            }

            // Rows and cells are always flow-placed vertically, even when they carry a css top.
            if (cssStyle_ == null || top_tmp == Integer.MIN_VALUE || getTag().equalsIgnoreCase("td")
                    || getTag().equalsIgnoreCase("th") || getTag().equalsIgnoreCase("tr")) {
                // After a break the panel drops below the parent's content by brHeight_, and that
                // becomes the parent's new row top (rowCount_, set through setYTop); otherwise it
                // sits on the current row top.
                if (isAfterBr_) {
                    top_tmp = parentComponent.yCursor_ + brHeight_;
                    parentComponent.setYTop(top_tmp);
                } else {
                    top_tmp = parentComponent.rowCount_;
                }
                // A new-line panel starts under everything placed so far, with the parent's
                // vertical gap between rows or its padding for the first row. The row top then
                // moves below this panel, e.g. yCursor_ 120, gap 6 and height 40 give top 126 and
                // row top 166.
                if (isNewLine_) {
                    top_tmp = parentComponent.yCursor_;
                    if (parentComponent.rowCount_ != 0) {
                        top_tmp = top_tmp + parentComponent.getVG();
                    } else {
                        top_tmp = top_tmp + parentComponent.getVM();
                    }
                    if (this.height_ <= 0) {
                        parentComponent.setYTop(Math.max(top_tmp + this.hSelfMax_, parentComponent.yCursor_));
                    } else {
                        parentComponent.setYTop(Math.max(top_tmp + this.height_, parentComponent.yCursor_));
                    }
                } else {
                    if (parentComponent.rowCount_ != 0) {
                        top_tmp = top_tmp + parentComponent.getVG();
                    } else {
                        top_tmp = top_tmp + parentComponent.getVM();
                    }
                }
            } else {
                // Inside llv, css top is measured from the body top, so the height of a fixed
                // first body child is subtracted. 0 means not yet computed, so a real 0 is
                // recomputed on each call.
                if (parentComponent.getTag().equalsIgnoreCase("llv")) {
                    if (parentComponent.llvTop_ == 0) {
                        parentComponent.llvTop_ = parentComponent.getLLVTop();
                    }
                    top_tmp -= parentComponent.llvTop_;
                }

                if (isNewLine_) {
                    if (this.height_ <= 0) {
                        parentComponent.setYTop(Math.max(top_tmp + this.hSelfMax_, parentComponent.yCursor_));
                    } else {
                        parentComponent.setYTop(Math.max(top_tmp + this.height_, parentComponent.yCursor_));
                    }
                }
            }

            // Commits the position to the params, and yTop_ records it.
            left_ = left_tmp;
            top_ = top_tmp;

            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getLayoutParams();
            params.x = left_;
            params.y = top_;
            setLayoutParams(params); // 设置X,Y需要设置layout
            yTop_ = top_;

            // The parent's xCursor_ moves to the right edge of this panel (wSelfMax_ plus left_),
            // or back to left_ for a new-line panel so the next sibling starts a line. xMax_
            // snapshots the result.
            if (isNewLine_) {
                parentComponent.setXMax(left_);
                xMax_ = parentComponent.xCursor_;
            } else {
                parentComponent.setXMax(left_ == 0 ? wSelfMax_ : wSelfMax_ + left_);
                xMax_ = parentComponent.xCursor_;
            }

            // The parent's yCursor_ becomes the lowest bottom seen so far, using height_ when set
            // and measured hSelfMax_ otherwise.
            if (this.height_ <= 0) {
                parentComponent.setYMax(Math.max(top_ + this.hSelfMax_, parentComponent.yCursor_));
                yMax_ = parentComponent.yCursor_;
            } else {
                parentComponent.setYMax(Math.max(top_ + this.height_, parentComponent.yCursor_));
                yMax_ = parentComponent.yCursor_;
            }

            // The parent grows to cover its content plus bottom padding. hMax_/wMax_ keep
            // snapshots of the parent's size after this child.
            parentComponent.setHSelfMax(Math.max(parentComponent.hSelfMax_, parentComponent.yCursor_ + parentComponent.getVM()));
            hMax_ = parentComponent.hSelfMax_;
            parentComponent.setWMax(Math.max(parentComponent.wSelfMax_, parentComponent.xCursor_));
            wMax_ = parentComponent.wSelfMax_;
        }

        // Order matters: column sizing re-runs adjustXY on each td, alignment then moves those
        // cells' children, and right/center/bottom pinning runs last so it is not overwritten.
        layoutTableColumns();
        applyTextStyle();
        layoutChildren();

        insertScrollView();
    }

    /**
     * Applies the positioning that needs the final box size: css right, right and center
     * alignment, and css bottom. For body, llv children pinned by bottom are also placed.
     */
    public void layoutChildren() {
        int childCount = getChildCount();

        // Available box: the screen for body, FrameLayout params for a hosted panel, otherwise
        // positive params or the measured maxima.
        int w = 0;
        int h = 0;
        if (getTag() != null && getTag().equalsIgnoreCase("body")) {
            width_ = Component.SCREENWIDTH;
            height_ = Component.SCREENHEIGHT;
            w = width_;
            h = height_;
        } else {
            ViewGroup parent = (ViewGroup) realView_.getParent();
            if (parent instanceof FrameLayout) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) realView_.getLayoutParams();
                w = params.width;
                h = params.height;
            } else {
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getLayoutParams();
                w = wSelfMax_;
                h = hSelfMax_;
                if (params != null) {
                    if (params.width > 0) {
                        w = params.width;
                    }
                    if (params.height > 0) {
                        h = params.height;
                    }
                }
            }
        }

        rightWidth = 0;
        centerWidth = 0;
        if (centeredChildren == null) {
            centeredChildren = new ArrayList(2);
        } else {
            centeredChildren.clear();
        }
        // Not reset per child, so a child without align or text-align inherits the last one seen.
        // It is read before the llv and FrameLayout skips, so those children still pass their
        // alignment on.
        String algin = "left";
        for (int i = 0; i < childCount; i++) {
            Component child = getChildAt(i);
            CssStyle css = child.cssStyle();
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;
            int pWidth = Integer.MIN_VALUE;
            int left = Integer.MIN_VALUE;

            if (child.getPropertyByName("align") != null && !child.getPropertyByName("align").equals("")) {
                algin = child.getPropertyByName("align");
            }
            if (css != null) {
                if (css.getProperty("right") != null && !css.getProperty("right").equals("")) {

                    right = Utils.getScaledValueX(Integer.parseInt(Component.fixedPX(css.getProperty("right"))));
                }
                if (css.getProperty("left") != null && !css.getProperty("left").equals("")) {
                    left = Utils.getScaledValueX(Integer.parseInt(Component.fixedPX(css.getProperty("left"))));
                }
                if (css.getProperty("bottom") != null && !css.getProperty("bottom").equals("")) {
                    bottom = Utils.getScaledValueY(Integer.parseInt(Component.fixedPX(css.getProperty("bottom"))));
                }
                if (css.getProperty("width") != null && !css.getProperty("width").equals("")) {
                    pWidth = Integer.parseInt(Component.fixedPX(css.getProperty("width")));
                }
                if (css.getProperty("text-align") != null && !css.getProperty("text-align").equals("")) {
                    algin = css.getProperty("text-align");
                }
            }
            String tag = child.getTag();
            if (tag != null && tag.equalsIgnoreCase("llv")) {
                continue;
            }
            if (child.realView_.getLayoutParams() instanceof FrameLayout.LayoutParams) {
                continue;
            }

            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
            int cw = 0;
            if (params.width > 0) {
                cw = params.width;
            } else {
                cw = child.wSelfMax_;
            }
            // css right pins from the right edge and records the widest such child in rightWidth.
            if (right != Integer.MIN_VALUE) {
                params.x = w - right - cw - getHG();
                child.setLayoutParams(params);
                rightWidth = Math.max(rightWidth, right + cw + getHG());
            } else if (algin != null && left == Integer.MIN_VALUE) {
                // Right-aligned children without css left stack leftwards. With w 320, gap 5 and
                // widths 60 then 40, the first goes to x 255 (rightWidth 65) and the second to
                // 210.
                if (algin.equalsIgnoreCase("right")) {
                    // With a css width the child aligns its own content by gravity instead of
                    // being moved.
                    if (pWidth > 0) {
                        child.setGravity(Gravity.RIGHT);
                    } else {
                        params.x = w - cw - rightWidth - getHG();
                        child.setLayoutParams(params);
                        rightWidth += getHG() + cw;
                    }
                } else if (algin.equalsIgnoreCase("center")) {
                    if (pWidth > 0) {
                        child.setGravity(Gravity.CENTER);
                    } else {
                        // Centered children are only collected here; their combined width, with a
                        // gap between neighbours, is placed as one group after the loop.
                        if (centeredChildren.isEmpty()) {
                            centerWidth = cw;
                        } else {
                            centerWidth += getHG() + cw;
                        }
                        centeredChildren.add(child);
                    }
                }
            }
            // css bottom pins from the bottom edge, except inside llv, whose bottom pinning is
            // done by the body branch below.
            if (bottom != Integer.MIN_VALUE && (getTag() == null || !getTag().equalsIgnoreCase("llv"))) {
                int cHeight = 0;
                if (params.height > 0) {
                    cHeight = params.height;
                } else {
                    cHeight = child.hSelfMax_;
                }
                params.y = h - bottom - cHeight;
                child.setLayoutParams(params);
            }
        }

        // The centered group starts at half the free width. With w 320, widths 100 and 60 and gap
        // 10, centerWidth is 170, so x is 75 and then 185.
        if (centerWidth != 0) {
            int centeredChildrenAmount = centeredChildren.size();
            int i = (w - centerWidth) >> 1;
            for (int j = 0; j < centeredChildrenAmount; j++) {
                Component child = (Component) centeredChildren.get(j);
                AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
                params.x = i;
                child.setLayoutParams(params);
                int cw = 0;
                if (params.width > 0) {
                    cw = params.width;
                } else {
                    cw = child.wSelfMax_;
                }
                i += getHG() + cw;
            }
        }
        // The list is dropped after each call and recreated at the start of the next.
        centeredChildren.clear();
        centeredChildren = null;

        // Pins llv children with css bottom against the scroller's height. llvIndex stays 0 when
        // no llv exists, so the first child is used then.
        if (getTag() != null && getTag().equalsIgnoreCase("body")) {
            int childComponentCount = getChildCount();
            int llvIndex = 0;
            for (int j = 0; j < childComponentCount; j++) {
                Component child = getChildAt(j);
                if (child.getTag() != null && child.getTag().equalsIgnoreCase("llv")) {
                    llvIndex = j;
                }

            }

            int height = 0;
            // When exactly one child follows the llv, its height offsets the bottom values;
            // otherwise the offset is 0.
            if (llvIndex == childComponentCount - 2) {
                Component topComponent = getChildAt(llvIndex + 1);
                AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) topComponent.getLayoutParams();
                height = layoutParams.height;
            }

            Component scroller = getChildAt(llvIndex);
            if (scroller == null) {
                return;
            }
            int subChildrenAmount = scroller.getChildCount();
            for (int k = 0; k < subChildrenAmount; k++) {
                Component child = scroller.getChildAt(k);
                CssStyle css = child.cssStyle();
                int bottom = Integer.MIN_VALUE;
                if (css != null && css.getProperty("bottom") != null && !css.getProperty("bottom").equals("")) {
                    bottom = Utils.getScaledValueX(Integer.parseInt(Component.fixedPX(css.getProperty("bottom"))));
                }

                if (child.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
                    AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) child.getLayoutParams();
                    int cHeight = 0;
                    if (lp.height > 0) {
                        cHeight = lp.height;
                    } else {
                        cHeight = child.hSelfMax_;
                    }
                    // E.g. scroller height 700, bottom 60, following child height 50 and child
                    // height 30 give y = 700 - 10 - 30 = 660.
                    if (bottom != Integer.MIN_VALUE) {
                        lp.y = scroller.height_ - (bottom - height) - cHeight;
                        child.setLayoutParams(lp);
                    }
                } else {
                    // A child with other layout params stops the whole pass, so later children
                    // keep their y.
                    return;
                }
            }
        }

    }

    /**
     * 设置高度
     *
     * @param hSelfMax
     */
    void setHSelfMax(int hSelfMax) {
        this.hSelfMax_ = hSelfMax;
    }

    /**
     * 根据table的width属性，设置每一列的宽度
     */
    public void layoutTableColumns() {
        // Only the last tr of a table does the work, so columns are sized once, after every row
        // has been added and measured.
        if (!getTag().equalsIgnoreCase("tr")) {
            return;
        }

        parent_ = (LPLayout) getParent();
        int width = Integer.MIN_VALUE;
        // An explicit table width (scaled) later fixes the total of all columns.
        if (((LPLayout) parent_).cssStyle_ != null && ((LPLayout) parent_).cssStyle_.getProperty("width") != null
                && !((LPLayout) parent_).cssStyle_.getProperty("width").equals("")) {
            width = Utils.getScaledValueX(Integer.parseInt(Component.fixedPX(((LPLayout) parent_).cssStyle_
                    .getProperty("width"))));
        }

        int totalTr = parent_.getChildCount();
        if (parent_.indexOfChild(realView_) == totalTr - 1) {
            for (int i = 0; i < totalTr; i++) {
                LPLayout trComponent = (LPLayout) parent_.getChildAt(i);
                if (trComponent != null) {
                    String tag = trComponent.getTag();
                    if (tag == null || tag.equalsIgnoreCase("tr")) {
                        if (trComponent.getVisibility() != View.GONE) {
                            trComponent.computeColumnWidths(trComponent);
                        }
                    }
                }
            }

            // Each column takes the widest value across visible rows. The array is sized by the
            // first visible row, and extra columns in longer rows are ignored.
            int columnCount = 0;
            int[] columnWidths = null;
            for (int i = 0; i < totalTr; i++) {
                LPLayout trComponent = (LPLayout) parent_.getChildAt(i);
                if (trComponent.getVisibility() != View.GONE) {
                    columnCount = trComponent.columnWidths.length;
                    if (columnWidths == null) {
                        columnWidths = new int[columnCount];
                    }
                    for (int j = 0; j < columnCount; j++) {
                        if (j < columnWidths.length) {
                            columnWidths[j] = Math.max(columnWidths[j], trComponent.columnWidths[j]);
                        }
                    }
                }
            }
            // The last column absorbs the rest of the table width, e.g. widths 80, 120, 50 with
            // table width 300 make the last column 100.
            if (width != Integer.MIN_VALUE) {
                columnCount = columnWidths.length;
                int columnWidthSum = 0;
                for (int j = 0; j < columnCount; j++) {
                    if (j == columnCount - 1) {
                        columnWidths[j] = width - columnWidthSum;
                    } else {
                        columnWidthSum += columnWidths[j];
                    }
                }
            }

            for (int i = 0; i < totalTr; i++) {
                LPLayout row = (LPLayout) parent_.getChildAt(i);
                if (row.getVisibility() != View.GONE) {
                    AbsoluteLayout.LayoutParams rParam = (AbsoluteLayout.LayoutParams) row.getLayoutParams();
                    columnCount = columnWidths.length;
                    // The row's cursors and sizes are cleared so the following td.adjustXY calls
                    // rebuild the row from x 0 with the shared widths.
                    row.hSelfMax_ = 0;
                    row.wSelfMax_ = 0;
                    row.xCursor_ = 0;
                    row.yCursor_ = 0;
                    row.rowCount_ = 0;
                    for (int j = 0; j < columnCount; j++) {
                        LPLayout td = (LPLayout) row.getChildAt(j);
                        if (td == null) {
                            continue;
                        }
                        String tag = td.getTag();
                        if (tag == null || tag.equalsIgnoreCase("td") || tag.equalsIgnoreCase("th")) {
                            if (td.getVisibility() != View.GONE) {
                                AbsoluteLayout.LayoutParams cp = ((AbsoluteLayout.LayoutParams) td.getLayoutParams());
                                cp.width = columnWidths[j];
                                td.width_ = cp.width;
                                // Cells with a negative height (WRAP/MATCH values) take the row's
                                // height, or their own measured height when that is negative too.
                                if (cp.height < 0) {
                                    cp.height = rParam.height;
                                    if (cp.height < 0) {
                                        cp.height = td.hSelfMax_;
                                    }
                                }
                                td.wSelfMax_ = columnWidths[j];
                                td.setLayoutParams(cp);
                                td.adjustXY();
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * 画tr行底部的横线
     *
     * @param canvas
     */
    public void drawTRFeature(Canvas canvas) {
        // Draws a 2px line at the bottom of every row except the last, and only after the table
        // set a separator color. Called from onDraw.
        if (getTag() == null || !getTag().equalsIgnoreCase("tr")) {
            return;
        }
        parent_ = (LPLayout) getParent();
        if (parent_ != null && parent_.indexOfChild(realView_) != parent_.getChildCount() - 1) {
            Paint paint = new Paint();
            if (((LPLayout) parent_).separatorColor != Integer.MIN_VALUE) {
                paint = new Paint();
                paint.setColor(((LPLayout) parent_).separatorColor);
                paint.setStrokeWidth(2.0F);
                canvas.drawLine(0, getHeight() - 1, realView_.getWidth(), getHeight() - 1, paint);
            }
        }
    }

    @Override
    protected StringBuffer getBuffFromForm(Component parent, StringBuffer req, String encoding, WaitDialog.Task task) {
        // Collects form data depth-first in child order into the same buffer. Hidden children
        // leave it unchanged, and each visible child appends through its own override.
        int count = getChildCount();
        StringBuffer tempReq = req;
        for (int i = 0; i < count; i++) {
            Component subComponent = getChildAt(i);
            tempReq = subComponent.getVisibility() == View.VISIBLE ? subComponent instanceof Component ? subComponent
                    .getBuffFromForm(subComponent, tempReq, encoding, task) : getBuffFromForm((LPLayout) parent,
                    tempReq, encoding, task) : tempReq;
        }
        return tempReq;
    }

    @Override
    public Component getChildAt(int index) {
        // Works on view order, which addView keeps sorted by zindex, and maps the view back to its
        // Component.
        return getComponent(((ViewGroup) realView_).getChildAt(index));
    }

    @Override
    public int getChildCount() {
        return ((MyLPLayout) realView_).getChildCount();
    }

    // LPLayout专用的
    public Component getCompChildAt(int index) {
        // Reads childrenList_ rather than the view hierarchy, and returns null when that list is
        // null or empty.
        Component child = null;
        if (childrenList_ != null && !childrenList_.isEmpty()) {
            child = (Component) childrenList_.get(index);
        }
        return child;
    }

    public int getCompChildCount() {
        int count = 0;
        if (childrenList_ != null && !childrenList_.isEmpty()) {
            count = childrenList_.size();
        }
        return count;
    }

    /**
     * 取出LPLayout与子Component间的水平间隔
     *
     * @return
     */
    public int getHG() {
        // Horizontal gap between children, chosen by tag: body/llv, form, div and td/th each have
        // their own value, and any other tag or an empty tag gets 0. getHM, getVG and getVM follow
        // the same grouping.
        String tag = getTag();
        if (tag == null || tag.equals("")) {
            return 0;
        } else if (tag.equalsIgnoreCase("body") || tag.equalsIgnoreCase("llv")) {
            return HGB;
        } else if (tag.equalsIgnoreCase("form")) {
            return HGF;
        } else if (tag.equalsIgnoreCase("div")) {
            return HGD;
        } else if (tag.equalsIgnoreCase("td") || tag.equalsIgnoreCase("th")) {
            return HGT;
        }
        return 0;
    }

    /**
     * 取出LPLayout的横向padding值
     *
     * @return
     */
    public int getHM() {
        // Horizontal padding by tag, with the same grouping and 0 for other tags.
        String tag = getTag();
        if (tag == null || tag.equals("")) {
            return 0;
        } else if (tag.equalsIgnoreCase("body") || tag.equalsIgnoreCase("llv")) {
            return HMB;
        } else if (tag.equalsIgnoreCase("form")) {
            return HMF;
        } else if (tag.equalsIgnoreCase("div")) {
            return HMD;
        } else if (tag.equalsIgnoreCase("td") || tag.equalsIgnoreCase("th")) {
            return HMT;
        }
        return 0;
    }

    /**
     * Height of the parent's first child when its position style is "fixed" (height_ if positive,
     * else hSelfMax_), otherwise 0. adjustXY subtracts it from css top values inside llv.
     */
    public int getLLVTop() {
        parent_ = (LPLayout) getParent();
        int top = 0;
        Component child = parent_.getChildAt(0);
        String value = (String) child.getStyleByName("position");
        if (value != null && value.equalsIgnoreCase("fixed")) {
            if (child.height_ > 0) {
                top = child.height_;
            } else {
                top = child.hSelfMax_;
            }
        } else {
            top = 0;
        }
        return top;
    }

    /**
     * 取出LPLayout与子Component间的垂直间隔
     *
     * @return
     */
    public int getVG() {
        // Vertical gap between rows, used by adjustXY once the parent already has a row top.
        String tag = getTag();
        if (tag == null || tag.equals("")) {
            return 0;
        } else if (tag.equalsIgnoreCase("body") || tag.equalsIgnoreCase("llv")) {
            return VGB;
        } else if (tag.equalsIgnoreCase("form")) {
            return VGF;
        } else if (tag.equalsIgnoreCase("div")) {
            return VGD;
        } else if (tag.equalsIgnoreCase("td") || tag.equalsIgnoreCase("th")) {
            return VGT;
        }
        return 0;
    }

    /**
     * 取出LPLayout的纵向padding值
     *
     * @return
     */
    public int getVM() {
        // Vertical padding, used for the first row, for the parent's bottom margin and for the
        // free-space trim in applyTextStyle.
        String tag = getTag();
        if (tag == null || tag.equals("")) {
            return 0;
        } else if (tag.equalsIgnoreCase("body") || tag.equalsIgnoreCase("llv")) {
            return VMB;
        } else if (tag.equalsIgnoreCase("form")) {
            return VMF;
        } else if (tag.equalsIgnoreCase("div")) {
            return VMD;
        } else if (tag.equalsIgnoreCase("td") || tag.equalsIgnoreCase("th")) {
            return VMT;
        }
        return 0;
    }

    /**
     * Returns -1 when the view is not a direct child, as ViewGroup.indexOfChild does.
     */
    public int indexOfChild(View view) {
        return ((MyLPLayout) realView_).indexOfChild(view);
    }

    @Override
    public void initRealView(Activity currentActivity, String parent) {
        // Only the activity is used; the parent argument is ignored.
        realView_ = new MyLPLayout(currentActivity);
    }

    /**
     * 如果body中有llv，把llv放入scrollview；如果body高度大于屏幕高度，把body放入scrollview
     */
    public void insertScrollView() {
        // 分页的表格（nextUrl）放入scrollview，滑到底部时加载下一页
        if (getTag().equalsIgnoreCase("table") && !getPropertyByName("nextUrl").equals("")
                && realView_.getParent() != null && !(realView_.getParent() instanceof ScrollView)) {
            // A paged table gets a scroll parent sized to its content, once, because a table
            // already inside a ScrollView is skipped.
            addSCasParent(hSelfMax_);
        }
        // Table parts never get their own scroll view beyond the paging case above.
        if (getTag().equalsIgnoreCase("table") || getTag().equalsIgnoreCase("tr")
                || getTag().equalsIgnoreCase("td") || getTag().equalsIgnoreCase("th")) {
            return;
        }

        // Web and map views are left unwrapped, as are panels already inside a ScrollView.
        if (containsWebOrMap(realView_)) {
            return;
        }

        ViewGroup parent = (ViewGroup) realView_.getParent();
        if (parent != null && parent instanceof ScrollView) {
            return;
        }

        // Any LPAmap in VWIDGETARRAY also disables scroll wrapping.
        int size = VWIDGETARRAY.size();
        for (int i = 0; i < size; i++) {
            if (VWIDGETARRAY.get(i) instanceof LPAmap) {
                return;
            }
        }

        if (getTag().equalsIgnoreCase("body")) {
            if (realView_ == null) {
                return;
            }
            int childCount = getChildCount();
            int index = Integer.MIN_VALUE;
            Component componentLLV = null;
            // Only the first llv is wrapped, even when more exist.
            for (int i = 0; i < childCount; i++) {
                Component componentTemp = getChildAt(i);
                if (componentTemp.getTag().equals("llv")) {
                    componentLLV = componentTemp;
                    index = i;
                    break;
                }
            }
            if (index != Integer.MIN_VALUE) {
                LPScrollView scrollView = new LPScrollView(this.getContext());
                // The scroll limit is content height minus visible height, e.g. 1500 - 700 = 800.
                scrollView.setLimitY(componentLLV.hSelfMax_ - componentLLV.getLayoutParams().height);
                Component temp = getChildAt(index);
                scrollView.setLayoutParams((AbsoluteLayout.LayoutParams) temp.getLayoutParams());
                // The llv must leave the body before it joins the scroll view, because an Android
                // view can have only one parent. The scroll view then takes its params and index.
                removeView(temp);
                scrollView.addView(temp);
                scrollView.setTag("llvSV");
                addComponentAt(scrollView, index);
            } else if (hSelfMax_ > Component.SCREENHEIGHT) {
                LPScrollView scrollView = new LPScrollView(this.getContext());
                FrameLayout myFrame = new FrameLayout(this.getContext());
                myFrame.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT,
                        AbsoluteLayout.LayoutParams.WRAP_CONTENT, 0, 0));
                FrameLayout frameLayout = (FrameLayout) realView_.getParent();
                if (frameLayout != null) {
                    frameLayout.removeView(realView_);
                    frameLayout.addView(scrollView.realView_);
                }
                myFrame.addView(realView_);
                ((LPScrollView.MyLPScrollView) scrollView.realView_).addView(myFrame);
                scrollView.setTag("llvSV");
                FrameLayout.LayoutParams flLayoutParams = (FrameLayout.LayoutParams) realView_.getLayoutParams();
                flLayoutParams.height = hSelfMax_;
                height_ = hSelfMax_;
                realView_.setLayoutParams(flLayoutParams);
                ComponentCopy.COMPONENT = scrollView;
                ComponentCopy.COMPONENTPARTLY = scrollView;
            }
        } else if (getTag().equalsIgnoreCase("div")) {
        }
    }

    /**
     * 调整body的高度、加载提示和分隔线，并设置背景图片
     */
    @Override
    public void mouldH() throws Exception {
        // The superclass measurement runs first so the steps below see final heights.
        super.mouldH();
        if (getTag().equalsIgnoreCase("body")) {
            fillBodyHeight();
        }
        updateLoadingIndicator();
        setSeparator();
        if (cssStyle_ != null) {
            String backgrundImage = cssStyle_.getProperty("background-image");
            String width = cssStyle_.getProperty("width");
            String height = cssStyle_.getProperty("height");
            float w = 0;
            float h = 0;
            // Missing css width/height leave 0 for the bitmap size request.
            if (width != null && !width.equals("")) {
                w = Utils.getScaledValueX(Float.parseFloat(Component.fixedPX(width)));
            }
            if (height != null && !height.equals("")) {
                h = Utils.getScaledValueY(Float.parseFloat(Component.fixedPX(height)));
            }
            if (backgrundImage != null && !"".equals(backgrundImage)) {
                Bitmap bitmap = Utils.getBitmapFromResources(getContext(), backgrundImage, w, h);
                unFocusImg_ = bitmap;
                Activity activity = (Activity) getContext();
                // When the current thread's id is 1, the drawable is set directly; otherwise it is
                // posted with runOnUiThread. In the direct path the image only replaces the
                // background when "background-image" comes after "background-color" in the css
                // text, and a missing background-color gives indexOf -1, which any found image
                // position beats.
                if (Thread.currentThread().getId() == 1) {
                    if (cssStyle().cssText != null
                            && cssStyle().cssText.indexOf("background-image") > cssStyle().cssText.indexOf("background-color")) {
                        realView_.setBackgroundDrawable(new BitmapDrawable(bitmap));
                    }
                } else {
                    activity.runOnUiThread(new BackgroundImageRunnable(this, bitmap));
                }
            }

        }
        return;
    }

    /**
     * Called from the touch handler with the drag distance; does nothing in this class.
     */
    public void moveY(float initialY) {}

    @Override
    public void releaseResource(Component parent) {
        super.releaseResource(parent);
        // Column widths are dropped after the superclass release.
        columnWidths = null;
    }

    /**
     * Always removes index 0, since each removal shifts the remaining children down; an exception
     * is logged and ends the loop.
     */
    public void removeAllViews() {
        try {
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                removeView(getChildAt(0));
            }
        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    @Override
    public void removeView(Component child) {
        try {
            // Does nothing without both views; failures are logged rather than thrown.
            if (realView_ == null || child.realView_ == null) {
                return;
            }
            ((AbsoluteLayout) realView_).removeView(child.realView_);
        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    public void setPadding(int x, int y, int width, int height) {
        if (realView_ != null) {
            realView_.setPadding(x, y, width, height);
        }
    }

    /**
     * 根据table的separator属性设置行之间分隔线的颜色
     */
    public void setSeparator() {
        // Only tables with a non-empty separator property set a color.
        if (getTag() == null) {
            return;
        }
        if (getTag() != null && !getTag().equalsIgnoreCase("table")) {
            return;
        }
        String str = getPropertyByName("separator");
        if (str == null || str.equals("")) {
            return;
        } else {
            int stringColor = 0xff000000;
            try {
                stringColor = 0xff000000;
                // The string is parsed as hex after Utils.getValidColorString; a parse failure
                // falls back to opaque black.
                stringColor = Integer.parseInt(Utils.getValidColorString(str), 16);
            } catch (Exception e) {
                Utils.printException(e);
                stringColor = 0xff000000;
            }
            // Forces full alpha, so drawTRFeature draws opaque lines and the color never equals
            // the MIN_VALUE "unset" marker.
            stringColor = stringColor | 0xff000000;
            separatorColor = stringColor;
        }
    }

    /** 子控件位置重新计算后，重新测量并重绘 */
    public void refreshLayout() {
        // Position changes made through params are remeasured and redrawn.
        realView_.requestLayout();
        realView_.invalidate();
    }

    public void setWMax(int wMax) {
        this.wSelfMax_ = wMax;
    }

    /**
     * Despite the name, this sets the flow cursor xCursor_ used by the next sibling's adjustXY.
     */
    public void setXMax(int xMax) {
        this.xCursor_ = xMax;
    }

    /**
     * Sets yCursor_, the bottom of all content placed so far.
     */
    public void setYMax(int yMax) {
        this.yCursor_ = yMax;
    }

    /**
     * Sets rowCount_, which adjustXY uses as the top of the current row.
     */
    public void setYTop(int yTop) {
        this.rowCount_ = yTop;
    }

    /**
     * View side of the panel. It draws its own row separators, border and gradient, and turns
     * touches into clicks or drags for the outer component.
     */
    public class MyLPLayout extends AbsoluteLayout implements Component.CompositedComponent {

        public MyLPLayout(Context context) {
            super(context);
            // ViewGroups skip onDraw by default; this enables it so separators and backgrounds are
            // painted.
            setWillNotDraw(false);
        }

        /**
         * Paints only when start and end colors differ. gradientType 1 runs left to right across
         * width_; any other value runs top to bottom over the larger of height_ and the drawn
         * height. Alpha is css alpha times 255, e.g. 0.5 gives 127.
         */
        private void drawBackground(Canvas canvas, int radius) {
            if (cssStyle_ != null) {
                if (cssStyle_.startColorStr != cssStyle_.endColorStr) {
                    Paint paint = new Paint();
                    int startColor = cssStyle_.startColorStr;
                    int endColor = cssStyle_.endColorStr;
                    LinearGradient linearGradient = null;
                    if (cssStyle_.gradientType == 1) {
                        linearGradient = new LinearGradient(0, 0, width_, 0, new int[]{startColor, endColor}, null,
                                Shader.TileMode.CLAMP);
                    } else {
                        linearGradient = new LinearGradient(0, 0, 0, Math.max(height_, getHeight()), new int[]{
                                startColor, endColor}, null, Shader.TileMode.CLAMP);
                    }
                    paint.setShader(linearGradient);
                    paint.setAlpha((int) (cssStyle_.alpha * 255));
                    RectF location = new RectF(0, 0, getWidth(), getHeight());
                    canvas.drawRoundRect(location, radius, radius, paint);
                }
            }
        }

        @Override
        public Component composited() {
            return LPLayout.this;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Children and default drawing come first, then the row separator, then the border and
            // background (with corner radius 9 when a border is drawn).
            super.onDraw(canvas);
            drawTRFeature(canvas);
            if (isDrawBorder_()) {
                drawBorder2(canvas);
                drawBackground(canvas, 9);
            } else {
                drawBackground(canvas, 0);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) { // 用于处理onClick事件
            // body consumes every touch without click handling.
            if (getTag().equals("body")) {
                return true;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    xDown_ = event.getX();
                    yDown_ = event.getY();
                    break;
                // Rejects a second click within jetLag_ ms of LASTCLICKTIME; a negative difference
                // only resets the time. A move beyond offset_ on either axis is not a click.
                case MotionEvent.ACTION_UP:
                    long temp = System.currentTimeMillis();
                    long div = temp - LASTCLICKTIME;
                    if (div < 0) {
                        LASTCLICKTIME = temp;

                    } else if (div < jetLag_) {
                        LASTCLICKTIME = temp;
                        return false;
                    }
                    LASTCLICKTIME = temp;
                    xUp_ = (int) event.getX();
                    yUp_ = (int) event.getY();
                    float xd = Math.abs(xUp_ - xDown_);
                    float yd = Math.abs(yUp_ - yDown_);
                    if (xd > offset_ || yd > offset_) {
                        return false;
                    }
                    onClick((String) composited().property_.get("onclick"));
                    break;
                case MotionEvent.ACTION_MOVE:

                    // A vertical drag beyond offset_ is passed to moveY, but only once parent_ has
                    // been set.
                    int delta = (int) Math.abs(yDown_ - event.getY());
                    if (parent_ != null) {
                        if (delta > offset_) {
                            moveY(yDown_ - event.getY());
                        }
                    }
                    break;
                default:
                    break;
            }
            // Returning true keeps the following events of the gesture coming to this view.
            return true;
        }
    }

}
