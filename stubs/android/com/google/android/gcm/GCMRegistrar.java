// Stand-in for com.google.android.gcm.GCMRegistrar from the old GCM helper library (gcm.jar),
// which cannot be had. Not the real library: only register is here.
package com.google.android.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

public final class GCMRegistrar {

	private GCMRegistrar() {
	}

	/**
	 * Asks the push service for a registration id. The answer comes back as a REGISTRATION intent
	 * to GCMBroadcastReceiver.
	 */
	public static void register(Context context, String... senderIds) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage("com.google.android.gsf");
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", TextUtils.join(",", senderIds));
		context.startService(intent);
	}
}
