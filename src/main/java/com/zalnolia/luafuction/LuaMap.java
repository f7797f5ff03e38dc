/*
 * Lets Lua scripts drive native features by registering this object as the Lua global luaevent and
 * defining a Lua table event whose methods forward to it. Scripts reach GPS readings, phone calls
 * and SMS, form widget edits, login state, notice and info dialogs, and a map loading overlay. The
 * overlay is kept in the static showDialog field and is dismissed three seconds later by a Timer
 * task that messages myHandler. cancelMapReq and cancelReq share lastTime, so a call to either one
 * debounces the other.
 */
package com.zalnolia.luafuction;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.LPAlert;
import com.dalvanor.sme.LPMid;
import com.dalvanor.sme.R;
import com.zalnolia.CGBMap.LPMapInfoView;
import com.zalnolia.specialwidget.LPPassword;
import com.zalnolia.specialwidget.LPTextFieldView;
import com.zalnolia.specialwidget.Select;
import com.zalnolia.specialwidget.SelectOption;
import com.zalnolia.tools.androidpn.client.ServiceManager;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaState;

public class LuaMap {
    public static Dialog showDialog;
    private String account_info,account_info_size;
    private String info_title;
    /**
     * The script text runs once, here; if LdoString fails, the exception is only printed and the
     * table may lack its methods.
     */
    public LuaMap() {
        try {
            // The Java object must be bound to the global luaevent, because every event method
            // body looks up luaevent when it is called.
            Component.LUASTATE.pushObjectValue(this);
            Component.LUASTATE.setGlobal("luaevent");
            String luahead = "event = {};";
            Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
            // The postValues wrapper counts its arguments through the implicit arg table: exactly
            // 3 goes to postValues1, 4 or more to postValues2 with the extras dropped, and fewer
            // than 3 does nothing.
            Component.LUASTATE.LdoString(
                    luahead.concat("function event:initGPS() luaevent:initGPS();end;")//地图相关
                    .concat("function event:getGPSLocationLon() local a = luaevent:getGPSLocationLon(); return a; end;")
                    .concat("function event:getGPSLocationLat() local b = luaevent:getGPSLocationLat(); return b; end;")
                    .concat("function event:setSearchListCallBack(rname,callback,code,aa) luaevent:setSearchList(rname,callback,code,aa) end;")
                    //calltel
                    .concat("function event:callTel(telNum) luaevent:callTel(telNum) end;")
                    //callsms
                    .concat("function event:callSms(content,number) luaevent:callSms(content,number) end;")
                    .concat("function event:getGPSLocationLatInt() local c = luaevent:getGPSLocationLatInt(); return c; end;")
                    .concat("function event:getGPSLocationLonInt() local d = luaevent:getGPSLocationLonInt(); return d; end;")
                    .concat("function event:cleanInput(name) luaevent:cleanInput(name) end;")
                    .concat("function event:setSelectGroup(name,number) luaevent:setSelectGroup(name,number); end;")
                    .concat("function event:scrollToTop() luaevent:scrollToTop(); end;")
                    .concat("function event:isLogin(tag) luaevent:isLogin(tag); end;")
                    .concat("function event:hasLogin() return luaevent:hasLogin(); end;")
                    .concat("function event:postValues(...)   if arg.n == 3 then luaevent:postValues1(arg[1], arg[2], arg[3]) elseif arg.n > 3 then luaevent:postValues2(arg[1], arg[2], arg[3], arg[4]) end; end;")
                    .concat("function event:closeDialog() luaevent:closeDialog(); end;")
                    .concat("function event:closePhysicalkeyListener() luaevent:closePhysicalkeyListener(); end;")
                    .concat("function event:openPhysicalkeyListener() luaevent:openPhysicalkeyListener(); end;")
                    .concat("function event:openDownMap(open) luaevent:openDownMap(open); end;")
                    .concat("function event:loginOut() luaevent:loginOut(); end;")
                    .concat("function event:cancelMapReq() luaevent:cancelMapReq(); end;")
                    .concat("function event:cancelMapReq_R() luaevent:cancelMapReq_R(); end;")
                    .concat("function event:ebankNotice(title,title_size,content,content_size) luaevent:ebankNotice(title,title_size,content,content_size); end;")
                    .concat("function event:cancelReq() luaevent:cancelReq(); end;")
                    .concat("function event:getWXAppid(appid) return luaevent:getWXAppid(appid) end;")
            );
        } catch (LuaException e) {
            Utils.printException(e);
        }
    }
    
    
    //信用卡通知
    public void ebankNotice(String title,String title_size,String content,String size){
        // Only non-empty arguments become entries, so the alert receives whichever of the four
        // keys were given.
        HashMap<String, String> data = new HashMap<String, String>();

    		if(!TextUtils.isEmpty(content)){
				int index = content.indexOf("^");
				if(index==1){
					content.substring(index);
				}			
				// 是否以^结尾，去掉这个字符
				if (content.endsWith("^")) {
					// Up to two trailing carets are removed, one here and one in the put below;
					// for example "abc^^" becomes "abc".
					content = content.substring(0, content.length() - 1);
				}
				data.put("notice_content",content.endsWith("^")?content.substring(0, content.length()-1):content); // 正文内容																		
			}
			if(!TextUtils.isEmpty(size)){
				data.put("notice_content_size", size);
			}
			if(!TextUtils.isEmpty(title)){
				data.put("notice_title", title);
			}
			if(!TextUtils.isEmpty(title_size)){
				data.put("notice_title_size", title_size); // 标题字号
			}
    		
    	   // When all four arguments are empty, no alert is shown.
    	   if (!data.isEmpty()){
    		EMPView.mid_.alertNotice(ConfigManager.currentView_, data); // 调用alert函数显示在current_layout
    	   }
    }
    /**
     * Time of the last accepted or ignored cancel call, in epoch milliseconds; it starts at 0, so
     * the first call always passes the debounce.
     */
    long lastTime;
    /**
     * Cancels the map request directly, with no debounce and no loading overlay.
     */
    public void cancelMapReq_R() {
    	EMPView.mid_.cgbUtils.cancelRequestMap();
    }
    /**
     * Replaced by a new Timer on each accepted cancel call; its single task fires after 3000 ms.
     */
    Timer t;
	/**
	 * The no-argument Handler binds to the Looper of the thread that constructs LuaMap, and timer
	 * messages are handled there.
	 */
	Handler myHandler = new Handler(){
  		@Override
	   public void handleMessage(Message msg) {
  			
	    // Message 1 comes from the timer task. It clears the pending task lists and dismisses and
	    // drops the overlay, so a later cancel builds a fresh one.
	    if (msg.what == 1) {
	     t.cancel();
	     if (EMPView.taskList.size() > 0) {
				EMPView.taskList.clear();
			}
			if (EMPView.taskNameList.size() > 0) {
				EMPView.taskNameList.clear();
			}
			if (showDialog != null && showDialog.isShowing()) {
				showDialog.dismiss();
				showDialog = null;

			}
			
			
	    }
	    
	    super.handleMessage(msg);
	   }
	  };
    public void cancelMapReq() {
        // When LPMapInfoView.isClickWeb is set, the whole call is skipped.
        if (!LPMapInfoView.isClickWeb) {
            long currentTime = System.currentTimeMillis();
            long timedifference = currentTime - lastTime;
            if (0 <= timedifference) {
                // Calls less than 1200 ms apart are swallowed and still move lastTime forward.
                // With lastTime 10000, a call at 10800 is ignored, and a call at 12100 (1300 ms
                // after 10800) goes through.
                if (timedifference < 1200) {
                    lastTime = currentTime;
                    return;
                }
                lastTime = currentTime;
            } else {
                // 系统时间被修改
                lastTime = currentTime;
            }
            EMPView.mid_.cgbUtils.cancelRequestMap();
            // An older overlay is dismissed before the field is overwritten, so only the newest
            // one stays referenced.
            if (showDialog != null && showDialog.isShowing()) {
                showDialog.dismiss();
            }
            showDialog = new Dialog(ConfigManager.currentView_,
				android.R.style.Theme_NoTitleBar);// 创建Dialog并设置样式主题
		showDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showDialog.setContentView(R.layout.map_loading);// 设置布局
		TextView tt = (TextView) showDialog.findViewById(R.id.txt_map_dialog);
		tt.setBackgroundResource(R.drawable.frame);
		// Back and outside touches cannot close the overlay; only the timer message dismisses it.
		showDialog.setCanceledOnTouchOutside(false);
		showDialog.setCancelable(false);
		final AnimationDrawable drawable = (AnimationDrawable) tt.getBackground();
		ConfigManager.currentView_.getMainLooper();
		// Looper.myQueue() needs a Looper on the calling thread. The animation starts once that
		// queue is idle, after the dialog is shown, and returning false runs the idle handler a
		// single time.
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
	      public boolean queueIdle() {
	        drawable.start();
	        return false;
	      }
	      });
		Window window = showDialog.getWindow();
		
