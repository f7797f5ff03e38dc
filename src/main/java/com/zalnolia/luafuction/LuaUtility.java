/*
 * Exposes a Java object to the shared Lua interpreter as the global luautility and wraps most of
 * its methods in a Lua table named utility, so scripts reach string helpers, password-field
 * encryption, a login handshake and a POST call. Lua tables arrive as LuaObject values and are
 * walked on the Lua stack into parallel key and value lists or an "&k=v" string. Results go back
 * by calling a Lua function with a new table or a string. The login path builds its parameters on
 * the caller's thread and runs the handshake as a WaitDialog task. It then either parses the reply
 * into the screen's view or shows a non-cancelable alert whose button ends the process.
 */
package com.zalnolia.luafuction;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Xml;
import android.widget.Toast;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.LPMid;
import com.zalnolia.tools.clienthello.ClientHello;
import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.AtomParser;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.LPAlert;
import com.zalnolia.tools.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Stack;
import java.util.Timer;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * luaUtility operations
 */
public class LuaUtility {
    private Timer timer_;

    /**
     * Registers this instance as the Lua global luautility, forces a full collection, then defines
     * the utility wrappers that forward to it. Each wrapper is declared with colon syntax, so a
     * script writes utility:trim(s) and the implicit self is dropped. post, openOfficeFile,
     * resume-style helpers such as getElementAt, and handleLuaError get no wrapper here. Any
     * exception is only logged, so a failure leaves utility undefined without telling the caller.
     */
    public LuaUtility() {
        try {
            Component.LUASTATE.pushObjectValue(this);
            Component.LUASTATE.setGlobal("luautility");
            Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
            Component.LUASTATE
                    .LdoString("utility = {}; "
                             + "function utility:tls(object,callback) luautility:tls(object,callback); end;"
                             + "function utility:base64Encode(name) local a1 = luautility:base64Encode(name); return a1; end;"
                             + "function utility:escapeURI(name) local a1 = luautility:escapeURI(name); return a1; end;"
                             + "function utility:trim(name) local a1 = luautility:trim(name); return a1; end;"
                             + "function utility:passwordEncryption(passwords,modes,callback) luautility:passwordEncryption(passwords,modes,callback); end;"
                             + "function utility:escapeURL(name) local a1 = luautility:escapeURI(name); return a1; end;"
                             + "function utility:base64Decode(name) local a1 = luautility:base64Decode(name); return a1; end;"
                             + "function utility:unescapeURI(name) local a1 = luautility:unescapeURI(name); return a1; end;"
                             + "function utility:length(name) local a1 = luautility:length(name); return a1; end;"
                             + "function utility:unescapeURL(name) local a1 = luautility:unescapeURL(name); return a1; end;"
                             + "function utility:clear() luautility:clear() end;");
        } catch (Exception e) {
            Utils.printException(e);

        }
    }

    /**
     * 密码控件加密
     *
     * @param passwords 包含n个密码控件及其id的table
     * @param modes n个密码控件及其modeType的table
     * @param callback 回调函数，包含n个密码控件加密后的结果的table
     */
    public void passwordEncryption(LuaObject passwords, LuaObject modes,
            LuaObject callback) {
        LuaObject table = null;

        // 第一个参数 passwords
        passwords.push();
        Component.LUASTATE.pushNil();
        // 存放控件ID
        ArrayList alKeyP = new ArrayList(2);
        // 存放密码值
        ArrayList alValueP = new ArrayList(2);

        // Standard Lua table walk: with the table at -2 and a nil key on top, next(-2) pushes a
        // key/value pair until it returns 0. At that point the key has been popped and only the
        // table remains.
        while (Component.LUASTATE.next(-2) != 0) {

            // Numeric keys become Double.toString text, so array index 1 becomes "1.0". Keys of
            // any other type stay as empty strings.
            String keyString = "";
            if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER.intValue()) {
                keyString = Double.toString(Component.LUASTATE.toNumber(-2));
            } else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING
                    .intValue()) {
                keyString = Component.LUASTATE.toString(-2);
            }

