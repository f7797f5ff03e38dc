/*
 * Robolectric tests of a page's web views, built by Pages.open after a fresh app launch with the
 * phone contacts set up and no active network. The test takes each bridge object registered on the
 * WebView's shadow and calls it as the page script would. answer runs the looper and returns the
 * last URL loaded, the javascript: callback the bridge produced, so each call is followed by
 * answer before the next one. Robolectric shadows supply the GPS fix, the sensor events, the
 * camera result and the dialogs.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.Pages.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.zalnolia.tools.ui.jsfunction.EmpAccelerometer;
import com.zalnolia.tools.ui.jsfunction.EmpGPS;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowWebView;

import org.json.JSONObject;

import java.io.File;
import java.io.OutputStream;

import unnamed.JsGeolocationInterface;
import unnamed.JsContactInterface;
import unnamed.JsCameraInterface;
import unnamed.JsDatabaseInterface;
import unnamed.JsAudioInterface;
import unnamed.JsAccelerometerInterface;
import unnamed.JsFileInterface;

/**
 * The web view of a page: the objects its JavaScript calls (database, file, geolocation,
 * accelerometer, audio, camera, contacts) answer through javascript: URLs, and its alerts are native.
 * The host's WebView runs no JavaScript, so the test calls the bridges as the page script would.
 */
@RunWith(RobolectricTestRunner.class)
public class WebWidgetsTest {
    private Activity activity;
    /**
     * Set inside the test before answer is first called; answer reads from it.
     */
    private ShadowWebView web;

