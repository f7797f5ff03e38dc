package com.dalvanor.sme;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Hands files of the app's cache folder, by name, to the camera app as the content:// Uri of
 * MediaStore.EXTRA_OUTPUT. Not exported: the camera reaches it through the grant the intent carries.
 */
public class PhotoProvider extends ContentProvider {

	/** The content Uri of the file of that name in the cache folder. */
	public static Uri uriFor(Context context, File file) {
		return new Uri.Builder().scheme("content").authority(context.getPackageName() + ".photo")
				.appendPath(file.getName()).build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(getContext().getCacheDir(), new File(uri.getPath()).getName());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public String getType(Uri uri) {
		return "image/jpeg";
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
