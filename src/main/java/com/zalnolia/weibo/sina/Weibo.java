/*
 * Keeps one shared client whose app key and secret are static, alongside the current token and
 * redirect URL. The first getInstance reads the server address from the asset config and derives
 * the API base and the authorize URL from it. authorize needs setupConsumerConfig and
 * setRedirectUrl to have run first, because it encodes both values into the implicit-grant URL
 * before handing that URL to WebOauth. request runs a blocking HttpURLConnection call that sends
 * GET parameters in the query, POST parameters as a form, or a multipart body when a picture path
 * is given. It turns any answer other than 200 into a WeiboException built from the JSON error
 * body.
 */
package com.zalnolia.weibo.sina;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalnolia.tools.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sina Weibo client (singleton): app key, access token, OAuth2 authorization and API requests.
 */
public class Weibo {

    /** Config.txt key of the Weibo server address, e.g. "https://api.weibo.com". */
    private static final String SERVER_CONFIG_KEY = "WEIBO_SERVER_URI";

    /** API base, ends with "/2/". Set when the instance is created. */
    public static String SERVER = "";

    public static String URL_OAUTH2_ACCESS_AUTHORIZE = "";

    /**
     * Static, so setupConsumerConfig on the instance changes what the static getAppKey returns.
     */
    private static String APP_KEY = "";

    private static String APP_SECRET = "";

    private static Weibo mWeiboInstance = null;

    /**
     * request takes its token as an argument; this field is only held through setAccessToken and
     * getAccessToken.
     */
    private Token mAccessToken = null;

    private String mRedirectUrl;

    private Weibo() {
    }

    /**
     * Synchronized so that concurrent first calls create one instance and set the static URLs
     * once.
     */
    public synchronized static Weibo getInstance() {
        if (null == mWeiboInstance) {
            // The config value must have no trailing slash, because "/2/" and "/oauth2/authorize"
            // are appended to it directly.
            String server = Utils.getConfigStringFormAsset(null, SERVER_CONFIG_KEY);
            SERVER = server + "/2/";
            URL_OAUTH2_ACCESS_AUTHORIZE = server + "/oauth2/authorize";
            mWeiboInstance = new Weibo();
        }
        return mWeiboInstance;
    }

    public void setupConsumerConfig(String consumerKey, String consumerSecret) {
        APP_KEY = consumerKey;
        APP_SECRET = consumerSecret;
    }

    public static String getAppKey() {
        return APP_KEY;
    }

    public void setRedirectUrl(String redirectUrl) {
        mRedirectUrl = redirectUrl;
    }

    public void setAccessToken(Token token) {
        mAccessToken = token;
    }

    public Token getAccessToken() {
        return mAccessToken;
    }

    /**
     * Opens the OAuth2 (implicit grant) page in a web view inside sina; the result goes to
     * listener.
     */
    public void authorize(Sina sina, Activity activity, WeiboDialogListener listener) {
        // Parameters are encoded in the order they are added.
        WeiboParameters params = new WeiboParameters();
        params.add("client_id", APP_KEY);
        // The "token" response type makes the server return the token in the redirect, which
        // WebOauth then parses.
        params.add("response_type", "token");
        params.add("redirect_uri", mRedirectUrl);
        params.add("display", "mobile");
        String url = URL_OAUTH2_ACCESS_AUTHORIZE + "?" + params.encodeUrl();
        // The WebOauth is stored on sina so the view keeps a handle to it, for example for
        // destroyWebView.
        sina.webOauth = new WebOauth(sina, activity, url, mRedirectUrl, listener);
    }

    /**
     * Synchronous API call. The access token is added to params. GET sends the parameters in the
     * query, POST as a form, or as multipart/form-data when there is a "pic" parameter (a file
     * path, uploaded as part "pic").
     *
     * @return the response body
     * @throws WeiboException on I/O failure or a non-200 answer (message = the server's "error")
     */
    public String request(Context context, String url, WeiboParameters params, String httpMethod,
            Token token) throws WeiboException {
        // This adds an entry to the caller's params, so reusing one params object across two calls
        // sends access_token twice.
        if (null != token) {
            params.add("access_token", token.getToken());
        }
        try {
            HttpURLConnection conn;
            if ("GET".equals(httpMethod)) {
                // For GET the token travels in the query along with the other parameters, and
                // there is no body.
                conn = (HttpURLConnection) new URL(url + "?" + params.encodeUrl()).openConnection();
            } else {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setRequestMethod(httpMethod);
                conn.setDoOutput(true);
                // Only the first "pic" entry is used; an empty or missing value selects the plain
                // form body.
                String pic = params.getValue("pic");
                if (TextUtils.isEmpty(pic)) {
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = conn.getOutputStream();
                    // The form body uses the same key=value&... encoding as the GET query.
                    os.write(params.encodeUrl().getBytes("UTF-8"));
                    os.close();
                } else {
                    writeMultipart(conn, params, new File(pic));
                }
            }
            int code = conn.getResponseCode();
            // Status 400 and above is read from the error stream. read returns "" when that stream
            // is null, so the body may be empty.
            String resp = read(code >= 400 ? conn.getErrorStream() : conn.getInputStream());
            conn.disconnect();
            // Any status other than 200 is an error, including other 2xx codes.
            if (code != HttpURLConnection.HTTP_OK) {
                // 服务器错误格式: {"error":"..","error_code":..}
                try {
                    JSONObject json = new JSONObject(resp);
                    // For example, status 400 with body {"error":"x"} gives message "x" and code
                    // 400. A WeiboException thrown here is not caught by the JSONException handler
                    // below.
                    throw new WeiboException(json.getString("error"), json.optInt("error_code", code));
                } catch (JSONException e) {
                    // Reached when the body is not JSON or has no "error" key, e.g. "HTTP 502 "
                    // followed by the raw body.
                    throw new WeiboException("HTTP " + code + " " + resp, code);
                }
            }
            return resp;
        } catch (IOException e) {
            // Wraps I/O failures, including a missing pic file; the status code then stays at its
            // default of -1.
            throw new WeiboException(e);
        }
    }

    private static void writeMultipart(HttpURLConnection conn, WeiboParameters params, File pic)
            throws IOException {
        // The current time makes the boundary differ from call to call.
        String boundary = "----WeiboBoundary" + System.currentTimeMillis();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream os = conn.getOutputStream();
        for (int i = 0; i < params.size(); i++) {
            // The pic entry is skipped here and written last, as the file part.
            if ("pic".equals(params.getKey(i))) continue;
            // Text parts carry the raw value as UTF-8, without URL encoding.
            os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + params.getKey(i)
                    + "\"\r\n\r\n" + params.getValue(i) + "\r\n").getBytes("UTF-8"));
        }
        // The content type is guessed from the file name's extension; when no guess is possible,
        // application/octet-stream is used.
        String type = URLConnection.guessContentTypeFromName(pic.getName());
        os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"pic\"; filename=\""
                + pic.getName() + "\"\r\nContent-Type: " + (null != type ? type : "application/octet-stream")
                + "\r\n\r\n").getBytes("UTF-8"));
        FileInputStream fis = new FileInputStream(pic);
        byte[] buf = new byte[4096];
        int len;
        while ((len = fis.read(buf)) != -1) {
            os.write(buf, 0, len);
        }
        fis.close();
        // The closing boundary, ending in "--", terminates the multipart body.
        os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        os.close();
    }

    private static String read(InputStream is) throws IOException {
        // A null stream reads as an empty body.
        if (null == is) return "";
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = is.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        is.close();
        // The whole body is decoded as UTF-8 in one go.
        return bos.toString("UTF-8");
    }
}
