/*
 * Adds and reads device contacts for a page and answers through the same javascript: URL callback
 * pattern used by the audio bridge. add builds one batch: a raw contact with no account, then a
 * name row and any non-empty phone, email and address rows that point back to it. open reads the
 * data rows of those four kinds, folds them into one six-field array per contact in contact-id
 * order, and keeps only the first phone, email and address found. It then sends the code and a
 * script array of Persion constructor calls.
 */
package com.zalnolia.tools.ui.jsfunction;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import com.zalnolia.tools.ui.LPWebView;
import com.zalnolia.tools.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * 通讯录的JS上下文对象 (页面中的 contact, 经 contactTemp 调用)
 * <p>
 * <ul>
 *  <li>add(firstName, middleName, lastName, phoneNumber, email, address, callback): callback(0|1)</li>
 *  <li>open(callback): callback(0, [Persion, ...]) 通讯录中的所有联系人; 失败 callback(1, [])</li>
 * </ul>
 * </p>
 */
public class EmpContact {

	final String codeOne = "1";

	private void callBack(final LPWebView.MyLPWebView webView, String callBack, String args) {
		if (!TextUtils.isEmpty(callBack)) {
			final String js = "javascript:var contacttmp = " + callBack + "; contacttmp(" + args + ");";
			webView.post(new Runnable() {
				public void run() {
					webView.loadUrl(js);
				}
			});
		}
	}

	private static void addData(ArrayList<ContentProviderOperation> ops, String mimeType, String key, String value) {
		if (!TextUtils.isEmpty(value)) {
			// Back reference 0 takes the id produced by the first operation, the raw contact
			// insert.
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, mimeType).withValue(key, value).build());
		}
	}

	/** 新增一个联系人 (本机账户) */
	public void add(LPWebView.MyLPWebView webView, Activity activity, String firstName, String middleName,
			String lastName, String phoneNumber, String email, String address, String callBack) {
		String result = "0";
		try {
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Null account type and name make this a local contact not tied to any account.
			ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, null).withValue(RawContacts.ACCOUNT_NAME, null).build());
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME, firstName).withValue(StructuredName.MIDDLE_NAME, middleName)
					.withValue(StructuredName.FAMILY_NAME, lastName).build());
			addData(ops, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, phoneNumber);
			addData(ops, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, email);
			addData(ops, StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, address);
			// All the rows go in a single applyBatch call; a failure there reports code 1.
			activity.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (Exception e) {
			Utils.printException(e);
			result = codeOne;
		}
		callBack(webView, callBack, result);
	}

	/** 读出通讯录, 每个联系人一个 Persion(firstName, middleName, lastName, phoneNumber, email, address) */
	public void open(LPWebView.MyLPWebView webView, Activity activity, String callBack) {
		// contact id -> the six Persion fields, in the order of the Persion constructor
		LinkedHashMap<Long, String[]> persons = new LinkedHashMap<Long, String[]>();
		String result = "0";
		Cursor cursor = null;
		try {
			// The query is limited to the four data kinds and sorted by contact id, and the
			// LinkedHashMap keeps that order.
			cursor = activity.getContentResolver().query(Data.CONTENT_URI, new String[] { Data.CONTACT_ID,
					Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3, Data.DATA5 }, Data.MIMETYPE + " IN (?,?,?,?)",
					new String[] { StructuredName.CONTENT_ITEM_TYPE, Phone.CONTENT_ITEM_TYPE,
							Email.CONTENT_ITEM_TYPE, StructuredPostal.CONTENT_ITEM_TYPE }, Data.CONTACT_ID);
			while (cursor != null && cursor.moveToNext()) {
				long id = cursor.getLong(0);
				String[] person = persons.get(id);
				if (person == null) {
					person = new String[6];
					persons.put(id, person);
				}
				String mimeType = cursor.getString(1);
				if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
					// DATA2 given, DATA5 middle, DATA3 family name
					person[0] = cursor.getString(3);
					person[1] = cursor.getString(5);
					person[2] = cursor.getString(4);
				} else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType) && person[3] == null) {
					// For phone, email and postal rows, DATA1 holds the number, the address or the
					// formatted address.
					person[3] = cursor.getString(2);
				} else if (Email.CONTENT_ITEM_TYPE.equals(mimeType) && person[4] == null) {
					person[4] = cursor.getString(2);
				} else if (StructuredPostal.CONTENT_ITEM_TYPE.equals(mimeType) && person[5] == null) {
					person[5] = cursor.getString(2);
				}
			}
		} catch (Exception e) {
			Utils.printException(e);
			result = codeOne;
			// On failure the partial results are dropped, so the page gets code 1 and an empty
			// array.
			persons.clear();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		StringBuilder array = new StringBuilder("[");
		for (String[] person : persons.values()) {
			// Adds a comma only after the opening bracket has been followed by an entry.
			if (array.length() > 1)
				array.append(',');
			array.append("new Persion(");
			for (int i = 0; i < person.length; i++)
				array.append(i == 0 ? "" : ",").append(JSONObject.quote(person[i]));
			array.append(')');
		}
		// Produces arguments such as 0,[new Persion("a","","b","1","","")].
		callBack(webView, callBack, result + "," + array.append(']'));
	}
}
