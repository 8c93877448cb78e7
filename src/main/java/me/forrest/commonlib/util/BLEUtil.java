/*
 * Singleton that owns the BLE state: a list of found or connected earbuds, a map from mac to its
 * open GATT, and the listeners. A scan adds devices whose names end in -L or -R. connectBLE opens
 * a GATT and sets status 1. A successful connection goes on to service discovery and a CCCD write,
 * and then to status 4. Any disconnect or failure closes the GATT, removes it and sets status 0.
 * Notifications are copied, resolved to a device name on the main thread, parsed by BTProtocol,
 * then passed raw to listeners. devices and gatts are guarded by the instance lock.
 */
package me.forrest.commonlib.util;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import me.forrest.commonlib.jh.BTProtocol;

/**
 * The BLE link to the earbuds (shared/PROTOCOL.md): scan, connect, notifications on ffe2, writes
 * on ffe1, battery level. Listeners are called on the main thread.
 */
public class BLEUtil {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000ffe2-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Client Characteristic Configuration descriptor. Writing it is what makes the earbud
     * send ffe2 notifications.
     */
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Standard Bluetooth SIG Battery Service and its Battery Level characteristic.
     */
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
    /**
     * A started scan stops by itself after 10 s unless it is started again.
     */
    private static final long SCAN_PERIOD = 10000L;

    private static BLEUtil instance;

    private Context context;
    private BluetoothAdapter adapter;
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * volatile because isScanning may be called off the main thread, while the posted stopScan
     * writes it on the main thread.
     */
    private volatile boolean scanning;
    private final List<BLEDevice> devices = new ArrayList<>();
    /**
     * At most one GATT per mac. A present key means a connection is in progress or up, so
     * connectBLE ignores a second request for the same mac.
     */
    private final Map<String, BluetoothGatt> gatts = new HashMap<>();
    /**
     * Copy-on-write, so listeners can be added or removed while a callback loop is iterating over
     * them.
     */
    private final List<JHBLEListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Lazily created under the class lock, so concurrent first calls still share one instance.
     */
    public static synchronized BLEUtil getInstance() {
        if (instance == null) instance = new BLEUtil();
        return instance;
    }

    /** Called once at the application's start; starts with no devices and no listeners. */
    public synchronized void init(Context context) {
        // Keeps the application context, which outlives the activity that calls init.
        this.context = context.getApplicationContext();
        BluetoothManager manager = (BluetoothManager) this.context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Without a BluetoothManager the adapter stays null. isEnableBT is then false, and
        // scanning and connecting do nothing.
        adapter = manager == null ? null : manager.getAdapter();
        handler = new Handler(Looper.getMainLooper());
        scanning = false;
        devices.clear();
        gatts.clear();
        listeners.clear();
    }

    public boolean isEnableBT() {
        return adapter != null && adapter.isEnabled();
    }

