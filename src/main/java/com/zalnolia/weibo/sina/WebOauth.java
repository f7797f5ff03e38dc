/*
 * Shows the authorize page in a WebView that replaces the children of the given Sina view, and
 * turns the first navigation to a URL beginning with the redirect URL into one listener call. The
 * redirect is caught either in shouldOverrideUrlLoading or in onPageStarted; in both cases
 * handleRedirect merges the query and fragment parameters and picks onComplete, onCancel or
 * onWeiboException. A load failure goes to onError instead. The mDone flag is shared by
 * handleRedirect and onReceivedError, so whichever runs first is the only outcome the listener
 * sees. The static spinner is shown while pages load and dismissed when a page finishes or an
 * outcome is reached.
 */
package com.zalnolia.weibo.sina;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/**
 * OAuth2 authorization page shown in a WebView inside the Sina view. The redirect to the
 * redirect URL is intercepted (never loaded) and its parameters are handed to the listener.
 */
public class WebOauth {

    /** Shown while a page loads; shared, the listener dismisses it on failure. */
    public static ProgressDialog mSpinner;

    /**
     * Null after destroyWebView, which is how repeated destroy calls are recognised.
     */
    private WebView mWebView;

    /**
     * Matched as a prefix, so a URL made of this string followed by a query or a fragment counts
     * as the redirect.
     */
    private String mRedirectUrl;

    private WeiboDialogListener mListener;

    /** Set once the redirect has been handled, so the listener is called only once. */
    private boolean mDone = false;

    /**
     * Needed because JavaScript is switched on for the authorize page below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public WebOauth(Sina sina, Activity activity, String url, String redirectUrl,
            WeiboDialogListener listener) {
        mRedirectUrl = redirectUrl;
        mListener = listener;
        // Static, so each new instance replaces the dialog that any earlier instance showed and
        // dismissed.
        mSpinner = new ProgressDialog(activity);
        mSpinner.setMessage("Loading...");

        mWebView = new WebView(activity);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new OauthWebViewClient());
        // Existing children are removed so the web view fills the Sina view on its own.
        sina.removeAllViews();
        sina.addView(mWebView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        // Loading starts inside the constructor, so client callbacks can fire as soon as the
        // constructor returns.
        mWebView.loadUrl(url);
    }

    public void destroyWebView() {
        // Makes a second call a no-op.
        if (null == mWebView) return;
        mWebView.stopLoading();
        // The view is detached from its parent before destroy, and the field is cleared afterwards
        // so later calls stop at the null check.
        if (mWebView.getParent() instanceof ViewGroup) {
            ((ViewGroup) mWebView.getParent()).removeView(mWebView);
        }
        mWebView.destroy();
        mWebView = null;
    }

    /**
     * Reads the parameters of the redirect (query and fragment): access_token, expires_in,
     * remind_in, uid; or error, error_code, error_description.
     */
    private void handleRedirect(String url) {
        // Both interception paths may see the same redirect; the flag keeps it from being handled
        // twice.
        if (mDone) return;
        mDone = true;
        if (null != mSpinner) mSpinner.dismiss();

        Uri uri = Uri.parse(url);
        // decodeUrl returns an empty Bundle for a null part. Fragment values are added second, so
        // a key present in both parts keeps the fragment's value.
        Bundle values = WeiboParameters.decodeUrl(uri.getEncodedQuery());
        values.putAll(WeiboParameters.decodeUrl(uri.getEncodedFragment()));

        String error = values.getString("error");
        // With no "error" key the Bundle holds the token values and goes to onComplete unchanged.
        if (null == error) {
            mListener.onComplete(values);
        } else if ("access_denied".equals(error)) {
            mListener.onCancel();
        } else {
            String description = values.getString("error_description");
            // Stays -1 when error_code is absent, because parseInt of null also throws
            // NumberFormatException.
            int code = -1;
            try {
                code = Integer.parseInt(values.getString("error_code"));
            } catch (NumberFormatException e) {
                // no numeric error_code
            }
            // The description is preferred; without one, the bare error text becomes the message.
            mListener.onWeiboException(new WeiboException(null != description ? description : error, code));
        }
    }

    private class OauthWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading the redirect URL.
            if (url.startsWith(mRedirectUrl)) {
                handleRedirect(url);
                return true;
            }
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // 服务器 302 跳转可能不经过 shouldOverrideUrlLoading
            if (url.startsWith(mRedirectUrl)) {
                // Stops the redirect page before handling it, so it is never shown.
                view.stopLoading();
                handleRedirect(url);
                return;
            }
            super.onPageStarted(view, url, favicon);
            // After an outcome no new spinner is shown, even if more pages start.
            if (!mDone && null != mSpinner) mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            if (null != mSpinner) mSpinner.dismiss();
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // Errors that arrive after the redirect has been handled are ignored.
            if (mDone) return;
            mDone = true;
            if (null != mSpinner) mSpinner.dismiss();
            mListener.onError(new DialogError(description));
        }
    }
}
