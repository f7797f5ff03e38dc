// Stand-in for the WeChat (Tencent mm) open SDK's BaseReq (outside code that can't be had).
package com.tencent.mm.sdk.openapi;

public abstract class BaseReq {
    public String transaction;

    public abstract int getType();
}
