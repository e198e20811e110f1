/*
 * Runs a printer login over Bluetooth LE from one screen. A tap on the login button first checks
 * the Bluetooth connect permission on Android 12 and later, then LanzarLogin switches to the
 * status layout and subscribes to the shared connection-status LiveData. It also arms a 20-second
 * search timeout, registers a location-settings receiver, prepares the GATT server singleton, and
 * either requests permissions or starts scanning. Every status change reaches
 * reactToConnectionStatus, which updates the status text or shows a dialog and calls
 * CancelarLogin. The detectando flag is shared by the timeout, the success path and CancelarLogin,
 * so a finished or cancelled search is not reported as a not-found printer.
 */
package norvivex.ltc;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import java.util.List;

import norvivex.ltc.printer.BluetoothLE.BleGattServer;
import norvivex.ltc.printer.BluetoothLE.BleScanner;
import norvivex.ltc.printer.BluetoothLE.ScanManager;
import norvivex.ltc.printer.enums.ConnectionStatus;
import norvivex.ltc.printer.ui.ConnectionStatusViewModel;
import norvivex.ltc.printer.utils.GpsReceiver;
import norvivex.ltc.printer.utils.PhoneData;

public class PrinterLoginFragment extends Fragment {

    static String TAG="PrinterLoginFragment";

    /**
     * Host activity, captured in onCreateView before Inicializa runs; every helper and listener
     * below reads it, so none of them may run before the view is created.
     */
    Activity fragmentactivity;

    View view;
    /**
     * Default header text, shown by Inicializa; only the String constructor replaces it.
     */
    String titulo="Printer Login";

    Usuario usuario;

    /**
     * Android recreates fragments through the public no-argument constructor, so a recreated
     * instance shows the default title.
     */
    public PrinterLoginFragment(){};
    PrinterLoginFragment(String titulo){
        this.titulo=titulo;
    }

    TextView bLoginImpresora;
    TextView bCancelImpresora;
    TextView textoestado1;
    LinearLayout LayoutInfoPrinter;
    LinearLayout LayoutInicialPrinter;

    /**
     * Number of one-second permission checks made so far; reset before each polling run and capped
     * at 20.
     */
    int cuenta_espera_permiso=0;

    private BleGattServer mBluetoothGattServer;
    /**
     * Null until the first login attempt; LanzarLogin unregisters the previous instance before
     * registering a new one, and onDestroy unregisters the last one.
     */
    private GpsReceiver gpsReceiver;
    private ConnectionStatusViewModel connectionStatusViewModel;

    /**
     * True from the start of a search until success or CancelarLogin; the 20-second timeout acts
     * only while it is still true.
     */
    boolean detectando=false;
    /**
     * Holds only the search timeout, so clearing all its callbacks removes a pending timeout
     * without touching other handlers.
     */
    Handler handlerbusqueda=new Handler();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        fragmentactivity=super.getActivity();

        view = inflater.inflate(R.layout.frag_printer_login, container, false);

