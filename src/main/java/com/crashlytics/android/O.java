/*
 * Runnable whose run() passes n.a to a static F helper and feeds that result back into a.a().
 */
package com.crashlytics.android;

final class O
  implements Runnable
{
  private F a;

  O(F f)
  {
    this.a = f;
  }

  public final void run() {
    this.a.a(F.access$2500(this.a, n.a));
  }
}
