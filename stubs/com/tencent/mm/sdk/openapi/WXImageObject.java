// Stand-in for the WeChat (Tencent mm) open SDK's WXImageObject (outside code that can't be had).
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import com.tencent.mm.sdk.platformtools.Util;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public byte[] imageData;

    public WXImageObject(Bitmap bmp) {
        imageData = Util.bmpToByteArray(bmp, false);
    }
}
