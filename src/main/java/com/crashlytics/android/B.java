/*
 * Runs one Crashlytics setup step: a() calls a static Crashlytics helper with the stored context
 * and float, then h.e(), and hands any Exception to ba.b instead of throwing it.
 */
package com.crashlytics.android;

import android.content.Context;

import java.util.concurrent.CountDownLatch;

final class B extends i {
 private Crashlytics d;
 private Context a;
 private float b;
 private CountDownLatch c;

 B(Crashlytics crashlytics, Context context, float f, CountDownLatch latch) {
   this.d = crashlytics;
   this.a = context;
   this.b = f;
   this.c = latch;
 }

 public final void a() {
   try
   {
     Crashlytics.access$2400(this.d, this.a, this.b);
     this.d.h.e();
     return;
   }
   catch (Exception e)
   {
     ba.b("Problem encountered during Crashlytics initialization.", e);
     return;
   }
   finally
   {
     // Counting down in finally releases any thread waiting on the latch whether or not setup
     // threw.
     this.c.countDown();
   }
 }
}
