/*
 * Exposes the offline resource store BaseView.OFFSTORED to Lua as the table offline, backed by the
 * global luaoffline. The download, downfile, checkOfflineFile and remove methods check their
 * arguments before using the store. A bad argument is reported to LuaUtility.handleLuaError with
 * the method name, its 1-based position and the expected type. The getters return the store's
 * strings unchanged, except getServerDesc, which turns the server JSON into text.
 */
package com.zalnolia.luafuction;

import android.text.TextUtils;

import com.zalnolia.tools.ui.BaseView;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import org.json.JSONObject;
import org.keplerproject.luajava.LuaException;
import org.keplerproject.luajava.LuaObject;
import org.keplerproject.luajava.LuaState;

public class LuaOffline {

    /**
     * The Lua table methods look up luaoffline when called, so that global must be bound; a script
     * error is only printed.
     */
    public LuaOffline() {
        try {
            Component.LUASTATE.pushObjectValue(this);
            Component.LUASTATE.setGlobal("luaoffline");
            Component.LUASTATE.gc(LuaState.LUA_GCCOLLECT, 0);
            Component.LUASTATE
                    .LdoString("offline = {}; "
                            .concat("function offline:download(callback) luaoffline:download(callback); end;") // 下载离线资源
                            .concat("function offline:downfile(fileName , relatedPath , callback) luaoffline:downfile(fileName , relatedPath , callback); end;") // 下载可选资源
                            .concat("function offline:optDownloadJson()  local a1  = luaoffline:optDownloadJson(); return a1; end;") // 获取在线可选资源json串
                            .concat("function offline:optDownloadJsonInLocal()  local a1  = luaoffline:optDownloadJsonInLocal(); return a1; end;") // 获取本地可选资源json串
                            .concat("function offline:checkOfflineFile(fileName, relatedPath)  local a1  = luaoffline:checkOfflineFile(fileName, relatedPath); return a1; end;") // 检验本地可选资源
                            .concat("function offline:getServerDesc()  local a1  = luaoffline:getServerDesc(); return a1; end;") // 获取在线资源描述
                            .concat("function offline:mustDownload()  luaoffline:mustDownload();  end;") // 执行mustDownload方法
                            .concat("function offline:optDownloadDescInLocal()  local a1  = luaoffline:optDownloadDescInLocal(); return a1; end;") // 获取本地可选资源描述
                            .concat("function offline:remove(name)  luaoffline:remove(name);  end;") // 移除资源


            );
        } catch (LuaException e) {
            Utils.printException(e);
        }
    }

    /**
     * 在线下载离线资源
     * 
     * @param callback
     */
    public void download(Object callback) {
        // The callback must be a Lua function; any other value, null included, is reported as
        // argument 1 expecting a function.
        if (callback != null && callback instanceof LuaObject && ((LuaObject) callback).isFunction()) {
            LuaObject luaObject = (LuaObject) callback;
            BaseView.OFFSTORED.download(luaObject);
        } else {
            int[] paramIdxAry = { 1 };
            String[] paramTypeAry = { "function" };
            LuaUtility.handleLuaError("offline:download", paramIdxAry, paramTypeAry);
        }
    }

    /**
     * 强制下载安装
     */
    public void mustDownload() {

        BaseView.OFFSTORED.mustDownload();

    }