    @Before
    public void start() throws Exception {
        activity = StartApp.launch();
        StartApp.runLooper(200);
        PhoneContacts.install();
        // the phone is offline (the host's default network has a type without a name)
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private String answer() throws InterruptedException {
        // Bridges may deliver their callback through the main looper, so it runs before the URL is
        // read.
        StartApp.runLooper(100);
        return web.getLastLoadedUrl();
    }

    @Test
    public void bridgesAnswerThePageScript() throws Exception {
        Pages.open(".w{width:300px;height:200px;}",
                "<webview class='w' name='web' url='local:hybrid.html'/><br/>"
                + "<webview type='gz' class='w' name='gzweb' url='local:news.html'/>");
        WebView view = (WebView) widget("web").realView_;
        web = shadowOf(view);
        // Each database call names a callback that gets the result. The value comes back inside
        // double quotes, and the single quote inside it passes through unchanged.
        JsDatabaseInterface database = (JsDatabaseInterface) web.getJavascriptInterface("database");
        database.addData("acct", "张三's 6222", "saved");
        assertEquals("javascript:saved();", answer());
        database.getData("acct", "show");
        assertEquals("javascript:show(\"张三's 6222\");", answer());
        database.updateData("acct", "6228", "changed");
        assertEquals("javascript:changed();", answer());
        database.getData("acct", "show");
        assertEquals("javascript:show(\"6228\");", answer());
        JsFileInterface file = (JsFileInterface) web.getJavascriptInterface("file");
        // File callbacks use a temporary variable; status 0 means success, and read passes the
        // content as its second argument.
        file.write("note.txt", "你好", "done");
        assertEquals("javascript:var writemp = done;  writemp(0);", answer());
        file.read("note.txt", "text", "show");
        assertEquals("javascript:var readtmp = show;  readtmp(0 , \"你好\");", answer());
        // a quote and a line break in the text stay inside the script's string
        file.write("quote.txt", "it's\nok", "done");
        answer();
        file.read("quote.txt", "text", "show");
        // The line break comes back escaped as \n inside the quoted string.
        assertEquals("javascript:var readtmp = show;  readtmp(0 , \"it's\\nok\");", answer());
        // read as bytes: an array of the file's (signed) bytes, "你好" in UTF-8
        file.read("note.txt", "bytes", "show");
        // Each byte is printed as Java's signed byte, so 0xE4 appears as -28.
        assertEquals("javascript:var readtmp = show;  readtmp(0 , [-28, -67, -96, -27, -91, -67]);", answer());
        // geolocation: the last fix of the GPS
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled and given a last known fix, which the bridge reports without
        // waiting for a new one.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.13);
        fix.setLongitude(113.26);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        ((JsGeolocationInterface) web.getJavascriptInterface("geolocation")).getCurrentLocation("onPos", 100);
        // The callback gets status 0 and the bare word Position, while the coordinates are stored
        // in EmpGPS's static fields.
        assertEquals("javascript:onPos(0, Position)", answer());
        assertEquals(23.13, EmpGPS.LATITUDE, 1e-9);
        // accelerometer: readings reach the page's callback
        SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The accelerometer is registered with the sensor manager so that startAccelerometer finds
        // one to listen to.
        shadowOf(sm).addSensor(sensor);
        JsAccelerometerInterface acc = (JsAccelerometerInterface) web.getJavascriptInterface("accelerometer");
        acc.startAccelerometer();
        acc.setAccelerometerInterval(0.05f);
        acc.setListener("onAcc");
        // The looper runs before the event is sent so the listener is registered by then.
        StartApp.runLooper(200);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] {0f, 0f, 9.8f}).build());
        StartApp.runLooper(200);
        acc.stopAccelerometer();
        // The reading is kept in a static field, and the page's listener name appears in the last
        // callback URL.
        assertEquals(9.8f, EmpAccelerometer.accelerometerZ, 1e-6);
        assertTrue(web.getLastLoadedUrl().contains("onAcc"));
        // audio: an empty path is refused (code 1); volumes are percentages
        JsAudioInterface audio = (JsAudioInterface) web.getJavascriptInterface("EMPAudio");
        audio.load("", "loaded");
        assertEquals("javascript:var audiotmp = loaded; audiotmp(1);", answer());
        audio.getMaxVolume("max");
        assertEquals("javascript:var audiotmp = max; audiotmp(0,100);", answer());
        // camera: the picture taken comes back as a path
        ((JsCameraInterface) web.getJavascriptInterface("camera")).takePicture("photo");
        // takePicture starts an image-capture activity for a result, with a content Uri as its
        // output.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // The test writes bytes to the output Uri, as a camera app would, before sending the
        // result.
        try (OutputStream camera = activity.getContentResolver().openOutputStream(output)) {
            camera.write(new byte[] {1, 2, 3});
        }
        File picture = new File(activity.getCacheDir(), "camera.jpg");
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // On RESULT_OK the callback gets status 0 and the path of camera.jpg in the cache
        // directory, quoted as a JSON string.
        assertEquals("javascript:var cameratmp = photo; cameratmp(0," + JSONObject.quote(picture.getPath()) + ");", answer());
        // contacts: added, then read back
        JsContactInterface contacts = (JsContactInterface) web.getJavascriptInterface("contactTemp");
        // Argument order: given name, an empty field, family name, phone, email, city, then the
        // callback.
        contacts.add("三", "", "张", "13800000000", "zhang@example.cn", "广州", "added");
        assertEquals("javascript:var contacttmp = added; contacttmp(0);", answer());
        contacts.open("list");
        // open returns an array of Persion objects holding the same six fields in the same order.
        assertEquals("javascript:var contacttmp = list; contacttmp(0,[new Persion(\"三\",\"\",\"张\",\"13800000000\","
                + "\"zhang@example.cn\",\"广州\")]);", answer());
        // a script's alert is a native dialog; OK completes it
        boolean[] done = {false};
        // done flips when the result is completed, which is how the test sees that the dialog's OK
        // button answered the script.
        JsResult result = new JsResult(r -> done[0] = true);
        web.getWebChromeClient().onJsAlert(view, "http://127.0.0.1:8090/hybrid.html", "余额不足", result);
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper runs so the click's handling finishes before the check.
        StartApp.runLooper(100);
        assertTrue(done[0]);
        // the bank's web view shows its loading box while a page loads
        WebView gz = (WebView) widget("gzweb").realView_;
        // The bank web view's client shows a loading dialog when a page starts and dismisses it
        // when the page finishes.
        shadowOf(gz).getWebViewClient().onPageStarted(gz, "http://127.0.0.1:8090/news.html", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(gz).getWebViewClient().onPageFinished(gz, "http://127.0.0.1:8090/news.html");
        assertFalse(loading.isShowing());
    }
}
