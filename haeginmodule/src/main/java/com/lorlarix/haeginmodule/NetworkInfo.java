/*
 * Reads the carrier name and the real screen size in pixels from the current Unity activity
 * through static methods. Each method swallows any exception and returns a fallback instead of
 * failing: "" for the name and 0 for a size.
 */
package com.lorlarix.haeginmodule;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

public class NetworkInfo
{
    public static String getNetworkOperatorName() {
        String opName = "";
        try
        {
            TelephonyManager manager = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
            opName = manager.getNetworkOperatorName();
            // The manager can return null here, so it is mapped to "" and callers always get a
            // string.
            if (opName == null)
            {
                opName = "";
            }
        }
        catch(Exception ex) {}

        return opName;
    }

    public static int getDisplayWidth() {
        // getRealMetrics needs API 17 (Jelly Bean MR1), so older devices report 0 rather than a
        // size.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 0;
        }

        int size = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        try
        {
            // Real metrics cover the whole display, including system bar areas that getMetrics
            // leaves out.
            UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            size = metrics.widthPixels;

        }
        catch(Exception ex) {}

        return size;
    }

    public static int getDisplayHeight() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return 0;
        }

        int size = 0;
        DisplayMetrics metrics = new DisplayMetrics();
        try
        {
            UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            size = metrics.heightPixels;

        }
        catch(Exception ex) {}

        return size;
    }
}
