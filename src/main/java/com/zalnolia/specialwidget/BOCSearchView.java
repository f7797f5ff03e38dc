/*
 * Builds and shows a city search dialog. getInstance keeps one shared instance and re-runs init on
 * every call. init puts a hint and the auto-complete fields in a vertical layout, with the radio
 * options in a scroll view below them. doSearch then refills that scroll view with only the
 * matching radios. The static LPS select must be set through setSelectView first, because init and
 * the layout's drawing read its colours.
 */
package com.zalnolia.specialwidget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPAlertDialog;
import com.zalnolia.tools.ui.LPRadio;
import com.zalnolia.tools.ui.LPSelect;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

/**
 *@function 城市查询功能
 */
public class BOCSearchView {
	
	public LPAutoCompleteTextView autoText_;
	public LPAlertDialog ad_ = null;
	/**
	 * Static although set from an instance method, so the instance and the nested layout class
	 * read the same select; it must be non-null before init runs or the layout draws.
	 */
	public static LPSelect LPS = null;
	ArrayList<Component> components_;
	ArrayAdapter arrayAdapter_;
	String []text_;
	ListView listView_ ;
	LinearLayout llr_;
	searchLinearLayout ll_ ;
	ScrollView sc_; 
	public static BOCSearchView BOCSV = null;
	public void setSelectView(LPSelect lpSelect){
		LPS = lpSelect;
	}
	/**
	 * 得到城市查询的实例
	 * @param context
	 * @param arrayList
	 * @return
	 */
	public static BOCSearchView getInstance(Context context,
			ArrayList<Component> arrayList) {
		if(BOCSV == null){
			BOCSV = new BOCSearchView();
		}
		// Re-initialising on every call, not only on creation, rebuilds and shows the dialog with
		// the newly passed component list.
		BOCSV.init(context,arrayList);
		return BOCSV;
	}
	
	/**
	 * 初始化BOCSearchView
	 * @param context
	 * @param arrayList
	 */
	private void init(Context context,ArrayList<Component> arrayList){
		ad_ = null;
		components_ = arrayList; 
		// Views belong to the context that created them, so a different caller context empties and
		// drops all three cached containers to be rebuilt below.
		if(sc_ != null && sc_.getContext() != context){
			sc_.removeAllViews();
			ll_.removeAllViews();
			llr_.removeAllViews();
			sc_ = null;
			ll_ = null;
			llr_ = null;
		}
		if(sc_ == null){
			sc_ = new ScrollView(context);
		}
		if(ll_ == null){
			ll_ = new searchLinearLayout(context);
		}
		ll_.setOrientation(LinearLayout.VERTICAL);
		if(llr_ == null){
			llr_ = new LinearLayout(context);
		}
		llr_.setOrientation(LinearLayout.VERTICAL);
		// The scroll view and both layouts are reused between calls with the same context, so children
		// from the previous call are removed before they are filled again.
		sc_.removeAllViews();
		ll_.removeAllViews();
		llr_.removeAllViews();
		TextView tv = new TextView(context);
		tv.setText("请输入城市头一个字母,例如要查询北京,请输入:bj");
		tv.setTextColor(LPS.fgColor());
		ll_.addView(tv);
		// Only auto-complete fields and radio options are placed; other component types are
		// skipped, and a failing get moves on to the next index.
		for(int i = 0;i<arrayList.size();i++){
			Component cmp = null;
			try {
				cmp = arrayList.get(i);
			} catch (Exception e) {
				continue;
			}
			if(cmp != null){
				if(cmp instanceof LPAutoCompleteTextView){
					ll_.addView(cmp.getLPView());
				}else if(cmp instanceof LPRadio){
					LPRadio lpr = (LPRadio)cmp;
						llr_.addView(lpr.getLPView(), ViewGroup.LayoutParams.FILL_PARENT);
				}
			}
		}
		sc_.addView(llr_);
		ll_.addView(sc_);
		// The layout may still be attached to an earlier dialog, and a view can have only one
		// parent, so that parent is cleared first.
		ViewGroup v = (ViewGroup)ll_.getParent();
		if(v != null){
			v.removeAllViews();
		}
		// ad_ was cleared at the start of init, so a new dialog is built on every call.
		if(ad_ == null){
			int alertdialog_style = Utils.getResourcesId(
					ConfigManager.currentView_, "alertdialog", "style");
			ad_ = new LPAlertDialog(context,alertdialog_style, ll_);
		}
		ad_.setContentView(ll_);
		ad_.show();
	}

	/**
	 * Paints a vertical gradient from the select's background colour at the top to opaque white at
	 * the bottom, then lets LinearLayout draw its children over it.
	 */
	static final class searchLinearLayout extends LinearLayout{

		public searchLinearLayout(Context context) {
			super(context);
			this.setBackgroundColor(0xff000000);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			Shader shader = new LinearGradient(0, 0, 0, getHeight(),
                    new int[] { LPS.bgColor(), 0xffffffff }, null,
                    Shader.TileMode.CLAMP);
            Paint paint = new Paint();
            paint.setShader(shader);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);

            super.onDraw(canvas);
		}			
	}

	/**
	 *检索得到的数据设置进入布局里
	 * @param context
	 * @param text
	 */
	public static void doSearch(Context context,String text) {
		if(BOCSV == null || BOCSV.llr_ == null){
			return;
		}
		BOCSV.llr_.removeAllViews();
		for(int j = 0;j<BOCSV.components_.size();j++){
			Component cmpR;
			try {
				cmpR = BOCSV.components_.get(j);
			} catch (Exception e1) {
				continue;
			}
			if(cmpR instanceof LPRadio){
				LPRadio lpr = (LPRadio)cmpR;
				String searchKey = lpr.searchkey();	
				if(searchKey != null){
					// Substring match: typing "bj" keeps a key such as "bjbeijing", and an empty
					// text keeps every radio whose key is non-null.
					if(searchKey.indexOf(text)!=-1){
						BOCSV.llr_.addView(lpr.getLPView(), ViewGroup.LayoutParams.FILL_PARENT);
						BOCSV.llr_.invalidate();
					}
				}
			}
		}
		
		// When nothing matches, ten empty text views are added so the scroll view does not end up
		// with no children.
		if(BOCSV.llr_.getChildCount()==0){
			for(int i = 0;i<10;i++){
				BOCSV.llr_.addView(new TextView(context));
			}
			BOCSV.llr_.invalidate();
		}
	}
}
