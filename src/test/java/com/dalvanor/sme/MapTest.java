/*
 * Loads map pages from the /maps test resources into the running app and checks the map widgets,
 * their overlays, popups and location handling. Before each test the static location state is
 * reset, external storage is mounted with free space registered for the tile cache, and the app is
 * launched. show() inserts the map-server URI from the config into a page, starts MapServer there,
 * and renders the page through location:replace. Drawn records the bitmaps, circles and paths a
 * view draws, so tiles and pins can be counted by bitmap size. tap, drag and fingers send touches,
 * fix injects location fixes, and frames and until advance the looper clock while the
 * tile-fetching threads run in real time.
 */
package com.dalvanor.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amap.mapapi.map.MapView;
import com.veltebex.lingtumap.constants.Constant;
import com.veltebex.lingtumap.map.GridMap;
import com.veltebex.lingtumap.map.MapCacheManager;
import com.veltebex.mapapi.GeoPoint;
import com.veltebex.mapapi.PoiOverlay;
import com.veltebex.mapapi.PushpinOverlay;
import com.zalnolia.CGBMap.LPMapBoundingBox;
import com.zalnolia.CGBMap.LPMapInfoView;
import com.zalnolia.CGBMap.LPMapPoint;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPAmap;
import com.zalnolia.tools.utils.Utils;

