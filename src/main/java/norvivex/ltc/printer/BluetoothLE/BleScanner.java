package norvivex.ltc.printer.BluetoothLE;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import norvivex.ltc.Aplicacion;
import norvivex.ltc.printer.enums.ConnectionStatus;
import norvivex.ltc.printer.utils.TimeoutTimer;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanRecord;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

public class BleScanner{

    //TAG
    private static final String TAG = "BleScanner";
    private boolean isScanning = false;
    //app controller
    private Aplicacion mAppController;

    //scan results handler
    private Callback callback;

    //Helper to manage scanner across system versions
    private BluetoothLeScannerCompat bluetoothLeScannerCompat;



    //singleton instance
    private static BleScanner instance;


    // Local reference to application (singleton) context
    private final Context mContext;

    /**
     * Created once; the first caller's context is kept and later arguments are ignored.
     */
    public static BleScanner getInstance(Context context) {
        if (null == instance) instance = new BleScanner(context);
        return instance;
    }

    private BleScanner(Context context) {
        this.mContext = context;
        this.mAppController = (Aplicacion)context.getApplicationContext();
        callback = new Callback();
        bluetoothLeScannerCompat = BluetoothLeScannerCompat.getScanner();
    }

    public void onScannerTimeout(){
        Log.d(TAG, "onScannerTimeout: TIMOUT");
    }

    /**
     * Non-legacy scanning also reports extended advertisements where the platform supports them.
     * LOW_LATENCY scans continuously, trading power for quick discovery.
     */
    private static ScanSettings getSettings() {
        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setLegacy(false)
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

        return builder.build();
    }

    /**
     * Only advertisements whose manufacturer data for the expected id matches the expected bytes
     * under the mask are delivered.
     */
    public static List<ScanFilter> getFilters() {
        // a list with a filter on the expected manufacturer specific data
        List<ScanFilter> filters = new ArrayList<>();

        ScanFilter filter = new ScanFilter.Builder()
                .setManufacturerData(ElatecDevice.MANUFACTURER_ID,
                        ElatecDevice.MANUFACTURER_SPECIFIC_DATA_V2, ElatecDevice.MANUFACTURER_DATA_MASK_V2)
                .build();
        Log.d(TAG, "scan filter 2: " + filter.toString());
        filters.add(filter);

        return filters;
    }

    public boolean isScanning() {
        return isScanning;
    }

    public void scanForBleDevices(boolean enable) {
        if (enable) {
            if(!isScanning()) {
                try {
                    bluetoothLeScannerCompat.startScan(getFilters(), getSettings(), callback);
                    Log.d(TAG, "scanForBleDevices: scan enabled");
                    // The flag is set only after startScan returns, so a start that throws leaves
                    // isScanning false and can be retried.
                    isScanning = true;
                    mAppController.getConnectionStatus().onNext(ConnectionStatus.ScanStarted);
                }catch(IllegalStateException exception){
                    // Bluetooth Adapter in an incoherent state
                    mAppController.getConnectionStatus().onNext(ConnectionStatus.BluetoothOff);
                    exception.printStackTrace();

                }
            }else{
                Log.d(TAG, "already  scanning");
            }

        } else {
            try {
                bluetoothLeScannerCompat.stopScan(callback);
                Log.d(TAG, "scanForBleDevices: scan disabled");
                // The flag is cleared on both paths, so a later enable always calls startScan
                // again.
                isScanning = false;
                mAppController.getConnectionStatus().onNext(ConnectionStatus.ScanStopped);
            }catch(IllegalStateException exception){
                // Bluetooth Adapter in an incoherent state
                isScanning = false;
                mAppController.getConnectionStatus().onNext(ConnectionStatus.BluetoothOff);
                exception.printStackTrace();
            }

        }
    }

    public class Callback extends ScanCallback {

        public static final long SCANNED_READER_TIMEOUT = 2000;

