// Stand-in for the Tencent QQ open SDK's IUiListener (outside code that can't be had).
package com.tencent.tauth;

import org.json.JSONObject;

public interface IUiListener {
    void onComplete(JSONObject response);

    void onError(UiError e);

    void onCancel();
}
