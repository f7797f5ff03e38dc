/*
 * Shows a CheckBox that draws itself: onDraw paints bitmap icons (checked, unchecked, or a grey
 * disabled one) or, when icons are missing, a vector box with a gradient and tick, then the label.
 * The "checked" property mirrors the view state as "true"/"false": the constructor turns an
 * initial value of "checked" into "true", and every release toggles both view and property before
 * running the onclick handler. mouldH loads icons scaled to height_, shifts the text past the icon
 * and applies the CSS background. initRealView must run before setCheckBoxIcons or
 * setIcon_UnEnable, which cast realView_ and load bitmaps through the stored activity.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.CheckBox;

import com.zalnolia.tools.utils.Utils;

public class LPCheckBox extends Component {

    /** check box 图片 */
    private Bitmap checkedIcon;
    private Bitmap uncheckedIcon;
    private Bitmap disabledIcon;
    private Activity activity;

    /** 设置CheckBox选中状态 */
    private void applyChecked(boolean isChecked) {
        // Before initRealView there is no view, and the call does nothing.
        if (realView_ != null) {
            ((MyLPCheckBox) realView_).setChecked(isChecked);
        }
    }

    public class MyLPCheckBox extends CheckBox implements CompositedComponent {

        /**
         * 按当前状态绘制选择框图标
         * 
         * @param x the x position of the check-box.
         * @param y the y position of the check-box.
         * @param icon by which icon the checked state is drawn.
         * 
         */
        private Bitmap drawCheckIcon(Canvas canvas, int x, int y, Bitmap icon) {
            // The incoming icon is ignored: a disabled view uses the grey icon when one exists,
            // otherwise the current state picks the checked or unchecked icon. The chosen icon is
            // returned so drawLabel can offset the text by its width; a drawing failure is logged
            // and the icon still returned.
            try {
                if (!isEnable() && disabledIcon != null) {
                    icon = disabledIcon;
                } else {
                    if (isChecked()) {
                        icon = checkedIcon;
                    } else {
                        icon = uncheckedIcon;
                    }
                }

                canvas.drawBitmap(icon, x, y, getPaint());
            } catch (Exception e) {
                Utils.printException(e);
            }
            return icon;
        }

        private void drawCheckBox(Canvas canvas, int x) {
            // The box size follows the text size with a top margin of one eighth; text size 24
            // gives ltop 3 and a box from 3 to 27.
            int size = (int) paint_.getTextSize();
            int ltop = size >> 3;
            LinearGradient gradient = null;
            // The gradient runs light to dark when checked and dark to light when not, so the box
            // looks raised or pressed.
            if (isChecked()) {
                gradient = new LinearGradient(0, ltop, 0, ltop + size, new int[] { 0xFFFFFFFF, 0xFF444444 }, null,
                        Shader.TileMode.MIRROR);
            } else {
                gradient = new LinearGradient(0, ltop, 0, ltop + size, new int[] { 0xFF444444, 0xFFFFFFFF }, null,
                        Shader.TileMode.MIRROR);
            }
            paint_.setShader(gradient);
            paint_.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(new RectF(x, ltop, x + size, ltop + size), 10, 10, paint_);

            // The shader is cleared so the tick and focus ring are plain dark grey.
            paint_.setShader(null);
            paint_.setColor(0xFF444444);
            int halfSize = size >> 1;
            int quarterSize = size >> 2;
            int eighthSize = size >> 3;
            if (isChecked()) {
                Path p = new Path();
                // Tick points are fractions of size; with size 24 (half 12, quarter 6, eighth 3)
                // it starts at (x + 6, ltop + 9), and its upper stroke reaches past the box to x +
                // 30, ltop - 6.
                p.moveTo(x + quarterSize, ltop + halfSize - eighthSize);
                p.lineTo(x + halfSize - 2, ltop + halfSize + eighthSize);
                p.cubicTo(x + halfSize - 2, ltop + halfSize + eighthSize, x + quarterSize * 3, ltop + size / 6, x
                        + size + quarterSize, ltop - quarterSize);
                p.cubicTo(x + size + quarterSize, ltop - quarterSize, x + size + quarterSize, ltop + quarterSize - 1, x
                        + size + quarterSize + 3, ltop + quarterSize);
                p.cubicTo(x + size + quarterSize + 3, ltop + quarterSize, x + eighthSize * 7 - 2, ltop + eighthSize * 3
                        - 1, x + halfSize - 2, ltop + size);
                p.cubicTo(x + halfSize - 2, ltop + size, x + eighthSize, ltop + eighthSize * 5, x - 3, ltop + halfSize
                        + 2);
                p.close();
                canvas.drawPath(p, paint_);
            }
            // The focus ring is stroked one pixel outside the box.
            if (isFocused()) {
                paint_.setStyle(Paint.Style.STROKE);
                canvas.drawRoundRect(new RectF(x - 1, ltop - 1, x + size + 1, ltop + size + 1), 10, 10, paint_);
            }
        }

        private void drawLabel(Canvas canvas, int x, Bitmap icon) {
            // Text starts 5 pixels in, or 5 past the icon's right edge when an icon was drawn.
            int left = 5;
            if (icon != null) {
                left = icon.getWidth() + 5 + x;
            }
            String text = null;
            if (property_ != null) {
                text = (String) property_.get("text");
            }
            // Baseline that centres one line vertically: height 40 and text size 20 give 30.
            int ltop = (int) (getHeight() + getPaint().getTextSize()) >> 1;

            if (!TextUtils.isEmpty(text)) {
                if (stringArr_ != null && stringArr_.length > 1) {
                    // 多行文字逐字定位绘制
                    int scaledLineGap = (int) (getPaint().getTextSize() * 3) >> 2;
                    int length = stringArr_.length;
                    float y = scaledLineGap + Utils.getScaledValueY(paddingUnit_);
                    // Glyph positions are computed once and cached in pos_, then reused on later
                    // draws.
                    if (pos_ == null) {
                        pos_ = new float[length][];
                        for (int i = 0; i < length; i++) {
                            float spacing = 0.0f;
                            if (stringArr_[i].endsWith("\n")) {
                                String str = stringArr_[i].substring(0, stringArr_[i].lastIndexOf("\n"));
                                // Justifies the line by spreading the spare width over the gaps
                                // between characters: maxLineWidth_ 200, measured 170 and 7
                                // characters give 5 extra per gap.
                                spacing = (maxLineWidth_ - getPaint().measureText(str)) / (str.length() - 1);
                                pos_[i] = new float[str.length() * 2];
                            } else {
                                spacing = (maxLineWidth_ - getPaint().measureText(stringArr_[i]))
                                        / (stringArr_[i].length() - 1);
                                pos_[i] = new float[stringArr_[i].length() * 2];
                            }
                            // The last line and lines ending in a newline are left unjustified.
                            if (i == length - 1 || stringArr_[i].endsWith("\n")) {
                                spacing = 0.0f;
                            }
                            if (i > 0) {
                                y += scaledLineGap + Utils.getScaledValueY(lineSpacing_);
                            }
                            // pos_ holds x,y pairs for drawPosText: an even j sets character j/2's
                            // x to left plus j/2 gaps plus the width of the preceding characters,
                            // and an odd j sets the line's y.
                            for (int j = 0; j < pos_[i].length; j++) {
                                if (j == 0) {
                                    pos_[i][j] = left;
                                } else if (j % 2 == 0) {
                                    pos_[i][j] = left
                                            + (j >> 1)
                                            * spacing
                                            + getPaint().measureText(stringArr_[i].substring(0, j >> 1));
                                } else {
                                    pos_[i][j] = y;
                                }
                            }
                        }
                    }
                    for (int i = 0; i < length; i++) {
                        if (stringArr_[i] != null && pos_ != null) {
                            if (stringArr_[i].endsWith("\n")) {
                                // The trailing newline is dropped so the text length matches its
                                // position array.
                                canvas.drawPosText(
                                        stringArr_[i].substring(0, stringArr_[i].lastIndexOf("\n")),
                                        pos_[i], getPaint());
                            } else {
                                canvas.drawPosText(stringArr_[i], pos_[i], getPaint());
                            }
                        }
                    }
                } else {
                    // Single-line text is abbreviated to fit width_ - 5.
                    canvas.drawText(Utils.abbrevString(text, getPaint(), width_ - 5), left, ltop, getPaint());
                }
            }
        }

        public MyLPCheckBox(Context context, String text) {
            super(context);
            setFocusable(true);
            setFocusableInTouchMode(true);
            setText(text);
            // Only the value "checked" starts the box checked; the property is then normalised to
            // "true", and any other value or none gives "false".
            if (getPropertyByName("checked") != null) {
            	if (getPropertyByName("checked").equals("checked")) {
                    setChecked(true);
                    setPropertyByName("checked", "true");
                } else {
                    setPropertyByName("checked", "false");
                }
            } else {
            	setPropertyByName("checked", "false");
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            Bitmap icon = null;

            // The vector box is drawn if either icon is missing.
            if (checkedIcon == null || uncheckedIcon == null) {
                drawCheckBox(canvas, 0);
            } else {
                icon = drawCheckIcon(canvas, 0, 0, null);
            }

            drawLabel(canvas, 0, icon);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A disabled checkbox falls back to CheckBox's default handling instead of swallowing
            // the touch.
            if (!isEnabled()) {
                return super.onTouchEvent(event);
            }
            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // DOWN goes to the framework so that the later events reach this view.
                return super.onTouchEvent(event);
            }
            case MotionEvent.ACTION_MOVE: {
                break;
            }
            case MotionEvent.ACTION_UP: {
                // 切换选中状态
                if (isChecked()) {
                    applyChecked(false);
                    setPropertyByName("checked", "false");
                } else {
                    applyChecked(true);
                    setPropertyByName("checked", "true");
                }
                // The handler runs after the toggle, so it sees the new state.
                boolean result = onClick((String) composited().property_.get("onclick"));
                invalidate();
                return result;
            }
            default: { // MotionEvent.ACTION_CANCEL:
                return super.onTouchEvent(event);
            }
            }

            return false;
        }

        @Override
        public Component composited() {
            return LPCheckBox.this;
        }
    }

    @Override
    public void initRealView(Activity context, String type) {
        super.initRealView(context, type);
        // Kept for loading the icon bitmaps in setCheckBoxIcons.
        activity = context;

        realView_ = new MyLPCheckBox(context, type);
    }

    @Override
    public void mouldCssStyle() {
        if (cssStyle_ == null) {
            return;
        }
        // Same precedence as the button: the higher property index of image and colour wins.
        if (cssStyle_.getPropertyIndex("background-image") > cssStyle_.getPropertyIndex("background-color")) {
            setBackgroundDrawableByCssStyle();
        } else {
            setBackgroundColorByCssStyle();
        }
    }

    @Override
    public void mouldH() throws Exception {
        super.mouldH();

        // Icons are loaded before the layout step because their width decides the text offset.
        setCheckBoxIcons();

        if (checkedIcon != null && uncheckedIcon != null) {
            // Reserves icon width plus 5, matching the left offset drawLabel uses when x is 0.
            reSetTextLayoutParams(checkedIcon.getWidth() + 5);
        }
        mouldCssStyle();
    }

    public void setCheckBoxIcons() {
        // Icons are loaded from resources only when one is missing, so existing icons are kept.
        if (checkedIcon == null || uncheckedIcon == null) {
            if (getContext() != null) {
                checkedIcon = Utils.getBitmap(Utils.getResourcesId(getContext(), "checkbox_checked", "drawable"),
                        activity);
                uncheckedIcon = Utils.getBitmap(Utils.getResourcesId(getContext(), "checkbox_unchecked",
                        "drawable"), activity);
            }
        }

        if (checkedIcon != null && uncheckedIcon != null) {
            // Scaled to a height_ square on every call, starting from the bitmaps already held.
            checkedIcon = Bitmap.createScaledBitmap(checkedIcon, height_, height_, true);
            uncheckedIcon = Bitmap.createScaledBitmap(uncheckedIcon, height_, height_, true);
        }

        // The grey icon is made from the current state; setIcon_UnEnable redoes this after the
        // state changes.
        if (((MyLPCheckBox) realView_).isChecked()) {
            disabledIcon = Utils.getGrayBitmap(checkedIcon);
        } else {
            disabledIcon = Utils.getGrayBitmap(uncheckedIcon);
        }
    }

    public void setIcon_UnEnable() {
        if (((MyLPCheckBox) realView_).isChecked()) {
            disabledIcon = Utils.getGrayBitmap(checkedIcon);
        } else {
            disabledIcon = Utils.getGrayBitmap(uncheckedIcon);
        }
    }

    public boolean isChecked() {
        // Reports false before the view exists.
        if (realView_ != null) {
            return ((MyLPCheckBox) realView_).isChecked();
        }

        return false;
    }
}
