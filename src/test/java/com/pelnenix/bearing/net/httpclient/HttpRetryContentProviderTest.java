/*
 * Checks that HttpRetryContentProvider keeps each event's retry rows apart, and that a URI ending
 * in a row oid reads, updates and deletes only that row, using the resolver Robolectric provides.
 */
package com.pelnenix.bearing.net.httpclient;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpRetryContentProviderTest {

	private ContentResolver resolver;

	@Before
	public void setUp() {
		resolver = RuntimeEnvironment.getApplication().getContentResolver();
	}

	private Uri insert(String eventOid, String oid, String url) {
		ContentValues values = new ContentValues();
		values.put("oid", oid);
		values.put("url", url);
		values.put("method", "POST");
		// The event URI is built without a row oid, so the insert goes to the event's table as a
		// whole.
		return resolver.insert(HttpRetryContentProvider.getUri(eventOid).build(), values);
	}

	/**
	 * Returns the url column of every matching row, sorted by url and separated by spaces, or an
	 * empty string when nothing matches.
	 */
	private String urls(Uri uri) {
		StringBuilder urls = new StringBuilder();
		try (Cursor cursor = resolver.query(uri, new String[]{"url"}, null, null, "url")) {
			while (cursor.moveToNext()) {
				urls.append(cursor.getString(0)).append(' ');
			}
		}
		return urls.toString().trim();
	}

	@Test
	public void eachEventQueriesOnlyItsOwnRows() {
		// The insert answers with the event URI plus the new row's oid, r1.
		assertEquals(HttpRetryContentProvider.getUri("event1").appendPath("r1").build(), insert("event1", "r1", "/a"));
		insert("event1", "r2", "/b");
		insert("event2", "r3", "/c");

		assertEquals("/a /b", urls(HttpRetryContentProvider.getUri("event1").build()));
		// event2's row never shows up under event1, and event1's rows never show up under event2.
		assertEquals("/c", urls(HttpRetryContentProvider.getUri("event2").build()));
	}

	@Test
	public void anOidUriAddressesOneRow() {
		insert("event1", "r1", "/a");
		insert("event1", "r2", "/b");
		Uri r2 = HttpRetryContentProvider.getUri("event1").appendPath("r2").build();
		Uri missing = HttpRetryContentProvider.getUri("event1").appendPath("r9").build();
		assertEquals("/b", urls(r2));

		ContentValues values = new ContentValues();
		values.put("url", "/changed");
		assertEquals(1, resolver.update(r2, values, null, null));
		// The row oid r9 has no stored row, so both update and delete match nothing and return 0.
		assertEquals(0, resolver.update(missing, values, null, null));
		assertEquals("/a /changed", urls(HttpRetryContentProvider.getUri("event1").build()));

		assertEquals(1, resolver.delete(r2, null, null));
		assertEquals(0, resolver.delete(missing, null, null));
		assertEquals("/a", urls(HttpRetryContentProvider.getUri("event1").build()));
	}
}
