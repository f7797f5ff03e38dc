/*
 * Builds a swipeable image carousel with a row of page dots. mouldW reads the height, src and url
 * properties and creates one Img per src/url pair. Each remote image gets a loading placeholder
 * and is queued for download, while other images are read and decoded at once. initView then puts
 * the Img views into a ViewFlipper with a dot indicator over its bottom edge, and starts a static
 * Timer that advances the page. The timer, touch handling and dot drawing all share
 * currentPageIndex_ and gridcount. Because the timer is static, starting or releasing one carousel
 * stops the timer of any other.
 */
package com.zalnolia.specialwidget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * 广告图片轮播控件
 */
public class LPAdvertisement extends Component {

	/**图片循环播放定时器*/
	static Timer AdvertisementTimer_ = null;

	/**其他点图片*/
	static Bitmap otherPageImg_ = null;

	/**当前点图片*/
	static Bitmap currentPageImg_ = null;

	/**当前页码*/
	int currentPageIndex_ = 0;

	LPAdvertisement itself;

	/**
	 * Set by a qualifying down and cleared once a move flips a page. This way one drag flips at
	 * most one page, and a drag never ends in a link tap.
	 */
	private boolean isTouchUp_ = false;

	/**图片控件高度*/
	int imgHeight_;

	/**总共页数*/
	int gridcount;

	/**
	 * The three vectors are filled only for URLs that cgbUtils.compare rejects, and they are
	 * passed together to downloadImageFromRemote.
	 */
	public Vector<String> imageUrlRemote_;

	public Vector<ImageView> itemRemote_;

	public Vector<Bitmap> imageRemote_;

	ViewFlipper flipper;

	private EMPView empView;
	
	/**
	 * True from construction until the UI-thread runnable has created the flipper.
	 */
	boolean createOver_;

	/** touch的x和y全局 */
	int xDown_, yDown_;

	int xUp_, yUp_;

	String[] news;

	TranslateAnimation translate;

	int index = 0;

	@Override
	public void initRealView(Activity activity, String par) {
		super.initRealView(activity, par);

		realView_ = new MyLPAdvertisement(activity);
	}

	/** 用于上次点击屏幕时刻 */
	private long systemTime_ = 0;

	/** 用于上次点击屏幕前时刻 */
	private long tempsystemTime_ = 0;

