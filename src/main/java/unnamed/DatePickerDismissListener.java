/*
 * Click listener that dismisses a given dialog when its view is tapped; the text field reference
 * is kept but not read by the click handler.
 */
package unnamed;

import android.app.Dialog;
import android.view.View;

import com.zalnolia.tools.ui.LPTextField;

public class DatePickerDismissListener implements android.view.View.OnClickListener {

    final LPTextField.MyLPTextField textField;
    private final Dialog dialog;

    public DatePickerDismissListener(LPTextField.MyLPTextField textField, Dialog dialog) {
        this.textField = textField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
