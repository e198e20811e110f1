/*
 * Runs a Bluetooth LE GATT server on the phone that exposes one writable characteristic and uses
 * writes to it for a three-step challenge-response with the connecting device. One shared instance
 * opens the server through BluetoothManager and registers the service. All server events go to the
 * nested Callback, which holds the authentication state, the phone's last random challenge and an
 * inactivity timer. Successive writes move the state forward: the first value is returned
 * AES-encrypted, the second write gets fresh random bytes, and the third must decrypt to those
 * bytes before the phone id is notified. Progress and failures are published on the application's
 * ConnectionStatus subject.
 */
package norvivex.ltc.printer.BluetoothLE;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import io.reactivex.subjects.BehaviorSubject;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import norvivex.ltc.Aplicacion;
import norvivex.ltc.PrinterLoginFragment;
import norvivex.ltc.printer.enums.ConnectionStatus;
import norvivex.ltc.printer.utils.Crypt;
import norvivex.ltc.printer.utils.PhoneData;
import norvivex.ltc.printer.utils.TimeoutTimer;

public class BleGattServer {

    /**
     * createService uses these identifiers to build the service. Callback compares each incoming
     * write against the characteristic identifier and rejects every other characteristic.
     */
    public final static ParcelUuid Service_UUID = ParcelUuid.fromString("0000b81d-0000-1000-8000-00805f9b34f0");
    public final static ParcelUuid Write_Characteristic_UUID = ParcelUuid.fromString("0000b81d-0000-1000-8000-00805f9b34f1");


    /**
     * Created lazily in getInstance while holding the class lock, so concurrent first calls still
     * yield one instance.
     */
    private static BleGattServer instance;
    /**
     * Stays null until startServer opens a server successfully; isRunning reports exactly this
     * non-null check.
     */
    private BluetoothGattServer mBluetoothGattServer;

    private final BleGattServer.Callback mGattServerCallback;

    private static final String TAG = "BleGattServer";

    private BleGattServer(Context context, PrinterLoginFragment fragloginprinter) {
        mGattServerCallback = new Callback(context,this, fragloginprinter);
    }

    /**
     * Only the first call's context and fragment reach the Callback; later calls return the
     * existing instance and ignore their arguments.
     */
    public static BleGattServer getInstance(Context context, PrinterLoginFragment fragloginprinter) {
        synchronized (BleGattServer.class) {
            if (null == instance) instance = new BleGattServer(context, fragloginprinter);
        }
        return instance;
    }
    public void resetAuthenticationState(){
        mGattServerCallback.resetAuthenticationState();
    }
    /**
     * This method, sendResponse and notifyCharacteristicChanged all delegate to the opened server,
     * so they need startServer to have succeeded first.
     */
    public void cancelConnection(BluetoothDevice device){
        mBluetoothGattServer.cancelConnection(device);
        Log.d(TAG, "mBluetoothGattServer.cancelConnection requested, device: " + device);
    }

    public void sendResponse(BluetoothDevice device, int requestId, int status, int offset, byte[] value){
        mBluetoothGattServer.sendResponse(device,requestId,status,offset,value);
    }

    public boolean notifyCharacteristicChanged(BluetoothDevice device, BluetoothGattCharacteristic characteristic, boolean confirm){
        return mBluetoothGattServer.notifyCharacteristicChanged(device,characteristic,confirm);
    }

    /**
     * When a server is already open it only logs, so repeated calls never register the service
     * twice. If openGattServer returns null the field stays null, isRunning stays false, and a
     * later call tries again.
     */
    public void startServer(Context context) {
        BluetoothManager mBluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (mBluetoothManager != null){
            if (!isRunning()) {
                mBluetoothGattServer = mBluetoothManager.openGattServer(context, mGattServerCallback);
                if (mBluetoothGattServer == null ) {
                    Log.e(TAG, "Unable to create/open GATT server");
                    return;
                }
                Log.d(TAG,"GATT server " + mBluetoothGattServer + " created");
                // Registration goes to the new server only, because the already-running branch
                // skips this step.
                mBluetoothGattServer.addService(createService());
            }else{
                Log.d(TAG,"GATT server " + mBluetoothGattServer + " already running/exists");
            }
        }else{
            Log.e(TAG, "mBluetoothManager is null!");
        }
    }

    public boolean isRunning() {
        return mBluetoothGattServer != null;
    }

