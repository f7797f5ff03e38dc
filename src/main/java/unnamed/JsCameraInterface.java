package unnamed;

import com.zalnolia.tools.ui.LPWebView;
import android.webkit.JavascriptInterface;

/**
 * The page script's camera object, served by the web view's EmpCamera.
 */
public class JsCameraInterface {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;

    public JsCameraInterface(LPWebView owner, LPWebView.MyLPWebView webView) {
        this.owner = owner;
        this.innerWebView = webView;
    }

    /** 页面 JS 的 camera.takePicture(callback) */
    @JavascriptInterface
    public void takePicture(String callBack) {
        // The picture result reaches the page through callBack in innerWebView, not as a return
        // value.
        LPWebView.getCamera(owner).takePicture(innerWebView, callBack);
    }
}
