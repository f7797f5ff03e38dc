/*
 * Makes a grid cell that draws an icon, a caption in its lower quarter, a pressed shade, and
 * optional count and new badges, and fires its onclick reference on release. mouldH reads value,
 * text, font size, name and images from the properties and CSS. It then sizes either a square
 * background bitmap or the src image, and the layout to match. MyLPGrid.onDraw paints from those
 * fields on every draw. An accepted release runs onclick, appends name_ to EMPView.mid_.tempGrid_
 * and sets isActionUP_, which hides both badges from then on.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

public class LPGrid extends Component {

    /**
     * The drawn view; it uses the fields of the enclosing LPGrid, including font_ and the click
     * timestamp.
     */
    public class MyLPGrid extends ImageView implements CompositedComponent {
        /**
         * True from ACTION_DOWN until the release; onDraw shades the cell while it is set.
         */
        public boolean pressDown_ = false;

        public MyLPGrid(Context context) {
            super(context);
            // The context must be an EMPView, or this cast throws ClassCastException.
            empView_ = (EMPView) context;
            // font_ is built once per grid with a default size; onDraw resets its size before each
            // text draw.
            if (font_ == null) {
                font_ = new TextPaint();
                font_.setTextSize(Utils.getFontSize(15));
                font_.setAntiAlias(true);
            }
            // CENTER shows the image at its own size, centred, without scaling.
            setScaleType(ImageView.ScaleType.CENTER);
        }

        public Component composited() {
            return LPGrid.this;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            try {
                super.onDraw(canvas);
                // Subtraction binds tighter than the shift, so x = (width_ - bitmapWidth) / 2,
                // e.g. 100 and 60 give 20; the bitmap is drawn at the top edge.
                if (background != null && specialDraw == true) {
                    canvas.drawBitmap(background,
                            width_ - background.getWidth() >> 1, 0, font_);
                }
                if (text_ != null && !"".equals(text_)) {
                    font_.setTextSize(fontSize_);
                    // The cast applies before the shift, so a text size of 20 gives 60 >> 2 = 15.
                    // The baseline sits at height_ * 0.875 + text_height / 4, e.g. height 80 gives
                    // 70 + 3.75 = 73.75, inside the bottom quarter below the 0.75 * height_ icon.
                    int text_height = (int) (font_.getTextSize() * 3) >> 2;
                    canvas.drawText(text_,
                            (width_ - font_.measureText(text_)) / 2,
                            height_ * 0.75f + height_ * 0.25f / 2
                                    + text_height * 0.25f, font_);
                }
                if (pressDown_) {
                    canvas.drawColor(0x9C9C9CFF);
                } else if (!pressDown_) {
                    canvas.drawColor(0);
                }

                // 绘制properety
                String number = getPropertyByName("number");
                // The number property is reread on every draw and must parse as an int, or
                // parseInt throws NumberFormatException.
                if ((number != null) && !number.equals("")) {
                    numstr_ = number;
                    notice_ = Integer.parseInt(numstr_);
                }
                // The badge bitmap is decoded once and reused; counts above 99 show as 99, centred
                // on the badge at the top-right corner.
                if (notice_ > 0 && !isActionUP_) {
                    if (noticeImg == null)
                        noticeImg = BitmapFactory.decodeResource(getResources(),
                                R.drawable.bg_number);
                    canvas.drawBitmap(noticeImg,
                            width_ - noticeImg.getWidth(), 0, font_);
                    notice_ = notice_ <= 99 ? notice_ : 99;
                    font_.setTextSize(CGBUtils.getScaledValue(11.0F));
                    canvas.drawText(Integer.toString(notice_), width_
                            - noticeImg.getWidth()
                            + (noticeImg.getWidth() - font_
                            .measureText(Integer.toString(notice_)))
                            / 2, Utils.getScaledValueY(12.0F), font_);
                }
                // Drawn at the same top-right spot as the count badge, so when both apply the new
                // icon covers it.
                String dnew = getPropertyByName("isnew");
                if (dnew != null && dnew.equals("yes") && !isActionUP_) {
                    if (isnewImg == null)
                        isnewImg = BitmapFactory.decodeResource(getResources(),
                                R.drawable.icons_new);
                    canvas.drawBitmap(isnewImg,
                            width_ - isnewImg.getWidth(), 0, font_);
                }
            } catch (StackOverflowError se) {
                invalidate();
                se.printStackTrace();
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            int touchEvent = event.getAction();
            switch (touchEvent) {
                case MotionEvent.ACTION_DOWN:
                    LPAbsoluteLayoutScroll.iv_ = this;
                    pressDown_ = true;
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    // A move never runs the click path, so a drag does not fire onclick.
                    break;
                case MotionEvent.ACTION_UP:
                    // 屏蔽不必要的双击点击操作
                    long currentTime = System.currentTimeMillis();
                    // Debounce with interval_ of 800 ms: a release 500 ms after the last is
                    // dropped yet still moves lastclicktime_, so rapid taps keep being dropped
                    // until an 800 ms gap.
                    long timedifference = currentTime - lastclicktime_;
                    if (timedifference < 0) {
                        lastclicktime_ = currentTime;
                    } else if (timedifference < interval_) {
                        lastclicktime_ = currentTime;
                        pressDown_ = false;
                        invalidate();
                        break;
                    } else {
                        lastclicktime_ = currentTime;
                    }
                    // onclick is looked up on the enclosing component and runs only when
                    // non-empty.
                    if (composited().property_.get("onclick") != null
                            && !composited().property_.get("onclick").equals("")) {
                        onClick((String) composited().property_.get("onclick"));
                    }
                    // 菜单栏点击后消除 notice
                    if (name_ != null && !EMPView.mid_.tempGrid_.contains(name_)) {
                        EMPView.mid_.tempGrid_ = EMPView.mid_.tempGrid_.concat(name_);
                    }
                    pressDown_ = false;
                    // isActionUP_ is private and is never cleared in this class, so the count and
                    // new badges stay hidden after the first accepted release.
                    isActionUP_ = true;
                    invalidate();
                default:
                    break;
            }
            // Every event, ACTION_DOWN included, is reported as unhandled.
            return false;
        }
    }

    /**
     * Set from the context when the view is built.
     */
    EMPView empView_;

    @Override
    public void initRealView(Activity tc, String nodeValue) {
        super.initRealView(tc, nodeValue);
        // Built after the base setup, so mouldH can cast realView_ to MyLPGrid.
        realView_ = new MyLPGrid(tc);
    }

    @Override
    public void mouldH() throws Exception {
        // The empty catch means a missing cssStyle_ or a non-numeric font-size leaves fontSize_ at
        // its default 14, while value_ and text_ read before the failure are kept.
        super.mouldH();
        try {
            value_ = getPropertyByName("value");
            text_ = getPropertyByName("text");
            String fontSizeString = cssStyle_.getProperty("font-size");
            if (fontSizeString != null && !"".equals(fontSizeString)) {
                fontSize_ = CGBUtils.getScaledValue(Integer.parseInt(fixedPX(fontSizeString)));
            }
        } catch (Exception e) {

        }
        MyLPGrid realview = (MyLPGrid) realView_;
        if (cssStyle_ != null) {
            String bgImageUrl = cssStyle_.getProperty("background-image");

            String namestr = getPropertyByName("name");
            if (namestr != null && !namestr.equals(""))
                name_ = namestr;

            // With a background-image, onDraw draws that bitmap; when the cell is at least as wide
            // as tall, it is scaled to a square of 0.75 * height_, e.g. 80 gives 60 x 60.
            if (bgImageUrl != null && bgImageUrl.equals("") != true) {
                background = Utils.getBitmapFromResources(
                        getContext(), bgImageUrl);
                specialDraw = true;
                if (background != null && width_ >= height_) {
                    background = Bitmap.createScaledBitmap(background,
                            (int) (height_ * 0.75f),
                            (int) (height_ * 0.75f), true);
                }
            } else {
                // Without a background-image, the src image sets the cell size, fitted to the CSS
                // width and height.
                setLayoutFromSRC();
            }
        } else {
            // Without CSS, the layout takes the src image's own size.
            getImgFromSRC();
            if (unFocusImg_ != null) {
                // 图片大小跟控件大小保持一致
                AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
                lp.width = (int) unFocusImg_.getWidth();
                lp.height = (int) unFocusImg_.getHeight();
                setLayoutParams(lp);
            }
        }

    }

    /**
     * Loads the src image, then fits image and layout to the CSS size. When both sides are set and
     * differ from the image, it scales to them exactly. When one side is set, the other follows
     * the aspect ratio, and when neither is, the image size is kept. Example: a 100 x 50 image
     * with width 200 and no height gives 50 * 200 / 100 = 100, so 200 x 100.
     */
    private void setLayoutFromSRC() {

        getImgFromSRC();
        if (unFocusImg_ != null) {
            // 当前布局的宽度
            float wi = 0;
            // 当前布局的高度
            float hi = 0;
            String w = fixedPX(cssStyle_.getProperty("width"));
            String h = fixedPX(cssStyle_.getProperty("height"));

            if (w != null && !w.equals("")) {
                wi = Utils.getScaledValueX(Float.parseFloat(w));
            }
            if (h != null && !h.equals("")) {
                hi = Utils.getScaledValueY(Float.parseFloat(h));
            }
            // When both sizes equal the image, no branch runs and wi and hi already match it.
            if (wi > 0 && hi > 0
                    && (wi != unFocusImg_.getWidth() || hi != unFocusImg_
                    .getHeight())) {
                unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_, (int) wi,
                        (int) hi, true);
            } else if (wi > 0 && hi <= 0) {
                hi = (float) (unFocusImg_.getHeight() * wi / unFocusImg_
                        .getWidth());
                unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_, (int) wi,
                        (int) hi, true);

            } else if (wi <= 0 && hi > 0) {
                wi = (float) (unFocusImg_.getWidth() * hi / unFocusImg_
                        .getHeight());
                unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_, (int) wi,
                        (int) hi, true);
            } else if (wi <= 0 && hi <= 0) {
                wi = unFocusImg_.getWidth();
                hi = unFocusImg_.getHeight();
            }
            // 图片大小跟控件大小保持一致
            AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
            // The casts drop fractions, e.g. 99.7 becomes 99.
            lp.width = (int) wi;
            lp.height = (int) hi;
            setLayoutParams(lp);
        }
    }

    /**
     * 从src获取图片
     */
    private void getImgFromSRC() {
        // 获得图片资源文件地址
        String imgUrl = (String) property_.get("src");
        // With no src, unFocusImg_ keeps its earlier value.
        if (imgUrl != null) {
            if (imgUrl.startsWith("local")) {
                // Keeps the trimmed text after local:; a value starting with local but without the
                // colon gives indexOf -1, so substring(5) is taken.
                imgUrl = imgUrl.substring(imgUrl.indexOf("local:") + 6).trim();

            } else if (imgUrl.startsWith("ewp_local:")) {
                Bitmap bitmap = EMPView.mid_.cgbUtils.downloadImage(imgUrl,
                        null, 0, 0);

                ((MyLPGrid) realView_)
                        .setBackgroundDrawable(new BitmapDrawable(bitmap));
            } else if (imgUrl.startsWith("http://")) {
                Bitmap bitmap = EMPView.mid_.cgbUtils.downloadImage(imgUrl,
                        null, 0, 0);
                ((MyLPGrid) realView_)
                        .setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
            // A leading slash is dropped before the resource lookup, whose result replaces
            // unFocusImg_ whatever it returns.
            if (imgUrl.startsWith("/"))
                imgUrl = imgUrl.substring(1);

            unFocusImg_ = Utils.getBitmapFromResources(getContext(), imgUrl);

        }
    }

    String name_;
    /**
     * Time of the last release seen, whether accepted or dropped.
     */
    long lastclicktime_;
    /**
     * Debounce window in milliseconds.
     */
    long interval_ = 800;
    /**
     * Parsed from the number property during drawing; capped at 99 when drawn.
     */
    int notice_;
    String numstr_;
    Bitmap noticeImg = null;
    Bitmap isnewImg = null;
    Bitmap background = null;
    TextPaint font_;
    boolean specialDraw = false;
    private String value_ = null;
    private String text_ = null;
    /**
     * Used unscaled when no CSS font-size is given, otherwise replaced by the scaled CSS value.
     */
    private int fontSize_ = 14;
    private boolean isActionUP_ = false;

}
