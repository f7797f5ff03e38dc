/*
 * Keeps a stack of page XML strings in the shared Component.ACTIONV and exposes it to Lua as the
 * history table, whose add, get, length and clear forward to this object bound as the global
 * luahistory. add pushes a page only when its XML has a body with content. get reads a page and,
 * for non-zero indexes, can also pop the pages above it, which makes it the back and jump step.
 */
package com.zalnolia.luafuction;

import android.text.TextUtils;
import android.util.Xml;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.ui.AtomParser;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.Stack;

import org.keplerproject.luajava.LuaState;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xmlpull.v1.XmlPullParser;

/**
 * 页面导航记录，供lua中的history对象使用
 */
public class LuaHistory {

	// 构造函数
	public LuaHistory() {

		try {

			// 将luahistory定义为全局变量，到此java对象便与luahistory有了联系
			Component.LUASTATE.pushObjectValue(this);
			Component.LUASTATE.setGlobal("luahistory");

			// 定义一个history全局table变量
			String luahead = "history = {}; ";
			// add函数，压栈一个TXT页面
			final String luafc1 = "function history:add(content) luahistory:add(content); end;";
			// get函数，读取指定的对应页面文本
			final String luafc2 = "function history:get(index) local a1 = luahistory:get(index); return a1; end;";
			// length函数，返回栈中页面的数量
			final String luafc3 = "function history:length() local a1 = luahistory:length(); return a1; end;";
			// clear函数，清理栈中指定的页面
			final String luafc4 = "function history:clear(...) "
					+ "if arg.n == 1 then  luahistory:clear(arg[1]); "
					+ "elseif arg.n == 0 then  luahistory:clear(); "
					+ "end; "
					+ "end;";
			// history:clear with more than one argument matches neither branch and does nothing.
			final String function = luahead
					.concat(luafc1).concat(luafc2).concat(luafc3)
					.concat(luafc4);

			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
			// 调用lua脚本，执行之
			Component.LUASTATE.LdoString(function);
		} catch (Exception e) {
			Utils.printException(e);
		}

	}

	/**
	 * Function: 清理栈中记录时
	 * <p>
	 * Condition: 0<= index <= 栈中页面数量时指定；其他情况清除所有记录
	 * 
	 * @param index
	 */
	public void clear(int index) {

		// 清理页面
		if ((Component.ACTIONV == null) || (Component.ACTIONV.isEmpty())) {
			return;
		}

		// 获得当前栈的深度
		int uislength = Component.ACTIONV.size();

		// With 3 pages, clear(2) pops two and keeps the oldest; a negative index or one above the
		// size clears all, and clear(0) removes nothing.
		if ((index >= 0) && (index <= uislength)) {
			// 弹出指定的若干页面
			for (int i = 0; i < index; i++) {
				Component.ACTIONV.pop();
			}
		} else {
			// 清理所有页面
			Component.ACTIONV.clear();
		}

		return;

	}

	/**
	 * Function: 清理栈中所有记录时
	 * 
	 */
	public void clear() {

		// 清理页面
		if ((Component.ACTIONV == null) || (Component.ACTIONV.isEmpty())) {
			return;
		}

		// 清理所有页面
		Component.ACTIONV.clear();

		return;

	}

	/**
	 * NAME : LuaHistory.length <br>
	 * Function: 获得栈深度
	 * 
	 */
	public int length() {
		int count = 0;

		if ((Component.ACTIONV == null) || Component.ACTIONV.isEmpty()) {
			return 0;
		}
		count = Component.ACTIONV.size();

		return count;
	}

