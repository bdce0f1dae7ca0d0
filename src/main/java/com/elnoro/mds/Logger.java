/*
 * Filters log calls against a threshold fetched from native code on every call, and forwards each
 * passing message to the native logMessage with the tag in parentheses before the formatted text;
 * only v falls back to the Android log when its level does not pass.
 */
package com.elnoro.mds;

import android.util.Log;

public class Logger {

  /**
   * The int values are what goes to and comes back from native code; a level passes when the
   * native threshold is at or below its value.
   */
  enum KompostiLogLevel {

    TRACE(0),
    DEBUG(1),
    INFO(2),
    ERROR(4);

    private final int value;
    KompostiLogLevel(int value) {
      this.value = value;
    }
    public int getValue() { return value; }
  }

  public static native void setPipeToOSLoggingEnabled(boolean isEnabled);

  private static native int getKompostiLogLevel();

  private static native void logMessage(int level, String message); // Level values as in KompostiLogLevel

  /**
   * For tag "Ble", msg "x=%d" and arg 5 this gives "(Ble)x=5".
   */
  static String getMsg(String tag, String msg, Object... args) {
    return "("+tag+")" + String.format(msg, args);
  }

  public static boolean isTRACE()
  {
    int loglevel = getKompostiLogLevel();

    return loglevel <= KompostiLogLevel.TRACE.getValue();
  }

  public static void v(String tag, String msg, Object... args)
  {
    if (getKompostiLogLevel() <= KompostiLogLevel.TRACE.getValue())
    {
      logMessage(KompostiLogLevel.TRACE.getValue(),getMsg(tag, msg, args) );
    }
    else
    {
      Log.v(tag,  String.format(msg, args));
    }
  }

  public static void d(String tag, String msg, Object... args)
  {
    if (getKompostiLogLevel() <= KompostiLogLevel.DEBUG.getValue() )
    {
      logMessage(KompostiLogLevel.DEBUG.getValue(), getMsg(tag, msg, args));
    }
  }

  public static void i(String tag, String msg, Object... args)
  {
    if (getKompostiLogLevel() <= KompostiLogLevel.INFO.getValue() )
    {
      logMessage(KompostiLogLevel.INFO.getValue(), getMsg(tag, msg, args));
    }
  }

  /**
   * Warnings use the INFO value 2, so they pass and fail exactly as i does.
   */
  public static void w(String tag, String msg, Object... args)
  {
    if (getKompostiLogLevel() <= KompostiLogLevel.INFO.getValue() )
    {
      logMessage(KompostiLogLevel.INFO.getValue(), getMsg(tag, msg,args));
    }
  }

  public static void e(String tag, String msg, Object... args)
  {
    if (getKompostiLogLevel() <= KompostiLogLevel.ERROR.getValue() )
    {
      logMessage(KompostiLogLevel.ERROR.getValue(), getMsg(tag, msg, args));
    }
  }
}
