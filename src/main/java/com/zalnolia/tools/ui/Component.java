/*
 * Base class for the widgets built from an HTML-like page, each wrapping an Android View in
 * realView_ and keeping tag values in property_, parser attributes in attributes_ and CSS in
 * cssStyle_. Layout runs through mouldAndLayout: mouldW picks a width, a layout lays out its
 * children recursively, mouldH picks a height, and adjustXY places the view at the parent's flow
 * cursors and grows the parent's extents. Script calls go through setPropertyByName and
 * setStyleByName, which store the value and then apply it via applyAttribute or
 * mouldCssStyleByName, handing view work to the UI thread (thread id 1 in this code). Forms are
 * serialised by getBuffFromForm, which runs each value through encryptValue, and that derives and
 * caches one AES key and IV in the static KEYTEMP and IVTEMP.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.util.Xml;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.animation.EmpAnimation;
import com.zalnolia.tools.clienthello.ClientHello;
import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.crypto.HMac;
import com.zalnolia.tools.crypto.RSACipher;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Timer;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

import unnamed.SetCssPropertyRunnable;
import unnamed.LoadLocalHtmlRunnable;
import unnamed.ExitAppRunnable;
import unnamed.DialogDismissListener;
import unnamed.SetHintRunnable;
import unnamed.SetTextRunnable;
import unnamed.UpdateTextRunnable;
import unnamed.SetInnerHtmlTask;
import unnamed.RefreshPartlyComponentRunnable;
import unnamed.ScrollNextPageListener;
import unnamed.PageLoadTask;
import unnamed.FrameLayoutParamsApplier;
import unnamed.FrameLayoutParamsApplierSecond;
import unnamed.FrameLayoutParamsApplierThird;
import unnamed.FrameLayoutParamsApplierFourth;
import unnamed.ComponentAlphaAnimation;
import unnamed.ComponentLayoutParamsApplier;
import unnamed.ComponentVisibilityUpdater;
import unnamed.ComponentViewRemover;

/**
 * <p>
 * Title:Component
 * </p>
 * <p>
 * Description:各控件的基类
 * </p>
 */
public abstract class Component {
	/**
	 * AES key and IV derived once by encryptValue; while both are non-null, every later symmetric
	 * encryption by any component reuses them instead of fetching new server randomness, and this
	 * class never resets them.
	 */
	public static byte[] KEYTEMP = null;
	public static byte[] IVTEMP = null;

	String href_;
	/**
	 * 各控件的样式
	 */
	public CssStyle cssStyle_;
	/**
	 * 实际控件
	 */
	public View realView_;

	/**
	 * Packed ARGB colours whose alpha byte 0xFF makes them fully opaque.
	 */
	public final static int HL_BACKGROUND_COLOR = 0xFF2874DC;
	public final static int HL_TABBAR_COLOR = 0xFF405F87;

	// 根证书
	public final static String RSACipherServerCerfile_ = "rootCA/A1Cert.crt";
	/**
	 * Filled lazily by encryptValue from the asset path above on its first call with a non-null
	 * value and mode, then reused for every RSA encryption in the process.
	 */
	public static Certificate RSACipherServerCer_ = null;

	/**
	 * Default text colour that applyTextStyle gives every styled TextView before any CSS color; a
	 * missing CSS color therefore resets the text to this value.
	 */
	public static int TEXTCOLOR;
	// web标签名
	private String nodeName_;

	protected ComponentListener listener_;
	/**
	 * java标签名
	 */
	private String lpTag_;
	/**
	 * 保存控件的各个属性
	 */
	public HashMap property_;
	/**
	 * 保存控件的属性
	 */
	public HashMap attributes_;

	/**
	 * Explicit logical parent set through setParent; getParent returns it in preference to the
	 * component found from the view hierarchy.
	 */
	public Component parentComponent_;
	/**
	 * 父控件
	 */
	public LPLayout parent_;

	/**
	 * When a parent has this set, the enable, hide and display handlers send an LPSegment's change
	 * to it instead of casting the segment's view parent to LPSegmentLayout.
	 */
	public LPSegmentLayout segmentLayout_;

	protected final static int DEFAULT_STYLE_INDEX = 0;

	/**
	 * For a layout, the flow cursors that adjustXY reads when placing a child; adjustXY reads them
	 * back after calling the parent's setXMax and setYMax to record the new extents.
	 */
	public int yCursor_;
	public int xCursor_;
	/**
	 * When true, adjustXY starts this component at left 0 on a new row; adjustXY also sets it when
	 * the component would overflow the parent's width, and never clears it.
	 */
	public boolean isAfterBr_;
	public boolean isNewLine_;
	public boolean throwPageIsWork_;
	/**
	 * Snapshots of the parent's extents taken just after this component was placed;
	 * setComponentXYAgain restores the parent to the previous visible sibling's snapshot so that
	 * later siblings can be placed again from there.
	 */
	int wMax_;
	int hMax_;
	int xMax_;
	int yMax_;
	int yTop_;
	/**
	 * 本容器中子元素的全高
	 */
	public int hSelfMax_;
	/**
	 * 本容器中子元素的全宽
	 */
	protected int wSelfMax_;
	/**
	 * For an "llv" layout, getLLVTop's result is cached here when still zero and subtracted from a
	 * child's CSS top in adjustXY.
	 */
	protected int llvTop_;
	/**
	 * Default sizes taken from the "Frame_" attribute and scaled by getAcquiescentHeight and
	 * getAcquiescentWidth; 0 when there are no attributes.
	 */
	protected int acquiescentHeight_;
	protected int acquiescentWidth_;
	/**
	 * Unscaled pixel values in the text height formulas: padding counts twice (top and bottom),
	 * and line spacing is added once between each pair of lines.
	 */
	int paddingUnit_ = 2;
	/**
	 * Horizontal text offset for LPLabel, set by applyTextStyle for right and center alignment
	 * from width_ and the measured text.
	 */
	int labelOffset_ = 0;
	int lineSpacing_ = 6;

	/**
	 * Reset to null by reSetTextViewLayoutParams each time the text is split into lines again.
	 */
	public float[][] pos_ = null;

	/**
	 * On a parent, adjustXY uses this as the top of the current row when no break occurred; zero
	 * selects the outer margin getVM instead of the gap getVG.
	 */
	public int rowCount_;
	public int left_;
	public int top_;
	/**
	 * 本容器的高宽信息
	 */
	public int height_;
	public int width_;
	public int jetLag_;
	/**
	 * 相对有效
	 */
	private String[] relaEnable_;
	/**
	 * 相对无效
	 */
	private String[] relaDisable_;
	/**
	 * 相对可视
	 */
	private String[] relaVisible_;
	/**
	 * 相对隐藏
	 */
	private String[] relaInvisible_;

	protected final int SIZE_IMGWAITLOAD = 15;
	protected final int SIZE_TABBAR = 16;
	protected final int SIZE_SMALL = 20;
	protected final int SIZE_MEDIUM = 24;
	protected final int SIZE_LARGE = 30;
	/**
	 * Last visibility asked for through setVisible; visible() returns it, and it can be ahead of
	 * realView_ until the posted ComponentVisibilityUpdater runs.
	 */
	public int visibility_ = View.VISIBLE;
	private boolean encrypt_;
	private boolean enabled_ = true;
	private boolean focusableInTouchMode_;

	boolean focusable_;
	private boolean drawBorder_ = true;
	public Bitmap unFocusImg_;
	public Bitmap focusImg_;
	public ArrayList animationChildrenList_;
	public ArrayList childrenList_;
	public GestureDetector mGD_;
	public ScaleGestureDetector mSGD_;
	/**
	 * 3x3 matrix stored row by row as nine floats, starting as identity; setMatrix overwrites
	 * entries by key and getMatrix exports them as m11 to m33.
	 */
	float[] matrix_ = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
	public LPPieChart pieChart_;
	public int animaExeCount_ = 1;
	public float currentAngle_ = 0;
	public boolean isSetStartFunction_ = false;
	public boolean isSetEndFunction_ = false;
	public String GestureType = "";
	public float maxLineWidth_ = 0;
	public LuaObject startfunction_;
	public LuaObject endfunction_;
	/**
	 * Scaled once when the instance is built, so it follows whatever scale Utils holds at
	 * construction time.
	 */
	public final int offset_ = Utils.getScaledValueX(8);
	/**
	 * Shared by all components: showLoading sets it and stopLoading clears it, and while it is
	 * true setInnerHTML postpones its work by 500 ms.
	 */
	public static boolean isShowLoading = false;
	public LuaObject swipeListener_;
	public LuaObject longTapListener_;
	public LuaObject rotationListen_;
	public static String viewLPDateFieldTag_;
	public LuaObject scaleListener_;
	public static HashMap DIALOGHASH;
	public LuaObject tapListener_;
	public LuaObject dragListener_;
	public String attrValue_;
	protected int brHeight_;
	public String widgetType_;
	String style_;
	int maxLength_;
	int minLength_;
	protected float xDown_;
	protected float yDown_;
	public int xUp_;
	public int yUp_;

	public final static String PROGRESSDIALOG = "ProgressDialog";

	/**
	 * Current scroll position in pixels of the scrolling text drawn by drawMoveStr, advanced one
	 * pixel per frame.
	 */
	private int moveOffset_;

	/**
	 * Set by setDelay; null or empty input gives 0, non-numeric input throws
	 * NumberFormatException.
	 */
	private int delay_;

	public String[] stringArr_;

	public Paint paint_;
	/**
	 * Shared Lua interpreter used to run onclick scripts and to build the tables returned by
	 * getChildren and getMatrix; it must be set before either is called.
	 */
	public static LuaState LUASTATE;
	public static Stack<String> ACTIONV;
	/**
	 * releaseResource removes the component from this list, so the list must exist before any
	 * release.
	 */
	public static ArrayList VWIDGETARRAY;

	public static ArrayList radioList_;
	// 存储屏幕的宽度
	public static int SCREENWIDTH = 0;
	// 存储屏幕的高度
	public static int SCREENHEIGHT = 0;
	/**
	 * One shared params object (320x480 at 0,0) that initRealView gives every view; mouldW later
	 * replaces it with a component's own params.
	 */
	public static ViewGroup.LayoutParams prms = new AbsoluteLayout.LayoutParams(320, 480, 0, 0);
	public static long LASTCLICKTIME = 0;

	/**
	 * Only property_ is created here; attributes_ and cssStyle_ stay null until set, which is why
	 * most readers check them for null first.
	 */
	public Component() {
		property_ = new HashMap();
	}

	/**
	 * 查找前一个可见控件的索引，没有时返回-1
	 */
	private int previousVisibleIndex(LPLayout parent, Component component) {
		// Returns the index of the nearest earlier sibling that is not GONE, recursing through
		// GONE siblings. Example: children [A, B gone, C]; for C at 2, B at 1 is GONE so the call
		// recurses on B, finds A at 0 visible and returns 0. Returns -1 when nothing visible lies
		// before. Visibility comes from getVisibility, so hidden inputs count as visible.
		int index = parent.indexOfChild(component.realView_);

		if ((index - 1) < 0) {
			return -1;
		}
		else {
			Component childAt = parent.getChildAt((index - 1));
			if (childAt.getVisibility() == View.GONE) {
				index = previousVisibleIndex(parent, childAt);
			}
			else {
				index -= 1;
			}
			return index;
		}
	}

