/*
 * Tests three popup widgets on one page opened through Pages. Contacts are first written into the
 * in-memory PhoneContacts provider, which PopupWidgetsTest installs after launch. cgb:loadContact
 * opens a picker dialog whose list is filtered by pinyin initials, and the chosen number is
 * written into the payee field. window:showControl shows a page div as an LPAlertDialog kept in
 * Component.DIALOGHASH, and showLoading puts an LPLoadingView beside the field. Views inside
 * dialogs are found by type with a depth-first search.
 */
package com.dalvanor.sme;

import static com.dalvanor.sme.Pages.tap;
import static com.dalvanor.sme.Pages.text;
import static com.dalvanor.sme.Pages.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.zalnolia.specialwidget.LPContact;
import com.zalnolia.tools.ui.Component;
import com.zalnolia.tools.ui.LPAlertDialog;
import com.zalnolia.tools.ui.LPLoadingView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The contact picker found by pinyin, a control shown as a dialog, and the loading spinner. */
@RunWith(RobolectricTestRunner.class)
public class PopupWidgetsTest {
    private Activity activity;

    @Before
    public void start() throws Exception {
        activity = StartApp.launch();
        StartApp.runLooper(200);
        // Installed after launch, so that contact() inserts go to PhoneContacts' in-memory tables.
        PhoneContacts.install();
    }

    /**
     * Inserts a raw contact, takes its id from the returned URI, then adds a name row and a phone
     * row keyed by that raw_contact_id; the provider's phones view joins them into a display name
     * such as 张三.
     */
    private void contact(String family, String given, String phone) {
        ContentResolver cr = activity.getContentResolver();
        long id = ContentUris.parseId(cr.insert(Uri.parse("content://com.android.contacts/raw_contacts"), new ContentValues()));
        ContentValues name = new ContentValues();
        name.put("raw_contact_id", id);
        name.put("mimetype", StructuredName.CONTENT_ITEM_TYPE);
        name.put(StructuredName.FAMILY_NAME, family);
        name.put(StructuredName.GIVEN_NAME, given);
        cr.insert(Uri.parse("content://com.android.contacts/data"), name);
        ContentValues number = new ContentValues();
        number.put("raw_contact_id", id);
        number.put("mimetype", Phone.CONTENT_ITEM_TYPE);
        number.put(Phone.NUMBER, phone);
        cr.insert(Uri.parse("content://com.android.contacts/data"), number);
    }

    /**
     * Depth-first, v itself included; returns the first view of the given type, or null when none
     * is found.
     */
    private static <T extends View> T child(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = child(((ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void pickerDialogAndSpinner() throws Exception {
        contact("张", "三", "138-0000-0000");
        contact("李", "四", "13900000000");
        Pages.open(".t{font-size:15px;width:280px;height:32px;}.box{width:280px;height:120px;background-color:#FFFFFF;}",
                "<input type='text' class='t' name='payee'/><br/>"
                + "<input type='button' class='t' name='pick' value='通讯录' onclick=\"cgb:loadContact('payee')\"/><br/>"
                + "<div class='box' name='popup'><label class='t' name='tip'>确认转账？</label></div><br/>"
                + "<input type='button' class='t' name='show' value='提示' onclick=\"window:showControl(document:getElementsByName('popup')[1], 1)\"/>"
                + "<input type='button' class='t' name='load' value='加载' onclick=\"document:getElementsByName('payee')[1]:showLoading()\"/>");
        // the picker lists the phone's contacts; "zs" finds 张三 by the initials of his name
        tap(widget("pick").realView_);
        Dialog picker = ShadowDialog.getLatestDialog();
        LPContact contacts = child(picker.getWindow().getDecorView(), LPContact.class);
        ListView list = child(contacts, ListView.class);
        // Both inserted contacts are listed; typing "zs" leaves only 张三, matched by the initials
        // of his name.
        assertEquals(2, list.getAdapter().getCount());
        child(contacts, EditText.class).setText("zs");
        assertEquals(1, list.getAdapter().getCount());
        // The row is built straight from the adapter; clicking its cb_1 checkbox, then the
        // picker's select button, must close the picker and fill payee.
        View row = list.getAdapter().getView(0, null, list);
        row.findViewById(R.id.cb_1).performClick();
        picker.findViewById(LPContact.CONTACT_SELECT_ID).performClick();
        assertFalse(picker.isShowing());
        // The picker was given 138-0000-0000, so the expected value shows that the dashes are
        // removed.
        assertEquals("13800000000", widget("payee").getPropertyByName("value"));
        // a control of the page shown as a dialog
        tap(widget("show").realView_);
        // showControl(popup, 1) keeps its dialog in DIALOGHASH under key 1.
        LPAlertDialog shown = (LPAlertDialog) Component.DIALOGHASH.get(1);
        assertTrue(shown.isShowing());
        assertEquals("确认转账？", text("tip"));
        // The dialog must hold the same Component object that the page names "popup", not a copy.
        assertTrue(shown.comp_ == widget("popup"));
        shown.dismiss();
        // the loading spinner sits over the field until stopped
        tap(widget("load").realView_);
        // The spinner must be the last child of payee's parent.
        assertTrue(widget("payee").getParent().getChildAt(widget("payee").getParent().getChildCount() - 1) instanceof LPLoadingView);
        // Run through Pages.lua, so a Lua error in stopLoading fails the test.
        Pages.lua("document:getElementsByName('payee')[1]:stopLoading()");
    }
}
