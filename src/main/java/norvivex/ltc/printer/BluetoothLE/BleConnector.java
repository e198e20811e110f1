/*
 * Turns Bluetooth LE GATT connection-state changes into connection-status events for the
 * application. A single BleConnector keeps the application controller in a static field that its
 * nested Callback reads, so getInstance must run before the callback receives any event. On
 * connect the waiting GATT becomes the connected one and success is emitted; on disconnect the
 * GATT is closed, the device reset and a disconnect event emitted.
 */
package norvivex.ltc.printer.BluetoothLE;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import norvivex.ltc.Aplicacion;
import norvivex.ltc.printer.enums.ConnectionStatus;

public class BleConnector {

    //TAG
    private static final String TAG = "BleConnector";

    //application controller
    private static Aplicacion mAppController;

    //callback to handle connection state changes
    private Callback mBleGattConnectorCallback = new Callback();

    //singleton instance
    private static BleConnector instance;

    /**
     * Only the first call's controller is kept; later arguments are ignored and the existing
     * instance is returned.
     */
    public static BleConnector getInstance(Aplicacion appController) {
        if (null == instance) instance = new BleConnector(appController);
        return instance;
    }

    private BleConnector(Aplicacion appController) {
        // Stored statically so the static nested Callback, which holds no reference to this
        // instance, can reach it.
        mAppController = appController;
    }

    public Callback getBleGattConnectorCallback() {
        return mBleGattConnectorCallback;
    }


    public static class Callback extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // A connect from any GATT other than the one awaiting connection is only
                    // logged, so it never becomes the connected GATT or emits success.
                    if (gatt.equals(mAppController.getBleDevice().getBleGattWaitingForConnection())) {
                        Log.d(TAG, "onConnectionStateChange:gatt " + gatt + ", status " + status + ", newState STATE_CONNECTED, " + "connectedGatt " + mAppController.getBleDevice().getBleGattWaitingForConnection());
                        mAppController.getBleDevice().setBleConnectedGatt(gatt);
                        Log.d(TAG, "onConnectionStateChange: connectionPendingGatt set to null");
                        mAppController.getConnectionStatus().onNext(ConnectionStatus.BleConnectionSuccessful);
                    } else {
                        Log.d(TAG, "onConnectionStateChange:gatt unexpected:" + gatt + ", status " + status);
                    }
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    Log.d(TAG, "onConnectionStateChange:gatt " + gatt + ", status " + status + ", newState STATE_DISCONNECTED, " + "connectedGatt " + mAppController.getBleDevice().getBleConnectedGatt());
                    // The GATT is closed before the device state is reset and listeners are
                    // notified.
                    gatt.close();
                    mAppController.getBleDevice().disconnect();
                    mAppController.getConnectionStatus().onNext(ConnectionStatus.BleDisconnected);
                    break;
                // Intermediate states such as connecting or disconnecting change nothing and are
                // only logged.
                default:
                    Log.d(TAG, "onConnectionStateChange: gatt " + gatt + ", status " + status + ", newState " + newState + ", connectedGatt " + mAppController.getBleDevice().getBleConnectedGatt());
                    break;
            }
        }
    }
}
