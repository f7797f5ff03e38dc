/*
 * Sets up the push client from a raw androidpn properties resource, using built-in defaults for
 * any missing key. The constructor saves those settings, the version and any callback activity
 * into the private client_preferences store. It also replaces the shared XMPPDB.xmppDB instance,
 * so the database helper exists once a ServiceManager has been built. Login and stopping happen
 * later, through LoginRunnable on a new thread and through NotificationService.
 */
package com.zalnolia.tools.androidpn.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalnolia.tools.utils.Utils;

import java.util.Properties;

import unnamed.LoginRunnable;

/**
 * Manages the notification client settings and the notification service.
 * 
 */
public final class ServiceManager {

	private static final String logTag = LogUtil.makeLogTag(ServiceManager.class);
    private Context context;

    private Properties properties;

    private String version;

    private String apiKey;

    private String xmppHost;

    private String xmppPort;

    private String callbackActivityPackageName;

    private String callbackActivityClassName;

    private SharedPreferences sharedPrefs;

    /**
     * Constructor.
     * 
     * @param context
     */
    public ServiceManager(Context context) {
        this.context = context;
        this.version = "0.5.0";

        // Get Callback activity
        if (context instanceof Activity) {
            // Only an Activity context supplies the callback package and class names; for any
            // other context both stay null when written below.
            Utils.LogI(logTag, "Callback Activity...");
            Activity callbackActivity = (Activity) context;
            callbackActivityPackageName = callbackActivity.getPackageName();
            callbackActivityClassName = callbackActivity.getClass().getName();
        }

        // Load the androidpn raw resource
        properties = loadProperties();
        // When the resource cannot be loaded, loadProperties returns an empty set, so every key
        // here takes its default, and the apiKey default is empty.
        apiKey = properties.getProperty("apiKey", "");
        xmppHost = properties.getProperty("xmppHost", "192.168.64.127");
        xmppPort = properties.getProperty("xmppPort", "5222");
        Utils.LogI(logTag, "apiKey=" + apiKey);
        Utils.LogI(logTag, "xmppHost=" + xmppHost);
        Utils.LogI(logTag, "xmppPort=" + xmppPort);

        // Set the information provided by applications using this library.
        sharedPrefs = context.getSharedPreferences(
                "client_preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putString("API_KEY", apiKey);
        editor.putString("VERSION", version);
        editor.putString("XMPP_HOST", xmppHost);
        // The port is stored as an int, so a non-numeric xmppPort makes Integer.parseInt throw
        // NumberFormatException and the constructor fails before commit.
        editor.putInt("XMPP_PORT", Integer.parseInt(xmppPort));
        editor.putString("CALLBACK_ACTIVITY_PACKAGE_NAME",
                callbackActivityPackageName);
        editor.putString("CALLBACK_ACTIVITY_CLASS_NAME",
                callbackActivityClassName);
        editor.commit();
        
        // Each construction replaces the shared static helper with a new one bound to this
        // context.
        XMPPDB.xmppDB = new XMPPDB(context, XMPPDB.DATABASE_NAME);
    }

    public static Context getContext(ServiceManager manager) {
        return manager.context;
    }

    private Properties loadProperties() {
        Properties props = new Properties();

        try {
        	
            // getIdentifier returns 0 when no raw resource named androidpn exists; openRawResource
            // then throws, the catch logs it, and an empty Properties is returned.
            int id = context.getResources().getIdentifier("androidpn", "raw",
                    context.getPackageName());
            props.load(context.getResources().openRawResource(id));

        } catch (Exception e) {
            Utils.printException(e);
        }

        return props;
    }

    /**
     * Change the notification icon image.
     * 
     * @param iconId
     */
    public void setNotificationIcon(int iconId) {
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("NOTIFICATION_ICON", iconId);
        editor.commit();
    }

    /**
     * Start the login in a background thread.
     * 
     */
    public void startService(String uid, String pwd) {
    	// Returns at once; the login runs on the new thread with this manager and the given
    	// credentials.
    	new Thread(new LoginRunnable(this,uid, pwd)).start();
    }

    /**
     * Stop the notification service.
     * @throws Exception 
     * 
     */
    public boolean stopService() throws Exception {
        Intent intent = NotificationService.getIntent(context);
        // Returns true only when a running service matched the intent and was stopped.
        return context.stopService(intent);
    }

    /**
     * Does nothing.
     * @param context
     */
    public static void viewNotificationSettings(Context context) {
    }

}
