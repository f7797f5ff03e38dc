/*
 * Builds arrays of drawables for a numbered shape style: create picks one of seven builders by a
 * code from 0 to 6, and each builder sets bounds and paint on plain, rounded, gradient or
 * tab-style layers, with the base layer first in the array. The tab style stacks a rounded base, a
 * glossy white top band and a faint white bottom band; the shadowed style puts a grey offset copy
 * before those. Every builder returns null instead of throwing, as does create for an unknown
 * code.
 */
package com.zalnolia.tools.ui;

import android.graphics.LinearGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.graphics.drawable.shapes.RoundRectShape;

/**
 * 各种Drawable创建工厂类
 * 
 * 
 */
public final class DrawableFactory {

    /**
     * Each fraction becomes the alpha byte of white: 0.685 * 255 truncates to 174, 0.13 to 33 and
     * 0.27 to 68, so the top band fades from alpha 174 to 33 and the bottom band rises from fully
     * transparent white to alpha 68; a shift into the sign bit still yields a valid ARGB int.
     */
    private static final float alphaStops[] = new float[] { 0.685f, 0.13f, 0.27f };
    private static final int topGradientColors[] = new int[] { ((int) (255 * alphaStops[0]) << 24) + 0xffffff,
            ((int) (255 * alphaStops[1]) << 24) + 0xffffff };
    private static final int bottomGradientColors[] = new int[] { 0xffffff,
            ((int) (255 * alphaStops[2]) << 24) + 0xffffff };
    /**
     * The top band covers the first 50% of the height and the bottom band starts at 60%, leaving a
     * 10% strip where only the base colour shows.
     */
    private static final float splitRatios[] = new float[] { 0.5f, 0.6f };

    /**
     * Null positions spread the colours evenly along the line; CLAMP repeats the end colours
     * beyond it.
     */
    private static final Shader createLinearGradient(float left, float top, float right, float bottom,
            int colors[]) {
        return new LinearGradient(left, top, right, bottom, colors, null, Shader.TileMode.CLAMP);
    }

    private static final ShapeDrawable createRectDrawable() {
        return new ShapeDrawable(new RectShape());
    }

