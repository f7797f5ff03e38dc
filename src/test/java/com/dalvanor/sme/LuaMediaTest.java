/*
 * Checks the `audio`, `video`, `photo` and `accelerometer` objects of page scripts against
 * Robolectric shadows of the platform services they use. Before each test the launched activity is
 * kept, and the Java list `seen` is published as a Lua global, so a script can hand back the Java
 * object behind a handle with `seen:add(x)`. The tests can then inspect that object's shadow: a
 * sound pool, a media player, started activities, and sensor listeners. Host callbacks such as
 * surface creation or activity results are delivered by hand, and the looper is run before each
 * assertion.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.LuaPage.open;
import static com.dalvanor.sme.LuaPage.out;
import static com.dalvanor.sme.LuaPage.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.zalnolia.tools.offstore.OffStoreDownload;
import com.zalnolia.tools.ui.Component;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSoundPool;

/** audio, video, photo and accelerometer from page scripts, with the host's sound pool, media player, camera and album, and sensor. */
@RunWith(RobolectricTestRunner.class)
public class LuaMediaTest {
    /**
     * The activity returned by the launch; services, the cache dir, assets and started activities
     * are all looked up on it.
     */
    private EMPView activity;
    /** Java objects a page script hands over (seen:add(x)) */
    private final List<Object> seen = new ArrayList<Object>();

    @Before
    public void start() throws Exception {
        activity = StartApp.launch();
        StartApp.runLooper(100);
        // Pushing the list and then naming it makes it the Lua global `seen`; this must follow the
        // launch, which sets up `Component.LUASTATE`.
        Component.LUASTATE.pushObjectValue(seen);
        Component.LUASTATE.setGlobal("seen");
    }

    @Test
    public void audio() throws Exception {
        open("", "file:write('ding.mp3', 'clip') local h = audio:load('ding.mp3') seen:add(h)"
                + " audio:play(h, 3) audio:pause(h) audio:resume(h) audio:stop(h) audio:setVolume(h, 50)"
                + " out(audio:getVolume(h), audio:getMaxVolume(h), audio:getMinVolume(h), audio:load('nosuch.mp3'))"
                + " audio:dispose(h)");
        // `getVolume` after `setVolume(h, 50)` is expected to read 46 on a scale of 0 to 100.
        // Loading a file that does not exist yields nil.
        assertEquals("46,100,0,nil", out());
        ShadowSoundPool pool = shadowOf((SoundPool) seen.get(0));
        // Scripts write files under `OffStoreDownload.FILEROOT` in `write-resources`, so that is
        // the path the pool loaded 'ding.mp3' from.
        List<ShadowSoundPool.Playback> played = pool.getPathPlaybacks(OffStoreDownload.FILEROOT + "write-resources/ding.mp3");
        // `audio:play(h, 3)` means three plays, which the sound pool receives as two repeats (loop
        // 2).
        assertEquals(2, played.get(0).loop);
        // The script's volume also reaches the device music stream, which must read 7.
        assertEquals(7, ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void video() throws Exception {
        // an asset package holding assets/video/clip.mp4 (stored), added as the host adds an app's asset package
        File apk = new File(activity.getCacheDir(), "media.apk");
        // A stored zip entry needs its size and CRC set before `putNextEntry`, otherwise the
        // stream rejects it; 64 zero bytes are enough for the shadow player.
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
        ZipEntry clip = new ZipEntry("assets/video/clip.mp4");
        clip.setMethod(ZipEntry.STORED);
        clip.setSize(64);
        CRC32 crc = new CRC32();
        crc.update(new byte[64]);
        clip.setCrc(crc.getValue());
        zip.putNextEntry(clip);
        zip.write(new byte[64]);
        zip.close();
        activity.getAssets().addAssetPath(apk.getPath());
        // Every source gets a 5000 ms duration, so the shadow player can prepare any file it is
        // given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));

        // `video:play(nil)` must pass without an error, or the script would stop before the test
        // reads the player.
        open("", "v = video:load('clip.mp4') seen:add(v) video:play(v) video:play(nil)");
        MediaPlayer player = (MediaPlayer) seen.get(0);
        // a call in the wrong state throws, as on a device
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        SurfaceView surface = (SurfaceView) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // the host's surface comes up
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        StartApp.runLooper(50);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        // the user leaves (Home) and comes back: the surface goes and comes again, playback resumes
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Losing and regaining the surface, as when leaving and returning, must end in STARTED
            // again rather than stopped.
            callback.surfaceDestroyed(surface.getHolder());
            callback.surfaceCreated(surface.getHolder());
        }
        StartApp.runLooper(50);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
        run("video:pause(v)");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        run("video:stop(v)");
        // `video:stop` closes the video dialog and leaves the player in END.
        assertFalse(dialog.isShowing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void photoFromCameraAndAlbum() throws Exception {
        open("", "photo:photograph(function(p) out('camera', #p) end)");
        ShadowActivity shadow = shadowOf(activity);
        // The camera is started for a result with a content `Uri` in `EXTRA_OUTPUT`, which the
        // test writes a PNG into, as a camera app would, before delivering RESULT_OK.
        Intent camera = shadow.getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // the camera app writes through the content Uri it was given
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        writePhoto(activity.getContentResolver().openOutputStream(output));
        shadow.receiveResult(camera, Activity.RESULT_OK, null);
        StartApp.runLooper(50);
        // `#p` is the length of the photo data handed to the callback, so any positive number
        // shows that the image arrived.
        assertTrue(out().matches("camera,[1-9][0-9]*"));

        run("photo:photoalbum(function(p) out('album', #p) end)");
        Intent album = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, album.getAction());
        File picked = new File(activity.getCacheDir(), "picked.png");
        writePhoto(new FileOutputStream(picked));
        // The album returns the picked file as the result's data `Uri`.
        shadow.receiveResult(album, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        StartApp.runLooper(50);
        assertTrue(out().matches("album,[1-9][0-9]*"));
        // cancelled: the script gets ""
        run("photo:photoalbum(function(p) out('album', #p) end)");
        // A cancelled pick still calls the script back, with an empty value, so `#p` is 0.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        StartApp.runLooper(50);
        assertEquals("album,0", out());
    }

    private static void writePhoto(OutputStream out) throws Exception {
        // A 40x30 blank bitmap compressed to PNG; the stream is closed so the data is complete
        // before the result is delivered.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }

    @Test
    public void accelerometer() throws Exception {
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        // The shadow sensor manager has no accelerometer until one is added, and the script's
        // `startAccelerometer` needs one to register on.
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(sensor);
        // Setting the listener to a string ('x') must not replace the working function; only the
        // last function, which stores the three values in globals, receives the event.
        open("", "accelerometer:setListener(function() end) accelerometer:setAccelerometerInterval(0.05)"
                + " accelerometer:startAccelerometer() accelerometer:setListener('x')"
                + " accelerometer:setListener(function(a) x, y, z = a.accelerometerX, a.accelerometerY, a.accelerometerZ end)");
        StartApp.runLooper(200);
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[] { 1f, 2f, 9.5f }).build());
        StartApp.runLooper(200);
        run("accelerometer:stopAccelerometer() out(x, y, z)");
        // The sensor sent 1, 2 and 9.5; the script sees X and Y negated and Z unchanged.
        assertEquals("-1,-2,9.5", out());
        // `stopAccelerometer` unregisters from the sensor manager, leaving it with no listeners.
        assertTrue(shadowOf(sensors).getListeners().isEmpty());
    }
}
