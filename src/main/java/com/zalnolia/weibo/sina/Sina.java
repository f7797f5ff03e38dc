/*
 * Shows a Sina Weibo share screen and posts its text, with an optional downloaded picture.
 * authorizeAndpostWeibo runs OAuth first; AuthDialogListener.onComplete stores the access token in
 * the Weibo singleton and calls postWeibo, which builds the form from the Intent extras and starts
 * the image download. The share button passes the text and file path to share2weibo, which sends
 * them on an AsyncWeiboRunner thread with this view as listener. onComplete or onError then
 * deletes the temporary picture, enables the buttons again and leaves the page. allowPost_,
 * filePath, picFile and map are shared between the UI thread, the download task and the request
 * thread.
 */
package com.zalnolia.weibo.sina;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalvanor.sme.CGBUtils;
import com.dalvanor.sme.EMPView;
import com.dalvanor.sme.R;
import com.zalnolia.specialwidget.LPWeibo;
import com.zalnolia.tools.httpconnect.WaitDialog;
import com.zalnolia.tools.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class Sina extends LinearLayout implements AsyncWeiboRunner.RequestListener {
    
    EditText editText_ = null;
    
    Button shareWeibo_ = null;
    
    Button cancelWeibo_ = null;
    
    EMPView empView_;

    /**
     * Static, so each new Sina overwrites the key and secret for every instance;
     * authorizeAndpostWeibo passes them to the Weibo singleton.
     */
    public static String CONSUMER_KEY ;

    public static String CONSUMER_SECRET ;

    /**
     * Set from the OAuth response in AuthDialogListener.onComplete; empty until then.
     */
    public static String sina_access_token = "";

    WebOauth webOauth;
    
    Intent intent_;
    
    ImageView img = null;
    
    String imgSrc = null;

    /**
     * Local path of the downloaded picture; set in onSuccess only for a known image suffix and
     * cleared when the file is missing at share time. Null means a text-only post.
     */
    String filePath = null;

    /**
     * The File for filePath, made on the share click; onComplete and onError delete it after the
     * request.
     */
    File picFile = null;

    /**
     * Time of the last share click in milliseconds; it starts at 0, so the first click always
     * passes the one-second check.
     */
    public long lastTime;

    /**
     * False while a post is in flight; only the share click clears it, and onComplete, onError and
     * the cancel click set it back.
     */
    private boolean allowPost_ = true;

    /**
     * Bitmap for img: first a loading placeholder, then the decoded picture or a not-available
     * placeholder once the download task finishes.
     */
    Bitmap map;

    RelativeLayout parentLayout;

    private static final int DOWNLOAD_OK = 1;

    /**
     * Created with no Looper argument, so it delivers on the thread that constructs Sina;
     * DOWNLOAD_OK makes img show the current map.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what){
                case DOWNLOAD_OK:
                    empView_.runOnUiThread(new Runnable() {
                        public void run() {
                            img.setImageBitmap(map);
                            parentLayout.invalidate();
                        }
                    });
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };
    
    /**
     * Stores the host view, the intent with the share data, and the app key and secret; no view is
     * built until postWeibo runs.
     */
    public Sina(EMPView context, String key, String secret, final Intent intent) {
        super(context);
        empView_ = context;
        CONSUMER_KEY = key;
        CONSUMER_SECRET = secret;
        intent_ = intent;
    }
    
    /**
     * Configures the singleton with the consumer key, secret and redirect URL, then starts OAuth;
     * on success AuthDialogListener builds the share form.
     */
    public void authorizeAndpostWeibo() {
        Weibo weibo = Weibo.getInstance();
        weibo.setupConsumerConfig(CONSUMER_KEY, CONSUMER_SECRET);
        weibo.setRedirectUrl("https://api.weibo.com/oauth2/default.html");
        weibo.authorize(this, empView_, new AuthDialogListener());
    }
    
    /**
     * Builds the share form from the intent extras public, private, link, readonly, image and
     * title, replacing any views already in this layout.
     */
    public void postWeibo() {
        this.removeAllViews();
        String public_content = intent_.getStringExtra("public");
        String private_content = intent_.getStringExtra("private");
        String link = intent_.getStringExtra("link");
        boolean readonly = intent_.getBooleanExtra("readonly", false);
        imgSrc = intent_.getStringExtra("image");
        String title = intent_.getStringExtra("title");

        // The public text must hold this separator, and the trimmed private text is inserted in
        // its place. For example, public "A|$*|B", private " x " and link "L" give "AxBL" followed
        // by two spaces.
        String sep = "|$*|";
        if (null == public_content || -1 == public_content.indexOf(sep)) {
            CGBUtils.backToSpecifiedPage(-1, 1, null);
            EMPView.mid_.alert(empView_, empView_.getString(R.string.request_data_fail), false);
            return ;
        }
        
        String frontPart = public_content.substring(0, public_content.indexOf(sep));
        String endPart = public_content.substring(public_content.indexOf(sep) + sep.length());
        
        if (null == frontPart || null == endPart) {
            CGBUtils.backToSpecifiedPage(-1, -1, null);
            EMPView.mid_.alert(empView_, empView_.getString(R.string.request_data_fail), false);
            return ;
        }
        
        // A missing or empty private part ends the method the same way as a missing separator.
        if (null == private_content || 0 >= private_content.length()) {
            CGBUtils.backToSpecifiedPage(-1, 1, null);
            EMPView.mid_.alert(empView_, empView_.getString(R.string.request_data_fail), false);
            return ;
        }
        
        if (null == link) {
            link = "";
        }
        
        StringBuffer sb = new StringBuffer(frontPart);
        sb.append(private_content.trim()).append(endPart).append(link).append("  ");
        parentLayout = new RelativeLayout(empView_);
        
        final int ID_SUBTITLE = 1;
        final int ID_EDITTEXT = 2;
        final int ID_IMAGE = 3;
        final int ID_SHARE = 4;
        final int ID_CANCEL = 5;
        
        RelativeLayout.LayoutParams pmSubTitle = 
            new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        pmSubTitle.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        pmSubTitle.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        
        TextView subTitle = new TextView(empView_);
        subTitle.setText(title);
        subTitle.setTextSize(CGBUtils.getScaledValue(14.0F));
        subTitle.setTextColor(Color.WHITE);
        subTitle.setPadding(5, 10, 5, 10);
        subTitle.setId(ID_SUBTITLE);
        subTitle.setBackgroundColor(0xff4a4a52);
        parentLayout.addView(subTitle, pmSubTitle);
        
        RelativeLayout.LayoutParams pmEditText =
            new RelativeLayout.LayoutParams(
                LayoutParams.FILL_PARENT, CGBUtils.screenHeight_ * 2 / 5);
        pmEditText.addRule(RelativeLayout.BELOW, ID_SUBTITLE);
        pmEditText.addRule(RelativeLayout.ALIGN_LEFT, ID_SUBTITLE);


        // 设置编辑框
        editText_ = new EditText(empView_);
        editText_.setGravity(Gravity.TOP | Gravity.LEFT);
        editText_.setId(ID_EDITTEXT);
        editText_.setText(sb.toString());
        // In read-only mode the text can't take focus for editing, and a long press clears the
        // clipboard; returning false leaves the event unconsumed, so the view's own long-click
        // handling still runs.
        if (readonly) {
            editText_.setFocusable(false);
            editText_.setOnLongClickListener(new View.OnLongClickListener() {
                
                @Override
                public boolean onLongClick(View v) {
                    ClipboardManager cmb = (ClipboardManager) empView_.getSystemService(Context.CLIPBOARD_SERVICE); 
                    cmb.setText(null);
                    return false;
                }
            });
        }
        parentLayout.addView(editText_, pmEditText);

        // With an image URL, a placeholder is shown below the edit box and the download starts in
        // the background; the handler later swaps in the final bitmap.
        if (null != imgSrc) {
            
            RelativeLayout.LayoutParams pmImg = 
                new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
            pmImg.addRule(RelativeLayout.BELOW, ID_EDITTEXT);
            pmImg.addRule(RelativeLayout.ALIGN_LEFT, ID_EDITTEXT);
            
            img = new ImageView(empView_);
            img.setId(ID_IMAGE);
            map = CGBUtils.createImgWaitLoad(EMPView.mid_, empView_.getString(R.string.loading), 0x88888888, 80, 60);
            img.setImageBitmap(map);
            img.setScaleType(ImageView.ScaleType.FIT_CENTER);
            parentLayout.addView(img, pmImg);
            
            downloadImg(imgSrc);
        }

        // Both buttons sit below the image when there is one, else below the edit box. Each is two
        // fifths of the screen wide, with a side margin of a thirtieth of the width and a top
        // margin of a twentieth of the height: on a 480 by 800 screen that is 192 px wide, 16 px
        // and 40 px.
        RelativeLayout.LayoutParams pmCancel = 
            new RelativeLayout.LayoutParams(CGBUtils.screenWidth_ * 2 / 5, LayoutParams.WRAP_CONTENT);
        
        cancelWeibo_ = new Button(empView_);
        cancelWeibo_.setText(getResources().getString(R.string.cancel));
        cancelWeibo_.setId(ID_CANCEL);
        cancelWeibo_.setBackgroundDrawable(getResources().getDrawable(R.drawable.weibo_cancel));
        if (null != imgSrc) {
            pmCancel.addRule(RelativeLayout.BELOW, ID_IMAGE);
            pmCancel.addRule(RelativeLayout.ALIGN_RIGHT, ID_IMAGE);
        } else {
            pmCancel.addRule(RelativeLayout.BELOW, ID_EDITTEXT);
            pmCancel.addRule(RelativeLayout.ALIGN_RIGHT, ID_EDITTEXT);
        }
        pmCancel.setMargins(0, CGBUtils.screenHeight_ / 20, CGBUtils.screenWidth_ / 30, 0);
        
        parentLayout.addView(cancelWeibo_, pmCancel);
        
        // Cancel disables share, resets allowPost_ and leaves the page without posting.
        cancelWeibo_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareWeibo_.setEnabled(false);
                shareWeibo_.setFocusable(false);
                shareWeibo_.setFocusableInTouchMode(false);
                allowPost_ = true;
                CGBUtils.backToSpecifiedPage(-1, 1, null);
            }
        });
        
        RelativeLayout.LayoutParams pmShare = 
            new RelativeLayout.LayoutParams(CGBUtils.screenWidth_ * 2 / 5, LayoutParams.WRAP_CONTENT);
        
        shareWeibo_ = new Button(empView_);
        shareWeibo_.setText(getResources().getString(R.string.share));
        shareWeibo_.setId(ID_SHARE);
        shareWeibo_.setBackgroundDrawable(getResources().getDrawable(R.drawable.weibo_share));
        if (null != imgSrc) {
            pmShare.addRule(RelativeLayout.BELOW, ID_IMAGE);
            pmShare.addRule(RelativeLayout.ALIGN_LEFT, ID_IMAGE);
        } else {
            pmShare.addRule(RelativeLayout.BELOW, ID_EDITTEXT);
            pmShare.addRule(RelativeLayout.ALIGN_LEFT, ID_EDITTEXT);
        }
        pmShare.setMargins(CGBUtils.screenWidth_ / 30, CGBUtils.screenHeight_ / 20, 0, 0);
        parentLayout.addView(shareWeibo_, pmShare);
        
        shareWeibo_.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A click less than a second after the previous one is dropped but still moves
                // lastTime, so clicks at 0, 600 and 1500 ms post only the first. A negative
                // difference, from the clock going back, only resets lastTime.
                long currentTime = System.currentTimeMillis();
                long timedifference = currentTime - lastTime;
                if (timedifference < 0)
                    lastTime = currentTime;
                else if (timedifference < 1000) {
                    // 一秒内的重复点击直接忽略
                    lastTime = currentTime;
                    return;
                }
                else
                    lastTime = currentTime;
                
                // The text must be 1 to 140 characters; at 141 a toast is shown and nothing is
                // sent.
                if (null != editText_.getText().toString() && 0 < editText_.getText().toString().length()) {
                    if (editText_.getText().toString().length() > 140) {
                        LPWeibo.toastResult(empView_, empView_.getString(R.string.long_weibo_sinaqq), Toast.LENGTH_SHORT);
                        return;
                    }
                    
                    try {
                        // If the downloaded picture has vanished, a toast is shown and filePath is
                        // cleared, so the status goes out as text only.
                        if (null != imgSrc && null != filePath) {
                            picFile = new File(filePath);
                            if (!picFile.exists()) {
                                LPWeibo.toastResult(empView_, empView_.getString(R.string.sina_image_not_exist), Toast.LENGTH_SHORT);
                                filePath = null;
                            }
                        }
                        // Even if two clicks get past the one-second check, this flag lets only
                        // the first start a request until a reset.
                        if (allowPost_) {
                            allowPost_ = false;
                            // Both buttons are disabled while the status is sent. onComplete and
                            // onError enable them again.
                            shareWeibo_.setEnabled(false);
                            shareWeibo_.setFocusable(false);
                            shareWeibo_.setFocusableInTouchMode(false);
                            cancelWeibo_.setEnabled(false);
                            cancelWeibo_.setFocusable(false);
                            cancelWeibo_.setFocusableInTouchMode(false);
                            share2weibo(editText_.getText().toString(), filePath);   
                        }
                    } catch (Exception ex) {
                        Utils.printOutToConsole(ex.getMessage());
                    } finally {
                        // The downloaded image file is deleted once this click is handled, unless
                        // a post started: its upload reads the file, onComplete or onError deletes it.
                        if (null != imgSrc && null != picFile && allowPost_) {
                            File delFile = new File(picFile.getAbsolutePath());
                            if(delFile.exists()) delFile.delete();
                        }
                    }
                } else {
                    LPWeibo.toastResult(empView_, empView_.getString(R.string.pleaseInput), Toast.LENGTH_SHORT);
                }
            }
        });
        
        this.addView(parentLayout);
        this.invalidate();
        parentLayout.setBackgroundColor(Color.WHITE);
    }

    /**
     * Requires a token and at least text or a picture, otherwise throws WeiboException. It
     * reinstalls the token as a new AccessToken with the same token and secret, then sends through
     * upload when a picture path is given or update when not. Both return before the request
     * completes; the result arrives in onComplete or onError.
     */
    private void share2weibo(String content, String picPath) throws WeiboException {
    	
        Weibo weibo = Weibo.getInstance();
        if (TextUtils.isEmpty(weibo.getAccessToken().getToken()))
            throw new WeiboException("token can not be null!");
        
        if (TextUtils.isEmpty(content) && TextUtils.isEmpty(picPath))
            throw new WeiboException("weibo content can not be null!");
        
        AccessToken accessToken = new AccessToken(weibo.getAccessToken().getToken(), weibo.getAccessToken().getSecret());
        weibo.setAccessToken(accessToken);
        try {
            if (!TextUtils.isEmpty(weibo.getAccessToken().getToken())) {
                
                if (!TextUtils.isEmpty(picPath))
                    upload(weibo, Weibo.getAppKey(), picPath, content, "", "");
                else
                    update(weibo, Weibo.getAppKey(), content, "", "");
                
            }  else {
                LPWeibo.toastResult(empView_, empView_.getString(R.string.please_login), 0);
            }
        } catch (MalformedURLException e) {
            Utils.printException(e);
        } catch (IOException e) {
            Utils.printException(e);
        } catch (WeiboException e) {
            Utils.printException(e);
        }
    }
    
    /**
     * POSTs source, the picture path under "pic" and the status to statuses/upload.json; lon and
     * lat are added only when non-empty. It returns an empty string, since the response goes to
     * this view as listener.
     */
    private String upload(Weibo weibo, String source, String file, String status, String lon, String lat) throws WeiboException{

        WeiboParameters bundle = new WeiboParameters();
        
        bundle.add("source", source);
        bundle.add("pic", file);
        bundle.add("status", status);
        if (!TextUtils.isEmpty(lon)) {
            bundle.add("lon", lon);
        }
        if (!TextUtils.isEmpty(lat)) {
            bundle.add("lat", lat);
        }
        String rlt = "";
        String url = Weibo.SERVER + "statuses/upload.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(empView_, url, bundle, "POST", this);
        return rlt;
    }

    /**
     * Like upload but without a picture, and POSTed to statuses/update.json.
     */
    private String update(Weibo weibo, String source, String status, String lon, String lat) 
        throws MalformedURLException, IOException, WeiboException{

        WeiboParameters bundle = new WeiboParameters();
        
        bundle.add("source", source);
        bundle.add("status", status);
        if (!TextUtils.isEmpty(lon)) {
            bundle.add("lon", lon);
        }
        if (!TextUtils.isEmpty(lat)) {
            bundle.add("lat", lat);
        }
        String rlt = "";
        String url = Weibo.SERVER + "statuses/update.json";
        AsyncWeiboRunner weiboRunner = new AsyncWeiboRunner(weibo);
        weiboRunner.request(empView_, url, bundle, "POST", this);
        return rlt;
    }
    
    /**
     * Queues a WaitDialog background task. Its run copies the URL's body to getPath() in 1 KB
     * chunks and logs any error, and its onSuccess decodes that file into map and sends
     * DOWNLOAD_OK.
     */
    private void downloadImg(final String url){
        WaitDialog dlg = EMPView.mid_.waitDialog_;
        
        dlg.addBgTask(new WaitDialog.Task(2) {
            @Override
            public void run(WaitDialog waitDialog) {
                try {
                    URL u = new URL(url);
                    URLConnection conn = u.openConnection();
                    conn.connect();
                    
                    InputStream is=conn.getInputStream();
                    FileOutputStream fos = new FileOutputStream(getPath());
                    
                    byte[] bytes = new byte[1024];
                    int len;
                    while((len=is.read(bytes)) != -1) {
                        fos.write(bytes, 0, len);
                    }
                    
                    is.close();
                    fos.close();
                } catch (Exception e) {
                    Utils.printException(e);
                }
            }
            
            @Override
            public void onSuccess(WaitDialog dlg) {
                try
                {
                    // Only these eight suffixes count as a picture. Any other name leaves filePath
                    // null and map as the loading placeholder, so the post goes without a picture.
                    if(getPath().endsWith(".jpg") || getPath().endsWith(".png") 
                            || getPath().endsWith(".jpeg") || getPath().endsWith(".gif")
                            || getPath().endsWith(".JPG") || getPath().endsWith(".PNG") 
                            || getPath().endsWith(".JPEG") || getPath().endsWith(".GIF"))
                    {
                        // filePath is set before the file is opened, so it still points to the
                        // file if reading fails; the exists check on the share click drops it when
                        // the file is absent.
                        filePath = getPath();
                        FileInputStream fis = new FileInputStream(getPath());
                        map = BitmapFactory.decodeStream(fis);
                    }
                } catch(Exception ex) {
                    // A read or decode failure shows a not-available placeholder instead.
                    map = CGBUtils.createImgWaitLoad(EMPView.mid_, empView_.getString(R.string.sina_image_not_available) , 0xffefe9e8, 103, 61);
                    Utils.printException(ex);
                } finally {
                    // Sent in finally, so img is refreshed whichever branch ran.
                    sendMessage(DOWNLOAD_OK);
                }
            }
        });
    }

    private void sendMessage(int what){
        Message m=new Message();
        m.what=what;
        handler.sendMessage(m);
    }
    
    private String getPath() throws 
            IOException {
        
        // Keeps the last path segment of imgSrc as the file name in the temp directory: an imgSrc
        // ending in /dir/pic.jpg gives <temp>/pic.jpg. Two images with the same last segment map
        // to the same file.
        String path = setMkdir(empView_) + File.separator + imgSrc.substring(imgSrc.lastIndexOf("/") + 1);
        return path;
            
    }
    public static boolean hasSDCard(){
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }
    
    /**
     * Picks a temp directory on external storage when it is mounted, else under the app cache, and
     * creates it if it doesn't exist.
     */
    public static String setMkdir(Context context){
        String filePath ;
        
        if(hasSDCard()){
            filePath = Environment.getExternalStorageDirectory() + File.separator + "temp";
        }else{
            filePath = context.getCacheDir().getAbsolutePath() + File.separator + "temp";
        }
        
        File file = new File(filePath);
        if(!file.exists()){
            file.mkdirs();
        }
        return filePath;
    }
    
