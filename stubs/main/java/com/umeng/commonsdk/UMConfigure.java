package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's UMConfigure: init counts its calls and sends nothing.
 */
public class UMConfigure {
    /** How many times init ran in this process. */
    public static int initCount;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        initCount++;
    }
}