    private BluetoothGattService createService() {
        BluetoothGattService service = new BluetoothGattService(
                Service_UUID.getUuid(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic writeCharacteristic = new BluetoothGattCharacteristic(
                Write_Characteristic_UUID.getUuid(),
                BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(writeCharacteristic);
        return service;
    }

    public static class Callback extends BluetoothGattServerCallback{

        /**
         * The timeout is in milliseconds, as the restart log reports. When the timer runs out it
         * calls onClientTimeout.
         */
        public static final long CLIENT_TIMEOUT = 5000;
        // Master Key Used for Encrypting the byte Array
        public static String MASTER_KEY_PROPERTY_NAME = "MASTER_KEY";
        /**
         * Not final because each write replaces it with the object returned by
         * checkAndRestartIfRunning.
         */
        TimeoutTimer clientTimeout = new TimeoutTimer(this::onClientTimeout,CLIENT_TIMEOUT);

        private PrinterLoginFragment fragloginprinter;


        private final BleGattServer mBleGattServer;
        private final Context mContext;
        private final SecretKeySpec key;

        public Callback(Context context, BleGattServer bleGattServer, PrinterLoginFragment fragloginprinter) {
            this.fragloginprinter = fragloginprinter;
            mContext = context;
            mBleGattServer = bleGattServer;
            // The AES key comes from the application property named by MASTER_KEY_PROPERTY_NAME,
            // converted to bytes by Crypt. The same key encrypts in step 1 and decrypts in step 3.
            byte[] keyBytes = Crypt.getAsByteArray(((Aplicacion) context.getApplicationContext()).getAppProperty(MASTER_KEY_PROPERTY_NAME));
            key = new SecretKeySpec(keyBytes, "AES");
            // A new callback always expects the first handshake write.
            authenticationState = AuthenticationSteps.Step1RandomNumberTWN;
        }

        /**
         * Puts the handshake back to step 1, then disconnects the client-side GATT connection
         * stored on the application's BLE device, if one exists.
         */
        private void onClientTimeout(){
            //reset the state
            resetAuthenticationState();
            //disconnect the BLE GATT connection if it exists
            if (((Aplicacion) mContext.getApplicationContext()).getBleDevice().getBleConnectedGatt() != null)
                ((Aplicacion) mContext.getApplicationContext()).getBleDevice().getBleConnectedGatt().disconnect();
            Log.d(TAG, "clientTimeout occurred");
         }


        /**
         * Only the state is reset here; rand_phone keeps its old value until step 2 replaces it or
         * a disconnect clears it.
         */
        public void resetAuthenticationState(){
            authenticationState = AuthenticationSteps.Step1RandomNumberTWN;
        }

        private static final String TAG = "BleGattServerCallback";
        /**
         * Length in bytes of the random challenge made by generateRandom.
         */
        private static final int DATA_SIZE = 16;
        /**
         * Set in step 2 and compared in step 3; null after a disconnect, so a step-3 comparison
         * then cannot match.
         */
        private byte[] rand_phone;
        private AuthenticationSteps authenticationState;

        /**
         * The steps run in declaration order, one per write. Only a successful step 3 returns to
         * Step1RandomNumberTWN from the write handler.
         */
        private enum AuthenticationSteps {
            Step1RandomNumberTWN,
            Step2RandomNumberPhone,
            Step3EncryptedRandomNumberPhone
        }

        @Override
        public void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
            BehaviorSubject<ConnectionStatus> connectionStatus = ((Aplicacion) mContext.getApplicationContext()).getConnectionStatus();

            // Both connect and disconnect reset the state, so every new link starts the handshake
            // at step 1. Other states are only logged.
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    connectionStatus.onNext(ConnectionStatus.GattServerConnected);
                    Log.d(TAG, "onConnectionStateChange BluetoothDevice GattServerConnected: " + device);
                    authenticationState = AuthenticationSteps.Step1RandomNumberTWN;
                    break;
                case BluetoothProfile.STATE_DISCONNECTED:
                    connectionStatus.onNext(ConnectionStatus.GattServerDisconnected);
                    Log.d(TAG, "onConnectionStateChange BluetoothDevice DISCONNECTED: " + device);
                    rand_phone = null;
                    authenticationState = AuthenticationSteps.Step1RandomNumberTWN;
                    break;
                default:
                    Log.d(TAG, "onConnectionStateChange BluetoothDevice " + device + ", status " + status + ", newState " + newState);
                    break;
            }
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
            BehaviorSubject<ConnectionStatus> connectionStatus = ((Aplicacion) mContext.getApplicationContext()).getConnectionStatus();

            if (Write_Characteristic_UUID.getUuid().equals(characteristic.getUuid())) {
                // Reply with a BLE response message as soon as possible
                Log.d(TAG, "Write request received with responseNeeded = " + responseNeeded);
                // The response goes out before the value is processed, so the client's write
                // completes with success whatever the handshake outcome. The body is a fixed
                // two-byte value at offset 0.
                if (responseNeeded) {
                    mBleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, new byte[]{0x01, 0x02});
                    Log.d(TAG, "Response to write request sent");
                }

                Log.d(TAG, "Characteristic Write request: " + Arrays.toString(value));

                //restart the client timeout timer
                clientTimeout = clientTimeout.checkAndRestartIfRunning();
                Log.d(TAG, "clientTimeout started for " + CLIENT_TIMEOUT + " milliseconds");

                switch (authenticationState) {
                    case Step1RandomNumberTWN:

                        Log.d(TAG, "Write rand_twn requested (Step 1 authentication)" + Arrays.toString(value));

                        // The state moves to step 2 only after encryption succeeds. If Crypt
                        // throws, the state stays at step 1, so the next write is treated as a new
                        // first step.
                        try {
                            //encrypt data with shared key
                            byte[] encryptedData = Crypt.encryptData(value, key);
                            // The reply travels by setting the characteristic value and then
                            // notifying. Because of that order, the notification carries the
                            // encrypted bytes.
                            characteristic.setValue(encryptedData);
                            // send encrypted data to the client using BLE notifications
                            Log.d(TAG, "notifyCharacteristicChanged with rand_phone (Step 1 authentication) succeeded: " + mBleGattServer.notifyCharacteristicChanged(device, characteristic, false));
                            Log.d(TAG, "notifyCharacteristicChanged with e_rand_twn (Step 1 authentication)" + Arrays.toString(encryptedData));
                            authenticationState = AuthenticationSteps.Step2RandomNumberPhone;
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                        }

                        break;
                    // Any value written in this step produces a new 16-byte challenge, which is
                    // sent unencrypted. Advancing to step 3 does not depend on the notify result.
                    case Step2RandomNumberPhone:
                        // The value written here is ignored
                        Log.d(TAG, "Get rand_phone requested (Step 2 authentication), write value ignored: " + Arrays.toString(value));
                        //generate random bytes
                        rand_phone = generateRandom();
                        characteristic.setValue(rand_phone);
                        // send unencrypted data to the client using BLE notifications
                        Log.d(TAG, "notifyCharacteristicChanged with rand_phone (Step 2 authentication) succeeded: " + mBleGattServer.notifyCharacteristicChanged(device, characteristic, false));
                        Log.d(TAG, "notifyCharacteristicChanged with rand_phone (Step 2 authentication)" + Arrays.toString(rand_phone));
                        authenticationState = AuthenticationSteps.Step3EncryptedRandomNumberPhone;
                        break;
                    case Step3EncryptedRandomNumberPhone:
                        try {
                            // The decrypted write must equal the stored challenge byte for byte.
                            // For example, after step 2 sends 16 random bytes, the client has to
                            // write them encrypted with the same key.
                            if (Arrays.equals(rand_phone, Crypt.decryptData(value, key))) {

                                Log.d(TAG, "Write e_rand_twn requested (Step 3 authentication)" + Arrays.toString(rand_phone));
                                characteristic.setValue(PhoneData.getExtendedAndroidIdAsBytes());
                                // send e_phone_id to the client using BLE notifications
                                mBleGattServer.notifyCharacteristicChanged(device, characteristic, false);
                                Log.d(TAG, "Phone Id sent: " + PhoneData.getExtendedAndroidIdAsBytes());
                                //inform the authentication is successful
                                connectionStatus.onNext(ConnectionStatus.AuthenticationSucceeded);
                                // Stopping the timer after success keeps a connected,
                                // authenticated client from being disconnected by the inactivity
                                // timeout.
                                authenticationState = AuthenticationSteps.Step1RandomNumberTWN; //Authentication procedure finished successfully, ready for next authentication

                                //stop the client timeout timer
                                clientTimeout.stop();
                                Log.d(TAG, "clientTimeout stopped");
                                Log.d(TAG, "parameter connected device: " + device + ", stored connected gatt: " + ((Aplicacion) mContext.getApplicationContext()).getBleDevice().getBleConnectedGatt());


                            }else{
                                // On a mismatch the state stays at step 3, so the client may write
                                // again while the timer is still running.
                                connectionStatus.onNext(ConnectionStatus.AuthenticationFailed);
                            }
                        } catch (GeneralSecurityException e) {
                            //decryptData() has failed, maybe authentication with the wrong phone
                            e.printStackTrace();
                            // A decryption error also leaves the state at step 3, but it is
                            // reported as ProcedureFailed rather than AuthenticationFailed.
                            connectionStatus.onNext(ConnectionStatus.ProcedureFailed);


                        }
                        break;
                    default:
                        //ignore this state
                }
            } else {
                // Invalid characteristic
                Log.e(TAG, "Invalid Characteristic Write: " + characteristic.getUuid());
                connectionStatus.onNext(ConnectionStatus.ProcedureFailed);
                // Writes to other characteristics always get a GATT_FAILURE response, even when
                // responseNeeded is false.
                mBleGattServer.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null);


            }
        }

        /**
         * Makes a new SecureRandom on each call and fills DATA_SIZE bytes, so every step 2
         * produces a new challenge.
         */
        private byte[] generateRandom() {
            SecureRandom srng = new SecureRandom();
            byte[] bytes_rand = new byte[DATA_SIZE];
            srng.nextBytes(bytes_rand);
            return bytes_rand;
        }


    }
}
