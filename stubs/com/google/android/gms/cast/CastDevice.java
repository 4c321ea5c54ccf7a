// Stand-in for Google Play services Cast (com.google.android.gms.cast.CastDevice): the one simulated
// cast device on this machine, found in the extras of the cast route the stand-in MediaRouter offers
// (under the key "castDeviceId").
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice {
	private static final String EXTRA_CAST_DEVICE_ID = "castDeviceId";

	private final String m_deviceId;

	private CastDevice(String deviceId) {
		m_deviceId = deviceId;
	}

	public static CastDevice getFromBundle(Bundle extras) {
		String deviceId = extras == null ? null : extras.getString(EXTRA_CAST_DEVICE_ID);
		return deviceId == null ? null : new CastDevice(deviceId);
	}
}
