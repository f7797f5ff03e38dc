package com.zalnolia.weibo.sina;

/**
 * The access token used to sign API requests.
 */
public class AccessToken extends Token {

    /**
     * Built from a known pair; the expiry stays 0, meaning unknown.
     */
    public AccessToken(String token, String secret) {
        super(token, secret);
    }
}
