/*
 * Handles every tap on the custom password keyboard. Hide and done close it, the switch key
 * toggles between number and letter layouts, and the case key toggles between lower and upper
 * letters. Delete removes the last entry, and any other key records the pressed button and adds a
 * "*" to the input buffer. The field always shows the buffer, never the key values, and the cursor
 * is moved to its end.
 */
package unnamed;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.zalnolia.tools.ui.LPKeyboardButton;
import com.zalnolia.tools.ui.LPKeyboardView;
import com.zalnolia.tools.utils.Utils;

/**
 * 键盘按钮点击监听
 *
 */
public class KeyboardClickListener implements View.OnClickListener {
    final LPKeyboardView keyboardView;

    public KeyboardClickListener(LPKeyboardView keyboardView) {
        this.keyboardView = keyboardView;
    }

    public void onClick(View v) {
        // Resource ids are looked up from the keyboard's context on each click and compared with
        // the tapped view's id.
        int hideid = Utils.getResourcesId(LPKeyboardView.getKeyboardContext(keyboardView), "hide", "id");
        int numstrid = Utils.getResourcesId(LPKeyboardView.getKeyboardContext(keyboardView), "numorstr", "id");
        int idOfAbc123 = Utils.getResourcesId(LPKeyboardView.getKeyboardContext(keyboardView), "abc123", "drawable");
        int idOfabc = Utils.getResourcesId(LPKeyboardView.getKeyboardContext(keyboardView), "abc", "drawable");
        // The field is the input component's real view; the selection step later casts it to
        // EditText.
        TextView editText = (TextView) LPKeyboardView.getInputComponent(keyboardView).realView_;
        if (v.getId() == hideid) {
            keyboardView.dismiss();
        } else if (v.getId() == numstrid) {
            // The switch button's image shows the layout you would switch to: entering letters
            // shows the abc123 image, entering numbers shows the abc image.
            if (LPKeyboardView.getKeyboardType(keyboardView).equals("num")) {
                LPKeyboardView.setKeyboardType(keyboardView,"abc");
                LPKeyboardView.getSwitchButton(keyboardView).setBackgroundResource(idOfAbc123);
            } else {
                LPKeyboardView.setKeyboardType(keyboardView,"num");
                LPKeyboardView.getSwitchButton(keyboardView).setBackgroundResource(idOfabc);
            }
            LPKeyboardView.refreshKeyboard(keyboardView);
        } else if (v.getId() == 1000) {
            // 切换大小写
            if (LPKeyboardView.getKeyboardType(keyboardView).equals("abc")) {
                LPKeyboardView.setKeyboardType(keyboardView,"ABC");
            } else {
                LPKeyboardView.setKeyboardType(keyboardView,"abc");
            }
            LPKeyboardView.refreshKeyboard(keyboardView);
        } else if (v.getId() == 1001) {
            // 完成
            keyboardView.dismiss();
        } else if (v.getId() == 1002) {
            // 删除最后一个字符
            if (keyboardView.buttonlist != null
                    && keyboardView.buttonlist.size() != 0) {
                // The recorded button and the last buffer character are removed together, keeping
                // buttonlist and the buffer the same length.
                keyboardView.buttonlist.remove(keyboardView.buttonlist
                        .size() - 1);
                LPKeyboardView.getInputBuffer(keyboardView).deleteCharAt(
                        LPKeyboardView.getInputBuffer(keyboardView).length() - 1);
                editText.setText(LPKeyboardView.getInputBuffer(keyboardView).toString()
                        .trim());
                editText.postInvalidate();
            }
        } else {
            // A key is recorded only while the field's text is shorter than the maximum length;
            // when full, the text is just set again unchanged.
            if ((editText.length() < LPKeyboardView.getMaxLength(keyboardView))) {
                keyboardView.buttonlist.add((LPKeyboardButton) v);
                LPKeyboardView.getInputBuffer(keyboardView).append("*");
            }
            editText.setText(LPKeyboardView.getInputBuffer(keyboardView).toString().trim());
            editText.postInvalidate();
        }
        // Puts the cursor after the last mask character whenever the buffer is not empty.
        if (LPKeyboardView.getInputBuffer(keyboardView) != null
                && LPKeyboardView.getInputBuffer(keyboardView).length() != 0) {
            ((EditText) editText).setSelection(LPKeyboardView.getInputBuffer(keyboardView)
                    .length());
        }
    }
}
