/*
 * Shows a spinning loading bitmap. mouldH loads "progress1" at 30 scaled pixels wide, keeping its
 * aspect ratio. When initRealView was called with showLoadingBg, it also loads "progressloadingb"
 * stretched to the full size as a background. So initRealView must run before mouldH. Each onDraw
 * rotates the image 22.5 degrees further about its center, centers it in the view and requests the
 * next frame.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.View;

import com.zalnolia.tools.utils.Utils;

import java.util.Timer;

/**
 * 转向的圆圈
 * 
 */
public class LPLoadingView extends Component {

	/**
	 * After 16 steps of 22.5 the angle is exactly 360, because 22.5 is exact in float. That makes
	 * the equality reset to 0 hit.
	 */
	private float rotationAngle;

	Matrix matrix;

	public boolean isShowLoadingBg_ = false;

	Timer timer;

	private Paint paint;

	class SpinnerView extends View implements CompositedComponent {
		public SpinnerView(Context context) {
			super(context);
			if(matrix == null)
				matrix = new Matrix();
			
			if(timer == null)
				timer = new Timer();
		}

		public Component composited() {
			return LPLoadingView.this;
		}

		public void onDraw(Canvas canvas) {
			matrix.setRotate(rotationAngle, focusImg_.getWidth() >> 1, focusImg_
					.getHeight() >> 1);
			// Rotation is about the bitmap's own center, and this translation then centers it in
			// the view.
			matrix.postTranslate((width_ - focusImg_.getWidth()) >> 1,
					(height_ - focusImg_.getHeight()) >> 1);
			// 每次旋转的角度
			rotationAngle += 22.5d;
			if (rotationAngle == 360) {
				// 到360后将旋转角度清零
				rotationAngle = 0;
			}

			// 画背景
			if (isShowLoadingBg_) {
				canvas.drawBitmap(unFocusImg_, 0, 0, paint);
			}

			canvas.drawBitmap(focusImg_, matrix, paint);

			// Asking for another draw from within onDraw keeps the spinner animating without a
			// timer.
			postInvalidate();

		}
	}

	public void initRealView(Activity activity, String string,
			boolean showLoadingBg) {
		realView_ = new SpinnerView(activity);
		isShowLoadingBg_ = showLoadingBg;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.WHITE);
		paint.setFilterBitmap(true);

	}

	public void mouldH() throws Exception {
		if (focusImg_ == null) {
			focusImg_ = Utils.getBitmapFromResources(getContext(), "progress1");
			int w = Utils.getScaledValueX(30);
			// Height keeps the aspect ratio: a 60x40 image scaled to w 30 gives h 20.
			int h = (focusImg_.getHeight() * w) / focusImg_.getWidth();
			focusImg_ = Bitmap.createScaledBitmap(focusImg_, w, h, true);
		}
		if (unFocusImg_ == null && isShowLoadingBg_) {
			unFocusImg_ = Utils.getBitmapFromResources(getContext(),
					"progressloadingb");
			unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_, width_,
					height_, true);
		}
	}
}
