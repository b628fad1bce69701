/*
 * Gives every caller a Mixpanel analytics client bound to the one project token held in this
 * class.
 */
package com.melnorix.animatic.utils;

import android.content.Context;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

public class MixPanelHelper {
    private static final String MIXPANEL_PROJECT_TOKEN = "YOUR_MIXPANEL_PROJECT_TOKEN";

    public static MixpanelAPI getInstance(Context context) {
        return MixpanelAPI.getInstance(context, MIXPANEL_PROJECT_TOKEN);
    }
}
