/*
 * Base provider that keeps each event's rows in a separate SQLite file, picked by the URI's first
 * path segment. Subclasses supply the table and the oid column. When the URI has a third segment,
 * query, update and delete narrow the caller's selection to that one row. Every successful write
 * notifies observers of the URI that was used. Each database opens on first use and stays cached
 * for later calls.
 */
package com.pelnenix.bearing.client.eventguide.model;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/**
 * EventBasedContentProvider
 * Serves rows that belong to one event, on URIs of the form content://authority/eventOid/path, with
 * an optional trailing oid that addresses one row. Each event has its own database file.
 */
public abstract class EventBasedContentProvider extends ContentProvider {

	/**
	 * Maps an event oid to its open database and is only touched inside synchronized getDatabase.
	 */
	private final Map<String, SQLiteDatabase> databases = new HashMap<>();

	public abstract String getTableName();

	public abstract String getOidColumn();

	protected static Uri.Builder getUri(String authority, String eventOid, String path) {
		return new Uri.Builder().scheme("content").authority(authority).appendPath(eventOid).appendPath(path);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor cursor = getDatabase(uri).query(getTableName(), projection, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs), null, null, sortOrder);
		// Observers of this URI hear about later notifyChange calls for it.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// SQLiteDatabase.insert returns -1 on failure, such as a constraint conflict, and the
		// caller then gets null.
		if (getDatabase(uri).insert(getTableName(), null, values) < 0) {
			return null;
		}
		notifyChange(uri);
		// The new row's URI is built from the oid in the values, not from the SQLite row id.
		return uri.buildUpon().appendPath(values.getAsString(getOidColumn())).build();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rowsUpdated = getDatabase(uri).update(getTableName(), values, getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
		if (rowsUpdated > 0) {
			notifyChange(uri);
		}
		return rowsUpdated;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int rowsDeleted = getDatabase(uri).delete(getTableName(), getSelection(uri, selection), getSelectionArgs(uri, selectionArgs));
		if (rowsDeleted > 0) {
			notifyChange(uri);
		}
		return rowsDeleted;
	}

	// Helper methods.
	private synchronized SQLiteDatabase getDatabase(Uri uri) {
		// The first path segment is the event oid; its database stays open for later calls.
		return databases.computeIfAbsent(uri.getPathSegments().get(0), eventOid -> new EventDatabaseHelper(getContext(), eventOid).getWritableDatabase());
	}

	private boolean hasRowOid(Uri uri) {
		return uri.getPathSegments().size() > 2;
	}

	private String getSelection(Uri uri, String selection) {
		// concatenateWhere joins both clauses with AND inside parentheses, and a null selection
		// leaves only the oid clause.
		return hasRowOid(uri) ? DatabaseUtils.concatenateWhere(selection, getOidColumn() + " = ?") : selection;
	}

	private String[] getSelectionArgs(Uri uri, String[] selectionArgs) {
		// The oid goes last so it lines up with its placeholder, which follows the caller's
		// clause.
		return hasRowOid(uri) ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[]{uri.getLastPathSegment()}) : selectionArgs;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}

	/**
	 * Creates one event's database, which holds the requests that are to be retried.
	 */
	private static class EventDatabaseHelper extends SQLiteOpenHelper {

		EventDatabaseHelper(Context context, String eventOid) {
			// There is one file per event, so event1 opens event_event1.db.
			super(context, "event_" + eventOid + ".db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each event file holds only the http_retry table, keyed by oid.
			db.execSQL("CREATE TABLE http_retry (oid TEXT PRIMARY KEY, url TEXT, method TEXT, body TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}
}
