/*
 * The add, update and get calls are posted to the inner web view's queue, so they return to the
 * page at once and run later in the order posted; deleteData instead runs directly on the bridge
 * thread and hands its result back to the script synchronously.
 */
package unnamed;

import com.zalnolia.tools.ui.LPWebView;
import android.webkit.JavascriptInterface;

/**
 * The page script's database object: name/value pairs kept in the web view's SqlDb.
 */
public class JsDatabaseInterface {

    final LPWebView owner;
    private final LPWebView.MyLPWebView innerWebView;

    public JsDatabaseInterface(LPWebView owner, LPWebView.MyLPWebView webView) {
        this.owner = owner;
        this.innerWebView = webView;
    }

    // 页面 JS 的 database 对象: 名值对存入 SqlDb, 成功后回调; 回调在界面线程里执行

    @JavascriptInterface
    public void addData(final String name, final String value, final String callBack) {
        // The parameters are final so the posted runnable can capture them; the SqlDb lookup
        // happens when the runnable runs, not when the page calls.
        innerWebView.post(new Runnable() {
            public void run() {
                LPWebView.getSqlDb(owner).addData(innerWebView, name, value, callBack);
            }
        });
    }

    @JavascriptInterface
    public void updateData(final String name, final String value, final String callBack) {
        innerWebView.post(new Runnable() {
            public void run() {
                LPWebView.getSqlDb(owner).updateData(innerWebView, name, value, callBack);
            }
        });
    }

    @JavascriptInterface
    public void getData(final String name, final String callBack) {
        innerWebView.post(new Runnable() {
            public void run() {
                LPWebView.getSqlDb(owner).getData(innerWebView, name, callBack);
            }
        });
    }

    /**
     * Because it is not posted, a delete can finish before an earlier add, update or get that is
     * still queued.
     */
    @JavascriptInterface
    public boolean deleteData(String name) {
        return LPWebView.getSqlDb(owner).deleteData(name);
    }
}
