/*
 * Models one map tile: a longitude/latitude bounding box, a grid position, a decoded bitmap and a
 * load state. A loader streams plain or compressed image bytes through the stream overload of
 * loadImage. That method reports progress to the repository's outstanding-byte counter, and
 * decodes the bitmap only if the tile's box still equals the requested one. draw paints the
 * matching part of the bitmap when the state is normal, and otherwise a gray placeholder with a
 * status label. Calling setStateEmpty during a load raises a flag that the read loop checks
 * between chunks so it can abandon the stream.
 */
package com.zalnolia.CGBMap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.zalnolia.tools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class LPMapTile {
    /**
     * State codes held in state_; draw shows any value not listed in its switch as "Error.".
     */
    private static final int EMPTY = 0;
    private static final int LOADING = 1;
    private static final int NORMAL = 2;
    private static final int ERROR = 3;
    private static final int CANCELLED = 4;

    int state() {
        return state_;
    }

    public boolean cancelled() {
        return state_ == CANCELLED;
    }

    public boolean loading() {
        return state_ == LOADING;
    }

    public boolean empty() {
        return state_ == EMPTY;
    }

    public boolean normal() {
        return state_ == NORMAL;
    }

    public boolean error() {
        return state_ == ERROR;
    }

    public int row() {
        return row_;
    }

    public int col() {
        return col_;
    }

    public void setPosition(int row, int col) {
        row_ = row;
        col_ = col;
    }

    /**
     * This constructor leaves repo_ null, and the stream loadImage calls repo_ before anything
     * else, so only tiles built with a repository can stream.
     */
    public LPMapTile() {
        state_ = EMPTY;
        mapImage_ = null;
        loadingInterrupted_ = false;

        bbox_ = new LPMapBoundingBox();
    }

    public LPMapTile(LPMapViewLT repo) {
        state_ = EMPTY;
        mapImage_ = null;
        loadingInterrupted_ = false;

        repo_ = repo;

        bbox_ = new LPMapBoundingBox();
    }

    public void setStateEmpty() {
        synchronized (this) {
            // An interrupted load is not ended here; the reader notices the flag after its next
            // chunk, closes the stream and returns null.
            if (state_ == LOADING)
                loadingInterrupted_ = true;

            state_ = EMPTY;
        }
    }

    public void setStateNormal() {
        synchronized (this) {
            state_ = NORMAL;
        }
    }

    public void setBoundingBox(int minlon, int minlat, int maxlon, int maxlat) {
        bbox_.assign(minlon, minlat, maxlon, maxlat);
    }

    public LPMapBoundingBox bbox() {
        return bbox_;
    }

    public LPMapBoundingBox getIntersection(LPMapBoundingBox bbox) {
        return bbox_.getIntersection(bbox);
    }

    /**
     * srcBox is turned into pixel coordinates of the tile image with 128 passed as the size;
     * maxLat gives the top edge and minLat the bottom.
     */
    public void draw(Canvas canvas, LPMapBoundingBox srcBox, Bitmap imZoom, int destX, int destY) {
        Paint paint = new Paint();
        String info;
        int minx = bbox_.lonToX(srcBox.minLon(), 128);
        int miny = bbox_.latToY(srcBox.maxLat(), 128);
        int maxx = bbox_.lonToX(srcBox.maxLon(), 128);
        int maxy = bbox_.latToY(srcBox.minLat(), 128);

        switch (state_) {
            case EMPTY:
                info = "Init...";
                break;
            case LOADING:
                info = "Loading...";
                break;
            case CANCELLED:
                info = "Stopped.";
                break;
            case NORMAL:
                if (mapImage_ != null) {
                    Utils.printOutToConsole("At " + destX + "," + destY + " map:" + mapImage_.toString() + "," + minx + "," + miny + "," + maxx + "," + maxy);
                    // The destination rectangle has the same width and height as the source, so
                    // the crop is copied unscaled; a normal tile with no bitmap draws nothing and
                    // skips the placeholder.
                    canvas.drawBitmap(mapImage_, new Rect(minx, miny, maxx, maxy), new Rect(destX, destY, destX + (maxx - minx), destY + (maxy - miny)), new Paint());
                }
                return;
            default:
                info = "Error.";
                break;
        }

        int width = maxx - minx, height = maxy - miny;

        paint.setColor(0xFFB0B0B0);
        // With imZoom given, only a label strip a third of the width and 16 pixels tall is filled,
        // with the outline stroked; otherwise the whole area is filled and the label sits halfway
        // down.
        if (imZoom != null) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(destX, destY, destX + width / 3, destY + 16, paint);

            paint.setColor(0xFF000000);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(destX, destY, destX + width, destY + height, paint);

            paint.setColor(0xFFF5385F);
            canvas.drawText(info, destX + 2, destY, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(destX, destY, destX + width, destY + height, paint);

            paint.setColor(0xFF000000);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(destX, destY, destX + width, destY + height, paint);

            paint.setColor(0xFFF5385F);
            canvas.drawText(info, destX, destY + height / 2, paint);
        }

    }

    public void setStateLoading() {
        synchronized (this) {
            state_ = LOADING;
        }
    }

    /**
     * A null array leaves the state unchanged, and the repository counter is not touched.
     */
    public void loadImage(byte[] image) {
        if (image != null) {
            mapImage_ = BitmapFactory.decodeByteArray(image, 0, image.length);
            setStateNormal();
        }
    }

    /**
     * Reads 512-byte chunks; a length of -1 means the size is unknown. For a known length the
     * counter changes by zero overall, for example +1000, then -512, then -488.
     */
    public byte[] loadImage(InputStream inputStream, int length, LPMapBoundingBox bbox,boolean isComplexImg) throws Exception {
        byte[] byteInput = new byte[512];
        byte[] ret = null;

        ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream(1024);
        repo_.updateOutstandingTileBytes(length);

        try {
            if (length != -1) {
                // The loop stops once the requested box differs from the tile's own box, meaning
                // the tile was reassigned.
                while (length > 0 && bbox.isSame(bbox())) {
                    int readen = inputStream.read(byteInput, 0, (int) (length < byteInput.length ? length : byteInput.length));
                    if (readen == -1) break;
                    imageBuffer.write(byteInput, 0, readen); // Assume readen will always be smaller than or equal to size of byteInput
                    repo_.updateOutstandingTileBytes(-readen);
                    length -= readen;

                    // The unread remainder is returned to the counter and length is zeroed, so the
                    // finally block does not subtract it again; the state is left as it is.
                    if (loadingInterrupted_) {
                        inputStream.close();
                        loadingInterrupted_ = false;

                        repo_.updateOutstandingTileBytes(-length);
                        length = 0;
                        return null;
                    }
                }
            } else {
                while (true) {
                    int readen = inputStream.read(byteInput, 0, byteInput.length);
                    if (readen == -1 || !bbox.isSame(bbox()))
                        break;

                    imageBuffer.write(byteInput, 0, readen); // Assume readen will always be smaller than or equal to size of byteInput
                    repo_.updateOutstandingTileBytes(-readen);
                    length -= readen;

                    if (loadingInterrupted_) {
                        inputStream.close();
                        loadingInterrupted_ = false;
                        repo_.updateOutstandingTileBytes(-length);
                        length = 0;
                        return null;
                    }
                }
            }
        } catch (Exception e) {
            // Bytes read before the failure still go on to decoding below, and a successful decode
            // then resets the state to normal.
            setStateError();
        } finally {
            // Gives back the bytes never read when the stream ended early or the box changed.
            if (length > 0)
                repo_.updateOutstandingTileBytes(-length);

            inputStream.close();
        }

        // Nothing read means error, and ret stays null.
        if (imageBuffer.size() == 0)
            setStateError();
        else {
            ret = imageBuffer.toByteArray();

            if (isComplexImg) {
                ret = Utils.gunzip(ret);
            }

            imageBuffer.close();
            try {
                // The box is checked again because it can change while the bytes are being
                // decompressed.
                if (bbox.isSame(bbox()) && ret != null) {
                    mapImage_ = BitmapFactory.decodeByteArray(ret, 0, ret.length);
                } else {
                    setStateError();
                    return null;
                }
            }catch(Exception e)
            {
                Utils.LogD("LPC","MapTile-loadImage-e:"+e.toString());
                setStateError();
                return null;
            }catch(Error err)
            {
                // An Error thrown while decoding, such as OutOfMemoryError, is only logged; null
                // is returned and the state is not changed.
                Utils.LogD("LPC","MapTile-loadImage-err:"+err.toString());
                return null;
            }catch(Throwable tab)
            {
                Utils.LogD("LPC","MapTile-loadImage-tab:"+tab.toString());
                return null;
            }

            // When isComplexImg is set, the returned array holds the bytes after Utils.gunzip, not
            // the raw stream bytes.
            setStateNormal();
        }

        return ret;
    }

    public void setStateError() {
        synchronized (this) {
            state_ = ERROR;
        }
    }

    private int row_, col_;
    private int state_ = EMPTY;
    private Bitmap mapImage_ = null;
    /**
     * Set by setStateEmpty and cleared by the stream loadImage once it stops reading.
     */
    private boolean loadingInterrupted_ = false;

    private LPMapBoundingBox bbox_;

    /**
     * Receives the byte-count updates made while streaming.
     */
    private LPMapViewLT repo_;
}
