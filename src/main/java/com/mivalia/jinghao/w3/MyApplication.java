package com.mivalia.jinghao.w3;

import android.app.Application;

import java.util.HashSet;

import me.forrest.commonlib.util.BLEUtil;
import me.forrest.commonlib.util.MultiLanguageUtil;

/**
 * Sets up the BLE link and the language at start, and holds the state shared for the whole
 * process: the first-start flag and the paired earbuds of each side.
 */
public class MyApplication extends Application {

    private boolean firstStart = true;
    private final HashSet<BLEUtil.BLEDevice> leftPairedDevices = new HashSet<>();
    private final HashSet<BLEUtil.BLEDevice> rightPairedDevices = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        MultiLanguageUtil.init(this);
        BLEUtil.getInstance().init(this);
    }

    /**
     * True until the first Home visit of this process clears it.
     */
    public boolean getFirstStart() {
        return firstStart;
    }

    public void setFirstStart(boolean firstStart) {
        this.firstStart = firstStart;
    }

    public HashSet<BLEUtil.BLEDevice> getLeftPairedDevices() {
        return leftPairedDevices;
    }

    public HashSet<BLEUtil.BLEDevice> getRightPairedDevices() {
        return rightPairedDevices;
    }
}
