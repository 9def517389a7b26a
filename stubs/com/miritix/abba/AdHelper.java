/*
 * STAND-IN for the ad service the screens call: it is not part of the app and loads no ad. The
 * ad container stays empty.
 */
package com.miritix.abba;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdHelper {

	private AdHelper() {
	}

	/** Would load a content ad into the container; loads none. */
	public static void loadContentAd(Activity activity, LinearLayout container) {
	}

	/** Would resume ad loading when a screen comes back; there is none to resume. */
	public static void onActivityRestart() {
	}
}
