/*
 * a() answers TRUE unless the context is an Activity and m() is true on Crashlytics; then a static
 * Crashlytics helper given that Activity and t.c decides.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.content.Context;

final class u
  implements E
{
  private Crashlytics b;
  private Context a;

  u(Crashlytics crashlytics, Context context)
  {
    this.b = crashlytics;
    this.a = context;
  }

  public final Object a(aT t) {
    if (((this.a instanceof Activity)) && (this.b.m())) {
      return Boolean.valueOf(Crashlytics.access$2500(this.b, (Activity)this.a, t.c));
    }
    return Boolean.valueOf(true);
  }
}
