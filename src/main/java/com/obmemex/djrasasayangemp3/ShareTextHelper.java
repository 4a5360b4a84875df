package com.obmemex.djrasasayangemp3;

import android.content.Context;

/** Names what the share text is about when no track is known: the app's label. */
public class ShareTextHelper {

    public static int getTextResource(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getText(Context context, int resId) {
        return context.getString(resId);
    }
}
