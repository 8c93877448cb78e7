/*
 * Plays the earbud's side of a connection: connectToEarbud claims the earbud only if it is in
 * range and not held by another connection, written commands reach the earbud after its latency,
 * and notifyPhone gets through only once both notification switches are on. The attempt counter
 * and the closed flag make delayed callbacks from an older attempt do nothing.
 */
package stubs.earbud;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the earbud's end of a GATT connection (see Earbud): the services of
 * shared/PROTOCOL.md, commands on ffe1 answered as notifications on ffe2, the battery level on
 * 2a19. Every callback comes on the main looper after a delay.
 */
@Implements(BluetoothGatt.class)
public class ShadowEarbudGatt extends ShadowBluetoothGatt {
    private static final int GATT_CONN_TIMEOUT = 8;
    private static final int GATT_ERROR = 133;

    @RealObject
    private BluetoothGatt gatt;
    private Earbud earbud;
    private volatile boolean linked;
    private boolean routed;
    private boolean notifying;
    private boolean closed;
    private int attempt;

    /** Starts connecting to the earbud of the device's address; the outcome comes after a delay. */
    void connectToEarbud() {
        earbud = Earbud.byMac(gatt.getDevice().getAddress());
        if (earbud == null) return;
        int mine = ++attempt;
        Earbud.deliver(earbud.isInRange() ? 150 : 5000, () -> {
            if (mine != attempt || closed) return;
            if (earbud.isInRange() && earbud.gatt == null) {
                linked = true;
                earbud.gatt = this;
                getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            } else {
                getGattCallback().onConnectionStateChange(gatt, GATT_ERROR, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    private void unlink() {
        attempt++;
        linked = false;
        notifying = false;
        if (earbud != null && earbud.gatt == this) earbud.gatt = null;
    }

    private void drop(int status) {
        unlink();
        Earbud.deliver(10, () -> {
            if (!closed) getGattCallback().onConnectionStateChange(gatt, status, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    void linkLost() {
        drop(GATT_CONN_TIMEOUT);
    }

    @Implementation
    @Override
    protected void disconnect() {
        if (earbud != null && !closed) drop(BluetoothGatt.GATT_SUCCESS);
    }

    @Implementation
    @Override
    protected void close() {
        unlink();
        closed = true;
    }

    @Implementation
    @Override
    protected boolean discoverServices() {
        if (!linked) return false;
        Earbud.deliver(20, () -> {
            if (!linked) return;
            if (getServices().isEmpty()) {
                BluetoothGattService link = new BluetoothGattService(Earbud.SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                link.addCharacteristic(new BluetoothGattCharacteristic(Earbud.WRITE,
                        BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                        BluetoothGattCharacteristic.PERMISSION_WRITE));
                BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(Earbud.NOTIFY,
                        BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
                notify.addDescriptor(new BluetoothGattDescriptor(Earbud.CCCD,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                link.addCharacteristic(notify);
                BluetoothGattService battery = new BluetoothGattService(Earbud.BATTERY_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
                battery.addCharacteristic(new BluetoothGattCharacteristic(Earbud.BATTERY_LEVEL,
                        BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
                addDiscoverableService(link);
                addDiscoverableService(battery);
            }
            super.discoverServices();
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean setCharacteristicNotification(BluetoothGattCharacteristic ch, boolean enable) {
        if (Earbud.NOTIFY.equals(ch.getUuid())) routed = enable;
        return linked;
    }

    @Implementation
    @Override
    protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        if (!linked) return false;
        byte[] value = descriptor.getValue();
        Earbud.deliver(10, () -> {
            if (!linked) return;
            if (Earbud.CCCD.equals(descriptor.getUuid()) && Earbud.NOTIFY.equals(descriptor.getCharacteristic().getUuid())) {
                notifying = value != null && value.length > 0 && (value[0] & 1) != 0;
            }
            getGattCallback().onDescriptorWrite(gatt, descriptor, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        // Called on any thread; the earbud takes the command on the main looper after its latency.
        byte[] value = ch.getValue();
        // Writes are accepted while others are still pending, unlike Android, which returns false
        // until the previous operation's callback; only the ffe1 characteristic is accepted here.
        if (!linked || value == null || !Earbud.WRITE.equals(ch.getUuid())) return false;
        byte[] command = value.clone();
        Earbud.deliver(5, () -> {
            if (linked) getGattCallback().onCharacteristicWrite(gatt, ch, BluetoothGatt.GATT_SUCCESS);
        });
        Earbud.deliver(earbud.latency, () -> {
            if (linked) earbud.receive(command);
        });
        return true;
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic ch) {
        // Reads are not serialized either, and any characteristic other than the battery level
        // returns false.
        if (!linked || !Earbud.BATTERY_LEVEL.equals(ch.getUuid())) return false;
        Earbud.deliver(earbud.latency, () -> {
            if (!linked) return;
            byte[] value = {(byte) earbud.battery()};
            ch.setValue(value);
            getGattCallback().onCharacteristicRead(gatt, ch, value, BluetoothGatt.GATT_SUCCESS);
        });
        return true;
    }

    /** A notification on ffe2, if the phone has turned them on. */
    void notifyPhone(byte[] frame) {
        BluetoothGattService s = getService(Earbud.SERVICE);
        if (!linked || !routed || !notifying || s == null) return;
        BluetoothGattCharacteristic ch = s.getCharacteristic(Earbud.NOTIFY);
        ch.setValue(frame);
        getGattCallback().onCharacteristicChanged(gatt, ch, frame);
    }
}
