/*
 * Opens game.db through an SQLiteOpenHelper, creating all seven game tables the first time the
 * file is opened, and hands out the writable database wrapped in a holder.
 */
package com.pelnenix.bearing.game.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

/**
 * Creates and opens the game database, which holds the tables that GameContentProvider serves.
 */
public class GameDatabaseHelper {

	/**
	 * Every table starts with an auto-increment _id and a unique oid, so inserting the same oid
	 * twice into one table fails.
	 */
	private static final String KEYS = "_id INTEGER PRIMARY KEY AUTOINCREMENT, oid TEXT UNIQUE, ";
	private static final String[] CREATE_TABLES = {
			"CREATE TABLE achievements (" + KEYS + "name TEXT, points INTEGER)",
			"CREATE TABLE categories (" + KEYS + "name TEXT)",
			"CREATE TABLE game_info (" + KEYS + "name TEXT)",
			"CREATE TABLE rule_actions (" + KEYS + "name TEXT, points INTEGER)",
			"CREATE TABLE player (" + KEYS + "name TEXT, points INTEGER)",
			"CREATE TABLE player_progress (" + KEYS + "player_oid TEXT, points INTEGER)",
			"CREATE TABLE player_actions (" + KEYS + "player_oid TEXT, rule_action_oid TEXT)"
	};

	private final SQLiteOpenHelper openHelper;

	public GameDatabaseHelper(Context context) {
		openHelper = new SQLiteOpenHelper(context, "game.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Runs only when the file is new; at version 1 the empty onUpgrade is never
				// reached.
				for (String createTable : CREATE_TABLES) {
					db.execSQL(createTable);
				}
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public SQLiteDatabaseHolder getWritableDatabase() {
		// SQLiteOpenHelper reuses its open database, so every holder made here wraps the same
		// connection.
		return new SQLiteDatabaseHolder(openHelper.getWritableDatabase());
	}
}
