/*
 * When the password keyboard popup closes, scrolls the owning field's parent back by the owner's
 * scrollOffset, undoing the scroll made when the keyboard was shown.
 */
package unnamed;

import android.widget.PopupWindow;

import com.zalnolia.tools.ui.LPPasswordText;

/**
 * 关闭键盘的监听，返回之前View的位置
 *
 */
public class PasswordDismissListener implements
        PopupWindow.OnDismissListener {
    final LPPasswordText.MyLPPasswordText passwordText;

    public PasswordDismissListener(LPPasswordText.MyLPPasswordText myLPPasswordText) {
        passwordText = myLPPasswordText;
    }

    @Override
    public void onDismiss() {
        // Scrolling by the negated offset returns the parent to where it was, e.g. an offset of
        // 120 scrolls by -120.
        LPPasswordText.MyLPPasswordText.getOwner(passwordText).scrollParent(
                -LPPasswordText.MyLPPasswordText.getOwner(passwordText).scrollOffset);
    }
}
