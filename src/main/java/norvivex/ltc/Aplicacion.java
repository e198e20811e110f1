/*
 * Application-wide state shared by the app's screens. It holds a BehaviorSubject of the printer
 * connection status, a settable ElatecDevice reference and asset properties that are loaded on
 * first use. The subject starts at ScanStopped, so any subscriber immediately gets a current
 * value. The Bluetooth check is static and needs no instance.
 */
package norvivex.ltc;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import java.io.InputStream;
import java.util.Properties;

import io.reactivex.subjects.BehaviorSubject;
import norvivex.ltc.printer.BluetoothLE.ElatecDevice;
import norvivex.ltc.printer.enums.ConnectionStatus;

public class Aplicacion extends Application {

    static String TAG = "Aplicacion";

    private final BehaviorSubject<ConnectionStatus> connectionStatus = BehaviorSubject.createDefault(ConnectionStatus.ScanStopped);
    private ElatecDevice bleDevice = null;
    private Properties propiedades = null;

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        // Returns false both when the device has no Bluetooth adapter (getDefaultAdapter returns
        // null) and when the adapter is switched off.
        return adaptador != null && adaptador.isEnabled();
    }

    public BehaviorSubject<ConnectionStatus> getConnectionStatus() {
        return connectionStatus;
    }

    public ElatecDevice getBleDevice() {
        return bleDevice;
    }

    public void setBleDevice(ElatecDevice bleDevice) {
        this.bleDevice = bleDevice;
    }

    // propiedades de assets/app.properties (MASTER_KEY: clave AES-128 en hexadecimal)
    public synchronized String getAppProperty(String nombre) {
        // The file is read on the first call only. The method is synchronized so two threads can't
        // both load it. If reading fails, the empty Properties object is kept, so later calls
        // return null without trying again.
        if (propiedades == null) {
            propiedades = new Properties();
            try (InputStream entrada = getAssets().open("app.properties")) {
                propiedades.load(entrada);
            } catch (Exception e) {
                Log.d(TAG, "no se puede leer app.properties: " + e);
            }
        }
        return propiedades.getProperty(nombre);
    }
}