	/**
	 * 合并两个组件
	 */
	private Component mergeChildrenInto(Component viewB) {
		// Only two LPLayouts can be merged; B's children move into this layout A, A takes B's
		// position and size, and any other pair yields null.
		if (this instanceof LPLayout && (viewB instanceof LPLayout)) {
			// 本组件A的子组件
			LPLayout layoutA = (LPLayout) this;
			// 要合并的组件B的子组件
			LPLayout layoutB = (LPLayout) viewB;
			// 将组件B的子组件加入组件A
			int numbers = layoutB.getChildCount();
			for (int i = 0; i < numbers; i++) {
				// Index 0 is taken each time, with the count fixed before the loop, so the
				// children move in their order provided removeView shifts the rest down.
				Component childAt = layoutB.getChildAt(0);
				layoutB.removeView(childAt);
				layoutA.addView(childAt);
			}
			// 加入动画子组件
			if (this.animationChildrenList_ != null) {
				// The list read here belongs to A, not B, so A's own animation children are added
				// again after B's.
				for (int i = 0; i < this.animationChildrenList_.size(); i++) {
					layoutA.addView((Component) animationChildrenList_.get(i));
				}
			}
			try {
				// 更改组件A的高宽
				if (layoutA.getLayoutParams() instanceof AbsoluteLayout.LayoutParams
						&& layoutB.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
					AbsoluteLayout.LayoutParams layoutParamsA = (AbsoluteLayout.LayoutParams) layoutA.getLayoutParams();
					AbsoluteLayout.LayoutParams layoutParamsB = (AbsoluteLayout.LayoutParams) layoutB.getLayoutParams();
					// A takes B's x and y; the size prefers B.width_, then the params width, then
					// the measured width, and stays 0 when none is positive. Example: width_ 0,
					// params width -2 (WRAP_CONTENT), getWidth 150 gives 150.
					int x = layoutParamsB.x;
					int y = layoutParamsB.y;
					int width = 0;
					int height = 0;
					if (layoutB.width_ > 0) {
						width = layoutB.width_;
					}
					else if (layoutParamsB.width > 0) {
						width = layoutParamsB.width;
					}
					else if (layoutB.getWidth() > 0) {
						width = layoutB.getWidth();
					}

					if (layoutB.height_ > 0) {
						height = layoutB.height_;
					}
					else if (layoutParamsB.height > 0) {
						height = layoutParamsB.height;
					}
					else if (layoutB.getHeight() > 0) {
						height = layoutB.getHeight();
					}
					// A's params and its cached width_ and height_ are set together so that later
					// layout passes reading width_ agree with the view.
					layoutA.setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, x, y));
					layoutA.width_ = width;
					layoutA.height_ = height;
				}
			}
			catch (Exception e) {
				Utils.printException(e);
			}
			layoutA.invalidate();
			return layoutA;
		}
		return null;
	}

	/**
	 * Returns compoA after it has taken in compoB's children and frame, or null unless both are
	 * LPLayouts.
	 */
	public static Component mergeComponents(Component compoA, Component compoB) {
		return compoA.mergeChildrenInto(compoB);
	}

	/**
	 * 根据后缀名解析文件类型
	 */
	private String mimeTypeOf(File file) {
		String filename = file.getName();
		String str = filename.substring(filename.lastIndexOf(".") + 1, filename.length()).toLowerCase();
		String mime = "*";
		if (str.equals("m4a") || str.equals("mp3") || str.equals("mid") || str.equals("xmf") || str.equals("ogg")
				|| str.equals("wav")) {
			mime = "audio";
		}
		else if (str.equals("3gp") || str.equals("mp4")) {
			mime = "video";
		}
		else if (str.equals("jpg") || str.equals("gif") || str.equals("png") || str.equals("jpeg")
				|| str.equals("bmp")) {
			mime = "image";
		}
		if (str.equals("apk")) {
			mime = "application/vnd.android.package-archive";
		}
		else {
			mime += "/*";
		}
		return mime;
	}

	/**
	 * Run at the end of mouldW, after width_ is known, because the label offsets below are worked
	 * out from width_. Italic and bold tags change the paint before any CSS is read.
	 */
	private void applyTextStyle() {
		if (realView_ instanceof TextView) {
			TextView btn = (TextView) realView_;
			Paint paint = btn.getPaint();
			paint.setAntiAlias(true);

			String tag = getTag();
			if ((tag != null && (getTag().equalsIgnoreCase("i") || getTag().equalsIgnoreCase("em")))) {
				paint.setTextSkewX(-0.3f);
			}

			if (tag != null && (tag.equalsIgnoreCase("b") || tag.equalsIgnoreCase("strong"))) {
				paint.setFakeBoldText(true);
			}

			if (cssStyle_ != null) {
				// font size
				String fontSize = cssStyle_.getProperty("font-size");
				if (fontSize != null && !fontSize.equals("")) {
					// A value such as "14px" becomes "14" through fixedPX and then goes to
					// Utils.getFontSize; a non-integer such as "1.5em" throws
					// NumberFormatException, which mouldAndLayout catches and prints.
					int size = Utils.getFontSize(Integer.parseInt(Component.fixedPX(fontSize)));
					if (size > 0) {
						btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
						paint.setTextSize(size);
					}
				}

				// text color
				String fontColor = cssStyle_.getProperty("color");
				// The default colour is set first, so a component whose CSS has no color gets
				// TEXTCOLOR rather than keeping an earlier colour.
				btn.setTextColor(TEXTCOLOR);
				if (fontColor != null && !fontColor.equals("")) {
					int color = Utils.getColorValue(fontColor);
					btn.setTextColor(color);
					paint.setColor(color);
				}

				// font weight
				String fontWeight = cssStyle_.getProperty("font-weight");
				if (fontWeight != null && !fontWeight.equals("")) {
					setTypeFace((TextPaint) paint, fontWeight);
				}

				// text - align
				String textAlign = cssStyle_.getProperty("text-align");
				// Alignment is applied only when the CSS also gives a width; otherwise the gravity
				// is left unchanged.
				if (textAlign != null && !textAlign.equals("") && cssStyle_.getProperty("width") != null) {
					if (textAlign.equalsIgnoreCase("left")) {
						btn.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
					}
					else if (textAlign.equalsIgnoreCase("right")) {
						btn.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						if (this instanceof LPLabel) {
							// Example: width_ 100 and text measuring 40 give 100 - 41 = 59 for
							// right alignment; the center branch below halves the same value to
							// 29.
							labelOffset_ = (width_ - (1 + (int) paint.measureText(this.getContentText())));
						}
					}
					else if (textAlign.equalsIgnoreCase("center")) {
						btn.setGravity(Gravity.CENTER);
						if (this instanceof LPLabel) {
							labelOffset_ = (width_ - (1 + (int) paint.measureText(this.getContentText()))) >> 1;
						}
					}
				}
			}
		}
	}

	/**
	 * <p>
	 * Title: drawBackgroundRect
	 * </p>
	 * <p>
	 * Description: 绘制矩形的边框
	 * </p>
	 */
	private void drawBackgroundRect(Canvas canvas, int brWeight) {
		if (realView_ != null) {
			// 线条颜色
			String bgColor = "";
			if (attributes_ != null) {
				bgColor = (String) attributes_.get("BackgroundColor_");
			}
			int bgColorRuby = 0;
			if (bgColor != null && !bgColor.equals("")) {
				bgColorRuby = Color.parseColor(bgColor);
			}
			if (cssStyle_ != null) {
				bgColor = cssStyle_.getProperty("background-color");
				if (bgColor != null && !bgColor.equals("")) {
					bgColorRuby = Color.parseColor(bgColor);
				}
			}
			// The rectangle uses the view's current laid-out size, so it is empty before the first
			// layout.
			Rect rc = new Rect(0, 0, getWidth(), getHeight());
			if (paint_ == null) {
				paint_ = new Paint();
			}
			// Background colour comes from the BackgroundColor_ attribute, then CSS
			// background-color overrides it; with neither it is 0 (transparent). The stroke width
			// is not set here, so it keeps whatever drawRoundBorder last left on the shared
			// paint_. Color.parseColor throws IllegalArgumentException on an unknown colour name.
			paint_.setAntiAlias(true);
			paint_.setColor(bgColorRuby);
			paint_.setStyle(Paint.Style.STROKE);
			canvas.drawRect(rc, paint_);
		}
	}

	/**
	 * <p>
	 * Title: downloadApk
	 * </p>
	 * <p>
	 * Description:按照网路地址下载并安装apk包
	 * </p>
	 * 
	 * @param apk
	 *            :网路上apk文件（含有文件名）的网络地址
	 * @param activity
	 *            ：界面activity.this
	 * @throws IOException
	 */

	public static void downloadApk(Component compo, String apk, Activity activity) throws IOException {
		// Downloads and opens the package on the calling thread, blocking it for the whole network
		// transfer.
		compo.downloadApkFile(apk, activity);
	}

	/**
	 * 打开文件
	 */
	private void openFile(File file, Activity activity) {
		// NEW_TASK lets the viewer start from any context, and the type from mimeTypeOf lets the
		// system choose an app by file family.
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);

		String type = mimeTypeOf(file);
		intent.setDataAndType(Uri.fromFile(file), type);
		activity.startActivity(intent);
	}

	/**
	 * <p>
	 * Title: parseInnerHtml
	 * </p>
	 * <p>
	 * Description: 解析innerHtml
	 * </p>
	 */
	private void parseInnerHtml(String innerHtml) {
		// The fragment gets an XML head, HTML entities unescaped and special characters replaced
		// before it is parsed in AtomParser mode 1, the mode loadLocalHtml picks for content
		// without "body". Only a SAXParseException goes to handleXMLParseError; other SAX errors
		// are just printed. realView_'s context must be an Activity.
		StringBuilder content = new StringBuilder(Utils.addXmlHead(innerHtml));
		content = new StringBuilder(Utils.unescapeHTML(content.toString()));
		content = new StringBuilder(Utils.insteadOfSpecillCharacter(content.toString(), true));

		AtomParser parser = new AtomParser((Activity) realView_.getContext(), 1);
		try {
			Xml.parse(content.toString(), parser);
		}
		catch (SAXException e) {
			Utils.printException(e);
			if (e instanceof SAXParseException) {
				parser.handleXMLParseError((Activity) realView_.getContext(), (SAXParseException) e, content.toString());
			}
		}
	}

	/**
	 * <p>
	 * Title: applyCssProperty
	 * </p>
	 * <p>
	 * Description: 应用各项属性
	 * </p>
	 */
	private void applyCssProperty(String propertyName, String propertyValue) {
		// EditText, CheckBox and RadioButton are all TextView subclasses, so they are tested
		// first; moving the TextView branch up would send them to the wrong handling.
		if ("".equals(propertyName) || propertyValue == null || propertyValue.equals("")) {
			return;
		}
		// 判断是否是编辑框
		if (realView_ instanceof EditText) {
			EditText editText = (EditText) realView_;
			if (propertyName.equalsIgnoreCase("text-align")) {
				if (propertyValue.equalsIgnoreCase("right")) {
					this.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
				}
				else if (propertyValue.equalsIgnoreCase("left")) {
					this.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
				}
				else if (propertyValue.equalsIgnoreCase("center")) {
					this.setGravity(Gravity.CENTER);
				}
			}
			else if (propertyName.equalsIgnoreCase("font-weight")) {
				setTypeFace(editText.getPaint(), propertyValue);
			}
			else if (propertyName.equalsIgnoreCase("font-size")) {
				int size = Utils.getFontSize(Integer.parseInt(fixedPX(propertyValue)));
				if (size > 0) {
					// The one-argument setTextSize reads the size as scaled pixels, the same unit
					// the TextView branch passes explicitly.
					editText.setTextSize(size);
				}
			}
			else if (propertyName.equalsIgnoreCase("color")) {
				editText.setTextColor(Utils.getColorValue(propertyValue));
			}
		}
		// 判断是否是复选框
		else if (realView_ instanceof CheckBox) {
			CheckBox box = (CheckBox) realView_;
			if (propertyName.equalsIgnoreCase("font-weight")) {
				setTypeFace(box.getPaint(), propertyValue);
			}
			else if (propertyName.equalsIgnoreCase("font-size")) {
				int size = Utils.getFontSize(Integer.parseInt(fixedPX(propertyValue)));
				if (size > 0) {
					// Only the paint's size and colour change for check boxes and radios; unlike
					// the TextView branch, setTextSize and setTextColor are not called.
					box.getPaint().setTextSize(size);
				}
			}
			else if (propertyName.equalsIgnoreCase("color")) {
				int intColor = Utils.getColorValue(propertyValue);
				box.getPaint().setColor(intColor);
			}
		}
		// 判断是否是单选框
		else if (realView_ instanceof RadioButton) {
			RadioButton radio = (RadioButton) realView_;
			if (propertyName.equalsIgnoreCase("font-weight")) {
				setTypeFace(radio.getPaint(), propertyValue);
			}
			else if (propertyName.equalsIgnoreCase("font-size")) {
				int size = Utils.getFontSize(Integer.parseInt(fixedPX(propertyValue)));
				if (size > 0) {
					radio.getPaint().setTextSize(size);
				}
			}
			else if (propertyName.equalsIgnoreCase("color")) {
				int intColor = Utils.getColorValue(propertyValue);
				radio.getPaint().setColor(intColor);
			}
		}
		// 判断是否是文本
		else if (realView_ instanceof TextView) {
			TextView text = (TextView) realView_;
			if (propertyName.equalsIgnoreCase("font-weight")) {
				// strong and em keep their tag styling, so CSS font-weight is ignored for them;
				// getTag never returns null, so these calls are safe on untagged views.
				if (getTag().equalsIgnoreCase("strong") || getTag().equalsIgnoreCase("em")) {
					return;
				}
				setTypeFace(text.getPaint(), propertyValue);
			}
			else if (propertyName.equalsIgnoreCase("font-size")) {
				int size = Utils.getFontSize(Integer.parseInt(fixedPX(propertyValue)));
				if (size > 0) {
					text.setTextSize(TypedValue.COMPLEX_UNIT_SP, size);
					text.getPaint().setTextSize(size);
				}
			}
			else if (propertyName.equalsIgnoreCase("color")) {
				int intColor = Utils.getColorValue(propertyValue);
				text.getPaint().setColor(intColor);
				text.setTextColor(intColor);
			}
		}
	}

	/**
	 * Only the word "bold" in any case counts; numeric weights such as "700" give false.
	 */
	private static boolean isBoldWeight(String propertyValue) {

		return propertyValue.equalsIgnoreCase("bold");
	}

	/**
	 * <p>
	 * Title: drawRoundBorder
	 * </p>
	 * <p>
	 * Description:绘制圆角矩形
	 * </p>
	 */
	private void drawRoundBorder(Canvas canvas, int brWeight) {
		// Fills a rounded rectangle with 9-pixel corners in the background colour when one
		// applies, then always strokes the border in black or cssStyle_.borderColor_.
		RectF rc = new RectF(0, 0, getWidth(), getHeight());
		if (paint_ == null) {
			paint_ = new Paint();
			paint_.setAntiAlias(true);
		}
		String strBgColor = "";
		int BgColor = 0;
		int brColor = Color.BLACK;
		if (attributes_ != null) {
			strBgColor = (String) attributes_.get("BackgroundColor_");
		}
		if (strBgColor != null && !strBgColor.equals("")) {
			BgColor = Color.parseColor(strBgColor);
		}
		if (cssStyle_ != null) {
			strBgColor = cssStyle_.getProperty("background-color");
			if (strBgColor != null && !strBgColor.equals("")) {
				BgColor = Color.parseColor(strBgColor);
			}

			if (cssStyle_.borderColor_ != 0) {
				brColor = cssStyle_.borderColor_;
			}
		}
		// With CSS present, a fill happens only when there is a colour and background-image
		// appears before background-color in cssText. Example: "background-color:#fff" gives index
		// -1 for the image, below the colour's index, so it fills; with the image written after
		// the colour, nothing is filled. Without CSS the fill always runs, with 0 giving
		// transparent.
		if (cssStyle() != null
				&& (BgColor == 0 || (cssStyle().cssText != null && (cssStyle().cssText.indexOf("background-image") != -1 || cssStyle().cssText
						.indexOf("background-color") != -1)))) {
			if (BgColor != 0
					&& cssStyle().cssText != null
					&& cssStyle().cssText.indexOf("background-image") < cssStyle().cssText.indexOf("background-color")) {
				paint_.setColor(BgColor);
				paint_.setStyle(Paint.Style.FILL);
				canvas.drawRoundRect(rc, 9, 9, paint_);
			}
		}
		else {
			paint_.setColor(BgColor);
			paint_.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(rc, 9, 9, paint_);
		}
		// paint_ keeps STROKE style and this width afterwards, and drawBackgroundRect reuses the
		// same paint without resetting the width.
		paint_.setStyle(Paint.Style.STROKE);
		paint_.setColor(brColor);
		paint_.setStrokeWidth(brWeight);
		canvas.drawRoundRect(rc, 9, 9, paint_);
	}

	/**
	 * <p>
	 * 
	 * Title: loadLocalHtml
	 * </p>
	 * <p>
	 * Description:读取并解析本地HTML文件
	 * </p>
	 * 
	 * @param path
	 *            :本地HTML文件路径
	 * @param activity
	 */

	private void loadLocalHtml(String path, Activity activity) {
		// Empty or unreadable files return silently. Parsing runs on the calling thread and
		// LoadLocalHtmlRunnable is posted only after a successful parse, so nothing refreshes on a
		// parse error.
		String fileContent = Utils.readLocalFileForStr(path);
		if (TextUtils.isEmpty(fileContent)) {
			return;// 为空时直接返回
		}
		// 进行文字的转化
		StringBuilder content = new StringBuilder(Utils.unescapeHTML(fileContent));

		content = new StringBuilder(Utils.insteadOfSpecillCharacter(content.toString(), true));

		AtomParser parser = null;
		// 判断HTML是否是完整的页面
		if (content.toString().contains("body")) {
			// Any occurrence of "body" in the text, even in plain content, selects mode 0 as a
			// full page.
			parser = new AtomParser(activity, 0);
		}
		else {
			parser = new AtomParser(activity, 1);
		}
		try {
			Xml.parse(content.toString().trim(), parser);
			// The follow-up UI work is posted only after the whole document has been parsed.
			activity.runOnUiThread(new LoadLocalHtmlRunnable(this, activity));
		}
		catch (SAXException e) {
			Utils.printException(e);
			if (e instanceof SAXParseException) {
				parser.handleXMLParseError(activity, (SAXParseException) e, content.toString().trim());
			}
		}
		return;
	}

	/**
	 * <p>
	 * 
	 * Title: applyAttribute
	 * </p>
	 * <p>
	 * Description:应用控件属性
	 * </p>
	 * 
	 * @param propertyName
	 * @param propertyValue
	 */
	private void applyAttribute(String propertyName, String propertyValue) {
		// Called from setPropertyByName after the value is stored in property_. That caller
		// lower-cases names, so the exact-case tests here ("enable", "focus", "hide", "src") still
		// match.
		boolean checked = false;
		if (propertyName != null) {
			if (propertyName.equalsIgnoreCase("background-image")) {
				// These widget types draw their own images and ignore background-image.
				if (this instanceof LPImageItem || this instanceof LPSegment || this instanceof LPSwitchCopy
						|| this instanceof LPHtmlText || this instanceof LPLabel) {
					return;
				}
				if (getTag().equalsIgnoreCase("form")) {
					return;
				}

				if (cssStyle_ != null)
					cssStyle_.setProperty("background-image", propertyValue);
				Bitmap bitmap = null;
				Context ctx = getContext();
				bitmap = Utils.getBitmapFromResources(ctx, propertyValue);

				if (bitmap != null) {
					realView_.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
				else {
					if (Utils.isDevelopmentMode()) {
						// When no local image matches and development mode is on, the image is
						// fetched from the server asynchronously with this component as the
						// target.
						Utils.downloadImageFromRemoteByPostAsyn(propertyValue, this);
					}
				}
			}
			else if (propertyName.equals("enable")) {
				if (getTag().equals("from") || this instanceof LPLabel) {
					return;
				}
				String enable = "";
				if (propertyValue != null) {
					enable = propertyValue;
				}
				if (TextUtils.isEmpty(enable)) {
					return;
				}
				if (enable.equalsIgnoreCase("true")) {
					// A segment's enabled state is set on the whole segment layout: the parent's
					// segmentLayout_ if present, otherwise the view parent, which must then be an
					// LPSegmentLayout.
					if (this instanceof LPSegment) {
						if (parentComponent_ != null && parentComponent_.segmentLayout_ != null)
							parentComponent_.segmentLayout_.setEnable(true);
						else
							((LPSegmentLayout) realView_.getParent()).setEnable(true);
					}
					else {
						setEnable(true);
					}
				}
				else if (enable.equalsIgnoreCase("false")) {
					if (this instanceof LPSegment) {
						if (parentComponent_ != null && parentComponent_.segmentLayout_ != null)
							parentComponent_.segmentLayout_.setEnable(false);
						else
							((LPSegmentLayout) realView_.getParent()).setEnable(false);
					}
					else {
						setEnable(false);
						if (this instanceof LPCheckBox) {
							((LPCheckBox) this).setIcon_UnEnable();
						}
					}
				}
			}
			else if (propertyName.equals("focus")) {
				String focus = "";
				if (propertyValue != null) {
					focus = propertyValue;
				}
				if (focus.equalsIgnoreCase("true")) {
					// Focus applies only to input views; for an EditText the caret then goes to
					// the end, so "abc" gets selection 3.
					if (realView_ instanceof RadioButton || realView_ instanceof CheckBox
							|| realView_ instanceof EditText) {
						setFocus(true);
						if (realView_ instanceof EditText) {
							EditText editText = (EditText) realView_;
							String content = editText.getText() == null ? "" : editText.getText().toString();
							editText.setSelection(content.length());// 设置光标位置
						}
					}
				}
				else if (focus.equalsIgnoreCase("false")) {
					if (realView_ instanceof RadioButton || realView_ instanceof CheckBox
							|| realView_ instanceof EditText) {
						setFocus(false);
					}
				}
			}
			else if (propertyName.equalsIgnoreCase("hold")) {
				if (realView_ instanceof EditText) {
					// Only an EditText reacts, and its hint is updated on the UI thread through
					// SetHintRunnable.
					getActivity().runOnUiThread(new SetHintRunnable(this, propertyName));
				}
			}
			else if (propertyName.equals("hide")) {
				if (getTag().equals("td") || getTag().equals("th")) {
					return;
				}
				if (propertyValue == null || propertyValue.equals("")) {
					return;
				}
				// "false" shows and "true" hides with the animation flag on; any other value, like
				// an empty one, changes nothing.
				if (propertyValue.equalsIgnoreCase("false")) {
					if (this instanceof LPSegment) {
						if (parentComponent_ != null && parentComponent_.segmentLayout_ != null)
							parentComponent_.segmentLayout_.setVisible(View.VISIBLE, true);
						else
							((LPSegmentLayout) realView_.getParent()).setVisible(View.VISIBLE, true);
					}
					else {
						setVisible(View.VISIBLE, true);
					}
				}
				else if (propertyValue.equalsIgnoreCase("true")) {
					if (this instanceof LPSegment) {
						if (parentComponent_ != null && parentComponent_.segmentLayout_ != null)
							parentComponent_.segmentLayout_.setVisible(View.GONE, true);
						else
							((LPSegmentLayout) realView_.getParent()).setVisible(View.GONE, true);
					}
					else {
						setVisible(View.GONE, true);
					}

				}
			}
			else if (propertyName.equals("src")) {
				// 设置图片地址
				if (this instanceof LPImageItem) {
					((LPImageItem) this).getImgFromSRC();
				}
			}
			else if (propertyName.equalsIgnoreCase("value")) {
				// For buttons, labels and HTML text, value is mirrored into "text" so that both
				// keys read the same.
				if (realView_ instanceof TextView && !(this instanceof LPSelect)) {
					if (this instanceof LPButton || this instanceof LPLabel || this instanceof LPHtmlText) {
						property_.put("text", propertyValue.toString());
					}
					String propertyText = propertyValue;
					TextView label = (TextView) realView_;
					// The update is skipped when the new text equals the shown text ignoring case,
					// so a change such as "abc" to "ABC" is not shown.
					if (!propertyText.equalsIgnoreCase(label.getText().toString())) {
						getActivity().runOnUiThread(
								new SetTextRunnable(this, label, propertyText, this));
					}
				}
			}
			else if (propertyName.equalsIgnoreCase("text")) {
				// EditText and LPSelect are excluded here; the mirror into "value" keeps both keys
				// equal before UpdateTextRunnable refreshes the view on the UI thread.
				if (!(realView_ instanceof TextView) || (realView_ instanceof EditText) || (this instanceof LPSelect)) {
					return;
				}

				if (this instanceof LPButton || this instanceof LPLabel || this instanceof LPHtmlText) {
					property_.put("value", propertyValue.toString());
				}
				getActivity().runOnUiThread(new UpdateTextRunnable(this, propertyName, this));
			}
			else if (propertyName.equalsIgnoreCase("checked")) {
				// Only "true" in any case checks the box; null or any other value unchecks it,
				// while the raw string is stored.
				checked = propertyValue == null ? false : "true".equalsIgnoreCase(propertyValue);
				property_.put("checked", propertyValue);
				if (this instanceof LPCheckBox) {
					((LPCheckBox.MyLPCheckBox) realView_).setChecked(checked);
				}
				else if (this instanceof LPRadio) {
					((LPRadio.MyLPRadio) realView_).setChecked(checked);
				}
			}
			else if (propertyName.equalsIgnoreCase("zindex")) {
				// Adds this component again through its LPLayout parent's addView; what that does
				// with an existing child is up to LPLayout.
				if (getParent() instanceof LPLayout) {
					((LPLayout) (getParent())).addView(this);
				}
			}
		}
	}

	/**
	 * The download runs on a new thread so the caller is not blocked; only errors raised while
	 * starting the thread are caught here.
	 */
	private void downloadInBackground(String apk, Activity activity) {
		try {
			ExitAppRunnable download = new ExitAppRunnable(this, apk, activity);

			Thread downLoadThread = new Thread(download);
			downLoadThread.start();
		}
		catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * Cuts an asset image into three equal-width frames laid side by side, or returns null when
	 * the asset is missing.
	 */
	public static Bitmap[] createImg(Context context, String propertyValue) {
		Bitmap[] magesBitmap = new Bitmap[3];
		Bitmap bitmaps = null;
		bitmaps = ImageRepository.getImageFromAssetFile(context, propertyValue);
		if (bitmaps == null) {
			magesBitmap = null;
		}
		else {
			int numberOfH = 0;
			int numberOfW = 0;
			int numberOfImg = 3;
			int mBitmapH = bitmaps.getHeight();
			int mBitmapW = bitmaps.getWidth();
			// Example: a 300x40 image gives three 100x40 frames at x 0, 100 and 200; an image
			// narrower than 3 pixels gives width 0, and createBitmap then throws
			// IllegalArgumentException.
			numberOfW = mBitmapW / numberOfImg;
			numberOfH = mBitmapH;
			// Frames go to slots by the static indices, so frame one lands in slot 1 (NORMAL_IMG),
			// frame two in slot 2 (FOCUS_IMG) and frame three in slot 0 (DOWN_IMG). The source is
			// recycled after the copies are cut.
			magesBitmap[NORMAL_IMG] = Bitmap.createBitmap(bitmaps, numberOfW * 0, 0, numberOfW, numberOfH);
			magesBitmap[FOCUS_IMG] = Bitmap.createBitmap(bitmaps, numberOfW * 1, 0, numberOfW, numberOfH);
			magesBitmap[DOWN_IMG] = Bitmap.createBitmap(bitmaps, numberOfW * 2, 0, numberOfW, numberOfH);
			if (bitmaps != null && !bitmaps.isRecycled()) {
				bitmaps.recycle();
			}
		}
		return magesBitmap;
	}

	/**
	 * <p>
	 * 
	 * Title: downloadApkFile
	 * </p>
	 * <p>
	 * Description: 根据网路地址下载并且安装apk到手机
	 * </p>
	 * 
	 * @param apkUrl
	 *            :提供下载并安装的网络地址
	 * @param activity
	 *            :当前操作界面的activity.this
	 * @throws IOException
	 */
	private void downloadApkFile(String apkUrl, Activity activity) throws IOException {
		URL url = new URL(apkUrl);
		URLConnection connection = url.openConnection();
		connection.connect();
		InputStream inputStream = connection.getInputStream();
		if (inputStream == null) {
			throw new RuntimeException("stream is null");
		}
		File file = File.createTempFile("update", ".apk");
		file.getAbsolutePath();
		FileOutputStream outputStream = new FileOutputStream(file);
		// Copies 128 bytes at a time until read returns -1 at end of stream, then hands the temp
		// file to openFile.
		byte[] numberOfByte = new byte[128];
		while (true) {
			int tempNumber = inputStream.read(numberOfByte);
			if (tempNumber <= 0) {
				break;
			}
			outputStream.write(numberOfByte, 0, tempNumber);
		}

		openFile(file, activity);
		try {
			inputStream.close();
		}
		catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * Slot numbers into the array from createImg; they are mutable statics, so changing one moves
	 * a frame for every caller.
	 */
	public static int DOWN_IMG = 0;
	public static int NORMAL_IMG = 1;
	public static int FOCUS_IMG = 2;

	/**
	 * 加密数据
	 * 
	 * @param encryptMode
	 * @param property
	 * @return
	 */
	public static String encryptValue(String encryptMode, String property, WaitDialog.Task task) throws Exception {
		String encryptValue = property;
		// 为"1"时表示需要再用对称密钥加密
		String iTemp_ = "";
		// A null value or mode returns the value unchanged, as does any mode not listed below.
		if (property != null && encryptMode != null) {
			if (RSACipherServerCer_ == null) {
				// 获取加密证书
				RSACipherServerCer_ = RSACipher.getCertificate(Utils.getActivity().getAssets()
						.open(RSACipherServerCerfile_));
			}

			// 对称加密
			if ((encryptMode.equals("01") || encryptMode.equals("E1") || encryptMode.equals("AE1"))) {
				// Symmetric modes only Base64-wrap the UTF-8 bytes here; the AES step below
				// decodes this back to bytes before encrypting.
				encryptValue = Base64.encode(property.getBytes("UTF-8"));
				iTemp_ = "1";
			}
			// 非对称加密
			else if (encryptMode.equals("A0")) {
				// A0 encrypts with the certificate's RSA public key under PKCS1 padding and stops
				// there; A1 does the same and then also applies AES.
				encryptValue = (Base64.encode(RSACipher.doEncrypt(property.getBytes("UTF-8"),
						(RSAPublicKey) RSACipherServerCer_.getPublicKey(), "RSA/ECB/PKCS1Padding")));
				iTemp_ = "0";
			}
			// 非对称+对称加密
			else if (encryptMode.equals("A1")) {
				encryptValue = Base64.encode(RSACipher.doEncrypt(property.getBytes("UTF-8"),
						(RSAPublicKey) RSACipherServerCer_.getPublicKey(), "RSA/ECB/PKCS1Padding"));
				iTemp_ = "1";
			}
			// First symmetric request in the process: both cached values must be null, and a key
			// and IV are derived here from client and server randomness.
			if (iTemp_.equals("1") && KEYTEMP == null && IVTEMP == null) {
				// 实际使用的secrect,由两个random相加组成
				byte[] onceSecrect;

				// 如果版本为1.3的流程
				if (ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3) {
					// 本次通信的client端时间
					byte[] time = Utils.getClientGMTUnixTime();
					// The 32-byte buffer holds the client time bytes first and then 28 random
					// bytes, which fills it exactly when the time is 4 bytes.
					byte[] random1 = ClientHello.getClientRandom(28);
					byte[] onceRNC = new byte[32];
					System.arraycopy(time, 0, onceRNC, 0, time.length);
					System.arraycopy(random1, 0, onceRNC, time.length, random1.length);
					String clientRandom = Base64.encode(onceRNC);

					// 获取服务器密钥.以dynamickey作为参数，走正常的服务器通信流程.
					HttpManager hp = new HttpManager(Utils.getActivity());
					// The request body is "clientrandom=" plus the URI-escaped Base64, encrypted
					// with the fixed client key and IV and posted to the server URI plus the
					// configured "dynamickey" path.
					clientRandom = "clientrandom=" + Utils.escapeURIComponent(clientRandom);
					String mCurrentData = AESCipher.encrypt(clientRandom, AESCipher.clientKey_, AESCipher.clientIv_);
					clientRandom = (String) hp.sendPostRequest(ConfigManager.SERVER_URI
							+ Utils.getConfigStringFormAsset(Utils.getActivity(), "dynamickey"), mCurrentData, task,
							null, null);

					// No response raises NullPointerException with the asset message; callers such
					// as getBuffFromForm catch it and stop building the query.
					if (clientRandom == null)
						throw new NullPointerException(Utils.getConstantStringFromAsset("ERR_ENCRYPT_SERVER_01"));

					if (clientRandom.indexOf("<error") != -1) {
						// When a timeout or upgrade flag is set, the server's error text is
						// returned in place of the encrypted value; otherwise it is thrown.
						String error = Utils.getXMLResponseAttribute(clientRandom, "string=\"", 0, '\"');
						// 超时或应用升级时直接返回错误信息
						if (HttpManager.isTimeout || HttpManager.isAppUpgrading) {
							return error;
						}
						else {
							throw new Exception(error);
						}
					}

					// The reply is decrypted with the fixed server key and IV, and the
					// serverrandom attribute is Base64-decoded and appended after the client
					// bytes.
					clientRandom = AESCipher.decrypt(clientRandom, AESCipher.serverKey_, AESCipher.serverIv_);

					clientRandom = Utils.getXMLResponseAttribute(clientRandom, "serverrandom=\"", 0, '\"');

					byte[] random2 = Base64.decodeToBytes(clientRandom);

					onceSecrect = new byte[onceRNC.length + random2.length];
					System.arraycopy(onceRNC, 0, onceSecrect, 0, onceRNC.length);
					System.arraycopy(random2, 0, onceSecrect, onceRNC.length, random2.length);
				}
				// 老一代版本流程
				else {
					// Requires ClientHello.RNS_ to be 32 bytes like random2, because each copy
					// uses the other array's length. The fresh random is also kept in
					// HttpManager.onceRNC.
					byte[] random1 = ClientHello.RNS_;
					byte[] random2 = ClientHello.getClientRandom(32);
					HttpManager.onceRNC = random2;
					onceSecrect = new byte[random1.length + random2.length];

					System.arraycopy(random2, 0, onceSecrect, 0, random1.length);
					System.arraycopy(random1, 0, onceSecrect, random1.length, random2.length);
				}

				// 用于加密的aes_key以及iv
				byte[] temp = HMac.PRF(ClientHello.PMS2_, HMac.TLS_ONCE_SECRET_CONST(), onceSecrect, 48);
				byte[] aesKey = ClientHello.getAESKey(temp);
				byte[] aesIv = ClientHello.getAESIv(temp);

				// Cached in statics, so every component's later symmetric encryption takes the
				// reuse branch below.
				KEYTEMP = aesKey;
				IVTEMP = aesIv;

				encryptValue = Base64.encode(AESCipher.encrypt(Base64.decodeToBytes(encryptValue), aesKey, aesIv));
			}
			else if (iTemp_.equals("1") && KEYTEMP != null && IVTEMP != null) {
				// Reuse path: once both cached values are set, no server round trip happens.
				encryptValue = Base64.encode(AESCipher.encrypt(Base64.decodeToBytes(encryptValue), KEYTEMP, IVTEMP));
			}
		}
		return encryptValue;
	}

	/**
	 * Turns a CSS length into a string ready for parsing by cutting everything from the last "px".
	 * Examples: "12px" gives "12", Integer 7 gives "7", null, "" or other types give "0", and
	 * "50%" comes back unchanged.
	 */
	public static String fixedPX(Object currentValue) {
		String temp = "0";
		if (currentValue instanceof String) {
			temp = (String) currentValue;
			if (temp == null || temp.equals("")) {
				return "0";
			}
			// Decimals survive, so "12.5px" gives "12.5", which Integer.parseInt callers reject
			// while Float and Double callers accept.
			if (temp.contains("px")) {
				temp = temp.substring(0, temp.lastIndexOf("px"));
			}
		}
		else if (currentValue instanceof Integer) {
			temp = String.valueOf(currentValue);
		}

		return temp;
	}

	/**
	 * <p>
	 * 
	 * Title: getTypeFace
	 * </p>
	 * <p>
	 * Description:根据字重获取字体
	 * </p>
	 * 
	 * @param fontWeight
	 * @return
	 */
	protected static Typeface getTypeFace(String fontWeight) {
		Typeface typeFace = null;
		try {
			// Only "bold" and "normal" map to a typeface; any other value gives null, which makes
			// Paint use its default. A null weight throws inside the try and also gives null.
			if (fontWeight.equalsIgnoreCase("bold")) {
				typeFace = Typeface.defaultFromStyle(Typeface.BOLD);
			}
			else if (fontWeight.equalsIgnoreCase("normal")) {
				typeFace = Typeface.defaultFromStyle(Typeface.NORMAL);
			}
		}
		catch (Exception e) {
			typeFace = null;
		}
		return typeFace;
	}

	/**
	 * Empties every ViewGroup below parent depth first, stopping at self so self's own subtree is
	 * kept. Example: root holds A, which holds self; A's removeAllViews detaches self with its
	 * children still inside it, then root empties.
	 */
	public static void removeViewsStepByStep(View parent, View self) {
		if (parent == null || parent == self) {
			return;
		}
		if (parent instanceof ViewGroup) {
			ViewGroup vg = (ViewGroup) parent;
			int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				removeViewsStepByStep(vg.getChildAt(i), self);
			}
			// Runs after the recursion so each child group is emptied before its parent lets go of
			// it.
			vg.removeAllViews();
		}
	}

	int getMoveOffset() {
		return moveOffset_;
	}

	void setMoveOffset(int moveOffset_) {
		this.moveOffset_ = moveOffset_;
	}

	/**
	 * <p>
	 * Title: drawBorder2
	 * </p>
	 * <p>
	 * Description: 绘制边框，包括矩形边框和圆角矩形
	 * </p>
	 */
	void drawBorder2(Canvas canvas) {
		String value = "";
		if (cssStyle_ != null) {
			value = cssStyle_.getProperty("background-image");
			if (value != null && !value.equals("")) {
				return;
			}
		}
		value = getPropertyByName("border");
		int brWeight = -1;

		// Table rows and cells ignore the legacy border property and rely on the CSS border width
		// alone.
		if ("tr".equalsIgnoreCase(getTag()) || "th".equalsIgnoreCase(getTag()) || "td".equalsIgnoreCase(getTag())) {
			value = "";
		}
		// 处理老一代的border标记
		if (!value.equals("")) {
			// The legacy border attribute, e.g. "2px", gives a stroke of 2; a positive CSS
			// borderWidth_ then overrides it.
			brWeight = Integer.parseInt(fixedPX(value));
		}

		// 新流程，已经生成的css文本
		if (cssStyle_ != null) {
			if (cssStyle_.borderWidth_ > 0) {
				brWeight = cssStyle_.borderWidth_;
			}
		}

		// Positive width: a rounded border of that width. -1 (no border given): tables and divs
		// get the rounded box, other tags a rectangle. Exactly 0, as from border="0", draws
		// nothing.
		if (brWeight > 0) {
			drawRoundBorder(canvas, brWeight);
		}
		else if (brWeight < 0) {
			if (getTag() != null && (getTag().equalsIgnoreCase("table") || getTag().equalsIgnoreCase("div"))) {
				drawRoundBorder(canvas, brWeight);
			}
			else {
				drawBackgroundRect(canvas, brWeight);
			}
		}
	}

	/**
	 * 
	 * <p>
	 * Title: openUrl
	 * </p>
	 * <p>
	 * Description: 打开指定页面
	 * </p>
	 * 
	 * @param url
	 * @param activity
	 * @throws Exception
	 */
	void openUrl(String url, Activity activity) throws Exception {
		if (url.endsWith(".apk")) {
			// A URL ending in .apk shows a progress dialog and downloads on a background thread.
			WaitDialog wd = new WaitDialog();
			wd.showProgressdialog(activity);
			downloadInBackground(url, activity);
		}
		else {// 网络连接
			if (url.startsWith("local://")) {
				String path = url.replace("local://", "");
				loadLocalHtml(path, activity);
			}
			else {
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					if (url.indexOf("//") != -1) {
						url = url.replace("//", "");
					}
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Returns false instead of throwing, for example when no activity can handle the intent.
	 */
	boolean tryOpenUrl(String url, Activity activity) {
		try {
			openUrl(url, activity);
			return true;
		}
		catch (Exception e) {
			Utils.printException(e);
			return false;
		}
	}

	public String accessory() {
		return getAttribute("accessory");
	}

	/**
	 * Wraps realView_ in a new ScrollView of height beginY at the view's old position in its
	 * parent.
	 */
	protected void addSCasParent(int beginY) {
		final ScrollView sc = new ScrollView(getContext());
		ViewGroup parent = (ViewGroup) realView_.getParent();
		AbsoluteLayout.LayoutParams lp = new AbsoluteLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				beginY, 0, 0);
		sc.setLayoutParams(lp);
		if (null != parent) {
			// The ScrollView is inserted at the view's index before the view is removed, so
			// sibling order is kept; without a parent the ScrollView is built but never attached.
			parent.addView(sc, parent.indexOfChild(realView_));
			parent.removeView(realView_);
			sc.addView(realView_);
			// 拦截滑动事件，只允许有表格视图的滑动
			if (!getTag().equalsIgnoreCase("llv")) {
				// Outside "llv" views the parent is told not to take touch events, and
				// ScrollNextPageListener handles scrolling.
				sc.getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
		if (!getTag().equalsIgnoreCase("llv")) {

			sc.setOnTouchListener(new ScrollNextPageListener(this));
		}

	}

	/**
	 * Does nothing in the base class; mouldAndLayout and mergeChildrenInto call it on layouts to
	 * attach children.
	 */
	public void addView(Component child) {

	}

	/**
	 * Places the component in its LPLayout parent's flow and grows the parent's extents. MIN_VALUE
	 * in left or top means the CSS gave no position. Any failure, such as params that are not
	 * AbsoluteLayout params, is printed and the placement skipped.
	 */
	public void adjustXY() {
		int left;
		int top;
		try {
			Component parent = getParent();
			if (parent == null || !(parent instanceof LPLayout)) {
				return;
			}
			LPLayout realParent = (LPLayout) getParent();

			if (realView_.getVisibility() == View.GONE) {
				return;
			}
			AbsoluteLayout.LayoutParams lp;
			lp = (AbsoluteLayout.LayoutParams) getLayoutParams();
			// MIN_VALUE cannot come from a scaled CSS value, so it safely marks a position that is
			// not given.
			left = Integer.MIN_VALUE;
			top = Integer.MIN_VALUE;

			if (cssStyle_ != null) {
				// left
				if (cssStyle_.getProperty("left") != null) {
					String temp = cssStyle_.getProperty("left");
					if (temp instanceof String) {
						// The CSS value "20px" becomes 20 and is scaled along X; tops are scaled
						// along Y.
						left = Utils.getScaledValueX(Integer.parseInt(Component.fixedPX(temp)));
					}
					else {
						left = Utils.getScaledValueX(((Integer) (Object) temp).intValue());
					}
				}
				else {
					// 调整table内部单元格位置<td>
					if (getParent().getTag() != null && getParent().getTag().equalsIgnoreCase("td")) {
						// A child of a td with no CSS left is placed after its previous sibling's
						// right edge plus the HMT gap; the first child keeps MIN_VALUE and flows
						// normally.
						int tdIndex = realParent.indexOfChild(realView_);
						if (tdIndex <= 0) {
							left = Integer.MIN_VALUE;
						}
						else {
							Component comp = realParent.getChildAt(tdIndex - 1);
							if (comp != null && comp.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
								AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) comp.getLayoutParams();
								int right = p.x + p.width;
								left = LPLayout.HMT + right;
							}
							else {
								left = Integer.MIN_VALUE;
							}
						}
					}
				}

				// top
				if (cssStyle_.getProperty("top") != null) {
					String temp = cssStyle_.getProperty("top");
					if (temp instanceof String) {
						top = Utils.getScaledValueY(Integer.parseInt(Component.fixedPX(temp)));
					}
					else {
						top = Utils.getScaledValueX(((Integer) (Object) temp).intValue());
					}
				}
			}

			// Overflow check: with parent width_ 300, xCursor_ 200 and this width 120, 320 > 300,
			// so the component starts a new row at left 0.
			if (!isAfterBr_ && realParent.xCursor_ + lp.width > realParent.width_) {
				isAfterBr_ = true;
			}

			if (left == Integer.MIN_VALUE) {
				if (isAfterBr_) {
					left = 0;
				}
				else {
					left = realParent.xCursor_;
				}

				// The horizontal gap is added only for components not at the row start.
				if (left != 0) {
					left = left + realParent.getHG();
				}
			}

			if (top != Integer.MIN_VALUE) {
				// Inside an "llv" layout an explicit top is relative to the llv's own top, so that
				// offset is taken off.
				if (realParent.getTag().equalsIgnoreCase("llv")) {
					if (realParent.llvTop_ == 0) {
						realParent.llvTop_ = realParent.getLLVTop();
					}
					top = top - realParent.llvTop_;
				}
				realParent.setYTop(top);
			}
			else {
				// 如果上个控件调用了换行，则优先相对上个控件的top
				if (isAfterBr_) {
					// top resets to yCursor with br's height if br exists
					top = realParent.yCursor_ + brHeight_;
					// After a break the row starts below the previous row's bottom plus the break
					// height, and that becomes the parent's new row top.
					realParent.setYTop(top);
				}
				else {
					// 否则沿用当前行的顶部
					top = realParent.rowCount_;
				}
				// The first row gets the outer margin getVM, later rows the gap getVG.
				if (realParent.rowCount_ != 0) {
					top += realParent.getVG();
				}
				else {
					top += realParent.getVM();
				}
			}

			left_ = left;
			top_ = top;

			lp.x = left_;
			lp.y = top_;
			setLayoutParams(lp);

			yTop_ = top;
			// The parent's right edge becomes left plus width, e.g. left 50 and width 100 give
			// 150; at left 0 it is just the width.
			realParent.setXMax(left == 0 ? lp.width : lp.width + left);
			xMax_ = realParent.xCursor_;
			realParent.setYMax(Math.max(lp.height + top, realParent.yCursor_));
			yMax_ = realParent.yCursor_;
			// The parent's content height grows to the new bottom plus one margin and never
			// shrinks here.
			realParent.setHSelfMax(Math.max(realParent.hSelfMax_, realParent.yCursor_ + realParent.getVM()));
			hMax_ = realParent.hSelfMax_;
			realParent.setWMax(Math.max(realParent.wSelfMax_, realParent.xCursor_));
			wMax_ = realParent.wSelfMax_;

		}
		catch (Exception e) {
			Utils.printException(e);
		}
	}

	public int bgColor() {
		// -1 means no background colour, but -1 is also opaque white, so the two cannot be told
		// apart.
		int bgColor = -1;
		if (cssStyle_ != null) {
			if (cssStyle_.getProperty("background-color") != null) {
				bgColor = Utils.getColorValue(cssStyle_.getProperty("background-color"));
			}
		}
		return bgColor;
	}

	public int borderColor() {
		return cssStyle_ == null ? 0 : cssStyle_.borderColor_;
	}

	void cleanText() {
	}

	public CssStyle cssStyle() {
		return cssStyle_;
	}

	public void deleteChildComponent() {
		if (this instanceof LPLayout) {
			LPLayout temp = (LPLayout) this;
			int childCount = temp.getChildCount();
			// Removes the first child once for each original child; getChildAt(0) relies on the
			// rest shifting down.
			for (int i = childCount - 1; i >= 0; i--) {
				temp.removeView(temp.getChildAt(0));
			}
		}
	}

	public void disinheritance() {
		final ViewGroup parent = (ViewGroup) realView_.getParent();
		if (parent != null) {
			Activity activity = Utils.getActivity();

			// The parent is captured now and the detaching runs later on the UI thread.
			activity.runOnUiThread(new ComponentViewRemover(this, parent));
		}
	}

	/**
	 * <p>
	 * 
	 * Title:
	 * 
	 * </p>
	 * <p>
	 * Description:绘制滚动的字符串，文字长度超出边框的时候使用
	 * </p>
	 * 
	 * @param view
	 * @param canvas
	 * @param surplusWidth
	 */
	public void drawMoveStr(View view, Canvas canvas, int surplusWidth, Paint textPaint, String str, int initSpaceX,
			int initSpaceY) {
		// Draws text that scrolls left within surplusWidth, advancing one pixel per call and
		// asking for another frame, so it animates for as long as the view is drawn.
		int strWidth = (int) textPaint.measureText(str);
		canvas.clipRect(0, initSpaceY - textPaint.getTextSize(), surplusWidth, (int) textPaint.getTextSize() << 1);
		canvas.drawText(str, initSpaceX - this.getMoveOffset(), initSpaceY, textPaint);

		// When the first copy has moved far enough, a second copy follows half the width behind.
		// Example: initSpaceX 0, strWidth 200, surplusWidth 100: the second copy appears once the
		// offset reaches 150, drawn at 250 minus the offset.
		if (this.getMoveOffset() >= initSpaceX + strWidth - (surplusWidth >> 1)) {
			canvas.drawText(str, initSpaceX - this.getMoveOffset() + strWidth + (surplusWidth >> 1), initSpaceY,
					textPaint);
		}
		// 去掉裁切区域对后续文字绘制的影响
		canvas.clipRect(0, 0, SCREENWIDTH, SCREENHEIGHT);

		// With the same numbers the offset returns to -50 once it passes 200 or falls to -100,
		// restarting the scroll.
		if (this.getMoveOffset() > initSpaceX + strWidth || this.getMoveOffset() <= initSpaceX - surplusWidth) {
			this.setMoveOffset(initSpaceX - (surplusWidth >> 1));
		}
		else {
			this.setMoveOffset(this.getMoveOffset() + 1);
		}
		// postInvalidate allows the redraw to be requested from any thread.
		view.postInvalidate();

	}

	public int fgColor() {
		int color = -1;
		if (cssStyle_ != null) {
			if (cssStyle_.getProperty("color") != null) {
				color = Utils.getColorValue(cssStyle_.getProperty("color"));
			}
		}
		return color;
	}

	public LPLayout findForm() {
		LPLayout form = null;

		// Each level records its parent in parent_ while walking up; a parent that is not an
		// LPLayout throws ClassCastException. Returns the first ancestor tagged "form", or null at
		// the root.
		parent_ = (LPLayout) getParent();
		if (parent_ == null) {
			form = null;
		}
		else if (parent_.getTag() != null && parent_.getTag().equalsIgnoreCase("form")) {
			form = parent_;
		}
		else {
			form = parent_.findForm();
		}
		return form;
	}

	public boolean focusable() {
		return focusable_;
	}

	protected int getAcquiescentHeight() {
		String value;
		if (widgetType_ == null) {
			widgetType_ = "";
		}
		// Raw default sizes are kept in the shared sizeCache under tag plus widgetType_ plus "h",
		// and scaled on each read.
		if (sizeCache != null && sizeCache.get(getTag().concat(widgetType_)) != null) {
			value = ((String) sizeCache.get(getTag().concat(widgetType_).concat("h"))).toString();
			acquiescentHeight_ = Utils.getScaledValueY(Integer.parseInt(value));
		}
		else {

			if (sizeCache == null) {
				sizeCache = new HashMap();
			}

			if (attributes_ == null) {
				acquiescentHeight_ = 0;
				return acquiescentHeight_;
			}
			// The height is the number after the last comma of Frame_: "0,0,120,30" gives 30.
			// Without a comma, the previous acquiescentHeight_ is returned unchanged.
			value = (String) attributes_.get("Frame_");
			if (value != null && value.contains(",")) {
				acquiescentHeight_ = Utils.getScaledValueY(Integer.parseInt(value.substring(value.lastIndexOf(",") + 1)));
				sizeCache.put(getTag().concat(widgetType_).concat("h"), value.substring(value.lastIndexOf(",") + 1));
			}
		}
		return acquiescentHeight_;
	}

	protected int getAcquiescentWidth() {
		String value;

		if (widgetType_ == null) {
			widgetType_ = "";
		}

		// Same caching as the height, with key suffix "w".
		if (sizeCache != null && sizeCache.get(getTag().concat(widgetType_)) != null) {
			value = ((String) sizeCache.get(getTag().concat(widgetType_).concat("w"))).toString();
			acquiescentWidth_ = Utils.getScaledValueX(Integer.parseInt(value));
		}
		else {
			if (sizeCache == null) {
				sizeCache = new HashMap();
			}
			if (attributes_ == null) {
				acquiescentWidth_ = 0;
				return acquiescentWidth_;
			}
			// The width is the number before the last comma, found by cutting at the last comma
			// and taking what follows the new last one: "0,0,120,30" gives "0,0,120" and then 120.
			// At least two commas are needed.
			value = (String) attributes_.get("Frame_");
			if (value != null && value.contains(",")) {
				// 首先应该根据最后一个逗号位置截取子串
				value = value.substring(0, value.lastIndexOf(","));
				if (value.contains(",")) {
					acquiescentWidth_ = Utils.getScaledValueX(Integer.parseInt(value.substring(value.lastIndexOf(",") + 1)));
					sizeCache.put(getTag().concat(widgetType_).concat("w"), value.substring(value.lastIndexOf(",") + 1));
				}
			}
		}

		return acquiescentWidth_;
	}

	public Activity getActivity() {
		// The view's context must be an Activity, otherwise the cast throws.
		return (realView_ != null ? (Activity) realView_.getContext() : null);
	}

	public Animation getAnimation() {
		return realView_.getAnimation();
	}

	public String getAttribute(String attrName) {
		if (attributes_ == null)
			return null;

		return (String) attributes_.get(attrName);
	}

	public int getBrHeight() {
		return brHeight_;
	}

	protected StringBuffer getBuffFromForm(Component child, StringBuffer query, String nonAlphaAndNumForm,
			WaitDialog.Task task) {
		try {
			// Appends "name=value&" for each supported field type; checkboxes and radios only when
			// checked. Each value is trimmed, encrypted by its encryptMode, then URI-escaped.
			if (child instanceof LPTextField) {
				LPTextField text = (LPTextField) child;
				query.append(text.getPropertyByName("name"));
				query.append("=");
				String attrName = text.getContentText();
				attrName = attrName.trim();// 去除前后空格

				attrName = Component.encryptValue(text.getPropertyByName("encryptMode"), attrName, task);
				query.append(Utils.escapeURIComponent(attrName));

				query.append("&");
			}
			else if (child instanceof LPDateField) {
				LPDateField date = (LPDateField) child;
				query.append(date.attrName_);
				query.append("=");
				String attrValue = date.getContentText();
				attrValue = attrValue.trim();// 去除前后空格
				// 因为日期格式化内容可以为空代表不选择时间
				if (null == attrValue || attrValue.equals("")) {
					// An empty date is appended as is, without encryption, meaning no date was
					// chosen.
					query.append(attrValue);
					query.append("&");
				}
				else {
					// 日期加密
					attrValue = Utils.adjustDate(attrValue);
					// Dates are normalised by Utils.adjustDate before encryption.
					attrValue = Component.encryptValue(date.getPropertyByName("encryptMode"), attrValue, task);
					query.append(Utils.escapeURIComponent(attrValue));
					query.append("&");
				}
			}
			else if (child instanceof LPCheckBox && ((LPCheckBox) child).isChecked()) {
				// For check boxes and radios the submitted value is attrValue_, not the label
				// text.
				LPCheckBox ca = (LPCheckBox) child;
				query.append(ca.getPropertyByName("name"));
				query.append("=");
				String attrValue = ca.attrValue_;

				query.append(Utils.escapeURIComponent(encryptValue(ca.getPropertyByName("encryptMode"), attrValue, task)));
				query.append("&");
			}
			else if (child instanceof LPRadio && ((LPRadio) child).isChecked()) {
				LPRadio ca = (LPRadio) child;
				query.append(ca.getPropertyByName("name"));
				query.append("=");
				String attrValue = ca.attrValue_;

				query.append(Utils.escapeURIComponent(encryptValue(ca.getPropertyByName("encryptMode"), attrValue, task)));
				query.append("&");
			}
			else if (child instanceof LPSelect) {
				LPSelect sel = (LPSelect) child;
				String s = "";
				s = sel.getPropertyByName("name");
				query.append(s);
				query.append("=");
				String sv = sel.getContentText();
				sv = encryptValue(sel.getPropertyByName("encryptMode"), sv, task);
				query.append(Utils.escapeURIComponent(sv));
				query.append("&");
			}
			else if (child instanceof LPLabel) {
				LPLabel label = (LPLabel) child;
				String s = label.getPropertyByName("name");
				query.append(s);
				query.append("=");
				// A label submits its "value" property, which getPropertyByName takes from "text"
				// when value is empty.
				String temp = label.getPropertyByName("value");
				temp = encryptValue(label.getPropertyByName("encryptMode"), temp.trim(), task);
				query.append(Utils.escapeURIComponent(temp));
				query.append("&");
			}
		}
		catch (Exception e) {
			// Any failure, such as a key-exchange error in encryptValue, ends the work for this
			// child; the query is returned as built so far and may end in "name=".
			Utils.printException(e);
		}

		return query;
	}

	public Component getChildAt(int position) {
		return null;
	}

	public int getChildCount() {
		return 0;
	}

	public LuaObject getChildren() {

		// Builds a Lua table with keys 1 to n in childrenList_ order; childrenList_ must be
		// non-null.
		int childrenNum = childrenList_.size();
		LUASTATE.newTable();
		LuaObject object = LUASTATE.getLuaObject(-1);
		for (int i = 0; i < childrenNum; i++) {
			try {
				Component children = (Component) childrenList_.get(i);
				LUASTATE.pushObjectValue(i + 1);
				LUASTATE.pushObjectValue(children);
				// setTable(-3) stores the just-pushed key and value into the table just below them
				// on the Lua stack and pops both.
				LUASTATE.setTable(-3);
			}
			catch (LuaException e) {
				Utils.printException(e);
				break;
			}
		}
		return object;
	}

	/**
	 * 
	 * <p>
	 * Title: getComponent
	 * </p>
	 * <p>
	 * Description:获取view相应的LPcomponent
	 * </p>
	 * 
	 * @param self
	 * @return
	 */
	public Component getComponent(Object self) {

		// Only views implementing CompositedComponent can be mapped back to their component; for
		// any other view, or null, this returns null.
		if (self instanceof CompositedComponent) {
			CompositedComponent cc = (CompositedComponent) self;
			return cc.composited();
		}
		else {
			return null;
		}

	}

	public String getContentText() {
		String text = "";

		if (realView_ instanceof TextView) {
			text = (String) ((TextView) realView_).getText();
		}

		return text;
	}

	public Context getContext() {
		return (realView_ == null ? null : realView_.getContext());
	}

	public int getHeight() {
		int h = 0;
		if (realView_ != null) {
			h = realView_.getHeight();
		}

		return h;
	}

	public String getLPTag() {
		return lpTag_;
	}

	public View getLPView() {
		return realView_;
	}

	public ViewGroup.LayoutParams getLayoutParams() {
		return (realView_ == null ? null : realView_.getLayoutParams());
	}

	public int getLeft() {
		return realView_.getLeft();
	}

	public LuaObject getMatrix() {

		LuaObject object = null;
		try {
			// Each entry is stored as a string, so the identity's m11 reads "1.0".
			LUASTATE.newTable();
			object = LUASTATE.getLuaObject(-1);
			LUASTATE.pushObjectValue("m11");
			String value = String.valueOf(matrix_[0]);
			LUASTATE.pushObjectValue(value);
			LUASTATE.setTable(-3);

			LUASTATE.pushObjectValue("m12");
			String value12 = String.valueOf(matrix_[1]);
			LUASTATE.pushObjectValue(value12);
			LUASTATE.setTable(-3);

			LUASTATE.pushObjectValue("m13");
			String value13 = String.valueOf(matrix_[2]);
			LUASTATE.pushObjectValue(value13);
			LUASTATE.setTable(-3);

			LUASTATE.pushObjectValue("m21");
			String value21 = String.valueOf(matrix_[3]);
			LUASTATE.pushObjectValue(value21);
			LUASTATE.setTable(-3);

			LUASTATE.pushObjectValue("m22");
			String value22 = String.valueOf(matrix_[4]);
			LUASTATE.pushObjectValue(value22);
			LUASTATE.setTable(-3);

			LUASTATE.pushObjectValue("m23");
			String value23 = String.valueOf(matrix_[5]);
			LUASTATE.pushObjectValue(value23);
			LUASTATE.setTable(-3);

			LUASTATE.pushObjectValue("m31");
			String value31 = String.valueOf(matrix_[6]);
			LUASTATE.pushObjectValue(value31);
			LUASTATE.setTable(-3);

			LUASTATE.pushObjectValue("m32");
			String value32 = String.valueOf(matrix_[7]);
			LUASTATE.pushObjectValue(value32);
			LUASTATE.setTable(-3);

			LUASTATE.pushObjectValue("m33");
			String value33 = String.valueOf(matrix_[8]);
			LUASTATE.pushObjectValue(value33);
			LUASTATE.setTable(-3);
		}
		catch (LuaException e) {
			Utils.printException(e);
		}
		return object;
	}

	protected int getMeasuredHeight() {
		return realView_.getMeasuredHeight();
	}

	protected int getMeasuredWidth() {
		return realView_.getMeasuredWidth();
	}

	public String getNodeName() {
		return nodeName_;
	}

	public Paint getPaint() {
		Paint paint = null;

		if (realView_ instanceof TextView) {
			TextView tv = (TextView) realView_;
			paint = tv.getPaint();
		}

		return paint;
	}

	public Component getParent() {
		Component parent = null;
		// Returns null when realView_ is null, even if parentComponent_ is set.
		if (realView_ != null) {
			parent = getComponent(realView_.getParent());

			if (parentComponent_ != null) {
				parent = parentComponent_;
			}
		}
		return parent;
	}

	public String getPropertyByName(String propertyName) {
		String propertyValue = "";

		if (property_ == null) {
			return propertyValue;
		}

		if (propertyName != null) {
			// Names are compared in lower case, matching the keys written by setPropertyByName.
			propertyName = propertyName.toString().toLowerCase();
		}

		propertyValue = (String) property_.get(propertyName);
		// Never returns null; an empty "value" falls back to "text", so value "" and text "Go"
		// give "Go".
		if (propertyName != null && propertyName.equals("value")
				&& (propertyValue == null || propertyValue.equals(""))) {
			propertyValue = (String) property_.get("text");
			if (propertyValue == null) {
				propertyValue = "";
			}
		}
		else if (propertyValue == null) {
			propertyValue = "";
		}

		return propertyValue;
	}

	protected View getRealView() {
		return realView_;
	}

	protected ViewParent getScrollView(View view) {
		// Walks up the view parents recursively; a ScrollView ancestor must exist.
		ViewParent current = view.getParent();
		if (!(current instanceof ScrollView)) {
			return getScrollView((View) current);
		}
		else {
			return current;
		}
	}

	protected int getScrollX() {
		return realView_.getScrollX();
	}

	protected int getScrollY() {
		return realView_.getScrollY();
	}

	public Object getStyleByName(Object propertyName) {
		String property = null;

		if (cssStyle_ != null) {
			String tempPN;
			if (propertyName instanceof String) {
				tempPN = (String) propertyName;
			}
			else {
				tempPN = null;
			}
			// String.valueOf turns a missing property into the string "null" rather than null.
			property = String.valueOf(cssStyle_.getProperty(tempPN));
		}

		return property;
	}

	public String getTag() {
		String tag;
		// Never returns null; an untagged view or a missing view gives "".
		if (realView_ == null) {
			tag = "";
		}
		else {
			Object tempObj = realView_.getTag();
			tag = (tempObj == null ? "" : (String) tempObj);
		}

		return tag;
	}

	public int getTop() {
		return realView_.getTop();
	}

	public int getVisibility() {
		if (realView_ == null) {
			return View.GONE;
		}

		// Hidden inputs report VISIBLE so that layout and previousVisibleIndex still treat them as
		// present.
		if (getTag().equals("input")) {
			if (getPropertyByName("type").equals("hidden")) {
				return View.VISIBLE;
			}
		}

		return realView_.getVisibility();
	}

	public int getWidth() {
		int w = 0;

		if (realView_ != null) {
			w = realView_.getWidth();
		}

		return w;
	}

	public void initRealView(Activity activity, String path) {
		if (realView_ != null) {
			// Every view starts with the shared prms instance until mouldW gives it its own
			// params.
			realView_.setLayoutParams(prms);
		}
	}

	public void initWithParam() {
	}

	public String inputType() {
		return getAttribute("type");
	}

	public void invalidate() {
		if (realView_ != null) {
			// Thread id 1 is taken to be the UI thread; other threads schedule the redraw with
			// postInvalidate.
			long currentThreadID = Thread.currentThread().getId();

			if (currentThreadID == 1) {
				realView_.invalidate();
			}
			else {
				realView_.postInvalidate();
			}
		}
	}

	public boolean isDrawBorder_() {
		return drawBorder_;
	}

	public boolean isEnable() {
		return enabled_;
	}

	public boolean isEncrypt() {
		return encrypt_;
	}

	public boolean isFocusableInTouchMode() {
		return focusableInTouchMode_;
	}

	public boolean isFocused() {
		return realView_ != null ? realView_.isFocused() : false;
	}

	public boolean isShown() {
		return realView_ != null ? realView_.isShown() : false;
	}

	public void mouldAndLayout() {
		try {
			// Width comes first because a layout's children size themselves against its width_.
			mouldW();
			if (this instanceof LPLayout) {
				getTag();

				// The parent's cursors and content height restart from zero before its children
				// are placed again.
				hSelfMax_ = 0;
				xCursor_ = 0;
				yCursor_ = 0;
				rowCount_ = 0;
				if (childrenList_ != null) {
					int numOfChild = childrenList_.size();
					for (int i = 0; i < numOfChild; i++) {
						Component temp = (Component) childrenList_.get(i);
						Component tempParent = temp.getParent();
						if (tempParent != null) {
							// A child is detached from its current parent before addView so that
							// it is never attached twice.
							tempParent.removeView(temp);
						}
						addView(temp);
						temp.mouldAndLayout();
					}
				}
			}
			// Height comes after the children, since a layout's height is taken from the hSelfMax_
			// they grew; placement in its own parent comes last.
			mouldH();
			adjustXY();

		}
		catch (Exception e) {
			Utils.printException(e);
		}
	}

	public void mouldChildList() {
		if (childrenList_ != null && childrenList_.size() > 0) {
			// Sizes and places direct children only: no recursion, no cursor reset, and a failing
			// child is printed while the rest continue.
			int numOfChild = childrenList_.size();
			for (int i = 0; i < numOfChild; i++) {
				Component temp = (Component) childrenList_.get(i);
				try {
					temp.mouldW();
					temp.mouldH();
					temp.adjustXY();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 
	 * <p>
	 * Title: mouldCssStyle
	 * </p>
	 * <p>
	 * Description: 套css的各级属性
	 * </p>
	 */
	public void mouldCssStyle() {
		// cssStyle_ must be set. display none or block switches visibility without animation, and
		// focusImg_ becomes a gray copy of the background.
		String propertyValue = cssStyle_.getProperty("background-image");
		String property = cssStyle_.getProperty("display");
		String enable = cssStyle_.getProperty("enable");
		if (property != null && !property.equals("")) {// 显示属性
			if (property.equals("none")) {// 隐藏
				setVisible(View.GONE, false);
			}
			else if (property.equals("block")) {// 显示
				setVisible(View.VISIBLE, false);
			}
		}
		if (enable != null && !enable.equals("")) {// 有效属性
			if (enable.equals("true")) {
				setEnable(true);
			}
			else if (enable.equals("false")) {
				setEnable(false);
			}
		}
		if (propertyValue != null && !propertyValue.equals("")) {
			unFocusImg_ = Utils.getBitmapFromResources(getContext(), propertyValue);
			focusImg_ = Utils.getGrayBitmap(unFocusImg_);
		}
	}

	/**
	 * 
	 * <p>
	 * Title: mouldCssStyleByName
	 * </p>
	 * <p>
	 * Description: 根据name属性值，套用css中的样式
	 * </p>
	 * 
	 * @param propertyName
	 * @param pv
	 */
	public void mouldCssStyleByName(String propertyName, String pv) {
		// Applies a single CSS property at run time; setStyleByName calls it after storing the
		// value in cssStyle_.
		int left = 0;
		int top = 0;
		int width = 0;
		int height = 0;
		if (propertyName != null) {
			if (propertyName.equalsIgnoreCase("background-image")) {
				if (this instanceof LPImageItem || this instanceof LPSegment || this instanceof LPSwitchCopy
						|| this instanceof LPHtmlText || this instanceof LPLabel) {
					return;
				}

				// An empty background-image clears both images and makes the background
				// transparent.
				if (pv.equals("")) {// 设置的背景图片属性为空
					unFocusImg_ = null;
					focusImg_ = null;
					if (realView_ != null) {
						realView_.setBackgroundColor(Color.TRANSPARENT);
					}
				}
				else {
					unFocusImg_ = Utils.getBitmapFromResources(getContext(), pv);

					if (unFocusImg_ != null) {
						// The image is scaled to the current width_ and height_; if either is 0 or
						// less, createScaledBitmap throws IllegalArgumentException.
						unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_, width_, height_, true);
					}
					focusImg_ = Utils.getGrayBitmap(unFocusImg_);
					if (unFocusImg_ != null) {
						realView_.setBackgroundDrawable(new BitmapDrawable(unFocusImg_));
					}
					else {
						// 未找到图片时在开发模式下从服务器下载
						if (Utils.isDevelopmentMode()) {
							Utils.downloadImageFromRemoteByPostAsyn(pv, this);
						}
					}
				}
			}
			else if (propertyName.equalsIgnoreCase("background-color")) {
				if (this instanceof LPImageItem || this instanceof LPSegment || this instanceof LPSwitchCopy
						|| this instanceof LPHtmlText || this instanceof LPLabel) {
					return;
				}
				if (pv != null && !pv.equals("")) {
					realView_.setBackgroundColor(Color.parseColor(pv));
				}
			}
			else if (propertyName.equalsIgnoreCase("display")) {
				if (pv != null && !pv.equals("")) {
					// 清除显示与隐藏的动画
					if (realView_.getAnimation() != null) {
						realView_.clearAnimation();
					}

					if (pv.trim().equalsIgnoreCase("none")) {
						if (this instanceof LPSegment) {
							if (parentComponent_ != null && parentComponent_.segmentLayout_ != null)
								parentComponent_.segmentLayout_.setVisible(View.GONE, true);
							else
								((LPSegmentLayout) realView_.getParent()).setVisible(View.GONE, true);
						}
						else {
							setVisible(View.GONE, true);
						}
					}
					else {
						if (this instanceof LPSegment) {
							if (parentComponent_ != null && parentComponent_.segmentLayout_ != null)
								parentComponent_.segmentLayout_.setVisible(View.VISIBLE, true);
							else
								((LPSegmentLayout) realView_.getParent()).setVisible(View.VISIBLE, true);
						}
						else {
							setVisible(View.VISIBLE, true);
						}
					}
				}
			}
			else if (propertyName.equalsIgnoreCase("enable")) {
				if (pv != null && !pv.equals("")) {
					if (pv.equalsIgnoreCase("true")) {
						setEnable(true);
					}
					else if (pv.equalsIgnoreCase("false")) {
						setEnable(false);
						if (this instanceof LPCheckBox) {
							((LPCheckBox) this).setIcon_UnEnable();
						}
					}
				}
			}
			else if (propertyName.equalsIgnoreCase("top") || propertyName.equalsIgnoreCase("bottom")) {
				// 设置top或bottom属性
				Object temp = cssStyle_.getProperty(propertyName);

				// The value is brought to a whole number and stored back with its "px" suffix, so
				// "12.6px" becomes 13 and is saved as "13px".
				if (temp instanceof Integer) {
					top = (Integer) temp;
				}
				else if (temp instanceof String && temp != null) {
					String tempStr = fixedPX(temp.toString());
					if (tempStr.indexOf(".") != -1) {
						top = (int) Math.round(Double.parseDouble(tempStr));
					}
					else {
						top = Integer.parseInt(tempStr);
					}
				}

				// 如果是px
				if (temp.toString().indexOf("px") != -1) {
					// The cleaned value is written back so that later reads of the same property
					// see the whole number.
					cssStyle_.setProperty(propertyName, Integer.toString(top).concat("px"));
				}
				else {
					cssStyle_.setProperty(propertyName, Integer.toString(top));
				}

				ViewGroup.LayoutParams lp = realView_.getLayoutParams();
				if (lp != null) {
					AbsoluteLayout.LayoutParams lpaa;
					if (lp instanceof AbsoluteLayout.LayoutParams) {
						lpaa = (AbsoluteLayout.LayoutParams) lp;
					}
					else {
						// When the view's own params are not AbsoluteLayout params, its parent's
						// params are moved instead, as for a wrapped view.
						lpaa = (AbsoluteLayout.LayoutParams) ((ViewGroup) realView_.getParent()).getLayoutParams();
					}
					if (lpaa != null) {
						top = Utils.getScaledValueY(top);
						if (propertyName.equalsIgnoreCase("top")) {
							lpaa.y = top;
						}
						else {
							// bottom is measured up from the parent's bottom: parent height_ 400,
							// own height 50 and bottom 10 give y 340.
							lpaa.y = ((Component) getParent()).height_ - lpaa.height - top;
						}

						if (lp instanceof AbsoluteLayout.LayoutParams) {
							realView_.setLayoutParams(lpaa);
						}
						else {
							((ViewGroup) realView_.getParent()).setLayoutParams(lpaa);
						}
						// Moving one component changes where its following siblings go, so they
						// are placed again.
						setComponentXYAgain();
					}
				}
			}
			else if (propertyName.equalsIgnoreCase("height")) {
				// 设置“height”属性
				Object temp = cssStyle_.getProperty("height");

				if (temp instanceof Integer) {
					height = (Integer) temp;
				}
				else if (temp instanceof String && temp != null) {
					String tempStr = fixedPX(temp.toString());
					if (tempStr.indexOf(".") != -1) {
						height = (int) Math.round(Double.parseDouble(tempStr));
					}
					else {
						height = Integer.parseInt(tempStr);
					}
				}

				// 如果是px
				if (temp.toString().indexOf("px") != -1) {
					cssStyle_.setProperty(propertyName, Integer.toString(height).concat("px"));
				}
				else {
					cssStyle_.setProperty(propertyName, Integer.toString(height));
				}

				ViewGroup.LayoutParams lp = realView_.getLayoutParams();
				if (lp != null) {
					AbsoluteLayout.LayoutParams lpaa;
					// Set to 1 when the view's own params are changed; 0 means the wrapper
					// parent's params are changed instead.
					int chackIsFrameBGFlag = 0;
					if (lp instanceof AbsoluteLayout.LayoutParams) {
						lpaa = (AbsoluteLayout.LayoutParams) lp;
						chackIsFrameBGFlag = 1;
					}
					else {
						lpaa = (AbsoluteLayout.LayoutParams) ((ViewGroup) realView_.getParent()).getLayoutParams();
					}
					if (lpaa != null) {
						height_ = Utils.getScaledValueY(height);
						lpaa.height = height_;
						if (chackIsFrameBGFlag == 0) {
							// 布局参数来自父容器时，同步调整同级控件
							View anotherChild = ((ViewGroup) realView_.getParent());
							// Every view in the wrapper gets the new height and rescaled images;
							// each must map to a component whose two images are non-null.
							for (int i = 0; i < ((ViewGroup) anotherChild).getChildCount(); i++) {
								Component anotherRelaView = (Component) getComponent(((ViewGroup) anotherChild)
										.getChildAt(i));
								anotherRelaView.unFocusImg_ = Bitmap.createScaledBitmap(anotherRelaView.unFocusImg_,
										width_, height_, true);
								anotherRelaView.focusImg_ = Bitmap.createScaledBitmap(anotherRelaView.focusImg_,
										width_, height_, true);
								anotherRelaView.getLayoutParams().height = height_;
								anotherRelaView.height_ = height_;
							}
						}
						else {
							// Switches, checkboxes and radios regenerate their own icons for the
							// new size instead of scaling the background.
							if (this instanceof LPSwitchCopy) {
								((LPSwitchCopy) this).setSwitchIcons();
							}
							else if (this instanceof LPCheckBox) {
								((LPCheckBox) this).setCheckBoxIcons();
							}
							else if (this instanceof LPRadio) {
								((LPRadio) this).setRadioBoxIcons();
							}
							else {
								if (unFocusImg_ != null) {
									unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_, width_, height_, true);
									focusImg_ = Utils.getGrayBitmap(unFocusImg_);
								}
							}
						}

						if (lp instanceof AbsoluteLayout.LayoutParams) {
							realView_.setLayoutParams(lpaa);
						}
						else {
							((ViewGroup) realView_.getParent()).setLayoutParams(lpaa);
						}
						realView_.invalidate();
						setComponentXYAgain();
					}
				}
			}
			else if (propertyName.equalsIgnoreCase("left") || propertyName.equalsIgnoreCase("right")) {
				// 设置left或right属性
				Object temp = cssStyle_.getProperty(propertyName.toLowerCase());

				// Same normalisation as top, scaled along X; right is measured in from the
				// parent's width_ as parent width minus own width minus right.
				if (temp instanceof Integer) {
					left = (Integer) temp;
				}
				else if (temp instanceof String && temp != null) {
					String tempStr = fixedPX(temp.toString());
					if (tempStr.indexOf(".") != -1) {
						left = (int) Math.round(Double.parseDouble(tempStr));
					}
					else {
						left = Integer.parseInt(tempStr);
					}
				}

				// 如果是px
				if (temp.toString().indexOf("px") != -1) {
					cssStyle_.setProperty(propertyName, Integer.toString(left).concat("px"));
				}
				else {
					cssStyle_.setProperty(propertyName, Integer.toString(left));
				}

				ViewGroup.LayoutParams lp = realView_.getLayoutParams();
				if (lp != null) {
					AbsoluteLayout.LayoutParams lpaa;
					if (lp instanceof AbsoluteLayout.LayoutParams) {
						lpaa = (AbsoluteLayout.LayoutParams) lp;
					}
					else {
						lpaa = (AbsoluteLayout.LayoutParams) ((ViewGroup) realView_.getParent()).getLayoutParams();
					}
					if (lpaa != null) {
						left = Utils.getScaledValueX(left);
						if (propertyName.equalsIgnoreCase("left")) {
							lpaa.x = left;
						}
						else {
							// Example: parent width_ 320, own width 100 and right 20 give x 200.
							lpaa.x = ((Component) getParent()).width_ - lpaa.width - left;
						}

						if (lp instanceof AbsoluteLayout.LayoutParams) {
							realView_.setLayoutParams(lpaa);
						}
						else {
							((ViewGroup) realView_.getParent()).setLayoutParams(lpaa);
						}
						setComponentXYAgain();
					}
				}
			}
			else if (propertyName.equalsIgnoreCase("width")) {
				// 设置"width"属性
				Object temp = cssStyle_.getProperty("width");

				if (temp instanceof Integer) {
					width = (Integer) temp;
				}
				else if (temp instanceof String && temp != null) {
					String tempStr = fixedPX(temp.toString());
					if (tempStr.indexOf(".") != -1) {
						width = (int) Math.round(Double.parseDouble(tempStr));
					}
					else {
						width = Integer.parseInt(tempStr);
					}
				}

				// 如果是px
				if (temp.toString().indexOf("px") != -1) {
					cssStyle_.setProperty(propertyName, Integer.toString(width).concat("px"));
				}
				else {
					cssStyle_.setProperty(propertyName, Integer.toString(width));
				}

				ViewGroup.LayoutParams lp = realView_.getLayoutParams();
				if (lp != null) {
					// The params are changed in place and then set again so the view lays out with
					// the new width.
					width_ = Utils.getScaledValueX(width);
					lp.width = width_;

					if (this instanceof LPSwitchCopy) {
						((LPSwitchCopy) this).setSwitchIcons();
					}
					else {
						if (unFocusImg_ != null) {
							unFocusImg_ = Bitmap.createScaledBitmap(unFocusImg_, width_, height_, true);
							focusImg_ = Utils.getGrayBitmap(unFocusImg_);
						}
					}
					realView_.setLayoutParams(lp);
					// Labels and HTML text split their lines again and take a new height for the
					// new width.
					if (this instanceof LPLabel || this instanceof LPHtmlText) {
						reSetTextViewLayoutParams();
					}
				}
			}
			else if (propertyName.equalsIgnoreCase("filter")) {
				// The whole filter string goes to setAlpha, which finds the number after "alpha=".
				String pro = cssStyle_.getProperty(propertyName);
				if (pro instanceof String && !TextUtils.isEmpty((String) pro)) {
					setAlpha((String) pro);
				}
			}
			else if (propertyName.equalsIgnoreCase("alpha")) {
				setAlpha(pv);
			}
			else if (propertyName.equalsIgnoreCase("color") || propertyName.equalsIgnoreCase("font-size")
					|| propertyName.equalsIgnoreCase("font-weight") || propertyName.equalsIgnoreCase("text-align")) {
				// 设置字体相关属性
				applyCssProperty(propertyName, pv);
			}
		}
	}

	/**
	 * 计算并设置控件高度
	 * 
	 * @throws Exception
	 */
	public void mouldH() throws Exception {
		String lpTag = getTag();
		if (realView_ != null) {
			Component p = getParent();
			if (p instanceof LPLayout) {
				parent_ = (LPLayout) getParent();
			}
			jetLag_ = Utils.jat_lag;
			int height = 0;
			int width = 0;
			ViewGroup vg = (ViewGroup) realView_.getParent();
			if (cssStyle_ != null) {
				// fixedPX gives "0" for a missing property, so no CSS size leaves height at 0 and
				// the fallbacks below apply.
				width = Integer.parseInt(Component.fixedPX(cssStyle_.getProperty("width")));
				height = Integer.parseInt(Component.fixedPX(cssStyle_.getProperty("height")));
				if (height > 0) {
					// A square element is scaled along the screen's shorter axis so it stays
					// square, matching mouldW: in portrait, 40x40 scales both by X.
					if (width == height) {
						if (SCREENWIDTH < SCREENHEIGHT) {
							height = Utils.getScaledValueX(height);
						}
						else {
							height = Utils.getScaledValueY(height);
						}
					}
					else {
						height = Utils.getScaledValueY(height);
					}
				}
			}

			// -1 is MATCH_PARENT. Inside a FrameLayout, and for td, th and body, it stays -1; rows
			// take the larger of their content height and the default; other layouts take
			// hSelfMax_; leaf widgets take the Frame_ default.
			if (height <= 0) {// 高度
				height = -1;
				if (!(vg instanceof FrameLayout)) {
					if (lpTag != null && lpTag.equalsIgnoreCase("tr")) {
						height = hSelfMax_;
						if (height <= getAcquiescentHeight()) {
							height = getAcquiescentHeight();
						}
					}
					else if (lpTag != null && (lpTag.equalsIgnoreCase("td") || lpTag.equalsIgnoreCase("th"))) {
					}
					else if (this instanceof LPLayout) {
						if (lpTag != null && lpTag.equalsIgnoreCase("body")) {
						}
						else {
							height = hSelfMax_;
						}
					}
					else {
						height = getAcquiescentHeight();
					}
				}
			}

			height_ = height;

			// 在此把动画的frame处理
			if (vg instanceof FrameLayout) {
				FrameLayout.LayoutParams lpaa;
				// Inside a FrameLayout the existing params must be FrameLayout params; only their
				// height is changed, on the UI thread directly or through a runnable.
				lpaa = (FrameLayout.LayoutParams) realView_.getLayoutParams();
				lpaa.height = height_;

				long currentThreadID = Thread.currentThread().getId();

				if (currentThreadID == 1) {
					realView_.setLayoutParams(lpaa);
				}
				else {
					if (realView_ != null) {
						Activity act = (Activity) getContext();
						FrameLayoutParamsApplierThird parser = new FrameLayoutParamsApplierThird(this, lpaa);
						act.runOnUiThread(parser);
					}
				}
			}
			else if (lpTag != null && lpTag.equalsIgnoreCase("body")) {
				FrameLayout.LayoutParams lpaa;
				lpaa = (FrameLayout.LayoutParams) realView_.getLayoutParams();
				lpaa.height = height_;

				long currentThreadID = Thread.currentThread().getId();

				if (currentThreadID == 1) {
					realView_.setLayoutParams(lpaa);
				}
				else {
					if (realView_ != null) {
						Activity act = (Activity) getContext();
						FrameLayoutParamsApplierFourth parser = new FrameLayoutParamsApplierFourth(this, lpaa);
						act.runOnUiThread(parser);
					}
				}
			}
			else {
				ViewGroup.LayoutParams lp = realView_.getLayoutParams();
				// Without params a new pair is built from the CSS width and this height.
				if (lp == null) {
					lp = new ViewGroup.LayoutParams(width, height);
				}
				lp.height = height_;
				setLayoutParams(lp);
			}

			if (cssStyle_ != null) {
				// alpha
				String alpha = cssStyle_.getProperty("alpha");
				// Alpha is applied again after sizing so the fill-after animation matches the new
				// frame.
				if (!TextUtils.isEmpty(alpha)) {
					setAlpha(alpha);
				}
			}
		}
	}

	/**
	 * 计算并设置控件宽度
	 * 
	 * @throws Exception
	 */
	public void mouldW() throws Exception {
		String lpTag = getTag();
		if (realView_ != null) {

			// Here "yes" and "no" drive enabling, unlike the "true" and "false" used by
			// applyAttribute.
			String enablePropertyValue = getPropertyByName("enable");
			if (enablePropertyValue.equalsIgnoreCase("yes")) {
				setEnable(true);
			}
			else if (enablePropertyValue.equalsIgnoreCase("no")) {
				setEnable(false);
			}

			Component p = getParent();
			if (p instanceof LPLayout) {
				parent_ = (LPLayout) getParent();
			}

			jetLag_ = Utils.jat_lag;
			int height = 0;
			int width = 0;

			ViewGroup vg = (ViewGroup) realView_.getParent();
			if (cssStyle_ != null) {

				width = Integer.parseInt(Component.fixedPX(cssStyle_.getProperty("width")));
				height = Integer.parseInt(Component.fixedPX(cssStyle_.getProperty("height")));
				// Both width and height are scaled here; the height_ set below is only the CSS
				// height, and mouldH replaces it later.
				if (width > 0 || height > 0) {
					if (width == height) {
						if (SCREENWIDTH < SCREENHEIGHT) {
							width = Utils.getScaledValueX(width);
							height = Utils.getScaledValueX(height);
						}
						else {
							width = Utils.getScaledValueY(width);
							height = Utils.getScaledValueY(height);
						}
					}
					else {
						width = Utils.getScaledValueX(width);
						height = Utils.getScaledValueY(height);
					}
				}
				String propertyValue = cssStyle_.getProperty("display");
				if (propertyValue != null) {
					if (propertyValue.equals("none")) {
						setVisible(View.GONE, false);
					}
				}
			}
			// Width fallback order: CSS width, then the Frame_ default, then the screen width for
			// body, an equal share for table cells, and finally the parent's width_.
			if (width <= 0) {// 宽度
				width = getAcquiescentWidth();
				if (width <= 0) {
					if (lpTag != null && lpTag.equalsIgnoreCase("body")) {
						width = SCREENWIDTH;
					}
					else if (getTag().equalsIgnoreCase("th") || getTag().equalsIgnoreCase("td")) {
						// Sums the widths of the siblings among the first TC-1 that have a CSS
						// width, then gives every other sibling an equal share of what remains.
						int TC = parent_.getChildCount();
						int wAll = 0;
						int CountWithProper = 0;
						for (int i = 0; i < TC - 1; i++) {
							LPLayout child = (LPLayout) parent_.getChildAt(i);
							if (child == null
									|| (!(child.cssStyle_ != null && child.cssStyle_.getProperty("width") != null && !"".equals(child.cssStyle_
											.getProperty("width"))))) {
								continue;
							}
							CountWithProper++;
							wAll = wAll + Math.max(child.width_, child.getLayoutParams().width);
						}
						// Example: parent width_ 300, TC 4, one of the first three children at
						// width 100: wAll 100, CountWithProper 1, so each child without a width
						// gets (300-100)/3 = 66.
						for (int i = 0; i < TC - 1; i++) {
							LPLayout child = (LPLayout) parent_.getChildAt(i);
							if (child == null
									|| (!(child.cssStyle_ != null && child.cssStyle_.getProperty("width") != null && !"".equals(child.cssStyle_
											.getProperty("width"))))) {
								int tempW = 0;
								if (TC - CountWithProper > 0) {
									tempW = (int) ((parent_.width_ - wAll) * 1.0F / (TC - CountWithProper));
								}
								child.getLayoutParams().width = tempW;
								child.width_ = tempW;
							}
						}
						if (TC - CountWithProper > 0) {
							width = (int) ((parent_.width_ - wAll) * 1.0F / (TC - CountWithProper));
						}
					}
					else {
						// 其他控件使用父容器宽度
						width = parent_.width_;
					}
				}
			}
			// parent_ must already point at an LPLayout for the parent-width fallback; a null
			// parent_ throws, which mouldAndLayout catches.
			width_ = width;
			height_ = height;
			if (vg instanceof FrameLayout) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

				long currentThreadID = Thread.currentThread().getId();

				if (currentThreadID == 1) {
					realView_.setLayoutParams(lp);
				}
				else {
					if (realView_ != null) {
						Activity act = (Activity) getContext();
						FrameLayoutParamsApplier parser = new FrameLayoutParamsApplier(this, lp);
						act.runOnUiThread(parser);
					}
				}
			}
			else if (lpTag != null && lpTag.equalsIgnoreCase("body")) {
				FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

				long currentThreadID = Thread.currentThread().getId();

				if (currentThreadID == 1) {
					realView_.setLayoutParams(lp);
				}
				else {
					if (realView_ != null) {
						Activity act = (Activity) getContext();
						FrameLayoutParamsApplierSecond parser = new FrameLayoutParamsApplierSecond(this, lp);
						act.runOnUiThread(parser);
					}
				}
			}
			else {
				// x and y start at 0 here; adjustXY moves the view to its place later.
				setLayoutParams(new AbsoluteLayout.LayoutParams(width, height, 0, 0));
			}
			// Text style and background are applied after sizing because applyTextStyle uses the
			// new width_.
			applyTextStyle();
			setBGColor();
		}
	}

	public void moveY(float before, float after) {
		if (parent_ != null) {
			// Passes the vertical move (before minus after) to the parent layout.
			parent_.moveY(before - after);
		}
	}

	public String name() {
		return getAttribute("name");
	}

	/**
	 * 执行Lua代码，代码为空时交由父控件处理
	 * 
	 * @param luaCode
	 * @return boolean
	 */
	protected boolean onClick(String luaCode) {
		if (isEnable()) {
			// With no script, the click goes to the parent's onclick, and so on upward until a
			// script or the root is reached.
			if (luaCode == null || luaCode.equals("")) {
				Component compoP = getParent();

				if (compoP != null) {
					luaCode = compoP.getPropertyByName("onclick");
					compoP.onClick(luaCode);
				}
			}
			else {
				// A non-zero result means the script failed; the message is taken from the top of
				// the Lua stack and, when prompts are enabled, shown in an alert with the script
				// text.
				int error = LUASTATE.LdoString(luaCode); // 运行Lua 程序
				if (error > 0) { // 如果程序有错误
					Utils.printOutToConsole("Lua Text has some errors:");
					String errorMsg = LUASTATE.LcheckString(-1);

					Utils.printOutToConsole(errorMsg);
					boolean promptFlag = Utils.isAlertPrompt();
					if (promptFlag) {
						LPAlert infoAlert = new LPAlert();
						errorMsg = "@"
								+ luaCode
								+ ":\n"
								+ errorMsg;
						infoAlert.infoAlert(getActivity(), "Lua脚本错误", errorMsg);
					}
				}
			}
		}
		// Always reports the click as handled, even when the component is disabled.
		return true;
	}

	public void onTouchEvent(MotionEvent motionEvent) {
		if (realView_ != null) {
			realView_.onTouchEvent(motionEvent);
		}
	}

	public void postInvalidate() {
		if (realView_ != null) {
			long currentThreadID = Thread.currentThread().getId();

			// Same effect as invalidate, with the thread test reversed.
			if (currentThreadID != 1) {
				realView_.postInvalidate();
			}
			else {
				realView_.invalidate();
			}
		}
	}

	protected boolean pressedEvent(MotionEvent event) {
		return false;
	}

	/**
	 * <p>
	 * 
	 * Title: reSetTextLayoutParams
	 * </p>
	 * <p>
	 * Description: 重置文本显示的宽高参数
	 * </p>
	 */
	protected void reSetTextLayoutParams(int offset) {
		// Sizes check box and radio text, leaving offset pixels for the icon; for any other view
		// type the paint is null and the exception is printed.
		try {
			if (property_ == null || property_.get("text") == null
					|| "".equalsIgnoreCase((String) property_.get("text"))) {
				return;
			}
			Paint pa = null;
			if (realView_ instanceof LPRadio.MyLPRadio) {
				pa = ((LPRadio.MyLPRadio) realView_).getPaint();
			}
			else if (realView_ instanceof LPCheckBox.MyLPCheckBox) {
				pa = ((LPCheckBox.MyLPCheckBox) realView_).getPaint();
			}
			ViewGroup.LayoutParams lp = getLayoutParams();
			int saveWidth = this.width_;
			int saveHeight = this.height_;
			if (this.cssStyle_ == null
					|| (this.cssStyle_ != null && (this.cssStyle_.getProperty("width") == null || "".equalsIgnoreCase(this.cssStyle_
							.getProperty("width"))))) {
				// parent_ must be an LPLayout; the larger of its cached and measured width limits
				// the text.
				int parentWidth = Math.max(((LPLayout) (this.parent_)).width_, parent_.getWidth());
				int contentWidth = (int) Math.ceil(pa.measureText((String) property_.get("text")) + offset);
				int indenLeft = 0;
				int indenRight = 0;
				try {
					if (this.cssStyle_ != null) {
						if (this.cssStyle_.getProperty("left") != null
								&& !"".equalsIgnoreCase(this.cssStyle_.getProperty("left"))) {
							indenLeft = Utils.getScaledValueX(Float.parseFloat(Component.fixedPX(this.cssStyle_
									.getProperty("left"))));
						}
						if (this.cssStyle_.getProperty("right") != null
								&& !"".equalsIgnoreCase(this.cssStyle_.getProperty("right"))) {
							indenRight = Utils.getScaledValueX(Float.parseFloat(Component.fixedPX(this.cssStyle_
									.getProperty("right"))));
						}
					}
				}
				catch (Exception e) {
				}
				// Without a CSS width the width is the smaller of the parent width and text plus
				// offset, less any indent that would reach the edge. Example: parent 300, text 280
				// plus offset 30 gives 300; a left indent of 10 then makes it 290.
				if (parentWidth == 0) {
					this.width_ = contentWidth;
				}
				else {
					this.width_ = Math.min(parentWidth, contentWidth);
				}
				if (this.width_ + indenLeft >= parentWidth) {// 左缩进
					this.width_ = this.width_ - indenLeft;
				}
				if (this.width_ + indenRight >= parentWidth) {// 右缩进
					this.width_ = this.width_ - indenRight;
				}
			}
			else {
				this.width_ = saveWidth;
			}
			// Lines are split to the width left after the icon offset.
			stringArr_ = Utils.getParagraph((String) property_.get("text"), pa, width_ - offset);
			if (stringArr_ != null && stringArr_.length > 0) {
				for (int i = 0; i < stringArr_.length; i++) {
					if (stringArr_[i].endsWith("\n")) {
						maxLineWidth_ = Math.max(maxLineWidth_,
								pa.measureText(stringArr_[i].substring(0, stringArr_[i].lastIndexOf("\n"))));
					}
					else {
						maxLineWidth_ = Math.max(maxLineWidth_, pa.measureText(stringArr_[i]));
					}
				}
			}
			// A line is three quarters of the text size: size 20 gives (60 >> 2) = 15.
			int fontHeight = (int) (pa.getTextSize() * 3f);
			fontHeight = fontHeight >> 2;
			int scaledY = saveHeight;
			if (stringArr_ != null) {
				// Height is lines times line height, plus spacing between lines, plus top and
				// bottom padding. Example: 2 lines at 15, spacing 6 and padding 4 give 30 + 6 + 4
				// = 40; a single line on a 240-pixel-wide screen uses 4/3 of the text size.
				scaledY = fontHeight * stringArr_.length + Utils.getScaledValueY(lineSpacing_)
						* (stringArr_.length - 1) + Utils.getScaledValueY(paddingUnit_ << 1);
				if (SCREENWIDTH == 240 && stringArr_.length == 1) {
					scaledY = (int) (pa.getTextSize() * 4 / 3f);
				}
			}
			// 如果所需要的高度大于本来缺省的高度则用所需要的值代替
			if (saveHeight <= 0 || saveHeight < scaledY) {
				// The earlier height is kept when it is already larger than the text needs.
				this.height_ = scaledY;
			}
			else {
				this.height_ = saveHeight;
			}
			lp.width = this.width_;
			lp.height = this.height_;
			setLayoutParams(lp);
		}
		catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * <p>
	 * 
	 * Title: reSetTextViewLayoutParams
	 * </p>
	 * <p>
	 * Description: 设置当lable或textview需要根据位置来调整长和宽
	 * </p>
	 */
	public void reSetTextViewLayoutParams() {
		try {
			TextView text = (TextView) realView_;
			TextPaint paint = text.getPaint();
			ViewGroup.LayoutParams lp = getLayoutParams();
			int width = 0;
			int height = 0;
			String textAlign = null;

			if (cssStyle_ != null) {
				if (cssStyle_.getProperty("width") != null && !cssStyle_.getProperty("width").equals("")) {
					width = Utils.getScaledValueX(Integer.parseInt(Component.fixedPX(cssStyle_.getProperty("width"))));
				}

				if (cssStyle_.getProperty("height") != null && !cssStyle_.getProperty("height").equals("")) {
					height = Utils.getScaledValueY(Integer.parseInt(Component.fixedPX(cssStyle_.getProperty("height"))));
				}

				if (cssStyle_.getProperty("text-align") != null && !cssStyle_.getProperty("text-align").equals("")) {
					textAlign = cssStyle_.getProperty("text-align");
				}
			}
			// This holds when a CSS width is set; then the width is fixed and alignment is done
			// through padding.
			if (cssStyle_ != null
					&& (this.cssStyle_ == null || (this.cssStyle_.getProperty("width") != null && !"".equalsIgnoreCase(this.cssStyle_
							.getProperty("width"))))) {
				width_ = width;
				if (textAlign != null && textAlign.equals("center")) {
					// Example: width 200 with text measuring 80 gives (200 - 81) >> 1 = 59 on each
					// side for center.
					int hOFFectment = (width_ - (1 + (int) paint.measureText(this.getContentText()))) >> 1;
					text.setPadding(hOFFectment, text.getPaddingTop(), hOFFectment, text.getPaddingBottom());
				}
				else if (textAlign != null && textAlign.equals("right")) {
					// Right alignment pads only the left side.
					int hOFFectment = (width_ - (1 + (int) paint.measureText(this.getContentText())));
					text.setPadding(hOFFectment, text.getPaddingTop(), text.getPaddingRight(), text.getPaddingBottom());
				}
			}
			else {
				// Without a CSS width the label shrinks to its text, bounded by the parent and
				// indents, as in reSetTextLayoutParams.
				int parentWidth = Math.max(((LPLayout) (this.parent_)).width_, parent_.getWidth());
				int contentWidth = (int) Math.ceil(paint.measureText(this.getContentText()));
				int indenLeft = 0;
				int indenRight = 0;

				try {
					if (this.cssStyle_ != null) {
						if (this.cssStyle_.getProperty("left") != null
								&& !"".equalsIgnoreCase(this.cssStyle_.getProperty("left"))) {
							indenLeft = Utils.getScaledValueX(Float.parseFloat(Component.fixedPX(this.cssStyle_
									.getProperty("left"))));
						}
						if (this.cssStyle_.getProperty("right") != null
								&& !"".equalsIgnoreCase(this.cssStyle_.getProperty("right"))) {
							indenRight = Utils.getScaledValueX(Float.parseFloat(Component.fixedPX(this.cssStyle_
									.getProperty("right"))));
						}
					}
				}
				catch (Exception e) {
				}

				if (parentWidth == 0) {
					this.width_ = contentWidth;
				}
				else {
					this.width_ = Math.min(parentWidth, contentWidth);
				}
				if (this.width_ + indenLeft >= parentWidth) {// 左缩进
					this.width_ = this.width_ - indenLeft;
				}
				if (this.width_ + indenRight >= parentWidth) {// 右缩进
					this.width_ = this.width_ - indenRight;
				}
			}
			setContentText(getContentText().replace("\t", ""));
			stringArr_ = Utils.getParagraph(this.getContentText(), paint, width_);
			// Cleared each time the lines are split again.
			pos_ = null;
			if (stringArr_ != null && stringArr_.length > 0) {
				for (int i = 0; i < stringArr_.length; i++) {
					if (stringArr_[i].endsWith("\n")) {
						maxLineWidth_ = Math.max(maxLineWidth_,
								paint.measureText(stringArr_[i].substring(0, stringArr_[i].lastIndexOf("\n"))));
					}
					else {
						maxLineWidth_ = Math.max(maxLineWidth_, paint.measureText(stringArr_[i]));
					}
				}
			}

			int fontHeight = (int) (paint.getTextSize() * 3f);
			fontHeight = fontHeight >> 2;

			// A CSS height wins; otherwise the height comes from the line count, with a
			// single-line rule for 240-pixel-wide screens.
			if (height <= 0) {
				if (stringArr_ != null) {
					this.height_ = (fontHeight * stringArr_.length) + Utils.getScaledValueY(lineSpacing_)
							* (stringArr_.length - 1) + Utils.getScaledValueY(paddingUnit_ << 1);
					if (SCREENWIDTH == 240 && stringArr_.length == 1) {
						this.height_ = (int) (paint.getTextSize() * 4 / 3f);
					}
				}
				else {
					this.height_ = Utils.getScaledValueY(paddingUnit_ << 1) + fontHeight;
					if (SCREENWIDTH == 240) {
						this.height_ = (int) (paint.getTextSize() * 4 / 3f);
					}
				}
			}
			else {
				this.height_ = height;
			}

			// 根据numlines属性所设的行数计算高度
			try {
				// A positive numlines property sets the height for that many lines; the default ""
				// fails to parse and is ignored.
				int linesNum = Integer.parseInt(getPropertyByName("numlines"));
				if (linesNum > 0 && stringArr_ != null && stringArr_.length > 0) {
					this.height_ = fontHeight * linesNum + Utils.getScaledValueY(lineSpacing_)
							* (linesNum - 1) + Utils.getScaledValueY(paddingUnit_ << 1);
					if (SCREENWIDTH == 240 && linesNum == 1) {
						this.height_ = (int) (paint.getTextSize() * 4 / 3f);
					}
				}
			}
			catch (Exception e) {
			}
			// 滚动显示时只保留一行的高度
			try {
				// loop set to "true" limits the height to one line plus padding, for scrolling
				// single-line text.
				String loopValue = getPropertyByName("loop");
				if (loopValue != null && "true".equalsIgnoreCase(loopValue)) {
					this.height_ = fontHeight + Utils.getScaledValueY(paddingUnit_ << 1);
					if (SCREENWIDTH == 240) {
						this.height_ = (int) (paint.getTextSize() * 4 / 3f);
					}
				}
			}
			catch (Exception e) {
			}

			lp.width = width_;
			lp.height = height_;

			setLayoutParams(lp);
		}
		catch (Exception e) {
			Utils.printException(e);
		}
	}

	/**
	 * Shared by every component and created on first use by getAcquiescentHeight or
	 * getAcquiescentWidth.
	 */
	static HashMap sizeCache;

	public void refresh() {
		if (realView_ != null) {
			realView_.invalidate();
		}
	}

	public String[] relaDisable() {
		return relaDisable_;
	}

	public String[] relaEnable() {
		return relaEnable_;
	}

	public String[] relaInvisible() {
		return relaInvisible_;
	}

	public String[] relaVisible() {
		return relaVisible_;
	}

	public void releaseResource(Component compo) {
		// Releases this component and, recursively, every child view that maps back to a
		// component, then nulls its references.
		VWIDGETARRAY.remove(this);
		View v = compo.realView_;

		if (v instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) v;
			int childCount = vg.getChildCount();
			for (int i = 0; i < childCount; i++) {
				// Children are released before this component's own fields are cleared.
				Component temp = (Component) getComponent(vg.getChildAt(i));

				if (temp != null) {
					temp.releaseResource(temp);
				}
			}
		}

		// After this, getters that test realView_ or property_ return defaults, and calls that use
		// them directly throw.
		if (property_ != null) {
			property_.clear();
		}
		property_ = null;
		parent_ = null;
		parentComponent_ = null;
		attributes_ = null;
		realView_ = null;
	}

	public void removeView(Component child) {

	}

	public boolean required() {
		// Only "true" in any case gives true; null or any other text gives false.
		String require = getAttribute("required");
		boolean flag = false;
		try {
			flag = Boolean.parseBoolean(require);
		}
		catch (Exception e) {

		}
		return flag;
	}

	protected Bitmap scaledBitmapByCSS(Bitmap bitmap) {
		if (bitmap != null) {
			String width = cssStyle_.getProperty("width");
			String height = cssStyle_.getProperty("height");

			float newWidth = 0;
			float newHeight = 0;
			if (width != null && !width.equals("")) {
				newWidth = Utils.getScaledValueX(Float.parseFloat(Component.fixedPX(width)));
			}
			if (height != null && !height.equals("")) {
				newHeight = Utils.getScaledValueY(Float.parseFloat(Component.fixedPX(height)));
			}

			// With both CSS sizes the bitmap is stretched to them; with only one, the other side
			// keeps the aspect ratio. Example: 200x100 with CSS width 100 becomes 100x50.
			// cssStyle_ must be set.
			if (newWidth > 0 && newHeight > 0 && (newWidth != bitmap.getWidth() || newHeight != bitmap.getHeight())) {// 原始图片需要进行放大或缩小

				bitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) newHeight, true);
			}
			else if (newWidth > 0 && (newHeight <= 0) && newWidth != bitmap.getWidth()) {
				// Scales the height by the same ratio as the width.
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) newWidth, (int) (bitmap.getHeight() * newWidth / bitmap
						.getWidth()), true);
			}
			else if ((newWidth <= 0) && newHeight > 0 && newHeight != bitmap.getHeight()) {
				bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * newHeight / bitmap.getHeight()),
						(int) newHeight, true);
			}
		}
		return bitmap;
	}

	protected void scrollBy(int dx, int dy) {
		realView_.scrollBy(dx, dy);
	}

	protected void scrollTo(int x, int y) {
		realView_.scrollTo(x, y);
	}

	public void setAccessory(String value) {
		setAttribute("accessory", value);
	}

	/**
	 * <p>
	 * 
	 * Title: setAlpha
	 * </p>
	 * <p>
	 * Description: 设置透明度动画
	 * </p>
	 * 
	 * @param alpha
	 */
	public void setAlpha(String alpha) {
		if (TextUtils.isEmpty(alpha)) {
			return;
		}
		else {
			alpha = alpha.trim();
		}

		float alphaValue;
		// "alpha=50"-style text is read through Utils.getDigital; otherwise a plain float such as
		// "0.5" is expected.
		int offset = alpha.indexOf("alpha=");
		if (offset >= 0) {
			alphaValue = Utils.getDigital(alpha.substring(offset));
		}
		else {
			try {
				alphaValue = Float.parseFloat(alpha);
			}
			catch (Exception e) {
				// An unreadable value falls back to 1, fully opaque.
				alphaValue = 1f;
				Utils.printException(e);
			}
		}

		final ComponentAlphaAnimation animation = new ComponentAlphaAnimation(this, alphaValue);

		// fillAfter keeps the final alpha after the animation ends.
		animation.setFillAfter(true);

		realView_.startAnimation(animation);
	}

	public void setAnimation(Animation animation) {
		if (realView_ != null) {
			realView_.setAnimation(animation);
		}
	}

	public void setAttrValue(String attrValue) {
		this.attrValue_ = attrValue;
	}

	public void setAttribute(String attrName, String value) {
		if (attributes_ == null)
			attributes_ = new HashMap();

		attributes_.put(attrName, value);
	}

	public void setBGColor() {
		if (getTag() != null
				&& (getTag().equalsIgnoreCase("input") || getTag().equalsIgnoreCase("select")
						|| getTag().equalsIgnoreCase("pie") || getTag().equalsIgnoreCase("textarea"))) {
			return;
		}

		// Does nothing when cssText names background-image after background-color, leaving the
		// image in place.
		if (!(cssStyle() != null && cssStyle().cssText != null && cssStyle().cssText.indexOf("background-image") > cssStyle().cssText
				.indexOf("background-color"))) {
			String value = getPropertyByName("border");

			if ("tr".equalsIgnoreCase(getTag()) || "th".equalsIgnoreCase(getTag()) || "td".equalsIgnoreCase(getTag())) {
				value = "";
			}

			// Any border text containing a 0, such as "0" or "10", sets the plain background
			// colour here.
			if (value != null && !value.equals("") && value.indexOf("0") != -1) {

				String strBgColor = (String) getAttribute("BackgroundColor_");
				if (strBgColor == null || strBgColor.equals("")) {
					// Without an attribute colour the default is fully transparent; a CSS
					// background-color then overrides either.
					strBgColor = "#00000000";
				}

				int bgColor = Color.parseColor(strBgColor);

				if (cssStyle_ != null) {
					strBgColor = cssStyle_.getProperty("background-color");
					if (strBgColor != null && !strBgColor.equals("")) {
						bgColor = Color.parseColor(strBgColor);
					}
				}

				realView_.setBackgroundColor(bgColor);
			}
			else if (value.equals("")
					&& (getTag() == null || (!getTag().equalsIgnoreCase("table") && !getTag()
							.equalsIgnoreCase("div")))) {
				// With no border, tags other than table and div get a plain background; table and
				// div are left to the rounded box in drawBorder2.
				String strBgColor = (String) getAttribute("BackgroundColor_");

				if (strBgColor == null || strBgColor.equals("")) {
					strBgColor = "#00000000";
				}

				int bgColor = Color.parseColor(strBgColor);

				if (cssStyle_ != null) {
					strBgColor = cssStyle_.getProperty("background-color");
					if (strBgColor != null && !strBgColor.equals("")) {
						bgColor = Color.parseColor(strBgColor);
					}
				}

				realView_.setBackgroundColor(bgColor);
			}
		}

	}

	public void setBackgroundColorByCssStyle() {
		if (realView_ != null && cssStyle_ != null) {
			String backgroundColor = cssStyle_.getProperty("background-color");
			if (backgroundColor != null && !backgroundColor.equals("")) {
				int bgColor = Color.parseColor(backgroundColor);
				realView_.setBackgroundColor(bgColor);
			}
		}
	}

	public void setBackgroundDrawable(Drawable d) {
		if (realView_ != null) {
			realView_.setBackgroundDrawable(d);
		}
	}

	public void setBackgroundDrawableByCssStyle() {
		if (realView_ != null && cssStyle_ != null) {
			String backgroundImage = cssStyle_.getProperty("background-image");
			if (backgroundImage != null && !backgroundImage.equals("")) {
				Bitmap bitmap = Utils.getBitmapFromResources(getContext(), backgroundImage);
				if (bitmap != null) {
					unFocusImg_ = bitmap;
					realView_.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			}
		}
	}

	public void setBorderColor(int color) {
		if (cssStyle_ == null) {
			cssStyle_ = new CssStyle();
		}

		cssStyle_.borderColor_ = color;
	}

	public void setBrHeight(int brHeight) {
		this.brHeight_ = brHeight;
	}

	public void setComponentXYAgain() {
		Component p = getParent();
		if (!(p == null || !(p instanceof LPLayout))) {
			LPLayout parent = (LPLayout) getParent();
			parent_ = parent;
			// The parent's content height before the reflow, used later to see whether the parent
			// must grow or shrink.
			int hSelfMax = parent_.hSelfMax_;
			int index = parent_.indexOfChild(realView_);
			int lastPlace = 0;
			// The first child, or one with no visible sibling before it, resets the parent's
			// extents to zero.
			if (index == 0) {
				parent.setXMax(0);
				parent.setYMax(0);
				parent.setYTop(0);
				parent.setWMax(0);
				parent.setHSelfMax(0);
			}
			else {
				// 查找前一个可视控件
				lastPlace = previousVisibleIndex(parent, this);
				// Otherwise the parent's extents are rolled back to the snapshot taken just after
				// the previous visible sibling was placed.
				if (lastPlace == -1) {
					parent.setXMax(0);
					parent.setYMax(0);
					parent.setYTop(0);
					parent.setWMax(0);
					parent.setHSelfMax(0);
				}
				else {
					Component lastComponent = parent.getChildAt(lastPlace);

					parent.setXMax(lastComponent.xMax_);
					parent.setYMax(lastComponent.yMax_);

					// A previous layout marked isNewLine_ starts the next row at its bottom
					// instead of sharing its row top.
					if (lastComponent instanceof LPLayout && ((LPLayout) lastComponent).isNewLine_) {
						parent.setYTop(lastComponent.yMax_);
					}
					else {
						parent.setYTop(lastComponent.yTop_);
					}

					parent.setWMax(lastComponent.wMax_);
					parent.setHSelfMax(lastComponent.hMax_);
				}
			}
			int cc = parent.getChildCount();

			Component child;
			try {

				int startIndex = 0;
				// Placement restarts just after the previous visible sibling; when none exists the
				// index is 0 and every child is placed again.
				if (parent_.indexOfChild(realView_) != 0) {
					// 从前一个可视控件之后开始重新排版
					startIndex = lastPlace + 1;
				}

				for (int i = startIndex; i < cc; i++) {
					child = parent.getChildAt(i);
					// GONE children are skipped and take no space.
					if (child.getVisibility() == View.GONE) {
						continue;
					}
					child.adjustXY();
					if (i == cc - 1) {
						// After the last child, a parent without a fixed height sizes and places
						// itself again if its content height changed.
						if (parent.getPropertyByName("height").equals("")) {
							if (hSelfMax != parent.hSelfMax_) {
								parent.mouldW();
								parent.adjustXY();
								parent.mouldH();
							}
						}
					}
				}
			}
			catch (Exception e) {
				Utils.printException(e);
			}
			// Placing a whole row again can move the parent's children, so the parent refreshes
			// and lays them out.
			parent.refreshLayout();

			parent.layoutChildren();
		}
	}

	public void setContentText(String contentText) {
		setAttribute("contentText", contentText);
	}

	public void setCssStyle(CssStyle cssStyle) {
		cssStyle_ = cssStyle;
	}

	public void setDelay(String value) {
		if (value == null || value.equals("")) {
			delay_ = 0;
		}
		else {
			// Non-numeric input throws NumberFormatException.
			delay_ = Integer.parseInt(value);
		}
	}

	public void setDrawBorder_(boolean drawBorder_) {
		this.drawBorder_ = drawBorder_;
	}

	public void setEnable(boolean flag) {
		enabled_ = flag;

		if (realView_ != null) {
			realView_.setEnabled(flag);
		}
	}

	public void setEncrypt(String str) {
	}

	public void setEncrypt(boolean encrypt) {
		this.encrypt_ = encrypt;
	}

	public void setFocus(boolean flag) {
		if (realView_ != null) {
			if (flag) {
				realView_.requestFocus();
			}
			else {
				realView_.clearFocus();
			}
		}
	}

	public void setFocusable(boolean flag) {
		focusable_ = flag;

		if (realView_ != null) {
			realView_.setFocusable(flag);
			realView_.setFocusableInTouchMode(flag);
		}
	}

	public void setFocusableInTouchMode(boolean isfocusableInTouchMode) {
		focusableInTouchMode_ = isfocusableInTouchMode;

		if (realView_ != null) {
			realView_.setFocusableInTouchMode(isfocusableInTouchMode);
		}
	}

	public void setGravity(int gravity) {
		if (realView_ != null) {
			if (realView_ instanceof TextView) {
				TextView tv = (TextView) realView_;
				tv.setGravity(gravity);
			}
		}
	}

	public void setHref(String str) {
		href_ = str;
	}

	public void setId(int id) {
		if (realView_ != null) {
			realView_.setId(id);
		}
	}

	public void setInnerHTML(String innerHTML) {
		// While a loading overlay is shown, the work is retried after 500 ms on a Timer thread.
		if (isShowLoading) {
			Timer timer = new Timer();
			timer.schedule(new SetInnerHtmlTask(this, innerHTML), 500);
		}
		else {
			// Parses on the calling thread, then refreshes on the UI thread; getActivity must not
			// be null.
			parseInnerHtml(innerHTML);
			Activity act = getActivity();
			RefreshPartlyComponentRunnable parser = new RefreshPartlyComponentRunnable(this);
			act.runOnUiThread(parser);
		}
	}

	public void setInputType(String str) {
		setAttribute("type", str);
	}

	public void setLPTag(String lpTag) {
		lpTag_ = lpTag;
	}

	public void setLayoutParams(ViewGroup.LayoutParams params) {

		// Always goes through runOnUiThread, which runs at once on the UI thread and later on
		// other threads, so callers that changed the params object in place see it applied then.
		if (realView_ != null) {
			Activity act = (Activity) this.getContext();
			act.runOnUiThread(new ComponentLayoutParamsApplier(this, params));
		}
	}

	public void setMatrix(LuaObject tab) {
		// Keys from the Lua table such as "m11" pick entries through Utils.getMatrixIndex; values
		// are parsed with Float.valueOf and throw on non-numbers.
		Map matrixKey = Utils.getMatrixIndex();
		Map values = Utils.getTableValue(tab);
		Set keyset = values.keySet();
		Iterator it = keyset.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (matrixKey.containsKey(key)) {
				matrix_[((Integer) matrixKey.get(key)).intValue()] = Float
						.valueOf((String) values.get(key));
			}
		}
		// The animation always starts from identity, not from the previous matrix; entries not
		// named in this call stay identity in "to" while matrix_ keeps its earlier values.
		float[] from = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };
		float[] to = new float[] { 1, 0, 0, 0, 1, 0, 0, 0, 1 };

		keyset = values.keySet();
		it = keyset.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			if (matrixKey.containsKey(key)) {
				to[((Integer) matrixKey.get(key)).intValue()] = Float.valueOf((String) values.get(key));
			}
		}

		EmpAnimation animation = new EmpAnimation();
		// The animation pivots on the centre and lasts 100 ms.
		animation.setMatrix(from, to, width_ / 2, height_ / 2);
		animation.setDuration(100);
		animation.setFillAfter(true);
		startAnimation(animation);
	}

	public void setMaxLeng(String value) {
		if (value != null && !value.equals("")) {
			maxLength_ = Integer.parseInt(value);
		}
		else {
			maxLength_ = 0;
		}
	}

	public void setMinLeng(String value) {
		if (value != null && !value.equals("")) {
			minLength_ = Integer.parseInt(value);
		}
		else {

			minLength_ = 0;
		}
	}

	public void setName(String str) {
		setAttribute("name", str);
	}

	public void setNodeName(String nodeName) {
		nodeName_ = nodeName;
	}

	public void setParent(Component instance) {
		parentComponent_ = instance;
	}

	public void setProperty(HashMap properties) {
		property_ = properties;
	}

	public void setPropertyByName(Object propertyName, Object propertyValue) {
		if (property_ == null) {
			property_ = new HashMap();
		}

		if (propertyName != null) {
			// Names are trimmed and lower-cased, and values trimmed with null becoming "", so
			// "Value " and "value" are the same key.
			propertyName = propertyName.toString().trim().toLowerCase();

			if (propertyValue != null) {
				propertyValue = propertyValue.toString().trim();
			}
			else {
				propertyValue = "";
			}

			// Once tagname holds a non-empty value it cannot change; an alert is shown and nothing
			// is stored.
			if (propertyName.toString().equalsIgnoreCase("tagname")
					&& (property_.get(propertyName) != null && !property_.get(propertyName).equals(""))) {
				AlertDialog.Builder ad = new AlertDialog.Builder((Activity) getContext());
				ad.setTitle("提示").setMessage("tagName标签不可更改").setCancelable(true)
						.setNegativeButton("确定", new DialogDismissListener(this)).show();
				return;
			}
			else {
				// A segment's name, value and text go to its checked item instead of the segment.
				if ((this instanceof LPSegment)
						&& (propertyName.toString().equals("name")
								|| propertyName.toString().equals("value") || propertyName.toString()
								.equals("text"))) {
					((LPSegment) this).setPropertyByNameToCheckedItem(propertyName.toString(),
							propertyValue.toString());
				}
				else {
					// An empty zindex is ignored so it does not trigger a re-add.
					if (propertyName.toString().equalsIgnoreCase("zindex") && TextUtils.isEmpty(propertyValue.toString())) {
						return;
					}
					property_.put(propertyName.toString(), propertyValue.toString());
					// Values set before the view exists are stored and applied later; only the
					// view update is skipped.
					if (realView_ == null) {
						return;
					}
					applyAttribute(propertyName.toString(), propertyValue.toString());
				}

				// Redraws from any thread after the change.
				postInvalidate();

			}
		}
	}

	public void setRelaDisable(String str[]) {
		relaDisable_ = str;
	}

	public void setRelaEnable(String str[]) {
		relaEnable_ = str;
	}

	public void setRelaInvisible(String str[]) {
		relaInvisible_ = str;
	}

	public void setRelaVisible(String str[]) {
		relaVisible_ = str;
	}

	public void setRequired(boolean required) {
		setAttribute("required", String.valueOf(required));
	}

	/**
	 * 
	 * <p>
	 * Title: setStyle
	 * </p>
	 * <p>
	 * Description: 记录style信息，但不应用
	 * </p>
	 * 
	 * @param style
	 */
	public void setStyle(String style) {
		style_ = style;
	}

	/**
	 * 
	 * <p>
	 * 
	 * Title: setStyleByName
	 * </p>
	 * <p>
	 * Description: 设置css样式属性并立即应用
	 * </p>
	 * 
	 * @param propertyName
	 * @param propertyValue
	 */
	public void setStyleByName(String propertyName, Object propertyValue) {
		if (TextUtils.isEmpty(propertyName)) {
			return;
		}

		// Names are trimmed and lower-cased and values trimmed, with null becoming "".
		propertyName = propertyName.toString().trim().toLowerCase();

		String styleValue;
		if (propertyValue != null) {
			styleValue = propertyValue.toString().trim();
		}
		else {
			styleValue = "";
		}

		if (cssStyle_ == null) {
			cssStyle_ = new CssStyle();
		}

		try {
			// On the UI thread the value is stored and applied at once; otherwise the name and
			// value go to SetCssPropertyRunnable on the UI thread.
			if (Thread.currentThread().getId() == 1) {
				cssStyle_.setProperty(propertyName, styleValue);
				mouldCssStyleByName(propertyName, styleValue);
				invalidate();
			}
			else {
				// getActivity must not be null here; an exception is printed and the change
				// dropped.
				getActivity().runOnUiThread(
						new SetCssPropertyRunnable(this, propertyName, styleValue));
			}
		}
		catch (Exception e) {
			Utils.printException(e);
		}
	}

	public void setStyleIndex(int index) {
		setAttribute("styleIndex", String.valueOf(index));
	}

	public void setTag(String tag) {
		if (realView_ != null) {
			realView_.setTag(tag);
		}
	}

	protected void setTypeFace(TextPaint textpaint, String fontWeight) {
		if (textpaint != null) {
			// A null weight leaves fake bold as it was, while the typeface goes back to the
			// default.
			textpaint.setTypeface(getTypeFace(fontWeight));
			if (fontWeight != null) {
				textpaint.setFakeBoldText(isBoldWeight(fontWeight));
			}
		}
	}

	public void setVisible(int visibility, boolean anim) {
		// Stored at once, but the view changes only when the posted message runs, even on the UI
		// thread.
		visibility_ = visibility;

		if (realView_ != null) {
			// ComponentVisibilityUpdater gets the animation flag and runs on the view's message
			// queue.
			realView_.post(new ComponentVisibilityUpdater(this, anim));
		}
	}

	public void showLoading() {
		try {
			LPLoadingView lpv = new LPLoadingView();
			lpv.initRealView(getActivity(), "", false);

			ViewGroup.LayoutParams lp = getLayoutParams();
			String value = getPropertyByName("name");
			String tag = getTag();

			// The overlay's tag is this tag plus the name plus "showLoading", which stopLoading
			// looks for.
			lpv.setTag(tag.concat(value).concat("showLoading"));

			if (lp != null) {
				// The overlay shares this component's params object and takes the same size.
				lpv.setLayoutParams(lp);
				lpv.width_ = lp.width;
				lpv.height_ = lp.height;
				lpv.mouldH();
			}

			// parentComponent_ is replaced with the current parent, and the overlay is added to
			// it.
			parentComponent_ = getParent();
			parentComponent_.addView(lpv);

			// The flag is static, so one component's overlay makes every component's setInnerHTML
			// wait.
			isShowLoading = true;

		}
		catch (Exception e) {
			Utils.printException(e);
		}
	}

	public String src() {
		return getAttribute("src");
	}

	public void startAnimation(Animation animation) {
		if (realView_ != null) {
			realView_.startAnimation(animation);
		}
	}

	public void stopLoading() {
		parentComponent_ = getParent();
		// The child count is fixed first; disinheritance only posts the removal, so indexes stay
		// valid during the loop.
		int count = parentComponent_.getChildCount();
		for (int i = 0; i < count; i++) {
			Component child = (Component) parentComponent_.getChildAt(i);
			String tag = child.getTag();
			// Matches the overlay by the tag built in showLoading; every match is detached and
			// released.
			if (child != null
					&& (tag != null && tag.equals(getTag().concat(getPropertyByName("name")).concat("showLoading")))) {
				// Detaching is posted to the UI thread while release clears the overlay's fields
				// at once.
				child.disinheritance();
				child.releaseResource(child);
				isShowLoading = false;
			}
		}

	}

	public void throwPage(Component component, String href) {
		HttpManager hp = new HttpManager(getActivity());
		// The page load runs on a new thread with a new HttpManager bound to this activity.
		Thread downLoadThread = new Thread(new PageLoadTask(this, href, hp));
		downLoadThread.start();
	}

	public int visible() {
		return visibility_;
	}

	/**
	 * Views implementing this map back to their component, which getComponent, getParent and
	 * releaseResource rely on.
	 */
	public static interface CompositedComponent {

		public Component composited();
	}

}
