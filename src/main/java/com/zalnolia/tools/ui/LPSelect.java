/*
 * Shows the chosen option of a list of LPSelectOption children in a text view and, on a tap or key
 * press, opens an alert dialog that lists the option texts. mouldH points options at
 * childrenList_, picks the first selection with setSelectedOption, and sizes the view to its
 * widest option text when CSS gives no width. In the dialog, row clicks only record pendingIndex.
 * The positive button then commits it to selectedIndex, writes the "text" and "value" properties,
 * updates the shown text and runs the option's onclick script. The static ISPOPING flag, shared by
 * every instance, keeps a touch from opening a second dialog while it is set.
 */
package com.zalnolia.tools.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.SelectDismissListener;

public class LPSelect extends Component {

	/**
	 * Set to childrenList_ in mouldH, so both names refer to one list; until then it is null and
	 * most readers return null or do nothing.
	 */
	private ArrayList options;
	private ArrayList items;
	private static int defaultCount = 5;
	/**
	 * Static, so one open dialog blocks all selects; the touch handler sets it before opening the
	 * dialog, and the dialog buttons clear it.
	 */
	public static volatile boolean ISPOPING = false;
	/**
	 * Row chosen in the dialog but not yet committed; the list listeners write it and the positive
	 * button reads it.
	 */
	private int pendingIndex;
	/**
	 * Committed position in options; it starts at 0, so the first option counts as chosen until
	 * setSelectedOption or the dialog changes it.
	 */
	private int selectedIndex;
	private final int baseIndex = 0;
	/**
	 * Static, so it is loaded once and shared by every select.
	 */
	private static Bitmap arrowBitmap;
	private int counter = 0;
	int textColor = Color.BLACK;
	int textSize = 18;
	
	/**
	 * Loads only while the bitmap is still null; if loading throws, it stays null, the caller logs
	 * the error and onDraw draws no arrow.
	 */
	private void loadArrowImage(Context ctx) throws Exception {
    	if (arrowBitmap == null) {
    		arrowBitmap = ImageRepository.getImageFromAssetFile(ctx, "select_arr.png");
    	}
    }
	
	/**
	 * Handles selection by keys or trackball: it checks the row and records its position, but
	 * unlike ItemClickListener it leaves other rows' check marks as they are.
	 */
	class ItemSelectedListener implements AdapterView.OnItemSelectedListener {

		private ItemSelectedListener() {
		}

		public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
			CheckedTextView ctxt = (CheckedTextView)view.findViewById(Utils.getResourcesId(getContext(), "checkedTextView", "id"));
    		 ctxt.setChecked(true);
    		 pendingIndex = position;
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
		
	}
	
	/**
	 * One instance serves both buttons, and it keeps no index of its own: it reads and writes the
	 * outer pendingIndex.
	 */
	class MenuClickListener implements DialogInterface.OnClickListener {
		LPSelect select;
		String []labels;
		public MenuClickListener(int index, LPSelect select, String[] labels) {
			// Creating a listener resets the pending choice to the given index.
			LPSelect.this.pendingIndex = index;
			this.select = select;
			this.labels = labels;
		}
		public void setCurrentIndex(int index){
			LPSelect.this.pendingIndex = index;
		}
		
		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Commits only an index from 0 to labels.length-1; with 3 labels a pending 3 or -1
				// changes nothing.
				if (!(LPSelect.this.pendingIndex < 0 || LPSelect.this.pendingIndex > labels.length-1)) {					
					select.setCurrentMenu(LPSelect.this.pendingIndex);
					// The labels were built from the same children in the same order, so this
					// index also finds the matching option.
					LPSelectOption selectedOption = (LPSelectOption)select.childrenList_.get(LPSelect.this.pendingIndex);
					select.setContentText(labels[LPSelect.this.pendingIndex], selectedOption.getPropertyByName("value"));
					select.invalidate();
					LPSelect.this.selectedIndex = LPSelect.this.pendingIndex;
					// The flag is cleared before the onclick script runs, so the script can open
					// another select.
					ISPOPING = false;
					selectedOption.onClick((String)selectedOption.property_.get("onclick"));
				}
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				ISPOPING = false;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Builds a new row for every call without reusing convertView; the row at selectedIndex starts
	 * checked, so the dialog opens with the committed choice marked.
	 */
	class OptionAdapter extends BaseAdapter {
		
		Context context;
		List labels;
		
		public OptionAdapter(Context context, List labels) {
			this.context = context;
			this.labels = labels;
		}

		public int getCount() {
			return labels.size();
		}

