/*
 * The load, play and stop calls are posted to the activity's UI thread, so they return to the page
 * at once and run in posting order; pause, resume and dispose run directly on the bridge thread
 * instead.
 */
package unnamed;

import com.zalnolia.tools.ui.LPWebView;
import android.webkit.JavascriptInterface;
import org.json.JSONObject;
import com.zalnolia.tools.utils.Utils;

/**
 * The page script's EMPVideo object, played by the web view's EmpVideo.
 */
public class JsVideoInterface {

    final LPWebView owner;

    public JsVideoInterface(LPWebView owner) {
        this.owner = owner;
    }

    // 页面 JS 的 EMPVideo 对象 (Video 包装见 LPWebView.addVideoInterface); 播放窗口在界面线程里建

    @JavascriptInterface
    public void load(final String path, final String callBack) {
        owner.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                LPWebView.getVideo(owner).load(path, callBack);
            }
        });
    }

    /** pos: "{x:..,y:..,width:..,height:..}" */
    @JavascriptInterface
    public void play(final String pos) {
        owner.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // Missing keys default to 0 through optInt, so "{x:10,y:20}" plays at 10,20
                    // with width and height 0; malformed JSON is logged and nothing plays.
                    JSONObject p = new JSONObject(pos);
                    LPWebView.getVideo(owner).play(p.optInt("x"), p.optInt("y"), p.optInt("width"), p.optInt("height"));
                } catch (Exception e) {
                    Utils.printException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        owner.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                LPWebView.getVideo(owner).stop();
            }
        });
    }

    /**
     * Not posted, unlike load, play and stop, so this can run before those earlier calls have
     * executed on the UI thread.
     */
    @JavascriptInterface
    public void pause() {
        LPWebView.getVideo(owner).pause();
    }

    @JavascriptInterface
    public void resume() {
        LPWebView.getVideo(owner).resume();
    }

    @JavascriptInterface
    public void dispose() {
        LPWebView.getVideo(owner).dispose();
    }
}
