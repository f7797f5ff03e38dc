/*
 * Shows an image as the background of a TextView-based real view and runs its "onclick" handler on
 * a short tap. mouldH picks the image source. With a CSS style it uses the background-image
 * resource, or the src property when that is empty, and then scales to the CSS width and height.
 * Without a style it loads src and sizes the layout to the bitmap. getImgFromSRC loads local
 * images at once and hands http or ewp_local addresses to a background ImageLoadTask. Images that
 * load later do not pass through the scaling done here.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.utils.Utils;

import unnamed.ImageLoadTask;

public class LPImageItem extends Component {
	private boolean hyperLink;
	private String description;
	private String uri;

	public class MyLPImageItem extends TextView implements CompositedComponent {
		public MyLPImageItem(Context context) {
			super(context);
			this.setFocusable(focusable());
		}

		@Override
		public Component composited() {
			return LPImageItem.this;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			boolean result = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xDown_ = event.getX();
				yDown_ = event.getY();
				requestFocus();
				invalidate();
				result = true;
				break;

			case MotionEvent.ACTION_UP:
				long currentTime = System.currentTimeMillis();
				// 防连点
				long diffTime = currentTime - LASTCLICKTIME;
				if (diffTime < 0) {
					LASTCLICKTIME = currentTime;
				} else {
					if (diffTime < jetLag_) {
						LASTCLICKTIME = currentTime;
						// A tap inside the jetLag_ window leaves the switch with result still
						// false and no click.
						break;
					} else {
						LASTCLICKTIME = currentTime;
					}
				}
				int x = (int) event.getX();
				int y = (int) event.getY();
				// 如果仅点击
				if (Math.abs(x - xDown_) > offset_
						|| Math.abs(y - yDown_) > offset_) {
					break;
				} else {
					result = onClick((String) composited().property_.get("onclick"));
				}
				invalidate();
				break;

			case MotionEvent.ACTION_MOVE:
				moveY(yDown_, event.getY());
				break;

			default:
				result = super.onTouchEvent(event);
				break;
			}

			return result;

		}
	}

	@Override
	public void initRealView(Activity parent, String context) {
		realView_ = new MyLPImageItem(parent);
	}

	public boolean isHyperLink() {
		return hyperLink;
	}

	public String linkedUri() {
		return uri;
	}

	@Override
	public void mouldH() throws Exception {
		super.mouldH();
		MyLPImageItem content = (MyLPImageItem) realView_;
		Paint paint_ = content.getPaint();
		paint_.setAntiAlias(true);
		if (cssStyle_ != null) {
			String bgImg = cssStyle_.getProperty("background-image");
			if (bgImg == null || bgImg.equals("")) {
				applyTextStyle();
			} else {
				unFocusImg_ = Utils.getBitmapFromResources(getContext(), bgImg);
				scaleImage();
				if (unFocusImg_ != null) {
					BitmapDrawable bgImgBm = new BitmapDrawable(unFocusImg_);
					content.setBackgroundDrawable(bgImgBm);
				}
				// focusImg_ is a gray copy of the unscaled-then-scaled background, used as the
				// focused look.
				focusImg_ = Utils.getGrayBitmap(unFocusImg_);
			}
		} else {
			getImgFromSRC();
			if (unFocusImg_ != null) {
				AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getLayoutParams();
				// With no CSS style, the layout takes the bitmap's exact pixel size, unscaled.
				params.width = unFocusImg_.getWidth();
				params.height = unFocusImg_.getHeight();
				setLayoutParams(params);
			}
		}
	}

	public void getImgFromSRC() {
		String url = (String) property_.get("src");

		if (url != null) {
			int scaleX = width_;
			int scaleY = height_;
			// Size hints come from the address. For example, "...&w=120&h=80" gives 120 by 80. The
			// "&w=" part must come before "&h=" and both values must be plain integers, or
			// substring or parseInt throws.
			if (url != null && url.contains("&w=") && url.contains("&h=")) {
				int s1 = url.indexOf("&w=");
				int s2 = url.indexOf("&h=");
				String scale1 = url.substring(s1 + 3, s2);
				String scale2 = url.substring(s2 + 3);
				scaleX = Integer.parseInt(scale1);
				scaleY = Integer.parseInt(scale2);
			}
			if (url.startsWith("ewp_local")) {
				downloadImage(url, scaleX, scaleY);
			} else if (url.startsWith("http")) {
				downloadImage(url, scaleX, scaleY);
			} else if (url.startsWith("local") || url.startsWith("/")) {
				String localReps;
				if (url.startsWith("local")) {
					// "local:name" keeps the text after the six-character prefix, trimmed. "/name"
					// drops only the slash.
					int start = url.indexOf("local:");
					localReps = url.substring(start + 6).trim();
				} else {
					localReps = url.substring(1);
				}
				unFocusImg_ = Utils.getBitmapFromResources(getContext(),
						localReps);
				if (unFocusImg_ != null) {
					realView_.setBackgroundDrawable(new BitmapDrawable(
							unFocusImg_));
				} else if (Utils.isDevelopmentMode()) {
					// In development mode, a resource that is not found locally is fetched
					// asynchronously instead.
					Utils.downloadImageFromRemoteByPostAsyn(localReps, this);
				}
			}
		}
	}

	public void downloadImage(String url, int width, int height) {
		if (url != null) {
			// The width and height arguments are not passed on; the task gets the component and
			// the address.
			new WaitDialog()
					.addBgTask(new ImageLoadTask(this, 0, url));
		}
	}

	private void applyTextStyle() {
		getImgFromSRC();
		scaleImage();
	}

	/**
	 * Only called from mouldH when cssStyle_ is not null, since it reads width and height from
	 * that style.
	 */
	private void scaleImage() {
		if (unFocusImg_ != null) {
			float scaleX = 0.0f;
			float scaleY = 0.0f;
			String sx = cssStyle_.getProperty("width");
			String sy = cssStyle_.getProperty("height");
			sx = fixedPX(sx);
			sy = fixedPX(sy);
			float xValue = !TextUtils.isEmpty(sx) ? Float.parseFloat(sx) : 0.0f;
			float yValue = !TextUtils.isEmpty(sy) ? Float.parseFloat(sy) : 0.0f;
			// Equal nonzero width and height both use the X scale, so a square stays square on
			// screens whose X and Y factors differ.
			if (xValue != 0.0f && xValue == yValue) {
				scaleX = Utils.getScaledValueX(xValue);
				scaleY = scaleX;
			} else {
				scaleX = Utils.getScaledValueX(xValue);
				scaleY = Utils.getScaledValueY(yValue);
			}
			if (scaleX > 0 && scaleY > 0
					&& (scaleX != unFocusImg_.getWidth() || scaleY != unFocusImg_
							.getHeight())) {

				unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_,
						(int) (scaleX), (int) (scaleY), true);
			} else if (scaleX > 0 && scaleY <= 0
					&& scaleX != unFocusImg_.getWidth()) {
				scaleY = (scaleX * unFocusImg_.getHeight())
						/ unFocusImg_.getWidth();
				unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_,
						(int) (scaleX), (int) (scaleY), true);
			} else if (scaleX <= 0 && scaleY > 0
					&& scaleY != unFocusImg_.getHeight()) {
				scaleX = (scaleY * unFocusImg_.getWidth())
						/ unFocusImg_.getHeight();
				unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_,
						(int) (scaleX), (int) (scaleY), true);
			} else if (scaleX <= 0 && scaleY <= 0) {
				scaleX = unFocusImg_.getWidth();
				scaleY = unFocusImg_.getHeight();
			}
			AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) getLayoutParams();
			params.width = (int) (scaleX);
			params.height = (int) (scaleY);
			setLayoutParams(params);

		}
	}

	public void setDescriptionText(String description) {
		this.description = description;
	}

	public void setHyperLink(boolean flag) {
		hyperLink = flag;
	}

	public void setImage(Bitmap bitmap) {
		unFocusImg_ = bitmap;
	}

	public void setLinkedUri(String string) {
		uri = string;
	}

	/**
	 * A non-null href turns the item into a focusable link; null clears the link and focus.
	 */
	public void setToLink(String strHref) {
		if (strHref != null) {
			setHyperLink(true);
			setLinkedUri(strHref);
			this.setFocusable(true);
		} else {
			setHyperLink(false);
			setLinkedUri(null);
			this.setFocusable(false);
		}
	}

}
