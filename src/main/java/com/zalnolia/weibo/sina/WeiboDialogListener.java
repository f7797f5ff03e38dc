package com.zalnolia.weibo.sina;

import android.os.Bundle;

/**
 * Callbacks for the authorization dialog. Each outcome (success, dialog error, user cancel or
 * WeiboException) has its own method.
 */
public interface WeiboDialogListener {
	
	/**
	 * Called when the dialog has completed successfully
	 * 
	 * @param values Key-value string pairs extracted from the response.
	 * 
	 */
    void onComplete(Bundle values);
    
    /**
     * Called when the dialog has error
     * 
     * @param e
     */
    void onError(DialogError e);
    
    /**
     * Called when the dialog is canceled by the user.
     */
    void onCancel();
    
    /**
     * Called when the dialog has WeiboException.
     * 
     * @param e
     */
    void onWeiboException(WeiboException e);
    
}
