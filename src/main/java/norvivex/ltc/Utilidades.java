/*
 * Collects the app's static helpers around one preferences file, "preferencias". Screens and
 * background tasks share state through it: the session flag "logueado", the saved credentials, the
 * token "mitoken", and cached lists stored as JSON through GrabaJson and RecuperaJson. Network
 * calls all go through PeticionServicio, which returns "" on any failure. The wrappers turn that
 * "" into null or a fallback, so the blocking calls must run off the main thread; ObtieneToken is
 * the one that checks the thread itself. Two static fields are shared as well: menuasignado, which
 * AsignaMenu fills and InicializaMenu reads, and the ticketing icon cache iconosticketing. The
 * remaining helpers build dialogs and the drawer, run button and menu actions, handle push
 * messages, upload the profile photo and close the session.
 */
package norvivex.ltc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.nostra13.universalimageloader.core.ImageLoader;
import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utilidades {

    static String TAG = "Utilidades";

    // ---- ayudas, almacenamiento local y servicios de la intranet

    static final int NOINTERNET = 0;
    static final int ADD_TO_GOOGLE_WALLET_REQUEST_CODE = 1000;
    /**
     * The base already ends with "?", so each caller appends "method=..." directly and joins any
     * further parameters with "&".
     */
    static String urlbase = "https://intranet.example/services/api/rest/json/?";

    //region AYUDAS
    //---------------------------------------------------------------------

    static boolean CadenaValida(String cadena) {
        // Whitespace-only text counts as invalid, so "  " gives false and " a " gives true; most
        // stored preferences and server fields are checked this way before use.
        return cadena != null && cadena.trim().length() > 0;
    }

    static boolean EsValidoEmail(String email) {
        return CadenaValida(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    // NOINTERNET sin conexion, 1 wifi, 2 datos moviles
    static int checkConex(Context contexto) {
        ConnectivityManager conectividad = (ConnectivityManager) contexto.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo red = conectividad == null ? null : conectividad.getActiveNetworkInfo();
        // With no manager, no active network or a network that is not connected, the result is
        // NOINTERNET; any connected type other than wifi, not only mobile data, gives 2.
        if (red == null || !red.isConnected()) return NOINTERNET;
        return red.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 2;
    }

    static int convertDpToPixel(Context contexto, float dp) {
        // Multiplies by the screen density and rounds to the nearest pixel: 12 dp at density 2.0
        // gives 24 px, and 10 dp at 1.5 gives 15.
        return Math.round(dp * contexto.getResources().getDisplayMetrics().density);
    }

    static int convertPixelsToDp(Context contexto, int px) {
        // The inverse of convertDpToPixel, rounded: 45 px at density 3.0 gives 15 dp.
        return Math.round(px / contexto.getResources().getDisplayMetrics().density);
    }

    static int anchurapantalla(Context contexto) {
        return contexto.getResources().getDisplayMetrics().widthPixels;
    }

    static int alturapantalla(Context contexto) {
        return contexto.getResources().getDisplayMetrics().heightPixels;
    }

    static int Porcentaje(int total, int porcentaje) {
        // Integer arithmetic with the multiplication done first, so Porcentaje(250, 15) is 3750 /
        // 100 = 37, with the fraction dropped; dividing first would turn 15 / 100 into 0.
        return total * porcentaje / 100;
    }

    static String ConvertirMayusculas(String cadena) {
        if (!CadenaValida(cadena)) return cadena;
        // Only the first character is uppercased and the rest is left as it is, so "éxito" becomes
        // "Éxito". The string is not trimmed, so a leading space stays the first character.
        return cadena.substring(0, 1).toUpperCase() + cadena.substring(1);
    }

    // "2024-02-12T09:15:00" -> "12/02/2024"; "" si no se entiende
    static String ConvertirFechaServicio(String fecha) {
        try {
            // The input is parsed with Locale.US so the fixed numeric pattern does not depend on
            // the device language, while the output uses the device locale. The time part is
            // dropped, and a null or malformed value falls into the catch and gives "". New
            // formatter instances are built on each call because SimpleDateFormat is not
            // thread-safe.
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(fecha);
            return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(date);
        } catch (Exception e) {
            return "";
        }
    }

    // "123456" -> "123 456"
    static String FormatoToken(String codigo) {
        // Null and one-character codes come back unchanged. For odd lengths the second half is the
        // longer one: "12345" is split at index 2 into "12 345".
        if (codigo == null || codigo.length() < 2) return codigo;
        return codigo.substring(0, codigo.length() / 2) + " " + codigo.substring(codigo.length() / 2);
    }

    static String extractYoutubeId(String url) {
        // Takes the first 11-character id after "v=", "youtu.be/", "embed/" or "shorts/":
        // "watch?v=abcdefghijk&t=5" gives "abcdefghijk". When nothing matches, the input comes
        // back unchanged, so callers get either an id or the original text.
        Matcher matcher = Pattern.compile("(?:v=|youtu\\.be/|embed/|shorts/)([\\w-]{11})").matcher(url);
        return matcher.find() ? matcher.group(1) : url;
    }

    static String encripta(String cadena) {
        try {
            Cipher cifrado = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cifrado.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("norvivex.ltc.key".getBytes("UTF-8"), "AES"));
            // The ciphertext is Base64-encoded with NO_WRAP so it has no line breaks. Any
            // exception during setup or encryption returns "", so "" is the failure value.
            return android.util.Base64.encodeToString(cifrado.doFinal(cadena.getBytes("UTF-8")), android.util.Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    static int RetornaColorCategoria(Context contexto, String categoria) {
        String color = "#FFFFFF";
        if (CadenaValida(categoria)) {
            // The category is lowercased, so "GSS" and "gss" give the same color; a blank or
            // unknown category keeps the white default.
            switch (categoria.toLowerCase()) {
                case "gss": color = "#1F5AA6"; break;
                case "people": color = "#D32F2F"; break;
                case "efficiency": color = "#8C8C8C"; break;
                case "innovation": color = "#F2C100"; break;
                case "sustainability": color = "#6FA96C"; break;
            }
        }
        return Color.parseColor(color);
    }
    //endregion

    //region ALMACENAMIENTO LOCAL (preferencias + Gson, ficheros)
    //---------------------------------------------------------------------

    static <T> T ConvierteJson(String cadena, Type tipo) {
        try {
            // Malformed JSON is logged and gives null. Gson also returns null for empty input,
            // which is how every Recupera method sees a key that was never written.
            return new Gson().fromJson(cadena, tipo);
        } catch (Exception e) {
            Log.d(TAG, "ConvierteJson - " + e);
            return null;
        }
    }

    static void GrabaJson(Context contexto, String clave, Object objeto) {
        // Each call overwrites the key with Gson's JSON of the object; apply() writes to disk
        // asynchronously, but a read right after in the same process already sees the new value.
        contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putString(clave, new Gson().toJson(objeto)).apply();
    }

    static <T> T RecuperaJson(Context contexto, String clave, Type tipo) {
        // A missing key reads as "" and ends up as null through ConvierteJson, so the callers
        // choose their own fallback.
        return ConvierteJson(contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString(clave, ""), tipo);
    }

    static void GrabaUsuario(Context contexto, Usuario usuario) {
        GrabaJson(contexto, "usuariocompleto", usuario);
    }

    // null si no hay usuario guardado
    static Usuario RecuperaUsuario(Context contexto) {
        return RecuperaJson(contexto, "usuariocompleto", Usuario.class);
    }

    static void GrabaListaUsuarios(Context contexto, List<Usuario> lista) {
        GrabaJson(contexto, "listausuarios", lista);
    }

    // null si no hay lista guardada
    static List<Usuario> RecuperaUsuarios(Context contexto) {
        // The anonymous TypeToken subclass keeps the generic List<Usuario> type, so Gson builds
        // Usuario elements rather than plain maps.
        return RecuperaJson(contexto, "listausuarios", new TypeToken<List<Usuario>>() {}.getType());
    }

    // lista por defecto incluida en la app (assets/usuarios.json)
    static List<Usuario> RecuperaUsuariosDefecto(Context contexto) {
        // LeeFichero prefers an internal file with the same name, so a usuarios.json written with
        // GrabaFichero takes the place of the bundled one. A read or parse failure gives an empty
        // list, never null.
        List<Usuario> lista = ConvierteJson(LeeFichero(contexto, "usuarios.json"), new TypeToken<List<Usuario>>() {}.getType());
        return lista != null ? lista : new ArrayList<Usuario>();
    }

    static String ApellidoOrden(Usuario usuario) {
        // Uses the last name when it is not blank and the first name otherwise; when both are
        // missing the key is "", which PosicionInicial sends to the final group.
        String cadena = CadenaValida(usuario.lastname) ? usuario.lastname : usuario.firstname;
        if (cadena == null) return "";
        String acentos = "ÁÉÍÓÚáéíóú", vocales = "AEIOUaeiou";
        // Accented vowels are mapped to plain ones, so "Ávila" sorts and groups with the A names.
        // Ñ and ñ are not in the table, so those names keep their own header.
        for (int i = 0; i < acentos.length(); i++) cadena = cadena.replace(acentos.charAt(i), vocales.charAt(i));
        return cadena.trim();
    }

    // ordena por apellido (o nombre), recoloca y graba en "listausuarios"
    static void OrdenaContactos(Context contexto, List<Usuario> lista) {
        // First pass: case-insensitive alphabetical order by ApellidoOrden. That order compares
        // character codes, so names starting with Ñ land after Z, which is why RecolocaContactos
        // runs next.
        Collections.sort(lista, new Comparator<Usuario>() {
            @Override
            public int compare(Usuario uno, Usuario dos) {
                return String.CASE_INSENSITIVE_ORDER.compare(ApellidoOrden(uno), ApellidoOrden(dos));
            }
        });
        // The caller's list is sorted in place by both passes, and the same list is what gets
        // saved.
        GrabaListaUsuarios(contexto, RecolocaContactos(lista));
    }

    // agrupa por inicial en el orden de las cabeceras (A..N, Ñ, O..Z y al final "#"), sin cambiar el orden dentro de cada grupo
    static List<Usuario> RecolocaContactos(List<Usuario> lista) {
        if (lista == null) return null;
        // Collections.sort is stable, so the alphabetical order from OrdenaContactos survives
        // inside each initial. Ordered input "Ortiz", "Zapata", "Ñíguez", "123" has positions 15,
        // 26, 14 and 27, and comes out as "Ñíguez", "Ortiz", "Zapata", "123".
        Collections.sort(lista, new Comparator<Usuario>() {
            @Override
            public int compare(Usuario uno, Usuario dos) {
                return PosicionInicial(uno) - PosicionInicial(dos);
            }
        });
        return lista;
    }

    static int PosicionInicial(Usuario usuario) {
        String letras = "ABCDEFGHIJKLMNÑOPQRSTUVWXYZ";
        String cadena = ApellidoOrden(usuario);
        // Looks up the uppercased initial in letras: A gives 0, N 13, Ñ 14 and O 15. A digit, a
        // symbol or an empty key is not found and gets letras.length(), 27, so those contacts
        // follow Z.
        int posicion = cadena.length() > 0 ? letras.indexOf(cadena.toUpperCase().charAt(0)) : -1;
        return posicion < 0 ? letras.length() : posicion;
    }

    static void GrabaReelPublico(Context contexto, List<ElementoReel> lista) {
        GrabaJson(contexto, "reelpublico", lista);
    }

    static List<ElementoReel> RecuperaReelPublico(Context contexto) {
        List<ElementoReel> lista = RecuperaJson(contexto, "reelpublico", new TypeToken<List<ElementoReel>>() {}.getType());
        // Like the other list readers below, this never returns null: a missing or unreadable key
        // gives a new empty list, so callers can iterate at once.
        return lista != null ? lista : new ArrayList<ElementoReel>();
    }

    static void GrabaReelPrivado(Context contexto, List<ReelPrivado> lista) {
        GrabaJson(contexto, "reelprivado", lista);
    }

    static List<ReelPrivado> RecuperaReelPrivado(Context contexto) {
        // RecuperaUrlDrive walks these stored private reels to find a "drive" button.
        List<ReelPrivado> lista = RecuperaJson(contexto, "reelprivado", new TypeToken<List<ReelPrivado>>() {}.getType());
        return lista != null ? lista : new ArrayList<ReelPrivado>();
    }

    static void GrabaMenuPublico(Context contexto, List<MenuPrivado> lista) {
        GrabaJson(contexto, "menupublico", lista);
    }

    static List<MenuPrivado> RecuperaMenuPublico(Context contexto) {
        List<MenuPrivado> lista = RecuperaJson(contexto, "menupublico", new TypeToken<List<MenuPrivado>>() {}.getType());
        return lista != null ? lista : new ArrayList<MenuPrivado>();
    }

    static void GrabaMenuPrivado(Context contexto, List<MenuPrivado> lista) {
        GrabaJson(contexto, "menuprivado", lista);
    }

    static List<MenuPrivado> RecuperaMenuPrivado(Context contexto) {
        List<MenuPrivado> lista = RecuperaJson(contexto, "menuprivado", new TypeToken<List<MenuPrivado>>() {}.getType());
        return lista != null ? lista : new ArrayList<MenuPrivado>();
    }

    static void GrabaFavoritos(Context contexto, Favoritos favoritos) {
        GrabaJson(contexto, "favoritos", favoritos);
    }

    // null si no hay favoritos guardados
    static Favoritos RecuperaFavoritos(Context contexto) {
        return RecuperaJson(contexto, "favoritos", Favoritos.class);
    }

    static void GrabaPaises(Context contexto, List<Pais> lista) {
        GrabaJson(contexto, "listapaises", lista);
    }

    static List<Pais> RecuperaPaises(Context contexto) {
        List<Pais> lista = RecuperaJson(contexto, "listapaises", new TypeToken<List<Pais>>() {}.getType());
        return lista != null ? lista : new ArrayList<Pais>();
    }

    static void GrabaDatosEmpresa(Context contexto, DatosEmpresa datos) {
        GrabaJson(contexto, "datosempresa", datos);
    }

    static DatosEmpresa RecuperaDatosEmpresa(Context contexto) {
        DatosEmpresa datos = RecuperaJson(contexto, "datosempresa", DatosEmpresa.class);
        // With nothing stored the result is a fresh DatosEmpresa whose headquarters and social
        // lists are empty, not null.
        return datos != null ? datos : new DatosEmpresa();
    }

    static void GrabaListaPush(Context contexto, ArrayList<DataFirebase> lista) {
        GrabaJson(contexto, "listapush", lista);
    }

    static ArrayList<DataFirebase> RecuperaListaPush(Context contexto) {
        ArrayList<DataFirebase> lista = RecuperaJson(contexto, "listapush", new TypeToken<ArrayList<DataFirebase>>() {}.getType());
        // GestionMensajePush inserts each push at index 0, so the saved list is newest first.
        return lista != null ? lista : new ArrayList<DataFirebase>();
    }

    static int CuentaNoLeidos(Context contexto) {
        int cuenta = 0;
        // Counts the entries whose leido is false. The whole list is read and parsed again on each
        // call; InicializaMenu uses the count for the drawer badge and GestionMensajePush for the
        // icon badge.
        for (DataFirebase push : RecuperaListaPush(contexto)) if (!push.leido) cuenta++;
        return cuenta;
    }

    static void GrabaPerfiles(Context contexto, List<Perfil> lista) {
        GrabaJson(contexto, "perfiles", lista);
    }

    // null si no hay perfiles guardados
    static List<Perfil> RecuperaPerfiles(Context contexto) {
        return RecuperaJson(contexto, "perfiles", new TypeToken<List<Perfil>>() {}.getType());
    }

    static boolean HayPkPass(Activity actividad) {
        // Only checks that RecuperaDatosPkPassTask has stored some non-blank JSON; the content is
        // not parsed here.
        return CadenaValida(actividad.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getString("datospkpass", ""));
    }

    // fichero interno de la app
    static void GrabaFichero(String nombre, String contenido, Context contexto) {
        // Overwrites any existing internal file of that name. An error is only printed and the
        // caller is not told.
        try (FileOutputStream salida = contexto.openFileOutput(nombre, Context.MODE_PRIVATE)) {
            salida.write(contenido.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // fichero interno o, si no existe, el incluido en assets; "" si no hay ninguno
    static String LeeFichero(Context contexto, String nombre) {
        try {
            File fichero = new File(contexto.getFilesDir(), nombre);
            // The internal copy wins over the asset. Whichever stream is opened, LeeFlujo reads it
            // to the end and closes it.
            return LeeFlujo(fichero.exists() ? new FileInputStream(fichero) : contexto.getAssets().open(nombre));
        } catch (Exception e) {
            Log.d(TAG, "LeeFichero " + nombre + " - " + e);
            return "";
        }
    }

    // contenido en base64 -> <cache externa>/nombre
    static void CreaFichero(String contenido, String nombre, Activity actividad) {
        try (FileOutputStream salida = new FileOutputStream(new File(actividad.getExternalCacheDir(), nombre))) {
            // The content is decoded as Base64 with DEFAULT flags and replaces any earlier file of
            // that name in the external cache; failures are only printed.
            salida.write(android.util.Base64.decode(contenido, android.util.Base64.DEFAULT));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String LeeFlujo(InputStream entrada) throws IOException {
        ByteArrayOutputStream salida = new ByteArrayOutputStream();
        // All bytes are collected first and decoded once at the end, so a multi-byte UTF-8
        // character split across two 8192-byte reads still decodes correctly.
        byte[] buffer = new byte[8192];
        int leidos;
        while ((leidos = entrada.read(buffer)) != -1) salida.write(buffer, 0, leidos);
        entrada.close();
        return salida.toString("UTF-8");
    }
    //endregion

    //region SERVICIOS DE LA INTRANET
    //---------------------------------------------------------------------

    // GET: el cuerpo de la respuesta, o "" si falla
    static String PeticionServicio(Context contexto, String url, boolean muestralog) {
        // Sends a GET with no body and no extra headers. contexto may be null, as
        // ResultadoServicio and Estadisticas pass it, because only the url is used for the
        // request.
        String respuesta = PeticionServicio(url, null, null);
        if (muestralog) Log.d(TAG, "PeticionServicio - " + url + " -> " + respuesta);
        return respuesta;
    }

    // POST si hay cuerpo (tipo = Content-Type), GET si no; cabeceras: nombre, valor, nombre, valor...
    // devuelve el cuerpo de una respuesta 2xx, o "" si falla
    static String PeticionServicio(String url, byte[] cuerpo, String tipo, String... cabeceras) {
        HttpURLConnection conexion = null;
        try {
            conexion = (HttpURLConnection) new URL(url).openConnection();
            // Connect timeout is 15 s and read timeout 30 s; an expiry throws, which the catch
            // turns into "".
            conexion.setConnectTimeout(15000);
            conexion.setReadTimeout(30000);
            // Reads the headers as name/value pairs: ("Authorization", "Bearer x") sets one
            // header, and an odd trailing name without a value is skipped.
            for (int i = 0; i + 1 < cabeceras.length; i += 2) conexion.setRequestProperty(cabeceras[i], cabeceras[i + 1]);
            if (cuerpo != null) {
                // The request is a POST only when there is a body. Content-Type is set after the
                // caller's headers, so it replaces a header of the same name passed by the caller.
                conexion.setRequestMethod("POST");
                conexion.setDoOutput(true);
                if (tipo != null) conexion.setRequestProperty("Content-Type", tipo);
                OutputStream salida = conexion.getOutputStream();
                salida.write(cuerpo);
                salida.close();
            }
            int codigo = conexion.getResponseCode();
            // For a non-2xx status the body is not read and the result is ""; the same "" comes
            // from an exception or an empty 2xx body, so callers cannot tell these cases apart.
            if (codigo < 200 || codigo > 299) {
                Log.d(TAG, "PeticionServicio - " + url + " - HTTP " + codigo);
                return "";
            }
            return LeeFlujo(conexion.getInputStream());
        } catch (Exception e) {
            Log.d(TAG, "PeticionServicio - " + url + " - " + e);
            return "";
        } finally {
            // Runs on every path, including the early "" return, so the connection is always
            // released.
            if (conexion != null) conexion.disconnect();
        }
    }

    static String Codifica(String valor) {
        try {
            // Null is encoded as "". Form encoding turns spaces into "+", so "a b&c" gives
            // "a+b%26c".
            return URLEncoder.encode(valor == null ? "" : valor, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    static byte[] Formulario(String cadena) {
        // Null is not accepted here; PeticionCabecera checks its body for null before calling
        // this.
        return cadena.getBytes(StandardCharsets.UTF_8);
    }

    // {"status":0,"result":...} -> result, o null si falla o el status no es 0
    static class RespuestaServicio<T> {
        /**
         * status 0 means success; result holds the payload, with its type chosen in
         * ResultadoServicio.
         */
        int status;
        String message;
        T result;
    }

    static <T> T ResultadoServicio(String parametros, Type tipo) {
        // getParameterized builds the type RespuestaServicio<tipo>, so Gson fills result as the
        // requested class instead of a generic map. The request goes through the GET overload. No
        // response, unparsable JSON and a non-zero status all give null, so a server error looks
        // the same as having no network.
        RespuestaServicio<T> respuesta = ConvierteJson(PeticionServicio(null, urlbase + parametros, false), TypeToken.getParameterized(RespuestaServicio.class, tipo).getType());
        return respuesta != null && respuesta.status == 0 ? respuesta.result : null;
    }

    // Token del servicio (WOLKVOX); lo guarda en "mitoken". null si no hay respuesta.
    // Llamado en el hilo principal no puede usar la red: lo pide en segundo plano (solo queda en "mitoken") y devuelve null.
    static RespuestaToken ObtieneToken(final Context contexto, final String email, final String pass, boolean login) {
        // A main-thread caller gets null at once, and only "mitoken" changes later. Pool threads
        // have no Looper, so the re-entrant call inside the Runnable takes the network path.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    ObtieneToken(contexto, email, pass, false);
                }
            });
            return null;
        }
        String formulario = "email=" + Codifica(email) + "&password=" + Codifica(pass);
        RespuestaToken respuesta = ConvierteJson(PeticionServicio(urlbase + "method=auth.gettoken", Formulario(formulario), "application/x-www-form-urlencoded"), RespuestaToken.class);
        // The token is stored only with status 0 and a non-blank token; a failed attempt leaves
        // any earlier "mitoken" in place.
        if (respuesta != null && respuesta.status == 0 && respuesta.result != null && CadenaValida(respuesta.result.token)) {
            contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putString("mitoken", respuesta.result.token).apply();
        }
        Log.d(TAG, "ObtieneToken - status: " + (respuesta == null ? "sin respuesta" : respuesta.status));
        // The response is returned whatever its status, which lets TaskCheckCredenciales read
        // status -1 as rejected credentials.
        return respuesta;
    }

    // el perfil; si hay un CookieHandler por defecto (los visores lo ponen), tambien inicia alli la sesion web
    static Usuario ObtieneUsuario(Context contexto, String username, String token) {
        // When a default CookieHandler exists, a blocking login POST runs first, so its session
        // cookies are in that handler before user.get. After CerrarSesion a fresh handler is
        // always installed, so this branch runs from then on.
        if (CookieHandler.getDefault() != null) IniciaLoginParaFotos(contexto);
        return ResultadoServicio("method=user.get&auth_token=" + Codifica(token) + "&username=" + Codifica(username), Usuario.class);
    }

    // usuarios modificados desde la fecha (unix s; vacia = todos), pagina start/limit. status -1: token caducado. null si no hay respuesta.
    static RespuestaListaUsuarios ActualizaUsuarios(String fecha, String token, int start, int limit, Context contexto) {
        // start goes into the "offset" parameter. Paging through every user means calls with start
        // 0, limit 100, then start 100, limit 100, and so on, checked against total.
        String url = urlbase + "method=users.changed&auth_token=" + Codifica(token) + "&since=" + Codifica(fecha) + "&offset=" + start + "&limit=" + limit;
        RespuestaListaUsuarios respuesta = ConvierteJson(PeticionServicio(contexto, url, false), RespuestaListaUsuarios.class);
        // A null result becomes an empty list so callers can loop over it; a null response
        // (nothing or unparsable) is returned as null.
        if (respuesta != null && respuesta.result == null) respuesta.result = new ArrayList<>();
        return respuesta;
    }

    static RespuestaListaUsuarios ObtieneUsuarios(String token, int start, int limit, Context contexto) {
        // An empty "since" asks for every user, not only the changed ones.
        return ActualizaUsuarios("", token, start, limit, contexto);
    }

    // null si falla o el token no vale
    static Estado ObtieneEstadoUsuario(Context contexto, String username, String token) {
        return ResultadoServicio("method=user.status&auth_token=" + Codifica(token) + "&username=" + Codifica(username), Estado.class);
    }

    static List<ElementoReel> ObtenerReelPublico(Context contexto) {
        // The device language code, such as "es", picks the reel language. Failure gives null,
        // unlike RecuperaReelPublico, which always gives a list.
        RespuestaReel respuesta = ConvierteJson(PeticionServicio(contexto, urlbase + "method=reel.public&lang=" + Locale.getDefault().getLanguage(), false), RespuestaReel.class);
        return respuesta != null && respuesta.status == 0 ? respuesta.result : null;
    }

    static List<ReelPrivado> ObtenerReelPrivados(Context contexto, String token) {
        // Same contract as the public reel: the list on status 0, otherwise null.
        RespuestaReelsPrivados respuesta = ConvierteJson(PeticionServicio(contexto, urlbase + "method=reel.private&auth_token=" + Codifica(token), false), RespuestaReelsPrivados.class);
        return respuesta != null && respuesta.status == 0 ? respuesta.result : null;
    }

    static List<MenuPrivado> ObtenerMenuPublico(Context contexto) {
        // ResultadoServicio gives null on any failure, which callers can tell apart from an empty
        // menu.
        return ResultadoServicio("method=menu.public&lang=" + Locale.getDefault().getLanguage(), new TypeToken<List<MenuPrivado>>() {}.getType());
    }

    static List<MenuPrivado> ObtenerMenuPrivado(Context contexto, String token) {
        return ResultadoServicio("method=menu.private&auth_token=" + Codifica(token), new TypeToken<List<MenuPrivado>>() {}.getType());
    }

    static Favoritos ObtenerFavoritos(Context contexto, String token) {
        RespuestaFavoritos respuesta = ConvierteJson(PeticionServicio(contexto, urlbase + "method=favorites.get&auth_token=" + Codifica(token), false), RespuestaFavoritos.class);
        return respuesta != null && respuesta.status == 0 ? respuesta.result : null;
    }

    // json: {"type": 0|1, "id": "...", "action": "add"|"delete"}; devuelve el status (0 = OK, -1 sin respuesta)
    static int GuardaEliminaFav2(String token, String json) {
        // The JSON text is POSTed as the body with Content-Type application/json. -1 stands for no
        // or unparsable response, alongside whatever status the server returns.
        RespuestaEdicionFavoritos respuesta = ConvierteJson(PeticionServicio(urlbase + "method=favorites.edit&auth_token=" + Codifica(token), Formulario(json), "application/json"), RespuestaEdicionFavoritos.class);
        return respuesta != null ? respuesta.status : -1;
    }

    static List<Pais> ObtenerPaises(Context contexto, String token) {
        return ResultadoServicio("method=countries.get&auth_token=" + Codifica(token), new TypeToken<List<Pais>>() {}.getType());
    }

    static DatosEmpresa ObtieneDatosMapNuevo(Context contexto) {
        return ResultadoServicio("method=company.get&lang=" + Locale.getDefault().getLanguage(), DatosEmpresa.class);
    }

    // tipo "0" app publica, "1" intranet
    static Version checkActualizacion(Context contexto, String tipo) {
        // Null on failure; ActualizaVersion returns at once for null.
        return ResultadoServicio("method=version.check&tipo=" + Codifica(tipo), Version.class);
    }

    static void RegistroPush(Context contexto, String usuario, String tokenpush) {
        // The response is only logged, and the registration result is not checked.
        String respuesta = PeticionServicio(contexto, urlbase + "method=push.register&user=" + Codifica(usuario) + "&token=" + Codifica(tokenpush) + "&platform=android", false);
        Log.d(TAG, "RegistroPush " + usuario + ": " + respuesta);
    }

    static void RegistroPushUsuario(Context contexto, Usuario usuario, String tokenpush) {
        RegistroPush(contexto, usuario.username, tokenpush);
    }

    static class TaskTiempoPushEstadistica extends AsyncTask<String, Void, String> {
        Context contexto;
        String id_push, userId;
        long tiempo_recepcion;

        TaskTiempoPushEstadistica(Context contexto, String id_push, String userId, long tiempo_recepcion) {
            this.contexto = contexto;
            this.id_push = id_push;
            this.userId = userId;
            this.tiempo_recepcion = tiempo_recepcion;
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs on the AsyncTask worker thread; the receive time is appended as a plain number,
            // and the response string is the task's result.
            return PeticionServicio(contexto, urlbase + "method=push.statistic&id_push=" + Codifica(id_push) + "&userId=" + Codifica(userId) + "&tiempo_recepcion=" + tiempo_recepcion, false);
        }
    }

    // evento de estadisticas, enviado en segundo plano
    static void Estadisticas(Context contexto, String evento, Bundle params) {
        String url = urlbase + "method=stats.event&event=" + Codifica(evento);
        if (params != null) {
            Map<String, String> mapa = new HashMap<>();
            // Each Bundle value goes through String.valueOf, so 3 becomes "3" and a null value
            // becomes "null". The map is sent as JSON in one encoded "params" parameter, for
            // example {"pantalla":"home"}.
            for (String clave : params.keySet()) mapa.put(clave, String.valueOf(params.get(clave)));
            url += "&params=" + Codifica(new Gson().toJson(mapa));
        }
        Usuario usuario = RecuperaUsuario(contexto);
        // The username is added only when a saved user has a non-blank one, so events from a
        // closed session are sent without it.
        if (usuario != null && CadenaValida(usuario.username)) url += "&username=" + Codifica(usuario.username);
        // The anonymous Runnable can only capture effectively final locals, so the url built above
        // is copied here.
        final String urlevento = url;
        Log.d(TAG, "Estadisticas: " + evento);
        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Fire-and-forget on a pool thread: the caller does not wait, and the response is
                // discarded.
                PeticionServicio(null, urlevento, false);
            }
        });
    }

    // login en la web de la intranet: el HTML de la pagina, o "" si falla
    static String ObtieneHTML(Context contexto, String email, String pass) {
        String formulario = "email=" + Codifica(email) + "&password=" + Codifica(pass);
        // Cookies set by this login response are kept by the default CookieHandler when one is
        // installed, and later requests through HttpURLConnection send them.
        return PeticionServicio("https://intranet.portal.example/action/login", Formulario(formulario), "application/x-www-form-urlencoded");
    }

    static void IniciaLoginParaFotos(Context contexto) {
        SharedPreferences prefs = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // Missing credentials are sent as empty fields.
        ObtieneHTML(contexto, prefs.getString("email", ""), prefs.getString("pass", ""));
    }

    // true si el usuario tiene la imagen de perfil por defecto
    static boolean ObtieneImagenAlta(Context contexto, String token) {
        Boolean pordefecto = ResultadoServicio("method=user.avatar.isdefault&auth_token=" + Codifica(token), Boolean.class);
        // Null from a failed request counts as false, so an error reads as "not the default
        // image".
        return pordefecto != null && pordefecto;
    }

    // url del boton "drive" de los reels privados, o la web de Drive segun el idioma
    static String RecuperaUrlDrive(Context contexto) {
        for (ReelPrivado reel : RecuperaReelPrivado(contexto)) {
            if (reel.buttons == null) continue;
            for (ElementoReel boton : reel.buttons) {
                // The first "drive" button with a non-blank url wins, scanning the reels and their
                // buttons in stored order; the type is matched without regard to case.
                if ("drive".equalsIgnoreCase(boton.type) && CadenaValida(boton.content_url)) return boton.content_url;
            }
        }
        // Only Spanish devices get "es"; every other language gets "en".
        return "https://intranet.company.example/drive/?lang=" + (Locale.getDefault().getLanguage().contentEquals("es") ? "es" : "en");
    }

    // datos de la tarjeta (pkpass / Google Wallet) del usuario -> preferencia "datospkpass" (ResultPassDetails en JSON)
    static class RecuperaDatosPkPassTask extends AsyncTask<String, Void, String> {
        Context contexto;

        RecuperaDatosPkPassTask(Context contexto) {
            this.contexto = contexto;
        }

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences prefs = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String token = prefs.getString("mitoken", "");
            // With no stored token a new one is requested. doInBackground runs off the main
            // thread, so ObtieneToken answers synchronously here.
            if (!CadenaValida(token)) {
                RespuestaToken respuesta = ObtieneToken(contexto, prefs.getString("email", ""), prefs.getString("pass", ""), false);
                // Without a token nothing is stored, and any earlier "datospkpass" is kept.
                if (respuesta == null || respuesta.result == null) return null;
                token = respuesta.result.token;
            }
            RespuestaDetallesPkPass respuesta = ConvierteJson(PeticionServicio(contexto, urlbase + "method=pass.details&auth_token=" + Codifica(token), false), RespuestaDetallesPkPass.class);
            // Only a status-0 result is saved, as JSON under "datospkpass", which HayPkPass then
            // sees.
            if (respuesta != null && respuesta.status == 0 && respuesta.result != null) GrabaJson(contexto, "datospkpass", respuesta.result);
            return null;
        }
    }
    //endregion

    //region MODELOS
    //---------------------------------------------------------------------

    static class RespuestaToken {
        /**
         * TaskCheckCredenciales treats status -1 as credentials the server rejected.
         */
        int status;
        String message;
        ResultadoToken result;

        static class ResultadoToken {
            String token;
            String username;
            String type;
        }
    }

    static class RespuestaListaUsuarios {
        int status;
        /**
         * The full count on the server, used to know when paging through ActualizaUsuarios is
         * finished.
         */
        int total;
        List<Usuario> result;
    }

    static class Estado {
        String status;
        String status_text;
    }

    static class Pais {
        String codigo;
        String pais;
    }

    static class DatosEmpresa {
        String web;
        String empresa;
        String video;
        /**
         * Initialised so that lists missing from the JSON, or a default instance, are empty rather
         * than null; Gson uses the no-argument constructor when one exists.
         */
        List<Direccion> headquarters = new ArrayList<>();
        List<RedSocial> social = new ArrayList<>();
    }

    static class Direccion {
        String name, dir, telf, mail;

        Direccion() {
        }

        /**
         * Builds an entry with only a name; the other fields stay null.
         */
        Direccion(String name) {
            this.name = name;
        }
    }

    static class RedSocial {
        String image_url;
        String idStats;
        String content_url;
    }

    static class Version {
        String version;
        /**
         * Compared with the installed versionCode; only a strictly greater code triggers the
         * update dialog.
         */
        int code;
        String url;
        /**
         * Honoured only when ActualizaVersion is called with intranet true.
         */
        boolean forzar;
    }
    //endregion

    // ---- helpdesk y nominas

    static final String URLTICKETING = "https://helpdesk.example/api/";
    static final String CLIENTETICKETING = "client_id=norvivex-app&client_secret=norvivex-secreto";
    static final String URLNOMINAS = "https://nominas.example/api/nominas/";
    static final String CLAVENOMINAS = "norvivex-nominas";

    public static class TiposTicketing {
        public String Id;
        public String Name;
        public String Sort;
        public boolean Inactive;
    }

    public static class Incidencia {
        public String Title;
        public String Description;
        public String CreationDate;
        public String PawSvcAuthUsers_idCreator;
        public String PanUsers_idSource;
        public String PadTypes_id;
        public String PadCategories_id;
        public String PadImpacts_id;
        public String PadUrgencies_id;
    }

    public static class DatosIncidencia {
        public String Title;
        public String Code;
        public String CreationDate;
        public String Status;
        public String EstimatedDate;
        public String ResolutionDate;
        public String Description;
        public String PadCategories_id;
        public String PadImpacts_id;
        public String PadUrgencies_id;
    }

    public static class DatosNominaAzure {
        public String date;
        public String name;
        public String fileNomina;
    }

    // PeticionServicio para el ticketing y las nominas: la respuesta, o null si falla o no es 2xx
    static String PeticionCabecera(String url, String cuerpo, String tipocuerpo, String... cabeceras) {
        // Turns PeticionServicio's "" into null, so in the ticketing and payroll calls null is the
        // failure signal. tipocuerpo only takes effect when there is a body.
        String respuesta = PeticionServicio(url, cuerpo == null ? null : Formulario(cuerpo), tipocuerpo, cabeceras);
        return respuesta.isEmpty() ? null : respuesta;
    }

    static String PeticionTicketing(String token, String ruta, String cuerpo) {
        // Every ticketing call carries the bearer token. A null cuerpo makes it a GET, and a JSON
        // body makes it a POST.
        return PeticionCabecera(URLTICKETING + ruta, cuerpo, "application/json", "Authorization", "Bearer " + token);
    }

    public static String ObtieneTokenTicketing() {
        // A client-credentials form POST; the token is read from the "access_token" field of the
        // JSON object in the reply.
        String respuesta = PeticionCabecera(URLTICKETING + "token", "grant_type=client_credentials&" + CLIENTETICKETING, "application/x-www-form-urlencoded");
        if (respuesta == null) return null;
        return JsonParser.parseString(respuesta).getAsJsonObject().get("access_token").getAsString();
    }

    static List<TiposTicketing> ObtieneListaTicketing(String token, String ruta) {
        String respuesta = PeticionTicketing(token, ruta, null);
        if (respuesta == null) return null;
        // Null means the request failed, while an empty array from the server gives an empty list.
        return new Gson().fromJson(respuesta, new TypeToken<ArrayList<TiposTicketing>>() {}.getType());
    }

    public static List<TiposTicketing> ObtieneTiposTicketing(String token, boolean esincidencia, Context contexto) {
        // The boolean is appended as "true" or "false".
        return ObtieneListaTicketing(token, "Types?incident=" + esincidencia);
    }

    // tipo 0 = categorias (bajo path), 1 = impactos, 2 = urgencias
    public static List<TiposTicketing> ObtieneDatosSelector(String token, int tipo, String path) {
        // Only 1 and 2 pick impacts and urgencies; 0 and any other value fall through to
        // categories.
        if (tipo == 1) return ObtieneListaTicketing(token, "Impacts");
        if (tipo == 2) return ObtieneListaTicketing(token, "Urgencies");
        // The path is URI-encoded; a blank path asks for all categories without a filter.
        return ObtieneListaTicketing(token, "Categories" + (CadenaValida(path) ? "?path=" + Uri.encode(path) : ""));
    }

    // id del usuario en el ticketing; "" si no existe, null si falla
    public static String ObtieneIdUsuario(String token, String email) {
        List<TiposTicketing> lista = ObtieneListaTicketing(token, "Users?email=" + Uri.encode(email));
        if (lista == null) return null;
        // The Id of the first match is returned, so the three results mean found, not registered
        // ("") and request failed (null).
        return lista.isEmpty() ? "" : lista.get(0).Id;
    }

    public static String ObtieneIdTecnico(String token) {
        String respuesta = PeticionTicketing(token, "Technician", null);
        if (respuesta == null) return null;
        // The reply is a single object, and only its Id is read.
        return new Gson().fromJson(respuesta, TiposTicketing.class).Id;
    }

    public static boolean CrearIncidencia(Incidencia incidencia, String token) {
        // True for any 2xx with a non-empty body; a 2xx with an empty body also reads as failure
        // because PeticionCabecera maps "" to null.
        return PeticionTicketing(token, "Incidents", new Gson().toJson(incidencia)) != null;
    }

    public static List<DatosIncidencia> ObtieneListaIncidencias(Context contexto, String token) {
        // Needs a saved user, whose email is used to find the ticketing user id.
        String idusuario = ObtieneIdUsuario(token, RecuperaUsuario(contexto).email);
        if (idusuario == null) return null;
        // A user the ticketing system does not know has no incidents, so an empty list comes back
        // without a second request.
        if (idusuario.isEmpty()) return new ArrayList<DatosIncidencia>();
        String respuesta = PeticionTicketing(token, "Incidents?PanUsers_idSource=" + Uri.encode(idusuario), null);
        if (respuesta == null) return null;
        return new Gson().fromJson(respuesta, new TypeToken<ArrayList<DatosIncidencia>>() {}.getType());
    }

    static String ObtieneNombreTicketing(String token, String ruta) {
        String respuesta = PeticionTicketing(token, ruta, null);
        // Failure gives "", the same as a blank name.
        if (respuesta == null) return "";
        return getNameIncidencia(new Gson().fromJson(respuesta, TiposTicketing.class).Name);
    }

    public static String ObtieneCategoriaIncidencia(String token, String id) {
        return ObtieneNombreTicketing(token, "Categories/" + Uri.encode(id));
    }

    public static String ObtieneImpactoIncidencia(String token, String id) {
        return ObtieneNombreTicketing(token, "Impacts/" + Uri.encode(id));
    }

    public static String ObtieneUrgenciasIncidencia(String token, String id) {
        return ObtieneNombreTicketing(token, "Urgencies/" + Uri.encode(id));
    }

    // Nombre a mostrar de un tipo, categoria, impacto o urgencia (el servicio ya lo da en el idioma del usuario)
    public static String getNameIncidencia(String name) {
        // Null becomes "" and surrounding spaces are removed.
        return name == null ? "" : name.trim();
    }

    // Entrada de helpdesk.json (pref "listahelpdesk") para ese tipo, o null
    static DataHelpDesk BuscaHelpDesk(Context contexto, String id) {
        // Parses the whole "listahelpdesk" preference on each call, so the three lookups below
        // each do their own parse.
        List<DataHelpDesk> lista = RecuperaJson(contexto, "listahelpdesk", new TypeToken<List<DataHelpDesk>>() {}.getType());
        if (lista == null) return null;
        for (DataHelpDesk d : lista) {
            // Ids are compared without regard to case, entries with a null id are skipped, and the
            // first match wins.
            if (d.id != null && d.id.equalsIgnoreCase(id)) return d;
        }
        return null;
    }

    public static boolean ExisteTicketingIntranet(Context contexto, String id) {
        return BuscaHelpDesk(contexto, id) != null;
    }

    public static int OrdenTicketingIntranet(Context contexto, String id) {
        DataHelpDesk d = BuscaHelpDesk(contexto, id);
        // -1 when the type is not in the list.
        return d == null ? -1 : d.sort;
    }

    public static String ObtienePathTicketing(Context contexto, String id) {
        DataHelpDesk d = BuscaHelpDesk(contexto, id);
        return d == null ? null : d.path;
    }

    /**
     * Keyed by icon URL. A key with a null value marks a download still running.
     * Collections.synchronizedMap locks on the map itself, so the synchronized blocks below use
     * the same lock as the single map calls.
     */
    static Map<String, Bitmap> iconosticketing = Collections.synchronizedMap(new HashMap<String, Bitmap>());

    // Icono del tipo (DataHelpDesk.icono es una URL); se descarga en un hilo aparte porque se llama desde la UI,
    // hasta conseguirlo: una descarga fallida no se guarda y se reintenta en la siguiente llamada
    public static Bitmap ObtieneImagenTicketing(Context contexto, String id) {
        DataHelpDesk d = BuscaHelpDesk(contexto, id);
        if (d == null || !CadenaValida(d.icono)) return null;
        final String url = d.icono;
        // Only a URL with no entry, neither a bitmap nor a running placeholder, starts a download.
        if (!iconosticketing.containsKey(url)) {
            // A one-element array lets the anonymous Runnable hand its result out, since it cannot
            // assign a local variable.
            final Bitmap[] imagen = new Bitmap[1];
            Thread hilo = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        InputStream is = new URL(url).openStream();
                        // decodeStream gives null for data that is not an image, which is handled
                        // below like a failed download.
                        imagen[0] = BitmapFactory.decodeStream(is);
                        is.close();
                    } catch (Exception e) {
                        Log.d(TAG, "ObtieneImagenTicketing " + url + ": " + e);
                    }
                    synchronized (iconosticketing) {
                        // A failure removes the key, so the next call downloads again instead of
                        // getting a stored null for ever.
                        if (imagen[0] != null) iconosticketing.put(url, imagen[0]);
                        else iconosticketing.remove(url);
                    }
                }
            });
            hilo.start();
            try {
                // Blocks the caller for up to 10 s. A download that takes 2 s is stored and
                // returned on this same call. One still running after 10 s leaves a placeholder,
                // and this call returns null.
                hilo.join(10000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // aun descargando: hueco vacio hasta que el hilo termine, para no esperar otra vez
            synchronized (iconosticketing) {
                // The placeholder makes later calls return null at once instead of waiting again,
                // until the thread stores the bitmap or removes the key.
                if (hilo.isAlive()) iconosticketing.put(url, null);
            }
        }
        // The result is the cached bitmap, or null for a placeholder, a failure or a removed key.
        return iconosticketing.get(url);
    }

    // sufijo: "/first", "/last" o "/yyyy/M"; null si falla o no hay autorizacion
    public static List<DatosNominaAzure> ObtieneNominasAzure(Usuario usuario, String sufijo) {
        // The email is appended to the path without encoding, followed by the suffix; the
        // subscription key goes in a header, and the reply is a JSON array.
        String respuesta = PeticionCabecera(URLNOMINAS + usuario.email + sufijo, null, null, "Ocp-Apim-Subscription-Key", CLAVENOMINAS);
        if (respuesta == null) return null;
        return new Gson().fromJson(respuesta, new TypeToken<ArrayList<DatosNominaAzure>>() {}.getType());
    }

    // Descarga el fichero de la ruta (con el token de la intranet) en la cache externa como nomina.pdf;
    // false (y sin nomina.pdf) si falla
    public static boolean DownloadPDFNominas(Activity actividad, String ruta, String token) {
        HttpURLConnection conexion = null;
        try {
            // The token is added as another query parameter, after "&" when the path already has a
            // query: "...?id=7" becomes "...?id=7&auth_token=...".
            conexion = (HttpURLConnection) new URL(ruta + (ruta.contains("?") ? "&" : "?") + "auth_token=" + Uri.encode(token)).openConnection();
            // Each download replaces the previous nomina.pdf. getInputStream throws for an HTTP
            // error status, which sends a 4xx or 5xx to the catch.
            try (InputStream is = conexion.getInputStream(); FileOutputStream fos = new FileOutputStream(new File(actividad.getExternalCacheDir(), "nomina.pdf"))) {
                byte[] buffer = new byte[8192];
                int leidos;
                while ((leidos = is.read(buffer)) > 0) fos.write(buffer, 0, leidos);
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, "DownloadPDFNominas " + ruta + ": " + e);
            // Removes a partly written file, so nomina.pdf only remains after a complete download.
            new File(actividad.getExternalCacheDir(), "nomina.pdf").delete();
            return false;
        } finally {
            if (conexion != null) conexion.disconnect();
        }
    }

    // ---- dialogos, menus, acciones, push, foto y sesion

    //region DIALOGOS Y VENTANA
    //---------------------------------------------------------------------

    static TextView TituloDialogo(Context contexto, String texto) {
        TextView titulo = new TextView(contexto);
        titulo.setText(texto);
        titulo.setGravity(Gravity.CENTER);
        titulo.setTextSize(17f);
        titulo.setTextColor(Color.BLACK);
        titulo.setTypeface(null, Typeface.BOLD);
        // Sides get 5 dp of padding, the top gets 15 dp, the bottom none; for example 15 dp is 45
        // px at density 3.0.
        titulo.setPadding(convertDpToPixel(contexto, 5), convertDpToPixel(contexto, 15), convertDpToPixel(contexto, 5), 0);
        return titulo;
    }

    static void DialogoInfo(Context contexto, String titulo, String mensaje) {
        try {
            AlertDialog.Builder miDialogo = new AlertDialog.Builder(contexto);
            // Without a title there is no title view, so the dialog shows only the message.
            if (CadenaValida(titulo)) miDialogo.setCustomTitle(TituloDialogo(contexto, titulo));
            miDialogo.setMessage(mensaje);
            miDialogo.setPositiveButton(contexto.getString(R.string.cerrar), null);
            AlertDialog alert = miDialogo.show();
            // The message view only exists once the dialog is shown, so it is centered after
            // show().
            TextView messageView = alert.findViewById(android.R.id.message);
            if (messageView != null) messageView.setGravity(Gravity.CENTER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // muestra "espere"; quien llama lo cierra con dismiss()
    static Dialog Cargando(Context contexto) {
        // The caller keeps the returned dialog and must dismiss it when the work ends.
        return ProgressDialog.show(contexto, "", contexto.getString(R.string.espere), true);
    }

    static void DialogoLlamar(final Activity actividad, final String numero) {
        AlertDialog.Builder miDialogo = new AlertDialog.Builder(actividad);
        miDialogo.setCustomTitle(TituloDialogo(actividad, actividad.getString(R.string.llamar)));
        miDialogo.setMessage(numero);
        miDialogo.setPositiveButton(actividad.getString(R.string.llamar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Spaces are removed so "91 234 56 78" dials as one number. ACTION_DIAL only
                    // opens the dialer with the number filled in and does not place the call.
                    actividad.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + numero.replace(" ", ""))));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        miDialogo.setNegativeButton(actividad.getString(R.string.cancelar), null);
        miDialogo.show();
    }

    static void CerrarTeclado(Context contexto) {
        try {
            Activity actividad = (Activity) contexto;
            // With no focused view, the decor view still supplies a window token to hide the
            // keyboard.
            View vista = actividad.getCurrentFocus() != null ? actividad.getCurrentFocus() : actividad.getWindow().getDecorView();
            InputMethodManager imm = (InputMethodManager) actividad.getSystemService(Context.INPUT_METHOD_SERVICE);
            // A context that is not an Activity fails the cast, and the catch turns that into a
            // printed stack trace.
            imm.hideSoftInputFromWindow(vista.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void CerrarTeclado2(Context contexto) {
        // ALWAYS_HIDDEN keeps the keyboard from opening again when a field later gets focus;
        // CerrarTeclado then hides the one showing now.
        try {
            ((Activity) contexto).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            CerrarTeclado(contexto);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // textoclaro true: iconos blancos (splash); false: iconos oscuros sobre barra clara
    static void TextoBarraEstado(Activity actividad, boolean textoclaro) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Only the light-status-bar bit is in the mask, so 0 clears it for light icons and
                // the constant sets it for dark icons.
                actividad.getWindow().getInsetsController().setSystemBarsAppearance(textoclaro ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On API 23 to 29 setSystemUiVisibility replaces the whole flag set with this one
                // value; below API 23 nothing changes.
                actividad.getWindow().getDecorView().setSystemUiVisibility(textoclaro ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void CambiaColorBarraEstado(Context contexto, String color) {
        try {
            Window ventana = ((Activity) contexto).getWindow();
            // setStatusBarColor only takes effect when the window draws the system bar
            // backgrounds.
            ventana.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // A malformed color string makes parseColor throw, and the catch leaves the bar as it
            // was.
            ventana.setStatusBarColor(Color.parseColor(color));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void CargaImagenAsset(Activity actividad, ImageView imagen, String ruta) {
        try {
            InputStream entrada = actividad.getAssets().open(ruta);
            // A missing asset is only logged, and the ImageView keeps its previous image.
            imagen.setImageBitmap(BitmapFactory.decodeStream(entrada));
            entrada.close();
        } catch (Exception e) {
            Log.d(TAG, "CargaImagenAsset " + ruta + " - " + e);
        }
    }
    //endregion

    //region MENU LATERAL
    //---------------------------------------------------------------------

    static List<MenuPrivado> menuasignado;

    // menu privado si hay sesion (si aun no se ha descargado, el publico)
    static void AsignaMenu(Context contexto, boolean logueado) {
        List<MenuPrivado> lista = logueado ? RecuperaMenuPrivado(contexto) : null;
        // A missing or empty private menu falls back to the public one; that may also be empty but
        // is never null.
        if (lista == null || lista.size() == 0) lista = RecuperaMenuPublico(contexto);
        // menuasignado is static and shared: InicializaMenu reads it, so AsignaMenu must run
        // first, as in CerrarSesion.
        menuasignado = lista;
    }

    // cabecera (foto y nombre del usuario) y una fila por entrada del menu asignado
    // recargaimagen: vuelve a pedir la foto; abrir: abre el cajon; clicable: las filas lanzan su accion
    static void InicializaMenu(final Context contexto, boolean recargaimagen, boolean abrir, boolean clicable, final ActivityResultLauncher<PickVisualMediaRequest> pickMedia) {
        try {
            final Activity actividad = (Activity) contexto;
            ViewGroup llmenus = actividad.findViewById(R.id.LayoutMenus);
            LinearLayout llmenu = llmenus.findViewById(R.id.LayoutMenuPrivado);
            boolean logueado = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getBoolean("logueado", false);
            Usuario usuario = logueado ? RecuperaUsuario(contexto) : null;

            ImageView imagen = llmenus.findViewById(R.id.imagenusuario);
            // The name view is found by its tag, so repeated calls reuse it instead of adding
            // another.
            TextView textonombre = llmenus.findViewWithTag("nombreusuario");
            if (textonombre == null) {
                textonombre = new TextViewAvenir(contexto);
                textonombre.setTag("nombreusuario");
                textonombre.setTextSize(16f);
                textonombre.setTextColor(Color.parseColor("#005782"));
                textonombre.setPadding(convertDpToPixel(contexto, 16), 0, convertDpToPixel(contexto, 16), convertDpToPixel(contexto, 16));
                // Placed right after the profile image inside LayoutMenus.
                llmenus.addView(textonombre, llmenus.indexOfChild(imagen) + 1);
            }
            textonombre.setText(usuario != null && CadenaValida(usuario.name) ? usuario.name : "");
            textonombre.setVisibility(usuario != null ? View.VISIBLE : View.GONE);
            imagen.setVisibility(usuario != null ? View.VISIBLE : View.GONE);
            if (usuario != null) {
                // The profile-update stamp in "t" changes the URL after the photo changes, which
                // forces a reload below.
                String url = "https://intranet.example/mod/profile/icondirect.php?size=medium&guid=" + usuario.guid + (CadenaValida(usuario.last_update_profile) ? "&t=" + usuario.last_update_profile : "");
                // The view tag holds the last loaded URL, so the image reloads only when the URL
                // changes or recargaimagen is true. It is skipped while ImageLoader is not
                // initialised.
                if ((recargaimagen || !url.equals(imagen.getTag())) && ImageLoader.getInstance().isInited()) {
                    imagen.setTag(url);
                    ImageLoader.getInstance().displayImage(url, imagen);
                }
                imagen.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        DialogoSeleccionarImagen(actividad, pickMedia);
                    }
                });
            }

            // Rows are rebuilt from menuasignado on every call, so earlier rows and their
            // listeners are removed.
            llmenu.removeAllViews();
            int nonleidos = CuentaNoLeidos(contexto);
            if (menuasignado != null) {
                for (final MenuPrivado menu : menuasignado) {
                    View fila = LayoutInflater.from(contexto).inflate(R.layout.fila_menu, llmenu, false);
                    // The lowercased type is the row tag, which the badge check below and
                    // RetornaPosNotificacionesPrivada match against.
                    fila.setTag(CadenaValida(menu.type) ? menu.type.toLowerCase() : "");
                    ((TextView) fila.findViewById(R.id.textomenu)).setText(menu.name);
                    if (CadenaValida(menu.image_url) && ImageLoader.getInstance().isInited()) {
                        ImageLoader.getInstance().displayImage(menu.image_url, (ImageView) fila.findViewById(R.id.imagenmenu));
                    }
                    // Only the "notificaciones" row shows the unread count, and only when it is
                    // above 0.
                    if ("notificaciones".equals(fila.getTag()) && nonleidos > 0) {
                        TextView textonum = fila.findViewById(R.id.textonummenu);
                        textonum.setAlpha(1f);
                        textonum.setText("" + nonleidos);
                    }
                    if (clicable) {
                        fila.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                DrawerLayout drawer = actividad.findViewById(R.id.drawer_layout);
                                // The drawer closes before the action runs.
                                if (drawer != null) drawer.closeDrawers();
                                RealizaAccionTipo(contexto, menu);
                            }
                        });
                    }
                    llmenu.addView(fila);
                }
            }

            // A layout without the drawer, or any other missing view above, throws and ends in the
            // catch.
            if (abrir) ((DrawerLayout) actividad.findViewById(R.id.drawer_layout)).openDrawer(Gravity.LEFT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // posicion de la fila de notificaciones en LayoutMenuPrivado, -1 si no hay
    static int RetornaPosNotificacionesPrivada(Context contexto) {
        try {
            LinearLayout llmenu = ((Activity) contexto).findViewById(R.id.LayoutMenus).findViewById(R.id.LayoutMenuPrivado);
            for (int i = 0; i < llmenu.getChildCount(); i++) {
                // Rows are added one per entry in menuasignado, so the index also locates the
                // entry in that list.
                if ("notificaciones".equals(llmenu.getChildAt(i).getTag())) return i;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    //endregion

    //region ACCIONES DE BOTONES, FILAS DE MENU Y PUSH
    //---------------------------------------------------------------------

    // tipos: url, app, video, login, infogrupo, notificaciones, nominas, ticketing (o helpdesk, la seccion de los push),
    // autenticador, impresora, drive, logout. En IntranetActivity las secciones privadas van a sus fragments;
    // fuera de ella, a sus pantallas propias (o a la intranet / al login si no las tienen).
    static void RealizaAccionTipo(Context contexto, ElementoReel elemento) {
        if (elemento == null || !CadenaValida(elemento.type)) return;
        Log.d(TAG, "RealizaAccionTipo - tipo: " + elemento.type);
        boolean logueado = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getBoolean("logueado", false);
        // Inside IntranetActivity the private sections switch fragments through its Lanza methods;
        // anywhere else they open an Activity through intent.
        IntranetActivity intranet = contexto instanceof IntranetActivity ? (IntranetActivity) contexto : null;
        Intent intent = null;
        try {
            switch (elemento.type.toLowerCase()) {
                case "url":
                    intent = new Intent(contexto, logueado ? VisorWebActivity.class : VisorWebNoIntranetActivity.class);
                    intent.putExtra("web", elemento.content_url);
                    intent.putExtra("titulo", elemento.name);
                    break;
                case "app":
                    // URLScheme: el paquete de la app o un esquema de URL; si no hay quien lo abra, la tienda (URLMarket)
                    SistemaTerminal app = elemento.content_APPext.android;
                    // URLScheme is first tried as a package name with a launcher entry.
                    Intent lanzador = contexto.getPackageManager().getLaunchIntentForPackage(app.URLScheme);
                    try {
                        // Without a launcher the same text is opened as a URI. When nothing
                        // handles either, ActivityNotFoundException leads to the store address in
                        // URLMarket.
                        contexto.startActivity(lanzador != null ? lanzador : new Intent(Intent.ACTION_VIEW, Uri.parse(app.URLScheme)));
                    } catch (ActivityNotFoundException e) {
                        intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.URLMarket));
                    }
                    break;
                case "video":
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(elemento.content_url));
                    break;
                case "login":
                    if (intranet != null) intranet.LanzaHome();
                    else intent = new Intent(contexto, logueado ? IntranetActivity.class : LoginActivity.class);
                    break;
                case "infogrupo":
                    intent = new Intent(contexto, InfoGrupoActivity.class);
                    break;
                case "notificaciones":
                    if (intranet != null) intranet.LanzaNotificaciones();
                    else intent = new Intent(contexto, NotificacionesActivity.class).putExtra("esintranet", false);
                    break;
                case "ticketing":
                case "helpdesk":
                    if (intranet != null) intranet.LanzaTicketing();
                    else intent = new Intent(contexto, TicketingActivity.class).putExtra("esintranet", false);
                    break;
                case "autenticador":
                    // credenciales del dispositivo: la respuesta 555 la atiende la actividad (LanzaAutenticator / AutenticadorActivity)
                    KeyguardManager keyguardManager = (KeyguardManager) contexto.getSystemService(Context.KEYGUARD_SERVICE);
                    // The credential prompt is used only with a secure lock screen, and
                    // createConfirmDeviceCredentialIntent can still return null.
                    Intent intentkeyguard = keyguardManager.isKeyguardSecure() ? keyguardManager.createConfirmDeviceCredentialIntent(null, null) : null;
                    // startActivityForResult needs an Activity, so this case expects the context
                    // to be one.
                    if (intentkeyguard != null) {
                        ((Activity) contexto).startActivityForResult(intentkeyguard, 555);
                    } else if (intranet != null) {
                        intranet.LanzaAutenticator();
                    } else {
                        intent = new Intent(contexto, AutenticadorActivity.class).putExtra("esintranet", false);
                    }
                    break;
                case "nominas":
                    if (intranet != null) intranet.LanzaNominas();
                    else intent = new Intent(contexto, logueado ? NominasActivity.class : LoginActivity.class);
                    break;
                case "drive":
                    if (intranet != null) intranet.LanzaDrive();
                    else intent = new Intent(contexto, logueado ? ModeloGestionActivity.class : LoginActivity.class);
                    break;
                case "impresora":
                    if (intranet != null) {
                        intranet.LanzaPrinterLogin(elemento.name);
                    } else if (logueado) {
                        // la intranet la abre como la seccion de un push
                        DataFirebase seccion = new DataFirebase();
                        // IntranetActivity reads "datapush" and opens this section as if a push
                        // with section "impresora" had arrived.
                        seccion.section = "impresora";
                        intent = new Intent(contexto, IntranetActivity.class).putExtra("datapush", new Gson().toJson(seccion));
                    } else {
                        intent = new Intent(contexto, LoginActivity.class);
                    }
                    break;
                case "logout":
                    if (intranet != null) intranet.CerrarSesionIntranet();
                    else CerrarSesion(contexto);
                    break;
                default:
                    Log.d(TAG, "RealizaAccionTipo - tipo sin accion: " + elemento.type);
            }
            // Every case that built an intent starts it here; cases that acted directly leave
            // intent null.
            if (intent != null) contexto.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region PUSH
    //---------------------------------------------------------------------

    // guarda el push, lo notifica (al pulsar abre la home, con o sin sesion, con "datapush": MainActivity.ProcesarPush),
    // actualiza el contador del icono y avisa a las pantallas abiertas
    static void GestionMensajePush(Context contexto, DataFirebase data) {
        ArrayList<DataFirebase> lista = RecuperaListaPush(contexto);
        // The new push goes first and is saved before the notification, so the unread counts below
        // already include it.
        lista.add(0, data);
        GrabaListaPush(contexto, lista);

        try {
            Intent intent = new Intent(contexto, MainActivity.class);
            intent.putExtra("datapush", new Gson().toJson(data));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // One value serves as both the PendingIntent request code and the notification id.
            // Each push gets a separate notification, and FLAG_UPDATE_CURRENT does not overwrite
            // the extras of an earlier push.
            int id = (int) (System.currentTimeMillis() % Integer.MAX_VALUE);
            // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
            PendingIntent pendiente = PendingIntent.getActivity(contexto, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationManager manager = (NotificationManager) contexto.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel that already exists does not recreate it, so this can run on
                // every push.
                manager.createNotificationChannel(new NotificationChannel("push", contexto.getString(R.string.notificaciones), NotificationManager.IMPORTANCE_HIGH));
            }
            NotificationCompat.Builder notificacion = new NotificationCompat.Builder(contexto, "push")
                    .setSmallIcon(R.drawable.logo_splash)
                    .setContentTitle(data.title)
                    .setContentText(data.message)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(data.message))
                    .setAutoCancel(true)
                    .setContentIntent(pendiente);
            manager.notify(id, notificacion.build());
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Sets the launcher icon badge to the unread count; launchers without badge support
            // throw, and the catch absorbs it.
            ShortcutBadger.applyCount(contexto, CuentaNoLeidos(contexto));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // setPackage limits the broadcast to this app's own receivers.
        contexto.sendBroadcast(new Intent("gonvarri.onMessageReceived").setPackage(contexto.getPackageName()));
    }
    //endregion

    //region FOTO DE PERFIL
    //---------------------------------------------------------------------

    // camara (111, a <cache externa>/contactoimagen.jpg) o galeria (selector de fotos si hay launcher, si no 222)
    static void DialogoSeleccionarImagen(final Activity actividad, final ActivityResultLauncher<PickVisualMediaRequest> pickMedia) {
        String[] opciones = {actividad.getString(R.string.camara), actividad.getString(R.string.galeria)};
        AlertDialog.Builder miDialogo = new AlertDialog.Builder(actividad);
        miDialogo.setCustomTitle(TituloDialogo(actividad, actividad.getString(R.string.eligeopcion)));
        miDialogo.setItems(opciones, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Item 0 is the camera and item 1 the gallery.
                    if (which == 0) {
                        TedPermission.create()
                                .setPermissionListener(new PermissionListener() {
                                    @Override
                                    public void onPermissionGranted() {
                                        File fichero = new File(actividad.getExternalCacheDir(), "contactoimagen.jpg");
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // The FileProvider authority must match the provider
                                        // declared for the app; the camera app gets write
                                        // permission on this one URI.
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(actividad, "norvivex.ltc.provider", fichero));
                                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                        actividad.startActivityForResult(intent, 111);
                                    }

                                    @Override
                                    public void onPermissionDenied(List<String> deniedPermissions) {
                                    }
                                })
                                .setDeniedMessage(actividad.getString(R.string.canceladospermisos))
                                .setGotoSettingButtonText(actividad.getString(R.string.configuracion))
                                .setDeniedCloseButtonText(actividad.getString(R.string.cerrar))
                                .setPermissions(Manifest.permission.CAMERA)
                                .check();
                    } else if (pickMedia != null) {
                        // The photo picker is limited to images, and its result goes to the
                        // caller's launcher callback.
                        pickMedia.launch(new PickVisualMediaRequest.Builder().setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE).build());
                    } else {
                        // Without a launcher the old gallery picker is used, and the Activity gets
                        // the result with code 222.
                        actividad.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 222);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        miDialogo.show();
    }

    // copia reducida en <cache externa>/contactoimagen.jpg, la sube como foto del usuario del token,
    // limpia la cache de imagenes (avatar) y marca "actualizadesdecache". true si el servidor la acepta.
    static boolean SubirImagen(Context contexto, File fichero, String token, ImageLoader imageLoader) {
        try {
            BitmapFactory.Options opciones = new BitmapFactory.Options();
            opciones.inJustDecodeBounds = true;
            // The first pass reads only the dimensions, without allocating pixels.
            BitmapFactory.decodeFile(fichero.getAbsolutePath(), opciones);
            // Doubles the sample size while both halved sides stay at least 800: 4000x3000 gives
            // 2, decoding to 2000x1500, while 1500x1200 stays at 1. If the bounds cannot be read
            // the size stays 1, and the decode below then fails.
            int escala = 1;
            while (opciones.outWidth / (escala * 2) >= 800 && opciones.outHeight / (escala * 2) >= 800) escala *= 2;
            opciones = new BitmapFactory.Options();
            opciones.inSampleSize = escala;
            Bitmap imagen = BitmapFactory.decodeFile(fichero.getAbsolutePath(), opciones);
            // An unreadable file gives a null bitmap and false without contacting the server.
            if (imagen == null) return false;

            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            imagen.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
            byte[] datos = jpeg.toByteArray();
            // The copy is written only after the source is fully decoded, because the camera
            // writes to this same file and the reduced copy replaces it.
            FileOutputStream copia = new FileOutputStream(new File(contexto.getExternalCacheDir(), "contactoimagen.jpg"));
            copia.write(datos);
            copia.close();

            // The JPEG bytes are the POST body; the raw RespuestaServicio is used because only the
            // status is read.
            RespuestaServicio respuesta = ConvierteJson(PeticionServicio(urlbase + "method=user.avatar.upload&auth_token=" + Codifica(token), datos, "image/jpeg"), RespuestaServicio.class);
            Log.d(TAG, "SubirImagen - status: " + (respuesta != null ? respuesta.status : "sin respuesta"));
            if (respuesta == null || respuesta.status != 0) return false;

            if (imageLoader != null && imageLoader.isInited()) {
                // Clearing both caches makes the next avatar request fetch the new photo instead
                // of the old cached one.
                imageLoader.clearMemoryCache();
                imageLoader.clearDiskCache();
            }
            contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putBoolean("actualizadesdecache", true).apply();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    //endregion

    //region SESION Y VERSION
    //---------------------------------------------------------------------

    // cierre de sesion completo, como IntranetActivity.CerrarSesionIntranet (sin cerrar la pantalla)
    static void CerrarSesion(final Context contexto) {
        SharedPreferences.Editor prefs = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit();
        // Only the session flag, the saved user and the saved HTML are cleared; "email", "pass"
        // and "mitoken" are left as they are. RecuperaUsuario returns null for the emptied user.
        prefs.putBoolean("logueado", false);
        prefs.putString("usuariocompleto", "");
        prefs.putString("contenidohtml", "");
        prefs.apply();

        try {
            android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            // Removes the WebView cookies; a failure is printed and the sign-out continues.
            cookieManager.removeAllCookie();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A fresh empty manager drops the HttpURLConnection session cookies. Because it is not
        // null, ObtieneUsuario afterwards always logs in again through IniciaLoginParaFotos.
        CookieHandler.setDefault(new java.net.CookieManager());

        // On the home screen the public menu is assigned and then drawn, in the order
        // InicializaMenu needs.
        if (contexto instanceof MainActivity) {
            ((MainActivity) contexto).logueado = false;
            AsignaMenu(contexto, false);
            InicializaMenu(contexto, false, false, true, ((MainActivity) contexto).pickMedia);
        }

        AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // Runs on a pool thread because RegistroPush does a blocking request.
                String firebasetoken = FirebaseInstanceId.getInstance().getToken();
                if (CadenaValida(firebasetoken)) {
                    contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putString("pushtoken", firebasetoken).apply();
                    // The device token is registered again under "guest", so pushes keep arriving
                    // without a session.
                    RegistroPush(contexto, "guest", firebasetoken);
                }
            }
        });
    }

    // sesion caducada: vuelve a la home publica, que muestra el aviso y cierra la sesion (MainActivity.ProcesoFalloSesion)
    static void FalloAutenticacion(Activity actividad) {
        Log.d(TAG, "FalloAutenticacion");
        // The flag tells MainActivity to show the notice and close the session when it comes to
        // the front.
        actividad.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit().putBoolean("salidaintranet", true).apply();
        Intent intent = new Intent(actividad, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity and removes the screens above
        // it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        actividad.startActivity(intent);
        actividad.finish();
    }

    // comprueba que las credenciales guardadas siguen valiendo; si el servidor las rechaza, FalloAutenticacion
    static class TaskCheckCredenciales extends AsyncTask<String, Void, String> {
        Context contexto;
        boolean rechazadas = false;

        TaskCheckCredenciales(Context contexto) {
            this.contexto = contexto;
        }

        @Override
        protected String doInBackground(String... params) {
            SharedPreferences prefs = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String email = prefs.getString("email", "");
            String pass = prefs.getString("pass", "");
            if (prefs.getBoolean("logueado", false) && CadenaValida(email) && CadenaValida(pass)) {
                RespuestaToken respuesta = ObtieneToken(contexto, email, pass, false);
                // Only status -1 counts as rejected. No response gives null and leaves rechazadas
                // false, so being offline never ends the session.
                rechazadas = respuesta != null && respuesta.status == -1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d(TAG, "TaskCheckCredenciales - rechazadas: " + rechazadas);
            // onPostExecute runs on the main thread, and the exit only happens for an Activity
            // that is not already finishing.
            if (rechazadas && contexto instanceof Activity && !((Activity) contexto).isFinishing()) FalloAutenticacion((Activity) contexto);
        }
    }

    // aviso de version nueva; intranet true (version "1"): si el servidor la fuerza no se puede posponer
    static void ActualizaVersion(final Context contexto, final Version ver, boolean intranet) {
        try {
            if (ver == null) return;
            // The installed versionCode is compared with the server code: server 42 against
            // installed 41 shows the dialog, while 41 or lower returns here.
            int actual = contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0).versionCode;
            Log.d(TAG, "ActualizaVersion - actual: " + actual + " servidor: " + ver.code);
            if (ver.code <= actual) return;
            // forzar only counts for the intranet check, so a forced public-app version can still
            // be postponed.
            final boolean obligatoria = intranet && ver.forzar;

            AlertDialog.Builder miDialogo = new AlertDialog.Builder(contexto);
            miDialogo.setCustomTitle(TituloDialogo(contexto, contexto.getString(R.string.actualizar)));
            miDialogo.setMessage(contexto.getString(R.string.nuevaversion) + (CadenaValida(ver.version) ? " (" + ver.version + ")" : ""));
            // A mandatory update cannot be dismissed with back or an outside tap.
            miDialogo.setCancelable(!obligatoria);
            miDialogo.setPositiveButton(contexto.getString(R.string.actualizar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        contexto.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ver.url)));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // After opening the update address, a mandatory update also closes the current
                    // Activity, so the old version cannot be used.
                    if (obligatoria) ((Activity) contexto).finish();
                }
            });
            // Postponing is offered only when the update is not mandatory.
            if (!obligatoria) miDialogo.setNegativeButton(contexto.getString(R.string.recordarmastarde), null);
            miDialogo.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    //endregion


}
