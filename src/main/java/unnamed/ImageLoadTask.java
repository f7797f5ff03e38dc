/*
 * Background task that fetches an image for an LPImageItem from the server's picture endpoint and
 * posts a BackgroundSetter to the UI thread. The image URL is sent as a "url=" form body,
 * AES-encrypted when the TLS version check selects it, and the reply is decrypted the same way.
 * The decoded bitmap goes into the item's unFocusImg_ before the UI runnable is posted.
 */
package unnamed;

import com.dalvanor.sme.ConfigManager;
import com.zalnolia.tools.clienthello.ClientHello;
import com.zalnolia.tools.crypto.AESCipher;
import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.httpconnect.HttpManager;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.ui.LPImageItem;
import com.zalnolia.tools.utils.Utils;

/**
 * 异步获取图片并设置为LPImageItem背景的任务
 *
 */
public class ImageLoadTask extends WaitDialog.Task {
    final LPImageItem item;
    private final String url;

    public ImageLoadTask(LPImageItem item, int taskId, String url) {
        super(taskId);
        this.item = item;
        this.url = url;
    }

    @Override
    public void run(WaitDialog wd) throws Exception {
        byte[] b = null;
        String temp = url;
        if (url.indexOf("ewp_local") == -1 && url.indexOf("http") == -1) {
            if (url.indexOf("http") == -1) {
                temp.concat(ConfigManager.SERVER_URI);
                temp.concat(Utils.getConfigStringFormAsset(item.getActivity(), "GET_PIC_URI"));
            }
        }
        {
            // Every URL, relative or containing "ewp_local" or "http", is fetched through the
            // server's picture endpoint made from SERVER_URI plus GET_PIC_URI.
            temp = ConfigManager.SERVER_URI;
            if (temp.endsWith("/")) {
                temp = temp.substring(0, temp.length() - 1);
            }
            temp += Utils.getConfigStringFormAsset(item.getActivity(), "GET_PIC_URI");
            String encodeUrl = "";
            // The body always has the form "url=<address>"; the prefix is added only when the
            // caller left it out, and the whole string is then passed through escapeHTML.
            if (url.startsWith("url=")) {
                encodeUrl = Utils.escapeHTML(url);
            } else {
                encodeUrl = Utils.escapeHTML("url=" + url);
            }
            try {
                // When mTlsVersion is at most TLS_VERSION_1_3, the request is encrypted with the
                // client key and IV, and the reply is expected as Base64 text encrypted with the
                // server key and IV.
                boolean isUseSSL = ClientHello.mTlsVersion <= ClientHello.TLS_VERSION_1_3;
                if (isUseSSL) {
                    encodeUrl = AESCipher.encrypt(encodeUrl, AESCipher.clientKey_, AESCipher.clientIv_);
                }
                HttpManager httpMgr = new HttpManager(item.getActivity());
                Object responseMsg = httpMgr.sendPostRequest(temp, encodeUrl, null, null, null);
                if (responseMsg != null) {
                    if (isUseSSL) {
                        responseMsg = AESCipher.decrypt(Base64.decodeToBytes(responseMsg.toString()),
                                AESCipher.serverKey_, AESCipher.serverIv_);
                    }

                    // Only a byte array reply is used; any other reply leaves b null.
                    if (responseMsg instanceof byte[]) {
                        b = (byte[]) responseMsg;
                    }
                }
                // The bitmap must be stored before the runnable is posted, because
                // BackgroundSetter reads item.unFocusImg_.
                item.unFocusImg_ = Utils.getBitmap(b);
                item.getActivity().runOnUiThread(new BackgroundSetter(this));
            } catch (Exception e) {
                // Failures are logged and not rethrown, so the item keeps its previous background.
                Utils.printException(e);
            }
        }
    }
}
