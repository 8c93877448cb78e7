/*
 * Reports earbuds to a running scan on the main looper.
 */
package stubs.earbud;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

/** Stand-in for the earbuds' advertising (see Earbud): while a scan runs, each earbud in range and not connected is reported every second. */
@Implements(BluetoothLeScanner.class)
public class ShadowEarbudScanner extends ShadowBluetoothLeScanner {

    @Implementation
    @Override
    protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
        super.startScan(filters, settings, callback);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!getScanCallbacks().contains(callback)) return;
                // Filters are not applied, unlike Android: each earbud in range and not connected
                // is reported.
                for (Earbud earbud : Earbud.all()) {
                    if (earbud.isInRange() && !earbud.isConnected()) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, earbud.scanResult());
                    }
                }
                handler.postDelayed(this, 1000);
            }
        }, 200);
    }
}
