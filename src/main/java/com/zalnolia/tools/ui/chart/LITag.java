/*
 * A chart tag component that reads its selected flag, text size and colour, and background from
 * its properties and CSS style during mouldH. It runs its onclick script when CustomSeekBar
 * selects it. initRealView must run before mouldH, because the inner view's constructor creates
 * the paint_ that mouldH configures.
 */
package com.zalnolia.tools.ui.chart;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

/**
 * @File: LITag.java
 * @see main action is onClick tags' actions, used in LPLinePlotLayout, LPBallPlotLayout.
 */
public class LITag extends Component {

    /**
     * Set only for a background colour with non-zero alpha and a positive width; it widens the
     * tag's hit range in CustomSeekBar's mode 1.
     */
    boolean hasBackground;
    Bitmap backgroundBitmap;
    /**
     * Marks the tag that CustomSeekBar positions its thumb on at start.
     */
    boolean selected = false;

    @Override
    public void initRealView(Activity rootActivity, String select) {
        super.initRealView(rootActivity, select);
        childrenList_ = new ArrayList<Component>(5);
        realView_ = new MyLITag(rootActivity, select);
    }

    @Override
    public void mouldH() throws Exception {
        super.mouldH();
        String selected = getPropertyByName("selected");
        // Only the exact lowercase string "true" selects the tag.
        if (selected != null && selected.equals("true")) {
            this.selected = true;
        }
        // 14 is the text size kept when no valid font-size is given.
        paint_.setTextSize(14);
        if (cssStyle_ != null) {
            String font_size = cssStyle_.getProperty("font-size");
            String bg_src = cssStyle_.getProperty("background-image");
            String font_color = cssStyle_.getProperty("color");
            String bg_color = cssStyle_.getProperty("background-color");
            if (font_size != null && !font_size.equals("")) {
                font_size = fixedPX(font_size);
                // parseInt throws NumberFormatException for a non-integer size, and mouldH then
                // exits with that exception.
                int fs = Utils.getFontSize(Integer.parseInt(font_size));
                if (fs > 0) {
                    paint_.setTextSize(fs);
                }
            }
            if (font_color != null && !font_color.equals("")) {
                int fc = Utils.getColorValue(font_color);
                paint_.setColor(fc);
            }
            if (bg_color != null && !bg_color.equals("")) {
                int bgc = Utils.getColorValue(bg_color);
                int alpha = Color.alpha(bgc);
                // Uses width_ as it stands at this point; a zero width leaves hasBackground false
                // even for an opaque colour.
                if (alpha != 0 && width_ > 0) {
                    hasBackground = true;
                }
            }
            if (bg_src != null && !bg_src.equals("")) {
                backgroundBitmap = Utils.getBitmapFromResources(getContext(), bg_src);
                if (backgroundBitmap != null && width_ > 0 && height_ > 0) {
                    // Scaled to exactly width_ by height_ without filtering; the bitmap stays
                    // unscaled when either size is not positive.
                    backgroundBitmap = Bitmap.createScaledBitmap(backgroundBitmap, width_, height_, false);
                }
            }
        }
    }

    public void onClick() {
        String actionScript = getPropertyByName("onclick");
        // Blank or whitespace-only scripts are ignored.
        if (actionScript != null && !actionScript.trim().equals("")) {
            onClick(actionScript);
        }
    }

    public class MyLITag extends View {

        public MyLITag(Context context, String select) {
            super(context);
            paint_ = new Paint();
            paint_.setAntiAlias(true);
        }

        public Component composited() {
            return LITag.this;
        }
    }

}
