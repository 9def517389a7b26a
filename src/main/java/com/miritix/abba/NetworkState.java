/*
 * Answers connectivity questions without a caller's context by fetching the Application through
 * reflection on ActivityThread.currentApplication and asking its ConnectivityManager.
 */
package com.miritix.abba;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

// Network state of the device, read through the process's application
//
public final class NetworkState {

	private NetworkState() {
	}

	// The running process's Application (android.app.ActivityThread keeps it)
	static Context application() {
		try {
			return (Context) Class.forName("android.app.ActivityThread")
				.getMethod("currentApplication").invoke(null);
		} catch (ReflectiveOperationException ex) {
			// Any reflection failure comes out as an unchecked IllegalStateException.
			throw new IllegalStateException(ex);
		}
	}

	private static ConnectivityManager connectivity() {
		return (ConnectivityManager) application().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	// True when there is a connected network
	public static boolean isConnected() {
		NetworkInfo info = connectivity().getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when there is no default network, which counts as not
		// connected.
		return info != null && info.isConnected();
	}

	// True when the connected network is not metered, so cached copies are kept in use
	public static boolean canReadCache() {
		// Metering is asked about only after a connection is found.
		return isConnected() && !connectivity().isActiveNetworkMetered();
	}
}
