/*
 * A Token built from an authorization result string, adding nothing to Token.
 */
package com.zalnolia.weibo.sina;

public class RequestToken extends Token {

    public RequestToken(String authResult) {
        super(authResult);
    }
}
