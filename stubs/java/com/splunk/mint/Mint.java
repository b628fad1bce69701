package com.splunk.mint;

import android.util.Log;

/**
 * Stand-in for the Splunk Mint crash-reporting service, which no registry serves. It reports
 * nothing anywhere: events and exceptions go to the device log.
 */
public class Mint {
    private static final String TAG = "Mint";

    public static void logEvent(String eventName, MintLogLevel level) {
        Log.println(level.getPriority(), TAG, eventName);
    }

    public static void logEvent(String eventName, MintLogLevel level, String key, String value) {
        Log.println(level.getPriority(), TAG, eventName + "\t" + key + ":" + value);
    }

    public static void logException(Exception e) {
        Log.e(TAG, "exception", e);
    }
}
