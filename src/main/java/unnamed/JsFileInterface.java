/*
 * Every call forwards to the owner's EmpFile, looked up at call time, with the inner web view and
 * the page's callback name; since every method returns void, results can reach the page only
 * through that callback. None of the calls is posted to the UI thread.
 */
package unnamed;

import com.zalnolia.tools.ui.LPWebView;
import android.webkit.JavascriptInterface;

/**
 * The page script's file object, served by the web view's EmpFile.
 */
public class JsFileInterface {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;

    public JsFileInterface(LPWebView owner, LPWebView.MyLPWebView webView) {
        this.owner = owner;
        this.innerWebView = webView;
    }

    // 页面 JS 的 file 对象: 读写 write-resources 下的文件, 结果回调页面函数

    @JavascriptInterface
    public void isExist(String path, String callBack) {
        LPWebView.getFile(owner).isExist(innerWebView, path, callBack);
    }

    @JavascriptInterface
    public void read(String path, String type, String callBack) {
        // The type string is passed through as given; any choice it drives is made inside EmpFile.
        LPWebView.getFile(owner).read(innerWebView, path, type, callBack);
    }

    @JavascriptInterface
    public void remove(String path, String callBack) {
        LPWebView.getFile(owner).remove(innerWebView, path, callBack);
    }

    @JavascriptInterface
    public void write(String path, String content, String callBack) {
        LPWebView.getFile(owner).write(innerWebView, path, content, callBack);
    }
}