	/**
	 * The height is resolved before anything else, because the layout, the placeholder and every
	 * Img are sized to imgHeight_. If "height" is absent, imgHeight_ keeps its previous value,
	 * which starts at 0.
	 */
	@Override
	public void mouldW() throws Exception {
		super.mouldW();
		//图片控件高度处理
		String temp = fixedPX(cssStyle_.getProperty("height"));
		if (temp != null && !temp.equals("")) {
			imgHeight_ = Utils.getScaledValueY(Integer.valueOf(temp));
		}
		//当前view的布局大小位置
		AbsoluteLayout.LayoutParams layoutparams = new AbsoluteLayout.LayoutParams(
				SCREENWIDTH, imgHeight_, 0, 0);
		setLayoutParams(layoutparams);
		//获取src和url属性值
		String imgs = getPropertyByName("src");
		// A missing "src" stays null and is skipped by the null check below.
		if (imgs != null) {
			imgs = URLDecoder.decode(imgs);
		}
		String urls = getPropertyByName("url");
		MyLPAdvertisement tempLpA = (MyLPAdvertisement) realView_;
		//判断属性值是否为空
		if (imgs != null && urls != null) {
			ArrayList<Img> items_ = new ArrayList<Img>();
			//以“;”分割src属性
			String[] temps = imgs.split(";");
			// With src "a;b;c" and url "x;y", the minimum below gives two pages and the third
			// image is dropped.
			String[] index_ = urls.split(";");
			// A url made only of separators, such as ";;", splits to an empty array. The pages
			// then get null links.
			if (index_.length == 0) {
				index_ = new String[temps.length];
			}
			//求取极小值
			int covers_ = Math.min(temps.length, index_.length);
			// Each advertisement keeps its own page count.
			gridcount = covers_;
			//判断总共页数
			if (covers_ > 0) {
				// The placeholder is scaled once and shared by every remote item.
				Bitmap img_resource = BitmapFactory.decodeResource(empView
						.getResources(), R.drawable.adv_read_loading);
				Bitmap _image = EMPView.mid_.cgbUtils.changeSizeByMatrix(
						img_resource, SCREENWIDTH, imgHeight_);

				for (int idx = 0; idx < covers_; idx++) {
					//遍历创建每个轮播图片控件
					Img tempItem_ = new Img(empView);
					String url = temps[idx];

					// When compare is false, the item shows the placeholder now and gets its real
					// bitmap later from the download. Otherwise its bytes are read and decoded
					// here.
					if (!EMPView.mid_.cgbUtils.compare(url)) {

						((Img.MyImg) tempItem_.realView_).setImage(_image);

						if (imageUrlRemote_ == null) {
							imageUrlRemote_ = new Vector<String>();
						}
						imageUrlRemote_.addElement(url);

						if (itemRemote_ == null) {
							itemRemote_ = new Vector<ImageView>();
						}
						itemRemote_.addElement(((Img.MyImg) tempItem_.realView_));

						if (imageRemote_ == null) {
							imageRemote_ = new Vector<Bitmap>();
						}
						imageRemote_.insertElementAt(null, idx);
					} else {
						byte[] data = EMPView.mid_.cgbUtils
								.readImage(url);
						Bitmap imageCache = BitmapFactory
								.decodeByteArray(data, 0, data.length);
						imageCache = EMPView.mid_.cgbUtils
								.changeSizeByMatrix(imageCache, SCREENWIDTH,
										imgHeight_);
						((Img.MyImg) tempItem_.realView_).setImage(imageCache);
					}

					// 设置Img为图片轮播控件
					tempItem_.isGiantstride_ = true;
					tempItem_.setLayoutParams(new LinearLayout.LayoutParams(
							SCREENWIDTH, imgHeight_));

					tempItem_.setToLink(index_[idx]);

					items_.add(tempItem_);
				}
				// lvalue is replaced by the new list whenever both src and url are present.
				if (items_ != null && items_.size() >= 0) {
					lvalue = items_;
				}
			} else {
				// Reached when src splits to nothing, for example ";".
				gridcount = 0;
			}
		}

		// This must run after lvalue and gridcount are set, because initView adds gridcount items
		// taken from lvalue.
		tempLpA.initView();

		if (imageUrlRemote_ != null && imageUrlRemote_.size() > 0) {
			EMPView.mid_.cgbUtils.downloadImageFromRemote(imageUrlRemote_,
					itemRemote_, imageRemote_, "lpadvertisement", SCREENWIDTH,
					imgHeight_);
		}
	}

	List<Img> lvalue;

