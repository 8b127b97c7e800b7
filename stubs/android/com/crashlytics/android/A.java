// Stand-in for a package-private class of the Crashlytics crash-reporting SDK, which cannot be
// had. Not the real SDK: only what the five files in src/main/java/com/crashlytics/android need.
package com.crashlytics.android;

import android.content.DialogInterface;

final class A implements DialogInterface.OnClickListener {
	private final x a;

	A(x dialog) {
		this.a = dialog;
	}

	public void onClick(DialogInterface dialog, int which) {
	}
}