        /**
         * Restarted by each result that passes the readiness check. On expiry onScannerTimeout
         * only logs, and the scan itself keeps running.
         */
        TimeoutTimer timeoutTimer = new TimeoutTimer(BleScanner.this::onScannerTimeout, SCANNED_READER_TIMEOUT);

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BehaviorSubject<ConnectionStatus> connectionStatus = mAppController.getConnectionStatus();
            super.onScanResult(callbackType, result);
            BluetoothDevice device = result.getDevice();
            //Check if BLE Device has already been recorded and stored in case of no then stored the device
            if (mAppController.getBleDevice() == null) {
                // The first scanned device is stored and not replaced here; the readiness and
                // connection checks below always use that stored object.
                mAppController.setBleDevice(new ElatecDevice(device));
            }
            //Check value of RSSI, if value is < 0 than allow for the RSSI Value
            if (result.getRssi() < 0) {
                //Type of Application
                ElatecDevice.ApplicationType applicationType = ElatecDevice.getApplicationType(result.getScanRecord());
                Log.d(TAG, "Application Type: " + applicationType);
                ScanRecord scanRecord = result.getScanRecord();
                // Only results with a negative RSSI reach this point; a result without a scan
                // record throws NullPointerException here.
                Objects.requireNonNull(scanRecord);
                Log.d("onScanResult", "scanned device name: " + scanRecord.getDeviceName() + ", scanned device: " + result.getDevice() + ", ManufacturerSpecificData: " + Arrays.toString(result.getScanRecord().getManufacturerSpecificData().valueAt(0)) + ", rssi: " + result.getRssi() + ", scannedBluetoothDevice "+ mAppController.getBleDevice());

                //check if the scanner is ready for a new connection or scanned the device to be checked
                if (mAppController.getBleDevice().isGattConnectorReadyForConnection()) {

                    //notify BLE device discorvered by scanning
                    if (result.getRssi() < -48 && result.getRssi() > -65)
                        connectionStatus.onNext(ConnectionStatus.DeviceDiscoveredByScanning);

                    //check the timeout the timer, resets it, so the scanner will be active
                    timeoutTimer = timeoutTimer.checkAndRestartIfRunning();

                    //only attempt to connect if no connection exists and it receives data with a sufficient receiver
                    if (!mAppController.getBleDevice().isDeviceConnected()) {

                        // Two RSSI bands. Strictly between -65 and -48 dBm only
                        // DeviceDiscoveredByScanning is published; above -48 a connection is
                        // attempted. For example, -50 is reported but not connected, -40 connects,
                        // and exactly -48 or -70 does neither. The timer above is restarted in
                        // every case.
                        if (result.getRssi() > -48) {


                            //we are trying to connect to the a scanned device now, inform about it
                            connectionStatus.onNext(ConnectionStatus.BleConnectionRequested);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                //Create a new connection to the found GATT Server, the callback will be received by
                                //BleConnector
                                mAppController.getBleDevice().setBleGattWaitingForConnection(device.connectGatt(mAppController, false, BleConnector.getInstance(mAppController).getBleGattConnectorCallback(), BluetoothDevice.TRANSPORT_LE));
                                Log.d(TAG, "onScanResult: connectGatt requested with Android >= M (7). scannedDevice " + device + ", connectionPendingGatt " + mAppController.getBleDevice().getBleGattWaitingForConnection());
                            } else {
                                // Before API 23 connectGatt takes no transport argument, so the
                                // system picks one.
                                mAppController.getBleDevice().setBleGattWaitingForConnection(device.connectGatt(mAppController, false, BleConnector.getInstance(mAppController).getBleGattConnectorCallback()));
                                Log.d(TAG, "onScanResult: connectGatt requested with Android < M (7). scannedDevice " + device + ", connectionPendingGatt " + mAppController.getBleDevice().getBleGattWaitingForConnection());
                            }
                        }
                    } else {
                        Log.d(TAG, "onScanResult: ignore this scan, device already connected: " + " " + mAppController.getBleDevice().getBleConnectedGatt());
                    }
                } else {
                    Log.d(TAG, "onScanResult: ignore this scan, there is a connection request pending; connectionPendingGatt " + mAppController.getBleDevice().getBleGattWaitingForConnection());
                }
            } else {
                //Ignore because of RSSI Value
                Log.d("onScanResult", " rssi = " + result.getRssi() + " ignore the scan for values > 0");
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // isScanning is left unchanged, so scanForBleDevices(true) keeps treating the scanner
            // as running until it is disabled.
            Log.d(TAG, "onScanFailed: " + errorCode);
            mAppController.getConnectionStatus().onNext(ConnectionStatus.ScannerFault);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batched results are not evaluated; connections are driven only by onScanResult.
            super.onBatchScanResults(results);
        }
    }
}