	public class MyLPAdvertisement extends LinearLayout implements
			CompositedComponent, GestureDetector.OnGestureListener {

		/**
		 * The context must be an EMPView. Views are built on the UI thread, so the flipper is
		 * created there.
		 */
		public MyLPAdvertisement(Context context) {
			super(context);
			empView = (EMPView) context;
			createOver_ = true; 
			empView.runOnUiThread(new Runnable() {
				public void run() {
					flipper = new ViewFlipper(empView);
					createOver_ = false;
				}
			});
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
		}

		@Override
		public Component composited() {
			return LPAdvertisement.this;
		}

		/**
		 * Down, up and move all return true so that this view keeps receiving the rest of the
		 * gesture.
		 */
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			int action = event.getAction();
			boolean result = true;
			switch (action) {
			case MotionEvent.ACTION_DOWN:
				
				xDown_ = (int) event.getX();
				yDown_ = (int) event.getY();
				
				// systemTime_ is the time in ms since the previous down. For downs at 1000 and
				// 1300 it is 300, which is too quick to arm the gesture.
				systemTime_ = System.currentTimeMillis() - tempsystemTime_;
				tempsystemTime_ = System.currentTimeMillis();

				// A down arms the gesture only if it lands more than 50 px from the top and comes
				// over 500 ms after the last down. The flag is not cleared here, so a flag left
				// set by an earlier tap stays set.
				if (yDown_ > 50 && systemTime_ > 500 && yDown_ > 25) {
					isTouchUp_ = true;
				}

				break;
			case MotionEvent.ACTION_UP:
				//获取抬起时的坐标
				xUp_ = (int) event.getX();
				yUp_ = (int) event.getY();
				// A tap means the finger moved at most 5 px on each axis.
				if (Math.abs(xDown_ - xUp_) <= 5
						&& Math.abs(yDown_ - yUp_) <= 5 && yDown_ > 25
						&& yUp_ > 25 && isTouchUp_) {
					Img coverImg = (lvalue != null && currentPageIndex_ < lvalue.size())
							? lvalue.get(currentPageIndex_) : null;
					if (coverImg != null) {
						if (coverImg.linkAddr_ != null) {
							// Auto-rotation is stopped before the link opens, and nothing here
							// restarts it.
							try {
								// 判断循环是否为空
								if (AdvertisementTimer_ != null) {
									// 暂停滚动
									AdvertisementTimer_.cancel();
									AdvertisementTimer_ = null;
								}
								//轮播图打开链接
								coverPressed(coverImg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				xUp_ = (int) event.getX();
				yUp_ = (int) event.getY();
				// The first move beyond 5 px horizontally flips one page, then the flag is
				// cleared.
				if (isTouchUp_ && Math.abs(xDown_ - xUp_) > 5) {
					if (gridcount > 1) {
						if (xUp_ < xDown_) {
							currentPageIndex_++;
							// With 3 pages, moving left from page 2 wraps to page 0.
							currentPageIndex_ %= gridcount;
							// 添加动画
							flipper.setInAnimation(AnimationUtils.loadAnimation(
									empView, R.anim.push_left_in1));
							flipper.setOutAnimation(AnimationUtils
									.loadAnimation(empView, R.anim.push_left_out1));
							flipper.showNext();
							tv__indicator_container.invalidate();
						} else {
							currentPageIndex_--;
							if (currentPageIndex_ < 0) {
								// With 3 pages, moving right from 0 gives -1 + 3 = 2.
								currentPageIndex_ = gridcount
										+ currentPageIndex_;
							}
							// 添加动画
							flipper.setInAnimation(AnimationUtils.loadAnimation(
									empView, R.anim.push_right_in1));
							flipper.setOutAnimation(AnimationUtils
									.loadAnimation(empView, R.anim.push_right_out1));
							flipper.showPrevious();
							tv__indicator_container.invalidate();
						}
					}// end if

					isTouchUp_ = false;

				}

				break;
			default:
				result = super.onTouchEvent(event);
			}
			return result;
		}

		private void coverPressed(Img coverImg) throws Exception {
			// Links that are empty or only whitespace are ignored.
			if (coverImg.linkAddr_ != null && !"".equals(coverImg.linkAddr_.trim())) {
				EMPView.mid_.cgbUtils.dealWithLink(coverImg.linkAddr_, empView);
			}
		}

		/**
		 * Called on the UI thread, runOnUiThread runs the runnable at once, so flipper is set
		 * before it is used below.
		 */
		public void initView() {
			//判断实体容器是否为空
			if (flipper == null) {
				empView.runOnUiThread(new Runnable() {
					public void run() {
						flipper = new ViewFlipper(empView);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				});
			}

			// The layout is built only once. Later calls skip to restarting the timer.
			if (flipper.getChildCount() <= 0) {
				rel_advert_content = new RelativeLayout(empView);
				rel_advert_content.setLayoutParams(new LinearLayout.LayoutParams(
						android.view.ViewGroup.LayoutParams.FILL_PARENT,
						android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
				lyp = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, imgHeight_);
				lyp.addRule(RelativeLayout.ALIGN_TOP);
				lyp.addRule(RelativeLayout.ALIGN_LEFT);
				flipper.setLayoutParams(lyp);
				// The negative top padding shifts the images up 5 px.
				flipper.setPadding(0, -5, 0, 0);
				for (int i = 0; i < gridcount; i++) {
					final Img miv = lvalue.get(i);
					miv.setLayoutParams(new LinearLayout.LayoutParams(
							android.view.ViewGroup.LayoutParams.FILL_PARENT,
							imgHeight_));

					empView.runOnUiThread(new Runnable() {
						public void run() {
							flipper.addView(miv.realView_);
						}
					});
				}// end for
				tv__indicator_container = new TV(empView);
				// The id lets the indicator align to the flipper's bottom through ALIGN_BOTTOM.
				flipper.setId(1);
				tv__indicator_container.setGravity(Gravity.CENTER_HORIZONTAL);
				lyp = new RelativeLayout.LayoutParams(SCREENWIDTH, Utils
						.getScaledValueY(24.0F));
				lyp.addRule(RelativeLayout.ALIGN_BOTTOM, flipper.getId());
				tv__indicator_container.setLayoutParams(lyp);
				// The background is transparent so the images show under the dots.
				tv__indicator_container.setBackgroundColor(Color
						.parseColor("#00000000"));
				rel_advert_content.addView(flipper);
				rel_advert_content.addView(tv__indicator_container);

				addView(rel_advert_content);
			}

			if (gridcount > 1) {
				// 取消已存在的定时器
				if (AdvertisementTimer_ != null) {
					AdvertisementTimer_.cancel();
					AdvertisementTimer_ = null;
				}

				AdvertisementTimer_ = new Timer();

				// 第一次进页面,当前页为0
				currentPageIndex_ = 0;

				// The first switch comes after 7000 ms and then every 4000 ms. Timer threads may
				// not touch views, so each step is posted to the UI thread.
				AdvertisementTimer_.schedule(new TimerTask() {

					public void run() {
						empView.runOnUiThread(new Runnable() {
							public void run() {
								currentPageIndex_++;
								currentPageIndex_ %= gridcount;
								// 添加动画
								flipper.setInAnimation(AnimationUtils
										.loadAnimation(empView,
												R.anim.push_left_in1));
								flipper.setOutAnimation(AnimationUtils
										.loadAnimation(empView,
												R.anim.push_left_out1));
								flipper.showNext();
								tv__indicator_container.invalidate();
							}
						});
					}
				}, 7000, 4000);// 7秒后开始，每4秒切换一次
			}// end if
		}

		/**
		 * These listener methods do nothing; paging is driven by onTouchEvent.
		 */
		public boolean onDown(MotionEvent arg0) {
			return false;
		}

		public boolean onFling(MotionEvent arg0, MotionEvent arg1,
				float arg2, float arg3) {
			return false;
		}

		public void onLongPress(MotionEvent arg0) {

		}

		public boolean onScroll(MotionEvent arg0, MotionEvent arg1,
				float arg2, float arg3) {
			return false;
		}

		public void onShowPress(MotionEvent arg0) {

		}

		public boolean onSingleTapUp(MotionEvent arg0) {
			return false;
		}

	}

	RelativeLayout rel_advert_content;

	/**
	 * Reused, first for the flipper's params and then for the indicator's.
	 */
	RelativeLayout.LayoutParams lyp;

	TextView tv__indicator_container;

	/**
	 * 负责轮转围内部的滚动点填充
	 */
	final class TV extends TextView {

		/**
		 * The dot bitmaps are static, so they are decoded once and shared by every indicator.
		 */
		public TV(Context context) {
			super(context);
			if (otherPageImg_ == null) {
				otherPageImg_ = BitmapFactory.decodeResource(this
						.getResources(), R.drawable.grayspot);
			}
			if (currentPageImg_ == null) {
				currentPageImg_ = BitmapFactory.decodeResource(this
						.getResources(), R.drawable.lightspot);
			}
		}

		@Override
		protected void onDraw(Canvas canvas_) {
			Paint paint_ = new Paint();

			int x;
			if (gridcount % 2 == 0) {
				// Dots are 20 px apart. With SCREENWIDTH 480 and 4 pages, x = 240 - 40 + 10 = 210,
				// so dots sit at 210, 230, 250 and 270. With 3 pages, x = 220.
				x = SCREENWIDTH / 2 - gridcount / 2 * 20 + 10;
			} else {
				x = SCREENWIDTH / 2 - gridcount / 2 * 20;
			}
			for (int i = 0; i < gridcount; i++) {
				if (currentPageIndex_ == i) {
					canvas_.drawBitmap(currentPageImg_, 20 * i + x, 2, paint_);
				} else {
					canvas_.drawBitmap(otherPageImg_, 20 * i + x, 2, paint_);
				}
			}
			super.onDraw(canvas_);
		}
	}

	/**
	 * 释放资源，在进入到另外一个界面的时候，必须要去完成的资源释放工作
	 */
	@Override
	public void releaseResource(Component com) {
		// The timer is static, so this also stops auto-rotation for any other carousel.
		if (AdvertisementTimer_ != null) {
			AdvertisementTimer_.cancel();
			AdvertisementTimer_ = null;
		}
	}

}