// 连接服务器认证OAuth
    class AuthDialogListener implements WeiboDialogListener {

        /**
         * Closes the OAuth web view if present and stores access_token and expires_in in the
         * singleton's token, with the consumer secret as its secret. It then builds the share
         * form.
         */
        @Override
        public void onComplete(Bundle values) {
            
            if (null != webOauth) 
                webOauth.destroyWebView();
            
            sina_access_token = values.getString("access_token");
            String expires_in = values.getString("expires_in");
            
            AccessToken accessToken = new AccessToken(sina_access_token, CONSUMER_SECRET);
            accessToken.setExpiresIn(expires_in);
            Weibo.getInstance().setAccessToken(accessToken);
            
            postWeibo();
        }

        @Override
        public void onError(DialogError e) {
            
            // Each failure path dismisses the spinner and destroys the web view if present, leaves
            // the page and reports the reason.
            if (null != webOauth) {
                if (null != WebOauth.mSpinner)
                    WebOauth.mSpinner.dismiss();
                
                webOauth.destroyWebView();
            }
            
            CGBUtils.backToSpecifiedPage(-1, 1, null);
            EMPView.mid_.alert(empView_, empView_.getString(R.string.oauth_error).concat(e.getMessage()), false);
            
        }

        @Override
        public void onCancel() {

            if (null != webOauth) {
                if (null != WebOauth.mSpinner)
                    WebOauth.mSpinner.dismiss();
                
                webOauth.destroyWebView();
            }
            
            CGBUtils.backToSpecifiedPage(-1, 1, null);

            LPWeibo.toastResult(empView_, empView_.getString(R.string.oauth_cancel), Toast.LENGTH_SHORT);

        }

        @Override
        public void onWeiboException(WeiboException e) {
            
            if (null != webOauth) {
                if (null != WebOauth.mSpinner)
                    WebOauth.mSpinner.dismiss();
                
                webOauth.destroyWebView();
            }
            
            CGBUtils.backToSpecifiedPage(-1, 1, null);
            EMPView.mid_.alert(empView_, empView_.getString(R.string.oauth_exception).concat(e.getMessage()), false);
            
        }
    }

    /**
     * Called on the AsyncWeiboRunner thread. The file is deleted there, and the button and
     * allowPost_ resets are posted to the UI thread.
     */
    @Override
    public void onComplete(String response) {
        if (null != picFile) picFile.delete();
        empView_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareWeibo_.setEnabled(true);
                shareWeibo_.setFocusable(true);
                shareWeibo_.setFocusableInTouchMode(true);
                cancelWeibo_.setEnabled(true);
                cancelWeibo_.setFocusable(true);
                cancelWeibo_.setFocusableInTouchMode(true);
                allowPost_ = true;
            }
        });
        CGBUtils.backToSpecifiedPage(-1, 1, null);
        LPWeibo.toastResult(empView_, empView_.getString(R.string.share_success), Toast.LENGTH_SHORT);
    }

    @Override
    public void onError(WeiboException e) {
        if (null != picFile) picFile.delete();
        empView_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareWeibo_.setEnabled(true);
                shareWeibo_.setFocusable(true);
                shareWeibo_.setFocusableInTouchMode(true);
                cancelWeibo_.setEnabled(true);
                cancelWeibo_.setFocusable(true);
                cancelWeibo_.setFocusableInTouchMode(true);
                allowPost_ = true;
            }
        });
        // The server message picks the toast: one containing "repeat" means duplicate content,
        // "rate limit" means too many posts, and anything else gives a general failure.
        if (e.getMessage().contains("repeat")) {
            LPWeibo.toastResult(empView_, empView_.getString(R.string.repeat_content), Toast.LENGTH_SHORT);
        } else if (e.getMessage().contains("rate limit")) {
            LPWeibo.toastResult(empView_, empView_.getString(R.string.out_of_limit), Toast.LENGTH_SHORT);
        } else {
            LPWeibo.toastResult(empView_, empView_.getString(R.string.share_failure), Toast.LENGTH_SHORT);
        }

        CGBUtils.backToSpecifiedPage(-1, 1, null);

        Utils.printOutToConsole(getResources().getString(R.string.share_failure) + e.getMessage());
    }
}
