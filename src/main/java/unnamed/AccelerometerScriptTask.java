/*
 * Timer task that pushes the latest accelerometer reading into a web page as a JavaScript
 * Acceleration constructor, then calls the page's callback with it. On a run that finds
 * EmpAccelerometer's first-start flag set, it clears that flag, looks up and registers the
 * accelerometer sensor with the EmpAccelerometer instance as listener, and zeroes the shared
 * static X/Y/Z values; later runs only read those statics. Each successful run loads two
 * javascript: URLs in order, so the constructor is defined before the callback receives it; any
 * exception sends the callback (0,null) instead.
 */
package unnamed;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.zalnolia.tools.ui.LPWebView;
import com.zalnolia.tools.ui.jsfunction.EmpAccelerometer;
import com.zalnolia.tools.utils.Utils;

import java.util.TimerTask;

public class AccelerometerScriptTask extends TimerTask {

    final EmpAccelerometer accelerometer;
    private final LPWebView.MyLPWebView webView;
    private final String callback;

    public AccelerometerScriptTask(EmpAccelerometer accelerometer, LPWebView.MyLPWebView webView, String callback) {
        this.accelerometer = accelerometer;
        this.webView = webView;
        this.callback = callback;
    }

    public void run() {
        try {
            // The first-start flag is static on EmpAccelerometer and is cleared before setup, so a
            // later timer tick sees false and skips straight to building the script.
            if (EmpAccelerometer.isFirstStart()) {
                EmpAccelerometer.setFirstStart(false);
                synchronized (this) {
                    // The sensor is looked up when not yet set, then registered.
                    if (EmpAccelerometer.getSensor(accelerometer) == null) {
                        // getDefaultSensor can return null on a device without an accelerometer;
                        // the check below then skips registration and the axis values stay as
                        // zeroed here.
                        EmpAccelerometer.setSensor(accelerometer, EmpAccelerometer.getSensorManager(accelerometer).getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                    }
                    if (EmpAccelerometer.getSensor(accelerometer) != null) {
                        // Registers the EmpAccelerometer as listener at game rate; the static axis
                        // values are read on every tick below.
                        EmpAccelerometer.getSensorManager(accelerometer).registerListener(accelerometer, EmpAccelerometer.getSensor(accelerometer), SensorManager.SENSOR_DELAY_GAME);
                    }
                    // Zeroed here, so the script built right after setup carries 0.0 for each axis
                    // unless another thread has already written a reading.
                    EmpAccelerometer.accelerometerX = 0.0f;
                    EmpAccelerometer.accelerometerY = 0.0f;
                    EmpAccelerometer.accelerometerZ = 0.0f;
                }
            }
            Object[] js = new Object[1];
            js[0] = accelerometer;
            // The axis values are baked into the constructor body as literals; its x, y, z
            // parameters are ignored and each setter throws, so page code sees read-only
            // properties. Example: an X of 1.5 yields " this._x = 1.5;".
            String script = "javascript:var Acceleration = function(x, y, z) {"
        + " this._x = "+String.valueOf(EmpAccelerometer.accelerometerX)+";"
        + " this.__defineGetter__(\"x\", function(){return this._x;});" 
        + " this.__defineSetter__(\"x\", function(cn){throw {message: \"Cannot modify the const attribute\"};});"
        + " this._y = "+String.valueOf(EmpAccelerometer.accelerometerY)+";"
        + " this.__defineGetter__(\"y\", function(){return this._y;});" 
        + " this.__defineSetter__(\"y\", function(cn){throw {message: \"Cannot modify the const attribute\"};});"
        + " this._z = "+String.valueOf(EmpAccelerometer.accelerometerZ)+";"
        + " this.__defineGetter__(\"z\", function(){return this._z;});" 
        + " this.__defineSetter__(\"z\", function(cn){throw {message: \"Cannot modify the const attribute\"};});"
        + " };";
            this.webView.loadUrl(script);
            Utils.printOutToConsole(script);

            // The callback receives the constructor itself, not an instance; a callback named
            // onAcc yields "javascript:onAcc(0,Acceleration)".
            script = "javascript:".concat(this.callback).concat("(0,Acceleration)");
            this.webView.loadUrl(script);
            Utils.printOutToConsole(script);
        }
        catch (Exception e) {
            // On any failure the page callback still runs, with null in place of the constructor.
            this.webView.loadUrl("javascript:".concat(this.callback).concat("(0,null)"));
            Utils.printException(e);
        }
    }
}
