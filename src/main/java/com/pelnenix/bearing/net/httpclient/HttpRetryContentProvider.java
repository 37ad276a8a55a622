/*
 * Supplies the table name "http_retry" and key column "oid" to its parent provider class, and
 * builds URI builders for an event oid under this provider's authority with the "httpRetry" path.
 */
package com.pelnenix.bearing.net.httpclient;

import android.net.Uri;

import com.pelnenix.bearing.client.eventguide.model.EventBasedContentProvider;

public final class HttpRetryContentProvider extends EventBasedContentProvider {

	@Override
	public String getTableName() {
		return "http_retry";
	}

	@Override
	public String getOidColumn() {
		return "oid";
	}

	public static Uri.Builder getUri(String eventOid){
		return getUri("com.pelnenix.appa7NNyitncr.httpretry.provider", eventOid, "httpRetry");
	}
}