		public Object getItem(int position) {
			return labels.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			int id = Utils.getResourcesId(getContext(), "item", "layout");
			// The context must be an Activity for this cast.
			LayoutInflater inflate = ((Activity)context).getLayoutInflater();
			LinearLayout linearlayout = (LinearLayout) inflate
					.inflate(id, null);
			CheckedTextView ctxt = (CheckedTextView)linearlayout.findViewById(Utils.getResourcesId(getContext(), "checkedTextView", "id"));
			ctxt.setText((CharSequence) labels.get(position));
			ctxt.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
			ctxt.setTextColor(textColor);
			ctxt.setChecked(false);
			if (position == selectedIndex)
			ctxt.setChecked(true);
			return linearlayout;
		}
	}
	
	/**
	 * Clears the check mark on the visible rows and then checks the tapped one. getChildAt returns
	 * null past the last visible row, so the loop skips those positions.
	 */
	class ItemClickListener implements AdapterView.OnItemClickListener {
		private ItemClickListener() {
		}

		public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
			int checkedId = Utils.getResourcesId(getContext(), "checkedTextView", "id");
			for (int i =0; i < parent.getCount(); i++){
				View v = parent.getChildAt(i);
					if (v != null) {
						CheckedTextView ctxt = (CheckedTextView)v.findViewById(checkedId);
						ctxt.setChecked(false);
					}
			}
			CheckedTextView ctxt = (CheckedTextView)view.findViewById(checkedId);
			ctxt.setChecked(true);
			pendingIndex = position;
		}
	}

	/**
	 * Each label is the component's "text" property, cast to String, in child order.
	 */
	private void showOptionDialog(Context context, Component[] components2, LPSelect select) {

		int len = components2.length;
		String []items = new String[len];
		for (int i =0; i<len; i++) {
			items[i] = (String)components2[i].property_.get("text");
		}
		LayoutInflater factory = LayoutInflater.from(context);
		int lid = Utils.getResourcesId(getContext(), "listview", "layout");
		View ll = factory.inflate(lid, null);
		int id = Utils.getResourcesId(getContext(), "ListView01", "id");
		ListView list = (ListView)ll.findViewById(id);
		list.setBackgroundColor(Color.WHITE);
		new ArrayList();
		List []l = new List[1];
		l[0] = Arrays.asList(items);
		list.setAdapter(new OptionAdapter(context,l[0]));
		list.setOnItemClickListener(new ItemClickListener());
		list.setOnItemSelectedListener(new ItemSelectedListener());
		// Starting the pending index at the committed one means OK without a tap re-applies the
		// current option and runs its onclick again.
		MenuClickListener menuClickLis = new MenuClickListener(this.selectedIndex, select, items);
		menuClickLis.setCurrentIndex(this.selectedIndex);
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle("\u8bf7\u9009\u62e9").setView(list).setPositiveButton("\u786e\u5b9a", menuClickLis).setNegativeButton("\u53d6\u6d88", menuClickLis);
		AlertDialog dialog = builder.create();
		// The dismiss listener is handed this select.
		dialog.setOnDismissListener(new SelectDismissListener(this));
		dialog.show();
	}
	
	/**
	 * Static dialog reference that LPSelectOption dismisses after a direct tap on an option.
	 */
	static Dialog dialog;
	
	/**
	 * Copies the children into an array, so each must be a Component, then opens the dialog. It
	 * always returns true, so the caller reports the event as handled.
	 */
	public boolean TouchWidthNormal(Activity parent, LPSelect select) {
		int optionCount = childrenList_.size();
		Component[] components = new Component[optionCount];
		for (int i = 0; i < optionCount; i++) {
			Component component = (Component)childrenList_.get(i);
			components[i] = component;
		}
		showOptionDialog(parent, components, select);
		return true;
	}
	
	public LPSelect(){
	}
	
	/**
	 * Scans the children in order. The first option flagged selected sets the text, value and
	 * index and ends the loop. Until then, an unflagged option takes over only while the text is
	 * empty, so the first option fills it. With A, B(selected), C, A sets index 0, then B sets 1
	 * and stops. If none is flagged, A stays at index 0. Children of other types are skipped but
	 * still count toward i.
	 */
	public void setSelectedOption(){
		if (childrenList_ == null)
			return;
		int childCount = childrenList_.size();
		int firstIndex = 0;
		Component firstComponent;
		
		for (int i = firstIndex; i<childCount;i++){
			firstComponent = (Component)childrenList_.get(i);
			if (firstComponent instanceof LPSelectOption){
				LPSelectOption option = (LPSelectOption)firstComponent;
			    if (option.selected){
					setContentText(option.getContentText(),option.getPropertyByName("value").toString());
					attrValue_ = option.getPropertyByName("value");
					selectedIndex = i;
					break;
				} else {
					String contentText = getContentText();
					if (contentText==null|| contentText.equals("")){
						setContentText(option.getContentText(),option.getPropertyByName("value").toString());
						attrValue_ = option.getPropertyByName("value");
						selectedIndex = i;
					}
				}
			}
		}
	}
	
