/*
 * Closes on an outside touch and carries an int tag, a title copy, a view and a Component. A back
 * key press while it is showing clears the shared LPSelect.ISPOPING flag before Dialog's normal
 * back handling.
 */
package com.zalnolia.tools.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;

public class LPAlertDialog extends Dialog {
    private int tag;
    private String title;
    public View view_;
    public Component comp_;

    public void setTag(int _tag) {
        tag = _tag;
    }

    public int getTag() {
        return tag;
    }

    public void setComponent(Component _co) {
        comp_ = _co;
    }

    public void setTitle(String _ti) {
        // The copy lets getTitle return the last string set.
        title = _ti;
        super.setTitle(_ti);
    }

    public String getTitle() {
        return title;
    }

    public LPAlertDialog(Context context, int theme, View view) {
        super(context, theme);
        setCanceledOnTouchOutside(true);
        view_ = view;
        title = "";

    }

    @Override
    public void dismiss() {
        super.dismiss();

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) { // 返回键时清除弹出标记
        case KeyEvent.KEYCODE_BACK:
            // Both switch branches return Dialog's own handling, so the key is never consumed
            // here.
            if (isShowing()) {
                LPSelect.ISPOPING = false;
            }
            return super.onKeyDown(keyCode, event);
        default:
            return super.onKeyDown(keyCode, event);
        }
    }
}