		WindowManager.LayoutParams lp = window.getAttributes();
		// The 0.6 alpha makes the whole overlay window partly transparent.
		lp.alpha = 0.6f;
		window.setAttributes(lp);
		showDialog.show();
	    t = new Timer();
	    t.schedule(new TimerTask() {
	     @Override
	     public void run() {
	    	 Message msg = myHandler.obtainMessage(1);
             msg.sendToTarget();
	     }
	    }, 3000);
        }
    }
    public void loginOut() {
        EMPView.mid_.activity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The Lua call runs on the UI thread because it replaces the displayed content.
                Component.LUASTATE.LdoString("window:showContent('local:FullSLoading1.xml',9999); utility:tls();");
            }
        });
    }

    public void openDownMap(String open) {
        TextUtils.isEmpty(open);
    }

    public void closePhysicalkeyListener() {
        ConfigManager.closePhylistener = true;
    }

    public void openPhysicalkeyListener() {
        ConfigManager.closePhylistener = false;
    }

    /**
     * Only requests a location. The getters below return whatever values LPMid currently holds.
     */
    public void initGPS() {
        Utils.printOutToConsole("initGPS..............");
        CGBUtils.getCurrentLocation();

    }

    public double getGPSLocationLon() {
        Utils.printOutToConsole("getGPSLocationLon.............." + LPMid.CURRENT_LONGITUDE_WGS84);
        return LPMid.CURRENT_LONGITUDE_WGS84;
    }

    public double getGPSLocationLat() {
        Utils.printOutToConsole("getGPSLocationLat.............." + LPMid.CURRENT_LATITUDE_WGS84);
        return LPMid.CURRENT_LATITUDE_WGS84;
    }

    public int getGPSLocationLonInt() {
        Utils.printOutToConsole("getGPSLocationLonInt.............." + LPMid.CURRENT_LONGITUDE_Mercator);
        return LPMid.CURRENT_LONGITUDE_Mercator;
    }

    public int getGPSLocationLatInt() {
        Utils.printOutToConsole("getGPSLocationLatInt.............." + LPMid.CURRENT_LATITUDE_Mercator);
        return LPMid.CURRENT_LATITUDE_Mercator;
    }

    // call tel
    public void callTel(Object telNum) {
        // The string is parsed as-is, so it must already carry the scheme, as in "tel:" followed
        // by digits. ACTION_CALL dials at once and needs the CALL_PHONE permission.
        Intent intent = new Intent("android.intent.action.CALL", Uri.parse((String) telNum));
        EMPView.mid_.activity_.startActivity(intent);
    }

    /**
     * 发短信
     * 
     * @param content
     * @param number
     */
    public void callSms(Object content, Object number) {
        String content1 = (String) content;
        String number1 = (String) number;
        SmsManager sm = SmsManager.getDefault();
        // The same empty broadcast PendingIntent serves as the sent notification for every part.
        PendingIntent pi = PendingIntent.getBroadcast(ConfigManager.currentView_, 0, new Intent(), 0);

        /**
         * 1. sc:短信中心服务号码 2. dest:目的号码 3. text:短信息内容 4. 发送成功的PendingIntent 5. 数据到时的PendingIntent
         */
        if (content1.length() > 70) {
            List<String> contents = sm.divideMessage(content1);
            for (int i = 0; i < contents.size(); i++) {
                sm.sendTextMessage(number1, null, contents.get(i), pi, null);
            }
        } else {
            sm.sendTextMessage(number1, null, content1, pi, null);
        }
        // The toast appears as soon as the messages are handed to SmsManager, not on a delivery
        // result.
        Toast.makeText(ConfigManager.currentView_, "短信息已发送...", Toast.LENGTH_SHORT).show();
    }

    public void cleanInput(Object name) {
        // Every password or text field whose name matches is cleared, not only the first one, and
        // the last match ends with focus.
        for (int i = 0; i < Component.VWIDGETARRAY.size(); i++) {
            if (Component.VWIDGETARRAY.get(i) instanceof LPPassword) {
                LPPassword lpPw = (LPPassword) Component.VWIDGETARRAY.get(i);

                String attrName = lpPw.getPropertyByName("name");
                if (lpPw != null && name.equals(attrName)) {

                    lpPw.setFocus(true);
                    // Both the cached attrValue_ and the value property are reset, so the widget
                    // and its property map agree.
                    lpPw.attrValue_ = "";
                    lpPw.setPropertyByName("value", "");
                }
            } else if (Component.VWIDGETARRAY.get(i) instanceof LPTextFieldView) {
                LPTextFieldView lptfv = (LPTextFieldView) Component.VWIDGETARRAY.get(i);

                String attrName = lptfv.getPropertyByName("name");
                if (lptfv != null && name.equals(attrName)) {

                    lptfv.setFocus(true);
                    lptfv.attrValue_ = "";
                    lptfv.setPropertyByName("value", "");
                }
            }
        }
    }

    public void setSelectGroup(String name, String number) {
        Select target = null;
        Object targetComponent;
        // Stops at the first Select whose name matches. With a null name the loop never breaks, so
        // target ends as the last Select in the array; with no match it stays null.
        for (int i = 0; i < Component.VWIDGETARRAY.size(); i++) {
            targetComponent = Component.VWIDGETARRAY.get(i);
            if (targetComponent instanceof Select) {
                target = (Select) targetComponent;
                String attrName = target.getPropertyByName("name");
                if (name != null) {
                    if (name.equals(attrName)) {
                        break;
                    }
                    target = null;
                }
            }
        }

        if (target != null) {
            List<Component> childrenList = target.childrenList_;
            if (childrenList != null && childrenList.size() > 0) {
                SelectOption sopt;
                boolean hasSeted = false;// 是否已经设某个为显示
                for (int i = 0; i < childrenList.size(); i++) {
                    sopt = (SelectOption) childrenList.get(i);
                    String refName = (String) sopt.property_.get("ref");
                    // Options whose ref equals number are shown and all others hidden. The first
                    // shown option becomes the selection; for refs A, B, A and number A, options 0
                    // and 2 stay visible and option 0 is selected.
                    if (number.equals(refName)) {
                        sopt.setVisible(View.VISIBLE, false);
                        if (!hasSeted) {
                            // The index is found through the option's composited view in
                            // childrenList_, and currentOption_ is then read back from that index.
                            target.currentMenu_ = target.childrenList_
                                    .indexOf(((SelectOption.MySelectOption) sopt.realView_).composited());
                            target.currentOption_ = (SelectOption) target.childrenList_.get(target.currentMenu_);
                            target.text_ = (String) sopt.property_.get("text");
                            target.spvString_ = (String) sopt.property_.get("spv");
                            target.property_.put("value", (String) sopt.property_.get("value"));
                            // invalidate redraws the Select with the new text and value.
                            target.realView_.invalidate();
                            hasSeted = true;
                        }
                    } else {
                        sopt.setVisible(View.GONE, false);
                    }
                }
            }
        }
    }

    public void scrollToTop() {
        Component target;
        // Only the first widget whose view sits directly inside a ScrollView is scrolled to the
        // top, then the loop stops.
        for (int i = 0; i < Component.VWIDGETARRAY.size(); i++) {
            target = (Component) Component.VWIDGETARRAY.get(i);
            View view = (View) target.realView_.getParent();
            if (view instanceof ScrollView) {
                ScrollView scrollview = (ScrollView) view;
                scrollview.scrollTo(0, 0);
                break;
            }
        }
    }

    public void isLogin(String tag) {
        ConfigManager.app_LoginStatus = true;
        Utils.printOutToConsole("登录成功...");
        // Signed in to the bank: push signs in too, its account being the user's id (also its
        // password, as no other secret reaches the app).
        new ServiceManager(ConfigManager.currentView_).startService(tag, tag);
    }

    public boolean hasLogin() {
        return ConfigManager.app_LoginStatus;
    }

    public void closeDialog() {
        ConfigManager.currentView_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // info_ShowLoading is set by postValues1 and postValues2, so this dismisses only
                // their dialog, and a second call does nothing.
                if (ConfigManager.info_ShowLoading) {
                    LPAlert.singleInfoDialog_.dismiss();
                    ConfigManager.info_ShowLoading = false;
                }
            }
        });
    }

    public void postValues1(String title, String temp, String size) {
        account_info = temp;
        info_title = title;
        // A size such as "16@x" keeps "16", the part before the first "@", and sets dealOrDaikuan;
        // without "@", the whole string is kept and the flag is cleared.
        if(size.contains("@")){
        	ConfigManager.dealOrDaikuan = true;
        	int index = size.indexOf("@");
        	account_info_size = size.substring(0,index);
        }else{
        	ConfigManager.dealOrDaikuan = false;
            account_info_size = size;
        }
        
        
        // The runnable reads the fields when it runs, so a second call before it runs makes it
        // show the second call's values.
        ConfigManager.currentView_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EMPView.mid_.alertInfo(ConfigManager.currentView_, account_info, info_title); // 调用alert函数显示在current_layout
                ConfigManager.currentView_.setContentView(ComponentCopy.COMPONENT.getLPView());
                ConfigManager.info_ShowLoading = true;
            }
        });
    }

    public void postValues2(String title, String temp, String size, String tag) {
        account_info = temp;
        info_title = title;
        ConfigManager.dealOrDaikuan = false;
        account_info_size = size;
        // An empty tag keeps the earlier bottom_show value.
        if (!TextUtils.isEmpty(tag)) {
            ConfigManager.bottom_show = tag;
        }
        ConfigManager.currentView_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                EMPView.mid_.alertInfo(ConfigManager.currentView_, account_info, info_title); // 调用alert函数显示在current_layout
                ConfigManager.currentView_.setContentView(ComponentCopy.COMPONENT.getLPView());
                ConfigManager.info_ShowLoading = true;
            }
        });
    }
    /**
     * Same debounce and overlay as cancelMapReq, but without the isClickWeb check; both share
     * lastTime.
     */
    public void cancelReq() {
        long currentTime = System.currentTimeMillis();
        long timedifference = currentTime - lastTime;
        if (0 <= timedifference) {
            if (timedifference < 1200) {
                lastTime = currentTime;
                return;
            }
            lastTime = currentTime;
        } else {
            // 系统时间被修改
            lastTime = currentTime;
        }
        EMPView.mid_.cgbUtils.cancelRequestMap();
        if (showDialog != null && showDialog.isShowing()) {
            showDialog.dismiss();
        }
      
        showDialog = new Dialog(ConfigManager.currentView_,
				android.R.style.Theme_NoTitleBar);// 创建Dialog并设置样式主题
		showDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		showDialog.setContentView(R.layout.map_loading);// 设置布局
		TextView tt = (TextView) showDialog.findViewById(R.id.txt_map_dialog);
		tt.setBackgroundResource(R.drawable.frame);
		showDialog.setCanceledOnTouchOutside(false);
		showDialog.setCancelable(false);
		final AnimationDrawable drawable = (AnimationDrawable) tt.getBackground();
		ConfigManager.currentView_.getMainLooper();
		Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
		      public boolean queueIdle() {
		        drawable.start();
		        return false;
		      }
		      });

		Window window = showDialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.alpha = 0.6f;
		window.setAttributes(lp);
		showDialog.show();
	    t = new Timer();
	    t.schedule(new TimerTask() {
	     @Override
	     public void run() {
	    	 Message msg = myHandler.obtainMessage(1);
             msg.sendToTarget();
	     }
	    }, 3000);
    }
	public void getWXAppid(String appid) {
		// The app id is stored in the static EMPView.APP_ID for native code to read.
		EMPView.APP_ID = appid;
	}
}
