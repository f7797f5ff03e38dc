/*
 * Tests the PasswordText widget with the app's LPKeyboardView. A tap opens the keyboard popup, and
 * keys found by their label text type digits into a field limited to four. The keyboard switches
 * to shifted letters and is closed with its done key. A button's script then hands the value to
 * utility:passwordEncryption. A generated RSA key pair is installed as
 * Component.RSACipherServerCer_, so the test can URL-decode, Base64-decode and decrypt the result
 * with the private key.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.Pages.tap;
import static com.dalvanor.sme.Pages.text;
import static com.dalvanor.sme.Pages.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPKeyboardView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLDecoder;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.Cipher;

/** The password field with the app's own keyboard, and the typed password handed to encryption. */
@RunWith(RobolectricTestRunner.class)
public class PasswordKeyboardTest {

    @Before
    public void start() throws Exception {
        StartApp.launch();
        StartApp.runLooper(200);
    }

    private static void press(View root, String label) {
        // A label that no view carries makes find return null, and the click then fails with a
        // NullPointerException.
        find(root, label).performClick();
    }

    /**
     * Depth-first search that returns the first TextView, the view itself included, whose text
     * equals label exactly; it returns null when none does.
     */
    static View find(View v, String label) {
        if (v instanceof TextView && label.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void keyboardTypesThePasswordAndLuaEncryptsIt() throws Exception {
        // the server's certificate (issue of the handshake) stands in here as a bare public key
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // An anonymous X.509 certificate whose public key and encoding come from the generated
        // pair, and whose verify methods accept anything.
        Component.RSACipherServerCer_ = new Certificate("X.509") {
            public byte[] getEncoded() { return keys.getPublic().getEncoded(); }
            public void verify(PublicKey key) { }
            public void verify(PublicKey key, String sigProvider) { }
            public String toString() { return "test certificate"; }
            public PublicKey getPublicKey() { return keys.getPublic(); }
        };
        Pages.open(".t{font-size:15px;width:300px;height:32px;}",
                "<PasswordText class='t' name='pw' hold='取款密码' maxleng='4' style=\"-wap-input-format:'n'\"/><br/>"
                + "<input type='button' class='t' name='ok' value='确定' onclick=\"send()\"/>"
                + "<label class='t' name='out'></label>"
                + "<script>function send() local v = document:getElementsByName('pw')[1]:getPropertyByName('value')"
                + " utility:passwordEncryption({pw = v}, {pw = 'A0'}, function(t)"
                + " document:getElementsByName('out')[1]:setPropertyByName('text', t.pw) end) end</script>");
        EditText pw = (EditText) widget("pw").realView_;
        assertEquals("取款密码", pw.getHint().toString());
        tap(pw);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup instanceof LPKeyboardView && popup.isShowing());
        View keyboard = popup.getContentView();
        // Trace: 1, 2, 3, 4 fill the four places; 5 is not taken, because the field is full; 删除
        // removes the 4; 9 gives 1239, which the field masks as "****".
        for (String key : new String[] {"1", "2", "3", "4", "5", "删除", "9"}) {
            press(keyboard, key);
        }
        assertEquals("****", pw.getText().toString());
        // the letter keyboard, shifted
        keyboard.findViewById(R.id.numorstr).performClick();
        press(keyboard, "ABC");
        assertTrue(find(keyboard, "Q") != null);
        press(keyboard, "完成");
        // 完成 must close the popup before the button is tapped.
        assertFalse(popup.isShowing());
        tap(widget("ok").realView_);
        // The script wrote t.pw into "out" as URL-encoded Base64; decoding both layers gives the
        // RSA block.
        byte[] sealed = Base64.decodeToBytes(URLDecoder.decode(text("out"), "UTF-8"));
        // PKCS#1 v1.5 padding is assumed to match the encryption, so decryption yields the plain
        // digits "1239".
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        assertEquals("1239", new String(rsa.doFinal(sealed), "UTF-8"));
    }
}
