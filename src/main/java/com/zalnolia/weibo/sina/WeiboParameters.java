/*
 * Holds parameters as two parallel lists, so order and duplicate keys are kept. encodeUrl produces
 * the URL-encoded query or form string used by Weibo, and decodeUrl parses such strings into a
 * Bundle for Token and WebOauth.
 */
package com.zalnolia.weibo.sina;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Request parameters, kept in the order they were added.
 */
public class WeiboParameters {

    /**
     * Index i of mKeys pairs with index i of mValues; add is the only method that keeps them in
     * step.
     */
    private ArrayList<String> mKeys = new ArrayList<String>();

    private ArrayList<String> mValues = new ArrayList<String>();

    public void add(String key, String value) {
        mKeys.add(key);
        mValues.add(value);
    }

    public int size() {
        return mKeys.size();
    }

    public String getKey(int i) {
        return mKeys.get(i);
    }

    public String getValue(int i) {
        return mValues.get(i);
    }

    /** Value of the first entry named key, or null. */
    public String getValue(String key) {
        // indexOf finds the first match, so later duplicates of a key are never returned here.
        int i = mKeys.indexOf(key);
        return i < 0 ? null : mValues.get(i);
    }

    /** "k1=v1&k2=v2" with UTF-8 url-encoded values. */
    public String encodeUrl() {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < mKeys.size(); i++) {
                // No leading "&"; with no entries the result is "".
                if (i > 0) sb.append('&');
                // URLEncoder turns spaces into "+", which matches form encoding.
                sb.append(URLEncoder.encode(mKeys.get(i), "UTF-8")).append('=')
                        .append(URLEncoder.encode(mValues.get(i), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    /** Parses "k1=v1&k2=v2" (url-encoded) into a Bundle. */
    public static Bundle decodeUrl(String s) {
        Bundle values = new Bundle();
        // A null input gives an empty Bundle.
        if (null == s) return values;
        try {
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                // Pairs with no "=" or an empty key are skipped; "a=" stores "a" mapped to "". A
                // later duplicate key overwrites an earlier one.
                if (eq > 0) {
                    // Only the first "=" splits the pair, so "a=b=c" maps "a" to "b=c".
                    values.putString(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return values;
    }
}
