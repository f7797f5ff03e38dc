/*
 * Robolectric tests of the push client against a local XMPP server and a local HTTP server for the
 * token registration route. Before each test the XMPP server, on the port from res/raw/androidpn,
 * gets two nodes and twelve items in "news", and PushRegisterHandler records each posted token.
 * login fires the Lua login event, takes the service intent that started, and runs
 * NotificationService through a ServiceController. Tests poll with await, which runs the looper
 * between checks, and inspect server state, XMPPDB tables, posted notifications and Lua callback
 * results. After each test the service is destroyed and the user must go offline before both
 * servers close.
 */
package com.dalvanor.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.zalnolia.tools.androidpn.client.NotificationDetailsActivity;
import com.zalnolia.tools.androidpn.client.NotificationService;
import com.zalnolia.tools.androidpn.client.ServiceManager;
import com.zalnolia.tools.androidpn.client.XMPPDB;
import com.zalnolia.tools.androidpn.client.XmppManager;
import com.zalnolia.tools.ui.Component;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import xmppserver.PushRegisterHandler;
import xmppserver.XmppServer;

/**
 * Push: the bank's post-login page reports the login (event:isLogin), the app signs in to the push
 * server stand-in (127.0.0.1, port from res/raw/androidpn) and registers its token with the bank's
 * push route (served here on 127.0.0.1:4002). Each test has its own user.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private XmppServer server;
    private HttpServer http;
    /**
     * Records the tokens posted to the registration route, mapping each token to the value sent
     * with it.
     */
    private PushRegisterHandler ewp = new PushRegisterHandler();
    /**
     * Stays null until login builds the service; stop() only destroys and waits when it is set.
     */
    private ServiceController<NotificationService> service;
    private EMPView activity;
    private String user;

    @Before
    public void start() throws Exception {
        activity = StartApp.launch();
        Properties push = new Properties();
        push.load(activity.getResources().openRawResource(R.raw.androidpn));
        // The server listens on the xmppPort property so the client, reading the same resource,
        // connects to it.
        server = new XmppServer(Integer.parseInt(push.getProperty("xmppPort")));
        server.addNode(XmppServer.ROOT, "news", "新闻");
        server.addNode(XmppServer.ROOT, "sports", "体育");
        // Twelve items n1 to n12 go into news, more than the ten rows synced() waits for.
        for (int i = 1; i <= 12; i++) {
            server.publish("news", "n" + i, "新闻" + i, "摘要" + i, "内容" + i, "2024-01-" + (10 + i));
        }
        // A backlog of 0 lets the HTTP server use the system default.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 4002), 0);
        http.createContext("/push/register", ewp);
        http.start();
    }

    @After
    public void stop() throws Exception {
        try {
            // The service is destroyed and the user must be seen offline first, so the next test
            // starts with no live session; the finally block closes both servers even if that wait
            // times out.
            if (service != null) {
                service.destroy();
                await(() -> !server.online(user), 10000);
            }
        } finally {
            server.close();
            http.stop(0);
        }
    }

    /** The user logs in to the bank; a returning user signed in to push before (account and saved credentials). */
    private void login(String name, boolean returning) throws Exception {
        user = name;
        // The subscription exists on the server before the login, so the client's node sync finds
        // it.
        server.subscribe(name, "news");
        // A returning user has an account and saved credentials, so the client can sign in without
        // registering.
        if (returning) {
            server.addAccount(name, name);
            activity.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).edit()
                    .putString("XMPP_USERNAME", name).putString("XMPP_PASSWORD", name).commit();
        }
        Component.LUASTATE.LdoString("event:isLogin('" + name + "')");
        // Android's part: create the service LoginRunnable started.
        Intent[] started = new Intent[1];
        // getNextStartedService removes the intent it returns, so it is taken exactly once.
        await(() -> (started[0] = shadowOf(activity).getNextStartedService()) != null, 3000);
        // The service is created and then given one start command with flags 0 and start id 1.
        service = Robolectric.buildService(NotificationService.class, started[0]).create().startCommand(0, 1);
    }

    /**
     * Checks the condition first and, while it is false, fails with "timed out" once the
     * wall-clock deadline passes, otherwise runs the looper 50 ms and checks again.
     */
    private static void await(BooleanSupplier condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            StartApp.runLooper(50);
        }
    }

    private static int rows(String sql) {
        // Counts the rows find returns for the query.
        return XMPPDB.xmppDB.find(sql).length();
    }

    /** Signed in and the subscribed node's newest items stored by the node sync. */
    private void synced() throws Exception {
        // Ten items of news must be stored, the newest ones the sync fetched.
        await(() -> rows("select * from pubsub_items where node_id = 'news'") == 10, 5000);
    }

    /** A Lua expression's value, shown by a script on the page's label "screen". */
    private static String lua(String expression) {
        // tostring turns an unset global into "nil", which the callers' polling loops compare
        // against.
        Component.LUASTATE.LdoString("document:getElementsByName('screen')[1]:setPropertyByName('text', tostring(" + expression + "))");
        // Looks through all widgets for the one named "screen" and returns null if none has that
        // name.
        for (Object o : Component.VWIDGETARRAY) {
            if ("screen".equals(((Component) o).getPropertyByName("name"))) {
                return ((Component) o).getPropertyByName("text");
            }
        }
        return null;
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void signsInToPushAfterTheBankLogin() throws Exception {
        // a first sign-in: connect, register the account, login once the registration reply came, node sync
        login("u1", false);
        await(() -> server.online("u1"), 20000);
        assertTrue(server.hasAccount("u1"));
        synced();
        // The node row keeps the name given on the server and sits under the ebank_root parent.
        assertEquals(1, rows("select * from pubsub_nodes where node_id = 'news' and node_name = '新闻' and parent_id = 'ebank_root'"));
        assertEquals(1, rows("select * from pubsub_subscriptions where uid = 'u1' and node_id = 'news'"));
    }

    @Test
    public void anExistingAccountIsUsedAsRegistered() throws Exception {
        // The account exists before the first sign-in although no credentials are saved, and the
        // client is expected to use it and save the user name.
        server.addAccount("u2", "u2");
        login("u2", false);
        // A token has the form user@host/resource.
        await(() -> XmppManager.token != null && XmppManager.token.startsWith("u2@127.0.0.1/"), 5000);
        assertEquals("u2", activity.getSharedPreferences("client_preferences", Context.MODE_PRIVATE).getString("XMPP_USERNAME", ""));
        await(() -> server.online("u2"), 5000);
    }

    @Test
    public void aNotificationIsShownAndItsLinkOpened() throws Exception {
        login("u3", true);
        // the node sync comes after the notification listener is added
        synced();
        server.notify("u3", "1234567890", "到账提醒", "入账100元", "http://127.0.0.1/notice");
        await(() -> notifications().size() == 1, 5000);
        Notification n = notifications().get(0);
        assertEquals("到账提醒", n.extras.getString(Notification.EXTRA_TITLE));

        // the user taps it
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        // Tapping is simulated by starting the details activity with the intent saved in the
        // notification's content intent.
        NotificationDetailsActivity details = Robolectric.buildActivity(NotificationDetailsActivity.class, tapped).setup().get();
        String screen = StartApp.screen(details);
        assertTrue(screen, screen.contains("\"到账提醒\"") && screen.contains("\"入账100元\""));
        ViewGroup layout = (ViewGroup) ((ViewGroup) details.findViewById(android.R.id.content)).getChildAt(0);
        // The third child of the details layout is expected to be the button that opens the link.
        View ok = layout.getChildAt(2);
        assertTrue(ok instanceof Button);
        ok.performClick();
        Intent opened = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1/notice", opened.getDataString());
        // Opening the link also finishes the details activity.
        assertTrue(details.isFinishing());
    }

    @Test
    public void aSubscribedNodesMessageIsReceivedAndStored() throws Exception {
        login("u4", true);
        synced();
        // two in a row: parsing the first event must not swallow the next stanza
        server.publish("news", "n13", "新闻13", "摘要13", "内容13", "2024-01-23");
        server.publish("news", "n14", "新闻14", "摘要14", "内容14", "2024-01-24");
        await(() -> rows("select * from pubsub_items where item_id in ('n13', 'n14') and node_id = 'news'") == 2, 5000);
        assertEquals(1, rows("select * from pubsub_items where item_id = 'n14' and title = '新闻14' and time = '2024-01-24'"));
        await(() -> notifications().size() == 2, 5000);
    }

    @Test
    public void luaReadsTheNewestMessagesAndPagesOn() throws Exception {
        login("u5", true);
        synced();
        Component.LUASTATE.LdoString("local util = luajava.bindClass('com.zalnolia.tools.androidpn.client.XMPPUtil') "
                + "local db = luajava.bindClass('com.zalnolia.tools.androidpn.client.XMPPDB').xmppDB "
                + "util:getNewestMsg('news', function(ok) "
                + "  local last = db:find(\"select last_index from pubsub_nodes where node_id = 'news'\"):getJSONObject(0):getString('last_index') "
                + "  util:getMoreMsg('news', last, function(items, more) "
                + "    result = ok .. ' ' .. last .. ' ' .. #items .. ' ' .. items[1].title .. ' ' .. items[2].title .. ' ' .. more "
                + "  end) "
                + "end)");
        await(() -> !"nil".equals(lua("result")), 5000);
        // The sync stored n3 to n12, so the node's last_index is n3; getMoreMsg from there returns
        // two older items, 新闻2 then 新闻1, with n1 as the next index, and ok is 1.
        assertEquals("1 n3 2 新闻2 新闻1 n1", lua("result"));
    }

    @Test
    public void luaSubscribesAndUnsubscribes() throws Exception {
        login("u6", true);
        await(() -> rows("select * from pubsub_subscriptions where uid = 'u6' and node_id = 'news'") == 1, 5000);
        // From the assertions, '0' drops the news subscription and '1' adds sports; the callback
        // reports each node with ok 1.
        Component.LUASTATE.LdoString("local util = luajava.bindClass('com.zalnolia.tools.androidpn.client.XMPPUtil') "
                + "local subs = luajava.newInstance('java.util.HashMap') "
                + "subs:put('news', '0') subs:put('sports', '1') "
                + "result = '' "
                + "util:setSubEnabled(subs, function(node, ok) result = result .. node .. '=' .. ok .. ';' end)");
        // The callbacks may come in either order, so the wait only compares lengths and the next
        // line checks both entries.
        await(() -> lua("result").length() == "news=1;sports=1;".length(), 5000);
        assertTrue(lua("result"), lua("result").contains("news=1;") && lua("result").contains("sports=1;"));
        assertTrue(server.isSubscribed("u6", "sports"));
        assertFalse(server.isSubscribed("u6", "news"));
        // Dropping news also removes its row from the local subscription table.
        assertEquals(0, rows("select * from pubsub_subscriptions where node_id = 'news'"));
        assertEquals(1, rows("select * from pubsub_subscriptions where uid = 'u6' and node_id = 'sports'"));
    }

    @Test
    public void theTokenIsRegisteredWithTheBank() throws Exception {
        login("u7", true);
        await(() -> XmppManager.token != null && ewp.tokens.containsKey(XmppManager.token), 5000);
        assertTrue(XmppManager.token.startsWith("u7@127.0.0.1/"));
        // The value registered with each token begins with "android/".
        assertTrue(ewp.tokens.get(XmppManager.token).startsWith("android/"));
    }

    @Test
    public void stoppingTheServiceSignsOut() throws Exception {
        login("u8", true);
        await(() -> server.online("u8"), 5000);
        // stopService only records the stop request, so the test destroys the service itself and
        // clears the field so stop() does not destroy it again.
        new ServiceManager(activity).stopService();
        // Android's part: destroy the service that was stopped.
        assertEquals(NotificationService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        service = null;
        await(() -> !server.online("u8"), 5000);
    }

    @Test
    public void reconnectsAfterTheConnectionDrops() throws Exception {
        login("u9", true);
        await(() -> server.online("u9"), 5000);
        // A drop only passes once the login count has grown and the user is online again, with up
        // to 40 s allowed for the reconnect.
        int logins = server.logins();
        server.drop("u9");
        await(() -> server.logins() > logins && server.online("u9"), 40000);
    }
}
