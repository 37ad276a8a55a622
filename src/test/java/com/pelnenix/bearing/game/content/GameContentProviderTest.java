/*
 * Drives GameContentProvider through the application's ContentResolver under Robolectric. The
 * tests cover inserts, queries, updates and deletes on every game table, the notifications each
 * write sends, failure handling, all-or-nothing bulk inserts and URI types. Counts assume each
 * test starts with empty tables.
 */
package com.pelnenix.bearing.game.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class GameContentProviderTest {

	/**
	 * Lists all seven tables the provider is expected to serve.
	 */
	private static final String[] TABLES = {"achievements", "categories", "game_info", "rule_actions", "player_progress", "player", "player_actions"};

	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private static ContentValues row(String oid) {
		ContentValues values = new ContentValues();
		values.put("oid", oid);
		return values;
	}

	private static ContentValues player(String oid, int points) {
		ContentValues values = points(points);
		values.put("oid", oid);
		return values;
	}

	private static ContentValues points(int points) {
		ContentValues values = new ContentValues();
		values.put("points", points);
		return values;
	}

	/**
	 * Counts the rows that match the selection on the URI and closes the cursor afterwards.
	 */
	private int count(Uri uri, String selection, String... selectionArgs) {
		try (Cursor cursor = resolver.query(uri, null, selection, selectionArgs, null)) {
			return cursor.getCount();
		}
	}

	private boolean notified(Uri uri) {
		// The shadow resolver records every notifyChange call, so this checks that some call used
		// exactly this URI.
		return shadowOf(resolver).getNotifiedUris().stream().anyMatch(notifiedUri -> notifiedUri.uri.equals(uri));
	}

	@Test
	public void insertedPlayersAreReadBackWithASelectionAndNotified() {
		Uri players = GameContentProvider.getUri("player");
		// The returned item URI is the table URI's text with the new row number appended: 1 for
		// the first player and 2 for the second.
		assertEquals(Uri.parse(players + "1"), resolver.insert(players, player("p1", 10)));
		assertEquals(Uri.parse(players + "2"), resolver.insert(players, player("p2", 30)));
		assertTrue(notified(players));

		// Only p2 has more than 20 points, and the cursor is registered for change notices on the
		// table URI.
		try (Cursor cursor = resolver.query(players, new String[]{"oid"}, "points > ?", new String[]{"20"}, null)) {
			assertEquals(1, cursor.getCount());
			cursor.moveToFirst();
			assertEquals("p2", cursor.getString(0));
			assertEquals(players, cursor.getNotificationUri());
		}
	}

	@Test
	public void everyTableTakesRowsAndItsItemUriReadsTheSameTable() {
		for (String table : TABLES) {
			Uri tableUri = GameContentProvider.getUri(table);
			resolver.insert(tableUri, row(table + "-1"));
			assertEquals(table, 1, count(tableUri, null));
			// Item number 42 matches no inserted row, yet the count stays 1, so the trailing
			// number only picks the table.
			assertEquals(table, 1, count(Uri.parse(tableUri + "42"), null));
		}
	}

	@Test
	public void updateThroughTheUpdateUriAndDeleteReturnTheirCounts() {
		Uri players = GameContentProvider.getUri("player");
		resolver.insert(players, player("p1", 10));
		resolver.insert(players, player("p2", 10));

		Uri update = GameContentProvider.getUpdateUri("player");
		// The update URI carries no row filter, so both players get 50 points and the count 2
		// comes back.
		assertEquals(2, resolver.update(update, points(50), null, null));
		assertTrue(notified(update));
		assertEquals(2, count(players, "points = ?", "50"));

		assertEquals(1, resolver.delete(players, "oid = ?", new String[]{"p1"}));
		// Deleting p1 a second time matches nothing and returns 0.
		assertEquals(0, resolver.delete(players, "oid = ?", new String[]{"p1"}));
		assertEquals(1, count(players, null));
	}

	@Test
	public void failedInsertReturnsEmptyAndFailedDeleteThrows() {
		Uri players = GameContentProvider.getUri("player");
		resolver.insert(players, player("p1", 10));
		// The repeated oid p1 is rejected, and the insert yields Uri.EMPTY rather than null.
		assertEquals(Uri.EMPTY, resolver.insert(players, player("p1", 20)));

		// An unknown column makes SQLite throw; the provider logs under the GameContentProvider
		// tag, and the existing row survives.
		assertThrows(SQLiteException.class, () -> resolver.delete(players, "no_such_column = 1", null));
		assertFalse(ShadowLog.getLogsForTag("GameContentProvider").isEmpty());
		assertEquals(1, count(players, null));
	}

	@Test
	public void bulkInsertCommitsAllRowsOrNone() {
		Uri achievements = GameContentProvider.getUri("achievements");
		// The second a1 breaks the batch, and the zero count that follows shows the first row was
		// rolled back too.
		assertThrows(Exception.class, () -> resolver.bulkInsert(achievements, new ContentValues[]{row("a1"), row("a1")}));
		assertEquals(0, count(achievements, null));

		assertEquals(2, resolver.bulkInsert(achievements, new ContentValues[]{row("a1"), row("a2")}));
		assertEquals(2, count(achievements, null));
	}

	@Test
	public void unknownUriThrowsAndOnlyUpdateUrisHaveAType() {
		assertThrows(IllegalArgumentException.class, () -> resolver.query(GameContentProvider.getUri("nothing"), null, null, null, null));

		// Only update URIs report a type, which is named after the table.
		assertEquals("playerUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player")));
		assertEquals("playerProgressUpdateType", resolver.getType(GameContentProvider.getUpdateUri("player_progress")));
		assertNull(resolver.getType(GameContentProvider.getUri("player")));
	}
}
