/*
 * Holds one row of a sectioned BLE device list: either a header row or a device row with its MAC,
 * name and connection status, and toString prints every field.
 */
package com.mivalia.jinghao.w3.entity;

import com.chad.library.adapter.base.entity.JSectionEntity;

public class BLEDeviceEntity extends JSectionEntity {

    /**
     * Fixed at construction and returned by isHeader(), so a row cannot change between header and
     * device after it is created.
     */
    private final boolean isHeader;
    public int section;
    public String header;
    public String mac;
    public String deviceName;
    public int connectStatus;

    public BLEDeviceEntity(boolean isHeader) {
        this.isHeader = isHeader;
    }

    @Override
    public boolean isHeader() {
        return isHeader;
    }

    @Override
    public String toString() {
        return "BLEDeviceStatusSection{" +
                "isHeader=" + isHeader +
                ", section=" + section +
                ", header='" + header + '\'' +
                ", mac='" + mac + '\'' +
                ", deviceName='" + deviceName + '\'' +
                ", connectStatus=" + connectStatus +
                '}';
    }
}
