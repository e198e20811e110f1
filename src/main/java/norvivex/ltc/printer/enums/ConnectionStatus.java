/*
 * Status values for the printer connection flow, from scanning, Bluetooth and permission problems,
 * through BLE and GATT connection, to authentication and procedure results.
 */
package norvivex.ltc.printer.enums;

public enum ConnectionStatus{
    ScanStarted,
    ScanStopped,
    DeviceDiscoveredByScanning,
    BluetoothOff,
    LocationPermissionNotGranted,
    ScannerFault,
    BleConnectionRequested,
    BleConnectionSuccessful,
    BleDisconnected,
    GattServerConnected,
    GattServerDisconnected,
    AuthenticationStarted,
    AuthenticationSucceeded,
    AuthenticationFailed,
    ProcedureSucceessful,
    ProcedureFailed,
    TimeoutStarted
}
