package com.zalnolia.weibo.sina;

/**
 * Network error of the authorization web view.
 */
public class DialogError extends Throwable {

    private static final long serialVersionUID = 1L;

    /**
     * Extends Throwable, not Exception, so a catch of Exception will not catch it.
     */
    public DialogError(String message) {
        super(message);
    }
}
