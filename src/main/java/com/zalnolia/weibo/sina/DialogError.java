package com.zalnolia.weibo.sina;

/**
 * Network error of the authorization web view.
 */
public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    /** WebViewClient error code. */
    private int mErrorCode;

    private String mFailingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getFailingUrl() {
        return mFailingUrl;
    }
}
