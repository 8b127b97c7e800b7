// Stand-in for a package-private class of the Crashlytics crash-reporting SDK, which cannot be
// had. Not the real SDK: only what the five files in src/main/java/com/crashlytics/android need.
package com.crashlytics.android;

import android.util.Log;

final class ba {
	static void b(String message, Throwable t) {
		Log.e("Crashlytics", message, t);
	}
}
