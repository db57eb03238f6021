package io.vov.vitamio;

import android.app.Activity;

/**
 * Stand-in for a video library that cannot be had here: there are no native libraries to check.
 */
public class LibsChecker {
	/**
	 * Always true in this stub; Vitamio's checks its native libraries first.
	 */
	public static boolean checkVitamioLibs(Activity activity) {
		return true;
	}
}
