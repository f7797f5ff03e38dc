// Stand-in for the WeChat (Tencent mm) open SDK's SendMessageToWX (outside code that can't be had).
package com.tencent.mm.sdk.openapi;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public static final int WXSceneSession = 0;
        public static final int WXSceneTimeline = 1;

        public WXMediaMessage message;
        public int scene;

        @Override
        public int getType() {
            return 2; // send message to WeChat
        }
    }
}
