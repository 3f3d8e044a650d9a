/*
 * Logs debug lines tagged "Timeslotview" only when BuildConfig.DEBUG is true; since it is false,
 * both calls do nothing, not even formatting.
 */
package com.valnovio.mm.calendar;

import android.util.Log;

import com.valnovio.mm.BuildConfig;

final class Logr {
  public static void d(String format, Object... args) {
    if(BuildConfig.DEBUG)
      Log.d("Timeslotview", String.format(format, args));
  }
  
  public static void d(String message) {
    if(BuildConfig.DEBUG)
      Log.d("Timeslotview", message);
  }
}
