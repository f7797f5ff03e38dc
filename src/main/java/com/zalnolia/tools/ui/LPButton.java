/*
 * Shows a single-line, centred TextView as a button that runs the "onclick" property on a tap,
 * with its background styled from an attribute or CSS. MyLPButton.onTouchEvent filters touches. A
 * disabled view swallows them. A release too soon after the last click (LASTCLICKTIME, jetLag_),
 * or too far from the press point (offset_), is dropped. Otherwise the soft keyboard is hidden and
 * the handler runs. mouldH sets the text from "value", then an attribute colour, then CSS.
 * makeButton is a static bitmap helper, and the type, action and no-cancel values are only stored
 * and returned.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.zalnolia.tools.utils.Utils;

public class LPButton extends Component {

    /** 默认图片 */
    private Bitmap defaultBitmap;

    /** DolphinFont 拷贝图片 */
    private Bitmap copyBitmap;

    private Bitmap grayBitmap;

    // 按钮种类：普通/添加/删除
    private String buttonType;
    // 普通按钮 点击事件的动作类型
    private String buttonAction;

    /**
     * Only stored and returned here.
     */
    private boolean noCancel = false;

    /** 备用标识 */
    boolean pendingFlag = false;

    public static final String BTN_ACT_ADD = "add"; // 添加
    public static final String BTN_ACT_DEL = "del"; // 删除
    public static final String BTN_ACT_CONFIRM = "confirm"; // 确认删除

    private void parseInnerHtml(String value) {
        ((MyLPButton) realView_).setText(value);
    }

    /** LPButton返回类型 */
    public class MyLPButton extends TextView implements CompositedComponent {

        public MyLPButton(Context context, String type) {
            super(context);
            setGravity(Gravity.CENTER);
            setFocusable(true);
            setFocusableInTouchMode(true);
            setSingleLine(true);
            // TruncateAt.valueOf("END") is TruncateAt.END; with a single line, overflowing text
            // ends in an ellipsis.
            setEllipsize(TextUtils.TruncateAt.valueOf("END"));
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (!isEnabled()) {
                // Returning true consumes the touch, so a disabled button neither clicks nor lets
                // the event through.
                return true;
            }

            switch (event.getAction()) {
            // Returning true on DOWN is what lets Android deliver the later MOVE and UP events to
            // this view; the press point is kept for the drag test on UP.
            case MotionEvent.ACTION_DOWN: {
            	setFocus(true);
                xDown_ = event.getX();
                yDown_ = event.getY();
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
            	// After moveY the switch breaks to the final return false.
            	moveY(yDown_, event.getY());
                break;
            }
            case MotionEvent.ACTION_UP: {
                // Debounce: if jetLag_ were 500 and the last click was at 1000, a release at 1300
                // gives dt 300 and is dropped, but LASTCLICKTIME still moves to 1300, so rapid
                // taps keep extending the block. A negative dt (clock moved back) just resets the
                // time and lets the click through.
                long now = System.currentTimeMillis();
                long dt = now - LASTCLICKTIME;
                if (dt < 0) {
                    LASTCLICKTIME = now;
                } else {
                    if (dt < jetLag_) {
                        LASTCLICKTIME = now;
                        break;
                    }
                    LASTCLICKTIME = now;
                }
                xUp_ = (int) event.getX();
                yUp_ = (int) event.getY();
                // A release more than offset_ pixels from the press on either axis counts as a
                // drag, and no click runs.
                if (Math.abs(xUp_ - xDown_) > offset_ || Math.abs(yUp_ - yDown_) > offset_) {
                    break;
                }

                // Hides the keyboard of whichever view has focus, before the handler runs.
                if (getActivity() != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && getActivity().getCurrentFocus() != null) {
                        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getApplicationWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                boolean result = false;
                // The handler runs only when there is no gesture detector, or when GestureType is
                // "SingleTap" (any case); otherwise result stays false.
                if (mGD_ == null || (!TextUtils.isEmpty(GestureType)
                		&& GestureType.equalsIgnoreCase("SingleTap"))) {
                    	result = onClick((String) composited().property_.get("onclick"));
                }
                invalidate();
                return result;
            }
            // ACTION_CANCEL and any other action get the TextView's default handling.
            default: { // MotionEvent.ACTION_CANCEL:
                return super.onTouchEvent(event);
            }
            }

            return false;
        }

        @Override
        public Component composited() {
            return LPButton.this;
        }

    }

    /**
     * 按钮背景水平倒转连接
     * 
     * @return 连接后的Bitmap
     */
    public static Bitmap makeButton(Bitmap srcImg, int btnWidth) throws Exception {
        int srcWidth = srcImg.getWidth();
        int srcHeight = srcImg.getHeight();
        int[] srcColors = new int[srcWidth * srcHeight];
        int pixelNum = 0;
        int srcPixelNum = 0;
        int[] desColors = new int[btnWidth * srcHeight];
        
        // 将bitmap内的像素点转换成一个int数组
        srcImg.getPixels(srcColors, 0, srcWidth, 0, 0, srcWidth, srcHeight);
        // Each output row copies the source row, repeats its last pixel, then copies the row
        // backwards. With srcWidth 10 and btnWidth 30, lastcolumn is 20: pixels 0-9, then ten
        // copies of pixel 9, then pixels 9 down to 0. With btnWidth 15, lastcolumn is 10: pixels
        // 0-9, then 9 down to 5. A btnWidth under srcWidth just crops.
        int lastcolumn = Math.max(btnWidth - srcWidth, srcWidth);
        
        // 像素点操作
        for (int hLine = 0; hLine < srcHeight; hLine++) {
            if (hLine > 0) {
                srcPixelNum = hLine * srcWidth;
            }
            for (int i = 0; i < srcWidth && i < btnWidth; i++) {
                desColors[pixelNum] = srcColors[srcPixelNum];
                srcPixelNum++;
                pixelNum++;
            }
            // Steps back from one past the copied run to its last pixel, the start of both the
            // fill and the reversed copy.
            srcPixelNum--;
            for (int i = srcWidth; i < lastcolumn; i++) {
                desColors[pixelNum] = srcColors[srcPixelNum];
                pixelNum++;
            }
            for (int i = lastcolumn; i < btnWidth; i++) {
                desColors[pixelNum] = srcColors[srcPixelNum];
                srcPixelNum--;
                pixelNum++;
            }
        }
        // 将调整过像素点后的数据转换成bitmap
        return Bitmap.createBitmap(desColors, btnWidth, srcHeight, Bitmap.Config.ARGB_8888);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnolia.tools.ui.Component#initRealView(android.app.Activity, java.lang.String)
     */
    @Override
    public void initRealView(Activity context, String type) {
        realView_ = new MyLPButton(context, type);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.zalnolia.tools.ui.Component#mouldCssStyle()
     */
    @Override
    public void mouldCssStyle() {
        try {
            super.mouldCssStyle();

            MyLPButton btn = (MyLPButton) realView_;

            // Whichever of background-image and background-color has the higher property index
            // wins; a tie goes to the colour branch.
            if (cssStyle_.getPropertyIndex("background-image") > cssStyle_.getPropertyIndex("background-color")) {
                String bkImage = cssStyle_.getProperty("background-image");
                if (bkImage != null && !bkImage.equals("")) {
                    // The copy image name is built from the text before the first dot, e.g.
                    // "btn.png" gives "btn_copy.png"; without a dot, substring throws and the
                    // exception is logged below.
                    String DolphinFontName = bkImage.substring(0, bkImage.indexOf(".")) + "_copy" + ".png";
                    copyBitmap = Utils.getBitmapFromResources(getContext(), DolphinFontName);
                    if (copyBitmap == null) {
                        copyBitmap = defaultBitmap;
                    }
                    Utils.getGrayBitmap(grayBitmap);
                    // Enabled buttons show unFocusImg_ and disabled ones show focusImg_.
                    if (isEnable())
                        btn.setBackgroundDrawable(new BitmapDrawable(unFocusImg_));
                    else
                        btn.setBackgroundDrawable(new BitmapDrawable(focusImg_));
                }

            } else {
                String bkColor = cssStyle_.getProperty("background-color");
                if (bkColor != null && !bkColor.equals("")) {
                    // Color.parseColor takes forms like #RRGGBB, #AARRGGBB or a colour name;
                    // anything else throws IllegalArgumentException, which is caught below.
                    int color = Color.parseColor(bkColor);
                    btn.setBackgroundColor(color);
                }
            }
        } catch (Exception e) {
            // Any failure is logged and not rethrown, so the style may be only partly applied.
            Utils.printException(e);
        }
    }

    @Override
    public void mouldH() throws Exception {
        super.mouldH();

        String value = getPropertyByName("value");
        // Text comes from the "value" property before any background work.
        parseInnerHtml(value);

        String bg = getAttribute("BackgroundColor_");
        if (bg != null && !bg.equals("")) {
            // Unlike the CSS path, a bad colour here is not caught and propagates out of mouldH.
            int color = Color.parseColor(bg);
            realView_.setBackgroundColor(color);
        }
        
        // CSS runs last, so a CSS background, when present, replaces the attribute colour.
        if (cssStyle_ != null) {
            mouldCssStyle();
        }
    }

    /**
     * 设置按钮动作类型
     * 
     * @param act
     */
    public void setButtonAction(String act) {
        buttonAction = act;
    }

    /**
     * 返回按钮动作类型
     * 
     * @return
     */
    public String buttonAction() {
        return buttonAction;
    }

    /**
     * 按钮种类：普通 / 加号 / 负号
     * 
     * @param t
     */
    public void setButtonType(String t) {
        this.buttonType = t;
    }

    /** LPButton种类 */
    public String buttonType() {
        return buttonType;
    }

    /**
     * 设置 隐式取消的开关
     * 
     * @param b
     */
    public void setNoCancel(boolean b) {
        this.noCancel = b;
    }

    public boolean isNoCancel() {
        return noCancel;
    }
}
