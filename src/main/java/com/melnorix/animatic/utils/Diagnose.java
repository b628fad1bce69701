/*
 * Logs timings to Android's info log under the given tag: report gives the milliseconds since
 * construction or the previous report, with a label, and finish gives the total since
 * construction.
 */
package com.melnorix.animatic.utils;

import android.util.Log;

public class Diagnose {
    private String tag;
    private long startTime;
    private long prevTime;
    private long now;
    private long elapsed;

    public Diagnose(String tag) {
        this.tag = tag;
        startTime = System.currentTimeMillis();
        prevTime = startTime;
    }

    public void report(String info) {
        now = System.currentTimeMillis();
        elapsed = (now - prevTime);
        prevTime = now;
        Log.i(tag, elapsed + "ms (" + info + ")");
    }

    public void finish() {
        now = System.currentTimeMillis();
        elapsed = (now - startTime);
        Log.i(tag, " >> " + elapsed + "ms");
    }
}
