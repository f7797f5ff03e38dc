/*
 * Runs the card-reader widget under Robolectric through its fenvetix Lua calls, on a page loaded
 * from the /fenvetix.xml resource. Readers are fed through a fake microphone: a ShadowAudioRecord
 * source provider hands each new AudioRecord the next queued recording. Headset plug events come
 * from sticky HEADSET_PLUG broadcasts. Results are read back from the label "out" that the page's
 * Lua callbacks write to. Before each test, the controller is reset, the app is launched, the page
 * is loaded and listening starts. After each test, the controller is destroyed, the audio source
 * is cleared and the FMSH device is detached, so no state carries into the next test.
 */
package com.dalvanor.sme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.AudioRecord;

import cn.com.fmsh.cube.device.DeviceManager;
import com.fenvetix.android.swiper.SwiperControllerState;
import com.fenvetix.android.swiper.SwiperType;
import com.fenvetix.audio.ReaderReply;
import com.zalnolia.tools.ui.Component;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * The card-reader widget (swiper) and its Lua (fenvetix:*) on a page. The readers answer through the microphone
 * (recorded replies built from the format each decoder reads), the headset jack through HEADSET_PLUG broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class CardReaderTest {

    @Before
    public void start() throws Exception {
        // Cleared so the controller each test checks is the one this launch creates, not one left
        // from an earlier test.
        EMPView.swiperController = null;
        StartApp.launch();
        StartApp.runLooper(200);
        page();
    }

    @After
    public void release() {
        if (EMPView.swiperController != null) {
            EMPView.swiperController.destory();
        }
        // Without this, the next test's AudioRecords would still read this test's recordings.
        ShadowAudioRecord.clearSource();
        DeviceManager.getInstance().getDevice().detach();
    }

    @Test
    public void setTypeChoosesTheReader() throws Exception {
        // Before any setType, the controller has type Q2_01.
        assertEquals(SwiperType.Q2_01, EMPView.swiperController.getSwiperType());
        // Snapshots the timer threads, so the ones new after switching to Q2_02 belong to that
        // reader.
        Set<Thread> before = timerThreads();
        lua("fenvetix:setType('card', 'Q2_02')");
        assertEquals(SwiperType.Q2_02, EMPView.swiperController.getSwiperType());
        Set<Thread> reader = timerThreads();
        reader.removeAll(before);
        lua("fenvetix:setType('card', 'Q2_03')");
        assertEquals(SwiperType.Q2_03, EMPView.swiperController.getSwiperType());
        // the reader let go stops watching the headset: its timer thread ends
        Thread timer = reader.iterator().next();
        // Gives the released reader's timer up to 1 s to end.
        timer.join(1000);
        assertFalse(timer.isAlive());
        // The PAY-Fi reader sits behind the Wi-Fi's DHCP gateway.
        android.net.DhcpInfo dhcp = new android.net.DhcpInfo();
        dhcp.gateway = 0x0100007f;
        org.robolectric.Shadows.shadowOf((android.net.wifi.WifiManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        lua("fenvetix:setType('card', 'PAYFi')");
        assertEquals(SwiperType.PAYFi, EMPView.swiperController.getSwiperType());
    }

    private static Set<Thread> timerThreads() {
        // Threads of a java.util.Timer are named "Timer-" plus a number unless given a name.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).collect(Collectors.toSet());
    }

    @Test
    public void swipeReachesOnDecodeCompleted() throws Exception {
        plug(true);
        // The first AudioRecord opened gets the KSN reply and the second the card reply; the
        // expected result joins the fields with "|".
        mic(false, ReaderReply.of(KSN_REPLY), ReaderReply.of(CARD_REPLY));
        lua("fenvetix:start('card')");
        assertEquals("622848******1234|2612|AB01FFFF005A|CBC30001020304050607", await("|"));
    }

    @Test
    public void badSwipeAndTimeout() throws Exception {
        plug(true);
        // The explicit empty recording, like an exhausted queue, reads as zeros, which the second
        // start ends as "timeout".
        mic(false, ReaderReply.of(KSN_REPLY), ReaderReply.of(new byte[] {'f'}), new short[0]);
        lua("fenvetix:start('card')");
        assertEquals("decode error", await("decode error"));
        // Runs the app 2.1 s between the decode error and the next start.
        StartApp.runLooper(2100);
        lua("fenvetix:start('card')");
        assertEquals("timeout", await("timeout"));
    }

    @Test
    public void getKsnCallsBack() throws Exception {
        plug(true);
        mic(false, ReaderReply.of(KSN_REPLY), ReaderReply.of(KSN_REPLY));
        lua("fenvetix:getKsn('card', 'ksn')");
        assertEquals("ksn CBC30001020304050607", await("ksn"));
    }

    @Test
    public void stopAndDestory() throws Exception {
        plug(true);
        // With real-time reads each read blocks, so the reader is still waiting when stop is sent.
        mic(true, ReaderReply.of(KSN_REPLY));
        lua("fenvetix:start('card')");
        assertEquals("waiting", await("waiting"));
        lua("fenvetix:stop('card')");
        // Polls up to 100 times at 20 ms, about 2 s, for the controller to reach idle.
        for (int i = 0; i < 100 && EMPView.swiperController.getSwiperState() != SwiperControllerState.STATE_IDLE; i++) {
            StartApp.runLooper(20);
        }
        assertEquals(SwiperControllerState.STATE_IDLE, EMPView.swiperController.getSwiperState());
        // After destory, unplugging writes nothing, so "out" still holds "waiting".
        lua("fenvetix:startListener('card') fenvetix:destory('card')");
        plug(false);
        assertEquals("waiting", out());
    }

    @Test
    public void plugNotices() throws Exception {
        plug(true);
        // Appends the call's result to the label; "plugged 1" shows the plug notice wrote
        // "plugged" and the call returned 1.
        lua("out(out() .. ' ' .. fenvetix:isOnDevicePlugged('card'))");
        assertEquals("plugged 1", out());
        plug(false);
        lua("out(out() .. ' ' .. fenvetix:isOnDevicePlugged('card'))");
        assertEquals("unplugged 0", out());
    }

    @Test
    public void fmshReaderReadsCard() throws Exception {
        // Attaches the device the FMSH path reads; release detaches it again.
        DeviceManager.getInstance().getDevice().attach(
                new byte[] {(byte) 0xCB, (byte) 0xC3, 0, 1, 2, 3, 4, 5},
                new byte[] {0x62, 0x28, 0x48, 0x12, 0x34, 0x26, 0x12, 1, 2, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF});
        plug(true);
        // Wraps Lua out to remember whether "waiting" was ever written, since later events
        // overwrite the label.
        lua("local o = out function out(s) if s == 'waiting' then waited = s end return o(s) end");
        lua("fenvetix:setType('card', 'Q2_02') fenvetix:start('card')");
        assertEquals("622848******1234|26/12|ABCDEF|CBC3000102030405", await("|"));
        // every event reaches the page, not only the last one posted
        lua("out(waited)");
        assertEquals("waiting", out());
    }

    @Test
    public void mobjackReaderDecodesSwipeFromSamples() throws Exception {
        plug(true);
        short[] ksn = newland(NEWLAND_KSN);
        short[] card = newland(NEWLAND_CARD);
        // KSN samples, then 44100 zero samples (1 s at the 44100 Hz rate the mic uses), then the
        // card; Arrays.copyOf supplies the zeros.
        short[] session = Arrays.copyOf(ksn, ksn.length + 44100 + card.length);
        System.arraycopy(card, 0, session, ksn.length + 44100, card.length);
        // The first AudioRecord records the KSN reply alone; the second records the whole session.
        mic(true, ksn, session);
        lua("fenvetix:setType('card', 'Q2_03') fenvetix:start('card')");
        assertEquals("622848******1234|2612|ABFF|CBC30001020304050607", await("|"));
    }

    /** Fenvetix replies (AudioDecoder): KSN, and card data of format 0x36. */
    private static final byte[] KSN_REPLY = {'k', (byte) 0xCB, (byte) 0xC3, 0, 1, 2, 3, 4, 5, 6, 7};
    private static final byte[] CARD_REPLY = {0x36, 37, 19, 0,
            10, (byte) 0xCB, (byte) 0xC3, 0, 1, 2, 3, 4, 5, 6, 7,
            16, '6', '2', '2', '8', '4', '8', '*', '*', '*', '*', '*', '*', '1', '2', '3', '4',
            4, '2', '6', '1', '2',
            0,
            2, (byte) 0xAB, 0x01,
            3, (byte) 0xFF, (byte) 0xFF, 0x00,
            1, 0x5A};

    /** Newland replies (SignalDetector): KSN, and card data. */
    private static final byte[] NEWLAND_KSN = {1, (byte) 0xCB, (byte) 0xC3, 0, 1, 2, 3, 4, 5, 6, 7};
    private static final byte[] NEWLAND_CARD = {2, (byte) 0xCB, (byte) 0xC3, 0, 1, 2, 3, 4, 5, 6, 7, 37, 19, 0,
            2, 0x12, 0x34,
            16, '6', '2', '2', '8', '4', '8', '*', '*', '*', '*', '*', '*', '1', '2', '3', '4',
            4, '2', '6', '1', '2',
            0,
            2, (byte) 0xAB, (byte) 0xFF};

    /**
     * A newland reader's reply as the microphone records it (the format SignalDetector reads): F2F at 20 samples a
     * bit, 16 zero bits, the frame A5 length payload checksum 5A (low bit first), 8 zero bits, after 0.1 s of silence.
     */
    private static short[] newland(byte[] payload) {
        // The frame is the payload plus 5 bytes: A5, a two-byte big-endian length, the payload, a
        // checksum, then 5A; an 11-byte payload gives a 16-byte frame with length bytes 0 and 11.
        byte[] frame = new byte[payload.length + 5];
        frame[0] = (byte) 0xA5;
        frame[1] = (byte) (payload.length >> 8);
        frame[2] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 3, payload.length);
        // The checksum XORs the length bytes and the payload, leaving out the leading A5.
        for (int i = 1; i < payload.length + 3; i++) {
            frame[payload.length + 3] ^= frame[i];
        }
        frame[payload.length + 4] = 0x5A;
        // A 16-byte frame gives 16 + 128 + 8 = 152 bits, or 3040 samples, which with 4410 silent
        // samples on each side makes 11860 samples.
        int bits = 16 + frame.length * 8 + 8;
        short[] pcm = new short[4410 + bits * 20 + 4410];
        short level = 12000;
        for (int b = 0; b < bits; b++) {
            // The 16 leading and 8 trailing bits are zero; the rest take bits of each frame byte
            // from the low bit up.
            int bit = b < 16 || b >= 16 + frame.length * 8 ? 0 : (frame[(b - 16) / 8] >> ((b - 16) % 8)) & 1;
            for (int i = 0; i < 20; i++) {
                // The level flips at the start of every 20-sample cell and again at sample 10 for
                // a 1, so a 0 is one long half-cycle and a 1 is two short ones.
                if (i == 0 || (i == 10 && bit == 1)) {
                    level = (short) -level;
                }
                pcm[4410 + b * 20 + i] = level;
            }
        }
        return pcm;
    }

    /** Loads the test page: the card-reader widget "card" and the label "out" its Lua callbacks write to. */
    private static void page() throws Exception {
        try (InputStream in = CardReaderTest.class.getResourceAsStream("/fenvetix.xml")) {
            // The page XML goes inside a Lua long bracket, so its quotes and brackets need no
            // escaping.
            lua("location:replace([==[" + new String(in.readAllBytes(), StandardCharsets.UTF_8) + "]==])");
        }
        StartApp.runLooper(300);
        // Listening starts only after the page has had 300 ms to load.
        lua("fenvetix:startListener('card')");
    }

    private static void lua(String code) {
        Component.LUASTATE.LdoString(code);
    }

    /** The headset jack: a sticky HEADSET_PLUG broadcast (with microphone), as Android sends it. */
    private static void plug(boolean in) throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setWiredHeadsetOn(in);
        context.sendStickyBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG)
                .putExtra("state", in ? 1 : 0).putExtra("microphone", 1));
        StartApp.runLooper(100);
    }

    /**
     * The microphone: each AudioRecord opened records the next of the given recordings, then silence. In real time
     * reads block for the time they cover, else they return at once.
     */
    private static void mic(boolean realTime, short[]... recordings) {
        Deque<short[]> next = new ArrayDeque<>(Arrays.asList(recordings));
        Map<AudioRecord, ShadowAudioRecord.AudioRecordSource> sources = new HashMap<>();
        // computeIfAbsent keeps one source per AudioRecord, so repeated reads carry on through the
        // same recording; pos is a one-element array so the inner class can advance it.
        ShadowAudioRecord.setSourceProvider(record -> sources.computeIfAbsent(record, r -> {
            short[] samples = next.isEmpty() ? new short[0] : next.poll();
            int[] pos = {0};
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) {
                        data[offset + i] = pos[0] < samples.length ? samples[pos[0]++] : 0;
                    }
                    if (realTime) {
                        try {
                            // Sleeps for the time the samples cover at 44100 Hz: 4410 shorts take
                            // 100 ms; an interrupted sleep returns 0 shorts read.
                            Thread.sleep(size * 1000L / 44100);
                        } catch (InterruptedException e) {
                            return 0;
                        }
                    }
                    return size;
                }
            };
        }));
    }

    /** Runs the app until the label "out" holds text containing mark (at most 10 s); returns the text. */
    private static String await(String mark) throws InterruptedException {
        String text = "";
        // Returns the last text even when mark never appears, so a failed assertion shows what the
        // label held.
        for (int i = 0; i < 500 && !text.contains(mark); i++) {
            StartApp.runLooper(20);
            text = out();
        }
        return text;
    }

    private static String out() {
        for (Object o : Component.VWIDGETARRAY) {
            Component c = (Component) o;
            if ("out".equals(c.getPropertyByName("name"))) {
                // A label with no text reads as "".
                String text = c.getPropertyByName("text");
                return text == null ? "" : text;
            }
        }
        return "";
    }
}
