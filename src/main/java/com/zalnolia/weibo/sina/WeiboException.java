package com.zalnolia.weibo.sina;

/**
 * Error of a Weibo request or authorization. The message carries the server's "error" text.
 */
public class WeiboException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Stays -1 unless a code is passed, e.g. for the wrapped IOException.
     */
    private int mStatusCode = -1;

    public WeiboException(String msg) {
        super(msg);
    }

    /**
     * statusCode is whatever the caller passes; Weibo.request passes error_code or the HTTP
     * status.
     */
    public WeiboException(String msg, int statusCode) {
        super(msg);
        mStatusCode = statusCode;
    }

    public WeiboException(Exception cause) {
        super(cause);
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
