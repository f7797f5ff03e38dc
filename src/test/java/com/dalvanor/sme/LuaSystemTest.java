/*
 * Drives the page-script libraries through LuaPage. Each test opens a page whose CDATA script
 * calls device, system, screen, sel, print, event or luajava functions and reports values through
 * out(...). The test then compares the comma-joined "out" label and side effects seen through
 * Robolectric shadows: started intents, the sent SMS, toasts, dialogs and scroll position. Any Lua
 * error fails at once, because LuaPage.run asserts a zero return code. restore() clears the static
 * login status and APP_ID that eventBankHelpers sets, so they do not reach later tests.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.LuaPage.dialog;
import static com.dalvanor.sme.LuaPage.open;
import static com.dalvanor.sme.LuaPage.out;
import static com.dalvanor.sme.LuaPage.run;
import static com.dalvanor.sme.LuaPage.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.ScrollView;

import com.zalnolia.luafuction.LuaMap;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** device, system, screen, sel, print, event and luajava from page scripts, and numbers shown as Lua 5.1 does. */
@RunWith(RobolectricTestRunner.class)
public class LuaSystemTest {
    private EMPView activity;

    @Before
    public void start() throws Exception {
        activity = StartApp.launch();
        StartApp.runLooper(100);
    }

    @After
    public void restore() {
        ConfigManager.app_LoginStatus = false;
        EMPView.APP_ID = "";
    }

    @Test
    public void deviceSystemAndScreen() throws Exception {
        // The fake ids must be set before open, since the script reads them while the page loads;
        // the expected device token is deviceId#subscriberId.
        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setDeviceId("860000000000001");
        shadowOf(phone).setSubscriberId("460001234567890");
        open("", "out(device:getDeviceToken(), device:getDeviceBrand(), device:getDeviceSystemName(),"
                + " device:getDeviceSystemVersion(), device:getAppVersion(), system:getInfo('deviceID'), system:getInfo('model'),"
                + " system:getInfo('environment'), system:getInfo('platform'), system:getInfo('nothing'), screen:width(),"
                + " screen:height(), screen:dpi()) screen:reflash() system:openURL('ftp:x') system:openURL('tel:95508')");
        // An unknown info key gives nil, which out prints through tostring as "nil"; the last
        // three values are what screen:width, height and dpi return here.
        assertEquals("860000000000001#460001234567890," + Build.BRAND + ",android," + Build.VERSION.RELEASE + ",1.0,"
                + "860000000000001," + Build.MODEL + ",device,Android,nil,320,446,160", out());
        // Of the two openURL calls, only tel:95508 starts an activity: one ACTION_VIEW intent is
        // taken, and the queue must then be empty, so the ftp: URL started nothing.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tel:95508", view.getDataString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void selectValues() throws Exception {
        // Trace: the default 广东_广州 gives vin 3, vinNum 3 and einNum 4 from its pickerinfo entry.
        // After setDefaultValue('city', '广西_南宁'), vinNum is 7, getEin is nil and einNum is 0,
        // because 南宁 has no ein. setDefaultValue on the unknown name 'nothing' must not raise a
        // Lua error, or out would never run.
        open("<style>.sel{width:160px;height:32px;}</style><select type='double' class='sel' target='1' name='city' pickerinfo='[{\"广东\":[{\"广州\":{\"vin\":\"3\",\"ein\":\"4\"}},"
                        + "{\"深圳\":{\"vin\":\"5\"}}]},{\"广西\":[{\"南宁\":{\"vin\":\"7\"}}]}]'><option type='gz' value='广东_广州'>广州</option></select>",
                "local s = document:getElementsByName('city')[1] local before = {sel:getVin(s), sel:getVinNum(s), sel:getEinNum(s)}"
                        + " sel:setDefaultValue('city', '广西_南宁') sel:setDefaultValue('nothing', 'x')"
                        + " out(before[1], before[2], before[3], sel:getVinNum(s), sel:getEin(s), sel:getEinNum(s),"
                        + " s:getPropertyByName('value'))");
        assertEquals("3,3,4,7,nil,0,广西_南宁", out());
    }

