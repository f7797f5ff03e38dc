/*
 * Static bitmap helpers load images from resources and assets, split an image into mirrored
 * halves, stretch a button image to a width, and scale by a matrix. An instance also lazily caches
 * two asset backgrounds. Most helpers swallow failures and return null or their input, so callers
 * must check results. The scaleImage overload taking dstWidth recycles its input whenever it
 * builds a new bitmap.
 */
package com.zalnolia.tools.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.zalnolia.tools.utils.Utils;

import java.io.InputStream;

/**
 * 画像资源仓库
 * 
 * 
 */
public class ImageRepository {

    /**
     * Each half is width / 2 wide, so an odd width drops the last column (5 px gives columns 0-1
     * and 2-3); a 1 px wide source makes the bitmap calls throw, and the method logs and returns
     * null. Result order is left, right, mirrored left, mirrored right.
     */
    private static Bitmap[] splitAndMirrorHalves(Bitmap bitmap) {
        Bitmap result[] = null;
        try {
            int width = bitmap.getWidth() / 2;
            int height = bitmap.getHeight();
            int rightBytes[] = new int[width * height];
            int leftBytes[] = new int[width * height];
            int mirroredRightBytes[] = new int[width * height];
            int mirroredLeftBytes[] = new int[width * height];
            Bitmap leftBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height);
            Bitmap rightBitmap = Bitmap.createBitmap(bitmap, width, 0, width, height);
            leftBitmap.getPixels(leftBytes, 0, width, 0, 0, width, height);
            rightBitmap.getPixels(rightBytes, 0, width, 0, 0, width, height);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Column x takes column width - 1 - x of the same row, so with width 4 column
                    // 0 takes column 3.
                    mirroredRightBytes[y * width + x] = rightBytes[y * width + width - x - 1];
                    mirroredLeftBytes[y * width + x] = leftBytes[y * width + width - x - 1];
                }
            }
            Bitmap mirroredRightBitmap = Bitmap.createBitmap(mirroredRightBytes, width, height, Bitmap.Config.ARGB_8888);
            Bitmap mirroredLeftBitmap = Bitmap.createBitmap(mirroredLeftBytes, width, height, Bitmap.Config.ARGB_8888);
            result = new Bitmap[4];
            result[0] = leftBitmap;
            result[1] = rightBitmap;
            result[2] = mirroredLeftBitmap;
            result[3] = mirroredRightBitmap;
        } catch (Exception exception) {
            Utils.printException(exception);
        }
        return result;
    }

    public static Bitmap decodeBitmap(Resources res, int id) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            // inPurgeable is set through reflection, so a runtime without that field just skips
            // the option; a failed decode yields null.
            BitmapFactory.Options.class.getField("inPurgeable").set(options, true);
        } catch (Exception exception) {
        }
        Bitmap bitmap = null;
        try {
            bitmap = BitmapFactory.decodeResource(res, id, options);
        } catch (Exception exception) {
        }
        return bitmap;
    }

    /**
     * Scales all four pieces to size by sizeH; returns null when the split failed.
     */
    public static Bitmap[] getArrowIcon(Bitmap source, int size, int sizeH) {
        Bitmap[] boldIcot = null;
        Bitmap[] result = splitAndMirrorHalves(source);
        int count = 0;
        if (result != null) {
            count = result.length;
        }
        if (count > 0) {
            boldIcot = new Bitmap[count];
        }
        for (int i = 0; i < count; i++) {
            boldIcot[i] = Bitmap.createScaledBitmap(result[i], size, sizeH, true);
        }
        return boldIcot;
    }

    public static Bitmap getImageFromAssetFile(Context context, String filename) {
        Bitmap image = null;
        try {
            AssetManager am = context.getAssets();
            InputStream is = am.open(filename);
            image = BitmapFactory.decodeStream(is);
            is.close();
        } catch (Exception exception) {
        }
        return image;
    }

    /**
     * Stretches the source to width. Each row copies the w pixels, repeats the last pixel up to
     * column z, then copies pixels backwards from the row end.
     */
    public static Bitmap makeButton(Bitmap source, int width) {
        int w = source.getWidth();
        int h = source.getHeight();
        // For w = 3 and width = 8, z = 5 and row abc becomes a b c c c c b a. When width is at
        // most 2w there are no repeats (w = 4, width = 6 gives a b c d d c), and when width < w
        // each row is cut to width.
        int z = Math.max(width - w, w);
        int[] pix = new int[w * h];
        int[] button = new int[width * h];
        source.getPixels(pix, 0, w, 0, 0, w, h);
        int rowCount = 0;
        int i = 0;
        int k = 0;
        for (i = 0; i < h; i++) {
            // Moves the source index back to the start of row i, since the backward pass left it
            // inside the previous row.
            if (i > 0) {
                int rowDelta = i * w;
                rowCount = rowDelta;
            }
            for (int j = 0; j < w && j < width; j++) {
                button[k] = pix[rowCount];
                rowCount++;
                k++;
            }
            // Steps back to the row's last copied pixel, where the repeat and backward passes
            // start.
            rowCount--;
            for (int j = w; j < z; j++) {
                button[k] = pix[rowCount];
                k++;
            }
            for (int j = z; j < width; j++) {
                button[k] = pix[rowCount];
                rowCount--;
                k++;
            }
        }
        return Bitmap.createBitmap(button, width, h, Bitmap.Config.ARGB_8888);
    }

    public static final void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Height stays unless zoomIn scales it by the same factor: 200x100 to 100 gives 100x50 with
     * zoomIn and 100x100 without. On success oldBmp is recycled and must not be used again; an
     * equal width returns oldBmp itself.
     */
    public static final Bitmap scaleImage(Bitmap oldBmp, int dstWidth, boolean zoomIn, boolean zoomOut,
            boolean hasShade) {
        try {
            int srcWidth = oldBmp.getWidth();
            int srcHeight = oldBmp.getHeight();
            if (dstWidth != srcWidth) {
                float scaleX = (float) dstWidth / srcWidth;
                float scaleY = 1;
                if (zoomIn) {
                    scaleY = scaleX;
                }
                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleY); // 长和宽放大缩小的比例
                Bitmap newbm = Bitmap.createBitmap(oldBmp, 0, 0, srcWidth, srcHeight, matrix, true);
                recycleBitmap(oldBmp);
                return newbm;
            }
        } catch (Exception e) {
            Utils.printException(e);
        }
        return oldBmp;

    }

    /**
     * With assignedh the width follows the height ratio using integer division (200x100 to height
     * 50 gives 100x50); without it only the height changes. oldBmp is not recycled, and a failure
     * returns null.
     */
    public static final Bitmap scaleImage(Bitmap oldBmp, boolean assignedh, int dstHeight, boolean zoomIn,
            boolean zoomOut) {
        try {
            int imageWidth = oldBmp.getWidth();
            if (assignedh) {
                imageWidth = imageWidth * dstHeight / oldBmp.getHeight();
            }
            Matrix matrix = new Matrix();
            // 按目标宽高换算缩放比例
            matrix.postScale((float) imageWidth / oldBmp.getWidth(), (float) dstHeight / oldBmp.getHeight());
            Bitmap newbmp = Bitmap.createBitmap(oldBmp, 0, 0, oldBmp.getWidth(), oldBmp.getHeight(), matrix, true);
            return newbmp;
        } catch (Exception e) {
            Utils.printException(e);
            return null;
        }

    }

    /**
     * Loaded on first request per instance; a failed load stays null, so the next call tries the
     * asset again.
     */
    private Bitmap cachedSelectedMenu;
    private Bitmap cachedTabBackground;

    public Bitmap selectedMenuBackground(Context context) {
        if (cachedSelectedMenu == null) {
            cachedSelectedMenu = getImageFromAssetFile(context, "selectedmenubg.png");
        }
        return cachedSelectedMenu;
    }

    public Bitmap tabBackground(Context context) {
        if (cachedTabBackground == null) {
            cachedTabBackground = getImageFromAssetFile(context, "tabbarbg.png");
        }
        return cachedTabBackground;
    }

}
