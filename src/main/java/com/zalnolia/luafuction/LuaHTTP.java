/*
 * Lets Lua scripts send encrypted HTTP posts through the app's shared Lua state. The constructor
 * registers this object as the Lua global "luahttp" and defines a Lua table "http" whose methods
 * forward to it. postAsyn queues a background task that encrypts the body, posts it, and decrypts
 * the reply. It also arms a 30-second timer that offers a retry dialog. When the task ends, any
 * listener registered through setListener gets a progress table, then the Lua callback gets a
 * result table. postSyn does the same round trip inline and returns the reply string. Timeout,
 * running and back-key state live in static fields and one static timer and dialog, so only one
 * timeout is tracked at a time.
 */
package com.zalnolia.luafuction;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dalvanor.sme.ConfigManager;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.LPAlert;
import com.dalvanor.sme.LPMid;
import com.dalvanor.sme.R;
import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.AtomParser;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.ComponentCopy;
import com.zalnolia.tools.ui.LPAlertDialog;
import com.zalnolia.tools.utils.Utils;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;
import org.xml.sax.SAXException;

public class LuaHTTP {
    /**
     * The arguments of the most recent postAsyn call are kept in these fields so the retry button
     * in showTimeDialog can send the same request again.
     */
    Object _header;
    Object _url;
    Object _body;
    Object _callback;
    LuaObject _parameters;
    /**
     * Maps a request object to its Lua listener; it is created on the first setListener call.
     * donCallback looks listeners up by the HttpManager that postAsyn returned, so Lua must
     * register with that handle for the listener to fire.
     */
    private Hashtable<Object, Object> listenerHT_;
    /**
     * Holds the header names of the latest response handled by donCallback; nothing else reads it.
     */
    Set<String> set;
    /**
     * Set by keyBackRequest(1). The retry dialog's negative button consumes it: it clears the flag
     * instead of marking the wait dialog's task status.
     */
    public static boolean isEmpBack = false;
    /**
     * Set to true by the timeout timer and cleared once the retry dialog is shown or a task
     * succeeds. While it is true, newly started tasks skip sending.
     */
    public static boolean isHttpOutTime = false;
    public static boolean isTaskRunning_ = false;
    /**
     * One dialog is shared by every timeout prompt; getTimeMultiDialog creates it once and
     * relabels it on each later call.
     */
    public static Dialog multiDialog_ = null;
    /**
     * Only one timer exists per process, because each task cancels the previous timer before
     * arming its own.
     */
    public static Timer outTimer = null;

