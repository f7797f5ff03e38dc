// Stand-in for the WeChat (Tencent mm) open SDK's IWXAPIEventHandler (outside code that can't be had).
package com.tencent.mm.sdk.openapi;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