	/**
	 * NAME : LuaHistory.add <br>
	 * Function: 将指定的页面添加到栈中
	 * 
	 * @param {String} head
	 */
	public static void add(String head) {
		if (Component.ACTIONV == null) {
			// add is static, so it creates the shared stack on first use.
			Component.ACTIONV = new Stack<>();
		}

		// 通过解析判断XML是否有效，不保存没有body或body为空的XML
		boolean isMetaBody = false;
		// 为true表示尚未遇到body标记
		boolean isBody = true;
		// isBody turns false at the first body tag; isMetaBody marks that body as empty, and any
		// later tag other than head, style or script clears the mark.
		try {
			if (!TextUtils.isEmpty(head)) {
				XmlPullParser parser = Xml.newPullParser();
				InputSource in = new InputSource(new ByteArrayInputStream(head.getBytes()));
				parser.setInput(in.getByteStream(), "UTF-8"); // 为 Pull 解析器设置要解析的 XML 数据

				int event = parser.getEventType(); // 取得事件类型
				while (event != XmlPullParser.END_DOCUMENT) {
					switch (event) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							String name = parser.getName(); // 获得元素名

							if (name.equalsIgnoreCase("body")) {
								isBody = false; // 已找到body标记
								try {
									// When body holds child elements, nextText throws and the
									// empty catch ignores it, so the page counts as having
									// content.
									String str = parser.nextText().trim();

									if (TextUtils.isEmpty(str)) // body标签内如果为空 则设置isMetaBody为true
										isMetaBody = true;
								} catch (Exception e) {
								}
								break;
							}

							if (!isBody && !name.equalsIgnoreCase("head") && !name.equalsIgnoreCase("style") && !name.equalsIgnoreCase("script")) {
								isMetaBody = false;
							}
							break;
					} // end switch
					event = parser.next();
				} // end while

				// So <body>hi</body> is pushed, while <body> </body> or a document with no body is
				// dropped.
				if (!isBody && !isMetaBody) { // 排除错误情况
					Component.ACTIONV.add(head);
				}
			}
		} catch (Exception e) {
			Utils.printException(e);

			// Malformed XML is not pushed; it is parsed again with AtomParser so that a
			// SAXParseException can be handed to handleXMLParseError for the current view.
			AtomParser apc = new AtomParser(ConfigManager.currentView_, 0);
			try {
				Xml.parse(head, apc);
			} catch (SAXException pe) {
				if (pe instanceof SAXParseException) {
					SAXParseException se = (SAXParseException) pe;
					apc.handleXMLParseError(ConfigManager.currentView_, se, head);
				}
			}

		}
	}

	/**
	 * NAME : LuaHistory.get <br>
	 * 
	 * @param {int} index
	 */
	public String get(int index) {
		String content = "";

		if ((Component.ACTIONV == null) || Component.ACTIONV.isEmpty()) {
			return content;
		}

		// 获得当前页面栈的深度
		int uislength = Component.ACTIONV.size();

		if (index < 0) {// back(-1) 后退
			// With 4 pages, get(-1) gives index2 = 2, returns the third page and pops until 3
			// remain, dropping the top page.
			int index2 = uislength - 1 + index;
			// Stepping back past the bottom returns the oldest page, and the top is popped only
			// when exactly 2 pages exist.
			if (index2 <= 0) { // 后退到很多次的情况
				// 取出指定的页面各种参数
				content = (String) Component.ACTIONV.get(0);
				if (Component.ACTIONV.size() == 2) {
					Component.ACTIONV.pop();
				}
			} else if (index2 > 0) {// back(-1) 后退
				// 取出指定的页面各种参数
				content = (String) Component.ACTIONV.get(index2);
				// 删除堆栈中index2位置之后的页面
				while ((Component.ACTIONV.size()) > (index2 + 1)) {
					Component.ACTIONV.pop();
				}
			}
		} else if (index > 0) {
			// Positive indexes count from 1 at the bottom: with 4 pages, get(2) returns the second
			// page and pops until 1 remains, which removes the returned page too; an index above
			// the size returns and pops the top page.
			if (index > uislength) { // 取出的为最后一个页面的各种参数
				// 取出指定的页面各种参数
				content = (String) Component.ACTIONV.get(uislength - 1);
				// 删除最后一个页面
				Component.ACTIONV.pop();
			} else {
				// 取出指定的页面各种参数
				content = (String) Component.ACTIONV.get(index - 1);
				// 删除堆栈中index位置及之后的页面
				while ((Component.ACTIONV.size()) > (index - 1)) {
					Component.ACTIONV.pop();
				}
			}
		} else {
			// 取出指定的页面各种参数
			content = (String) Component.ACTIONV.get(uislength - 1);
		}

		// get(0) returns the top page without popping.
		return content;
	}
}
