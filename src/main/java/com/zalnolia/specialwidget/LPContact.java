/*
 * A full-screen picker that lets the user tick phone numbers from device contacts and extra payee
 * entries, and keeps the choice as a '#'-joined string. start() finds the registered widget whose
 * name matches rname_ and reads its limmit, otherContacts and sendname properties. It seeds
 * numList and checkedtemp from that widget's current text, builds the title bar, rounded search
 * box, list and two buttons, and loads rows from getDBAllData. Each row is either a "name,phone"
 * string or a bare header string also held in listTag. Typing runs searchData through
 * onResetAdapter, and check box clicks in GroupListAdapter update numList, count and checkedtemp
 * together, with count shown on the select button.
 */
package com.zalnolia.specialwidget;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.PinYin;
import com.dalvanor.sme.R;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPTextField;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class LPContact extends LinearLayout
{

	/**
	 * Computed once when the class loads; values above 1.7 select the phones data URI in
	 * getDBAllData, and values of 1.7 or more read the number column by name.
	 */
	public static float SYSTEMVISION = getSystemVersion();
	/**
	 * These three constants become the view ids of the select button, cancel button and back image
	 * in start().
	 */
	public static final int CONTACT_SELECT_ID = 135;
	public static final int CONTACT_CANCEL_ID = 246;
	public static final int CONTACT_BACK_ID = 357;
	private ContactEditText etSearch;
	private Button Ensure;
	private Button Cancel;
	private ListView lv;
	/**
	 * Last text typed in the search box; an empty value makes searchData return the full list.
	 */
	private String searchText = "";
	/**
	 * Selected entries, each ending in '#', newest first, for example "13800000000#13900000000#".
	 * In group mode with sendname each entry is "name_phone" instead of a bare phone.
	 */
	public String checkedtemp = "";
	/**
	 * Header rows shared with every adapter built here; getDBAllData appends to it and searchData
	 * clears and refills it.
	 */
	private GroupListAdapter adapter = null;
	private List<String> listTag = new ArrayList<String>();
	/**
	 * Selected entries without the '#' terminators; the adapter compares rows against it to
	 * restore check marks.
	 */
	public List<String> numList = new ArrayList<String>();
	/**
	 * 1 when the matched widget is an LPTextField, 2 when it is an LPEditTextView, and 0 if
	 * nothing matched.
	 */
	public int edit;
	public LPEditTextView.MyEditText et1;
	public LPTextField.MyLPTextField et;
	public LPTextField lf;
	LPEditTextView let;
	LinearLayout llContactsScreen_;
	LinearLayout llContactsUp_;
	RelativeLayout llContactsUp_0;
	LinearLayout llContactsUp_1;
	ArrayList<String> data;
	ArrayList<String> tempdata;
	/**
	 * Maximum number of selections, defaulting to 1 unless the widget has a "limmit" property.
	 */
	public int limmit_ = 1;
	/**
	 * Set in start() when otherContacts_ contains '_', which also adds the two section headers to
	 * the list.
	 */
	boolean isgroup = false;
	boolean isSendname = false;
	/**
	 * Number of selections shown on the select button; incremented and decremented alongside
	 * numList.
	 */
	int count = 0;
	/**
	 * Extra entries formatted as "name_phone" and separated by '#', read from the widget's
	 * otherContacts property.
	 */
	public String otherContacts_ = "";
	String sendName_ = "";
	String rname_;
	String hintStr = null;
	LinearLayout llContactsDown_;

	/**
	 * Check box most recently checked in plain mode, so the single-selection path can uncheck it
	 * when a new number replaces it.
	 */
	CheckBox tempCB_;

	String tempnum_;

	TextView tv_;

	EMPView bv;

	/**
	 * The context is cast to EMPView, so any other context type throws ClassCastException here.
	 */
	public LPContact(Context context, String rname)
	{
		super(context);
		bv = (EMPView) context;
		this.rname_ = rname;
	}
	public LPContact(Context context, String rname,String hint)
	{
		super(context);
		bv = (EMPView) context;
		this.rname_ = rname;
		this.hintStr = hint;
	}

	/**
	 * Must run before the view is shown: it resolves the linked widget, seeds the selection state,
	 * builds all child views and fills the list.
	 */
	public void start()
	{

		// Scans every registered widget. Edit records the type of the LPTextField or
		// LPEditTextView whose name matches rname_.
		for (int i = 0; i < Component.VWIDGETARRAY.size(); i++)
		{

			if (Component.VWIDGETARRAY.get(i) instanceof LPTextField)
			{
				LPTextField templf = (LPTextField) Component.VWIDGETARRAY.get(i);
				if (templf.property_.get("name").equals(rname_))
				{
					edit = 1;
					lf = templf;
					et = (LPTextField.MyLPTextField) lf.realView_;
					// A non-numeric "limmit" value throws NumberFormatException out of start().
					if (lf.property_.get("limmit") != null)
						limmit_ = Integer.parseInt(lf.property_.get("limmit")
								.toString());

					if (lf.property_.get("otherContacts") != null)
					{
						otherContacts_ = (String) lf.property_.get("otherContacts");
					}

					if (lf.property_.get("sendname") != null)
					{
						sendName_ = (String) lf.property_.get("sendname");
					}
				}
			}
			else if (Component.VWIDGETARRAY.get(i) instanceof LPEditTextView)
			{
				let = (LPEditTextView) Component.VWIDGETARRAY.get(i);
				// A null rname_ is replaced only when an LPEditTextView is reached, so it then
				// matches a widget named "mobileNums".
				if(rname_ == null)
				{
					rname_ = "mobileNums";
				}
				
				if (let.property_.get("name").equals(rname_))
				{
					edit = 2;
					et1 = (LPEditTextView.MyEditText) let.realView_;
					if (let.property_.get("limmit") != null)
						limmit_ = Integer.parseInt(let.property_.get("limmit")
								.toString());

					if (let.property_.get("otherContacts") != null)
					{
						otherContacts_ = (String) let.property_.get("otherContacts");
					}

					if (let.property_.get("sendname") != null)
					{
						sendName_ = (String) let.property_.get("sendname");
					}

				}
			}
		}

		// For example "Li_13800000000" contains '_', so the list gets the two section headers.
		if (otherContacts_ != null && !otherContacts_.equals("")
				&& otherContacts_.indexOf("_") != -1)
		{
			isgroup = true;
		}

		// The comparison is exact and case-sensitive, so only the string "true" turns on
		// name_phone entries.
		if (sendName_ != null && !sendName_.equals("")
				&& sendName_.equals("true"))
		{
			isSendname = true;
		}

		// Cleared before reseeding so that calling start() again does not duplicate entries.
		numList.clear();

		// A limit below 1 skips seeding, which leaves checkedtemp empty and count at 0.
		if (limmit_ >= 1)
		{

			if (edit == 1)
			{
				// For field text "13800000000#13900000000", checkedtemp becomes
				// "13800000000#13900000000#" and numList gets two entries, giving count 2. The
				// trailing '#' lets every entry be removed later with replace(p + "#", "").
				checkedtemp = lf.getContentText();
				if (checkedtemp != null && !checkedtemp.equals(""))
					checkedtemp = checkedtemp + "#";
				String temp = lf.getContentText();
				if (temp != null && !temp.equals(""))
				{
					String[] temparray = temp.split("#");

					for (int i = 0; i < temparray.length; i++)
					{
						numList.add(temparray[i]);
					}
				}
			}
			else
			{
				// Same seeding as above, taken from the LPEditTextView text.
				checkedtemp = et1.getContentText();
				if (checkedtemp != null && !checkedtemp.equals(""))
					checkedtemp = checkedtemp + "#";
				String temp = et1.getContentText();

				if (temp != null && !temp.equals(""))
				{
					String[] temparray = temp.split("#");

					for (int i = 0; i < temparray.length; i++)
					{
						numList.add(temparray[i]);
					}
				}
			}
			count = numList.size();
		}

		// The screen column holds a zero-size focusable view, the header block of title bar and
		// search row, the list weighted to fill the remaining height, and the bottom button row.
		llContactsScreen_ = new LinearLayout(bv);
		llContactsScreen_.setLayoutParams(new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		llContactsScreen_.setOrientation(LinearLayout.VERTICAL);

		llContactsUp_ = new LinearLayout(bv);
		llContactsUp_.setOrientation(LinearLayout.VERTICAL);
		llContactsUp_.setBackgroundResource(R.drawable.contants_bg);

		llContactsUp_0 = new RelativeLayout(bv);
		llContactsUp_1 = new LinearLayout(bv);
		llContactsUp_1.setOrientation(LinearLayout.HORIZONTAL);

		llContactsDown_ = new LinearLayout(bv);
		llContactsDown_.setBackgroundResource(R.drawable.contants_bg);

		etSearch = new ContactEditText(bv);
		etSearch.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				Utils.getScaledValueY(35), 1));

		lv = new ListView(bv);
		// A transparent cache colour hint lets the background drawable show while the list
		// scrolls.
		lv.setCacheColorHint(0);
		lv.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT, 1));




		ImageView iview = new ImageView(bv);
		iview.setBackgroundResource(R.drawable.common_title_bg);

		LinearLayout.LayoutParams lps_0 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, Utils.getScaledValueY(51));
		llContactsUp_0.setBackgroundResource(R.drawable.common_title_bg);

		ImageView top_back = new ImageView(bv);
		top_back.setImageResource(R.drawable.back_button);
		RelativeLayout.LayoutParams lps_img = new RelativeLayout.LayoutParams(
				Utils.getScaledValueX(80), Utils.getScaledValueY(50));
		lps_img.leftMargin = Utils.getScaledValueX(10);
		lps_img.addRule(RelativeLayout.CENTER_VERTICAL);
		top_back.setId(CONTACT_BACK_ID);
		// Swaps the pressed and normal images; returning false leaves the event unconsumed, so
		// other handlers on the view still receive it.
		top_back.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
						top_back.setImageResource(R.drawable.back_button_s);
						break;
					case MotionEvent.ACTION_UP:
						top_back.setImageResource(R.drawable.back_button);
						break;
				}
				return false;
			}
		});

		TextView txt_title = new TextView(bv);
		txt_title.setText("通讯录");
		txt_title.setTextSize(18f + 1f);
		RelativeLayout.LayoutParams lps_txt = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The right margin offsets the centred title away from the back button's side.
		lps_txt.rightMargin = Utils.getScaledValueX(100);
		lps_txt.addRule(RelativeLayout.CENTER_IN_PARENT);

		llContactsUp_0.addView(top_back, lps_img);
		llContactsUp_0.addView(txt_title, lps_txt);

		llContactsUp_0.setLayoutParams(lps_0);


		LinearLayout.LayoutParams lps_1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, Utils.getScaledValueY(45));
		etSearch.setPadding(
				etSearch.getHeight() / 2,
				0,
				0,
				etSearch.getHeight() / 2);
		etSearch.setSingleLine();
		if(hintStr == null)
		{
			hintStr = "查“张三”，请输“zs”或“张三”";
			
		}
		etSearch.setHint(hintStr);
		etSearch.setEllipsize(TextUtils.TruncateAt.END);
		// Horizontal padding of 20 scaled units keeps the hint and text inside the rounded ends
		// drawn by ContactEditText.
		etSearch.setPadding(Utils.getScaledValueX(20), 0,
				Utils.getScaledValueX(20), 0);
		// A transparent background leaves the rounded shape drawn in onDraw as the only visible
		// box.
		etSearch.setBackgroundColor(Color.parseColor("#00000000"));
		llContactsUp_1.setPadding(Utils.getScaledValueX(10),
				Utils.getScaledValueY(5), Utils.getScaledValueX(10),
				Utils.getScaledValueY(5));
		llContactsUp_1.addView(etSearch);
		llContactsUp_1.setLayoutParams(lps_1);

		llContactsUp_.addView(llContactsUp_0);
		llContactsUp_.addView(llContactsUp_1);


		Ensure = new Button(bv);
		Ensure.setId(CONTACT_SELECT_ID);
		Ensure.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1));

		Cancel = new Button(bv);
		Cancel.setText("取消");
		Cancel.setId(CONTACT_CANCEL_ID);
		Cancel.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, 1));

		// This zero-size focusable view comes first in the column, so it can take initial focus
		// instead of the search box.
		LinearLayout padding_layout = new LinearLayout(bv);
		padding_layout.setFocusable(true);
		padding_layout.setFocusableInTouchMode(true);
		padding_layout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));


		llContactsScreen_.addView(padding_layout);
		llContactsScreen_.addView(llContactsUp_);
		llContactsScreen_.addView(lv);
		llContactsDown_.setOrientation(LinearLayout.HORIZONTAL);
		llContactsDown_.addView(Ensure);
		llContactsDown_.addView(Cancel);
		llContactsScreen_.addView(llContactsDown_);

		llContactsScreen_.setBackgroundResource(R.drawable.background);
		this.addView(llContactsScreen_);


		// Each edit rebuilds the adapter from a fresh search, so filtering follows every
		// keystroke.
		etSearch.addTextChangedListener(new TextWatcher()
				{
					public void afterTextChanged(Editable s)
					{
						searchText = s.toString();
						onResetAdapter();
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after)
					{

					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count)
					{

					}
				});

		// tempdata keeps this first full list because onResetAdapter later assigns new lists to
		// data only; searchData always filters tempdata.
		data = getDBAllData();
		tempdata = data;
		adapter = new GroupListAdapter(bv, (List<String>) data, listTag);
		lv.setAdapter(adapter);

		// With a limit of 1 and none of the listed phones found in checkedtemp, the label shows 0;
		// otherwise it shows count.
		if (limmit_ == 1 && !iscontainsNum(this.checkedtemp))
		{
			Ensure.setText("选择(" + 0 + ")");
		}
		else
		{
			Ensure.setText("选择(" + count + ")");

		}
	}

	/**
	 * Builds rows in this order: an optional first header, masked extra entries, an optional
	 * second header, then device contacts sorted by display name. Every phone is cut to its last
	 * 11 characters, and shorter phones are dropped. Any exception is printed and the rows
	 * gathered so far are returned.
	 */
	public ArrayList<String> getDBAllData()
	{
		ArrayList<String> rs = new ArrayList<String>();
		try
		{
			ContentResolver cr = bv.getContentResolver();
			Uri uri_;
			// The phones data URI is used above version 1.7, and the older people URI otherwise.
			if (SYSTEMVISION > 1.7)
			{
				uri_ = Uri
						.parse("content://com.android.contacts/data/phones");
			}
			else
			{
				uri_ = Uri.parse("content://contacts/people");
			}

			// Headers also go into listTag so the adapter draws them with the tag layout and
			// disables them.
			if (isgroup)
			{
				rs.add("AA常用收款人");
				listTag.add("AA常用收款人");
			}

			if (otherContacts_ != null && !otherContacts_.equals(""))
			{
				// For "Wang_+8613800000000#Li_1390000", the first entry keeps "13800000000" and
				// masks the four-letter name to "**ng", giving "**ng,13800000000". The second
				// phone has fewer than 11 characters and is skipped, and so is any entry that does
				// not split into exactly two parts.
				String[] pn = otherContacts_.split("#");
				String[] an;

				for (int i = 0; i < pn.length; i++)
				{
					an = pn[i].split("_");
					if (an.length == 2)
					{
						String sName = an[0];
						String tempPhone = an[1];
						if (tempPhone != null && !tempPhone.equals("") && tempPhone.length() >= 11)
						{
							tempPhone = tempPhone
									.substring(tempPhone.length() - 11);
							// mask the leading characters of the payee name
							if (sName.length() <= 3)
							{
								sName = "*".concat(sName.substring(1));
							}
							else if (sName.length() >= 4)
							{
								sName = "**".concat(sName.substring(2));

							}

							rs.add(sName + "," + tempPhone);
						}
					}
				}
			}


			if (isgroup)
			{
				rs.add("通讯录");
				listTag.add("通讯录");
			}
			// Results are sorted by display name, which sets the order of contact rows.
			Cursor c = (Cursor) cr.query(uri_, null, null, null,
					PhoneLookup.DISPLAY_NAME);
			while (c.moveToNext())
			{
				int nameFieldColumnIndex = c
						.getColumnIndex(PhoneLookup.DISPLAY_NAME);
				String sName = c.getString(nameFieldColumnIndex);
				String tempPhone;
				// Newer systems read Phone.NUMBER by column name, while older ones take the column
				// two places after the name column.
				if (SYSTEMVISION >= 1.7)
				{
					int nameFieldColumnIndex1 = c
							.getColumnIndex(Phone.NUMBER);
					tempPhone = c.getString(nameFieldColumnIndex1);

				}
				else
				{
					tempPhone = c.getString(nameFieldColumnIndex + 2);
				}
				// Dashes and spaces are removed before the length check, so "+86 138-0000-0000"
				// becomes "+8613800000000" and then "13800000000".
				if (tempPhone != null)
					tempPhone = tempPhone.replaceAll("-", "").replaceAll(" ", "");

				if (tempPhone != null && !tempPhone.equals("") && tempPhone.length() >= 11)
				{
					tempPhone = tempPhone
							.substring(tempPhone.length() - 11);
					// Only exact "name,phone" duplicates are skipped, so one number saved under
					// two names appears twice.
					if (!rs.contains(sName + "," + tempPhone))
					{
						rs.add(sName + "," + tempPhone);
					}
				}

			}
			c.close();
		}
		catch (Exception e)
		{

			e.printStackTrace();
		}

		// Headers count toward the size, so this message appears only when no header and no row
		// was added.
		if (rs.size() == 0)
		{
			Toast.makeText(bv, "获取联系人失败，请手动输入号码！", Toast.LENGTH_LONG).show();
		}

		return rs;
	}

	/**
	 * Replaces the adapter rather than changing its data, reusing the shared listTag; any
	 * exception is printed and the old list stays in place.
	 */
	public void onResetAdapter()
	{

		try
		{

			data = searchData(searchText);

			if (adapter != null)
				adapter = null;

			adapter = new GroupListAdapter(bv, (List) data, listTag);
			lv.setAdapter(adapter);
			adapter.notifyDataSetChanged();

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * An empty query returns a fresh getDBAllData result, which also refills listTag after the
	 * clear. Otherwise each tempdata row is kept if the lowercased query occurs in the name's
	 * initials, its Chinese-initials-plus-English form, the raw name, or, for all-Chinese names, a
	 * pinyin prefix. For "Tom Lee" the forms are "tl" and "tomlee", so "tl" and "mle" both match.
	 * Headers are always kept.
	 */
	public ArrayList<String> searchData(String search)
	{
		PinYin py = new PinYin();
		ArrayList<String> selectRessult = new ArrayList<String>();

		if (listTag.size() > 0)
		{
			listTag.clear();
		}

		if (!"".equals(search))
		{
			int tsize = tempdata.size();
			for (int i = 0; i < tsize; i++)
			{
				String unitData = tempdata.get(i).toString();
				if (!TextUtils.isEmpty(unitData))
				{

					int index = unitData.indexOf(",");
					if (index == -1)
					{
						if (unitData.equals("AA常用收款人")
								|| unitData.equals("通讯录"))
						{
							selectRessult.add(unitData);
							listTag.add(unitData);
						}
					}
					else
					{
						String name = unitData.toString().substring(0, index);
						String phone = unitData.substring(index + 1);

						String fullName = getFirstChiAndFullEng(py, name);
						String thumbName = getFirstPY(py, name);

						if (!TextUtils.isEmpty(fullName) && searchText != null)
						{
							String lowerInput = searchText.toLowerCase();

							if (fullName.contains(lowerInput)
									|| thumbName.contains(lowerInput)
									|| name.contains(lowerInput)
									|| (isPureChi(name) ? isFitChiRegular(
											py, name, lowerInput) : false))
							{
								// Rows from tempdata were already cut to 11 characters, so this
								// normalisation leaves them unchanged.
								phone = phone.replaceAll("-", "");
								if (phone != null && !phone.equals("") && phone.length() >= 11)
								{
									phone = phone
											.substring(phone.length() - 11);
									selectRessult.add(name.concat(",")
											.concat(phone));
								}

							}
						}
					}
				}
			}
			// Headers are added to the result too, so this message appears only when neither
			// headers nor rows were kept.
			if (selectRessult.size() == 0)
			{
				Toast.makeText(bv, "搜索的联系人不存在", Toast.LENGTH_SHORT).show();
			}
			Ensure.setText("选择(" + count + ")");

		}
		else
		{
			selectRessult = getDBAllData();
		}
		return selectRessult;
	}

	/**
	 * Search box that draws a grey rounded outline and then a white rounded fill beneath its text.
	 */
	class ContactEditText extends EditText
	{
		public ContactEditText(Context context, AttributeSet attrs, int defStyle)
		{
			super(context, attrs, defStyle);
		}

		public ContactEditText(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		public ContactEditText(Context context)
		{
			super(context);
		}

		/**
		 * The rectangle is inset 2 pixels and shifted by the scroll offsets so the box stays put
		 * while text scrolls. A radius of half the height gives fully round ends. super.onDraw
		 * runs last so the text is drawn over both shapes.
		 */
		protected void onDraw(Canvas canvas)
		{
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(Color.parseColor("#ff555555"));
			canvas.drawRoundRect(new RectF(getScrollX() + 2, getScrollY() + 2,
					getWidth() - 3 + getScrollX(), getHeight() + getScrollY()
							- 1), getHeight() / 2, getHeight() / 2, paint);

			drawWaneBg(canvas);

			super.onDraw(canvas);
		}
		// fills the rounded search box with a white background
		private void drawWaneBg(Canvas canvas)
		{
			RectF f = new RectF(getScrollX() + 2, getScrollY() + 2, getWidth()
					- 3 + getScrollX(), getHeight() + getScrollY() - 1);
			Paint paint_=new Paint();
			int RADIUS = getHeight()/2;
			paint_.setAntiAlias(true); 
			paint_.setColor(Color.parseColor("#ffffffff"));
			paint_.setStyle(Paint.Style.FILL);
			canvas.drawRoundRect(f, RADIUS, RADIUS, paint_);
			
		}
	}

	/**
	 * Each call to getView inflates new views without reusing convertView, and the check marks are
	 * rebuilt from numList every time.
	 */
	class GroupListAdapter extends ArrayAdapter<String>
	{
		private List<String> listTag = null;

		public GroupListAdapter(Context context, List<String> objects,
				List<String> tags)
		{
			super(context, 0, objects);
			this.listTag = tags;
		}

		/**
		 * Header rows cannot be clicked.
		 */
		@Override
		public boolean isEnabled(int position)
		{
			return listTag.contains(getItem(position)) ? false : super
					.isEnabled(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LinearLayout layout = (LinearLayout) LayoutInflater.from(bv)
					.inflate(R.layout.search, null);
			View view = layout;
			CheckBox cBox = (CheckBox) layout.findViewById(R.id.cb_1);

			// The select label is refreshed on every row render, with the same rule used at the
			// end of start().
			if (limmit_ == 1 && !iscontainsNum(LPContact.this.checkedtemp))
			{
				Ensure.setText("选择(" + 0 + ")");
			}
			else
			{
				Ensure.setText("选择(" + count + ")");
			}

			// The handler reads the phone from the row's fourth child and the name from its third,
			// so it depends on the child order of the search row layout.
			cBox.setOnClickListener(new OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							LinearLayout l = (LinearLayout) v.getParent();
							String p = ((TextView) l.getChildAt(3)).getText()
									.toString();
							String n = ((TextView) l.getChildAt(2)).getText()
									.toString();
							if (cBox.isChecked())
							{
								// At the limit, the single-selection path swaps the new number in,
								// while larger limits uncheck the box and show the limit message.
								if (numList.size() >= limmit_)
								{
									// When none of the listed phones appear in checkedtemp, only
									// checkedtemp and the label change, and numList is left as it
									// is.
									if (limmit_ == 1
											&& !iscontainsNum(LPContact.this.checkedtemp))
									{
										checkedtemp = p + "#";
										Ensure.setText("选择(" + limmit_ + ")");
									}
									else
									{
										if (limmit_ == 1)
										{
											// The first entry is replaced, and redrawing the list
											// unchecks the old row because getView checks boxes
											// only for entries still in numList.
											if (isgroup && isSendname)
											{
												numList.remove(0);
												numList.add(n.concat("_")
														.concat(p));
												checkedtemp = n.concat("_")
														.concat(p)
														.concat("#");
												notifyDataSetChanged();
											}
											else
											{
												// The first entry is replaced by the bare phone, and
												// the previously checked box is unchecked by hand.
												numList.remove(0);
												if (isgroup && isSendname)
												{
													numList.add(n.concat("_")
															.concat(p));

												}
												else
												{
													numList.add(p);
												}

												checkedtemp = p + "#";
												if (tempCB_ != null)
													tempCB_.setChecked(false);
												tempCB_ = cBox;
											}
										}
										else
										{
											cBox.setChecked(false);
											show();
										}
									}
								}
								else
								{
									// Below the limit the new entry is prepended to checkedtemp.
									// For example, "13900000000#" followed by picking 13800000000
									// gives "13800000000#13900000000#" and count 2.
									if (isgroup && isSendname)
									{
										numList.add(n + "_" + p);
									}
									else
									{
										numList.add(p);

										tempCB_ = cBox;
									}

									count++;

									Ensure.setText("选择(" + count + ")");

									if (checkedtemp.equals("")
											|| checkedtemp == null)
									{
										if (isgroup && isSendname)
										{
											checkedtemp = n.concat("_")
													.concat(p)
													.concat("#");

										}
										else
										{
											checkedtemp = p + "#";
										}
									}
									else
									{
										if (isgroup && isSendname)
										{
											checkedtemp = n.concat("_")
													.concat(p)
													.concat("#")
													.concat(checkedtemp);
										}
										else
										{
											checkedtemp = p + "#"
													+ checkedtemp;
										}
									}
								}
							}
							else
							{
								// Unchecking removes one equal entry from numList, lowers count
								// but never below 0, and deletes the "entry#" text from
								// checkedtemp.
								if (!cBox.isChecked())
								{
									if (isgroup && isSendname)
									{
										numList.remove(n.concat("_").concat(p));
									}
									else
									{
										numList.remove(p);
									}

									if (count > 0)
									{
										count--;
									}

									Ensure.setText("选择(" + count + ")");

									if (checkedtemp.contains(p))
									{
										if (isgroup && isSendname)
										{
											checkedtemp = checkedtemp
													.replace(n.concat("_")
															.concat(p)
															.concat("#"), "");
										}
										else
										{
											checkedtemp = checkedtemp.replace(p
													+ "#", "");
										}

									}

								}

							}
						}
					});

			// Header rows use a separate tag layout, so the row and listener inflated above are
			// discarded for them.
			if (listTag.contains(getItem(position)))
			{
				LayoutInflater inflater = LayoutInflater.from(getContext());
				view = inflater.inflate(R.layout.group_list_item_tag, null);
				TextView textView = (TextView) view
						.findViewById(R.id.group_list_item_text);
				textView.setText(getItem(position));
			}
			else
			{

				// The row is split at its first comma into name and phone.
				int index = ((String) getItem(position)).toString()
						.indexOf(",");

				if (index != -1)
				{
					String name = ((String) getItem(position)).toString()
							.substring(0, index);
					String phonenum = ((String) getItem(position)).toString()
							.substring(index + 1);
					TextView tvName = (TextView) layout
							.findViewById(R.id.tv_userName);

					TextView tvPhone = (TextView) layout
							.findViewById(R.id.tv_userTelphone);
					tvName.setText(name);
					tvPhone.setText(phonenum);

					// A box is checked when numList holds this row's entry. In plain mode tempCB_
					// also points to the last matching box.
					for (int i = 0; i < numList.size(); i++)
					{
						String num = numList.get(i);

						if (isgroup && isSendname)
						{
							if (num.equals(name.concat("_").concat(phonenum)))
							{
								cBox.setChecked(true);
							}
						}
						else if (num.equals(phonenum))
						{
							cBox.setChecked(true);
							tempCB_ = cBox;
						}

					}
				}
			}
			return view;
		}

	}


	// parses the major.minor part of the OS release string, 1.6 if unparsable
	static float getSystemVersion()
	{
		// For "4.4.2" the dot is at index 1, so "4.4" is parsed as 4.4; a string with no dot is
		// parsed whole.
		String systemVersio = Build.VERSION.RELEASE;
		int index = systemVersio.indexOf('.');
		if(index > 0)
		{
			systemVersio = systemVersio.substring(index - 1, index + 2);
		}
		float systemVersion = (float) 1.6;

		try
		{
			systemVersion = Float.parseFloat(systemVersio);
		}
		catch (Exception e)
		{
		}

		return systemVersion;
	}
	
	public void show()
	{
		Toast.makeText(bv, "号码总数不能超过" + limmit_ + "个！", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Returns true when any row's phone in the current data is a substring of str; header rows
	 * have no comma and are skipped. For str "13800000000#" and row "A,13800000000" it returns
	 * true, and an empty list gives false.
	 */
	public boolean iscontainsNum(String str)
	{
		for (int i = 0; i < data.size(); i++)
		{
			String tempstr = data.get(i).toString();
			if(tempstr != null && !tempstr.equals(""))
			{
				int index = tempstr.indexOf(",");
				if (index != -1)
				{
					String tempPhone = tempstr.substring(index + 1);
					if (str.contains(tempPhone))
					{
						return true;
					}
				}
			}
			
		}
		return false;
	}

	/**
	 * Gives PinYin initials for Chinese characters and the first letter of each run of English
	 * letters, skipping spaces and other characters. "Tom Lee" gives "tl", but "TomLee" gives only
	 * "t" because 'L' follows an English letter.
	 */
	public String getFirstPY(PinYin py, String src)
	{
		StringBuffer sb;
		char[] charArray;

		sb = new StringBuffer("");

		if (null != src)
		{
			charArray = src.toCharArray();
			for (int i = 0, len = charArray.length; i < len; i++)
			{
			    if (charArray[i] == ' ')
				{
					continue;
				}

				if (isChiChar(charArray[i]))
				{
					sb.append(py.getFirstPY(charArray[i]));
				}
				else if (isEngChar(charArray[i]))
				{
					if (i == 0)
					{
					    sb.append(charArray[i]);
					}
					else if (!isEngChar(charArray[i - 1]))
					{
					    sb.append(charArray[i]);
					}
				}
			}
		}
		return sb.toString().toLowerCase();
	}

	/**
	 * Like getFirstPY, but every English letter is kept, so "Tom Lee" gives "tomlee"; digits and
	 * punctuation are dropped.
	 */
	public String getFirstChiAndFullEng(PinYin py, String src)
	{
		StringBuffer sb;
		char[] charArray;

		sb = new StringBuffer("");

		if (null != src)
		{
			charArray = src.toCharArray();
			for (int i = 0, len = charArray.length; i < len; i++)
			{
				if (charArray[i] == ' ')
				{
					continue;
				}

				if (isChiChar(charArray[i]))
				{
					sb.append(py.getFirstPY(charArray[i]));
				}
				else if (isEngChar(charArray[i]))
				{
					sb.append(charArray[i]);
				}
			}
		}
		return sb.toString().toLowerCase();
	}

	/**
	 * Only ASCII letters count; accented letters and digits return false.
	 */
	public static boolean isEngChar(char c)
	{
		boolean isEngChar = false;
		isEngChar = (c >= 'A' && c <= 'Z' ? true : isEngChar);
		isEngChar = (c >= 'a' && c <= 'z' ? true : isEngChar);
		return isEngChar;
	}

	// CJK unified ideographs range
	public static boolean isChiChar(char c)
	{
		boolean isChiChar = false;
		isChiChar = (c > 0x4DFF && c < 0x9FA6 ? true : isChiChar);
		return isChiChar;
	}

	/**
	 * Spaces are ignored, and a null or empty string counts as pure.
	 */
	public boolean isPureChi(String src)
	{
		boolean isPure = true;
		char[] charArray;

		if (null != src)
		{
			charArray = src.toCharArray();
			for (int i = 0, len = charArray.length; i < len; i++)
			{
				if (charArray[i] == ' ')
				{
					continue;
				}

				if (!isChiChar(charArray[i]))
				{
					isPure = false;
					break;
				}
			}
		}
		return isPure;
	}

	/**
	 * Spaces are removed, and each character's full pinyin comes from py.getAllPY. Every prefix of
	 * the spelling that starts at each character is collected, and the input matches if it equals
	 * one of them ignoring case. If three characters spell "a", "bc" and "d", the candidates are
	 * "a", "ab", "abc", "abcd", "b", "bc", "bcd" and "d", so a query must start on a character
	 * boundary.
	 */
	public static boolean isFitChiRegular(PinYin py, String localStr,
			String inputStr)
	{
		String[] strs = null;
		char[] chiArray = null;
		char[] chitempArray = localStr.toCharArray();
		int tempLen = chitempArray.length;
		StringBuffer tempSB = new StringBuffer();
		for (int x = 0; x < tempLen; x++)
		{
			if (chitempArray[x] != ' ')
			{
				tempSB.append(chitempArray[x]);
			}
		}

		chiArray = tempSB.toString().toCharArray();
		int chiLen = chiArray.length;
		strs = new String[chiLen];
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < chiLen; i++)
		{
			strs[i] = py.getAllPY(chiArray[i]);
			sb.append(strs[i]);
		}

		Vector vector = new Vector();

		boolean isMatched = false;
		int pos = 0;

		// collect every prefix of the pinyin spelled from each starting character
		int m = chiLen;
		// For n characters the loop runs n times and adds as many strings as the remaining
		// spelling is long, so longer names produce many more candidates.
		while (m > 0)
		{
			StringBuffer sb1 = new StringBuffer();
			for (int j = pos; j < chiLen; j++)
			{
				sb1.append(strs[j]);
			}
			pos++;
			char[] chs = sb1.toString().toCharArray();
			int size = chs.length;
			for (int k = 0; k < size; k++)
			{
				vector.add(new String(chs, 0, k + 1));
			}
			m--;
		}

		int vsize = vector.size();
		for (int n = 0; n < vsize; n++)
		{
			if (vector.elementAt(n).toString().equalsIgnoreCase(inputStr))
			{
				isMatched = true;
				break;
			}
		}

		return isMatched;

	}
}
