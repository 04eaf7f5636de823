/*
 * Exposes DBAdapter's quota table as a content provider. Every call ignores the URI and forwards
 * to the adapter opened once in onCreate. For writes, the ContentValues are first turned into a
 * QuotaItem.
 */
package com.dravirio.mporaba;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Serves the usage rows at QuotaItem.CONTENT_URI from the table that DBAdapter wraps. Updates
 * match rows by display name, as SaveToCPTask asks.
 */
public class PorabaContentProvider extends ContentProvider {
	private DBAdapter db;

	@Override
	public boolean onCreate() {
		db = new DBAdapter(getContext());
		db.open();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// Selection, arguments and sort order go to DBAdapter unchanged.
		return db.query(projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return QuotaItem.CONTENT_TYPE;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = db.insertQuotaItem(toQuotaItem(values));
		return ContentUris.withAppendedId(QuotaItem.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// selection and selectionArgs are ignored, and the row is found by the display name inside
		// values. One changed row is reported as 1 and none as 0, so an unknown name changes
		// nothing.
		return db.updateQuotaItem(toQuotaItem(values)) ? 1 : 0;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	private static QuotaItem toQuotaItem(ContentValues values) {
		return new QuotaItem(values.getAsString(DBAdapter.KEY_DISPLAYNAME),
				values.getAsBoolean(DBAdapter.KEY_PREPAID),
				values.getAsString(DBAdapter.KEY_UNIT),
				values.getAsString(DBAdapter.KEY_AVAILABLE),
				values.getAsString(DBAdapter.KEY_USED));
	}
}
