package com.obmemex.djrasasayangemp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which this build does not include: no ad service is called and
 * the ad container stays empty. The screens call it where ads were loaded and refreshed.
 */
public class AdManager {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void refresh() {
    }
}
