/*
 * Resolves a Uri to a filesystem path: a file Uri yields its path directly, and any other scheme
 * is looked up through the content resolver's _data column, throwing RuntimeException when the
 * query returns no row.
 */
package com.zalnolia.specialwidget.ioffice.pdf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

public class PathFromUri {
	public static String retrieve(ContentResolver contentResolver, Uri uri) {
		String path;
		if (uri.getScheme().equals("file")) {
			path = uri.getPath();
		} else {
			Cursor cursor = contentResolver.query(uri, new String[] { "_data" }, null, null, null);
			if (!cursor.moveToFirst()) {
				throw new RuntimeException("Can't retrieve path from uri: " + uri.toString());
			}
			path = cursor.getString(0);
		}
		return path;
	}
}
