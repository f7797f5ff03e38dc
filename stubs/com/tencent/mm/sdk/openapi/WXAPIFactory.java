// Stand-in for the WeChat (Tencent mm) open SDK's WXAPIFactory (outside code that can't be had): the IWXAPI
// it makes answers as on a device without the WeChat app, and keeps the last request sent. (Whether WeChat is
// installed is the package manager's answer for com.tencent.mm; a test that installs it may set supportAPI.)
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

public class WXAPIFactory {
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new NoAppWXAPI(appId);
    }

    /** IWXAPI without WeChat on the device: support API 0, every request refused. */
    public static class NoAppWXAPI implements IWXAPI {
        public String appId;
        /** The API level of the installed WeChat, 0 when there is none */
        public int supportAPI;
        /** The last request handed to sendReq */
        public BaseReq lastReq;

        NoAppWXAPI(String appId) {
            this.appId = appId;
        }

        public int getWXAppSupportAPI() {
            return supportAPI;
        }

        public boolean sendReq(BaseReq req) {
            lastReq = req;
            return false;
        }

        /** Hands a response carried in the intent extras ("errCode", "errStr", "transaction") to the handler. */
        public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
            if (intent == null || !intent.hasExtra("errCode")) {
                return false;
            }
            BaseResp resp = new BaseResp();
            resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
            resp.errStr = intent.getStringExtra("errStr");
            resp.transaction = intent.getStringExtra("transaction");
            handler.onResp(resp);
            return true;
        }
    }
}