        // Inicializa looks up views inside view, so it must run after the inflate.
        Inicializa();

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ViewModel is scoped to this fragment; the cast requires the application class to be
        // Aplicacion, whose status stream the ViewModel observes.
        connectionStatusViewModel = ViewModelProviders.of(this).get(ConnectionStatusViewModel.class);
        connectionStatusViewModel.observeConnectionStatus((Aplicacion)getActivity().getApplication());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops a pending search timeout so it cannot run against a destroyed fragment, and
        // unregisters the receiver from the activity it was registered on.
        handlerbusqueda.removeCallbacksAndMessages(null);
        if(gpsReceiver!=null){
            fragmentactivity.unregisterReceiver(gpsReceiver);
        }
    }

    void Inicializa(){

        usuario=Utilidades.RecuperaUsuario(fragmentactivity);

        // Left-pads the user guid with zeros and keeps the last 16 characters, e.g. guid "1A2B"
        // gives "0000000000001A2B", while a guid longer than 16 characters keeps only its
        // rightmost 16.
        String aux="0000000000000000"+usuario.guid;
        String aux2 = aux.substring(aux.length()-16, aux.length()) ;
        Log.d(TAG, "datos id user: " + aux2);

        // Published through a static field so other code reading PhoneData sees this 16-character
        // id.
        PhoneData.ANDROID_ID_AS_HEX_STRING=aux2;

        TextView cabecera = (TextView) view.findViewById(R.id.textotitulonoti);
        cabecera.setText(titulo);
        textoestado1 = (TextView)view.findViewById(R.id.textoestado1);

        ImageView BotonAtras = (ImageView) view.findViewById(R.id.bAtras);
        // Host activities are told apart by simple class name; in IntranetActivity the back icon
        // becomes a menu icon with its label.
        if(fragmentactivity.getClass().getSimpleName().contentEquals("IntranetActivity")){
            BotonAtras.setImageResource(R.drawable.menu_azul);
            view.findViewById(R.id.textobotonmenu).setVisibility(View.VISIBLE);
        }
        BotonAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes a PrinterLoginActivity host; any other host must contain
                // R.id.drawer_layout, which is opened from the left.
                if(fragmentactivity.getClass().getSimpleName().contentEquals("PrinterLoginActivity")){
                    fragmentactivity.finish();
                }else{
                    DrawerLayout drawerLayout = (DrawerLayout) fragmentactivity.findViewById(R.id.drawer_layout);
                    drawerLayout.openDrawer(Gravity.LEFT);
                }
            }
        });

        LayoutInfoPrinter = (LinearLayout)view.findViewById(R.id.LayoutInfoPrinter);
        LayoutInicialPrinter = (LinearLayout)view.findViewById(R.id.LayoutInicialPrinter);
        // The screen starts on the initial layout; the info layout appears only once a search
        // starts or a status is shown.
        LayoutInfoPrinter.setVisibility(View.GONE);
        LayoutInicialPrinter.setVisibility(View.VISIBLE);
        bLoginImpresora = (TextView)view.findViewById(R.id.bLoginImpresora);

        SharedPreferences prefs = fragmentactivity.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        boolean logueado = prefs.getBoolean("logueado",false);

        // Without the "logueado" flag in the "preferencias" file the login button stays hidden, so
        // no search can be started from this screen.
        if(!logueado){
            bLoginImpresora.setVisibility(View.GONE);
        }

        bCancelImpresora = (TextView)view.findViewById(R.id.bCancelImpresora);
        // Hidden until LanzarLogin starts a search.
        bCancelImpresora.setVisibility(View.GONE);

        bCancelImpresora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelarLogin();
            }
        });

        bLoginImpresora.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Android 12 (S) and later need BLUETOOTH_CONNECT at runtime; older versions go
                // straight to LanzarLogin.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {

                    if(fragmentactivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                            == PackageManager.PERMISSION_GRANTED){
                        LanzarLogin();
                    }else{
                        // The request is asynchronous, so the permission is polled: first check
                        // after one second, then one every second while fewer than 20 checks have
                        // failed; after the 20th failure the counter reaches 20 and polling stops
                        // silently, about 20 seconds in.
                        requestPermissionLocation();
                        cuenta_espera_permiso=0;
                        // Poll once per second (up to 20 times) until the permission is granted
                        Handler handlerespera = new Handler();
                        handlerespera.postDelayed(new Runnable() {
                            public void run () {
                                if(fragmentactivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                                        == PackageManager.PERMISSION_GRANTED){
                                    Log.d(TAG,"permiso aceptado");
                                    LanzarLogin();
                                }else{
                                    Log.d(TAG,"permiso aun no aceptado");
                                    cuenta_espera_permiso++;
                                    if(cuenta_espera_permiso<20) {
                                        handlerespera.postDelayed(this, 1000);
                                    }
                                }
                            }
                        }, 1000);
                    }
                }else{
                    LanzarLogin();
                }



            }
        });

    }

    /**
     * Stops scanning, clears the status text, and restores the initial layout with the login
     * button; it is reached from the cancel button, the timeout, failure statuses and three
     * seconds after a successful authentication.
     */
    public void CancelarLogin(){
        ScanManager.stopScanningForConnection(fragmentactivity);
        textoestado1.setText("");
        // runOnUiThread lets this be called from a non-UI thread; visibility errors are printed
        // instead of propagated.
        fragmentactivity.runOnUiThread(new Runnable () {
            public void run() {
                try {
                    bLoginImpresora.setVisibility(View.VISIBLE);
                    bCancelImpresora.setVisibility(View.GONE);
                    LayoutInfoPrinter.setVisibility(View.GONE);
                    LayoutInicialPrinter.setVisibility(View.VISIBLE);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Cleared last so a pending timeout that runs later does nothing.
        detectando=false;
    }

    void LanzarLogin() {

        // With Bluetooth off the screen is left unchanged and the dialog offers no retry button.
        if(!Aplicacion.isBluetoothEnabled()) {
            DialogoMensaje(getString(R.string.bluetoothdesactivado), getString(R.string.bluetoothajustes),false);
        }else{

            bLoginImpresora.setVisibility(View.GONE);
            bCancelImpresora.setVisibility(View.VISIBLE);
            LayoutInfoPrinter.setVisibility(View.VISIBLE);
            LayoutInicialPrinter.setVisibility(View.GONE);
            detectando=true;

            // The observer is attached before scanning starts, so statuses emitted by the scan
            // reach reactToConnectionStatus.
            setupSubscriptions();

            // Give up the search after 20 seconds
            handlerbusqueda.removeCallbacksAndMessages(null);
            // Earlier timeouts were removed just above, so a retry from a dialog restarts the 20
            // seconds instead of stacking timers; on expiry the dialog offers a retry that calls
            // LanzarLogin again.
            handlerbusqueda.postDelayed(new Runnable() {
                public void run () {
                    if(detectando) {
                        ScanManager.stopScanningForConnection(fragmentactivity);

                        DialogoMensaje(getString(R.string.impresoranoencontrada), getString(R.string.superadotiempobusqueda), true);

                        CancelarLogin();
                    }
                }
            }, 20000);

            /*
                Setup the Bluetooth IOT elements
             */
            if(gpsReceiver!=null){
                // Prevents a second registration of the receiver on retries.
                fragmentactivity.unregisterReceiver(gpsReceiver);
            }
            // Runs the same GPS-provider check as onLocationSettingChanged each time the system
            // broadcasts a location provider change.
            gpsReceiver = new GpsReceiver(new GpsReceiver.LocationCallback() {
                @Override
                public void onLocationSettingChanged() {
                    if (!Aplicacion.isBluetoothEnabled()) {
                        return;
                    }
                    boolean enablegps = false;
                    LocationManager service = (LocationManager) fragmentactivity.getSystemService(Context.LOCATION_SERVICE);
                    try {
                        enablegps = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
                    } catch (Exception ex) {
                        Log.d(TAG, "onLocationSettingChanged: ", ex);
                    }
                    if (!enablegps) {
                        new AlertDialog.Builder(fragmentactivity)
                                .setMessage(getResources().getString(R.string.location_not_enabled))
                                .setPositiveButton(getResources().getString(R.string.open_location_settings), (dialog, which) -> {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                })
                                .setNegativeButton(getString(R.string.cancelar), (dialog, which) ->
                                        Toast.makeText(
                                                fragmentactivity,
                                                "The bluetooth function requires Location setting to be on",
                                                Toast.LENGTH_LONG
                                        ).show()).show();
                    }
                }

            });
            fragmentactivity.registerReceiver(gpsReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));


            // The same singleton is fetched again on the next line, and resetAuthenticationState
            // is called on it on every attempt before scanning begins.
            mBluetoothGattServer = BleGattServer.getInstance(fragmentactivity, this);

            BleGattServer.getInstance(fragmentactivity, this).resetAuthenticationState();

            // Only fine location is checked here; when it is missing, the permission listener
            // performs the MAC read, location check and scan start once the user grants it.
            if (!isPermissionLocationGranted()) {
                requestPermissionLocation();
                //Here the callback will be called when permission is granted rather.
            } else {
                try {
                    Log.d(TAG, "asigna BLUETOOTH_MAC_ADDRESS - con permiso aceptado de antes");
                    // Failures reading the adapter address, such as a missing adapter, are caught
                    // and leave the previous PhoneData value in place.
                    PhoneData.BLUETOOTH_MAC_ADDRESS = BluetoothAdapter.getDefaultAdapter().getAddress();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                onLocationSettingChanged();
                checkAndStartScanningForConnection();
            }

            // Replays the status already held by the LiveData, so the screen reflects it without
            // waiting for a new emission.
            ConnectionStatus mostradoAntes = connectionStatusViewModel.getConnectionStatusLD().getValue();
            reactToConnectionStatus(mostradoAntes);

        }
    }

    /**
     * Does nothing when Bluetooth is off; a failure while querying the GPS provider counts as
     * disabled, which opens a dialog that leads to location settings or shows a toast on cancel.
     */
    public void onLocationSettingChanged() {
        if (!Aplicacion.isBluetoothEnabled()) {
            return;
        }
        boolean enablegps = false;
        LocationManager service = (LocationManager) fragmentactivity.getSystemService(Context.LOCATION_SERVICE);
        try {
            enablegps = service.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            Log.d(TAG, "onLocationSettingChanged: ", ex);
        }
        if (!enablegps) {
            new AlertDialog.Builder(fragmentactivity)
                    .setMessage(getResources().getString(R.string.location_not_enabled))
                    .setPositiveButton(getResources().getString(R.string.open_location_settings), (dialog, which) -> {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    })
                    .setNegativeButton(getString(R.string.cancelar), (dialog, which) ->
                            Toast.makeText(
                                    fragmentactivity,
                                    "The bluetooth function requires Location setting to be on",
                                    Toast.LENGTH_LONG
                            ).show()).show();
        }

    }

    /**
     * Skips the start when the scanner singleton is already scanning, so repeated grants or
     * retries do not start a second scan.
     */
    private void checkAndStartScanningForConnection() {
        if(!BleScanner.getInstance(fragmentactivity).isScanning()){
            ScanManager.startScanningForConnection(fragmentactivity, this);
        }
    }

    private boolean isPermissionLocationGranted() {
        return ContextCompat.checkSelfPermission(fragmentactivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Requests location and Bluetooth permissions through TedPermission; below Android 12 both
     * conditional entries fall back to BLUETOOTH, so the list then repeats that permission.
     */
    @TargetApi(Build.VERSION_CODES.S)
    private void requestPermissionLocation() {
        PermissionListener permListener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
                try {
                    PhoneData.BLUETOOTH_MAC_ADDRESS = BluetoothAdapter.getDefaultAdapter().getAddress();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Log.d(TAG, "asigna BLUETOOTH_MAC_ADDRESS - con permiso aceptado en este momento");
                onLocationSettingChanged();
                checkAndStartScanningForConnection();
                Log.d(TAG, "checkAndStartScanningForConnection called after permission grant, enable: true");
            }
            @Override
            public void onPermissionDenied(List<String> deniedPermissions) {
                ((Aplicacion) fragmentactivity.getApplication()).getConnectionStatus()
                        .onNext(ConnectionStatus.LocationPermissionNotGranted);
                Log.d(TAG, "permission.ACCESS_COARSE_LOCATION and BT denied");
            }
        };
        // TedPermission shows the denied message with a button leading to the app settings and a
        // close button.
        TedPermission.create()
                .setPermissionListener(permListener)
                .setDeniedMessage(getString(R.string.canceladospermisos))
                .setGotoSettingButtonText(getString(R.string.configuracion))
                .setDeniedCloseButtonText(getString(R.string.cerrar))
                .setPermissions(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.BLUETOOTH,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_CONNECT : Manifest.permission.BLUETOOTH,
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? Manifest.permission.BLUETOOTH_SCAN : Manifest.permission.BLUETOOTH
                ).check();
    }

    /**
     * The guard stops each retry from adding another observer; the observer is bound to this
     * fragment's lifecycle.
     */
    private void setupSubscriptions() {
        if(!connectionStatusViewModel.getConnectionStatusLD().hasObservers()) {
            connectionStatusViewModel.getConnectionStatusLD().observe(this, this::reactToConnectionStatus);
        }
    }

    /**
     * Each status either updates the status text, shows a dialog and cancels the search, or is
     * only logged.
     */
    private void reactToConnectionStatus(ConnectionStatus status) {
        switch (status) {
            case ScanStarted:
                showStatus(getString(R.string.buscandoimpresora));
                Log.d(TAG, "reactToConnectionStatus: ScanStarted");
                break;
            // Scanner faults offer a retry in the dialog; Bluetooth being off does not, since a
            // retry would fail the same way.
            case ScannerFault:
                DialogoMensaje(getString(R.string.errorconexion), getString(R.string.noposibleconectar),true);
                CancelarLogin();
                Log.d(TAG, "reactToConnectionStatus: ScannerFault");
                break;
            case BluetoothOff:
                DialogoMensaje(getString(R.string.bluetoothdesactivado), getString(R.string.bluetoothajustes),false);
                CancelarLogin();
                Log.d(TAG, "reactToConnectionStatus: BluetoothOff");
                break;
            case LocationPermissionNotGranted:
                showStatus(getString(R.string.permisolocalizacion) + " " + getString(R.string.noconcedido) + ". " + getString(R.string.permisonecesario) + " " + getString(R.string.parafuncionbluetooth));
                CancelarLogin();
                Log.d(TAG, "reactToConnectionStatus: LocationPermissionNotGranted");
                break;
            case DeviceDiscoveredByScanning:
                showStatus(getString(R.string.impresoradetectada));
                Log.d(TAG, "reactToConnectionStatus: DeviceDiscoveredByScanning");
                break;
            case BleConnectionRequested:
                showStatus(getString(R.string.conectando));
                Log.d(TAG, "reactToConnectionStatus: BleConnectionRequested");
                break;
            case BleConnectionSuccessful:
                showStatus(getString(R.string.autenticando));
                Log.d(TAG, "reactToConnectionStatus: BleConnectionSuccessful");
                break;
            case BleDisconnected:
                Log.d(TAG, "reactToConnectionStatus: BleDisconnected");
                break;
            case ScanStopped:
                Log.d(TAG, "reactToConnectionStatus: ScanStopped");
                break;
            case AuthenticationStarted:
                showStatus(getString(R.string.autenticando));
                Log.d(TAG, "reactToConnectionStatus: AuthenticationStarted");
                break;
            // Success clears detectando so the timeout does nothing, stops the scan after 100 ms,
            // and resets the screen after 3000 ms, leaving the ready message visible for about
            // three seconds.
            case AuthenticationSucceeded:
                showStatus(getString(R.string.impresoralistaparaimprimir));
                bCancelImpresora.setVisibility(View.GONE);
                detectando=false;

                Handler handler0 = new Handler();
                handler0.postDelayed(new Runnable() {
                    public void run() {
                        ScanManager.stopScanningForConnection(fragmentactivity);
                    }
                }, 100);

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run () {
                        CancelarLogin();
                    }
                }, 3000);

                Log.d(TAG, "reactToConnectionStatus: AuthenticationSucceeded");
                break;
            // The dialog's retry button calls LanzarLogin, which starts a fresh 20-second search.
            case AuthenticationFailed:
                Log.d(TAG, "reactToConnectionStatus: AuthenticationFailed");
                DialogoMensaje(getString(R.string.errorautenticacion), getString(R.string.noconectadoimpresora),true);
                CancelarLogin();
                break;
            case GattServerDisconnected:
                Log.d(TAG, "reactToConnectionStatus: GattServerDisconnected");
                break;
            case GattServerConnected:
                Log.d(TAG, "reactToConnectionStatus: GattServerConnected");
                break;
            case ProcedureSucceessful:
                Log.d(TAG, "reactToConnectionStatus: ProcedureSucceessful");
                break;
            case ProcedureFailed:
                Log.d(TAG, "reactToConnectionStatus: ProcedureFailed");
                break;
            case TimeoutStarted:
                Log.d(TAG, "reactToConnectionStatus: TimeoutStarted");
                break;
            default:
                break;
        }
    }

    /**
     * Changes only the layouts and the text; button visibility is left as it is.
     */
    void showStatus(String mensaje) {
        LayoutInicialPrinter.setVisibility(View.GONE);
        LayoutInfoPrinter.setVisibility(View.VISIBLE);
        textoestado1.setText(mensaje);
    }

    /**
     * Shows a full-screen styled message dialog that can be closed by its button, the back key or
     * a touch outside; botondetreintar decides whether the retry row is shown, and that retry
     * dismisses the dialog and calls LanzarLogin.
     */
    void DialogoMensaje(String cabecera, String texto, boolean botondetreintar){

        final Dialog dialogoinfo = new Dialog(fragmentactivity,R.style.AppThemeClaro);

        dialogoinfo.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogoinfo.getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);
        dialogoinfo.setContentView(R.layout.info_mensaje);

        // Lets the dialog content extend under the status bar while keeping a stable layout.
        dialogoinfo.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );

        dialogoinfo.setCancelable(true);
        dialogoinfo.getContext();
        dialogoinfo.setCanceledOnTouchOutside(true);

        // On Android 11 (R) and later the status bar gets dark icons; on older versions
        // SYSTEM_UI_FLAG_VISIBLE is zero, so this call replaces the layout flags set above with
        // none.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            dialogoinfo.getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,
                    WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        } else {
            dialogoinfo.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        TextView cabeceranotificacion = (TextView) dialogoinfo.findViewById(R.id.textotitulonotificacion);
        TextView textonotificacion = (TextView) dialogoinfo.findViewById(R.id.textomensajenotificacion);
        cabeceranotificacion.setText(cabecera);
        textonotificacion.setText(texto);

        TextView bCerrarNotificacion = (TextView) dialogoinfo.findViewById(R.id.bCerrarNotificacion);
        bCerrarNotificacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoinfo.dismiss();
            }
        });

        RelativeLayout LayoutIrNotificacion = (RelativeLayout)dialogoinfo.findViewById(R.id.LayoutIr);
        // The retry row stays in the layout but is hidden when no retry is wanted.
        if(!botondetreintar){
            LayoutIrNotificacion.setVisibility(View.GONE);
        }

        TextView bIrNotificacion = (TextView) dialogoinfo.findViewById(R.id.bIrNotificacion);
        // The action button is relabelled as retry whatever text the layout gives it.
        bIrNotificacion.setText(getString(R.string.reintentar));
        bIrNotificacion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogoinfo.dismiss();
                LanzarLogin();
            }
        });

        dialogoinfo.show();

    }

}
