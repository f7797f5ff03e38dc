// Stand-in for the WeChat (Tencent mm) open SDK's IWXAPI (outside code that can't be had).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
    int getWXAppSupportAPI();

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
