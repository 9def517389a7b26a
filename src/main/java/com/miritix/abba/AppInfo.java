/*
 * Resolves the app's display label, either from a given string resource id or from the application
 * info's own label.
 */
package com.miritix.abba;

import android.content.Context;

/** The app's label. */
public final class AppInfo {

	private AppInfo() {
	}

	/** The resource id of the app's label, 0 when the label is not a resource. */
	public static int getDefaultLabelId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	/** The label with the given resource id, or the app's own label when the id is not one. */
	public static String getLabel(Context context, int labelId) {
		// Resource ids are positive, so 0 from getDefaultLabelId falls through to loadLabel.
		if (labelId > 0) {
			return context.getString(labelId);
		}
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}
}
