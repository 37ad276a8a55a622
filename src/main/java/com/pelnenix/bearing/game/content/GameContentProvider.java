/*
 * Routes content URIs for seven game tables to one SQLite helper and runs query, insert, update,
 * delete and bulk insert on the table each URI names. A static UriMatcher gives every table a list
 * path code (1xx) and an item path code with a numeric id (2xx); player and player_progress also
 * get an update path code (3xx). getTableName turns any of these codes back into a table name, so
 * the id in an item URI never narrows the rows touched. The static helper is created in onCreate
 * and must exist before any other call. Writes that change rows notify observers of the request
 * URI, the same URI query registers on its cursor.
 */
package com.pelnenix.bearing.game.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;
import com.pelnenix.bearing.game.db.GameDatabaseHelper;
import com.pelnenix.util.CCLogger;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.ConcurrentModificationException;

/**
 * GameContentProvider
 * Performs queries, inserts, updates, and deletes on the Game Tables
 */
public class GameContentProvider extends ContentProvider {

	private static final String TAG = GameContentProvider.class.getSimpleName();
	private static final UriMatcher uriMatcher;
	/**
	 * Static, so every instance of this provider shares it, and each onCreate call replaces it.
	 */
	private static GameDatabaseHelper database;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

		// Achievements
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getBasePath("achievements"), 100);
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getItemBasePath("achievements"), 200);

		// Categories
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getBasePath("categories"), 101);
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getItemBasePath("categories"), 201);

		// GameInfo
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getBasePath("game_info"), 102);
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getItemBasePath("game_info"), 202);

		// Actions
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getBasePath("rule_actions"), 103);
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getItemBasePath("rule_actions"), 203);

		// Player Progress
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getBasePath("player_progress"), 104);
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getItemBasePath("player_progress"), 204);
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getUpdateBasePath("player_progress"), 304);

		// Player
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getBasePath("player"), 105);
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getItemBasePath("player"), 205);
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getUpdateBasePath("player"), 305);

		// Player Actions
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getBasePath("player_actions"), 106);
		uriMatcher.addURI("com.pelnenix.appa7NNyitncr.game.provider", getItemBasePath("player_actions"), 206);
	}

	/**
	 * Paths end with a slash, so getBasePath("player") gives "game/player/", and both the matcher
	 * pattern and the URI from getUri carry that trailing slash.
	 */
	private static String getBasePath(String tableName) {
		return "game/" + tableName + "/";
	}

	/**
	 * The "#" wildcard matches one numeric segment, so "game/player/#" matches game/player/12 but
	 * not game/player/abc.
	 */
	private static String getItemBasePath(String tableName) {
		return getBasePath(tableName) + "#";
	}

	/**
	 * Update paths sit under "game/update/", for example "game/update/player/". getTableName maps
	 * them to the same table as the plain path, and only getType tells them apart.
	 */
	private static String getUpdateBasePath(String tableName) {
		return "game/update/" + tableName + "/";
	}

	public static Uri getUri(String tableName) {
		return Uri.parse("content://com.pelnenix.appa7NNyitncr.game.provider/" + getBasePath(tableName));
	}

	public static Uri getUpdateUri(String tableName) {
		return Uri.parse("content://com.pelnenix.appa7NNyitncr.game.provider/" + getUpdateBasePath(tableName));
	}

	// Database Methods
	@Override
	public boolean onCreate() {
		database = new GameDatabaseHelper(getContext());
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String tableName = getTableName(uri);

		// Create query
		Cursor cursor;
		SQLiteDatabaseHolder db = database.getWritableDatabase();

		// The holder is checked at run time. When it is actually an SQLiteDatabase the call goes
		// through the instrumentation wrapper; otherwise the holder's own method runs. The casts
		// go through Object because the declared type is not SQLiteDatabase, and every database
		// method here repeats this split.
		if (!((Object) db instanceof SQLiteDatabase)) {
			cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder);
		} else {
			cursor = SQLiteInstrumentation.query((SQLiteDatabase) (Object) db, tableName, projection, selection, selectionArgs, null, null, sortOrder);
		}

		// Notify cursor of changes
		if (cursor != null) {
			ContentResolver contentResolver = getContentResolver();
			if (contentResolver != null) {
				// Registering the request URI lets later notifyChange calls on that same URI mark
				// this cursor's data as changed.
				cursor.setNotificationUri(contentResolver, uri);
			}
		}

		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Only the two update paths get a type; every other URI, known or not, yields null.
		switch (uriMatcher.match(uri)) {
			case 304:
				return "playerProgressUpdateType";
			case 305:
				return "playerUpdateType";
		}
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();

		// Attempt insert
		long rowNumber;
		if (!((Object) db instanceof SQLiteDatabase)) {
			rowNumber = db.insert(tableName, null, values);
		} else {
			rowNumber = SQLiteInstrumentation.insert((SQLiteDatabase) (Object) db, tableName, null, values);
		}

		// Check if successful
		Uri result = Uri.EMPTY;
		// A negative row number means the insert failed; the caller then gets Uri.EMPTY and no
		// notification is sent.
		if (rowNumber >= 0) {
			// The returned URI is built from the table's list URI, not the request URI. Row 7 of
			// player becomes .../game/player/7 even when the request used the update path.
			result = ContentUris.withAppendedId(getUri(tableName), rowNumber);
			notifyChange(uri);
		}

		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();

		int rowsDeleted = 0;
		// Any exception is logged and then reaches the caller, and no notification is sent.
		try {
			if (!((Object) db instanceof SQLiteDatabase)) {
				rowsDeleted = db.delete(tableName, selection, selectionArgs);
			} else {
				rowsDeleted = SQLiteInstrumentation.delete((SQLiteDatabase) (Object) db, tableName, selection, selectionArgs);
			}
		} catch (Exception e) {
			CCLogger.error(TAG, e.getMessage());
			throw e;
		}

		if (rowsDeleted > 0) {
			notifyChange(uri);
		}

		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();

		int rowsUpdated = 0;
		// As in delete, exceptions here reach the caller.
		if (!((Object) db instanceof SQLiteDatabase)) {
			rowsUpdated = db.update(tableName, values, selection, selectionArgs);
		} else {
			rowsUpdated = SQLiteInstrumentation.update((SQLiteDatabase) (Object) db, tableName, values, selection, selectionArgs);
		}

		if (rowsUpdated > 0) {
			notifyChange(uri);
		}

		return rowsUpdated;
	}

	@Override
	public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
		String tableName = getTableName(uri);
		SQLiteDatabaseHolder db = database.getWritableDatabase();

		// All rows share one transaction, which the finally block ends. If insertOrThrow throws,
		// the transaction is never marked successful, so for an SQLiteDatabase the rows inserted
		// before it roll back and the exception reaches the caller.
		db.beginTransaction();
		try {
			int insertCount = 0;
			for (ContentValues values : valuesArray) {
				long newID = 0L;

				if (!((Object) db instanceof SQLiteDatabase)) {
					newID = db.insertOrThrow(tableName, null, values);
				} else {
					newID = SQLiteInstrumentation.insertOrThrow((SQLiteDatabase) (Object) db, tableName, null, values);
				}

				if (newID < 0) {
					// Stop at the first failed insert; the rows inserted so far are still committed.
					break;
				} else {
					insertCount++;
				}
			}

			// An empty array also reaches this branch with a count of zero, so an empty
			// transaction is committed and observers are still notified.
			if (insertCount >= 0) {
				db.setTransactionSuccessful();
				notifyChange(uri);
			}

			return insertCount;

		} finally {
			db.endTransaction();
		}
	}

	// Helper methods.
	private String getTableName(Uri uri) {
		String tableName = "";
		// Unmatched URIs throw IllegalArgumentException here, before any calling method opens the
		// database.
		switch (uriMatcher.match(uri)) {
			case 100:
			case 200:
				tableName = "achievements";
				break;
			case 101:
			case 201:
				tableName = "categories";
				break;
			case 102:
			case 202:
				tableName = "game_info";
				break;
			case 103:
			case 203:
				tableName = "rule_actions";
				break;
			case 104:
			case 204:
			case 304:
				tableName = "player_progress";
				break;
			case 105:
			case 205:
			case 305:
				tableName = "player";
				break;
			case 106:
			case 206:
				tableName = "player_actions";
				break;
			default:
				throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		return tableName;
	}

	private ContentResolver getContentResolver() {
		// With no context there is no resolver, and callers then skip cursor registration and
		// notification.
		if (getContext() == null) {
			return null;
		}
		return getContext().getContentResolver();
	}

	private void notifyChange(Uri uri) {
		ContentResolver contentResolver = getContentResolver();

		if (contentResolver != null) {
			try {
				// A null observer means every observer registered for this URI is notified.
				contentResolver.notifyChange(uri, null);
			} catch (ConcurrentModificationException e) {
				// If a ConcurrentModificationException happens, do nothing; we don't want to crash
			}
		}
	}
}
