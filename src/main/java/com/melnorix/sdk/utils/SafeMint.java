/*
 * Sends exception and event logs to the Mint library when its class can be loaded. Otherwise it
 * prints the stack trace or writes to the Android log at error level. The check runs once in the
 * static initializer, so every later call takes the same path.
 */
package com.melnorix.sdk.utils;

import android.util.Log;

import com.splunk.mint.Mint;

public class SafeMint {
    private static boolean isAvailable = false;
    static {
        try {
            // Referencing Mint.class already fails with NoClassDefFoundError when the library is
            // absent, and the catch handles that alongside ClassNotFoundException.
            Class.forName(Mint.class.getName());
            isAvailable = true;
        } catch (ClassNotFoundException | NoClassDefFoundError e) {
            isAvailable = false;
        }
    }

    public static void logException(Exception e) {
        if (isAvailable) Mint.logException(e); else e.printStackTrace();
    }

    public enum MintLogLevel {
        Verbose, Debug, Info, Warning, Error
    }

    public static void logEvent(String eventText, MintLogLevel level) {
        // valueOf matches by constant name, so each constant of the local enum must exist under
        // the same name in the library's enum.
        if (isAvailable) Mint.logEvent(eventText, com.splunk.mint.MintLogLevel.valueOf(level.name()));
        else Log.e("MintEvent", eventText);
    }

    public static void logEvent(String eventText, MintLogLevel level, String key, String value) {
        if (isAvailable) Mint.logEvent(eventText, com.splunk.mint.MintLogLevel.valueOf(level.name()), key, value);
        else Log.e("MintEvent", eventText + "\t" + key + ":" + value);
    }
}