import mapserver.MapServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The map widgets and location, each driven from a page the program shows. */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The launched activity, used for system services, resources and intent extras.
     */
    private EMPView activity;

    @Before
    public void start() throws Exception {
        LPAmap.mLocation = null; // as in a new process
        // The script-side GPS coordinates are static and are zeroed here, so the "0,0" and "0,0,0"
        // assertions hold whatever ran earlier in the JVM.
        com.zalnolia.tools.ui.jsfunction.EmpGPS.LATITUDE = 0;
        com.zalnolia.tools.ui.jsfunction.EmpGPS.LONGITUDE = 0;
        // Storage must be mounted, or the tile cache on the SD card (checked through
        // MapCacheManager.lIndexEnd) would not be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = StartApp.launch();
        // 1,048,576 blocks in total, with half of them free and available.
        ShadowStatFs.registerStats(new File(Environment.getExternalStorageDirectory(), "lingtumap"), 1 << 20, 1 << 19,
                1 << 19); // free space for the tile cache
        StartApp.runLooper(100);
    }

    /** Dialogs a test leaves showing are closed, so their windows don't outlive it. */
    @After
    public void closeDialogs() throws Exception {
        // Every dialog shown in the test is visited, and only those still showing are dismissed.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                d.dismiss();
            }
        }
        StartApp.runLooper(50);
    }

    /** The map servers' stand-in, at the address of the MAP_SERVER_URI setting. */
    private static String mapServer() throws Exception {
        // The address is read from the app's asset config, so pages and the server agree on it.
        String uri = Utils.getConfigStringFormAsset(null, "MAP_SERVER_URI");
        MapServer.start(uri);
        return uri;
    }

    /** Shows a test page through the engine, as a page script's location:replace does. */
    private void show(String page) throws Exception {
        // Test pages sit on the test classpath under /maps/. The MAP_SERVER_URI placeholder in a
        // page is replaced by the address where the server was just started.
        try (InputStream in = getClass().getResourceAsStream("/maps/" + page)) {
            String xml = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("MAP_SERVER_URI", mapServer());
            // The page is wrapped in a level-2 long bracket [==[ ... ]==], so a ]] inside the
            // markup does not end the Lua string.
            Component.LUASTATE.LdoString("location:replace([==[" + xml + "]==])");
        }
        StartApp.runLooper(200);
    }

    /** What a view draws: the sizes of its bitmaps and the colours of its circles and paths, where its circles stand. */
    private static final class Drawn extends Canvas {
        final List<Integer> sizes = new ArrayList<Integer>();
        final List<Integer> colours = new ArrayList<Integer>();
        final Map<Integer, Point> circles = new HashMap<Integer, Point>(); // centre by colour

        Drawn(View v) {
            super(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
            v.draw(this);
        }

        @Override
        public void drawBitmap(Bitmap b, float left, float top, Paint paint) {
            // Width and height are packed into one int: 128 × 128 becomes 128 << 16 | 128 =
            // 8,388,736. This works while the height is below 65,536.
            sizes.add(b.getWidth() << 16 | b.getHeight());
        }

        @Override
        public void drawBitmap(Bitmap b, Rect src, Rect dst, Paint paint) {
            sizes.add(b.getWidth() << 16 | b.getHeight());
        }

        @Override
        public void drawBitmap(Bitmap b, Matrix matrix, Paint paint) {
            sizes.add(b.getWidth() << 16 | b.getHeight());
        }

        @Override
        public void drawCircle(float cx, float cy, float radius, Paint paint) {
            colours.add(paint.getColor());
            // Only the latest centre of each colour is kept. colours, by contrast, records every
            // circle and path.
            circles.put(paint.getColor(), new Point(Math.round(cx), Math.round(cy)));
        }

        @Override
        public void drawPath(Path path, Paint paint) {
            colours.add(paint.getColor());
        }

        /** How many w x h bitmaps were drawn */
        int bitmaps(int w, int h) {
            // Counts the sizes packed the same way as in the drawBitmap overrides.
            return Collections.frequency(sizes, w << 16 | h);
        }
    }

    private static Drawn draw(View v) {
        return new Drawn(v);
    }

    /** The first view of that class under root. */
    private static <T extends View> T find(View root, Class<T> type) {
        // Searches depth first and checks the root before its children, so the first match in
        // drawing order wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Component widget(String name) {
        // Scans the global widget list by name and fails the test if no widget has it.
        for (Object o : Component.VWIDGETARRAY) {
            if (name.equals(((Component) o).getPropertyByName("name"))) {
                return (Component) o;
            }
        }
        throw new AssertionError("no widget " + name);
    }

    private static String text(String name) {
        return widget(name).getPropertyByName("text");
    }

    /** A finger down and up at (x, y) of the view. */
    private static void tap(View v, float x, float y) {
        drag(v, x, y, x, y);
    }

    /** A finger down at (x, y), moved to (x2, y2) and up. */
    private static void drag(View v, float x, float y, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        // The DOWN, MOVE and UP events are 0, 100 and 150 ms after the down time. The MOVE is
        // skipped when the finger does not move, so a tap stays a tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (x2 != x || y2 != y) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x2, y2, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    private void fix(String provider, double lat, double lon) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Each fix has a 30 m accuracy and the current time, so it is delivered to every location
        // listener the app registered.
        l.setAccuracy(30);
        l.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(l);
    }

    @Test
    public void amapPageShowsPinsAndTheUsersLocation() throws Exception {
        show("amap.xml");
        // The pins text packs the values the page script read from the annotations, joined by '|'.
        assertEquals("0|2|北京分行营业部|39915000,116411000|王府井大街138号", text("pins"));
        // the table it returns is all it leaves on the Lua stack
        int depth = 0;
        // type returns -1 for an empty stack slot, so depth ends as the number of values now on
        // the Lua stack.
        while (Component.LUASTATE.type(depth + 1) != -1) {
            depth++;
        }
        ((LPAmap) widget("map")).getAllAnnotations();
        // After getAllAnnotations the slot at depth + 2 must be empty, so the call added at most
        // one value, the table it returns.
        assertEquals(-1, Component.LUASTATE.type(depth + 2));
        MapView map = (MapView) widget("map").realView_;
        assertEquals(15, map.getZoomLevel());
        assertEquals(2, map.getOverlays().size());
        assertEquals("0,0,0", text("where"));
        // the page chose satellite; live traffic, then road, which goes back to the plain map
        Field satellite = MapView.class.getDeclaredField("satellite_"), traffic = MapView.class.getDeclaredField("traffic_");
        satellite.setAccessible(true);
        traffic.setAccessible(true);
        Component.LUASTATE.LdoString("document:getElementsByName('map')[1]:setMapType('other')");
        assertEquals("true,true", satellite.get(map) + "," + traffic.get(map));
        Component.LUASTATE.LdoString("document:getElementsByName('map')[1]:setMapType('road')");
        assertEquals("false,false", satellite.get(map) + "," + traffic.get(map));

        // A GPS fix arrives, and then the locate button reports its latitude, longitude and
        // provider.
        fix(LocationManager.GPS_PROVIDER, 39.9101, 116.4123);
        StartApp.runLooper(100);
        tap(widget("locate").realView_, 5, 5);
        assertEquals("39.9101,116.4123,gps", text("where"));
    }

    /** Spherical Mercator in tenths of a metre, "north,east" */
    private static String mercator(double lat, double lon) {
        // The equatorial radius 6378137 m times π gives half the world's width, 20,037,508 m.
        // Example: latitude 0 gives ln(tan(π/4)) = 0, and longitude 180 gives 200,375,083 tenths.
        double half = Math.PI * 6378137;
        return Math.round(Math.log(Math.tan((90 + lat) * Math.PI / 360)) / Math.PI * half * 10) + ","
                + Math.round(lon / 180 * half * 10);
    }

    @Test
    public void scriptsGetTheLocation() throws Exception {
        LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The network provider must be enabled before the page loads, or the page's agps reading
        // would not get the network fix sent later.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        show("location.xml");
        assertTrue(text("gps").startsWith("0,0|"));
        // The page asks for consent first. Location starts only after the positive button and 300
        // ms of looper time.
        AlertDialog consent = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用程序需要使用定位功能，是否允许。", shadowOf(consent).getMessage());
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StartApp.runLooper(300);

        // The coordinates are multiples of 1/32 (39 + 29/32, 116 + 13/32), so they are exact in
        // binary and print as written.
        fix(LocationManager.GPS_PROVIDER, 39.90625, 116.40625);
        StartApp.runLooper(100);
        assertEquals("39.90625,116.40625", text("live"));
        tap(widget("read").realView_, 5, 5);
        // The gps field holds the latitude and longitude, then the Mercator values the script
        // computed, which mercator() reproduces.
        assertEquals("39.90625,116.40625|" + mercator(39.90625, 116.40625), text("gps"));

        fix(LocationManager.NETWORK_PROVIDER, 39.9375, 116.375);
        StartApp.runLooper(100);
        tap(widget("read").realView_, 5, 5);
        assertEquals("39.9375,116.375|" + mercator(39.9375, 116.375), text("agps"));
        // After the network fix the gps field shows that fix as well, so it reports the latest fix
        // from either provider.
        assertEquals("39.9375,116.375|" + mercator(39.9375, 116.375), text("gps"));

        tap(widget("stop").realView_, 5, 5);
        fix(LocationManager.GPS_PROVIDER, 40.5, 117.5);
        StartApp.runLooper(100);
        // After stop, the GPS fix at 40.5, 117.5 no longer reaches live, which keeps the earlier
        // value.
        assertEquals("39.90625,116.40625", text("live"));
    }

    /** A tap on the tip of the branch's pin on the branch map. */
    private static void tapPin(View map, LPMapPoint p) {
        LPMapBoundingBox d = EMPView.mid_.mapView_.getDisplayArea();
        // x comes from the screen width and y from the map's height. The tap is placed 8 px above
        // the point, on the image of a pin that stands on it.
        tap(map, d.lonToX(p.lon(), Component.SCREENWIDTH), d.latToY(p.lat(), map.getHeight()) - 8);
    }

    @Test
    public void branchMapShowsTilesPinsPopupsAndFilters() throws Exception {
        mapServer();
        // The second server listens on the port of ConfigManager.SERVER_URI and serves files from
        // stubs/server/pages. The finally block stops it even when an assertion fails.
        server.BankServer bank = new server.BankServer(java.net.URI.create(ConfigManager.SERVER_URI).getPort(),
                new java.io.File("stubs/server/pages")); // the bank server's branch-map tile route
        bank.start();
        try {
            show("branch.xml");
            View map = widget("branches").realView_;
            draw(map); // the first frame asks for the tiles
            // Tiles load on worker threads, so frames are redrawn until at least four 128 × 128
            // tiles appear.
            until(map, () -> draw(map).bitmaps(128, 128) >= 4);
            assertTrue(draw(map).bitmaps(128, 128) >= 4);
            assertEquals(4, draw(map).bitmaps(20, 20)); // three branches (one has no place) and me
            LPMapBoundingBox shown = EMPView.mid_.mapView_.getDisplayArea();
            Parcel parcel = Parcel.obtain(); // the shown area passed on in an Intent
            shown.writeToParcel(parcel, 0);
            // The parcel is rewound to position 0 before it is read. Without that,
            // createFromParcel would start reading after the data just written.
            parcel.setDataPosition(0);
            assertEquals(shown.toString(), LPMapBoundingBox.CREATOR.createFromParcel(parcel).toString());

            LPMapPoint head = EMPView.mid_.bmPoint_.get(0);
            assertEquals("北京分行营业部", head.getName_());
            tapPin(map, head);
            Dialog popup = ShadowDialog.getLatestDialog();
            assertTrue(popup.isShowing());
            LPMapInfoView info = find(popup.getWindow().getDecorView(), LPMapInfoView.class);
            StartApp.runLooper(100);
            // The photo is not there right after the popup opens. It arrives later as one 64 × 48
            // bitmap.
            assertEquals(0, draw(info).bitmaps(64, 48));
            until(info, () -> draw(info).bitmaps(64, 48) == 1);
            assertEquals(1, draw(info).bitmaps(64, 48)); // the branch photo
            // A tap inside the popup picks the branch, writes its name to 'picked' and closes the
            // popup.
            tap(info, 150, 30);
            StartApp.runLooper(100);
            assertEquals("北京分行营业部", text("picked"));
            assertFalse(popup.isShowing());

            tap(widget("kind").realView_, 5, 5);
            // Choosing the second filter entry leaves two pins. The head branch is no longer
            // shown, so tapping its place opens nothing, while branch 1 still opens a popup.
            tap(((Component) widget("kind").childrenList_.get(1)).realView_, 5, 5); // 自助银行
            assertEquals(2, draw(map).bitmaps(20, 20));
            tapPin(map, head);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            tapPin(map, EMPView.mid_.bmPoint_.get(1));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());

            // A 230 px drag to the left and a redraw queue requests for new tiles in
            // EMPView.taskList.
            drag(map, 250, 150, 20, 150);
            draw(map);
            assertTrue(EMPView.taskList.size() > 0);
            tap(widget("stop").realView_, 5, 5);
            assertTrue(ShadowDialog.getLatestDialog().isShowing()); // map_loading
            // stop empties the task queue and leaves the map_loading dialog showing.
            assertEquals(0, EMPView.taskList.size());
        } finally {
            bank.stop();
        }
    }

    /** Frames of the view, the clock moving 50 ms for each (animations, flings) while tiles come in. */
    private static Drawn frames(View v, int n) throws InterruptedException {
        for (int i = 1; i < n; i++) {
            // Each step moves the looper clock by 50 ms and then sleeps 30 ms of real time, so the
            // worker threads can deliver tiles between draws.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(30);
            draw(v);
        }
        return draw(v);
    }

    /** Frames of the view until done (at most 10 s). */
    private static void until(View v, BooleanSupplier done) throws InterruptedException {
        // Each round is one frames step, so 200 rounds move the looper clock by at most 10 s.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            frames(v, 2);
        }
    }

    /** Fingers at the points, for the multi-touch events of a pinch. */
    private static MotionEvent fingers(long down, long t, int action, float... xy) {
        // The values come in x, y pairs, one pair per finger. The pointer ids are 0, 1, … in the
        // order given.
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < pp.length; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(down, t, action, pp.length, pp, pc, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    private static void assertNear(int lat, int lon, GeoPoint p) {
        // Latitude and longitude are in units of 1e-5 degree, and the tolerance of 2 units is
        // 0.00002°.
        assertTrue(p.toString(), Math.abs(p.getLatitudeE5() - lat) <= 2 && Math.abs(p.getLongitudeE5() - lon) <= 2);
    }

    @Test
    public void tileMapBrowses() throws Exception {
        show("tilemap.xml");
        View host = widget("host").realView_;
        com.veltebex.mapapi.MapView map = find(host, com.veltebex.mapapi.MapView.class);
        // The default view is level 4, centred near 40.0506, 116.2887.
        assertEquals(4, map.getZoomLevel()); // the default view of a new install
        assertNear(4005060, 11628870, map.getMapCenter());
        List<Integer> told = new ArrayList<Integer>();
        // The handler collects every message the map controller sends, so state-change and
        // long-press messages can be checked later.
        map.getController().setMessageHandler(new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message msg) {
                told.add(msg.what);
            }
        });

        tap(widget("goto").realView_, 5, 5);
        tap(widget("traffic").realView_, 5, 5);
        // The cache index end is read before tiles load, so growth of the on-card cache can be
        // seen.
        long cached = MapCacheManager.lIndexEnd;
        until(host, () -> draw(host).bitmaps(512, 512) >= 2 && draw(host).bitmaps(256, 256) >= 2);
        assertTrue(draw(host).bitmaps(512, 512) >= 2); // the tiles of 王府井 at level 15
        assertTrue(draw(host).bitmaps(256, 256) >= 2); // and their traffic
        assertTrue(MapCacheManager.lIndexEnd > cached); // kept on the SD card
        assertTrue(told.contains(Constant.MAP_STATE_CHANGE));

        map.requestFocus();
        GeoPoint at = map.getMapCenter();
        // The map must have focus to get the key. The right D-pad key moves the centre east.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(map.getMapCenter().getLongitudeE5() > at.getLongitudeE5());
        at = map.getMapCenter();
        long t = SystemClock.uptimeMillis();
        // The finger moves 150 px left in 30 ms. The fling then carries on over 10 frames and must
        // move the centre more than 0.001° east.
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 250, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 150, 200, 0));
        map.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 200, 0));
        frames(host, 10);
        assertTrue(map.getMapCenter().getLongitudeE5() > at.getLongitudeE5() + 100); // flung east

        t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // The finger is held for 19 frame steps, about 950 ms of looper time, before the up. This
        // produces the long-press message.
        frames(host, 20);
        map.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 100, 100, 0));
        assertTrue(told.contains(Constant.MapMsg.MSG_LONGPRESS));

        // The traffic workers are held with their tiles (the race is otherwise microseconds wide): the dispatcher
        // must hand out a tile while none is free, one worker having left the request list but not let its tile go
        List<Thread> fetchers = new ArrayList<Thread>();
        // The traffic workers are found by their class's simple name among all live threads, and
        // exactly four are expected.
        for (Thread th : Thread.getAllStackTraces().keySet()) {
            if (th.getClass().getSimpleName().equals("TrafficFetchThread")) {
                fetchers.add(th);
            }
        }
        assertEquals(4, fetchers.size());
        fetchers.forEach(Thread::suspend);
        // The first ImageButton under the map is zoom in, taking the map from 15 to 16.
        find(map, ImageButton.class).performClick(); // zoom in
        frames(host, 10);
        assertEquals(16, map.getZoomLevel());
        t = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(fingers(t, t, MotionEvent.ACTION_DOWN, 140, 200));
        // The fingers start 40 px apart and end 120 px apart, which opens the pinch by one level
        // to 17.
        map.dispatchTouchEvent(fingers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << 8), 140, 200, 180, 200));
        map.dispatchTouchEvent(fingers(t, t + 20, MotionEvent.ACTION_MOVE, 100, 200, 220, 200));
        map.dispatchTouchEvent(fingers(t, t + 30, MotionEvent.ACTION_POINTER_UP | (1 << 8), 100, 200, 220, 200));
        map.dispatchTouchEvent(fingers(t, t + 40, MotionEvent.ACTION_UP, 100, 200));
        frames(host, 10);
        assertEquals(17, map.getZoomLevel()); // pinched open
        drag(map, 300, 300, 20, 20); // and more tiles of level 17
        frames(host, 10);
        Thread.sleep(500); // each worker got a tile
        Thread w = fetchers.get(0);
        synchronized (w) { // w fetches its tile, leaves the request list, and is held before it lets the tile go
            w.resume();
            // The test holds w's monitor, so w stops when it tries to enter a block synchronized
            // on itself. The loop polls until w is blocked on exactly that monitor, and then w is
            // suspended before the lock is released.
            while (!waitsFor(w, w)) {
                Thread.sleep(5);
            }
            w.suspend();
        }
        Thread.sleep(500); // the next tile is handed out meanwhile
        fetchers.forEach(Thread::resume);
        // All workers are resumed, and frames run until every level-17 tile has its traffic layer.
        until(host, () -> trafficArrived(17));
        assertTrue(trafficArrived(17)); // every traffic tile requested

        tap(widget("save").realView_, 5, 5);
        GeoPoint saved = map.getMapCenter();
        // The map is moved after saving, so the reloaded page must show the saved view and not the
        // current one.
        map.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        show("tilemap.xml");
        map = find(widget("host").realView_, com.veltebex.mapapi.MapView.class);
        assertEquals(17, map.getZoomLevel()); // the last view again
        assertNear(saved.getLatitudeE5(), saved.getLongitudeE5(), map.getMapCenter());
    }

    /** Whether the thread waits to enter the monitor of lock. */
    private static boolean waitsFor(Thread t, Object lock) {
        ThreadInfo info = ManagementFactory.getThreadMXBean().getThreadInfo(t.getId());
        // getLockInfo is read only when the thread is BLOCKED, which is when it has a lock to
        // report. The lock is matched by identity hash.
        return info.getThreadState() == Thread.State.BLOCKED
                && info.getLockInfo().getIdentityHashCode() == System.identityHashCode(lock);
    }

    /** Whether each tile of that level the map holds has its traffic layer (a tile may be held twice, once with it). */
    private static boolean trafficArrived(int level) {
        Set<String> tiles = new HashSet<String>(), traffic = new HashSet<String>();
        // Iterates a copy of the shared static tile list.
        for (Object o : new ArrayList<Object>(com.veltebex.mapapi.MapView.mapVector)) {
            GridMap tile = (GridMap) o;
            if (tile.scale == level) {
                tiles.add(tile.url);
                if (tile.trafficdata != null) {
                    traffic.add(tile.url);
                }
            }
        }
        // An empty tile set gives false, so the check cannot pass before any level-17 tile exists.
        return !tiles.isEmpty() && traffic.equals(tiles);
    }

    /** The image buttons under root, in order. */
    private static List<ImageButton> buttons(View root, List<ImageButton> out) {
        // Collects the buttons in depth-first preorder, which is the order that the index-based
        // clicks below depend on.
        if (root instanceof ImageButton) {
            out.add((ImageButton) root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            buttons(((ViewGroup) root).getChildAt(i), out);
        }
        return out;
    }

    /** The map's overlay of that class. */
    private static <T> T overlay(com.veltebex.mapapi.MapView map, Class<T> type) {
        // Returns the first overlay of the class and fails the test if there is none.
        for (Object o : map.getOverlays()) {
            if (type.isInstance(o)) {
                return type.cast(o);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Where the point is drawn on the map. */
    private static Point at(com.veltebex.mapapi.MapView map, double lat, double lon) {
        // Degrees become integer units of 1e-5 by truncation, and the pixel position is written
        // into a new Point.
        return map.getProjection().toPixels(new GeoPoint((int) (lat * 1e5), (int) (lon * 1e5)), new Point());
    }

    @Test
    public void tileMapSearchesAndShowsOverlays() throws Exception {
        show("mapsearch.xml");
        // Each of these texts is what the page script wrote from the search result the server
        // returned.
        assertEquals("2|10|3|示例银行前门支行|nil|示例银行北京分行营业部|0", text("poi"));
        assertEquals("1|3路>2路|西直门-安定门|50", text("bus"));
        assertEquals("北京市,示例银行王府井支行附近0米", text("address"));
        View host = widget("host").realView_;
        com.veltebex.mapapi.MapView map = find(host, com.veltebex.mapapi.MapView.class);
        until(host, () -> draw(host).bitmaps(512, 512) >= 2);
        Drawn shown = draw(host);
        assertTrue(shown.bitmaps(512, 512) >= 2);
        // Paths drawn in opaque blue are the bus route.
        assertTrue(shown.colours.contains(0xFF0000FF)); // the bus route
        Point pin = at(map, 39.9088, 116.4102); // pushpin 北京分行营业部, its marker drawn standing on the point
        Rect marker = overlay(map, PushpinOverlay.class).getItem(0).getMarker(0).getBounds();
        assertEquals(pin.x, marker.centerX());
        // The marker is centred on the point in x, and its bottom edge is on the point.
        assertEquals(pin.y, marker.bottom);
        GeoPoint here = new GeoPoint(3990880, 11641020);
        new PushpinOverlay(null, Arrays.asList(new com.veltebex.mapapi.PushpinItem(here, "北京分行营业部", "东长安街1号")))
                .onTap(here, map); // no default marker, allowed
        com.veltebex.mapapi.PushpinItem own = new com.veltebex.mapapi.PushpinItem(here, "北京分行营业部", "东长安街1号");
        own.setMarker(activity.getResources().getDrawable(R.drawable.map_red_pin)); // a marker of its own, no default one
        PushpinOverlay mine = new PushpinOverlay(null, Arrays.asList(own));
        mine.setOnFocusChangeListener((source, item) -> { });
        mine.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)), map, false);
        int w = own.getMarker(0).getIntrinsicWidth(), h = own.getMarker(0).getIntrinsicHeight();
        // Example: a marker 20 × 30 has bounds that run from pin.x − 10 to pin.x + 10 and from
        // pin.y − 30 to pin.y.
        assertEquals(new Rect(pin.x - w / 2, pin.y - h, pin.x - w / 2 + w, pin.y), own.getMarker(0).getBounds());
        // A tap at the middle of the marker's height counts as a hit on the item.
        assertTrue(mine.onTap(map.getProjection().fromPixels(pin.x, pin.y - h / 2), map));

        PoiOverlay pois = overlay(map, PoiOverlay.class);
        List<String> events = new ArrayList<String>();
        pois.setPoiMessageListener((mapView, overlay, index, type) -> events.add(type + ":" + index));
        List<ImageButton> b = buttons(map, new ArrayList<ImageButton>()); // zoom in, out; POI list, prev, next; route ...
        // Two clicks on next give events 3:1 and 3:2, and at the last item next is disabled. Prev
        // then gives 2:1 and the list button gives 1:1.
        b.get(4).performClick();
        b.get(4).performClick();
        assertFalse(b.get(4).isEnabled());
        b.get(3).performClick();
        b.get(2).performClick();
        assertEquals(Arrays.asList("3:1", "3:2", "2:1", "1:1"), events);
        assertEquals("示例银行崇文门支行", pois.getFocus().getTitle());
        com.veltebex.mapapi.RouteOverlay route = overlay(map, com.veltebex.mapapi.RouteOverlay.class);
        List<String> stops = new ArrayList<String>();
        route.setRouteMessageListener((mapView, overlay, type, index) -> stops.add(type + ":" + index));
        b.get(7).performClick(); // route next
        // Moving the focus to the last stop disables next. Prev and list then add 2:1 and 1:1.
        route.setLastFocusedIndex(2); // the last stop
        assertFalse(b.get(7).isEnabled());
        b.get(6).performClick(); // route prev
        b.get(5).performClick(); // route list
        assertEquals(Arrays.asList("3:1", "2:1", "1:1"), stops);

        Point start = at(map, 39.9400, 116.3530); // 西直门, where the route boards
        // A tap on the boarding stop opens the map's info dialog with the stop's name and line.
        tap(map, start.x, start.y);
        assertEquals("西直门", ((TextView) map.findViewById(R.id.dialog_title)).getText().toString());
        assertEquals("3路", ((TextView) map.findViewById(R.id.dialog_info)).getText().toString());

        fix(LocationManager.GPS_PROVIDER, 39.90625, 116.40625);
        StartApp.runLooper(100);
        Point me = at(map, 39.90625, 116.40625);
        int on = 0, off = 0;
        // Twelve samples taken 150 ms apart. Whenever the dot of colour 0xFF2060E0 is drawn it
        // must be at the fix's pixel, and the test needs at least one sample with the dot and one
        // without.
        for (int i = 0; i < 12; i++) { // the dot blinks
            Thread.sleep(150);
            StartApp.runLooper(10);
            Point dot = draw(host).circles.get(0xFF2060E0);
            if (dot != null) {
                assertEquals(me, dot); // drawn on the fix
                on++;
            } else {
                off++;
            }
        }
        assertTrue(on > 0 && off > 0);
        overlay(map, com.veltebex.mapapi.MyLocationOverlay.class).disableMyLocation(); // its blink would draw into later tests

        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) { // a double tap zooms in
            // Two taps at the same point, 200 ms apart, count as a double tap. After 500 ms the
            // map is at level 12.
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i, MotionEvent.ACTION_DOWN, 300, 60, 0));
            map.dispatchTouchEvent(MotionEvent.obtain(t, t + 200 * i + 50, MotionEvent.ACTION_UP, 300, 60, 0));
        }
        StartApp.runLooper(500); // the page keeps redrawing here, so the clock is moved by runLooper
        assertEquals(12, map.getZoomLevel());

        // Inflating with the map as parent gives the map's own LayoutParams class.
        View sheet = android.view.LayoutInflater.from(activity).inflate(R.layout.alert1, map, false); // a layout for the map
        assertTrue(sheet.getLayoutParams() instanceof com.veltebex.mapapi.MapView.LayoutParams);
        map.addView(new View(activity)); // given the map's default layout parameters
    }

    @Test
    public void googlePointViewerAndWebPageGeolocation() throws Exception {
        // The point to show is passed as string extras on the activity's intent before the page
        // loads.
        activity.getIntent().putExtra("latitude", "39.9088").putExtra("longitude", "116.4102").putExtra("title", "北京分行营业部");
        show("geo.xml");
        com.google.android.maps.MapView viewer = (com.google.android.maps.MapView) widget("gmap").realView_;
        // The point is given in units of 1e-6 degree, and the viewer draws it at the centre of the
        // view.
        Point pin = viewer.getProjection().toPixels(new com.google.android.maps.GeoPoint(39908800, 116410200), null);
        assertEquals(new Point(viewer.getWidth() / 2, viewer.getHeight() / 2), pin); // the point of the extras in the middle
        assertEquals(1, draw(viewer).bitmaps(20, 20)); // under its pin
        assertEquals("0,0", text("viewerAt")); // no fix yet
        assertEquals("0,0", text("pageAt"));
        fix(LocationManager.GPS_PROVIDER, 39.90625, 116.40625);
        StartApp.runLooper(100);
        tap(widget("locate").realView_, 5, 5);
        assertEquals("39.90625,116.40625", text("viewerAt"));
        assertEquals("39.90625,116.40625", text("pageAt"));
        WebView web = find(widget("host").realView_, WebView.class);
        // Once the page has a fix, its web view is told through a javascript: URL that calls
        // located.
        assertEquals("javascript:located(0, Position)", shadowOf(web).getLastLoadedUrl());
    }
}

