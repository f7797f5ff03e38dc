/*
 * A list adapter that shows each string as a two-column row: the text before the first "_@" goes
 * in the left TextView and the rest in the right one. The row background is picked by position so
 * the list draws as one rounded block, with top, middle and bottom pieces. Rows are inflated fresh
 * from ConfigManager.currentView_ on every call and are disabled and unfocusable, so they are
 * display-only.
 */
package com.dalvanor.sme;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;

/**  
 * <p>Title: MyTradeInfoAdapter.java  </p>  
 * <p>Description: 自定义适配器  </p>   
 */

public class MyTradeInfoAdapter extends BaseAdapter {
	View view_;
	private ArrayList<String> arraylist;

	public MyTradeInfoAdapter(ArrayList<String> arraylist) {
		this.arraylist = arraylist;
	}

	public int getCount() {

		return arraylist.size();
	}

	@Override
	public Object getItem(int position) {

		return arraylist.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// For example, "Balance_@1,000.00" splits into ["Balance", "1,000.00"], and "Balance"
		// alone gives a single element, so the right column is left blank below.
		String strs[] = arraylist.get(position).split("_@");
		view_ = ConfigManager.currentView_.getLayoutInflater().inflate(R.layout.account_item,			null);
		LinearLayout layout = (LinearLayout) view_.findViewById(R.id.linear_account_item);
		/**
		 * 给第一个和最后一个设置不同的背景图样
		 */
		if(position==0){
			layout.setBackgroundResource(R.drawable.reservation_input_top);
		}else if(position==arraylist.size()-1){
			layout.setBackgroundResource(R.drawable.reservation_input_buttom);
		}else{
			layout.setBackgroundResource(R.drawable.reservation_input_center);
		}
		
		TextView txt_info = (TextView) view_.findViewById(R.id.txt_account_item);
		TextView txt_info_1 = (TextView) view_.findViewById(R.id.txt_account_item_1);
		// The marquee scrolling is turned on only when the right column is wider than 150 scaled
		// units.
		if (txt_info_1.getWidth() > Utils.getScaledValueX(150)) {
			txt_info_1.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			txt_info_1.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			txt_info_1.setFocusable(false);
			txt_info_1.setFocusableInTouchMode(true);
			txt_info_1.setHorizontallyScrolling(true);
			txt_info_1.setMarqueeRepeatLimit(-1);
		}
		txt_info.setText(strs[0]);
		txt_info.setTextSize(15);
		if (strs.length==1) {
			txt_info_1.setText("");
		}else{
			txt_info_1.setText(strs[1]);
			txt_info_1.setTextSize(15);
		}
		
		view_.setEnabled(false);
		view_.setFocusable(false);
		return view_;
	}

}
