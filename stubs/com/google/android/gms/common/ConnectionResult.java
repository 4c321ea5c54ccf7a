// Stand-in for Google Play services (com.google.android.gms.common.ConnectionResult): the simulated
// cast device never refuses a connection, so no result is ever made; only SUCCESS is answered.
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	private ConnectionResult() {
	}
}
