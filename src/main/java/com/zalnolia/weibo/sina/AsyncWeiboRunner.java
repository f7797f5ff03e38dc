/*
 * Runs a Weibo API request off the calling thread and hands the response text or a WeiboException
 * to a RequestListener.
 */
package com.zalnolia.weibo.sina;

import android.content.Context;

/**
 * 异步调用微博API
 */
public class AsyncWeiboRunner {
    
    private Weibo mWeibo;

    public AsyncWeiboRunner(Weibo weibo) {
        this.mWeibo = weibo;
    }

    /**
     * 异步请求接口
     * @param context application context
     * @param url request url
     * @param parameters 请求参数
     * @param httpMethod 请求方式
     * @param listener 请求结果回调接口
     */
    public void request(final Context context, final String url, 
            final WeiboParameters parameters, final String httpMethod, final RequestListener listener) {
        // Each call starts a new thread that passes the wrapped Weibo's access token, read when
        // the thread runs; the listener is called on that thread, not the caller's.
        new Thread() {
            @Override public void run() {
                try {
                    String resp = mWeibo.request(context, url, parameters, httpMethod, mWeibo.getAccessToken());
                    listener.onComplete(resp);
                } catch (WeiboException e) {
                    listener.onError(e);
                }
            }
        }.start();
    }

    /**
     * Receives the raw response body, or the failure.
     */
    public static interface RequestListener {
        public void onComplete(String response);
        public void onError(WeiboException e);
        
    }
}
