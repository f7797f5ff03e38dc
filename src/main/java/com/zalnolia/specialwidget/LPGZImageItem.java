/*
 * Image item that shows a picture from the local cache when cgbUtils already holds it. Otherwise
 * it shows a half-size waiting bitmap while a WaitDialog background task downloads and caches the
 * image, then displays it, or a no-picture bitmap, on the UI thread. An item named "img_progress"
 * instead plays the frame animation as its background. The two placeholder bitmaps are decoded
 * lazily for each item and recycled in releaseResource.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.widget.TextView;

import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.LPMid;
import com.dalvanor.sme.R;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPImageItem;

import java.io.IOException;

public class LPGZImageItem extends LPImageItem {

	private Bitmap waitBitmap_ = null;
	private Bitmap noResultBitmap_ = null;
	private EMPView activity_ = null;
	boolean isExists;

	/**
	 * This per-instance value is joined with the image URL to form this item's key in cgbUtils.m
	 * and h, and onSuccess removes those entries.
	 */
	private int hashCode = hashCode();

	@Override
	public void initRealView(Activity activity, String arg1) {
		realView_ = new MYLPGZImageItem(activity);
	}

	public class MYLPGZImageItem extends MyLPImageItem {
		private Paint paint_ = null;

		public MYLPGZImageItem(Context context) {
			super(context);
			if (paint_ == null) { // 初始化paint
				paint_ = getPaint();
			}
		}

		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}
	}

	@Override
	public void mouldW() throws Exception {
		super.mouldW();

		String name = getPropertyByName("name");

		// 加载进度动画
		if (!TextUtils.isEmpty(name) && name.equals("img_progress")) {
			TextView tv = (TextView) realView_.findViewById(R.id.textView);

			realView_.setBackgroundResource(R.drawable.frame);
			final AnimationDrawable drawable = (AnimationDrawable) realView_
					.getBackground();

			realView_.getContext().getMainLooper();
			// The idle handler starts the animation once the current thread's queue has nothing
			// pending. Returning false removes the handler after that single run.
			Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
				// When the thread is idle, start the animation.
				public boolean queueIdle() {
					drawable.start();
					return false;
				}
			});

		}

	}

	@Override
	public void downloadImage(final String imgUrl, final int width,
			final int height) {
		// getActivity must return an EMPView, or the cast throws.
		activity_ = (EMPView) getActivity();

		isExists = EMPView.mid_.cgbUtils.compare(imgUrl);

		if (isExists) {

			try {

				byte[] bytes = EMPView.mid_.cgbUtils.readImage(imgUrl);

				this.unFocusImg_ = BitmapFactory.decodeByteArray(bytes, 0,
						bytes.length);
				if (unFocusImg_ != null)
					realView_.setBackgroundDrawable(new BitmapDrawable(
							unFocusImg_));

			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		else {

			if (waitBitmap_ == null) {

				BitmapFactory.Options wait_op = new BitmapFactory.Options();
				// inSampleSize 2 decodes at half width and half height, which is a quarter of the
				// pixels.
				wait_op.inSampleSize = 2;
				waitBitmap_ = BitmapFactory.decodeResource(
						activity_.getResources(), R.drawable.read_loding,
						wait_op);
			}
			if (noResultBitmap_ == null) {

				BitmapFactory.Options no_op = new BitmapFactory.Options();
				no_op.inSampleSize = 2;
				noResultBitmap_ = BitmapFactory.decodeResource(
						activity_.getResources(),
						R.drawable.read_no_picture, no_op);
			}
			// The URL stays queued in requestArr_, and the background task downloads only if the
			// URL is still there when the task runs.
			EMPView.requestArr_.add(imgUrl);

			// 延迟加载图片
			setBackgroundDrawable(new BitmapDrawable(waitBitmap_));
			if (imgUrl != null) {
				WaitDialog wd = LPMid.getInstance().waitDialog_;
				wd.addBgTask(new WaitDialog.Task(2) {
					@Override
					public void run(WaitDialog wd) throws Exception {
						if (EMPView.requestArr_.contains(imgUrl)) {
							String url = imgUrl;
							unFocusImg_ = EMPView.mid_.cgbUtils.downloadImg(
									imgUrl, width, height, hashCode);
							// Only a fetched image is saved to the cache. isExists is the field
							// set by the most recent downloadImage call on this item.
							if (unFocusImg_ != null && !isExists) {
								EMPView.mid_.cgbUtils.saveImage(imgUrl,
										EMPView.mid_.cgbUtils
												.Bitmap2Bytes(unFocusImg_));
							}

						}
					}

					@Override
					public void onSuccess(WaitDialog wd) {

						// The views are changed on the UI thread, and a failed download shows the
						// no-picture bitmap.
						activity_.runOnUiThread(new Runnable() {
							public void run() {
								if (unFocusImg_ != null) {
									realView_
											.setBackgroundDrawable(new BitmapDrawable(
													unFocusImg_));

									// Dropping the waiting bitmap makes the next uncached download
									// decode it again.
									waitBitmap_ = null;
								} else {
									try {

										realView_
												.setBackgroundDrawable(new BitmapDrawable(
														noResultBitmap_));
									} catch (Exception e) {
										e.printStackTrace();
									}
								}

								EMPView.mid_.cgbUtils.m
										.remove(imgUrl + "" + hashCode);
								EMPView.mid_.cgbUtils.h
										.remove(imgUrl + "" + hashCode);
								try {
									realView_.postInvalidate();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						});
						super.onSuccess(wd);
					}
				});
			}
		}

	}

	@Override
	public void releaseResource(Component current) {

		// Both placeholders are recycled and cleared, so a later download decodes fresh ones,
		// before the parent releases its own resources.
		if (waitBitmap_ != null && !waitBitmap_.isRecycled()) {
			waitBitmap_.recycle();
			waitBitmap_ = null;
		}
		if (noResultBitmap_ != null && !noResultBitmap_.isRecycled()) {
			noResultBitmap_.recycle();
			noResultBitmap_ = null;
		}

		super.releaseResource(current);
	}
}
