/*
 * Names earbuds by their address and starts the earbud link whenever connectGatt is called.
 */
package stubs.earbud;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** Stand-in for the earbuds as remote devices (see Earbud): their names, and connectGatt reaching them. */
@Implements(BluetoothDevice.class)
public class ShadowEarbudDevice extends ShadowBluetoothDevice {
    @RealObject
    private BluetoothDevice device;

    static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    @Implementation
    @Override
    protected String getName() {
        Earbud earbud = Earbud.byMac(device.getAddress());
        return earbud != null ? earbud.name : super.getName();
    }

    @Implementation
    @Override
    protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback, int transport) {
        // autoConnect is ignored, unlike Android, where true waits for the device to appear rather
        // than failing.
        BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback, transport);
        ((ShadowEarbudGatt) Shadow.extract(gatt)).connectToEarbud();
        return gatt;
    }
}
