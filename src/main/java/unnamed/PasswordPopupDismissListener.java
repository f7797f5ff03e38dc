/*
 * When the password prompt popup closes, scrolls the owning field's parent back by minus its
 * scrollOffset, restoring the position it had before the popup raised it.
 */
package unnamed;

import android.widget.PopupWindow;

import com.zalnolia.tools.ui.LPPasswordText;

/**
 * 监听提示框关闭事件
 *
 */
public class PasswordPopupDismissListener implements
        PopupWindow.OnDismissListener {
    final LPPasswordText.MyLPPasswordText passwordText;


    public PasswordPopupDismissListener(LPPasswordText.MyLPPasswordText myLPPasswordText) {
        passwordText = myLPPasswordText;

    }

    @Override
    public void onDismiss() {
        LPPasswordText.MyLPPasswordText.getOwner(passwordText).scrollParent(
                -LPPasswordText.MyLPPasswordText.getOwner(passwordText).scrollOffset);
    }
}
