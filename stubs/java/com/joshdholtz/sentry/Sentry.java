/*
 * Stand-in for Sentry-Android (com.joshdholtz.sentry), which no registry serves: only the member the support kit
 * calls. The real client sends the event to the Sentry server set by Sentry.init; nothing in the app calls init, so
 * this stand-in writes the event it would send to the log under the tag "Sentry".
 */
package com.joshdholtz.sentry;

import android.util.Log;

public class Sentry {

  private Sentry() {
  }

  public static void captureException(Throwable t) {
    Log.e("Sentry", "captureException: " + t, t);
  }
}
