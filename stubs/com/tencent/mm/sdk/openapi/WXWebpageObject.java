// Stand-in for the WeChat (Tencent mm) open SDK's WXWebpageObject (outside code that can't be had).
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
}
