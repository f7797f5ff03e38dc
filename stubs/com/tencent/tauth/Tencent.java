// Stand-in for the Tencent QQ open SDK's Tencent entry class (outside code that can't be had): answers as on a
// device without the QQ app.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class Tencent {
    private final String appId_;
    /** The params of the last shareToQQ */
    public Bundle lastParams;

    private Tencent(String appId) {
        appId_ = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    /** QQ is not installed: the listener gets onError at once. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        lastParams = params;
        listener.onError(new UiError(-1, "QQ is not installed", "appId " + appId_ + " cannot share"));
    }
}
