// Stand-in for the WeChat (Tencent mm) open SDK's WXTextObject (outside code that can't be had).
package com.tencent.mm.sdk.openapi;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;
}
