/*
 * Keeps a local copy of server-published resources in step with a server description. The
 * description is parsed, and the listed files are downloaded and checked against their SHA-1
 * revisions. They are then saved as plain or encrypted files and recorded in two stored documents,
 * client.desc and optional.desc. Plain files go under OFFLINEROOT with rows in the offline
 * database, while zip archives are unpacked entry by entry under PLUGROOT with rows in the plug-in
 * database, each entry checked against the archive's own "desc" table. The order parseServerDesc,
 * then parseDownloadConfig, then downloadAllResources matters, because each step reads the fields
 * the previous one fills: serverDesc, serverResources, host and downloadMap. The check methods
 * later re-hash stored files and, on mismatch, delete the file and its row and update the
 * documents; FILEROOT and both databases are static and shared by all instances.
 */
package com.zalnolia.tools.offstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;

import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.utils.Utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.keplerproject.luajava.LuaObject;

import unnamed.DownloadRetryListener;
import unnamed.NoOpDownloadListener;
import unnamed.OfflinePromptTask;
import unnamed.PreOfflineResourceTask;
import unnamed.LuaCallbackTask;
import unnamed.OfflineResourceDownloader;
import unnamed.ResourceUpdateRequestRunnable;
import unnamed.ShowDialogRunnable;
import unnamed.ShowOfflinePromptToastRunnable;
import unnamed.ShowStartPromptToastRunnable;

/**
 * 离线和插件下载的工具类
 */
public class OffStoreDownload {
    /**
     * 存放本地的资源文件
     */
    public static final String OFFLINEROOT = "offline-resources/";

    /**
     * 存放本地的插件文件
     */
    public static final String PLUGROOT = "plug-in-resources/";

    /**
     * 资源下载接口
     */
    public static final String RESOURCE_UPDATE = "/ota/resource_update?";

    /**
     * 放入临时资源的目录
     */
    public static final String TEMPROOT = "temp-resources/";
    /**
     * 存放数据库下资源的文件目录
     */
    public static final String WRITEROOT = "write-resources/";

    /**
     * 手机文件夹的根路径
     */
    public static String FILEROOT;

    /**
     * 插件保存数据库名字
     */
    private final String plugDbName = "plug_in_resources.db";

    /**
     * 离线保存数据库名字
     */
    private final String offlineDbName = "offline_resources.db";

    /**
     * Host activity used to build the prompt dialog and to post runnables to the UI thread;
     * getActivity hands it to other classes.
     */
    private Activity activity;

    /**
     * Base URL from server.desc, which parseServerDesc makes end with "/"; downloadAllResources
     * does nothing while it is empty.
     */
    private String host;

    /*
     * server.desc 的内容
     */
    private JSONObject serverDesc;

    /*
     * server.desc里server下的内容
     */
    private JSONObject serverResources;

    /*
     * 'download'中需要下载的资源
     */
    private HashMap downloadMap;

    /*
     * deleted中要删除的资源
     */
    private ArrayList deletedResources;

    /*
     * 本地 client.desc 的内容
     */
    private JSONObject clientDesc;

    /*
     * 本地 optional.desc 的内容
     */
    private JSONObject optionalDesc;

    /**
     * Defaults to true; within this class only setEnabled and isEnabled touch it.
     */
    private boolean enabled = true;

    /**
     * Remaining re-downloads for the resource being processed. downloadAllResources resets it to 1
     * before each resource and verifyAndSave counts it down, so one resource is fetched at most
     * twice.
     */
    private int retryCount;

    /*
     * 连接建立后是否需要更新离线资源
     */
    private boolean needUpdateAfterTls = true;
    /**
     * Raw "mustupdate" value from server.desc; showPrompt branches on "0", "-1" and "1" and does
     * nothing while it is null or empty.
     */
    private String mustUpdate;

    /**
     * Creates both database wrappers and stores them in static fields of OffStoreDB, so a new
     * instance replaces the databases every other instance uses; the static FILEROOT is reset here
     * too.
     */
    public OffStoreDownload(Activity activity) {
        this.activity = activity;

        OffStoreDB.OFFLINEDB = new OffStoreDB(activity, offlineDbName);
        OffStoreDB.PLUGDB = new OffStoreDB(activity, plugDbName);
        initFileRoot();
    }

    /**
     * Static accessors like this one take the instance as an argument and return private state, so
     * classes given this instance can read it without instance getters.
     */
    public static Activity getActivity(OffStoreDownload download) {
        return download.activity;
    }

    public static String getMustUpdate(OffStoreDownload download) {
        return download.mustUpdate;
    }

    public static ArrayList getDeletedResources(OffStoreDownload download) {
        return download.deletedResources;
    }

