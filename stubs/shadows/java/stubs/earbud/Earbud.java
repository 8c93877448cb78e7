package stubs.earbud;

import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.UUID;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for the pair of hearing-aid earbuds (the BLE devices Earbud-L and Earbud-R), as
 * shared/PROTOCOL.md describes them. The Shadow* classes here put them below android.bluetooth.
 * Each earbud keeps its mode, a volume per mode, a mode file per md 0..4 and its battery, and
 * answers commands from that state after its own latency, on the main looper. State is fresh in
 * each test (reset when the application changes) and is touched on the main thread only.
 */
public final class Earbud {
    static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    public static final String LEFT_MAC = "C0:DE:00:00:00:01";
    public static final String RIGHT_MAC = "C0:DE:00:00:00:02";

    private static Earbud[] pair;
    private static Object application;
    private static final TreeSet<Long> slots = new TreeSet<>();

    public final String name;
    public final String mac;
    /** Milliseconds from a command to its reply. */
    public final int latency;
    private int mode = 2;
    private final int[] volume = {8, 8, 8, 8, 8};
    private final byte[][] files = new byte[5][13];
    private int battery;
    private boolean inRange = true;
    ShadowEarbudGatt gatt;

    private Earbud(String name, String mac, int latency, int battery) {
        this.name = name;
        this.mac = mac;
        this.latency = latency;
        this.battery = battery;
    }

    public static Earbud left() {
        return all()[0];
    }

    public static Earbud right() {
        return all()[1];
    }

    static synchronized Earbud[] all() {
        if (pair == null || application != RuntimeEnvironment.getApplication()) reset();
        return pair;
    }

    /** Both earbuds back to their defaults: standard mode, volume 8, factory files, in range, not connected. */
    public static synchronized void reset() {
        application = RuntimeEnvironment.getApplication();
        pair = new Earbud[]{new Earbud("Earbud-L", LEFT_MAC, 30, 80), new Earbud("Earbud-R", RIGHT_MAC, 45, 25)};
        slots.clear();
    }

    static Earbud byMac(String mac) {
        for (Earbud e : all()) {
            if (e.mac.equals(mac)) return e;
        }
        return null;
    }

    static boolean anyConnected() {
        return left().gatt != null || right().gatt != null;
    }

    /** Runs r on the main looper after delay ms, never at the same instant as another delivery. */
    static synchronized void deliver(long delay, Runnable r) {
        long now = SystemClock.uptimeMillis();
        slots.headSet(now).clear();
        long at = now + delay;
        while (!slots.add(at)) at++;
        new Handler(Looper.getMainLooper()).postAtTime(r, at);
    }

    /** The current mode's md: 1 custom, 2 standard, 3 denoise, 4 outdoor. */
    public int mode() {
        return mode;
    }

    public int volume(int md) {
        return volume[md];
    }

    /** A copy of the 13-byte mode file of md 0..4. */
    public byte[] modeFile(int md) {
        return files[md].clone();
    }

    public int battery() {
        return battery;
    }

    public void setBattery(int level) {
        battery = level;
    }

    public boolean isConnected() {
        return gatt != null;
    }

    public boolean isInRange() {
        return inRange;
    }

    /** Out of range the earbud is not found by scans, cannot be connected, and a connection drops. */
    public void setInRange(boolean inRange) {
        this.inRange = inRange;
        if (!inRange && gatt != null) gatt.linkLost();
    }

    /** The button: next mode, reported to the phone as 0x9F after the latency. */
    public void pressButton() {
        mode = mode % 4 + 1;
        byte[] frame = frame(0x9F, (byte) mode, (byte) volume[mode]);
        deliver(latency, () -> {
            if (gatt != null) gatt.notifyPhone(frame);
        });
    }

    ScanResult scanResult() {
        return new ScanResult(ShadowEarbudDevice.device(mac), null, -50, SystemClock.elapsedRealtimeNanos());
    }

    /** A command from the phone; the reply, if any, goes back at once. */
    void receive(byte[] command) {
        byte[] reply = answer(command);
        if (reply != null && gatt != null) gatt.notifyPhone(reply);
    }

    private byte[] answer(byte[] f) {
        int n = f.length;
        if (n < 4 || f[0] != (byte) 0xA5 || (f[2] & 0xFF) != n - 4 || f[n - 1] != frame(f[1], Arrays.copyOfRange(f, 3, n - 1))[n - 1]) {
            return null;
        }
        int md = n > 4 ? f[3] & 0xFF : -1;
        boolean mode14 = md >= 1 && md <= 4;
        boolean slot = md >= 0 && md <= 4;
        switch (f[1] & 0xFF) {
            case 0x10:
                if (mode14) mode = md;
                return frame(0x90, (byte) (mode14 ? 0 : 1));
            case 0x11:
                int m = mode14 ? md : mode;
                return frame(0x91, (byte) m, (byte) volume[m]);
            case 0x12:
                boolean ok = mode14 && n == 6 && f[4] >= 0 && f[4] <= 15;
                if (ok) volume[md] = f[4];
                return frame(0x92, (byte) (ok ? 0 : 1));
            case 0x13:
                if (!slot) return null;
                byte[] payload = new byte[14];
                payload[0] = (byte) md;
                System.arraycopy(files[md], 0, payload, 1, 13);
                return frame(0x93, payload);
            case 0x14:
                ok = slot && n == 18;
                if (ok) files[md] = Arrays.copyOfRange(f, 4, 17);
                return frame(0x94, (byte) (ok ? 0 : 1));
            default:
                return null;
        }
    }

    static byte[] frame(int cmd, byte... payload) {
        byte[] f = new byte[payload.length + 4];
        int sum = cmd + payload.length;
        f[0] = (byte) 0xA5;
        f[1] = (byte) cmd;
        f[2] = (byte) payload.length;
        for (int i = 0; i < payload.length; i++) {
            f[i + 3] = payload[i];
            sum += payload[i];
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }
}
