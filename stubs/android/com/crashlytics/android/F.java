// Stand-in for a package-private class of the Crashlytics crash-reporting SDK, which cannot be
// had. Not the real SDK: only what the five files in src/main/java/com/crashlytics/android need.
package com.crashlytics.android;

import java.util.Date;

final class F {
	void a(Object o) {
	}

	static Object access$2500(F f, Object o) {
		return null;
	}

	static void access$2300(F f, Date date, Thread thread, Throwable throwable) {
	}
}