    public LuaHTTP() {
        try {
            // The object is pushed and stored as a global before the Lua wrapper script runs,
            // because that script refers to "luahttp". The full garbage collection afterwards does
            // not change the registration.
            Component.LUASTATE.pushObjectValue(this);
            Component.LUASTATE.setGlobal("luahttp");
            Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);

            // Each wrapper uses colon syntax, so Lua callers write http:postAsyn(...). The
            // implicit self is dropped and only the listed arguments reach the same-named public
            // Java method. postAsyn and postSyn hand the returned value back to Lua.
            final String initString = "http = {}; "
                    .concat("function http:postAsyn(header, url, body, callback,parameters) local a1 = luahttp:postAsyn(header, url, body, callback,parameters); return a1; end;")
                    .concat("function http:postSyn(header, url, body) local a1 = luahttp:postSyn(header, url, body); return a1; end;")
                    .concat("function http:setListener (request, listener) luahttp:setListener (request, listener); end;")
                    .concat("function http:abort(table) luahttp:abort(table); end;")
                    .concat("function http:keyBackRequest(number) luahttp:keyBackRequest(number); end;");

            // The script runs once in the shared state. A LuaException is only logged, so the
            // constructor always completes.
            Component.LUASTATE.LdoString(initString);
        } catch (LuaException e) {
            Utils.printException(e);
        }
    }

    /**
     * Walks the Lua table with the lua_next protocol: push the table, push a nil key, then each
     * next(-2) pushes a key and a value. pop(1) drops the value and keeps the key for the next
     * step. Only values that are userdata wrapping an HttpManager are cancelled; number and string
     * entries are converted and then ignored.
     */
    public void abort(final LuaObject table) {
        table.push();
        Component.LUASTATE.pushNil();
        try {
            for (; Component.LUASTATE.next(-2) != 0; Component.LUASTATE.pop(1)) {
                if (Component.LUASTATE.type(-2) == LuaState.LUA_TNUMBER.intValue()) {
                    Double.toString(Component.LUASTATE.toNumber(-2));
                } else if (Component.LUASTATE.type(-2) == LuaState.LUA_TSTRING.intValue()) {
                    Component.LUASTATE.toString(-2);
                }

                Object requestObj = null;
                if (Component.LUASTATE.type(-1) == LuaState.LUA_TNUMBER.intValue()) {
                    requestObj = Double.toString(Component.LUASTATE.toNumber(-1));
                } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TSTRING.intValue()) {
                    requestObj = Component.LUASTATE.toString(-1);
                } else if (Component.LUASTATE.type(-1) == LuaState.LUA_TUSERDATA.intValue()) {
                    requestObj = Component.LUASTATE.toJavaObject(-1);
                }

                if (requestObj != null) {
                    if (requestObj instanceof HttpManager) {
                        HttpManager hm = (HttpManager) requestObj;
                        hm.cancel();
                    }
                }
            }
        } catch (Exception e) {
            Utils.printException(e);
        }

        // Removes the table pushed at the start, so the stack returns to its previous height after
        // a normal walk.
        Component.LUASTATE.pop(1);
    }

    /**
     * Returns the HttpManager at once, before anything is sent. Lua can pass this handle to abort
     * or use it as the key in setListener.
     */
    public Object postAsyn(final Object header, final Object url, final Object body,
                           final Object callback, final LuaObject parameters) {
        _header = header;
        _url = url;
        _body = body;
        _callback = callback;
        _parameters = parameters;

        final HttpManager hM = new HttpManager(ConfigManager.currentView_);
        final HttpManager hManager = hM;
        // Builds a per-call key from url, body and the current time. For example, url "a.do", body
        // "x=1" and time 1000 give "a.dox=11000". run sends only while this key is still in
        // EMPView.requestArr_, so removing it elsewhere drops the request. url must be a String or
        // null; null yields the prefix "null".
        final String uTemp = new StringBuilder(String.valueOf((String) url)).append(body).append(System.currentTimeMillis()).toString();
        EMPView.requestArr_.add(uTemp);
        // The header table is read here, on the calling thread, not in the background task.
        final HashMap<String, String> hashMap = new HashMap<String, String>();
        // Header pairs are copied with toString, one pop per value, then the table itself is
        // popped. A null header argument leaves the map empty.
        if (header != null) {
            LuaObject table = (LuaObject) header;
            table.push();
            Component.LUASTATE.pushNil();
            while (Component.LUASTATE.next(-2) != 0) {
                hashMap.put(Component.LUASTATE.toString(-2), Component.LUASTATE.toString(-1));
                Component.LUASTATE.pop(1);
            }
            Component.LUASTATE.pop(1);
        }
        LPMid.getInstance().waitDialog_.addBgTask(
                new WaitDialog.Task(0) {
                    // Starts as an empty string, so onSuccess and onFailure see a non-null reply
                    // even when run returns before sending.
                    String reply = "";
                    // Computed when the task object is built, on the thread that called postAsyn,
                    // not in the background.
                    final String urlTemp = Utils.checkUrl(url);

                    public void run(WaitDialog dialog) throws Exception {
                        // When the key is gone or a timeout is pending, run ends without sending
                        // and reply stays empty.
                        if (EMPView.requestArr_.contains(uTemp) && !isHttpOutTime) {
                            // A true display status comes from the retry dialog's negative button;
                            // in that case the task is abandoned quietly.
                            if (EMPView.mid_.waitDialog_.getDisplayTaskStatus()) {
                                isTaskRunning_ = false;
                                return;
                            }
                            isTaskRunning_ = true;
                            LPAlertDialog dialog2 = (LPAlertDialog) Component.DIALOGHASH.get(9999);
                            // The loading dialog is shown on the UI thread only when no dialog is
                            // registered under id 9999.
                            if ((dialog2 == null) && (LuaWindow.loadingDlg != null)) {
                                ConfigManager.currentView_.runOnUiThread(new Runnable() {
                                    public void run() {
                                        LuaWindow.loadingDlg.show();
                                    }
                                });
                            }
                            EMPView.mid_.cgbUtils.cancelRequest();
                            // A cancelled java.util.Timer cannot schedule again, so the old one is
                            // discarded and a new one created. This leaves one pending timeout at
                            // a time.
                            if (outTimer != null) {
                                outTimer.cancel();
                                outTimer = null;
                            }
                            if (outTimer == null) {
                                outTimer = new Timer();
                            }
                            // After 30000 ms (30 s) the task marks a timeout and hands the rest to
                            // the UI thread. There the exception is thrown and caught only to
                            // print a stack trace carrying the configured "httpTimeOutError" text.
                            // The UI thread then dismisses open alerts, hides window 9999, shows
                            // the retry prompt and clears the flag.
                            outTimer.schedule(new TimerTask() {
                                                  public void run() {
                                                      isHttpOutTime = true;
                                                      ConfigManager.currentView_.runOnUiThread(
                                                              new Runnable() {
                                                                  public void run() {
                                                                      try {
                                                                          throw new HttpManager.CancelIOException(
                                                                                  Utils.getConfigStringFormAsset(
                                                                                          Utils.getActivity(),
                                                                                          "httpTimeOutError"));
                                                                      } catch (HttpManager.CancelIOException e) {
                                                                          e.printStackTrace();
                                                                          if (LPAlert.multiDialog_ != null) {
                                                                              LPAlert.multiDialog_
                                                                                      .dismiss();
                                                                          }
                                                                          if (LPAlert.singleDialog_ != null) {
                                                                              LPAlert.singleDialog_
                                                                                      .dismiss();
                                                                          }
                                                                          if (multiDialog_ != null) {
                                                                              multiDialog_.dismiss();
                                                                          }
                                                                          Component.LUASTATE.LdoString("window:hide(9999);");
                                                                          showTimeDialog();
                                                                          isHttpOutTime = false;
                                                                      }
                                                                  }
                                                              });
                                                  }
                                              }, 30000L);
                            int i = 0;

                            String bodytemp = (String) body;

                            // A null body is sent as an empty string. The body is encrypted with
                            // the client key and IV, and the reply is decrypted with the server
                            // key and IV.
                            if (bodytemp == null) {
                                bodytemp = "";
                            }

                            bodytemp = AESCipher.encrypt(bodytemp, AESCipher.clientKey_, AESCipher.clientIv_);

                            try {
                                if (i == 0) {
                                    // The response can be a String or a byte array; bytes are
                                    // decoded as UTF-8. Any other type leaves reply empty.
                                    Object obj = hManager.sendPostRequest(ConfigManager.SERVER_URI.concat(urlTemp), bodytemp, this, null, null);
                                    if ((obj instanceof String)) {
                                        reply = (String) obj;
                                    } else if ((obj instanceof byte[])) {
                                        reply = new String((byte[]) obj, "UTF-8");
                                    }
                                } else {
                                    reply = (String) hManager.sendPostRequest(ConfigManager.SERVER_URI.concat(urlTemp), bodytemp, this, null, null, hashMap);
                                }
                            } catch (Exception e) {
                                // A send failure is logged and alerted here and not rethrown, so
                                // run returns normally with reply unchanged.
                                e.printStackTrace();
                                EMPView.mid_.alert(ConfigManager.currentView_, Utils.getConstantStringFromAsset("HTTP_ConnectException"), false);
                            }

                            // Decryption is skipped when HttpManager has flagged a session timeout
                            // or an app upgrade, because onSuccess then swaps the screen instead
                            // of reading reply.
                            if ((!HttpManager.isTimeout) && (!HttpManager.isAppUpgrading))
                                reply = AESCipher.decrypt(reply, AESCipher.serverKey_, AESCipher.serverIv_);
                        }
                    } // run()

                    public void onSuccess(WaitDialog dialog) {
                        try {
                            // Any success first dismisses the retry prompt and stops the timeout
                            // timer, so a late timer cannot raise a prompt for a finished request.
                            if ((multiDialog_ != null) && (multiDialog_.isShowing())) {
                                multiDialog_.dismiss();
                            }
                            if (outTimer != null) {
                                outTimer.cancel();
                                outTimer = null;
                            }
                            isHttpOutTime = false;
                            if (EMPView.mid_.waitDialog_
                                    .getDisplayTaskStatus()) {
                                isTaskRunning_ = false;
                                return;
                            }

                            // On a session timeout, the flag is reset and
                            // ConfigManager.isUnLoginTimeOut is set. The UI thread then closes
                            // open dialogs, shows a fixed alert and replaces the screen with
                            // COMPONENT's view.
                            if ((HttpManager.isTimeout) || (HttpManager.isAppUpgrading)) {
                                if (HttpManager.isTimeout) {
                                    HttpManager.isTimeout = false;
                                    ConfigManager.isUnLoginTimeOut = true;
                                    ConfigManager.currentView_.runOnUiThread(
                                            new Runnable() {
                                                public void run() {
                                                    if (LPAlert.singleDialog_ != null) {
                                                        LPAlert.singleDialog_.dismiss();
                                                    }
                                                    if (LPAlert.multiDialog_ != null) {
                                                        LPAlert.multiDialog_.dismiss();
                                                    }
                                                    if ((LuaWindow.showDlg != null)
                                                            && (LuaWindow.showDlg
                                                            .isShowing()))
                                                        LuaWindow.showDlg
                                                                .dismiss();
                                                    EMPView.mid_.alert(
                                                            ConfigManager.currentView_,
                                                            "\u4f1a\u8bdd\u8d85\u65f6", true);
                                                    ConfigManager.currentView_
                                                            .setContentView(ComponentCopy.COMPONENT
                                                                    .getLPView());
                                                }
                                            });

                                } else if (HttpManager.isAppUpgrading) {
                                    // On an app upgrade, the bundled app-upgrading.xml is
                                    // unescaped, has its special characters replaced, and is
                                    // SAX-parsed by AtomParser. Only then does the UI thread
                                    // switch to COMPONENT's view.
                                    HttpManager.isAppUpgrading = false;
                                    reply = Utils.getFromAssetForString(ConfigManager.currentView_,
                                            "app-upgrading.xml");
                                    AtomParser apc = new AtomParser(
                                            ConfigManager.currentView_,0);
                                    reply = Utils.unescapeHTML(reply);
                                    reply = Utils.insteadOfSpecillCharacter(reply, true);
                                    Xml.parse(reply, apc);

                                    ConfigManager.currentView_.runOnUiThread(
                                            new Runnable() {
                                                public void run() {
                                                    ConfigManager.currentView_.setContentView(
                                                            ComponentCopy.COMPONENT.getLPView());
                                                }
                                            });
                                }
                            } else {
                                // This is the normal path: the listener and the Lua callback get
                                // status "true".
                                donCallback("true", hManager, reply, callback, parameters);
                            }

                            isTaskRunning_ = false;
                        } catch (LuaException e) {
                            Utils.printException(e);
                        } catch (SAXException e) {
                            Utils.printException(e);
                        }
                        // The superclass is notified even after a caught LuaException or
                        // SAXException.
                        super.onSuccess(dialog);
                    } // onSuccess()

                    public void onFailure(WaitDialog dialog) {
                        super.onFailure(dialog);
                        // The timer is stopped first, so a failed request cannot later raise the
                        // retry prompt.
                        if (outTimer != null) {
                            outTimer.cancel();
                            outTimer = null;
                        }
                        try {
                            // The condition comes down to: reply is null or has no "<error". Those
                            // cases go to the Lua callback with status "false"; otherwise only the
                            // error text is alerted.
                            if (reply == null || reply != null && !reply.contains("<error"))
                                donCallback("false", hManager, reply, callback, parameters);
                            else if (reply != null && reply.contains("<error")) {
                                // Extracts the quoted message. Given <error string="Bad input"/>,
                                // adding 8 skips string=" to leave Bad input"/>, and cutting at
                                // the last quote leaves Bad input.
                                String errorContent = reply.substring(reply.indexOf("string=") + 8);
                                errorContent = errorContent.substring(0, errorContent.lastIndexOf("\""));
                                LPMid.getInstance().alert(ConfigManager.currentView_, errorContent, false);
                            }
                        } catch (LuaException e) {
                            Utils.printException(e);
                        }
                        // When the task's error message holds a CDATA script, the text between
                        // "[CDATA[" and "]]></script>" is trimmed and run in Lua. For example,
                        // <script><![CDATA[ foo() ]]></script> runs foo().
                        String err = getErrMsg();
                        if (err.contains("CDATA")) {
                            String temp = err.substring(err.indexOf("[CDATA[") + 7, err.indexOf("]]></script>"))
                                            .trim();
                            Component.LUASTATE.LdoString(temp);
                        }
                        isTaskRunning_ = false;
                    } // onFailure
                }
        );
        return hManager;
    }

    /**
     * 公用化 网络超时的弹框
     */
    private void showTimeDialog() {
        // The fixed title, text and button labels are applied to the shared dialog, and both
        // buttons get new listeners on every call.
        multiDialog_ = getTimeMultiDialog(ConfigManager.currentView_, "提  示",
                "网络延迟，是否继续加载？", "是", "否");
        multiDialog_.setCancelable(true);
        ((Button) multiDialog_.findViewById(R.id.btn_positive))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "Yes" shows the full-screen loading content under id 9999, then resends
                        // the stored request through a fresh postAsyn call.
                        multiDialog_.dismiss();
                        Component.LUASTATE
                                .LdoString("window:showContent('local:FullSLoading1.xml',9999);");

                        postAsyn(_header, _url, _body, _callback,
                                _parameters);
                    }
                });
        ((Button) multiDialog_.findViewById(R.id.btn_negative))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // "No" with no pending back-key flag marks the wait dialog's task status
                        // when a task is running. Running tasks check that status and stop without
                        // calling back.
                        multiDialog_.dismiss();
                        if (!isEmpBack) {
                            if (isTaskRunning_) {
                                EMPView.mid_.waitDialog_.setDisplayTaskStatus(true);
                                isTaskRunning_ = false;
                            }
                        } else {
                            isEmpBack = false;
                        }
                    }
                });
        // The dialog is shown only while the activity is not finishing and the dialog is not
        // already visible.
        if ((!(ConfigManager.currentView_.isFinishing()))
                && (!(multiDialog_.isShowing()))) {
            multiDialog_.show();
        }

    }

    /**
     * status is the string "true" or "false". It selects progress 100 or 0 and, through
     * Boolean.valueOf, the isReachable value.
     */
    private void donCallback(String status, HttpManager hManager, String reply,
                             Object callback, LuaObject parameters) throws LuaException {

        if (status.equals("true")) {
            // Listeners are told before the callback table is built.
            listenerAction(hManager, 100, hManager.responseCode_, true);
        } else {
            listenerAction(hManager, 0, hManager.responseCode_, false);
        }

        // The pattern is newTable, then getLuaObject(-1) to keep a reference, then pop, then push
        // again to put the table back on top. Each header pair is then stored with setTable(-3),
        // since key and value sit above the table.
        Component.LUASTATE.newTable();
        LuaObject tableTemp = Component.LUASTATE.getLuaObject(-1);
        Component.LUASTATE.pop(1);
        tableTemp.push();

        try {
            Map<String, List<String>> map = hManager.hc_.getHeaderFields();
            set = map.keySet();
            Iterator<String> iterator = set.iterator();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                String value = null;
                if (key != null) {
                    value = hManager.hc_.getHeaderField(key);
                }
                // Header entries with a null name or a null value are skipped.
                if ((key != null) && (value != null)) {
                    Component.LUASTATE.pushObjectValue(key);
                    Component.LUASTATE.pushObjectValue(value);
                    Component.LUASTATE.setTable(-3);
                }
            }

            Component.LUASTATE.pop(1);

            LuaObject table = null;

            // If the caller passed a parameters table, the results are written into that same
            // table. Otherwise they go into a fresh one. Either way it gets the keys responseBody,
            // isReachable, responseCode, progress and responseHeader.
            if ((parameters != null) && (parameters.isTable())) {
                parameters.push();
            } else {
                Component.LUASTATE.newTable();
                table = Component.LUASTATE.getLuaObject(-1);
                Component.LUASTATE.pop(1);
                table.push();
            }

            Component.LUASTATE.pushObjectValue("responseBody");
            Component.LUASTATE.pushObjectValue(reply);
            Component.LUASTATE.setTable(-3);
            Component.LUASTATE.pushObjectValue("isReachable");
            Component.LUASTATE.pushBoolean(Boolean.valueOf(status));
            Component.LUASTATE.setTable(-3);
            Component.LUASTATE.pushObjectValue("responseCode");
            Component.LUASTATE.pushObjectValue(hManager.responseCode_);
            Component.LUASTATE.setTable(-3);
            Component.LUASTATE.pushObjectValue("progress");
            if (status.equals("true")) {
                Component.LUASTATE.pushObjectValue(100);
            } else {
                Component.LUASTATE.pushObjectValue(0);

            }
            Component.LUASTATE.setTable(-3);
            Component.LUASTATE.pushObjectValue("responseHeader");

            Component.LUASTATE.pushObjectValue(tableTemp);
            Component.LUASTATE.setTable(-3);
            Component.LUASTATE.pop(1);
            // The callback runs only for a non-null reply, though the listener has already been
            // notified above.
            if(reply != null){
                Utils.printOutToConsole(reply);
                if ((parameters != null) && (parameters.isTable())) {
                    // callback is cast to LuaObject. A non-LuaObject callback throws
                    // ClassCastException, which the catch below logs.
                    setParamsToLuaFuction((LuaObject)callback, parameters);
                }else{
                    setParamsToLuaFuction((LuaObject)callback,table);
                }
            }
        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    /**
     * Runs on the caller's thread with the shared LPMid HttpManager and returns the decrypted
     * reply. If anything throws, it returns null, or the undecrypted reply when only decryption
     * failed.
     */
    public Object postSyn(Object header, Object url, Object body) {
        String reply = null;

        try {
            String urlTempString = Utils.checkUrl(url);
            body = (String) body;

            String bodytemp = AESCipher.encrypt((String) body, AESCipher.clientKey_, AESCipher.clientIv_);

            reply = (String) LPMid.getInstance().hm_.sendPostRequest(
                    ConfigManager.SERVER_URI.concat(urlTempString), bodytemp, null, null, null);
            reply = AESCipher.decrypt(reply, AESCipher.serverKey_, AESCipher.serverIv_);

            // The responseBody table is built and popped here but not returned; Lua receives only
            // the reply string.
            Component.LUASTATE.newTable();
            LuaObject table = Component.LUASTATE.getLuaObject(-1);
            Component.LUASTATE.pop(1);
            table.push();
            Component.LUASTATE.pushObjectValue("responseBody");
            Component.LUASTATE.pushObjectValue(reply);
            Component.LUASTATE.setTable(-3);
            Component.LUASTATE.pop(1);
            Utils.printOutToConsole(reply);
        } catch (HttpManager.NoGatewayException e) {
            Utils.printException(e);
        } catch (Exception e) {
            Utils.printException(e);
        }
        return reply;
    }

    protected void setParamsToLuaFuction(LuaObject callback, Object table) {
        // Nothing is called unless callback is a Lua function and table is non-null.
        if (callback != null && table!=null && callback.isFunction()) {
            try {
                // WaitDialog calls back on the UI thread, whose Looper already runs
                boolean ownLooper = Looper.myLooper() == null;
                // A Looper is prepared only when this thread lacks one, so Android code reached
                // from the Lua function that needs one finds it. The call asks Lua for no return
                // values.
                if (ownLooper) Looper.prepare();
                callback.call(new Object[]{table}, 0);
                if (ownLooper) Looper.loop();
            } catch (LuaException e) {
                Utils.printException(e);
            }
        }
    }

    /**
     * A later registration for the same request replaces the earlier one. Hashtable rejects null
     * keys and values with a NullPointerException.
     */
    public void setListener(Object request, Object listener) {
        if (listenerHT_ == null)
            listenerHT_ = new Hashtable<Object, Object>();
        listenerHT_.put(request, listener);
    }

    /**
     * Does nothing when no listener was ever registered, when none matches request, or when the
     * match is not a LuaObject. Otherwise it calls the listener with a table holding isReachable,
     * responseCode and progress.
     */
    public void listenerAction(Object request, Object progress, Object responseCode, Boolean isReachable) {
        if (listenerHT_ != null) {
            Object listener = listenerHT_.get(request);
            LuaObject luaObject = null;
            if ((listener instanceof LuaObject)) {
                luaObject = (LuaObject) listener;
            }
            if (luaObject != null) {
                // The table is built with the same push, pop and setTable(-3) pattern as in
                // donCallback, and is popped before the call.
                Component.LUASTATE.newTable();
                LuaObject table = Component.LUASTATE.getLuaObject(-1);
                Component.LUASTATE.pop(1);
                table.push();
                try {
                    Component.LUASTATE.pushObjectValue("isReachable");
                    Component.LUASTATE.pushBoolean(isReachable);
                    Component.LUASTATE.setTable(-3);
                    Component.LUASTATE.pushObjectValue("responseCode");
                    Component.LUASTATE.pushObjectValue(responseCode);
                    Component.LUASTATE.setTable(-3);
                    Component.LUASTATE.pushObjectValue("progress");
                    Component.LUASTATE.pushObjectValue(progress);
                    Component.LUASTATE.setTable(-3);
                    Component.LUASTATE.pop(1);
                    luaObject.call(new Object[]{table});
                } catch (LuaException e) {
                    Utils.printException(e);
                }
            }
        }
    }

    /**
     * The dialog is created once, bound to the first activity passed in, and reused afterwards.
     * Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView.
     */
    public Dialog getTimeMultiDialog(Activity activity, String title, String info, String btn1, String btn2) {
        if (multiDialog_ == null) {
            multiDialog_ = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
            multiDialog_.requestWindowFeature(1);
            multiDialog_.setContentView(R.layout.alert2);
        }
        // The dialog is dismissed before it is relabeled, so callers get a hidden dialog and
        // decide whether to show it.
        multiDialog_.dismiss();
        ((TextView) multiDialog_.findViewById(R.id.dialog_title)).setText(title);
        ((TextView) multiDialog_.findViewById(R.id.dialog_info)).setText(info);
        ((Button) multiDialog_.findViewById(R.id.btn_positive)).setText(btn1);
        ((Button) multiDialog_.findViewById(R.id.btn_negative)).setText(btn2);

        return multiDialog_;
    }

    public void keyBackRequest(int requestType) {
        // Only 1 marks a back-key request; any other number clears the flag.
        if (requestType == 1)
            isEmpBack = true;
        else
            isEmpBack = false;
    }
}
