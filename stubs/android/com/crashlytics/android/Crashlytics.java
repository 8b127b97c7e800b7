// Stand-in for the Crashlytics class of the Crashlytics crash-reporting SDK, which cannot be
// had. Not the real SDK: only what the five files in src/main/java/com/crashlytics/android need.
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

public final class Crashlytics {

	final H h = new H();

	boolean m() {
		return false;
	}

	static Object access$2400(Crashlytics crashlytics, Context context, float f) {
		return null;
	}

	static boolean access$2500(Crashlytics crashlytics, Activity activity, Object o) {
		return true;
	}

	// dp to pixels
	static int access$2200(Crashlytics crashlytics, float density, int dp) {
		return (int) (dp * density);
	}

	static final class H {
		void e() {
		}
	}
}
