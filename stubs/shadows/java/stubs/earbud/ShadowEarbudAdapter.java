package stubs.earbud;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

/** Stand-in for the phone's Bluetooth (see Earbud): on, and the headset profile connected while an earbud is. */
@Implements(BluetoothAdapter.class)
public class ShadowEarbudAdapter extends ShadowBluetoothAdapter {

    public ShadowEarbudAdapter() {
        setState(BluetoothAdapter.STATE_ON);
    }

    @Implementation
    @Override
    protected int getProfileConnectionState(int profile) {
        if (profile == BluetoothProfile.HEADSET && Earbud.anyConnected()) return BluetoothProfile.STATE_CONNECTED;
        return super.getProfileConnectionState(profile);
    }
}
