// Stand-in for a package-private class of the Crashlytics crash-reporting SDK, which cannot be
// had. Not the real SDK: only what the five files in src/main/java/com/crashlytics/android need.
package com.crashlytics.android;

// d: show the negative button, f: show the positive button
final class ay {
	boolean d;
	boolean f;
}
