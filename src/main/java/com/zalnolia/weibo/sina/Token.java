package com.zalnolia.weibo.sina;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * OAuth token with its secret and expiry time.
 */
public class Token {

    private String mToken = "";

    private String mSecret = "";

    /** Expiry as System.currentTimeMillis() value, 0 when unknown. */
    private long mExpiresIn = 0;

    /**
     * @param authResult "oauth_token=..&oauth_token_secret=.." (access_token and expires_in are
     *            taken as well)
     */
    public Token(String authResult) {
        Bundle values = WeiboParameters.decodeUrl(authResult);
        String token = values.getString("oauth_token");
        // oauth_token wins when present. Otherwise access_token is used, and "" when both are
        // missing.
        mToken = null != token ? token : values.getString("access_token", "");
        // A missing secret becomes "" rather than null.
        mSecret = values.getString("oauth_token_secret", "");
        setExpiresIn(values.getString("expires_in"));
    }

    /**
     * Stores both values as given, null included. The expiry stays 0.
     */
    public Token(String token, String secret) {
        mToken = token;
        mSecret = secret;
    }

    public String getToken() {
        return mToken;
    }

    public String getSecret() {
        return mSecret;
    }

    /**
     * @param expiresIn seconds from now, as the server sends it
     */
    public void setExpiresIn(String expiresIn) {
        // Null, empty or "0" leaves the old expiry as it is. "3600" gives now + 3,600,000 ms.
        // Non-numeric text throws NumberFormatException.
        if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
            mExpiresIn = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
        }
    }
}