    public void jumpToEnableBT(Activity activity) {
        activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    /** Starts an LE scan that stops by itself after SCAN_PERIOD, or stops it; devices not connected are found anew. */
    public void scanLeDevice(boolean enable) {
        // With Bluetooth off or no LE scanner, both starting and stopping return without effect.
        BluetoothLeScanner scanner = isEnableBT() ? adapter.getBluetoothLeScanner() : null;
        if (scanner == null) return;
        // Cancels any pending stop, so a repeated start extends the window. A start at 0 s
        // followed by one at 6 s stops at 16 s.
        handler.removeCallbacks(stopScan);
        if (enable) {
            if (!scanning) {
                synchronized (this) {
                    // Only status-0 entries are dropped. Devices that are connecting (1) or
                    // connected (4) stay listed through a new scan.
                    devices.removeIf(d -> d.connectStatus == 0);
                }
                scanning = true;
                scanner.startScan(scanCallback);
            }
            handler.postDelayed(stopScan, SCAN_PERIOD);
            // Listeners receive the pruned list at once, before any new result arrives.
            updateListenerForBLEDevices();
        } else if (scanning) {
            scanning = false;
            scanner.stopScan(scanCallback);
        }
    }

    /**
     * Kept in a field so removeCallbacks can match the same Runnable that was posted.
     */
    private final Runnable stopScan = () -> scanLeDevice(false);

    public boolean isScanning() {
        return scanning;
    }

    /** A copy of the earbuds found or connected. */
    public synchronized List<BLEDevice> getBLEDevices() {
        // Builds new BLEDevice objects, so callers can change what they receive without touching
        // the statuses held here.
        List<BLEDevice> list = new ArrayList<>(devices.size());
        for (BLEDevice d : devices) list.add(new BLEDevice(d.deviceName, d.mac, d.connectStatus));
        return list;
    }

    public void connectBLE(String mac) {
        synchronized (this) {
            // Returns without notice when Bluetooth is unavailable, mac is null, or this mac
            // already has a GATT.
            if (adapter == null || mac == null || gatts.containsKey(mac)) return;
            BluetoothDevice device = adapter.getRemoteDevice(mac);
            BLEDevice d = find(mac);
            if (d == null) {
                String name = device.getName();
                // A device that was not found by a scan is named by the system, or by its mac when
                // the system has no name.
                devices.add(d = new BLEDevice(name != null ? name : mac, mac, 0));
            }
            d.connectStatus = 1;
            // autoConnect is false, so this makes a direct connection attempt. From API 23 it
            // forces the LE transport for dual-mode devices.
            gatts.put(mac, Build.VERSION.SDK_INT >= 23
                    ? device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
                    : device.connectGatt(context, false, gattCallback));
        }
        // Called outside the lock, so listeners see the device at status 1.
        updateListenerForBLEDevices();
    }

    public synchronized void disconnectBLE(String mac) {
        BluetoothGatt gatt = gatts.get(mac);
        // Only starts the disconnect. Closing the GATT and resetting the status happen in
        // onConnectionStateChange. An unknown mac does nothing.
        if (gatt != null) gatt.disconnect();
    }

    /** Sends a command frame on ffe1; true when the write went out. */
    public synchronized boolean writeCharacteristic(String mac, byte[] value) {
        // Null until this mac is connected and its services are discovered, which gives false
        // here.
        BluetoothGattCharacteristic ch = characteristic(mac, SERVICE, WRITE);
        if (ch == null) return false;
        ch.setValue(value);
        // The result only means the write was queued. Android allows one outstanding GATT
        // operation at a time, so a write issued while another is pending can return false.
        return gatts.get(mac).writeCharacteristic(ch);
    }

    /** Reads the battery level; the answer reaches onBatteryChanged. */
    public synchronized void readBatValue(String mac) {
        BluetoothGattCharacteristic ch = characteristic(mac, BATTERY_SERVICE, BATTERY_LEVEL);
        if (ch != null) gatts.get(mac).readCharacteristic(ch);
    }

    private BluetoothGattCharacteristic characteristic(String mac, UUID service, UUID uuid) {
        BluetoothGatt gatt = gatts.get(mac);
        BluetoothGattService s = gatt == null ? null : gatt.getService(service);
        return s == null ? null : s.getCharacteristic(uuid);
    }

    public void addJHBleListener(JHBLEListener listener) {
        // A listener already registered is not added a second time.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeJHBLEListener(JHBLEListener listener) {
        listeners.remove(listener);
    }

    /** Hands the current list to every listener. */
    public void updateListenerForBLEDevices() {
        onMain(() -> {
            // getBLEDevices runs once per listener, so each listener gets its own copy.
            for (JHBLEListener l : listeners) l.updateBLEDevice(getBLEDevices());
        });
    }

    private BLEDevice find(String mac) {
        for (BLEDevice d : devices) {
            if (d.mac.equals(mac)) return d;
        }
        return null;
    }

    /**
     * Falls back to the mac when the device is no longer in the list.
     */
    private synchronized String nameOf(String mac) {
        BLEDevice d = find(mac);
        return d == null ? mac : d.deviceName;
    }

    /**
     * An unknown mac changes nothing, but listeners are still notified.
     */
    private void setStatus(String mac, int status) {
        synchronized (this) {
            BLEDevice d = find(mac);
            if (d != null) d.connectStatus = status;
        }
        updateListenerForBLEDevices();
    }

    /**
     * Runs inline when already on the main thread and posts otherwise, so listener calls always
     * happen on the main thread.
     */
    private void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            handler.post(r);
        }
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Advertisers with no name, or with a name not ending in -L or -R, are ignored.
            if (name == null || !(name.endsWith("-L") || name.endsWith("-R"))) return;
            String mac = device.getAddress();
            onMain(() -> {
                boolean added = false;
                synchronized (BLEUtil.this) {
                    // Repeated advertisements from the same mac are dropped, and listeners are
                    // told only when a device is new.
                    if (find(mac) == null) added = devices.add(new BLEDevice(name, mac, 0));
                }
                if (added) updateListenerForBLEDevices();
            });
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String mac = gatt.getDevice().getAddress();
            onMain(() -> {
                // A successful connection only starts service discovery. The status stays at 1
                // until notifications are enabled.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                    return;
                }
                // Every other state or error closes the GATT to release it.
                gatt.close();
                synchronized (BLEUtil.this) {
                    // If connectBLE has since opened a new GATT for this mac, this callback
                    // belongs to the old one and must not remove the new one or reset the status.
                    if (gatts.get(mac) != gatt) return;
                    gatts.remove(mac);
                }
                setStatus(mac, 0);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService s = gatt.getService(SERVICE);
            BluetoothGattCharacteristic ch = s == null ? null : s.getCharacteristic(NOTIFY);
            BluetoothGattDescriptor cccd = ch == null ? null : ch.getDescriptor(CCCD);
            // A failed discovery, or a missing ffe2 notify characteristic with its CCCD,
            // disconnects. Cleanup then follows through onConnectionStateChange.
            if (status != BluetoothGatt.GATT_SUCCESS || cccd == null) {
                gatt.disconnect();
                return;
            }
            // Notifications need both the local flag set here and the CCCD write to the earbud.
            gatt.setCharacteristicNotification(ch, true);
            cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(cccd);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            String mac = gatt.getDevice().getAddress();
            // The CCCD result decides the link: a failure disconnects, and success marks the
            // device as ready (4).
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
            } else {
                onMain(() -> setStatus(mac, 4));
            }
        }

        // Before Android 13 the value comes in the characteristic, from 13 on as an argument.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            onChanged(gatt, ch, ch.getValue());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
            onChanged(gatt, ch, value);
        }

        // Both read overloads lead to onRead, whichever one the platform version calls.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            onRead(gatt, ch, ch.getValue(), status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
            onRead(gatt, ch, value, status);
        }
    };

    private void onChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value) {
        // Only ffe2 notifications are handled. Other characteristics and empty values are ignored.
        if (!NOTIFY.equals(ch.getUuid()) || value == null) return;
        String mac = gatt.getDevice().getAddress();
        // Copied before the hand-off to the main thread, because the value may be the
        // characteristic's own array and can change before the posted task runs.
        byte[] frame = value.clone();
        onMain(() -> {
            String name = nameOf(mac);
            // BTProtocol parses first, so its observables fire before the raw frame reaches
            // listeners. Listeners get every frame, including those parse drops.
            BTProtocol.share.parse(name, frame);
            for (JHBLEListener l : listeners) l.onReadChanged(name, frame);
        });
    }

    private void onRead(BluetoothGatt gatt, BluetoothGattCharacteristic ch, byte[] value, int status) {
        if (!BATTERY_LEVEL.equals(ch.getUuid()) || status != BluetoothGatt.GATT_SUCCESS
                || value == null || value.length == 0) return;
        String mac = gatt.getDevice().getAddress();
        // Read as unsigned, so a byte of 0x64 gives a level of 100.
        int level = value[0] & 0xFF;
        onMain(() -> {
            String name = nameOf(mac);
            for (JHBLEListener l : listeners) l.onBatteryChanged(name, level);
        });
    }

    /** An earbud: connectStatus 0 not connected, 1 connecting, 4 connected and ready. Equal by mac. */
    public static class BLEDevice {
        public String deviceName;
        public String mac;
        public int connectStatus;

        public BLEDevice(String deviceName, String mac, int connectStatus) {
            this.deviceName = deviceName;
            this.mac = mac;
            this.connectStatus = connectStatus;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof BLEDevice && Objects.equals(mac, ((BLEDevice) o).mac);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(mac);
        }

        @Override
        public String toString() {
            return "BLEDevice{" + deviceName + ", " + mac + ", status=" + connectStatus + '}';
        }
    }

    public interface JHBLEListener {
        /**
         * Receives a fresh copy of the device list each time.
         */
        void updateBLEDevice(List<BLEDevice> devices);

        void onBatteryChanged(String deviceName, int battery);

        void onReadChanged(String deviceName, byte[] value);
    }
}