    /**
     * 下载可选资源
     * 
     * @param fileNameObj
     *            文件名称
     * @param relatedPathObj
     *            相对路径
     * @param callback
     */
    public void downfile(Object fileNameObj, Object relatedPathObj, Object callback) {
        // Arguments are checked in order 1, 2, 3, and only the first failure is reported.
        if (fileNameObj != null && fileNameObj instanceof String && !TextUtils.isEmpty((String) fileNameObj)) {
            String fileName = (String) fileNameObj;
            if (relatedPathObj != null && relatedPathObj instanceof String && !TextUtils.isEmpty((String) relatedPathObj)) {
                String relatedPath = (String) relatedPathObj;
                // A null callback is not an error, but then nothing is downloaded at all.
                if (callback != null) {
                    if (callback instanceof LuaObject && ((LuaObject) callback).isFunction()) {
                        LuaObject luaFun = (LuaObject) callback;
                        BaseView.OFFSTORED.downloadOptionalResource(fileName, relatedPath, luaFun);
                    } else {
                        int[] paramIdxAry = { 3 };
                        String[] paramTypeAry = { "function" };
                        LuaUtility.handleLuaError("offline:downfile", paramIdxAry, paramTypeAry);
                    }
                }

            } else {
                int[] paramIdxAry = { 2 };
                String[] paramTypeAry = { "String" };
                LuaUtility.handleLuaError("offline:downfile", paramIdxAry, paramTypeAry);
            }
        } else {
            int[] paramIdxAry = { 1 };
            String[] paramTypeAry = { "String" };
            LuaUtility.handleLuaError("offline:downfile", paramIdxAry, paramTypeAry);
        }
    }

    /**
     * 获取服务器可选资源
     */
    public String optDownloadJson() {
        String serverOptDesc = BaseView.OFFSTORED.getDownloadOptionalDesc_Server();
        return serverOptDesc;
    }

    /**
     * 获取本地可选资源
     */
    public String optDownloadJsonInLocal() {
        String clientOptDesc = BaseView.OFFSTORED.getDownloadOptionalJson_Local();
        return clientOptDesc;
    }

    /**
     * 获取本地可选资源描述
     */
    public String optDownloadDescInLocal() {
        String clientOptDesc = BaseView.OFFSTORED.getDownloadOptionalDesc_Local();
        return clientOptDesc;
    }

    /**
     * 检验可选资源
     * 
     * @param fileNameObj
     *            文件名称
     * @param relatedPathObj
     *            相对路径
     */
    public boolean checkOfflineFile(Object fileNameObj, Object relatedPathObj) {
        // Stays false whenever an argument is rejected, so Lua cannot tell a bad argument from a
        // missing file.
        boolean flag = false;

        if (fileNameObj != null && fileNameObj instanceof String && !TextUtils.isEmpty((String) fileNameObj)) {
            if (relatedPathObj != null && relatedPathObj instanceof String && !TextUtils.isEmpty((String) relatedPathObj)) {
                String fileName = (String) fileNameObj;
                String relatedPath = (String) relatedPathObj;
                flag = BaseView.OFFSTORED.checkOfflineFile(fileName, relatedPath);
            } else {
                int[] paramIdxAry = { 2 };
                String[] paramTypeAry = { "String" };
                LuaUtility.handleLuaError("offline:checkOfflineFile", paramIdxAry, paramTypeAry);
            }
        } else {
            int[] paramIdxAry = { 1 };
            String[] paramTypeAry = { "String" };
            LuaUtility.handleLuaError("offline:checkOfflineFile", paramIdxAry, paramTypeAry);
        }

        return flag;
    }

    /**
     * 获取服务器资源描述
     */
    public String getServerDesc() {
        String serverDesc = "";
        JSONObject serverJson = BaseView.OFFSTORED.getServerDescForJson();
        // An empty string is returned when the store has no server JSON.
        if (serverJson != null) {
            serverDesc = serverJson.toString();
        }
        return serverDesc;
    }

    /**
     * 移除资源
     * 
     * @param fileName
     */
    public void remove(String fileName) {
        // Both null and empty names are rejected as argument 1.
        if (!TextUtils.isEmpty(fileName)) {
            BaseView.OFFSTORED.remove(fileName);
        } else {
            int[] paramIdxAry = { 1 };
            String[] paramTypeAry = { "String" };
            LuaUtility.handleLuaError("offline:remove", paramIdxAry, paramTypeAry);
        }

    }
}
