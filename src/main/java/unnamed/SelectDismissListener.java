/*
 * Clears the static LPSelect.ISPOPING flag when the select dialog is dismissed.
 */
package unnamed;

import android.content.DialogInterface;

import com.zalnolia.tools.ui.LPSelect;

/**
 * 下拉选择框关闭监听
 *
 */
public class SelectDismissListener implements android.content.DialogInterface.OnDismissListener {
    final LPSelect select;

    public SelectDismissListener(LPSelect lpSelect) {
        select = lpSelect;
    }

    @Override
    public void onDismiss(DialogInterface arg0) {
        if (LPSelect.ISPOPING) {
            LPSelect.ISPOPING = false;
        }
    }
}
