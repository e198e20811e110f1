/*
 * Describes a Bluetooth LE device. Static constants assemble two manufacturer-specific advertising
 * payloads, and getApplicationType reads one byte of a scan record's manufacturer data to classify
 * a device as printer or access control. Each instance wraps one BluetoothDevice and holds two
 * GATT references, one pending and one connected. setBleConnectedGatt stores the connected one and
 * clears the pending one, and disconnect clears both. isGattConnectorReadyForConnection is true
 * only while no pending gatt is held.
 */
package norvivex.ltc.printer.BluetoothLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import java.util.HashMap;
import java.util.Map;

import norvivex.ltc.printer.datatypes.UInt16;
import norvivex.ltc.printer.utils.Converter;

import no.nordicsemi.android.support.v18.scanner.ScanRecord;

public class ElatecDevice
{
    public static final int MANUFACTURER_ID = 1874;
    public static final int MANUFACTURER_SPECIFIC_DATA_BYTE_OFFSET_IN_SCAN_RECORD = 0;


    public static final norvivex.ltc.printer.datatypes.Byte BLOCK_VERSION = new norvivex.ltc.printer.datatypes.Byte("01");
    public static final norvivex.ltc.printer.datatypes.Byte DEVICE_TYPE = new norvivex.ltc.printer.datatypes.Byte("01");
    public static final UInt16 APPLICATION_CODE = new UInt16("0001");
    public static final UInt16 TRANSMISSION_TYPE = new UInt16("0001");
    public static final UInt16 APPLICATION_SPECIFIC_CODE = new UInt16("0001");
    public static final norvivex.ltc.printer.datatypes.Byte TX_POWER = new norvivex.ltc.printer.datatypes.Byte("00");
    public static final byte[] RESERVED_USER_DATA = {0x00, 0x00};
    /**
     * Built from the V1 field constants in the order listed, so changing any field constant or
     * that order changes this payload.
     */
    public static final byte[] MANUFACTURER_SPECIFIC_DATA_V1 = Converter.ConcatArrays(
            BLOCK_VERSION.getAsByteArray(),
            DEVICE_TYPE.getAsByteArray(),
            APPLICATION_CODE.getAsByteArray(),
            TRANSMISSION_TYPE.getAsByteArray(),
            APPLICATION_SPECIFIC_CODE.getAsByteArray(),
            TX_POWER.getAsByteArray(),
            RESERVED_USER_DATA);

    public static final norvivex.ltc.printer.datatypes.Byte FW_VERSION_COMPAT_INDEX = new norvivex.ltc.printer.datatypes.Byte("01");
    public static final norvivex.ltc.printer.datatypes.Byte BT_MODULE_ID = new norvivex.ltc.printer.datatypes.Byte("02");
    public static final norvivex.ltc.printer.datatypes.Byte APPLICATION_TYPE_CODE_V2 = new norvivex.ltc.printer.datatypes.Byte("01");
    public static final norvivex.ltc.printer.datatypes.Byte APPLICATION_SPECIFIC_CODE_V2 = new norvivex.ltc.printer.datatypes.Byte("01");
    /**
     * The V2 layout keeps BLOCK_VERSION first and TX_POWER last from V1 but uses single-byte
     * fields in between. ManufacturerDataIndex mirrors this order, with positions 0 to 5.
     */
    public static final byte[] MANUFACTURER_SPECIFIC_DATA_V2 = Converter.ConcatArrays(
            BLOCK_VERSION.getAsByteArray(),
            FW_VERSION_COMPAT_INDEX.getAsByteArray(),
            BT_MODULE_ID.getAsByteArray(),
            APPLICATION_TYPE_CODE_V2.getAsByteArray(),
            APPLICATION_SPECIFIC_CODE_V2.getAsByteArray(),
            TX_POWER.getAsByteArray());
    public static final byte[] MANUFACTURER_DATA_MASK_V2 = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    public static String DEVICE_NAME = "ELATEC";
    private BluetoothDevice mBluetoothDevice;
    private BluetoothGatt mBleConnectedGatt = null;
    private BluetoothGatt mBleGattWaitingForConnection = null;

    public BluetoothGatt getBleConnectedGatt() { return mBleConnectedGatt; }

