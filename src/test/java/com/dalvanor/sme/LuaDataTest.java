/*
 * Runs page scripts that call the `utility`, `secrecy`, `database`, `file` and `json` objects, and
 * checks what they hand back. Most tests call `LuaPage.open` with a script whose `out(...)` joins
 * its arguments with commas, then compare `out()` with one expected string. Some tests drive the
 * host directly: the FIFO test writes through `PreferenceDB` and reads the shared preferences
 * file. The secrecy test puts a generated RSA certificate into a static of `Component` for its
 * duration, types on the secure keyboard, then decrypts the script's result with the private key.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.LuaPage.open;
import static com.dalvanor.sme.LuaPage.out;
import static com.dalvanor.sme.LuaPage.run;
import static com.dalvanor.sme.LuaPage.widget;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.zalnolia.tools.crypto.Base64;
import com.zalnolia.tools.datastorage.PackageManagerAndroid;
import com.zalnolia.tools.datastorage.PreferenceDB;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.utils.Utils;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.util.TreeMap;

import javax.crypto.Cipher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** utility, secrecy, database, file and json from page scripts. */
@RunWith(RobolectricTestRunner.class)
public class LuaDataTest {

    @Before
    public void start() throws Exception {
        StartApp.launch();
        // A newly launched app for every test; the looper run lets the launch finish before a
        // script is opened.
        StartApp.runLooper(100);
    }

    @Test
    public void utility() throws Exception {
        open("", "local b = utility:base64Encode('中文ab') utility:clear()"
                + " out(b, utility:base64Decode(b), utility:escapeURI('a b&中'), utility:unescapeURI('a%20b%26c'),"
                + " utility:unescapeURL('a+b%26c'), utility:trim('  x y '), utility:length('中文ab'), utility:length(nil))");
        // Expected values in call order. The escaped URI uses lower-case hex for 中. `+` in
        // `unescapeURL` turns into a space. `length` counts characters ('中文ab' gives 4) and gives
        // -1 for nil.
        assertEquals("5Lit5paHYWI=,中文ab,a%20b%26%e4%b8%ad,a b&c,a b&c,x y,4,-1", out());
    }

    @Test
    public void aFullFifoListDropsAndMovesItsEntriesInTheStoreToo() throws Exception {
        // The message summary list is capped at 3 here. After writing a to e, only the last three
        // (c, d, e) remain, with older entries dropped from the front.
        PreferenceDB list = EMPView.mid_.pm_.messageSummaryDB_;
        for (String title : new String[] {"a", "b", "c", "d", "e"}) {
            list.write(title, "m" + title, true, 3);
        }
        // an entry written again moves to the end
        list.write("d", "md2", true, 3);
        // The store keeps each entry under "title&position". Rewriting d moves it to the end, so
        // the positions become c 0, e 1 and d 2, read back in sorted order through a TreeMap.
        assertEquals("{c&0=mc, d&2=md2, e&1=me}", new TreeMap<>(RuntimeEnvironment.getApplication()
                .getSharedPreferences(PackageManagerAndroid.MSGSUM_DB, Context.MODE_PRIVATE).getAll()).toString());
    }