            // Values that are neither numbers nor strings, tables and booleans included, are
            // recorded as empty strings.
            String valueString = "";
            // 提取密码值
            if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER.intValue()) {
                valueString = Double.toString(Component.LUASTATE.toNumber(-1));

            } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING
                    .intValue()) {
                valueString = Component.LUASTATE.toString(-1);
            } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE
                    .intValue()) {

            }

            // Both lists grow in table traversal order. The encryption step pairs this list with
            // the modes list by position alone, and never compares the key of entry i in one table
            // with the key of entry i in the other.
            alValueP.add(valueString);
            alKeyP.add(keyString);
            // Only the value is popped; the key must stay on top for the next call to next().
            Component.LUASTATE.pop(1);
        }
        // This pops the table left by the walk, restoring the stack that existed before
        // passwords.push().
        Component.LUASTATE.pop(1);

        // 第二个参数 modes
        modes.push();
        Component.LUASTATE.pushNil();
        // 存放控件ID
        ArrayList alKeyM = new ArrayList(2);
        // 存放密码加密模式值
        ArrayList alValueM = new ArrayList(2);

        while (Component.LUASTATE.next(-2) != 0) {
            String keyString = "";
            String valueString = "";
            if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER.intValue()) {
                keyString = Double.toString(Component.LUASTATE.toNumber(-2));
            } else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING
                    .intValue()) {
                keyString = Component.LUASTATE.toString(-2);
            }

            if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER.intValue()) {
                valueString = Double.toString(Component.LUASTATE.toNumber(-1));

            } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING
                    .intValue()) {
                valueString = Component.LUASTATE.toString(-1);
            } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE
                    .intValue()) {

            }

            alValueM.add(valueString);
            alKeyM.add(keyString);
            Component.LUASTATE.pop(1);
        }
        // Pops the modes table, leaving the stack as it was before modes.push().
        Component.LUASTATE.pop(1);

        ArrayList value = new ArrayList(alKeyP.size());
        try {
            String v;
            String enV;
            int i;
            // The count comes from passwords. If modes yields fewer entries, alValueM.get throws
            // inside this try, and the callback is never called.
            int size = alKeyP.size();
            Component.IVTEMP = null;
            Component.KEYTEMP = null;
            for (i = 0; i < size; i++) {
                // Each password value is encrypted with the mode string at the same position,
                // passing null as the third argument, then escaped as a URI component.
                v = Component.encryptValue((String) alValueM.get(i),
                        (String) alValueP.get(i), null);
                enV = Utils.escapeURIComponent(v);
                value.add(enV);
            }
            // The new table is captured as a LuaObject and popped, then pushed back. This way it
            // sits at -1 during the fill, and the LuaObject still refers to it after the final
            // pop.
            Component.LUASTATE.newTable();
            table = Component.LUASTATE.getLuaObject(-1);
            Component.LUASTATE.pop(1);
            table.push();

            for (i = 0; i < size; i++) {
                // Keys are the converted strings, so a password at index 1 comes back under the
                // string key "1.0", not the number 1. setTable(-3) stores the pair into the table
                // and pops both.
                Component.LUASTATE.pushObjectValue(alKeyP.get(i));
                Component.LUASTATE.pushObjectValue(value.get(i));
                Component.LUASTATE.setTable(-3);
            }
            Component.LUASTATE.pop(1);
            Object[] args = new Object[] { table };
            // The callback gets the result table as its only argument, and its return values are
            // discarded. Any exception in this block is only logged, and the callback is skipped.
            callback.call(args, 0);
        } catch (Exception e) {
            Utils.printException(e);
        }

    }

    /**
     * 登录操作
     *
     * @param table 提交服务器的参数的table
     * @param callObject 回调函数
     */
    public void tls(final LuaObject table, final Object callObject) {
        // The check is a string comparison against "true". ConfigManager.logcat must be non-null,
        // or this throws before any login work starts.
        if (ConfigManager.logcat.equals("true")) {
            Toast.makeText(ConfigManager.currentView_, "日志输出尚未关闭！",
                    Toast.LENGTH_SHORT).show();
        }
        // The loading screen is shown through Lua only while app_LoginStatus is set. A successful
        // parse below clears that flag.
        if (ConfigManager.app_LoginStatus) {
            EMPView.mid_.activity_.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Component.LUASTATE
                            .LdoString("window:showContent('local:FullSLoading1.xml',9999);");

                }
            });
        }

        ((EMPView) ConfigManager.currentView_).keyTemp_ = null;
        ((EMPView) ConfigManager.currentView_).ivTemp_ = null;
        // Any running location client is stopped and its static fields cleared before the
        // handshake begins.
        if (LuaAGPS.locClient != null && LuaAGPS.locClient.isStarted()) {
            LuaAGPS.locClient.stop();
            LuaAGPS.isStart = false;
            LuaAGPS.locClient = null;
        }

        // The request parameters are built here, on the calling thread, from the Lua
        // table as "&k=v" pairs.
        final String temp = getLuaTable(table);
        EMPView.mid_.waitDialog_.addBgTask(new WaitDialog.Task(0) {
            private ClientHello ch;

            @Override
            public void run(WaitDialog dlg) throws Exception {
                try {
                    // When the ClientHello constructor throws, the error is logged and the task ends
                    // in onFailure with the network error text, as HttpManager reports one.
                    ch = new ClientHello(ConfigManager.currentView_,
                            ConfigManager.SERVER_URI,
                            EMPView.mid_.midletVersion_,
                            ConfigManager.CLIENT_HELLO,
                            ConfigManager.CLIENT_KEY_EXCHANGE,
                            ConfigManager.CLIENT_FACILITY_HELLO
                            + "Android-Version=android2.2&", "xx_ca.png", temp);
                } catch (Exception e) {
                    Utils.printException(e);
                    // The original exception is replaced by the text read from the HTTP_Exception
                    // asset entry.
                    throw new Exception(Utils.getConstantStringFromAsset("HTTP_Exception"));
                }

            }

            public void onSuccess(WaitDialog dlg) {
                // An upgrade flag takes precedence over the reply, which is then never parsed.
                if (HttpManager.isAppUpgrading) {
                    exitSystem("服务升级中，请稍后再试 !");
                } else {
                    try {
                        // The caller's callback runs before the reply is parsed, with no
                        // arguments. Anything that is not a Lua function is ignored.
                        if (callObject != null
                                && callObject instanceof LuaObject) {
                            LuaObject luaObject = (LuaObject) callObject;
                            if (luaObject.isFunction())
                                luaObject.call(null);
                        }

                        // The shared ACTIONV stack is created lazily and never reset here.
                        if (Component.ACTIONV == null) {
                            Component.ACTIONV = new Stack<>();
                        }
                        // The reply is the static text held by ClientHello. It is HTML-unescaped,
                        // then passed through the special-character substitution.
                        String reply = Utils.insteadOfSpecillCharacter(
                                Utils.unescapeHTML(ClientHello.getText()), true);
                        AtomParser apc;
                        // Parser mode 0 is chosen when the reply contains "<body", and mode 1
                        // otherwise. A full page such as "<html><body>…" takes mode 0.
                        if (reply.contains("<body")) {
                            apc = new AtomParser(ConfigManager.currentView_, 0);
                        } else {
                            apc = new AtomParser(ConfigManager.currentView_, 1);
                        }
                        try {
                            Xml.parse(reply.trim(), apc);
                            // ComponentCopy.COMPONENT is read when this runnable runs on the UI
                            // thread, not when the parse finishes.
                            ConfigManager.currentView_
                                    .runOnUiThread(new Runnable() {
                                        public void run() {
                                            ConfigManager.currentView_
                                                    .setContentView(ComponentCopy.COMPONENT
                                                            .getLPView());
                                        }
                                    });
                            // The three flags are cleared only when parsing raised no
                            // SAXException. A parse error leaves them as they were.
                            ConfigManager.isLoginTimeOut = false;
                            ConfigManager.app_LoginStatus = false;
                            ConfigManager.isUnLoginTimeOut = false;
                        } catch (SAXException e) {
                            Utils.printException(e);
                            if (e instanceof SAXParseException) {
                                // Only SAXParseException gets the parser's error handling; other
                                // SAX errors are just logged.
                                apc.handleXMLParseError(
                                        ConfigManager.currentView_,
                                        (SAXParseException) e, reply.trim());
                            }
                        }
                    } catch (Exception e) {
                        Utils.printException(e);
                        super.onSuccess(dlg);
                        // Exception text containing ".NullPoi", as a NullPointerException's
                        // toString does, is swapped for the HTTP_Exception asset text. Other
                        // failures show their own toString.
                        if (e.toString().contains(".NullPoi")) {
                            exitSystem(Utils
                                    .getConstantStringFromAsset("HTTP_Exception"));
                        } else {
                            exitSystem(e.toString());
                        }
                    }

                }
            };

            public void onFailure(WaitDialog dlg) {
                super.onFailure(dlg);
                // getErrMsg comes from the WaitDialog.Task and carries whatever message the failed
                // run left.
                exitSystem(getErrMsg());
            };
        });
    }

    /**
     * lua组拼参数
     *
     * @param table 提交到服务器的参数
     * @return 组拼好的参数
     */
    protected String getLuaTable(LuaObject table) {
        // A null table yields "". Otherwise every entry adds a leading "&" with no escaping. For
        // example {user="a", n=5} gives "&user=a&n=5.0", with the pair order following table
        // traversal.
        String temp = "";

        if (table != null) {
            table.push();
            Component.LUASTATE.pushNil();
            while (Component.LUASTATE.next(-2) != 0) {

                String keyString = "";
                if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER
                        .intValue()) {
                    keyString = Double
                            .toString(Component.LUASTATE.toNumber(-2));
                } else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING
                        .intValue()) {
                    keyString = Component.LUASTATE.toString(-2);
                }

                String valueString = "";
                if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER
                        .intValue()) {
                    valueString = Double.toString(Component.LUASTATE
                            .toNumber(-1));

                } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING
                        .intValue()) {
                    valueString = Component.LUASTATE.toString(-1);
                } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TTABLE
                        .intValue()) {
                }
                temp += "&" + keyString + "=" + valueString;
                Component.LUASTATE.pop(1);
            }
            Component.LUASTATE.pop(1);
        }
        return temp;
    }

    /**
     * 终止系统
     *
     * @param message 显示的错误消息
     */
    protected void exitSystem(String message) {
        // The dialog cannot be cancelled, so its single button is the only way out. Pressing it
        // stops this app's service and exits the process.
        AlertDialog.Builder ad = new AlertDialog.Builder(
                ConfigManager.currentView_);
        ad.setTitle("提示").setMessage(message).setCancelable(false)
                .setNegativeButton("确定", new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        // this.getClass() here is the anonymous listener class, so the action is
                        // that class's package name; the intent names this app's package, since an
                        // implicit service intent is refused.
                        intent.setAction(this.getClass().getPackage().getName());
                        intent.setPackage(ConfigManager.currentView_.getPackageName());
                        ConfigManager.currentView_.stopService(intent);
                        System.exit(0);
                    }
                });
        // When the activity is already finishing, no dialog is shown and the process is not exited
        // here.
        if (!ConfigManager.currentView_.isFinishing()) {
            ConfigManager.currentView_.runOnUiThread(new Runnable() {
                public void run() {
                    ad.show();
                }
            });
        }
    }

    /**
     * 字符串去除空格
     *
     * @param text
     * @return
     */
    public String trim(String text) {
        return text == null ? null : text.trim();
    }

    /**
     * base64加密
     *
     * @param text
     * @return
     */
    public String base64Encode(String text) {
        // getBytes uses the platform default charset. A null text throws NullPointerException
        // rather than returning null.
        return Base64.encode(text.getBytes());
    }

    /**
     * base64解密
     *
     * @param text
     * @return
     */
    public String base64Decode(String text) {
        return Base64.decodeToString(text);
    }

    /**
     * uri编码
     *
     * @param text
     * @return
     */
    public String escapeURI(String text) {
        return Utils.escapeURIComponent(text);
    }

    /**
     * uri解码
     *
     * @param text
     * @return
     */
    public String unescapeURI(String text) {
        return Utils.unescapeURIComponent(text);
    }

    /**
     * URLEncoder编码
     *
     * @param text
     * @return
     */
    public String escapeURL(String text) {
        // The single-argument URLEncoder.encode uses the platform default encoding and turns a
        // space into "+", while escapeURI uses its own component escaping.
        return java.net.URLEncoder.encode(text);
    }

    /**
     * URLDecoder解码
     *
     * @param text
     * @return
     */
    public String unescapeURL(String text) {
        return java.net.URLDecoder.decode(text);
    }

    /**
     * POST请求提交服务器，结果交给lua回调函数
     *
     * @param url
     * @param body
     * @param callback
     * @param synchronous
     */
    public void post(final String url, final String body,
            final Object callback, boolean synchronous) {
        // The request URL is SERVER_URI with url appended, so url is a suffix such as a path. The
        // callback must be a LuaObject, and it is invoked only when the reply is non-null.
        LPMid.getInstance().waitDialog_.addFgTask(ConfigManager.currentView_,
                null, 0, 0, 0, new WaitDialog.Task(0) {
                    @Override
                    public void run(WaitDialog dlg) throws Exception {
                        String reply = (String) LPMid.getInstance().hm_
                                .sendPostRequest(ConfigManager.SERVER_URI
                                        .concat(url), body, this, null, null);
                        if (reply != null) {
                            setParamsToLuaFuction((LuaObject) callback, reply);
                        }
                    }

                });
    }

    public ArrayList<?> array_ = new ArrayList<Object>();
    public int arraySize_;

    /**
     * Returns null for an empty list. An index at or beyond the size still throws from
     * ArrayList.get.
     */
    public Object getElementAt(int index) {
        if (array_ != null && array_.size() > 0) {
            return array_.get(index);
        }
        return null;
    }

    /**
     * 回调lua函数
     *
     * @param callback
     * @param reply 回调的参数
     */
    protected void setParamsToLuaFuction(LuaObject callback, String reply) {
        // A callback that is not a function is skipped without notice. A Lua error raised inside
        // it is only logged.
        if (callback.isFunction()) {
            try {
                callback.call(new Object[] { reply }, 0);
            } catch (LuaException e) {
                Utils.printException(e);
            }
        }
    }

    /**
     * 返回字符串长度(unicode);如果为null返回-1，为空字符串返回0
     *
     * @param text
     * @return
     */
    public int length(String text) {
        return text == null ? -1 : text.length();
    }

    /**
     * 调用本地office打开文件；path(必须) 文件路径；type(必须)文件类型：excel、word、ppt、pdf；
     *
     * @param path 文件路径
     * @param type 文件类型
     */
    public void openOfficeFile(String path, String type) {
        try {
            // A null or empty path or type returns without starting anything.
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(type)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Uri uri = Uri.fromFile(new File(path));
            // The type match ignores case, so "PDF" and "pdf" both select application/pdf.
            if (type.equalsIgnoreCase("word")) {
                intent.setDataAndType(uri, "application/msword");
            } else if (type.equalsIgnoreCase("excel")) {
                intent.setDataAndType(uri, "application/vnd.ms-excel");
            } else if (type.equalsIgnoreCase("ppt")) {
                intent.setDataAndType(uri, "application/msword");
            } else if (type.equalsIgnoreCase("pdf")) {
                intent.setDataAndType(uri, "application/pdf");
            }
            // Failures from startActivity, such as no installed viewer for the MIME type, are
            // caught and logged.
            ConfigManager.currentView_.startActivity(intent);

        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    /**
     * lua方法参数错误时提示
     *
     * @param functionName 调用的方法名
     * @param paramIdxAry 参数不正确的序号
     * @param paramTypeAry 对应参数应有的类型
     */
    public static void handleLuaError(String functionName,
            int[] paramIdxAry, String[] paramTypeAry) {
        // Nothing is built or shown unless message printing is enabled. The two arrays are read by
        // the same index, so paramTypeAry needs at least as many entries as paramIdxAry.
        if (Utils.isPrintMessage()) {
            StringBuffer exMessage = new StringBuffer();
            exMessage.append("调用方法").append(functionName).append("的参数不正确");
            for (int i = 0; i < paramIdxAry.length; i++) {
                exMessage.append("，参数").append(paramIdxAry[i]).append("应为")
                        .append(paramTypeAry[i]);
            }
            exMessage.append("。");

            LPAlert alert = new LPAlert();
            alert.infoAlert(ConfigManager.currentView_, "Lua脚本错误",
                    exMessage.toString());
        }
    }

    /**
     * object 数组清空
     */
    public void clear() {
        // Removing every element contained in the list itself empties it.
        array_.removeAll(array_);
    }

    public static boolean isCanUpate = false;
}
