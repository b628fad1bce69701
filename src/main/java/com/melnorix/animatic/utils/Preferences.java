/*
 * Static wrapper over one private SharedPreferences file that stores whether onion skinning is on
 * and which of two modes it uses. init must run with a Context before any getter or setter,
 * because every accessor reads the shared static field; later init calls keep the first instance.
 */
package com.melnorix.animatic.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    public static final int ONION_SKINNING_MODE_GRAYSCALE = 0;
    public static final int ONION_SKINNING_MODE_COLOR     = 1;

    public static final String PREF_NAME              = "PREF";
    public static final String PREF_ONION_SKINNING    = "ONION_SKINNING";
    private static final String PREF_ONION_SKINNING_MODE = "ONION_SKINNING_MODE";

    private static SharedPreferences preferences;

    public static void init(Context ctx){
        if(preferences == null)
            preferences = ctx.getSharedPreferences(Preferences.PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isOnionSkinningEnabled(){
        // Onion skinning counts as enabled when the key was never written.
        return preferences.getBoolean(PREF_ONION_SKINNING, true);
    }

    public static void setOnionSkinningEnabled(boolean value){
        // commit writes synchronously and blocks the caller until the value is stored.
        preferences.edit().putBoolean(PREF_ONION_SKINNING, value).commit();
    }

    public static int getOnionSkinningMode(){
        // Falls back to grayscale (0) when unset; the setter accepts any int, not only the two
        // constants.
        return preferences.getInt(PREF_ONION_SKINNING_MODE, ONION_SKINNING_MODE_GRAYSCALE);
    }

    public static void setOnionSkinningMode(int mode){
        preferences.edit().putInt(PREF_ONION_SKINNING_MODE, mode).commit();
    }

}