	/**
	 * Turns null into "" for both, stores the two properties and shows the text. realView_ must
	 * already be a MyLPSelect, so this needs initRealView first.
	 */
	public void setContentText(String text, String value){
		MyLPSelect myselect = (MyLPSelect)realView_;
		text = text==null?"":text; 
		value = value==null?"":value;
		this.setPropertyByName("value", value);
		this.setPropertyByName("text", text);
		myselect.setText(text);
	}

	@Override
	public void cleanText(){
		// Acts only while the view is on screen, showing the committed option's text and value
		// again.
		if (realView_ != null && realView_.isShown()){
			// Reads from options, which is the same list as childrenList_.
			LPSelectOption selectedOld = (LPSelectOption)options.get(selectedIndex);
			setContentText(selectedOld.applyTextStyle(), selectedOld.getPropertyByName("value"));
		}
	}
	
	@Override
	public void initRealView(final Activity activity , String pageId) {
		
		// Each call starts a new, empty child list. An arrow that fails to load is logged and does
		// not stop setup.
		realView_ = new MyLPSelect(activity);
		childrenList_ = new ArrayList(2);
		try {
			loadArrowImage(activity);
		} catch(Exception e) {
			Utils.printException(e);
		}
		
	}
	
	/**
	 * True before mouldH has run and when there are no options.
	 */
	public boolean isEmpty() {
		return options == null || options.size() < 1;
	}
	
	/**
	 * Counts the items list, not options; 0 while it is null.
	 */
	public int size() {
		return items == null ? 0 : items.size();
	}
	
	public int currentMenu() {
		return selectedIndex;
	}
	
	public String currentLabel() {
		if (options == null)
			return null;
		// get throws for an index out of range; this check covers only a null entry.
		LPSelectOption sltOption = (LPSelectOption)options.get(selectedIndex);
		if (sltOption == null)
			return null;
		
		return sltOption.applyTextStyle();
	}
	
	/**
	 * Any exception is logged and null is returned, which covers options being null or the index
	 * being out of range.
	 */
	public LPSelectOption getCurrentOption(){
		LPSelectOption option = null;
		try{
			option = (LPSelectOption)options.get(this.selectedIndex);
		}catch(Exception e){
			Utils.printException(e);
		}
		return option;
	}
	
	/**
	 * Ignores indexes out of range and calls before mouldH; with 3 options, -1 or 3 leave
	 * selectedIndex as it is.
	 */
	public void setCurrentMenu(int index) {
		if (options == null)
			return;
		int len = options.size();
		if (index < 0 || index >= len)
			return;
		
		selectedIndex = index;
	}
	
	public String currentValue() {
		return value(selectedIndex);
	}
	
	/**
	 * The index must be in range; the result is the option's "value" property cast to String.
	 */
	public String value(int index) {
		if (options == null)
			return null;
		LPSelectOption sltOption = (LPSelectOption)options.get(index);
		return sltOption == null ? null : (String)sltOption.property_.get("value");
	}
	
	public void cleanOptionsInPopView() {
		// Removing the list from itself empties it in place.
		options.removeAll(options);
	}
	
	/**
	 * The background image goes on first, and a non-empty background-color then replaces it. A
	 * missing or empty color returns early, and a color that fails to parse is logged.
	 */
	@Override
	public void mouldCssStyle() {
		try {
			super.mouldCssStyle();
			MyLPSelect txview = (MyLPSelect)realView_;
			if (unFocusImg_ != null) {
				txview.setBackgroundDrawable(new BitmapDrawable(unFocusImg_));
			}
			if (cssStyle_ != null) {
				String color = cssStyle_.getProperty("background-color");
				if (color == null || color.equals("")) return;
				int bgcolor = Color.parseColor(color);
				realView_.setBackgroundColor(bgcolor);
			}
			
		} catch(Exception e) {
			Utils.printException(e);
		}
	}
	
