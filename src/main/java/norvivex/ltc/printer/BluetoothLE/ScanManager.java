/*
 * Starts and stops BLE scanning for a printer connection. Starting first makes sure the shared
 * GATT server singleton is running and then turns the scanner singleton on. Stopping only turns
 * the scanner off and leaves the server as it is.
 */
package norvivex.ltc.printer.BluetoothLE;

import android.content.Context;
import android.util.Log;

import norvivex.ltc.PrinterLoginFragment;

public class ScanManager {
    private static final String TAG = "ScanManager";

    public static void startScanningForConnection(Context applicationContext,
                                                  PrinterLoginFragment fragment) {
        BleGattServer gattServer = BleGattServer.getInstance(applicationContext, fragment);
        // The server is started only when it is not already running, so repeated start calls reuse
        // it.
        if(!gattServer.isRunning()) {
            BleGattServer.getInstance(applicationContext, fragment).startServer(applicationContext);
        }
        BleScanner.getInstance(applicationContext).scanForBleDevices(true);
        Log.d(TAG, "startScanningForConnection() called");
    }

    public static void stopScanningForConnection(Context applicationContext) {
        BleScanner scanner = BleScanner.getInstance(applicationContext);
        scanner.scanForBleDevices(false);
        Log.d(TAG, "stopScanningForConnection() called");
    }
}
