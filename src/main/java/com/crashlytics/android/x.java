/*
 * Builds and shows an alert dialog on the given activity, with a title, a scrollable body and
 * button labels all taken from the texts object. The options object decides which of the optional
 * buttons appear. Each button gets its own listener, built with this instance.
 */
package com.crashlytics.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.util.Linkify;
import android.widget.ScrollView;
import android.widget.TextView;

final class x implements Runnable {
  /**
   * These fields are package-visible, so the listeners, which receive this instance, can read
   * them.
   */
  final Crashlytics b;
  private Activity c;
  final D a;
  private ak d;
  private ay e;

  x(Crashlytics crashlytics, Activity activity, D settings, ak texts, ay options)
  {
    this.b = crashlytics;
    this.c = activity;
    this.a = settings;
    this.d = texts;
    this.e = options;
  }

  public final void run() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this.c);
    y neutralListener = new y(this);
    float f = this.c.getResources().getDisplayMetrics().density;
    int i = Crashlytics.access$2200(this.b, f, 5);
    TextView textView = new TextView(this.c);
    // Linkify.ALL turns web addresses, email addresses, phone numbers and map addresses in the
    // body into tappable links.
    textView.setAutoLinkMask(Linkify.ALL);
    textView.setText(this.d.b());
    textView.setTextAppearance(this.c, android.R.style.TextAppearance_Medium);
    textView.setPadding(i, i, i, i);
    textView.setFocusable(false);
    // The scroll view lets a long body scroll inside the dialog instead of being cut off.
    ScrollView scrollView = new ScrollView(this.c);
    scrollView.setPadding(Crashlytics.access$2200(this.b, f, 14), Crashlytics.access$2200(this.b, f, 2), Crashlytics.access$2200(this.b, f, 10), Crashlytics.access$2200(this.b, f, 12));
    scrollView.addView(textView);
    // The dialog is not cancelable, so it closes only through one of its buttons; the neutral
    // button is always present.
    builder.setView(scrollView).setTitle(this.d.a()).setCancelable(false).setNeutralButton(this.d.c(), neutralListener);
    // The negative and positive buttons appear only when the matching option flag is set.
    if (this.e.d) {
      z negativeListener = new z(this);
      builder.setNegativeButton(this.d.e(), negativeListener);
    }
    if (this.e.f) {
      A positiveListener = new A(this);
      builder.setPositiveButton(this.d.d(), positiveListener);
    }
    // Like any dialog, this must run on a thread with a Looper, normally the activity's UI thread.
    builder.show();
  }
}