    @Test
    public void printToTheConsole() throws Exception {
        // Utils' private static printMessage flag is switched on by reflection so print writes to
        // stderr; it is switched off again in finally, along with restoring System.err.
        Field printMessage = Utils.class.getDeclaredField("printMessage");
        printMessage.setAccessible(true);
        printMessage.set(null, true);
        PrintStream err = System.err;
        ByteArrayOutputStream console = new ByteArrayOutputStream();
        // An autoflushing UTF-8 stream, read back with the same charset, so the Chinese text
        // compares exactly.
        System.setErr(new PrintStream(console, true, "UTF-8"));
        try {
            open("", "print('余额', 12.5)");
        } finally {
            System.setErr(err);
            printMessage.set(null, false);
        }
        // Each print argument arrives on its own "Debug = " line, and 12.5 is shown as Lua 5.1
        // prints it.
        assertTrue(console.toString("UTF-8").contains("Debug = 余额\nDebug = 12.5\n"));
    }

    @Test
    public void eventBankHelpers() throws Exception {
        LocationManager locations = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider must be enabled before the script's event:initGPS runs.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        open("<input type='gztext' name='amount' value='100'/>"
                + "<select type='gz' class='sel' name='card'><option type='gz' value='1' ref='a'>借记卡</option>"
                + "<option type='gz' value='2' ref='b'>信用卡</option></select>"
                + "<style>.sel{width:160px;height:32px;} .list{width:300px;height:200px;} .tall{width:300px;height:2000px;}</style>"
                + "<llv name='list' class='list'><div class='tall'></div></llv>",
                "event:initGPS() event:cleanInput('amount') event:cleanInput('nothing') event:setSelectGroup('card', 'b')"
                        + " event:isLogin('1') event:getWXAppid('wx0001') event:callTel('tel:95508') event:callSms('您好', '95508')");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(23.12908);
        fix.setLongitude(113.26436);
        // The simulated fix comes after initGPS has registered, and 50 ms of looper let it be
        // delivered before the getters are read.
        shadowOf(locations).simulateLocation(fix);
        StartApp.runLooper(50);
        run("out(event:getGPSLocationLat(), event:getGPSLocationLon(), event:getGPSLocationLatInt(), event:getGPSLocationLonInt(),"
                + " event:hasLogin())");
        assertEquals("23.12908,113.26436,26476362,126085309,true", out());
        assertEquals("", widget("amount").getPropertyByName("value"));
        // setSelectGroup picks by ref, so 'b' selects the option whose value is 2.
        assertEquals("2", widget("card").getPropertyByName("value"));
        assertTrue(ConfigManager.app_LoginStatus);
        assertEquals("wx0001", EMPView.APP_ID);
        ShadowActivity shadow = shadowOf(activity);
        Intent call = shadow.getNextStartedActivity();
        assertEquals("android.intent.action.CALL", call.getAction());
        assertEquals("tel:95508", call.getDataString());
        assertEquals("您好", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
        assertEquals("短信息已发送...", ShadowToast.getTextOfLatestToast());

        // The llv widget's real view sits inside a ScrollView; it is scrolled to 500, then
        // event:scrollToTop must bring it back to 0.
        ScrollView scroll = (ScrollView) widget("list").realView_.getParent();
        scroll.scrollTo(0, 500);
        run("event:scrollToTop()");
        assertEquals(0, scroll.getScrollY());
        run("event:postValues('账户信息', '活期_@1000.00', '14')");
        // The postValues dialog must show the amount that follows "_@" in the second argument.
        assertTrue(dialog().contains("1000.00"));
        run("event:closeDialog()");
        assertFalse(LPAlert.singleInfoDialog_.isShowing());
        run("event:ebankNotice('公告', '16', '系统升级^', '14')");
        assertTrue(dialog().contains("系统升级"));
        // The notice text is shown with its '^' removed.
        assertFalse(dialog().contains("^"));
        // A no-op task is queued so cancelReq has something to clear; afterwards the list must be
        // empty and LuaMap.showDialog showing.
        EMPView.taskList.add(new WaitDialog.Task(0) {
            public void run(WaitDialog dialog) {
            }
        });
        run("event:cancelReq()");
        assertTrue(EMPView.taskList.isEmpty());
        assertTrue(LuaMap.showDialog.isShowing());
    }

    @Test
    public void luajavaReachesJavaClasses() throws Exception {
        // Covers a static field through bindClass, a constructor with an argument through
        // newInstance, an instance call and a static call. The parentheses around pcall keep only
        // its first result, false for a missing class.
        open("", "local config = luajava.bindClass('com.dalvanor.sme.ConfigManager')"
                + " local text = luajava.newInstance('java.lang.StringBuilder', '转账') text:append('成功')"
                + " out(config.SERVER_URI, text:toString(), luajava.bindClass('java.lang.Math'):abs(-2),"
                + " (pcall(luajava.bindClass, 'no.such.Class')))");
        assertEquals(ConfigManager.SERVER_URI + ",转账成功,2,false", out());
    }
}