    /**
     * Storing a connected gatt also drops the pending one, so isGattConnectorReadyForConnection
     * reports true again afterwards.
     */
    public void setBleConnectedGatt(BluetoothGatt mBleConnectedGatt) {
        this.mBleConnectedGatt = mBleConnectedGatt;
        mBleGattWaitingForConnection = null;
    }

    public boolean isGattConnectorReadyForConnection(){
        return this.mBleGattWaitingForConnection == null;
    }
    public BluetoothGatt getBleGattWaitingForConnection() {
        return mBleGattWaitingForConnection;
    }
    public void setBleGattWaitingForConnection(BluetoothGatt mBleGattWaitingForConnection) {
        this.mBleGattWaitingForConnection = mBleGattWaitingForConnection;
    }

    private static final Byte APPLICATION_TYPE_PRINTER_VALUE = (byte)1;
    private static final Byte APPLICATION_TYPE_ACCESS_CONTROL_VALUE = (byte)2;
    // Reads the application type code from the first manufacturer-specific data block.
    public static ApplicationType getApplicationType(ScanRecord scanRecord){
        // valueAt takes the entry at position 0 of the SparseArray, which is ordered by ascending
        // company id, rather than looking the entry up by key. The record must carry at least one
        // manufacturer entry, and that entry's data must be at least four bytes long.
        byte[] manufacturerData = scanRecord.getManufacturerSpecificData()
                .valueAt(MANUFACTURER_SPECIFIC_DATA_BYTE_OFFSET_IN_SCAN_RECORD);
        // The byte at index 3 is autoboxed to Byte for the lookup. A value of 1 gives Printer and
        // 2 gives AccessControl, while any other value yields null rather than
        // DEFAULT_APPLICATION_TYPE.
        return ApplicationType.getByValue(
                manufacturerData[ManufacturerDataIndex.ApplicationTypeCode.getIndex()]);
    }

    public enum ApplicationType {
        Printer(APPLICATION_TYPE_PRINTER_VALUE),
        AccessControl(APPLICATION_TYPE_ACCESS_CONTROL_VALUE);
        public static final ApplicationType DEFAULT_APPLICATION_TYPE = ApplicationType.Printer;
        private Byte value;
        public byte getValue() { return value; }
        /**
         * Filled once in the static block from values(). Keys are boxed Byte values, and Byte
         * equality compares values, so a freshly boxed byte from scan data still finds its entry.
         */
        private static final Map<Byte, ApplicationType> ENUM_MAP;
        static {
            ENUM_MAP = new HashMap<Byte, ApplicationType>();
            for (ApplicationType applicationType : ApplicationType.values()){
                ENUM_MAP.put(applicationType.getValue(), applicationType);
            }
        }
        ApplicationType(Byte value) { this.value = value; }
        public static ApplicationType getByValue(Byte value){
            return ENUM_MAP.get(value);
        }
    }

    private static final String TAG = "ElatecDevice";

    // Byte positions within the V2 manufacturer-specific data.
    public enum ManufacturerDataIndex{
        BlockVersion(0),
        FirmwareVersionCompatibility(1),
        BluetoothModuleId(2),
        ApplicationTypeCode(3),
        ApplicationSpecificCode(4),
        TxPower(5);
        private int index;
        public int getIndex() { return index; }
        ManufacturerDataIndex(int index){
            this.index = index;
        }
    }

    public ElatecDevice(BluetoothDevice bluetoothDevice){
        mBluetoothDevice = bluetoothDevice;
    }

    /**
     * Only the connected gatt counts here, so holding just a pending gatt leaves this false.
     */
    public boolean isDeviceConnected() {
        return mBleConnectedGatt != null;
    }

    /**
     * Only drops both references; no method is called on either BluetoothGatt object.
     */
    public void disconnect(){
        mBleConnectedGatt = null;
        mBleGattWaitingForConnection = null;
    }

    /**
     * Returns the literal text null when the instance was built without a device, otherwise the
     * device's own string form.
     */
    public String toString(){
        if(mBluetoothDevice == null) {
            return "null";
        } else {
            return mBluetoothDevice.toString();
        }
    }
}
