/*
 * Exposes page navigation to Lua through the global location table, whose reload and replace
 * wrappers forward to this object bound as lualocation. replace and replaces both unescape the
 * page text, parse it with AtomParser on ConfigManager.currentView_, then show the view left in
 * ComponentCopy.COMPONENT. replace clears the Lua document and utility state and swaps the content
 * view directly, while replaces moves from the old view to the new one with a CutoverView. Both
 * reload overloads only post a redraw of the window.
 */
package com.zalnolia.luafuction;

import android.util.Xml;
import android.view.View;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.zalnolia.tools.ui.AtomParser;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.CutoverView;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaState;
import org.xml.sax.SAXException;

/**
 * 页面导航控制
 */
public class LuaLocation {

	public LuaLocation() {

		try {

			// 将lualocation定义为全局变量，到此java对象便与lualocation有了联系
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("lualocation");

			// 定义一个location全局table变量
			String luahead = "location = {}; ";
			// reload刷新
			final String luafc1 = "function location:reload(...) "
					+ "if arg.n == 0 then    "
					+ "lualocation:reload();"
					+ "elseif arg.n == 1 then lualocation:reload(arg[1]);  end;  end;";
			// replace函数，替换文档内容
			final String luafc2 = "function location:replace(...) "
					+ "if arg.n == 1 then lualocation:replace(arg[1]); "
					+ "elseif arg.n == 2 then lualocation:replaces(arg[1], arg[2]); end; end;";
			// location:replace with one argument goes to replace and with two to replaces; any
			// other count, and reload with more than one argument, does nothing.
			final String function = luahead
					.concat(luafc1).concat(luafc2);

			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			// 调用lua脚本，执行之
			Component.LUASTATE.LdoString(function);

		} catch (Exception e) {
			Utils.printException(e);
		}

	}

	/**
	 * 通过切换刷新页面
	 * 
	 * @param urlString
	 * @param type
	 */
	public void replaces(String urlString, int type) {

		CutoverView cutover = new CutoverView(ConfigManager.currentView_);

		// 设置切换类型
		cutover.setCutoverType(type);
		// 获得刷新前的页面
		View oldView = ComponentCopy.COMPONENT.getLPView();
		// Without a previous view the cutover holds only the new one; if parsing fails, no
		// transition is started.
		if (oldView != null) {// 判断上次view是否存在
			cutover.addOriginalView(oldView);
		}
		// 创建新一屏,返回组件是否创建完成
		boolean creatComponentSusse = createNewbornView(urlString);
		// 创建组件完成
		if (creatComponentSusse) {
			cutover.addNewbornView(ComponentCopy.COMPONENT.getLPView());
			// 开始切换
			cutover.startCutover(ConfigManager.currentView_);
		}

	}

	// 切换页面时创建新界面
	private boolean createNewbornView(String content) {
		boolean isSusse = false;
		String urlString = content;
		urlString = Utils.unescapeHTML(urlString);
		urlString = Utils.insteadOfSpecillCharacter(urlString, true);
		AtomParser apc;

		// 用xmlReader解析xml文档
		try {
			// Any occurrence of body, even outside a tag, selects parser mode 0 here, whereas
			// replace looks for <body.
			if (urlString.contains("body")) {
				apc = new AtomParser(ConfigManager.currentView_, 0);
			} else {
				apc = new AtomParser(ConfigManager.currentView_, 1);
			}

			Xml.parse(urlString.trim(), apc);
			
			isSusse = true;
		} catch (SAXException e) {
			Utils.printException(e);
		}

		return isSusse;

	}

	/**
	 * NAME : LuaLocation.replace <br>
	 * Function: 解析param生成新视图并替换当前页面
	 * 
	 * @param {String} param 需要展示的新页面param参数
	 */
	public final void replace(String param) {
		Utils.printOutToConsole(param);
		// 获得刷新到的页面
		String urlString = param;
		urlString = Utils.unescapeHTML(urlString);
		urlString = Utils.insteadOfSpecillCharacter(urlString, true);
		AtomParser apc;

		// The Lua document and utility state are cleared before parsing, even when the parse later
		// fails.
		Component.LUASTATE.LdoString("document:clear()");
		Component.LUASTATE.LdoString("utility:clear()");

		// 用xmlReader解析xml文档
		try {

			if (urlString.contains("<body")) {

				if (EMPView.swiperController != null) {
					EMPView.swiperController.setSwiperStateListener(null);
				}

				apc = new AtomParser(ConfigManager.currentView_, 0);
			} else {
				apc = new AtomParser(ConfigManager.currentView_, 1);
			}
			// 子线程中不能直接显示界面，所以需要把setContentView写在UI线程里
			Xml.parse(urlString.trim(), apc);

			// Xml.parse runs on the calling thread; only setContentView is posted to the UI
			// thread, which runs it at once if the caller is already there.
			ConfigManager.currentView_.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ConfigManager.currentView_.setContentView(ComponentCopy.COMPONENT.getLPView());
					
				}
			});

		} catch (SAXException e) {
			Utils.printException(e);
		}

		// 关闭加载对话框，并重置引用
		ConfigManager.currentView_.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Posted after the content swap, so the dialog closes after the new view is set,
				// and it also closes when parsing failed.
				if (LuaWindow.loadingDlg != null) {
					LuaWindow.loadingDlg.dismiss();
					LuaWindow.loadingDlg = null;
				}
			}
		});
	}

	/*
	 * 无参的reload，重绘界面
	 */
	public void reload() {
		// postInvalidate may be called from any thread, so reload works from script threads.
		ConfigManager.currentView_.getWindow().getDecorView().postInvalidate();
	}

	/**
	 * lua控制刷新界面
	 * 
	 * @param arg
	 */
	public final void reload(Object arg) {
		
		// Every argument, including null, ends in the same redraw as reload().
		if (arg == null) {
			ConfigManager.currentView_.getWindow().getDecorView().postInvalidate();
			return;
		}
		Object result = arg;
		if (result instanceof Boolean) {
			if (((Boolean) result)) {
			}

		}
		// 重绘界面
		ConfigManager.currentView_.getWindow().getDecorView().postInvalidate();
		
	}
}