    /*
     * 根据 mustupdate 提示并开始下载
     */
    private void showPrompt() {
        // Nothing is shown and no download starts unless the server sent a mustupdate value.
        if (!TextUtils.isEmpty(mustUpdate)) {
            // Only the asset text "true", in any case, turns prompts on. Any other or missing
            // value takes the else branch, which downloads at once for every non-empty mustupdate.
            String isOn = Utils.getConstantStringFromAsset("OfflinePrompt_ON");
            if (!TextUtils.isEmpty(isOn)
                    && isOn.equalsIgnoreCase("true")) {

                // 弹出对话框确认，
                if (mustUpdate.equalsIgnoreCase("0")) {
                    // With mustupdate "0" the download is left to the dialog: the "确定" button
                    // carries a DownloadRetryListener and "取消" a NoOpDownloadListener, both built
                    // with this instance.
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            activity);
                    String msg = Utils
                            .getConstantStringFromAsset("OfflinePrompt_0_Start");

                    builder.setTitle("提示")
                            .setMessage(msg)
                            .setNegativeButton("确定",
                                    new DownloadRetryListener(   this))
                            .setPositiveButton("取消", new NoOpDownloadListener(     this));

                    // When the activity is finishing the dialog is not posted, and in that case no
                    // download starts either.
                    if (!activity.isFinishing()) {
                        activity.runOnUiThread(new ShowDialogRunnable(
                                this, builder));
                    }

                } else if (mustUpdate.equalsIgnoreCase("-1")) {
                    // For "-1" and "1" a toast runnable is posted and the download starts without
                    // waiting for the user; any other value with prompts on does nothing.
                    activity.runOnUiThread(new ShowOfflinePromptToastRunnable(
                            this));
                    // 开启后台下载
                    startBackgroundDownload();
                } else if (mustUpdate.equalsIgnoreCase("1")) {
                    activity.runOnUiThread(new ShowStartPromptToastRunnable(
                            this));
                    // 开启后台下载
                    startBackgroundDownload();
                }
            } else {
                startBackgroundDownload();
            }
        }
    }

    /**
     * Static pass-through to the private prompt logic; the methods below follow the same pattern
     * for parseServerDesc, removeDeletedResources and the download steps.
     */
    public static void showPrompt(OffStoreDownload download) {
        download.showPrompt();
    }

    public static void parseServerDesc(OffStoreDownload download, String json) {
        download.parseServerDesc(json);
    }

    public static void removeDeletedResources(OffStoreDownload download, ArrayList deletedResources) {
        download.removeDeletedResources(deletedResources);
    }

    /**
     * Sets the in-memory optional document that saveClientDesc and saveClientDesc_Zip write into
     * when optional is true; while it is null, those calls save nothing for optional resources.
     */
    public static void setOptionalDesc(OffStoreDownload download, JSONObject obj) {
        download.optionalDesc = obj;
    }

    public static void setEnabled(OffStoreDownload download, boolean enabled) {
        download.enabled = enabled;
    }

    /*
     * 解析服务器上的资源配置
     */
    private void parseServerDesc(String json) {
        try {
            Utils.printOutToConsole("offstore data:  " + json);
            // Parsing comes first, so an invalid string throws before the stored server.desc is
            // touched and the previous copy stays.
            serverDesc = new JSONObject(json);

            // 把服务器的服务资源配表 server.desc 放入到本地离线下面
            OffStoreDB.OFFLINEDB.deleteToDB("server.desc");
            // The old row is deleted first so the save replaces it rather than adding a second
            // row; every document write below uses the same delete-then-save pair.
            OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB,
                    "server.desc", json);

            // An absent key keeps the earlier value of mustUpdate, host or serverResources instead
            // of clearing it.
            if (serverDesc.has("mustupdate")) {
                mustUpdate = serverDesc.getString("mustupdate");
            }

            if (serverDesc.has("host")) {
                host = serverDesc.getString("host");
            }

            if (!TextUtils.isEmpty(host) && !host.endsWith("/"))
                host = host + "/";

            if (serverDesc.has("server")) {
                serverResources = serverDesc
                        .getJSONObject("server");
            }

        } catch (JSONException e) {
            Utils.printException(e);
        }
    }

    /*
     * 重置 客户端电子文档 (下载错误的时候)
     */
    private void resetResourceDesc(String zipName, String resourceName) {
        String jsonsource = getClientDesc();
        resetResourceDescIn(jsonsource, zipName, resourceName);
    }

    /*
     * 重置 电子文档中的资源 (下载错误的时候)，当前文档中找不到时到 optional.desc 中查找
     */
    private void resetResourceDescIn(String json, String zipName,
                                     String resourceName) {
        try {
            // No stored document means there is nothing to reset.
            if (TextUtils.isEmpty(json))
                return;

            JSONObject jsonObject = new JSONObject(json);

            JSONObject jsonObject2 = null;
            JSONObject resources = null;
            boolean flag = true;

            if (jsonObject.has("resources")) {
                resources = jsonObject
                        .getJSONObject("resources");

                // Without a zip name, every key ending in ".zip" is visited. jsonObject2 ends as
                // the last such zip in iteration order, and flag turns false if any visited zip
                // lacks resourceName in its desc.
                if (TextUtils.isEmpty(zipName)) {
                    // 未指定zip名字时遍历所有zip，取最后一个
                    Iterator<String> itr = resources.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        if (key.endsWith(".zip")) {
                            jsonObject2 = resources.getJSONObject(key);

                            // 判断资源是否都存在
                            try {
                                // getString throws when the desc object or the key is missing,
                                // which is how a missing file entry is detected here.
                                jsonObject2.getJSONObject("desc")
                                        .getString(resourceName);
                            } catch (JSONException e) {
                                flag = false;
                            }
                        }
                    }
                } else {
                    // 根据名字获取
                    if (resources.has(zipName)) {
                        // A named zip that is absent from resources leaves jsonObject2 null, which
                        // also leads to the optional.desc fallback.
                        jsonObject2 = resources.getJSONObject(zipName);

                        // 判断资源是否都存在
                        try {
                            jsonObject2.getJSONObject("desc")
                                    .getString(resourceName);
                        } catch (JSONException e) {
                            flag = false;
                        }
                    }
                }

                // 有资源不在描述中或者没有这个zip
                if (!flag || jsonObject2 == null) {
                    // The file is not found in this document, so the same search runs on the text
                    // of optional.desc.
                    resetResourceDescIn(getOptionalDesc(), zipName,
                            resourceName);
                } else {
                    // 重置版本和资源
                    jsonObject2.put("rev", "");
                    JSONObject resource = jsonObject2
                            .getJSONObject("desc");
                    resource.put(resourceName, "");

                    // 保存更新后的json
                    String descName = json.equals(getOptionalDesc()) ? "optional.desc" : "client.desc";
                    OffStoreDB.OFFLINEDB.deleteToDB(descName);
                    OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB,
                            descName, jsonObject.toString());
                }
            }
        } catch (JSONException e) {
            Utils.printException(e);
        }
    }

    /*
     * 移除电子文档
     */
    private void removeDescEntry(String resourceName, JSONObject jsonObject,
                                 boolean opt) {
        // A null or empty name or document returns without removing or saving anything.
        if (TextUtils.isEmpty(resourceName))
            return;

        if (jsonObject == null)
            return;

        // optJSONObject gives null when "resources" is missing; the document is then saved again
        // unchanged.
        JSONObject resources = jsonObject.optJSONObject("resources");
        if (resources != null && resources.has(resourceName)) {
            resources.remove(resourceName);
        }

        // opt picks the row the whole document is written to: false for client.desc, true for
        // optional.desc.
        if (!opt) {
            // 移除了其中一个，继续保存 获取更新的json和存储
            OffStoreDB.OFFLINEDB.deleteToDB("client.desc");
            OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB, "client.desc",
                    jsonObject.toString());
        } else {
            OffStoreDB.OFFLINEDB.deleteToDB("optional.desc");
            OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB, "optional.desc",
                    jsonObject.toString());
        }
    }

    /*
     * 删除服务器要求删除的资源
     */
    private void removeDeletedResources(ArrayList deletedResources) {
        try {
            // Each name is looked up in client.desc first and only then in optional.desc. Names in
            // neither are skipped, and any exception ends the loop for the remaining names.
            if (deletedResources != null && deletedResources.size() > 0) {
                JSONObject clientDescForJson = getClientDescForJson();
                JSONObject optionalDescForJson = getOptionalDescForJson();

                for (int i = 0; i < deletedResources.size(); i++) {
                    String resourceName = (String) deletedResources.get(i);

                    if (clientDescForJson.getJSONObject("resources").has(
                            resourceName)) {
                        deleteResource(resourceName, clientDescForJson, false);
                    } else if (optionalDescForJson.getJSONObject("resources")
                            .has(resourceName)) {
                        deleteResource(resourceName, optionalDescForJson, true);
                    }
                }
            }
        } catch (Exception e) {
            Utils.printException(e);
        }
    }

    public static boolean isEnabled(OffStoreDownload download) {
        return download.enabled;
    }

    /**
     * Downloads the resources which is needed from server.
     *
     * @param download the downloader
     * @param name     resource name
     * @param url      download url
     * @param optional whether  this resource is optional;
     */
    public static boolean downloadResource(OffStoreDownload download, String name, String url, boolean optional) {
        return download.downloadResource(name, url, optional);
    }

    /**
     * Check whether all files with the same name are installed.
     *
     * @return "true" is returned if all of the files with the same name are installed.
     * Otherwise, "false" is returned.
     */
    private synchronized boolean checkZipIntegrity(String name) {
        // Stays false unless the zip is listed in a document and every file in its desc passes the
        // per-file check.
        boolean isValid = false;
        Utils.LogD("OFFLINE", "......checkOffLineFile_Zip..." + name);

        if (!TextUtils.isEmpty(name)) {
            File file = new File(name);
            // Only names that Utils.getMIMEType reports as "zip" are checked; any other name gives
            // false.
            String str = Utils.getMIMEType(file);

            // check whether the name suffix is ".Zip" or not
            if (str.equals("zip")) {
                try {
                    // client.desc is searched first; optional.desc is used only when the zip is
                    // not listed there.
                    JSONObject clientDescForJson = getClientDescForJson();
                    // 找主要文档
                    if (!clientDescForJson.getJSONObject("resources").has(name)) {
                        clientDescForJson = getOptionalDescForJson();
                    }

                    if (!clientDescForJson.getJSONObject("resources").has(name)) {
                        return isValid;
                    }

                    JSONObject jsonObject = clientDescForJson.getJSONObject(
                            "resources").getJSONObject(name);
                    if (jsonObject.has("desc")) {

                        Iterator<String> itr = jsonObject.getJSONObject("desc")
                                .keys();

                        // Each listed file is re-read and re-hashed by
                        // checkOffLineFile_ZipForEach, and the first failure returns false after
                        // that call has already deleted the bad file. An empty desc passes, since
                        // the loop never runs.
                        while (itr.hasNext()) {
                            String key = itr.next();
                            // 如果有一个不存在，怎返回字节为空
                            byte[] bytes = checkOffLineFile_ZipForEach(name, key);
                            if (bytes == null) {
                                return isValid;
                            }
                        }

                        // 所有文件都存在
                        isValid = true;
                    }

                } catch (Exception e) {
                    Utils.printException(e);
                }
            }
        }
        return isValid;
    }

    /**
     * Saves the bytes only when their SHA-1 equals the server rev, and otherwise spends one retry
     * from retryCount. With retryCount 1, the first mismatch reads 1, sets it to 0 and downloads
     * again; a second mismatch reads 0 and returns false.
     */
    private boolean verifyAndSave(String name, String sha1, String url,
                                  byte[] bytes, String rev, boolean optional) {
        try {
            if (comparedSHA1(name, sha1, rev)) {
                // Zip archives are unpacked into PLUGROOT entry by entry; any other file is saved
                // whole under OFFLINEROOT.
                if (Utils.getMIMEType(new File(name))
                        .equalsIgnoreCase("zip")) {
                    ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                    unZip(serverResources, name, bais, optional);
                } else {
                    normal(serverResources, name, bytes, optional);
                }
                // true means the save step was reached, not that every zip entry verified; unZip
                // records a failed entry in the document instead.
                return true;
            } else if (retryCount-- > 0) {
                // A null result from the second download ends the retry and returns false.
                byte[] downloadResource = fetchResource(url);
                if (downloadResource != null) {
                    sha1 = Utils.getSHA1(downloadResource);
                    return verifyAndSave(name, sha1, url, downloadResource, rev, optional);
                }
            }
        } catch (Exception e) {
            Utils.printException(e);
        }
        return false;
    }

    /**
     * Downloads the resources which is needed from server.
     *
     * @param name     resource name
     * @param url      download url
     * @param optional whether it is a optinoal resource or a main document
     * @return {@code true} if downloading successfully; otherwise,return {@code false}.
     */
    private boolean downloadResource(String name, String url, boolean optional) {
        try {
            byte[] downloadResource = fetchResource(url);

            if (downloadResource != null) {
                String sha1 = Utils.getSHA1(downloadResource);
                // The expected SHA-1 is this name's "rev" in serverResources. A name missing there
                // throws JSONException and returns false without saving.
                JSONObject jsonObject = serverResources.getJSONObject(name);
                return verifyAndSave(name, sha1, url, downloadResource, jsonObject.getString("rev"), optional);
            }
        } catch (JSONException e) {
            Utils.printException(e);
        }
        return false;
    }

    /**
     * Delete from PLUGROOT or OFFLINEROOT folder.
     *
     * @param name       resource name
     * @param jsonObject the document the resource is removed from
     * @param optional   whether the document is optional.desc
     * @return always {@code true}
     */
    private boolean deleteResource(String name, JSONObject jsonObject,
                                   boolean optional) {
        // An empty name deletes nothing but still returns true.
        if (!TextUtils.isEmpty(name)) {
            if (name.endsWith(".zip")) {
                // del db
                String dbName = name.substring(0, name.length() - 4);
                dbName = dbName + File.separator;
                OffStoreDB.PLUGDB.deleteToDBByColumnName(dbName);
                // del file
                String fullPath = FILEROOT + PLUGROOT + dbName;

                // The canonical-path check keeps a name such as "../x.zip" from removing anything
                // outside PLUGROOT; the database rows are deleted before this check in either
                // case.
                if (isInsideDir(PLUGROOT, dbName)) {
                    File file = new File(fullPath);
                    Utils.deleteDirectory(file);
                }
            } else {
                // del db
                OffStoreDB.OFFLINEDB.deleteToDB(name);
                // del file
                String fullPath = FILEROOT + OFFLINEROOT + name;
                File file = new File(fullPath);
                // A plain file is removed only when it resolves inside OFFLINEROOT and exists; its
                // database row has already been deleted.
                if (isInsideDir(OFFLINEROOT, name) && file.exists()) {
                    file.delete();
                }
            }
            // delete optional.desc or client.desc
            removeDescEntry(name, jsonObject, optional);
        }

        return true;
    }

    /**
     * Returns the downloaded data.
     *
     * @param url download url of server
     * @return the resource content byte data, and returns {@code null} if
     * exception occurs.
     */
    private byte[] fetchResource(String url) {
        // Every caller treats a null result as a failed download.
        return Utils.downloadResource(url);
    }

    /*
     * Checks that the given name resolves to a location inside FILEROOT + baseDir.
     */
    private static boolean isInsideDir(String baseDir, String name) {
        // Both paths are made canonical, so ".." parts and symbolic links are resolved before the
        // comparison.
        try {
            File base = new File(FILEROOT + baseDir).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            // The base path plus a separator must prefix the target. With base
            // /f/offline-resources, "a/b.js" passes, while "../x" and an empty name, which
            // resolves to the base itself, fail.
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            Utils.printException(e);
            return false;
        }
    }

    public static String getHost(OffStoreDownload download) {
        return download.host;
    }

    /*
     * Starts downloading the resources in a background task
     */
    private void startBackgroundDownload() {
        // Each call creates a WaitDialog and queues an OfflinePromptTask built with this instance
        // and 0, so the download runs there rather than on the calling thread.
        new WaitDialog().addBgTask(new OfflinePromptTask(this, 0));
    }

    public static void startBackgroundDownload(OffStoreDownload download) {
        download.startBackgroundDownload();
    }

    /*
     * Sets local store document
     */
    public static void setClientDesc(OffStoreDownload download, JSONObject obj) {
        // Sets the in-memory client document that saveClientDesc writes into; downloadAllResources
        // also reloads it from the database before downloading.
        download.clientDesc = obj;
    }

    /*
     * 服务列表里面有的 本地没有则从列表里移除
     */
    private void removeFromDescs(String resourceName) {
        try {
            // Stays true while client.desc does not hold the name, so optional.desc is searched
            // only in that case.
            boolean isContinue = true;
            String clientDesc = getClientDesc();

            if (!TextUtils.isEmpty(clientDesc)) {
                JSONObject jsonObject = new JSONObject(clientDesc);
                if (jsonObject.has("resources")) {
                    JSONObject resource = jsonObject
                            .getJSONObject("resources");
                    // The entry is removed and the whole document saved again, so the resource no
                    // longer appears in the local list.
                    if (resource.has(resourceName)) {
                        resource.remove(resourceName);
                        OffStoreDB.OFFLINEDB.deleteToDB("client.desc");
                        OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB,
                                "client.desc", jsonObject.toString());
                        isContinue = false;
                    }
                }
            }

            if (isContinue) {
                String optionalDesc = getOptionalDesc();

                if (!TextUtils.isEmpty(optionalDesc)) {
                    JSONObject jsonObject = new JSONObject(optionalDesc);
                    if (jsonObject.has("resources")) {
                        JSONObject resource = jsonObject
                                .getJSONObject("resources");
                        if (resource.has(resourceName)) {
                            resource.remove(resourceName);
                            OffStoreDB.OFFLINEDB
                                    .deleteToDB("optional.desc");
                            OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB,
                                    "optional.desc", jsonObject.toString());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Utils.printException(e);
        }
    }

    /*
     * 获取 'download' and 'deleted'
     */
    private void parseDownloadConfig() {
        try {
            // New collections on every call, so results of an earlier parse do not carry over; a
            // JSONException part way through keeps what was added before it.
            downloadMap = new HashMap();
            deletedResources = new ArrayList();
            // Needs serverDesc from parseServerDesc. Each key of "download" is a resource name,
            // and its value is the path used to build the URL.
            if (serverDesc.has("download")) {
                // 获取集合而不是获取数组
                JSONObject downloads = serverDesc.getJSONObject("download");
                Iterator itr = downloads.keys();// 获取所有的key值
                // 获取download的全部的key和值，值表示其路径
                while (itr.hasNext()) {

                    String key = itr.next().toString();
                    String value = downloads.getString(key);
                    downloadMap.put(key, value);

                }
            }
            // 为了移除这些文件
            if (serverDesc.has("deleted")) {

                JSONArray deleteds = serverDesc.getJSONArray("deleted");
                for (int i = 0; i < deleteds.length(); i++) {
                    deletedResources.add(deleteds.getString(i));
                }
            }
        } catch (JSONException e) {
            Utils.printException(e);
        }
    }

    public static void parseDownloadConfig(OffStoreDownload download) {
        download.parseDownloadConfig();
    }

    /*
     * @param name
     * @param sHA1
     * @param mRev
     * @return
     */
    public static boolean comparedSHA1(String name, String sHA1, String mRev) {
        // A match needs all three values non-empty and the hash equal to the rev ignoring case, so
        // upper- and lower-case hex digests both pass; name is only tested for emptiness.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(sHA1)
                && !TextUtils.isEmpty(mRev) && (sHA1.equalsIgnoreCase(mRev))) {
            return true;
        } else {
            return false;
        }
    }

    /*
     * 下载 'download' 中列出的资源
     */
    private void downloadAllResources() {

        // Nothing is downloaded without a download list and a host.
        if (downloadMap != null && !downloadMap.isEmpty()
                && !TextUtils.isEmpty(host)) {
            // Reloads client.desc so that saveClientDesc appends to the stored document rather
            // than to an older in-memory copy.
            clientDesc = getClientDescForJson();
            Set<String> keys = downloadMap.keySet();

            for (String resourceName : keys) {
                // The shared counter is reset because verifyAndSave counts it down, giving each
                // resource its own single retry.
                retryCount = 1;
                resourceName = resourceName.trim();

                String path = (String) downloadMap.get(resourceName);
                if (!path.endsWith("/")) {
                    path = path + "/";
                }
                String url = host + path + resourceName;
                // Downloads run one after another on the caller's thread, their results are
                // ignored, and all are saved as main rather than optional resources.
                downloadResource(resourceName, url, false);
            }
        }
    }

    public static void downloadAllResources(OffStoreDownload download) {
        download.downloadAllResources();
    }

    /**
     * 初始化文件根路径
     */
    private void initFileRoot() {
        // The path comes from Utils.getActivity(), not from the activity given to the constructor;
        // the trailing "/" lets FILEROOT be joined directly with the ...ROOT constants.
        Activity activity = Utils.getActivity();
        FILEROOT = activity.getFilesDir().getPath().concat("/");
    }

    /**
     * 检测是否是普通的离线文档
     */
    public synchronized byte[] checkOffLineFile_Normal(String name) {
        // Returns the stored content of a plain resource only when it re-hashes to the recorded
        // rev. It returns null when the name is empty, has no database row, or fails the check.
        Utils.LogD("OFFLINE", "......checkOffLineFile_Normal..." + name);

        String fullPath = null;
        byte[] bytes = null;

        if (!TextUtils.isEmpty(name)) {
            try {
                // 从数据查找 sha1
                Object objSha1 = OffStoreDB.OFFLINEDB.find(name);
                // string 转byte[]
                if (objSha1 != null && objSha1 instanceof byte[]) {

                    // The row holds the rev that normal saved, which for a verified download
                    // equals the SHA-1 of the plain content.
                    String sha1 = new String((byte[]) objSha1);

                    // 判断要不要解密
                    String encryptValue = OffStoreDB.OFFLINEDB
                            .getEncryptByName(name);
                    boolean isDecrypt = true;
                    // Only an explicit "0" flag means the file was written unencrypted; a missing
                    // flag is read as encrypted.
                    if (encryptValue != null
                            && "0".equalsIgnoreCase(encryptValue)) {
                        isDecrypt = false;
                    }

                    // 获取存放的文件
                    fullPath = FILEROOT + OFFLINEROOT + name;
                    if (isDecrypt) {
                        bytes = Utils.readFileByDecrypt(fullPath);
                    } else {
                        bytes = Utils.readFile(fullPath);
                    }

                    // 获取比对sha1
                    String sha1Real = Utils.getSHA1(bytes);

                    // 比较两者
                    if (!comparedSHA1(name, sha1Real, sha1)) {
                        // On mismatch the file, its database row and its document entry are all
                        // removed, and the caller receives null.
                        bytes = null;

                        File file = new File(fullPath);
                        if (file.exists()) {
                            file.delete();
                        }

                        OffStoreDB.OFFLINEDB.deleteToDB(name);
                        // 手动回收
                        removeFromDescs(name);
                    }
                }
            } catch (Exception e) {
                Utils.printException(e);
            }
        }
        return bytes;
    }

    /**
     * 检测是Zip里面的文件是否存在
     */
    public synchronized byte[] checkOffLineFile_ZipForEach(String name,
                                                           String fileName) {
        // name is the archive and fileName the entry inside it. The lookup, file path and
        // encryption flag all use fileName in the plug-in database, while name is used only to
        // reset the document.
        Utils.LogD("OFFLINE", "......checkOffLineFile_ZipForEach..." + name
                + " % " + fileName);

        String fullPath = null;
        byte[] bytes = null;

        if (!TextUtils.isEmpty(fileName)) {
            try {

                Object objSha1 = OffStoreDB.PLUGDB.find(fileName);

                if (objSha1 != null && objSha1 instanceof byte[]) {
                    fullPath = FILEROOT + PLUGROOT + fileName;

                    String sha1 = new String((byte[]) objSha1);
                    String encrypt = OffStoreDB.PLUGDB
                            .getEncryptByName(fileName);

                    boolean isDecrypt = true;
                    if (encrypt != null && "0".equalsIgnoreCase(encrypt)) {
                        isDecrypt = false;
                    }

                    if (isDecrypt) {
                        bytes = Utils.readFileByDecrypt(fullPath);
                    } else {
                        bytes = Utils.readFile(fullPath);
                    }

                    String sha1Real = Utils.getSHA1(bytes);

                    if (!comparedSHA1(fileName, sha1Real, sha1)) {
                        // A failed entry is deleted together with its row, and resetResourceDesc
                        // blanks the zip's rev and the entry's desc value rather than removing the
                        // zip from the document.
                        bytes = null;
                        File file = new File(fullPath);
                        if (file.exists()) {
                            file.delete();
                        }

                        OffStoreDB.PLUGDB.deleteToDB(fileName);
                        // 手动回收
                        resetResourceDesc(name, fileName);
                    }
                }

            } catch (Exception e) {
                Utils.printException(e);
            }
        }

        return bytes;
    }

    /**
     * 检测是否存在离线电子文档
     */
    public synchronized boolean checkOfflineFile(String name, String rev) {
        boolean isCheck = false;
        // Both arguments must be non-empty. Zip names go through the whole-archive check and any
        // other name through the single-file check.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(rev)) {
            File file = new File(name);

            String str = Utils.getMIMEType(file);
            // 判断是否是zip压缩文档
            if (str.equalsIgnoreCase("zip")) {
                isCheck = checkZipIntegrity(name);
            } else {
                byte[] bytes = checkOffLineFile_Normal(name);
                if (bytes != null) {
                    isCheck = true;
                }
            }
        }

        return isCheck;
    }

    /*
     * Downloads resource form server in a new thread.
     */
    public void download(LuaObject callback) {
        // Starts a new plain thread on every call, running a runnable given this instance and the
        // Lua callback.
        Thread thread = new Thread(new ResourceUpdateRequestRunnable(this,
                callback));
        thread.start();
    }

    /*
     * 下载离线资源
     */
    public void downloadOfflineResource() {
        Thread thread = new Thread(new OfflineResourceDownloader(this));
        thread.start();
    }

    /**
     * Downloading the optional resource form server in a background task.
     *
     * @param json     first argument
     * @param opt      second argument
     * @param callback lua callback
     */
    public void downloadOptionalResource(String json, String opt,
                                         LuaObject callback) {
        // Queued as a WaitDialog background task together with opt, json and the callback.
        new WaitDialog().addBgTask(new LuaCallbackTask(this, 0,
                opt, json, callback));
    }

    /**
     * Returns the stored Document.
     *
     * @return {@code null} if no reserved document information is found.
     */
    public String getClientDesc() {
        // Raw text of client.desc, or null when no row exists.
        String clientDesc = null;

        Object objClient = OffStoreDB.OFFLINEDB.find("client.desc");
        if (objClient != null) {
            clientDesc = new String((byte[]) objClient);
        }

        return clientDesc;
    }

    /**
     * Returns the store document, which is converted to a JSONObject.
     *
     * @return If exception occurs, then returns {@code null}.
     */
    public JSONObject getClientDescForJson() {
        JSONObject jsonObject = null;
        try {
            Object objClient = OffStoreDB.OFFLINEDB.find("client.desc");

            String clientDesc = null;

            if (objClient != null) {
                clientDesc = new String((byte[]) objClient);
            }

            // A missing or empty document becomes an object with an empty "resources" map, so
            // callers can call getJSONObject("resources") without a separate check; org.json
            // accepts the single quotes.
            if (TextUtils.isEmpty(clientDesc)) {
                clientDesc = "{'resources': {}}";
            }

            jsonObject = new JSONObject(clientDesc);
        } catch (JSONException e) {
            Utils.printException(e);
        }
        return jsonObject;
    }

    /**
     * Returns "download optional set" in a string format.
     * <p>
     * <code> string </code>
     * </p>
     *
     * @return the string of "download_optional" set, and returns an empty string if
     * exception occurs.
     */
    public String getDownloadOptionalDesc_Local() {
        // The result is an empty string when optional.desc is absent, has no "resources", or fails
        // to parse.
        String localDownloadOptional = "";

        try {
            String json = getOptionalDesc();
            if (!TextUtils.isEmpty(json)) {
                // A fresh object is parsed from the stored text, so the removals below change only
                // the returned copy, not the database.
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("resources")) {

                    JSONObject jsonRes = jsonObject
                            .getJSONObject("resources");

                    Iterator<String> itr = jsonRes.keys();

                    JSONObject jsonOpt = new JSONObject();
                    // Strips download_type, encrypt and desc from every entry and returns the
                    // whole document with the remaining fields.
                    while (itr.hasNext()) {
                        String key = itr.next();
                        JSONObject jsonItem = jsonRes.getJSONObject(key);
                        if (jsonItem.has("download_type"))
                            jsonItem.remove("download_type");

                        if (jsonItem.has("encrypt"))
                            jsonItem.remove("encrypt");

                        if (jsonItem.has("desc"))
                            jsonItem.remove("desc");
                    }

                    localDownloadOptional = jsonObject.toString();
                }
            }
        } catch (JSONException e) {
            Utils.printException(e);
        }

        return localDownloadOptional;
    }

    /**
     * Returns "download optional set" in a string format.
     *
     * @return If exception occurs, then returns an empty string.
     */
    public String getDownloadOptionalDesc_Server() {
        String downloadOptional = "";
        try {
            // Assigns the field as a side effect: when serverDesc is null, the stored server.desc
            // is loaded into it first.
            serverDesc = getServerDescForJson();

            if (serverDesc != null) {

                // A missing "download_optional" key leaves the empty string.
                if (serverDesc.has("download_optional")) {
                    downloadOptional = serverDesc.getString("download_optional");
                }

            }
        } catch (Exception e) {
            Utils.printException(e);
        }
        return downloadOptional;
    }

    /**
     * Returns "local resource set" in a string format.
     * <p>
     * <code>
     * {
     * 'resource1':'path1'
     * 'resource2':'path2'
     * }
     *
     * </code>
     * </p>
     *
     * @return The string of "local resource set", and returns an empty string if
     * exception occurs.
     */
    public String getDownloadOptionalJson_Local() {
        String localDownloadOptional = "";
        try {
            String json = getOptionalDesc();
            if (!TextUtils.isEmpty(json)) {
                // Builds a name-to-path map from optional.desc; for example, {"a.zip": {"path":
                // "p/"}} becomes {"a.zip": "p/"}.
                JSONObject jsonLocal = new JSONObject();
                JSONObject jsonObject = new JSONObject(json);
                if (jsonObject.has("resources")) {
                    JSONObject jsonRes = jsonObject
                            .getJSONObject("resources");
                    Iterator<String> itr = jsonRes.keys();
                    while (itr.hasNext()) {
                        String key = itr.next();
                        JSONObject jsonItem = jsonRes.getJSONObject(key);
                        Object path = jsonItem.get("path");
                        if (path == null) {
                            path = "";
                        }
                        jsonLocal.put(key, path);
                    }
                    localDownloadOptional = jsonLocal.toString();
                }
            }
        } catch (JSONException e) {
            Utils.printException(e);
        }
        return localDownloadOptional;
    }

    /**
     * Returns the saved optional document.
     *
     * @return : {@code null} if no reserved information is found.
     */
    public String getOptionalDesc() {
        String desc = null;

        Object object = OffStoreDB.OFFLINEDB.find("optional.desc");
        if (object != null) {
            desc = new String((byte[]) object);
        }
        return desc;
    }

    // get option json
    public JSONObject getOptionalDescForJson() {
        JSONObject jsonObject = null;

        try {
            Object object = OffStoreDB.OFFLINEDB.find("optional.desc");

            String json = "";
            if (object != null) {
                json = new String((byte[]) object);
            }

            // Same empty-document fallback as getClientDescForJson.
            if (TextUtils.isEmpty(json)) {
                json = "{'resources': {}}";
            }

            jsonObject = new JSONObject(json);
        } catch (JSONException e) {
            Utils.printException(e);
        }
        return jsonObject;
    }

    /**
     * Gets the document in a JSON format, with the "desc" of every zip resource removed.
     *
     * @param json resource document
     * @return a pure document
     */
    public JSONObject getPureDescJson(String json) {
        JSONObject jsonObject = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                jsonObject = new JSONObject(json);
                JSONObject jsonRes = null;

                // Handles both document shapes: "resources" for client or optional documents and
                // "server" for the server document, with "resources" taking precedence when both
                // exist.
                if (jsonObject.has("resources")) {// clientDesc
                    jsonRes = jsonObject
                            .getJSONObject("resources");
                } else if (jsonObject.has("server")) { // ServerDesc
                    jsonRes = jsonObject.getJSONObject("server");
                }

                if (jsonRes != null) {
                    Iterator<String> itr = jsonRes.keys();
                    while (itr.hasNext()) {
                        String key = itr.next().toString();

                        // Only entries whose name Utils.getMIMEType reports as zip lose their
                        // "desc"; plain entries keep all fields.
                        File file = new File(key);
                        String type = Utils.getMIMEType(file);
                        if (type.equals("zip")) {
                            JSONObject jsonDesc = jsonRes.getJSONObject(key);
                            // pck 文档
                            jsonDesc.remove("desc");
                        }
                    }
                }
            } catch (JSONException e) {
                Utils.printException(e);
            }
        }

        return jsonObject;
    }

    /**
     * Returns the server document in a JSONObject format.
     *
     * @return {@code null} if no server document is stored.
     */
    public JSONObject getServerDescForJson() {
        try {
            // A set serverDesc is returned without reading the database; otherwise the stored
            // server.desc is parsed and cached in the field.
            if (serverDesc == null) {
                Object object = OffStoreDB.OFFLINEDB
                        .find("server.desc");

                String json = null;
                if (object != null) {
                    json = new String((byte[]) object);
                }

                if (!TextUtils.isEmpty(json)) {
                    serverDesc = new JSONObject(json);
                }
            }
        } catch (JSONException e) {
            Utils.printException(e);
        }

        return serverDesc;
    }

    public boolean isNeedUpdateOfflinesAfterTls() {
        // Defaults to true and changes only through setNeedUpdateOfflinesAfterTls.
        return needUpdateAfterTls;
    }

    /**
     * Downloads the resource from server.
     */
    public void mustDownload() {
        // Starts the background task directly, without looking at mustUpdate or prompting.
        startBackgroundDownload();
    }

    /**
     * Downloads th plain text<br>.
     * Saves the downloaded data to local.
     *
     * @param resources received JSON data which contains the necessary datas downloaded from the server.
     * @param name      resource name.
     * @param content   the downloaded contents.
     * @param optional  indicated whether the resource is a opt(true) or a normal(false) document.
     */
    public void normal(JSONObject resources, String name, byte[] content, boolean optional) {
        // Nothing is saved unless the name is listed in resources, content is present, and the
        // name resolves inside OFFLINEROOT.
        if (!TextUtils.isEmpty(name) && resources.has(name) && content != null
                && isInsideDir(OFFLINEROOT, name)) {
            try {
                JSONObject resouce = resources.getJSONObject(name);
                // 判断是否要加密
                boolean isDecrypt = true;

                // isDecrypt true means the file is written encrypted and later read back with
                // decryption. A missing "encrypt" key means encrypted, while an empty string or
                // "0" means plain.
                if (resouce.has("encrypt")) {
                    String encrypt = resouce.getString("encrypt");
                    if (TextUtils.isEmpty(encrypt)
                            || "0".equalsIgnoreCase(encrypt)) {
                        isDecrypt = false;
                    }
                }

                if (isDecrypt) {
                    Utils.saveFileByEncrypt(OFFLINEROOT + name, content);
                } else {
                    Utils.saveFile(OFFLINEROOT + name, content);
                }

                // 缓存到数据库（sha1，rev）
                OffStoreDB.OFFLINEDB.deleteToDB(name);
                // The row stores this rev, which checkOffLineFile_Normal later compares with the
                // re-hashed file, together with the flag telling it how to read the file.
                String rev = resouce.getString("rev");
                OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB, name, rev,
                        isDecrypt);
                // store Desc data
                saveClientDesc(resouce, name, optional);
            } catch (JSONException e) {
                Utils.printException(e);
            }
        }
    }

    /**
     * Reads offline.json from the assets and queues a background task with its text; an empty or
     * missing asset queues nothing.
     */
    public void preResourcesHandle() {
        // read offline.json localcache
        String json = Utils.getFromAssetForString(Utils.getActivity(),
                "offline.json");

        if (!TextUtils.isEmpty(json)) {
            new WaitDialog().addBgTask(new PreOfflineResourceTask(this, 0, json));
        }
    }

    /**
     * Deleting the resources which are downloaded form server.
     *
     * @return {@code true} if delete operation is successful; otherwise, return
     * {@code false}.
     */
    public boolean remove(String name) {
        boolean isOk = false;
        if (!TextUtils.isEmpty(name)) {
            // A name without the suffix is treated as a zip, for example "maps" becomes
            // "maps.zip", so only archive names reach the lookup.
            if (!name.endsWith(".zip")) {
                name = name + ".zip";
            }

            JSONObject jsonObject = getClientDescForJson();
            JSONObject optionalDescForJson = getOptionalDescForJson();

            try {
                // client.desc is tried first, then optional.desc; a name in neither leaves the
                // result false.
                if (jsonObject.getJSONObject("resources")
                        .has(name)) {

                    isOk = deleteResource(name, jsonObject, false);
                } else if (optionalDescForJson.getJSONObject(
                        "resources").has(name)) {
                    isOk = deleteResource(name, optionalDescForJson, true);
                }
            } catch (JSONException e) {
                Utils.printException(e);
            }

        }
        return isOk;
    }

    /**
     * Stores client document.
     *
     * @param resouce  server resource
     * @param name     resource name
     * @param optional {@code true} for optional resource operation; {@code false}
     *                 for main document.
     */
    public void saveClientDesc(JSONObject resouce, String name, boolean optional) {
        if (!TextUtils.isEmpty(name) && resouce != null) {
            try {
                // Writes into the in-memory document, not a fresh copy from the database; when
                // that document is null or has no "resources", nothing is saved.
                JSONObject jsonObject = optional ? optionalDesc : clientDesc;
                if (jsonObject != null
                        && jsonObject.has("resources")) {
                    JSONObject resources = jsonObject
                            .getJSONObject("resources");
                    // put replaces any earlier entry of the same name, and the whole document is
                    // then stored under the matching row.
                    resources.put(name, resouce);
                    // resource append & save
                    if (optional) {
                        OffStoreDB.OFFLINEDB.deleteToDB("optional.desc");
                        OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB,
                                "optional.desc", jsonObject.toString());
                    } else {
                        OffStoreDB.OFFLINEDB.deleteToDB("client.desc");
                        OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB,
                                "client.desc", jsonObject.toString());
                    }
                }
            } catch (Exception e) {
                Utils.printException(e);
            }
        }
    }

    /**
     * 已经下载的资源 放入到电子文档中去
     *
     * @param resouce     server resource
     * @param name        resource name
     * @param isVerifyAll whether all files passed verification; otherwise "rev" is cleared
     * @param optional    {@code true} for optional resource operation
     */
    public void saveClientDesc_Zip(JSONObject resouce, String name,
                                   boolean isVerifyAll, boolean optional) {
        if (!TextUtils.isEmpty(name) && resouce != null) {
            try {
                JSONObject jsonObject = optional ? optionalDesc : clientDesc;
                if (jsonObject != null
                        && jsonObject.has("resources")) {
                    JSONObject resources = jsonObject
                            .getJSONObject("resources");
                    // When an entry failed verification, the zip is recorded with an empty rev so
                    // it is not taken for a verified copy.
                    if (isVerifyAll) {
                        resources.put(name, resouce);
                    } else {
                        // JSONObject.put returns the same object, so clearing rev here also
                        // changes the resource object the caller passed in, which comes from
                        // serverResources.
                        resources.put(name, resouce.put("rev", ""));
                    }

                    // resource append & save
                    if (optional) {
                        OffStoreDB.OFFLINEDB.deleteToDB("optional.desc");
                        OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB,
                                "optional.desc", jsonObject.toString());
                    } else {
                        OffStoreDB.OFFLINEDB.deleteToDB("client.desc");
                        OffStoreDB.saveToDb(OffStoreDB.OFFLINEDB,
                                "client.desc", jsonObject.toString());
                    }
                }
            } catch (Exception e) {
                Utils.printException(e);
            }
        }
    }

    public void setNeedUpdateOfflinesAfterTls(boolean updateOfflinesAfterTls) {
        this.needUpdateAfterTls = updateOfflinesAfterTls;
    }

    /**
     * Unzips the .zip file.
     *
     * @param resources received server document.
     * @param name      resource name
     * @param is        input stream
     */
    public void unZip(JSONObject resources, String name, InputStream is, boolean optional) {
        if (resources.has(name)) {
            ZipInputStream zipInput = new ZipInputStream(new BufferedInputStream(is));
            try {
                JSONObject resource = resources.getJSONObject(name);
                JSONObject desc = null;
                // An archive without a "desc" table saves nothing and leaves the document
                // unchanged; the finally block still closes the stream.
                if (resource.has("desc")) {
                    desc = resource.getJSONObject("desc");
                }

                // 没有desc文档 则无效
                if (desc == null) {
                    return;
                }

                ZipEntry zipEntry = null;
                // isVerifyAll 为true 则所有文件存在通过
                boolean isVerifyAll = true;

                // Each entry is read completely into memory in 1024-byte chunks before it is
                // checked.
                while ((zipEntry = zipInput.getNextEntry()) != null) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                    byte[] buff = new byte[1024];
                    int len;
                    while ((len = zipInput.read(buff)) != -1) {
                        baos.write(buff, 0, len);
                    }
                    // An entry is kept only when it is a file, is listed in desc and resolves
                    // inside PLUGROOT; other entries are skipped and do not count as failures.
                    String fileName = zipEntry.getName().trim();
                    byte[] bytes = baos.toByteArray();
                    // 跳过目录
                    if (!fileName.endsWith("/") && null != bytes
                            && desc.has(fileName)
                            && isInsideDir(PLUGROOT, fileName)) {
                        // The entry is saved only when its SHA-1 equals the rev listed for it in
                        // desc.
                        String sha1Real = Utils.getSHA1(bytes);
                        String rev = desc.getString(fileName);
                        // 一致保存
                        if (comparedSHA1(fileName, sha1Real, rev)) {
                            // 判断是否要加密
                            boolean isDecrypt = true;

                            // "encrypt" may be a string or integer, where 0 means plain, or an
                            // array naming the entries to encrypt. For example, ["a.js"] encrypts
                            // a.js and stores every other entry plain.
                            Object obj = resource.get("encrypt");
                            if (obj instanceof String) {
                                String encrypt = (String) obj;
                                if ("0".equalsIgnoreCase(encrypt)) {
                                    isDecrypt = false;
                                }
                            } else if (obj instanceof Integer) {
                                Integer encrypt = (Integer) obj;
                                if (encrypt == 0) {
                                    isDecrypt = false;
                                }
                            } else if (obj instanceof JSONArray) {
                                isDecrypt = false;
                                JSONArray array = (JSONArray) obj;
                                for (int i = 0; i < array.length(); i++) {
                                    String str = array.getString(i);
                                    if (fileName.equalsIgnoreCase(str)) {
                                        isDecrypt = true;
                                    }
                                }
                            }

                            if (isDecrypt) {
                                Utils.saveFileByEncrypt(PLUGROOT + fileName, bytes);
                            } else {
                                Utils.saveFile(PLUGROOT + fileName, bytes);
                            }

                            // 缓存到数据库（sha1，rev）加密
                            OffStoreDB.PLUGDB.deleteToDB(fileName);
                            // The plug-in database row keyed by the entry name holds its rev and
                            // encryption flag, which checkOffLineFile_ZipForEach reads back.
                            OffStoreDB.saveToDb(OffStoreDB.PLUGDB, fileName,
                                    rev, isDecrypt);
                        } else {
                            // The first mismatch stops unpacking: entries already saved stay on
                            // disk, and the archive is recorded with an empty rev.
                            isVerifyAll = false;
                            break;
                        }
                    }
                }
                // save clientDesc
                saveClientDesc_Zip(resource, name, isVerifyAll, optional);
            } catch (IOException e) {
                Utils.printException(e);
            } catch (Exception e) {
                Utils.printException(e);
            } finally {
                if (zipInput != null) {
                    try {
                        zipInput.close();
                    } catch (IOException e) {
                        Utils.printException(e);
                    }
                }
            }
        }
    }

}
