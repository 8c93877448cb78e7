package com.umeng.commonsdk;

import android.content.Context;

/**
 * Stand-in for the analytics SDK's UMConfigure: init keeps what it was given and sends nothing.
 */
public class UMConfigure {
    /** How many times init ran in this process. */
    public static int initCount;
    public static Context context;
    public static String appKey;
    public static String channel;
    public static int deviceType;
    public static String pushSecret;

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        UMConfigure.context = context;
        UMConfigure.appKey = appKey;
        UMConfigure.channel = channel;
        UMConfigure.deviceType = deviceType;
        UMConfigure.pushSecret = pushSecret;
        initCount++;
    }
}
