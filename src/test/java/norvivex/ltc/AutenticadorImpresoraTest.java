package norvivex.ltc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.FileInputStream;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import norvivex.ltc.printer.BluetoothLE.BleConnector;
import norvivex.ltc.printer.BluetoothLE.BleGattServer;
import norvivex.ltc.printer.BluetoothLE.BleScanner;
import norvivex.ltc.printer.BluetoothLE.ScanManager;
import norvivex.ltc.printer.enums.ConnectionStatus;
import norvivex.ltc.printer.utils.GpsReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothGattServer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 16 (authenticator), 17 (printer login over BLE) and 18 (wallet card preview), and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AutenticadorImpresoraTest {

    static final String SEMILLA_SHA1 = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ"; // "12345678901234567890" (RFC 4226 / 6238)
    /**
     * A 2 s period, so a full countdown and the next code fit in a few seconds of waiting.
     */
    static final String TOTP = "otpauth://totp/Norvivex:ana.garcia?secret=" + SEMILLA_SHA1 + "&issuer=Norvivex&period=2";

    Application app;

    @Before
    public void prepara() {
        // espera(0) runs no step: the call only loads Anfitrion, whose static block starts the
        // server before anything else.
        Anfitrion.espera(0);
        app = RuntimeEnvironment.getApplication();
        // the printer classes keep singletons across tests (the app's process lives once): start each test clean
        ReflectionHelpers.setStaticField(BleGattServer.class, "instance", null);
        ReflectionHelpers.setStaticField(BleScanner.class, "instance", null);
        ReflectionHelpers.setStaticField(BleConnector.class, "instance", null);
    }

    // ---- job 16: authenticator

    @Test
    public void autenticador() throws Exception {
        // Granted beforehand so that the scan choice leads straight to the scanner intent that
        // escanea reads.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<AutenticadorActivity> c = Robolectric.buildActivity(AutenticadorActivity.class,
                new Intent(app, AutenticadorActivity.class).putExtra("esintranet", false)).setup();
        AutenticadorActivity a = c.get();
        View r = a.findViewById(android.R.id.content);
        assertEquals(View.VISIBLE, a.findViewById(R.id.LayoutPerfilesVacio).getVisibility());

        // add by QR: the scanner answers as zxing does
        escanea(a, r, TOTP);
        View fila = fila(r, 0);
        assertEquals(View.GONE, a.findViewById(R.id.LayoutPerfilesVacio).getVisibility());
        assertEquals("Norvivex:ana.garcia", texto(fila, R.id.textodatos));
        String codigo = texto(fila, R.id.textocodigo);
        // Six digits, shown in two groups of three.
        assertTrue(codigo, codigo.matches("\\d{3} \\d{3}"));
        // With a 2 s period the seconds left can only be 0, 1 or 2.
        assertTrue(texto(fila, R.id.textosegundos).matches("[0-2]s"));
        // countdown (a 2 s period, not to wait 30): the seconds left go down to 0, then a new code for the next window
        List<String> vistos = new ArrayList<>();
        String nuevo = codigo;
        // Stops once the code has changed and both 1s and 0s were seen, or after 60 steps of 100
        // ms (6 s, three windows).
        for (int i = 0; i < 60 && (nuevo.equals(codigo) || !vistos.contains("1s") || !vistos.contains("0s")); i++) {
            Anfitrion.espera(100);
            vistos.add(texto(fila(r, 0), R.id.textosegundos));
            nuevo = texto(fila(r, 0), R.id.textocodigo);
        }
        assertNotEquals(codigo, nuevo);
        assertTrue(vistos.toString(), vistos.contains("1s") && vistos.contains("0s"));
        // the same QR again: refused
        escanea(a, r, TOTP);
        assertEquals(a.getString(R.string.perfilrepetido), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused duplicate leaves the one saved profile.
        assertEquals(1, Utilidades.RecuperaPerfiles(a).size());

        // add manually (HOTP, RFC 4226 key): the manual screen leaves the URI for onResume
        a.findViewById(R.id.bAgrega).performClick();
        // Item 1 is manual entry; item 0 is the scan that escanea uses.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent intentManual = shadowOf(a).getNextStartedActivity();
        assertEquals(AutenticadorManualActivity.class.getName(), intentManual.getComponent().getClassName());
        // Paused and stopped as when the manual screen covers it; the restart below runs onResume,
        // which reads what that screen left.
        c.pause().stop();
        AutenticadorManualActivity m = Robolectric.buildActivity(AutenticadorManualActivity.class, intentManual).setup().get();
        ((EditText) m.findViewById(R.id.textocuentaotp)).setText("ana");
        ((EditText) m.findViewById(R.id.textoemisorotp)).setText("Banco");
        ((EditText) m.findViewById(R.id.textoclaveotp)).setText("gezd gnbv gy3t qojq gezd gnbv gy3t qojq");
        ((RadioButton) m.findViewById(R.id.opcionhotp)).setChecked(true);
        m.findViewById(R.id.bAnadirOtp).performClick();
        assertTrue(m.isFinishing());
        c.restart().resume();
        avanza(100);
        View hotp = fila(r, 1);
        assertEquals("Banco:ana", texto(hotp, R.id.textodatos));
        // The RFC 4226 code for counter 0; the tap below gives counter 1's, 287082.
        assertEquals("755 224", texto(hotp, R.id.textocodigo));
        assertEquals(View.VISIBLE, hotp.findViewById(R.id.imagenrefresca).getVisibility());
        // HOTP: a tap on the row gives the next code, and it is kept
        hotp.findViewById(R.id.LayoutPerfil).performClick();
        avanza(100);
        assertEquals("287 082", texto(fila(r, 1), R.id.textocodigo));
        // copy: the code without spaces, and a toast
        fila(r, 1).findViewById(R.id.textocodigo).performClick();
        ClipboardManager portapapeles = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the digits without the display space.
        assertEquals("287082", portapapeles.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(a.getString(R.string.codigocopiado), ShadowToast.getTextOfLatestToast());

        // delete: at once, saved; the empty state comes back with the last one
        fila(r, 0).findViewById(R.id.LayoutBorrarPerfil).performClick();
        avanza(100);
        List<Perfil> guardados = Utilidades.RecuperaPerfiles(a);
        assertEquals(1, guardados.size());
        assertEquals("Banco:ana", guardados.get(0).token.getID());
        // The counter step from the tap was saved with the profile.
        assertEquals("287082", guardados.get(0).tokenCode.getCurrentCode());
        fila(r, 0).findViewById(R.id.LayoutBorrarPerfil).performClick();
        avanza(100);
        assertEquals(0, Utilidades.RecuperaPerfiles(a).size());
        assertEquals(View.VISIBLE, a.findViewById(R.id.LayoutPerfilesVacio).getVisibility());
    }

    /** A scan the user cancels: back from the scanner no lock, but a later return to the screen asks the device credential again. */
    @Test
    public void autenticadorEscaneoCancelado() throws Exception {
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // A secure device, so the screen has a credential to ask for.
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceSecure(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<AutenticadorActivity> c = Robolectric.buildActivity(AutenticadorActivity.class).setup();
        AutenticadorActivity a = c.get();
        a.findViewById(R.id.bAgrega).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult escaneo = shadowOf(a).getNextStartedActivityForResult();
        c.pause().stop();
        // The cancel arrives while the activity is stopped, as on return from the scanner.
        shadowOf(a).receiveResult(escaneo.intent, Activity.RESULT_CANCELED, null);
        c.restart().resume();
        // Back from the scanner: no credential request.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        avanza(1100);
        c.pause().stop();
        // A second leave and return, 1.1 s later on the looper clock, must ask again.
        c.restart().resume();
        ShadowActivity.IntentForResult pedido = shadowOf(a).getNextStartedActivityForResult();
        assertNotNull("the device credential on return", pedido);
        assertEquals(666, pedido.requestCode);
        assertEquals(KeyguardManager.ACTION_CONFIRM_DEVICE_CREDENTIAL, pedido.intent.getAction());
    }

    /** The countdown of a time-based row, bound again by taps on an HOTP row, ends with the screen. */
    @Test
    public void autenticadorCuentaAtras() throws Exception {
        String hotp = "otpauth://hotp/Banco:ana?secret=" + SEMILLA_SHA1 + "&issuer=Banco";
        // Row 0 is the HOTP profile, row 1 the time-based one.
        Utilidades.GrabaPerfiles(app, new ArrayList<>(Arrays.asList(new Perfil(hotp, new Token(hotp)), new Perfil(TOTP, new Token(TOTP)))));
        ActivityController<AutenticadorActivity> c = Robolectric.buildActivity(AutenticadorActivity.class).setup();
        View r = c.get().findViewById(android.R.id.content);
        // Each tap on the HOTP row rebinds rows; the time-based row's countdown must survive this.
        for (int i = 0; i < 3; i++) fila(r, 0).findViewById(R.id.LayoutPerfil).performClick();
        avanza(50);
        assertTrue(texto(fila(r, 1), R.id.textosegundos).matches("[0-2]s"));
        c.get().findViewById(R.id.bAtras).performClick();
        c.pause().stop().destroy();
        // Cleared after destroy, so only lines logged after the screen closed count; 3 s is more
        // than a 2 s window, so a countdown still running would log a renewal.
        ShadowLog.clear();
        Anfitrion.espera(3000);
        assertTrue("no list renewed after the screen closed",
                ShadowLog.getLogsForTag(AutenticadorActivity.TAG).stream().noneMatch(l -> l.msg.startsWith("codigo anterior")));
    }

    /** RFC 6238 (appendix B) and RFC 4226 (appendix D) vectors, through otpauth URIs as the app reads them. */
    @Test
    public void codigosOtpRfc() throws Exception {
        // One seed per algorithm, matched by index with algoritmos and the rows of esperados.
        String[] semillas = {SEMILLA_SHA1, "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZA====",
                "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQGEZDGNA="};
        String[] algoritmos = {"SHA1", "SHA256", "SHA512"};
        // Seconds; T=59 with a 30 s period gives counter 1, and 20000000000 goes past 2^31, so the
        // times are long.
        long[] tiempos = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};
        String[][] esperados = {
                {"94287082", "07081804", "14050471", "89005924", "69279037", "65353130"},
                {"46119246", "68084774", "67062674", "91819424", "90698825", "77737706"},
                {"90693936", "25091201", "99943326", "93441116", "38618901", "47863826"}};
        for (int a = 0; a < 3; a++) {
            Token totp = new Token("otpauth://totp/RFC6238:prueba?secret=" + semillas[a] + "&algorithm=" + algoritmos[a] + "&digits=8&period=30");
            for (int t = 0; t < tiempos.length; t++) {
                // generateCodes takes milliseconds.
                TokenCode tc = totp.generateCodes(tiempos[t] * 1000);
                assertEquals(algoritmos[a] + " T=" + tiempos[t], esperados[a][t], tc.codigo);
            }
        }
        String[] hotp = {"755224", "287082", "359152", "969429", "338314", "254676", "287922", "162583", "399871", "520489"};
        Token contador = new Token("otpauth://hotp/RFC4226:prueba?secret=" + SEMILLA_SHA1 + "&counter=0");
        // Each call on an HOTP token uses its counter and advances it: ten calls give the codes
        // for counters 0 to 9.
        for (String esperado : hotp) assertEquals(esperado, contador.generateCodes().codigo);
        // counter=2 gives the third RFC code, so the parameter is the next counter to use.
        assertEquals("359152", new Token("otpauth://hotp/x?secret=" + SEMILLA_SHA1 + "&counter=2").generateCodes().codigo);

        // URI rules: issuer from the parameter, label decoded; the URIs the app must drop
        assertEquals("ACME Co:john@example.com", new Token("otpauth://totp/ACME%20Co:john@example.com?secret=" + SEMILLA_SHA1 + "&issuer=ACME%20Co").getID());
        // Refused: another scheme, an unknown type, no secret, 7 digits, and a secret with
        // characters outside base32's A-Z and 2-7.
        for (String mala : new String[]{"https://example.com/?secret=" + SEMILLA_SHA1, "otpauth://xotp/a?secret=" + SEMILLA_SHA1,
                "otpauth://totp/a?issuer=x", "otpauth://totp/a?secret=" + SEMILLA_SHA1 + "&digits=7", "otpauth://totp/a?secret=1890"}) {
            try {
                new Token(mala);
                // AssertionError is not a TokenUriInvalidException, so it escapes the catch below.
                throw new AssertionError("accepted: " + mala);
            } catch (Token.TokenUriInvalidException esperada) {
                // dropped
            }
        }
    }

    // ---- job 17: printer login over BLE (and job 16 inside the intranet, sharing the one IntranetActivity launch)

    @Test
    public void intranetImpresoraYAutenticador() throws Exception {
        // The intranet menu and the badge ID both need a logged-in user.
        Usuario usuario = Anfitrion.entra("ana.garcia@norvivex.example", "Clave1234");
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter sAdaptador = shadowOf(adaptador);
        sAdaptador.setEnabled(false);

        // the private drawer menu's "printers" row
        IntranetActivity intranet = Robolectric.buildActivity(IntranetActivity.class).setup().get();
        View filaMenu = null;
        // The menu rows appear once loaded: up to 100 steps of 100 ms, 10 s.
        for (int i = 0; i < 100 && filaMenu == null; i++) {
            Anfitrion.espera(100);
            filaMenu = intranet.findViewById(R.id.LayoutMenuPrivado).findViewWithTag("impresora");
        }
        String nombreMenu = texto(filaMenu, R.id.textomenu);
        filaMenu.performClick();
        avanza(500);
        View f = intranet.getSupportFragmentManager().findFragmentByTag("PrinterLoginFragment").getView();
        assertEquals(nombreMenu, texto(f, R.id.textotitulonoti));
        View bLogin = f.findViewById(R.id.bLoginImpresora);
        assertEquals(View.VISIBLE, bLogin.getVisibility());

        // Bluetooth off: the dialog, nothing starts
        bLogin.performClick();
        Dialog aviso = ShadowDialog.getLatestDialog();
        assertEquals(intranet.getString(R.string.bluetoothdesactivado), ((TextView) aviso.findViewById(R.id.textotitulonotificacion)).getText().toString());
        aviso.dismiss();
        java.util.function.Function<Dialog, String> titulo = d -> texto(d.getWindow().getDecorView(), R.id.textotitulonotificacion);
        // Android 6-11 know no BLUETOOTH_CONNECT (never granted there): the tap goes on to the login all the same
        shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        int sdk = Build.VERSION.SDK_INT;
        // API 30 for this one tap only, restored at once so later steps run at the emulated level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        bLogin.performClick();
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        // A new dialog rather than the dismissed one: the tap got past the permission check as far
        // as the Bluetooth check.
        assertNotSame(aviso, ShadowDialog.getLatestDialog());
        assertEquals(intranet.getString(R.string.bluetoothdesactivado), titulo.apply(ShadowDialog.getLatestDialog()));
        ShadowDialog.getLatestDialog().dismiss();

        // Bluetooth on, an ELATEC reader advertising right next to the phone
        sAdaptador.setEnabled(true);
        BluetoothDevice lector = adaptador.getRemoteDevice("00:11:22:33:44:55");
        byte[] anuncio = {0x07, 0x09, 'E', 'L', 'A', 'T', 'E', 'C', 0x09, (byte) 0xFF, 0x52, 0x07, 1, 1, 2, 1, 1, 0};
        shadowOf(adaptador.getBluetoothLeScanner()).addScanResult(new ScanResult(lector, ScanRecord.parseFromBytes(anuncio), -40, 0));
        bLogin.performClick();
        avanza(200);
        TextView estado = f.findViewById(R.id.textoestado1);
        assertEquals(intranet.getString(R.string.conectando), estado.getText().toString());
        assertEquals(View.VISIBLE, f.findViewById(R.id.bCancelImpresora).getVisibility());

        // the reader accepts the link, then runs its challenge/response on the phone's GATT server
        shadowOf(lector).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        avanza(100);
        assertEquals(intranet.getString(R.string.autenticando), estado.getText().toString());
        LectorElatec elatec = new LectorElatec(lector, claveMaestra());
        elatec.conecta();
        assertTrue("the phone must answer E(rand_twn) with the shared key", elatec.retoAlTelefono());
        byte[] id = elatec.pideId();
        // badge ID: the user's guid, left-padded to 16 hex digits, after 8 zero bytes
        byte[] esperado = new byte[16];
        // The guid padded on the left to 16 hex digits, its last 16 kept: guid "1A2B" gives bytes
        // 8-15 of 00 00 00 00 00 00 1A 2B.
        String hex = ("0000000000000000" + usuario.guid).substring(usuario.guid.length());
        for (int i = 0; i < 8; i++) esperado[8 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        assertArrayEquals(esperado, id);
        avanza(100);
        assertEquals(intranet.getString(R.string.impresoralistaparaimprimir), estado.getText().toString());
        assertEquals(View.GONE, f.findViewById(R.id.bCancelImpresora).getVisibility());
        // three seconds later the screen is ready for the next job
        avanza(3000);
        assertEquals(View.VISIBLE, bLogin.getVisibility());

        // the next job, 3.4 s after the first tap: one location receiver; the first search's 20 s do not end this one
        bLogin.performClick();
        // The second search must not register a receiver next to the first's.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof GpsReceiver).count());
        // 17 s here makes 20.4 s since the first tap: past the first search's 20 s, and the search
        // still runs.
        avanza(17000);
        assertEquals(View.VISIBLE, f.findViewById(R.id.bCancelImpresora).getVisibility());
        // 20.5 s since the second tap, past its own 20 s: not found.
        avanza(3500);
        Dialog noEncontrada = ShadowDialog.getLatestDialog();
        assertEquals(intranet.getString(R.string.impresoranoencontrada), titulo.apply(noEncontrada));
        // retrying, then leaving the screen during that search: its receiver goes, its timer never fires
        noEncontrada.findViewById(R.id.bIrNotificacion).performClick();
        filaMenu.performClick();
        // 20.5 s covers a whole search after the retry.
        avanza(20500);
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream().filter(w -> w.broadcastReceiver instanceof GpsReceiver).count());

        // job 16 in the intranet: the drawer's row opens AutenticadorFragment; a scanned QR comes back through the host
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        intranet.findViewById(R.id.LayoutMenuPrivado).findViewWithTag("autenticador").performClick();
        avanza(500);
        View fa = intranet.getSupportFragmentManager().findFragmentByTag("AutenticadorFragment").getView();
        assertEquals(View.VISIBLE, fa.findViewById(R.id.LayoutPerfilesVacio).getVisibility());
        // The host activity is passed, as the fragment's scan result comes back through it.
        escanea(intranet, fa, TOTP);
        assertEquals(View.GONE, fa.findViewById(R.id.LayoutPerfilesVacio).getVisibility());
        assertEquals("Norvivex:ana.garcia", texto(fila(fa, 0), R.id.textodatos));
        assertTrue(texto(fila(fa, 0), R.id.textocodigo).matches("\\d{3} \\d{3}"));
    }

    /** The phone's side of the exchange refuses a reader without the key, and malformed or foreign writes. */
    @Test
    public void retoImpresoraRechazado() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The GATT server and the scan are started directly, without the printer screen.
        BleGattServer.getInstance(app, null).resetAuthenticationState();
        ScanManager.startScanningForConnection(app, null);
        Aplicacion aplicacion = (Aplicacion) app;
        BluetoothDevice lector = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        byte[] otraClave = claveMaestra().getEncoded().clone();
        // One flipped bit makes a different key.
        otraClave[0] ^= 1;
        LectorElatec falso = new LectorElatec(lector, new SecretKeySpec(otraClave, "AES"));
        falso.conecta();
        assertFalse(falso.retoAlTelefono());
        // pideId returns null when the value read back still equals rand_phone.
        assertNull("no badge ID for a wrong E(rand_phone)", falso.pideId());
        assertNotEquals(ConnectionStatus.AuthenticationSucceeded, aplicacion.getConnectionStatus().getValue());
        // 15 bytes, one short of an AES block.
        falso.escribe(falso.caracteristica, new byte[15]);
        assertEquals(ConnectionStatus.ProcedureFailed, aplicacion.getConnectionStatus().getValue());
        assertArrayEquals(new byte[]{1, 2}, falso.servidor().getResponses().get(0));

        // Status set back, so the ProcedureFailed below can only come from the foreign write.
        aplicacion.getConnectionStatus().onNext(ConnectionStatus.ScanStarted);
        BluetoothGattCharacteristic ajena = new BluetoothGattCharacteristic(UUID.randomUUID(),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        falso.servidor().clearResponses();
        falso.escribe(ajena, new byte[16]);
        assertEquals(ConnectionStatus.ProcedureFailed, aplicacion.getConnectionStatus().getValue());
        // No response data for a characteristic the phone does not own.
        assertNull(falso.servidor().getResponses().get(0));
    }

    /** The printer screen comes back when the intranet is rebuilt (a turn of the phone). */
    @Test
    public void impresoraTrasGirar() throws Exception {
        Anfitrion.entra("ana.garcia@norvivex.example", "Clave1234");
        ActivityController<IntranetActivity> c = Robolectric.buildActivity(IntranetActivity.class).setup();
        Anfitrion.hasta(() -> c.get().findViewById(R.id.LayoutMenuPrivado).findViewWithTag("impresora") != null, 10000);
        c.get().findViewById(R.id.LayoutMenuPrivado).findViewWithTag("impresora").performClick();
        avanza(500);
        // recreate destroys and rebuilds the activity as a rotation does.
        c.recreate();
        avanza(500);
        View f = c.get().getSupportFragmentManager().findFragmentByTag("PrinterLoginFragment").getView();
        assertEquals(View.VISIBLE, f.findViewById(R.id.bLoginImpresora).getVisibility());
    }

    // ---- job 18: wallet card preview

    @Test
    public void tarjetaWallet() throws Exception {
        Anfitrion.entra("ana.garcia@norvivex.example", "Clave1234");
        new Utilidades.RecuperaDatosPkPassTask(app).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Polls up to 50 steps of 100 ms (5 s) for the pass data in the preferences.
        for (int i = 0; i < 50 && !Utilidades.CadenaValida(preferencias().getString("datospkpass", "")); i++) Anfitrion.espera(100);

        PreviewTarjetaActivity p = Robolectric.buildActivity(PreviewTarjetaActivity.class).setup().get();
        ViewGroup detalles = p.findViewById(R.id.LayoutDetallesTarjeta);
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < detalles.getChildCount(); i++) textos.add(((TextView) detalles.getChildAt(i)).getText().toString());
        // Label and value alternate, in this order.
        assertEquals(Arrays.asList("Nombre", "Ana García López", "Empresa", "Gonvarri Industries", "Departamento", "Sistemas",
                "Puesto", "Analista de sistemas", "Correo", "ana.garcia@norvivex.example"), textos);
        assertEquals(Color.parseColor("#1B3A6B"), ((ColorDrawable) p.findViewById(R.id.LayoutTarjeta).getBackground()).getColor());
        assertNotNull("the vCard QR", ((ImageView) p.findViewById(R.id.imagenqrtarjeta)).getDrawable());
    }

    // ---- helpers

    android.content.SharedPreferences preferencias() {
        return app.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
    }

    /** The main looper's (and the app's) clock moves on; the UI is laid out. */
    static void avanza(long ms) {
        // Unlike espera no real time passes, so background threads get none; only main looper
        // callbacks run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static String texto(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View fila(View raiz, int i) {
        // Pending layout runs first; a position not laid out yet has no holder, and itemView then
        // throws.
        avanza(50);
        RecyclerView lista = raiz.findViewById(R.id.recycler_view_perfiles);
        return lista.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * bAgrega, "scan QR", and zxing's result for the scan request the app started. Token/TokenCode read the wall clock
     * (Robolectric does not instrument the app's own classes), while the rows' 1 s refresh runs on the looper's fake clock:
     * the result comes at the start of a 2 s window, so the code is made and shown within one window whatever ran before.
     */
    static void escanea(Activity a, View raiz, String contenido) throws InterruptedException {
        raiz.findViewById(R.id.bAgrega).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowActivity.IntentForResult escaneo = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("com.google.zxing.client.android.SCAN", escaneo.intent.getAction());
        // Sleeps to the next multiple of 2000 ms of wall time: at 3500 ms that is 2000 - 1500 =
        // 500 ms.
        Thread.sleep(2000 - System.currentTimeMillis() % 2000);
        shadowOf(a).receiveResult(escaneo.intent, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", contenido).putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        // 1.1 s on the looper clock runs the rows' 1 s refresh at least once.
        avanza(1100);
    }

    /** The reader's own copy of the shared key (the file the app ships in its assets). */
    static SecretKeySpec claveMaestra() throws Exception {
        Properties p = new Properties();
        // Relative to the module directory, where the tests run.
        try (FileInputStream in = new FileInputStream("src/main/assets/app.properties")) { p.load(in); }
        String hex = p.getProperty("MASTER_KEY");
        // Two hex digits per byte; 32 digits give a 16-byte AES-128 key.
        byte[] k = new byte[hex.length() / 2];
        for (int i = 0; i < k.length; i++) k[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new SecretKeySpec(k, "AES");
    }

    /** Stand-in ELATEC TWN4 reader: the GATT client side of the mutual challenge/response, AES-128 with its key. */
    static class LectorElatec {
        final BluetoothDevice yo;
        final SecretKeySpec clave;
        BluetoothGattServer gatt;
        BluetoothGattCharacteristic caracteristica;
        int peticion;
        byte[] randPhone;

        LectorElatec(BluetoothDevice yo, SecretKeySpec clave) {
            this.yo = yo;
            this.clave = clave;
        }

        ShadowBluetoothGattServer servidor() {
            return shadowOf(gatt);
        }

        /** Connects to the phone's GATT server and finds its service/characteristic. */
        void conecta() {
            // The app's own singleton server, read by reflection, is the phone side the reader
            // talks to.
            gatt = ReflectionHelpers.getField(BleGattServer.getInstance(null, null), "mBluetoothGattServer");
            caracteristica = gatt.getService(BleGattServer.Service_UUID.getUuid()).getCharacteristic(BleGattServer.Write_Characteristic_UUID.getUuid());
            servidor().notifyConnection(yo);
        }

        /** A write with response; what the phone then notifies is the characteristic's value. */
        byte[] escribe(BluetoothGattCharacteristic c, byte[] valor) {
            // ++peticion gives each write a new request id; not a prepared write, response needed,
            // offset 0.
            servidor().notifyOnCharacteristicWriteRequest(yo, ++peticion, c, false, true, 0, valor);
            // The app's answer is read from the characteristic's value.
            return c.getValue();
        }

        byte[] aes(byte[] datos) throws Exception {
            // ECB without padding: one 16-byte block in, one out; any length not a multiple of 16
            // throws.
            Cipher cifrado = Cipher.getInstance("AES/ECB/NoPadding");
            cifrado.init(Cipher.ENCRYPT_MODE, clave);
            return cifrado.doFinal(datos);
        }

        /** Step 1: rand_twn; the phone proves the key if it answers E(rand_twn). */
        boolean retoAlTelefono() throws Exception {
            byte[] randTwn = new byte[16];
            new SecureRandom().nextBytes(randTwn);
            return Arrays.equals(aes(randTwn), escribe(caracteristica, randTwn));
        }

        /** Steps 2 and 3: gets rand_phone, answers E(rand_phone); the badge ID, or null if the phone sent none. */
        byte[] pideId() throws Exception {
            // Copied, as the next write replaces the characteristic's value.
            randPhone = escribe(caracteristica, new byte[]{0}).clone();
            byte[] respuesta = escribe(caracteristica, aes(randPhone));
            return Arrays.equals(respuesta, randPhone) ? null : respuesta.clone();
        }
    }
}
