package com.dalvanor.sme;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import org.robolectric.Robolectric;

/**
 * The host's part: the phone's contacts provider (Robolectric has none). Raw contacts and their
 * data rows kept in memory; "data" answers by contact, "data/phones" gives each number with the
 * contact's display name (family, middle and given name, as Chinese names are written).
 */
public class PhoneContacts extends ContentProvider {
    private SQLiteDatabase db;

    /** Installs the provider for this test's device. */
    static void install() {
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    }

    @Override
    public boolean onCreate() {
        // An in-memory database, so every installed provider starts empty.
        db = SQLiteDatabase.create(null);
        db.execSQL("create table raw_contacts (_id integer primary key, account_type text, account_name text)");
        db.execSQL("create table data (_id integer primary key, raw_contact_id integer, mimetype text,"
                + " data1 text, data2 text, data3 text, data5 text)");
        // There is one contact per raw contact, so contact_id is just raw_contact_id.
        db.execSQL("create view contact_data as select raw_contact_id as contact_id, * from data");
        // display_name is data3, data5, data2 (family, middle, given), e.g. 张 + '' + 三 = 张三.
        // ifnull stops one missing part nulling the whole string. The left join keeps numbers that
        // have no name row, with display_name ''.
        db.execSQL("create view phones as select p.*, ifnull(n.data3, '') || ifnull(n.data5, '') || ifnull(n.data2, '')"
                + " as display_name from data p left join data n on n.raw_contact_id = p.raw_contact_id and n.mimetype = '"
                + StructuredName.CONTENT_ITEM_TYPE + "' where p.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // The first path segment (raw_contacts or data) names the table. The new row id is
        // appended to the URI.
        return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(0), "_id", values));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Any URI with two or more segments, such as data/phones, reads the phones view; every
        // other URI reads contact_data.
        String view = uri.getPathSegments().size() > 1 ? "phones" : "contact_data";
        return db.query(view, projection, selection, args, null, null, sort);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
