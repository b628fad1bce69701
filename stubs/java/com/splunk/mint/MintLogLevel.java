package com.splunk.mint;

import android.util.Log;

/**
 * Stand-in for the Splunk Mint log levels (see Mint), mapped to the device log's priorities.
 */
public enum MintLogLevel {
    Verbose(Log.VERBOSE), Debug(Log.DEBUG), Info(Log.INFO), Warning(Log.WARN), Error(Log.ERROR);

    private final int mPriority;

    MintLogLevel(int priority) {
        mPriority = priority;
    }

    int getPriority() {
        return mPriority;
    }
}
