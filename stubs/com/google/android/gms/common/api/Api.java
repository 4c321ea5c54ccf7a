// Stand-in for Google Play services (com.google.android.gms.common.api.Api): names an API (and the type
// of its options) that a GoogleApiClient is built with.
package com.google.android.gms.common.api;

public final class Api<O> {

	public Api() {
	}
}
