// Stand-in for Google Play services (com.google.android.gms.common.images.WebImage): an image address.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
	private final Uri m_url;

	public WebImage(Uri url) {
		m_url = url;
	}
}
