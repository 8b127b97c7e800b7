// Stand-in for a package-private class of the Crashlytics crash-reporting SDK, which cannot be
// had. Not the real SDK: only what the five files in src/main/java/com/crashlytics/android need.
package com.crashlytics.android;

// dialog texts: title, message, neutral, positive and negative button labels
final class ak {
	CharSequence a() {
		return "";
	}

	CharSequence b() {
		return "";
	}

	CharSequence c() {
		return "";
	}

	CharSequence d() {
		return "";
	}

	CharSequence e() {
		return "";
	}
}
