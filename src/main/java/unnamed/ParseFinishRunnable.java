/*
 * Completes a parse on the UI side. It builds the widget model from the parser output and lays out
 * either the full page or the partial component. It then handles pending images and runs the
 * collected Lua scripts. Last, it releases the parser's working state.
 */
package unnamed;

import com.zalnolia.tools.ui.AtomParser;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.LPAlert;
import com.zalnolia.tools.utils.Utils;

import org.keplerproject.luajava.LuaState;

public class ParseFinishRunnable implements Runnable{
	final AtomParser parser;
	
	public ParseFinishRunnable(AtomParser parser) {
		this.parser = parser;
	}
	
	@Override
	public void run() {
		// 2.解析完毕 在这里进行模型构造和布局
		AtomParser.buildWidgetFor(parser,
				ComponentCopy.CC, null);// 构造模型
	
		// Mode 0 lays out ComponentCopy.COMPONENT and any other mode lays out COMPONENTPARTLY; a
		// null target is skipped without error.
		if (AtomParser.getMode(parser) == 0) {
			if (ComponentCopy.COMPONENT != null) {
				ComponentCopy.COMPONENT.mouldAndLayout();
			}
		} else {
			if (ComponentCopy.COMPONENTPARTLY != null)
				ComponentCopy.COMPONENTPARTLY.mouldAndLayout();
		}

		// 下载图片
		if (Utils.isDevelopmentMode()) {
			Utils.downloadImageFromRemoteByPostAsyn(AtomParser
					.getPendingImages(parser));// 远程异步下载
		} else {
			AtomParser.getPendingImages(parser).clear();
		}

		// 执行lua脚本
		if (AtomParser.getScriptList(parser) != null
				&& AtomParser.getScriptList(parser).size() > 0) {
			int length = AtomParser.getScriptList(parser).size();
			synchronized (this) {
				for (int i = 0; i < length; i++) {
					String luaScript = AtomParser.getScriptList(parser)
							.get(i).toString();
					// A nonzero LdoString result means the script failed to load or run, with the
					// message left at stack index -1. Later scripts still run after a failure.
					int flag = Component.LUASTATE.LdoString(luaScript);
					if (flag > 0) {
						Utils
								.printOutToConsole("Lua Text has some errors:");
						if (Component.LUASTATE.isString(-1)) {
							String luaScriptError = Component.LUASTATE
									.LcheckString(-1);
							Utils.printOutToConsole(luaScriptError);
							// The alert, with "@Load:" prefixed to the message, appears only when
							// alert prompts are enabled; the console copy is printed regardless.
							if (Utils.isAlertPrompt()) {
								LPAlert alertDialog = new LPAlert();
								luaScriptError = "@Load:\n" + luaScriptError;
								alertDialog.infoAlert(parser.activity, "Lua脚本错误",
										luaScriptError);
							}
						}
					}
				}
			}

			// Runs a full collection on the shared Lua state after the whole batch of scripts.
			Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT,
					0);
		}
		// 加载脚本结束

		// 清空变量
		parser.copyStack = null;
		parser.tagStack = null;
		AtomParser.setDisplayStack(parser, null);
		AtomParser.setPieChart(parser, null);
		AtomParser.setSelect(parser, null);
		parser.activity = null;
		parser.textBuffer = null;
		if (AtomParser.getScriptList(parser) != null)
			AtomParser.getScriptList(parser).removeAllElements();
		AtomParser.setScriptList(parser, null);
	}
}