    @Test
    public void secrecyEncryptsAPasswordField() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Component.RSACipherServerCer_ = new Certificate("X.509") {
            public PublicKey getPublicKey() {
                return keys.getPublic();
            }

            public byte[] getEncoded() {
                return new byte[0];
            }

            public void verify(PublicKey key) {
            }

            public void verify(PublicKey key, String sigProvider) {
            }

            public String toString() {
                return "server certificate";
            }
        };
        // The finally block clears the static certificate so later tests do not run with this key.
        try {
            open("<input type='password' name='pw'/>", "");
            widget("pw").realView_.requestFocus();
            StartApp.runLooper(50);
            // Three key presses: "1", the key labelled "abc" and "a". The value that reaches the
            // script is "1a", so the "abc" key itself adds no text.
            press("1");
            press("abc");
            press("a");
            run("secrecy:onetimepadding({pw = document:getElementsByName('pw')[1]:getPropertyByName('value')}, {pw = 'A0'},"
                    + " 'pw', function(t) out(t.pw) end)");
            // `onetimepadding` calls back through the looper, so the result is read only after 500
            // ms of it.
            StartApp.runLooper(500);
        } finally {
            Component.RSACipherServerCer_ = null;
        }
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // The script's result is decoded in reverse order: URI unescape, Base64 decode, then RSA
        // decrypt with the private key; the plaintext must be the typed "1a".
        assertEquals("1a", new String(rsa.doFinal(Base64.decodeToBytes(Utils.unescapeURIComponent(out()))), "UTF-8"));
    }

    /** Presses the key with that label on the secure keyboard */
    private static void press(String label) throws InterruptedException {
        // The keyboard may sit in its own window, so every root view known to
        // `WindowManagerGlobal` is searched until one holds the key. Failing all of them raises an
        // AssertionError.
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View key = find(WindowManagerGlobal.getInstance().getRootView(name), label);
            if (key != null) {
                key.performClick();
                StartApp.runLooper(20);
                return;
            }
        }
        throw new AssertionError("no key " + label);
    }

    private static View find(View view, String label) {
        // Only a TextView with exactly that text and a click listener counts as a key; plain
        // labels with the same text are skipped. The search goes depth first and returns the first
        // match.
        if (view instanceof TextView && label.contentEquals(((TextView) view).getText()) && view.hasOnClickListeners()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), label);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void database() throws Exception {
        open("", "local db = database:open('bank.db')"
                + " database:exec(db, 'create table payee(name text, card text)')"
                + " database:exec(db, \"insert into payee values('Alice Wong', '6222')\")"
                + " local rows = database:exec(db, \"select * from payee where name = 'Alice Wong'\")"
                + " local bad = database:exec(db, 'selec * from payee')"
                + " database:close(db)"
                + " database:addData('k1', 'v1') database:insertData('k2', 'v2') database:updateData('k1', 'v1b')"
                + " out(rows[0].name, rows[0].card, rows[1], bad:find('syntax error', 1, true) ~= nil, database:getData('k1'),"
                + " database:getData('k2'),"
                + " database:deleteData('k2'), database:getData('k2'))");
        // Rows are indexed from 0, so with one matching row `rows[1]` is nil. The misspelled query
        // returns an error text containing "syntax error" instead of rows. `updateData` replaces
        // v1, `deleteData` reports true, and k2 then reads as nil.
        assertEquals("Alice Wong,6222,nil,true,v1b,v2,true,nil", out());
    }

    @Test
    public void file() throws Exception {
        open("", "file:write('note.txt', '余额 100') local text = file:read('note.txt', 'text')"
                + " local image = file:read('note.txt', 'image') local there = file:isExist('note.txt')"
                + " file:remove('note.txt') file:write('../out.txt', 'x')"
                + " out(text, #image, there, file:isExist('note.txt'), file:read('note.txt', 'text'), file:isExist('../out.txt'))");
        // Read as 'image', the file gives its bytes: 余 and 额 are 3 UTF-8 bytes each, plus a space
        // and "100", which makes 10. After `remove` it is gone and reads nil. The write to
        // '../out.txt' leaves no such file.
        assertEquals("余额 100,10,true,false,nil,false", out());
    }

    @Test
    public void json() throws Exception {
        open("", "local t = json:objectFromJSON('{\"a\":1.5,\"b\":[1,{\"c\":\"d\"}],\"e\":true}')"
                + " out(t.a, t.b[1], t.b[2].c, t.e, json:jsonFromObject({x = {y = 'z'}}), json:jsonFromObject({1, 2}),"
                + " json:objectFromJSON(nil))");
        // Decoded arrays are 1-based in Lua (b[1] is 1). A Lua sequence is encoded as an object
        // with string keys "1" and "2". Decoding nil gives nothing, which leaves the last field
        // empty.
        assertEquals("1.5,1,d,true,{\"x\":{\"y\":\"z\"}},{\"1\":1,\"2\":2},", out());
    }

    @Test
    public void jsonKeepsValues() throws Exception {
        open("", "out(json:jsonFromObject({a = 1.5}), json:jsonFromObject({b = true}), json:jsonFromObject({c = 'say \"hi\"'}))");
        // Encoding keeps 1.5 as a number, true as a boolean, and escapes the inner quotes of the
        // string.
        assertEquals("{\"a\":1.5},{\"b\":true},{\"c\":\"say \\\"hi\\\"\"}", out());
    }
}
