/*
 * Builds a full-screen vertical panel for choosing the server address: a button opens a dialog for
 * typing an address, and a list shows stored addresses. Addresses persist as one string under key_
 * in SAVEPROPERTYDB_, as "label#url" entries joined by "&"; initDatas(String) parses that string
 * into InfoEntity rows, and addRecord and delRecord rewrite it. Choosing a row or confirming a
 * typed address sets ConfigManager.SERVER_URI and SERVER_URI_NO_PORT and then calls readMainXml on
 * the hosting EMPView. A row's delete button posts message 10 to a Handler, which updates the
 * stored string, the list and the adapter. The constructor must run initDatas before initLayout,
 * because the adapter is given the handler that initDatas creates.
 */
package com.dalvanor.sme;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class IPLayout extends LinearLayout {
	LayoutInflater inflater;
	EMPView empView;
	/**
	 * The adapter holds this same list object, so removing a row here and calling
	 * notifyDataSetChanged refreshes the ListView.
	 */
	ArrayList<InfoEntity> list = new ArrayList<InfoEntity>();
	public ArrayList<String> ipDatas = new ArrayList<String>();
	String key_ = "IP_SELECTION_PAGE";	
	MyAdapter adapter;
	AlertDialog dialog;
	String ip_with_port;
	String ip_no_port;
	Button customInput;
	private Handler handler;
	
	/**
	 * Caches a row's child views on the row itself, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		ImageView img;
		TextView title;
		Button delBtn;
		TextView text;
	}

	/**
	 * One list row. text is the label, or "手写" for a typed entry; title is "地址:" plus the URL for
	 * display; value is the raw URL used to connect.
	 */
	class InfoEntity {
		private int layoutID;
		private int bitmap;
		private String title;
		private String text;
		private String BtnText;
		private String value;
		/**
		 * @return the value
		 */
		public String getValue() {
			return value;
		}
		/**
		 * @param value the value to set
		 */
		public void setValue(String value) {
			this.value = value;
		}
		public String getBtnText() {
			return BtnText;
		}
		public void setBtnText(String btnText) {
			BtnText = btnText;
		}
		public int getLayoutID() {
			return layoutID;
		}
		public int getBitmap() {
			return bitmap;
		}
		public void setBitmap(int bitmap) {
			this.bitmap = bitmap;
		}
		public void setLayoutID(int layoutID) {
			this.layoutID = layoutID;
		}
		public String getTitle() {
			return title;
		}
		public void setTitle(String title) {
			this.title = title;
		}
		public String getText() {
			return text;
		}
		public void setText(String text) {
			this.text = text;
		}		

	}

	public class MyAdapter extends BaseAdapter {

		private ArrayList<InfoEntity> list = new ArrayList<InfoEntity>();
		private Activity activity = null;
		private Handler handler;

		public MyAdapter(Activity activity, Handler handler,ArrayList<InfoEntity> list) {

			this.activity = activity;
			this.handler = handler;
			this.list = list;

		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {

				holder = new ViewHolder();
				// Every entity gets the same layout in initDatas, so a recycled view always
				// matches the row it is reused for.
				convertView = LayoutInflater.from(activity).inflate(list.get(position).getLayoutID(), null);
				
				holder.img = (ImageView) convertView.findViewById(R.id.ip_img);
				holder.title = (TextView) convertView.findViewById(R.id.ip_title);
				holder.text = (TextView) convertView.findViewById(R.id.ip_text);
				holder.delBtn = (Button) convertView.findViewById(R.id.ip_delete);
				
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			holder.img.setBackgroundResource(list.get(position).getBitmap());
			holder.title.setText(list.get(position).getTitle());
			holder.text.setText(list.get(position).getText());
			holder.delBtn.setText(list.get(position).getBtnText());
			// A focusable button inside a row would take focus from the row and block the
			// ListView's item clicks.
			holder.delBtn.setFocusable(false);
			
			// The listener is replaced on every bind, so a recycled row reports its current
			// position rather than an earlier one.
			holder.delBtn.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Message msg = new Message();
					Bundle data = new Bundle();
					
					data.putInt("delIndex", position);
					msg.setData(data);
					// 10 matches the only case handled by the handler built in initDatas.
					msg.what = 10;
					handler.sendMessage(msg);
				}
			});

			return convertView;
		}
	}
	
	public IPLayout(Context context) {
		super(context);
		// The context must be an EMPView; any other Context fails this cast.
		empView = (EMPView) context;
		initDatas();		
		initLayout();
	}

	private void initDatas(){
		inflater = empView.getLayoutInflater();
		
		// If nothing is stored, four preset entries are parsed and saved, so the list is never
		// empty on first use.
		String oldRecord = EMPView.mid_.pm_.SAVEPROPERTYDB_.get(key_);
		if (!TextUtils.isEmpty(oldRecord)) {
			initDatas(oldRecord);
		}else{
			StringBuffer buffer = new StringBuffer();
			String ip1 = "204内网地址#http://10.2.35.204:80";
			String ip2 = "204外网地址#http://203.0.113.10:8001";
			String ip3 = "205内网地址#http://10.2.35.205:80";
			String ip4 = "205外网地址#http://203.0.113.10:8002";
			buffer.append(ip1).append("&");
			buffer.append(ip2).append("&");
			buffer.append(ip3).append("&");
			buffer.append(ip4);
			initDatas(buffer.toString());
			addRecord(key_,buffer.toString());
		}
		
		// Handler() binds to the Looper of the thread running the constructor, so delete messages
		// are handled on that thread.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {				
				Bundle data = msg.getData();
				switch (msg.what) {
				case 10:
					int delIndex = data.getInt("delIndex");										
					// Rebuilds the stored "label#url" form from the row. A row shown as "手写"
					// was stored with an empty label, so it is rebuilt with an empty label.
					String label = "手写".equals(list.get(delIndex).getText()) ? "" : list.get(delIndex).getText();
					// The stored record is removed before the row, because the label and URL are
					// read from list at delIndex.
					delRecord(key_,label.concat("#").concat(list.get(delIndex).getValue()));					
					IPLayout.this.list.remove(delIndex);
					IPLayout.this.adapter.notifyDataSetChanged();
					break;				
				}				
			}			
		};		
	}
	
	private void initDatas(String records){
		list.clear();
		if (!TextUtils.isEmpty(records)) {
			String[] ips = records.split("&");
			int len = ips.length;
			for (int i = 0; i < len; i++) {		
				InfoEntity info = new InfoEntity();
				info.setLayoutID(R.layout.ip_layout_adatper);
				String[] ip = ips[i].split("#");
				if(TextUtils.isEmpty(ip[0])){
					info.setText("手写");
				}else{
					info.setText(ip[0]);
				}
				info.setTitle("地址:" +ip[1]);
				info.setValue(ip[1]);
				info.setBitmap(R.drawable.bg_number);
				list.add(info);
			}
		}
	}

	private void initLayout() {
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
		setOrientation(LinearLayout.VERTICAL);
		setBackgroundResource(R.drawable.getusercodebg);
		
		Button customInput = new Button(empView);
		customInput.setBackgroundResource(R.drawable.info_agree_but);
		customInput.setTextColor(0xffffffff);
		customInput.setText("手动输入");
		customInput.setTextSize(CGBUtils.getScaledValue(12));
		customInput.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
		customInput.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final View layout = inflater.inflate(R.layout.ip_input_dialog, (ViewGroup)findViewById(R.id.ip_dialog));
				dialog = new AlertDialog.Builder(IPLayout.this.empView).setTitle("请输入").setView(layout)
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog,
								int which) {							
							EditText et = (EditText)layout.findViewById(R.id.ip_address);
							String value = et.getText().toString();
							String errorInfo = null;
							if(TextUtils.isEmpty(value)){
								errorInfo = "输入不能为空，请重新输入";
							}else if(value.contains( "http")||value.contains("//")||value.contains("https")){
								errorInfo = "请直接输入  地址:端口";								
							}else if(value.contains(".") || value.contains(":")){
								ip_with_port = "http://".concat(value);
								ip_no_port = value.contains(":") ? ip_with_port.substring(0, ip_with_port.lastIndexOf(":")) : ip_with_port;
								ConfigManager.SERVER_URI = ip_with_port;
								ConfigManager.SERVER_URI_NO_PORT = ip_no_port;
								// Saved with an empty label, so the entry shows as "手写" the next
								// time the record is parsed.
								addRecord(key_, "#".concat(ip_with_port));
							}else{
								errorInfo = "输入不正确，请重新输入";								
							}							
							// readMainXml runs only when no error text was set; on an error a
							// toast is shown instead.
							if(errorInfo != null){
								Toast.makeText(IPLayout.this.empView, errorInfo, Toast.LENGTH_SHORT).show();
							}else{
								IPLayout.this.empView.readMainXml();
							}
						}
					}).setNegativeButton("取消", null).show();
			}
		});
		addView(customInput);
				
		ListView listView = new ListView(empView);
		listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		listView.setCacheColorHint(0);		
		adapter = new MyAdapter(empView, handler, list);
		listView.setAdapter(adapter);
				
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	
				ip_with_port = list.get(position).value;
				ip_no_port = ip_with_port.lastIndexOf(":") > ip_with_port.indexOf(":") ? ip_with_port.substring(0, ip_with_port.lastIndexOf(":")) : ip_with_port;
				ConfigManager.SERVER_URI = ip_with_port;
				ConfigManager.SERVER_URI_NO_PORT = ip_no_port;
				IPLayout.this.empView.readMainXml();
			}
		});
		
		addView(listView);
	}
	
	/**
	 * Does nothing for an empty value. An empty store is set to value alone, and a new value is
	 * appended after "&". If value already occurs, every entry containing it as a substring is
	 * dropped and value is appended last; for example, "a&b" with "a" becomes "b&a".
	 */
	public void addRecord(String key,String value){
		if (!TextUtils.isEmpty(value)) {			
			String oldRecord = EMPView.mid_.pm_.SAVEPROPERTYDB_.get(key);	
			
			boolean isRecord = true;
			StringBuffer newRecord;
			if(TextUtils.isEmpty(oldRecord)){
				newRecord = new StringBuffer(value);			
			}else if(oldRecord.contains(value)){
				// move an existing entry to the end
				newRecord = new StringBuffer();
				String[] array = oldRecord.split("&");
				for (String i : array) {
					if(!i.contains(value)){
						newRecord.append(i).append("&");	
					}				
				}
				newRecord.append(value);
			}else{
				newRecord = new StringBuffer(oldRecord);
				newRecord.append("&").append(value);
			}
			if(isRecord){
				EMPView.mid_.pm_.SAVEPROPERTYDB_.save(key, newRecord.toString());
			}					
		}
	}
	
	/**
	 * Removes only the first exact "&"-delimited match. "a&b&c" minus "b" gives "a&c"; "a&b" minus
	 * "a" gives "b"; a single entry is cleared only when it equals value. When nothing matches,
	 * the record is saved unchanged.
	 */
	public void delRecord(String key,String value){
		String oldRecord = EMPView.mid_.pm_.SAVEPROPERTYDB_.get(key);
		if (!TextUtils.isEmpty(oldRecord)) {	
			String temp1 = value.concat("&");
			String temp2 = "&".concat(value);
			String newRecord;
			if(oldRecord.indexOf("&") == -1){
				newRecord = oldRecord.equals(value) ? "":oldRecord;							
			}else if(oldRecord.startsWith(temp1)){
				newRecord = oldRecord.substring(temp1.length());					
			}else if(oldRecord.indexOf(temp2) == -1){
				newRecord = oldRecord;
			}else{
				// Joins the text before "&value" to the text after it, so the neighbouring "&"
				// separators remain correct.
				newRecord = oldRecord.substring(0,oldRecord.indexOf(temp2)).concat(
						oldRecord.substring(oldRecord.indexOf(temp2)+temp2.length()));				
			}
			EMPView.mid_.pm_.SAVEPROPERTYDB_.save(key, newRecord);					
		}	
	}

}
