package me.forrest.commonlib.jh;

/**
 * The earbud's modes, by md (shared/PROTOCOL.md). One shared constant per mode: BTProtocol sets
 * the volume, the earbud's name and the reply type on it before handing it out.
 */
public enum SceneMode {
    CUSTOM(1), STANDARD(2), DENOISE(3), OUTDOOR(4), UNKNOWN(0);

    private final byte md;
    private volatile byte volume;
    volatile String deviceName;
    volatile byte type;

    SceneMode(int md) {
        this.md = (byte) md;
    }

    /** The mode of md; UNKNOWN for md 0 and anything out of range. */
    static SceneMode of(int md) {
        for (SceneMode mode : values()) {
            if (mode.md == md) return mode;
        }
        return UNKNOWN;
    }

    public byte getMd() {
        return md;
    }

    public byte getVolume() {
        return volume;
    }

    public void setVolume(byte volume) {
        this.volume = volume;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /** The cmd of the frame that reported this mode, as a byte: 0x91 (-111) read, 0x9F (-97) changed on the earbud. */
    public byte getType() {
        return type;
    }
}
