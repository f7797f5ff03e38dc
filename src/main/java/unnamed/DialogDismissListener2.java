package unnamed;

import android.app.Dialog;
import android.view.View;

import com.zalnolia.tools.ui.LPTextField;

/**
 * Button listener that only dismisses its dialog; the text field is kept but never read here.
 */
public class DialogDismissListener2 implements android.view.View.OnClickListener {

    final LPTextField.MyLPTextField textField;
    private final Dialog dialog;

    public DialogDismissListener2(LPTextField.MyLPTextField textField, Dialog dialog) {
        this.textField = textField;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