	@Override
	public void mouldH() throws Exception {
		// options must point at the children before setSelectedOption and the other methods read
		// it.
		super.mouldH();
		options = childrenList_;
		
		setSelectedOption();
		
		if (cssStyle_ != null) {
			mouldCssStyle();
		}
		AbsoluteLayout.LayoutParams layout = (AbsoluteLayout.LayoutParams)getLayoutParams();
		
		// The width is measured only when CSS gives none: it is the widest option text in pixels
		// with this view's paint. Texts of 40.6 and 72.3 give 72, because the maximum is cut to an
		// int. With no children, or text that measures 0, the width is left alone.
		if (cssStyle_ == null || cssStyle_.getProperty("width") == null || "".equalsIgnoreCase(cssStyle_.getProperty("width"))) {
			int length = 0;
			
			if (childrenList_ != null && childrenList_.size() > 0) {
				for (int i = 0; i < childrenList_.size(); i++) {
					LPSelectOption option = (LPSelectOption)childrenList_.get(i);
					length = (int)Math.max(length, this.getPaint().measureText(option.getContentText()));
				}
			}
			if (length > 0) {
				layout.width = length;	
			}
		}
		// The height always comes from height_, whatever CSS gives.
		layout.height = this.height_;
		setLayoutParams(layout);
	}

	public class MyLPSelect extends TextView implements CompositedComponent {

		public MyLPSelect(Context context) {
			super(context);
			this.setFocusable(true);
			this.setFocusableInTouchMode(true);
			this.setGravity(Gravity.CENTER_VERTICAL);
		}

		public Component composited() {
			return LPSelect.this;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// The arrow is drawn before the text, at the right edge and centred in height: h=40
			// with a 16-pixel arrow puts its top at 12.
			int h = this.getHeight();
			int w = this.getWidth();
			Paint paint = this.getPaint();
			if (arrowBitmap != null)
			canvas.drawBitmap(arrowBitmap, w-arrowBitmap.getWidth(), (h-arrowBitmap.getHeight())>>1, paint);
			super.onDraw(canvas);
			if (LPSelect.this.getPropertyByName("hold") != null) {
    			int hx = 0;
        		// Puts the baseline of the "hold" text at (h+textSize)/2 from the left edge: h=40
        		// and textSize 20 give 30.
        		int hy = (int)(h + paint.getTextSize())>>1;
        		canvas.drawText(LPSelect.this.getPropertyByName("hold"), hx, hy, paint);    			
    		}
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				xDown_ = event.getX();
				yDown_ = event.getY();
				this.setPressed(true);
				invalidate();
				return true;
			case MotionEvent.ACTION_MOVE:
				moveY(yDown_, event.getY());
				return false;
			case MotionEvent.ACTION_UP:
				this.requestFocus();
				invalidate();

				// A negative gap, when the clock went back, only resets the time. Otherwise a
				// release within jetLag_ ms of the last one is dropped: with jetLag_ 500, ups at
				// 1000 and 1300 drop the second.
				long currentTime = System.currentTimeMillis();
				if((currentTime - LASTCLICKTIME) < 0){
					LASTCLICKTIME = currentTime;
				}else{
					if ((currentTime - LASTCLICKTIME) < jetLag_) {
						LASTCLICKTIME = currentTime;
						return false;
					}else{
						LASTCLICKTIME = currentTime;
					}
				}
				if (!ISPOPING) {
					String accesory = accessory();
					LPSelect composite = (LPSelect)composited();
					if (accesory == null || accesory.equals("")) {
						xUp_= (int) event.getX();
				    	yUp_= (int) event.getY();
				    	// A move of more than offset_ on either axis counts as a drag, not a tap.
				    	// The flag is set before the dialog opens.
				    	if (Math.abs(xUp_-xDown_)>offset_||Math.abs(yUp_-yDown_)>offset_)return false;
				    	ISPOPING = true;
						return TouchWidthNormal((Activity)realView_.getContext(), composite);
					}
				}
				return false;
			}
			// Other actions go to the TextView handler.
			return super.onTouchEvent(event);
		}

		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {
            boolean consumed = false;
            int action = event.getAction();
            // Direction keys and Back go to TextView for normal focus moves.
            if (keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                    || keyCode == KeyEvent.KEYCODE_DPAD_LEFT
                    || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                    || keyCode == KeyEvent.KEYCODE_BACK) {
                consumed = super.onKeyDown(keyCode, event);
                return consumed;
            }
            String accesory = accessory();
            boolean isAccesory = accesory != null && !accesory.equals("");
            // With an accessory, a key up only sets the flag. Without one, a key down opens the
            // dialog while the flag is clear, and the flag is not set on this path.
            if (isAccesory) {
                switch (action) {
                    case KeyEvent.ACTION_UP:
                        if (!ISPOPING) {
                            ISPOPING = true;
                        }
                        break;
                    default:
                        return super.onKeyDown(keyCode, event);
                }
            } else {
                switch (action) {
                    case KeyEvent.ACTION_DOWN:
                        if (!ISPOPING) {
                            return TouchWidthNormal(
                                    (Activity)realView_.getContext(), (LPSelect)this.composited());
                        }
                        break;
                    default:
                        return super.onKeyDown(keyCode, event);
                }
            }
            consumed = true;
            return consumed;
        }
	}
}