    /**
     * One rectangle with 10 px corners, shading from opaque white at the top to primaryColor at
     * the bottom.
     */
    private static final Drawable[] createRoundedGradientDrawables(int primaryColor, Rect bounds) {
        try {
            GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                    0xFFFFFFFF, primaryColor });
            drawable.setBounds(bounds);
            drawable.setShape(GradientDrawable.RECTANGLE);
            drawable.setCornerRadius(10);
            return new Drawable[] { drawable };
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * With bounds (0,0,100,40) the grey shadow sits at (2,2,100,40); a selected tab uses those
     * same bounds and hides the shadow, while an unselected tab shrinks to (0,0,98,38), leaving 2
     * px of shadow along the right and bottom.
     */
    private static final Drawable[] createShadowedButtonDrawables(int color, Rect bounds, boolean isSelectedTab) {
        try {
            ShapeDrawable shadowDrawable = createRoundRectDrawable();
            shadowDrawable.getPaint().setColor(0xff6e6e63);
            Rect shadowBounds = new Rect(bounds.left + 2, bounds.top + 2, bounds.right, bounds.bottom);
            shadowDrawable.setBounds(shadowBounds);
            Drawable[] tabDrawables;
            if (isSelectedTab) {
                tabDrawables = createTabDrawables(color, shadowBounds);
            } else {
                shadowBounds = new Rect(bounds.left, bounds.top, bounds.right - 2, bounds.bottom - 2);
                tabDrawables = createTabDrawables(color, shadowBounds);
            }
            // If createTabDrawables returned null, reading its length throws and the catch makes
            // the whole result null.
            Drawable[] result = new Drawable[tabDrawables.length + 1];
            result[0] = shadowDrawable;
            for (int i = 0; i < tabDrawables.length; i++) {
                result[i + 1] = tabDrawables[i];
            }
            return result;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * Two layers: a rounded rectangle in primaryColor, then a 3 px rounded ring whose shader runs
     * from gradientColor at y 0 to white at the bounds height.
     */
    private static final ShapeDrawable[] createGradientShapeDrawables(int primaryColor, int gradientColor, Rect bounds) {
        try {
            ShapeDrawable shapedrawables[] = new ShapeDrawable[2];
            shapedrawables[0] = createRoundRectDrawable();
            shapedrawables[0].getPaint().setColor(primaryColor);
            shapedrawables[0].setBounds(bounds);
            shapedrawables[1] = createInsetRoundRectDrawable();
            // Only the height is used, starting at 0, because ShapeDrawable draws its shape
            // relative to the top-left of its bounds.
            Shader lineargradient = createLinearGradient(0f, 0f, 0f,
                    bounds.bottom - bounds.top, new int[] { gradientColor, 0xFFFFFFFF });
            shapedrawables[1].getPaint().setShader(lineargradient);
            shapedrawables[1].setBounds(bounds);
            return shapedrawables;
        } catch (Exception exception) {
            return null;
        }
    }

    private static final ShapeDrawable[] createRectSolidDrawables(int primaryColor, Rect bounds) {
        try {
            ShapeDrawable shapedrawables[] = new ShapeDrawable[1];
            shapedrawables[0] = createRectDrawable();
            shapedrawables[0].getPaint().setColor(primaryColor);
            shapedrawables[0].setBounds(bounds);
            return shapedrawables;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The eight values are the x and y radius of each of the four corners; with no inset rectangle
     * the shape is filled.
     */
    private static final ShapeDrawable createRoundRectDrawable() {
        float outerR[] = new float[8];
        for (int i = 0; i < outerR.length; i++) {
            outerR[i] = 10;
        }
        return new ShapeDrawable(new RoundRectShape(outerR, null, null));
    }

    /**
     * For bounds 40 px high, the top highlight spans the first 20 px with only its top corners
     * rounded, and the bottom band runs from 24 px to the end with only its bottom corners
     * rounded, both over a fully rounded base in color.
     */
    private static final Drawable[] createTabDrawables(int color, Rect bounds) {
        try {
            Drawable drawables[] = new Drawable[3];
            ShapeDrawable shapedrawable = createRoundRectDrawable();
            shapedrawable.getPaint().setColor(color);
            shapedrawable.setBounds(bounds);
            drawables[0] = shapedrawable;
            int intervalY = bounds.bottom - bounds.top;
            Rect rect = new Rect(bounds.left, bounds.top, bounds.right, bounds.top + (int) (intervalY * splitRatios[0]));
            Rect bottomRect = new Rect(bounds.left, bounds.top + (int) (intervalY * splitRatios[1]), bounds.right,
                    bounds.bottom);
            GradientDrawable gradientdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                    topGradientColors);
            gradientdrawable.setBounds(rect);
            gradientdrawable.setShape(GradientDrawable.RECTANGLE);
            gradientdrawable.setCornerRadii(new float[] { 10, 10, 10, 10, 0, 0, 0, 0 });
            drawables[1] = gradientdrawable;
            gradientdrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, bottomGradientColors);
            gradientdrawable.setBounds(bottomRect);
            gradientdrawable.setShape(GradientDrawable.RECTANGLE);
            gradientdrawable.setCornerRadii(new float[] { 0, 0, 0, 0, 10, 10, 10, 10 });
            drawables[2] = gradientdrawable;
            return drawables;
        } catch (Exception exception) {
            return null;
        }
    }

    private static final ShapeDrawable[] createRoundRectSolidDrawables(int color, int foregroundColor, Rect bounds) {
        try {
            ShapeDrawable shapedrawables[] = new ShapeDrawable[1];
            shapedrawables[0] = createRoundRectDrawable();
            shapedrawables[0].getPaint().setColor(color);
            shapedrawables[0].setBounds(bounds);
            return shapedrawables;
        } catch (Exception exception) {
            return null;
        }
    }

    private static final ShapeDrawable[] createRoundRectPlainDrawables(int color, Rect bounds) {
        try {
            ShapeDrawable shapedrawables[] = new ShapeDrawable[1];
            shapedrawables[0] = createRoundRectDrawable();
            shapedrawables[0].getPaint().setColor(color);
            shapedrawables[0].setBounds(bounds);
            return shapedrawables;
        } catch (Exception exception) {
            return null;
        }
    }

    /**
     * The RectF is a 3 px inset on every side, so the shape is a ring with a rounded hole 3 px
     * inside its rounded outer edge.
     */
    private static final ShapeDrawable createInsetRoundRectDrawable() {
        RectF rectf = new RectF(3f, 3f, 3f, 3f);
        float outerR[] = new float[8];
        for (int i = 0; i < outerR.length; i++) {
            outerR[i] = 10f;
        }
        float innerR[] = new float[8];
        for (int i = 0; i < innerR.length; i++) {
            innerR[i] = 10f;
        }
        return new ShapeDrawable(new RoundRectShape(outerR, rectf, innerR));
    }

    /**
     * Codes outside 0 to 6 leave arr null; gradientColor changes the output only for code 1, and
     * isSelected only for code 6.
     */
    public static final Drawable[] create(int shape, Rect bounds, int primaryColor, int gradientColor,
            boolean isSelected) {
        Drawable arr[] = null;
        switch (shape) {
        case 0:
            arr = createRectSolidDrawables(primaryColor, bounds);
            break;
        case 1:
            arr = createGradientShapeDrawables(primaryColor, gradientColor, bounds);
            break;
        case 2:
            arr = createRoundRectPlainDrawables(primaryColor, bounds);
            break;
        case 3:
            arr = createRoundRectSolidDrawables(primaryColor, gradientColor, bounds);
            break;
        case 4:
            arr = createRoundedGradientDrawables(primaryColor, bounds);
            break;
        case 5:
            arr = createTabDrawables(primaryColor, bounds);
            break;
        case 6:
            arr = createShadowedButtonDrawables(primaryColor, bounds, isSelected);
            break;
        }
        return arr;
    }
}
