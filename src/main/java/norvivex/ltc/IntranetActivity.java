/*
 * Hosts the logged-in private area: a bottom bar with five entries switches which of several
 * stacked FrameLayouts is visible, and each layout holds a fragment (home reels, inbox, contacts,
 * favourites, one shared container for other screens, and a second-level container). onCreate
 * clears cookies, sets up image loading and starts AsyncTasks that fetch countries, favourites and
 * reels, the private menu, help desk data and the version check. Those tasks store results in the
 * "preferencias" shared preferences and refresh fragments from onPostExecute on the main thread.
 * The tasks share the token field and the favoritos/listareelprivados cache, while the flags
 * en_home, en_segundonivel and en_favoritos decide what the back key and LanzaHome do.
 * onActivityResult routes returned results by request code to photo upload, the authenticator, the
 * wallet or QR-scan handling.
 */
package norvivex.ltc;

import static android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.util.List;

import norvivex.ltc.printer.BluetoothLE.ScanManager;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Every screen change goes through the Lanza* methods, which hide all containers with
 * OcultaFragments and then fade one back in; the fragments inside keep their state because the
 * containers are only hidden.
 */
public class IntranetActivity extends AppCompatActivity {

    /**
     * Log tag shared by this activity and all its inner tasks.
     */
    static String TAG="IntranetActivity";

    /**
     * Created on a worker thread by TaskCreaFragments about 500 ms after a fresh start, or looked
     * up by tag after recreation, so it can still be null when a tab is tapped early.
     */
    ContactosFragment fragcontactos;
    NominasFragment fragnominas;

    InboxFragment fragInbox;
    /**
     * Kept so onResume can forward to it and a scan result can be handed to its DespuesCaptura.
     */
    AutenticadorFragment fragAutenticator;
    ReelPrivateFragment fragReelPrivado;
    FavoritosFragment fragFavoritos;

    PrinterLoginFragment fragPrinterLogin;

    /**
     * Set only by LanzaAutenticator and cleared by every OcultaFragments call.
     */
    boolean en_autenticator=false;
    /**
     * Set when the favourites tab opens, so LanzaHome can return to favourites when a screen
     * opened from there is closed.
     */
    boolean en_favoritos=false;

    /**
     * Cleared after the first LanzaFavoritos call.
     */
    boolean primer_favoritos=true;

    /**
     * Last reel index passed to LanzaSegundoNivel.
     */
    int num_reel=0;

    /**
     * True while a second-level screen is open; LanzaHome uses it to decide whether to tear that
     * screen down.
     */
    boolean en_segundonivel=false;
    /**
     * Kept in step with the bar by SeleccionBarra (true only for index 2); the back key finishes
     * the activity only when this is true.
     */
    boolean en_home=true;

    /**
     * Chooses the last branch of onActivityResult: when true, unmatched results are parsed as
     * barcode scans; when false and data is present, they are treated as a picked image.
     */
    boolean capturando=false;

    /**
     * Same object as this, stored so inner classes and Utilidades calls can use it as a Context.
     */
    Context contexto;

    /**
     * A new receiver is registered on each onResume and unregistered in onPause.
     */
    MyBroadcastReceiver receiver;

    FrameLayout fragmenthome;
    FrameLayout fragmentinbox;
    FrameLayout fragmentcontactos;
    FrameLayout fragmentfavoritos;
    FrameLayout fragmentsegundonivel;
    FrameLayout fragmentotro;

    /**
     * In-memory copies of the stored favourites and reels, replaced by ObtieneListaPrivadaTask on
     * the main thread once a fetch finishes.
     */
    Favoritos favoritos;
    List<ReelPrivado> listareelprivados;

    DisplayImageOptions options;
    ImageLoader imageLoader;

    DefaultHttpClient httpClient=null;

    /**
     * Session token shared by every task; filled from the stored "mitoken" or from a fresh login,
     * and written from worker threads, so it can still be null when a favourite is saved.
     */
    String token=null;

    /**
     * Once set, later matching reel buttons in ProcesarPushIntranet are skipped, so a push
     * triggers at most one reel action.
     */
    boolean pushlanzadointranet=false;

    /**
     * True when no reels were cached at start; ObtieneListaPrivadaTask then builds a new home
     * fragment instead of refreshing the existing one, and sets this false afterwards.
     */
    boolean primeracarga=true;

    /**
     * Request code for the device credential screen; onActivityResult checks it first.
     */
    static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_RESUME =666;

    /**
     * Photo picker launcher, passed to the side menu so the menu can open the picker.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /**
     * Logs out by clearing the login flags and cached HTML, wiping WebView cookies and the
     * java.net cookie store, closing the activity and then registering the device for push as a
     * guest. finish() only schedules destruction, so the guest registration task below still
     * starts.
     */
    void CerrarSesionIntranet(){
        SharedPreferences.Editor prefs = this.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit();
        prefs.putBoolean("logueado", false);
        prefs.putString("usuariocompleto", "");
        prefs.putString("contenidohtml", "");
        prefs.apply();

        //Borra cookies de sesion
        CookieManager cookieManager = CookieManager.getInstance();
        // Session cookies first, then all persistent cookies, so no WebView login survives.
        cookieManager.removeSessionCookie();
        //borra todas las cookies
        cookieManager.removeAllCookie();

        // A fresh java.net CookieManager drops any cookies that HTTP calls made through the
        // default CookieHandler kept in memory.
        CookieHandler.setDefault(new java.net.CookieManager());

        finish();

        TaskRegistroInvitadoPush invitada=new TaskRegistroInvitadoPush();
        invitada.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    //  peticion Firebase

    private class TaskRegistroInvitadoPush extends AsyncTask<String, Void, String> {
        TaskRegistroInvitadoPush() {}

        @Override
        protected void onPreExecute() {
        }

        /**
         * Reads the Firebase token and, if it is valid, stores it under "pushtoken" and registers
         * it with the user name "guest"; if no token is available yet, it only logs.
         */
        @Override
        protected String doInBackground(String... urls) {

            // getToken can return null before Firebase has produced a token, which the
            // CadenaValida check below handles.
            String firebasetoken = FirebaseInstanceId.getInstance().getToken();
            Log.d(TAG, "Chequeo Firebase token - hay token: " + (firebasetoken != null));

            SharedPreferences preferencias = IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

            if (Utilidades.CadenaValida(firebasetoken)) {

                SharedPreferences.Editor prefs = preferencias.edit();
                prefs.putString("pushtoken", firebasetoken);
                prefs.apply();
                Utilidades.RegistroPush(contexto, "guest", firebasetoken);

                Log.d(TAG, "Firebase - Registro Invitado");

            }else{
                Log.d(TAG, "Firebase - No hay token valido");
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    /**
     * Builds the screen and starts the loading sequence: UI and listeners first, then image loader
     * setup, the fingerprint or default-image check, the container lookup, and then either fresh
     * fragment creation with background fetches or restoration by tag, and finally any push
     * payload from the launch intent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.intranet_menu);

        contexto=this;

        // A resource value; "phone" builds lock the screen to portrait below.
        String screenType=getString(R.string.screen_type);


        // Registered during onCreate because AndroidX only accepts result registrations before the
        // activity is started; the callback only logs the pick.
        this.pickMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(),

                        new ActivityResultCallback<Uri>() {
                            @Override
                            public void onActivityResult(Uri uri) {

                                // Callback is invoked after the user selects a media item or closes the
                                // photo picker.
                                Log.d("PhotoPicker","galeria - retorno callback");

                            }
                        });

        // Status bar set to dark text on a light colour to match the home screen, which uses the
        // same colour in LanzaHome.
        Utilidades.TextoBarraEstado(this,false);
        Utilidades.CambiaColorBarraEstado(contexto,"#F8F8F8");
        Utilidades.AsignaMenu(contexto,true);
        // Builds the drawer menu for the logged-in state and gives it the photo picker launcher.
        Utilidades.InicializaMenu(contexto,true,false,true, pickMedia);

        //universal-loader-----------------------------------
        imageLoader = ImageLoader.getInstance();
        // Images are cached in memory and on disk; an empty URI or a failed load shows the
        // sin_imagen drawable.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .showImageForEmptyUri(R.drawable.sin_imagen)
                .showImageOnFail(R.drawable.sin_imagen)
                .build();

        //borrada cookies
        try {
            // Cookies are cleared on every entry, so WebView content opened from here starts
            // without earlier cookies.
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            //borra todas las cookies
            cookieManager.removeAllCookie();

            CookieHandler.setDefault(new java.net.CookieManager());

        } catch (Exception e) {
            e.printStackTrace();
        }

        // SENSOR_PORTRAIT still allows upside-down portrait but never landscape.
        if (screenType.contentEquals("phone")) {

            //Deshabilitar Rotacion
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        }

        // permitAll lets main-thread code do disk and network work without StrictMode penalties;
        // the failed-upload branch of TaskEnviarImagen calls ObtieneToken from onPostExecute on
        // the main thread.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        // A builder with no detections set, so the VM policy checks nothing.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        // Read now but used only at the end of onCreate, after the fragments are set up, to handle
        // a push payload.
        Bundle extras = getIntent().getExtras();

        Usuario user= Utilidades.RecuperaUsuario(contexto);

        LinearLayout ContactosLayout = (LinearLayout)findViewById(R.id.LayoutContactos);
        LinearLayout PerfilLayout = (LinearLayout)findViewById(R.id.LayoutPerfil);
        // Profile entry is hidden unless the user type below asks for it.
        PerfilLayout.setVisibility(View.GONE);
        LinearLayout DriveLayout = (LinearLayout)findViewById(R.id.LayoutDrive);
        LinearLayout HomeLayout = (LinearLayout)findViewById(R.id.LayoutHome);
        LinearLayout FavoritosLayout = (LinearLayout)findViewById(R.id.LayoutFavoritos);
        LinearLayout NotificacionesLayout= (LinearLayout)findViewById(R.id.LayoutInbox);

        ContactosLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Utilidades.Estadisticas(contexto,"Entrada en ZP Contactos",null);

                LanzaContactos();
            }

        });

        if (Utilidades.CadenaValida(user.type_user)){

            // Users of type "rol_type_b" get a profile entry in place of contacts; any other or
            // missing type keeps the contacts entry.
            if (user.type_user.contentEquals("rol_type_b")){

                ContactosLayout.setVisibility(View.GONE);
                PerfilLayout.setVisibility(View.VISIBLE);

                TextView texto= (TextView)findViewById(R.id.textoPerfil);
                // The ">" characters are stripped from the shared "perfil" string so it fits as a
                // bar label.
                texto.setText(getString(R.string.perfil).replace(">","").trim());

                PerfilLayout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // The user is read again at click time, so profile changes saved by
                        // ActualizaUsuarioTask after startup are shown.
                        Usuario user= Utilidades.RecuperaUsuario(contexto);

                        Intent intent = new Intent(contexto, DetalleContactoActivity.class);
                        Gson gson = new Gson();
                        // The user travels to the detail screen as JSON; es_usuario_logueado tells
                        // it this is the logged-in user's own profile.
                        String usuario_json=gson.toJson(user);
                        intent.putExtra("usuario",usuario_json.toString());
                        intent.putExtra("es_usuario_logueado",true);
                        contexto.startActivity(intent);

                    }
                });

            }

        }

        DriveLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The map screen opens only with a connection; with NOINTERNET an info dialog
                // explains why.
                int conectado = Utilidades.checkConex(contexto);

                if (conectado != Utilidades.NOINTERNET) {

                    Intent nuevo = new Intent(contexto, MapaActivity.class);
                    contexto.startActivity(nuevo);

                } else {
                    Utilidades.DialogoInfo(contexto, contexto.getString(R.string.atencion), contexto.getString(R.string.senecesitaconexionparamapa));
                }

            }
        });

        HomeLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                LanzaHome();
            }
        });

        FavoritosLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                LanzaFavoritos();

            }
        });

        NotificacionesLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                Utilidades.Estadisticas(contexto,"Entrada en Notificaciones",null);
                LanzaNotificaciones();

            }
        });

        // Home is highlighted from the start, which also sets en_home true.
        SeleccionBarra(2);

        //--universal

        final File cacheDir = StorageUtils.getCacheDirectory(contexto);

        // Disk-cached files are dropped after 2592000 seconds (30 × 86400); the builder reuses the
        // display options above as defaults.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(contexto)
                .diskCache(new LimitedAgeDiskCache(cacheDir, 2592000)) //2592000 / 30 dias - 86400 es al dia
                .defaultDisplayImageOptions(options)
                .build();
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);


        // Entry statistics are sent only when a connection exists.
        if(Utilidades.checkConex(contexto)!=Utilidades.NOINTERNET) {
            Utilidades.Estadisticas(contexto,"Entrada en Zona Privada",null);
        }

        ImageView imagen=(ImageView)findViewById(R.id.imagenusuario);

        try{

            String lastupdateparam="";

            // A changed last_update_profile changes the image URL, so the loader fetches a new
            // picture instead of a cached one; for example, a value of 1700 adds "&t=1700" after
            // the guid.
            if (Utilidades.CadenaValida(user.last_update_profile)){
                Log.d(TAG,"hay campo update profile");
                lastupdateparam="&t="+user.last_update_profile;
            }

            imageLoader.displayImage("https://intranet.corp-portal.example/mod/profile/icondirect.php?size=medium&guid="+user.guid + lastupdateparam, imagen, options);

        }catch (Exception e) {
            e.printStackTrace();
        }

        SharedPreferences prefs=this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        boolean huellasactivo=prefs.getBoolean("huellasactivo",false);
        KeyguardManager keyguardManager = (KeyguardManager) contexto.getSystemService(KEYGUARD_SERVICE);

        // With a secure lock screen and fingerprint not yet turned on, the offer dialog runs
        // first, and its buttons start the default-image check; otherwise the check starts right
        // away.
        if ((!huellasactivo) && (keyguardManager.isKeyguardSecure())){

            DialogoActivarHuella();
        }else{
            new TaskImagenPorDefecto(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        fragmenthome =(FrameLayout)findViewById(R.id.fragmenthome);
        fragmentinbox =(FrameLayout)findViewById(R.id.fragmentinbox);
        fragmentcontactos =(FrameLayout)findViewById(R.id.fragmentcontactos);
        fragmentfavoritos =(FrameLayout)findViewById(R.id.fragmentfavoritos);
        fragmentotro =(FrameLayout)findViewById(R.id.fragmentotro);
        fragmentsegundonivel=(FrameLayout)findViewById(R.id.fragmentsegundonivel);
        // The second-level container starts hidden and is shown only by LanzaSegundoNivel.
        fragmentsegundonivel.setVisibility(View.GONE);

        // All other containers start hidden; the fresh-start branch below makes home visible
        // again.
        OcultaFragments();

        // Null means a fresh start. After recreation, the fragment manager has already restored
        // the fragments, so they are only looked up by tag.
        if (savedInstanceState == null) {

            boolean primer_arranque=prefs.getBoolean("primer_arranque",true);

            // On the very first launch, home starts transparent and fades in later.
            if (primer_arranque) fragmenthome.setAlpha(0f);

            fragmenthome.setVisibility(View.VISIBLE);

            favoritos=Utilidades.RecuperaFavoritos(contexto);
            listareelprivados=Utilidades.RecuperaReelPrivado(contexto);

            // A missing or empty cached reel list marks this as the first load, so
            // ObtieneListaPrivadaTask will build the home fragment instead of refreshing it.
            if (listareelprivados==null || listareelprivados.size()==0) {
                primeracarga=true;
            }else{
                primeracarga=false;
            }

            fragReelPrivado = new ReelPrivateFragment();
            // commitAllowingStateLoss lets the transaction run even if the state has already been
            // saved, at the cost of losing it on restore.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmenthome, fragReelPrivado,"ReelPrivateFragment").commitAllowingStateLoss();

            final Handler handler2 = new Handler();

            // After 500 ms, the other fragments are created and, on the first launch, the fade
            // starts; primer_arranque is then stored as false so later launches skip the fade.
            handler2.postDelayed(new Runnable() {
                @Override
                public void run() {

                    try {

                        TaskCreaFragments creafrag= new TaskCreaFragments();
                        creafrag.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        if (primer_arranque){

                            final ProgressBar progressintranet=(ProgressBar)findViewById(R.id.progressintranet);
                            progressintranet.setVisibility(View.VISIBLE);

                            // Waits 2000 ms and then fades over 2000 ms, so home is fully visible
                            // about 4 s after this runs; the progress bar is hidden when the fade
                            // ends.
                            fragmenthome.animate()
                                    .alpha(1f)
                                    .setDuration(2000)
                                    .setStartDelay(2000)
                                    .setListener(new Animator.AnimatorListener() {
                                        @Override
                                        public void onAnimationStart(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animator animation) {

                                                progressintranet.setVisibility(View.GONE);

                                        }

                                        @Override
                                        public void onAnimationCancel(Animator animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animator animation) {

                                        }
                                    });

                        }

                        SharedPreferences preferencias=IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

                        SharedPreferences.Editor prefs = preferencias.edit();
                        prefs.putBoolean("primer_arranque", false);
                        prefs.apply();

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }, 500);

            // These three tasks run in parallel on the thread pool with no order between them;
            // each reads the token from preferences itself.
            ObtieneListaPaisesTask obterpaises=new ObtieneListaPaisesTask();
            obterpaises.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            ObtieneListaPrivadaTask obtenerlista=new ObtieneListaPrivadaTask();
            obtenerlista.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);


            Utilidades.RecuperaDatosPkPassTask datoswallet=new Utilidades.RecuperaDatosPkPassTask(contexto);
            datoswallet.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }else{

            // The inbox fragment is not looked up here, so fragInbox stays null after recreation.
            fragReelPrivado = (ReelPrivateFragment) getSupportFragmentManager().findFragmentByTag("ReelPrivateFragment");
            fragcontactos = (ContactosFragment) getSupportFragmentManager().findFragmentByTag("ContactosFragment");
            fragFavoritos = (FavoritosFragment) getSupportFragmentManager().findFragmentByTag("FavoritosFragment");

        }

        // Version type "1" makes onPostExecute call ActualizaVersion with true.
        new TaskCheckeoVersion("1").executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        final Handler handler3 = new Handler();
        // The menu and help desk fetches start 500 ms after onCreate, on both fresh start and
        // recreation.
        handler3.postDelayed(new Runnable() {
            @Override
            public void run() {

                ObtieneMenuTask getmenu=new ObtieneMenuTask();
                getmenu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                TaskHelpDesk help=new TaskHelpDesk();
                help.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        }, 500);


        if ( extras != null ) {
            Log.d(TAG, "hay bundle");

            // A push that launched this screen carries its data as JSON under "datapush"; it is
            // parsed into DataFirebase and dispatched once the screen is built.
            String respuestaaccion = extras.getString("datapush");

            if (Utilidades.CadenaValida(respuestaaccion)){

                Log.d(TAG, "hay bundle push");

                Gson itemgson = new Gson();
                Type listtype = new TypeToken<DataFirebase>() {}.getType();
                DataFirebase data = itemgson.fromJson(respuestaaccion, listtype);

                ProcesarPushIntranet(data);
            }

        }

    }

    //OCULTA FRAGMENTS---------------------------------------------------

    void OcultaFragments(){

        // Hides the five tab and shared containers but not the second-level one, which the callers
        // hide or remove themselves.
        fragmenthome.setVisibility(View.GONE);
        fragmentinbox.setVisibility(View.GONE);
        fragmentcontactos.setVisibility(View.GONE);
        fragmentfavoritos.setVisibility(View.GONE);
        fragmentotro.setVisibility(View.GONE);

        // Removes the shared container's child views without a layout pass; the fragment itself
        // stays in the manager until the next replace.
        fragmentotro.removeAllViewsInLayout();

        // Any screen change leaves the authenticator, so the flag is cleared here and set again
        // only by LanzaAutenticator.
        en_autenticator=false;

    }

    //CONTACTOS---------------------------------------------------

    void LanzaContactos(){

        // Highlights contacts, hides the other containers and any open second level, refreshes and
        // sorts the list before the 300 ms fade-in, and then animates the filters.
        SeleccionBarra(0);

        OcultaFragments();

        if (fragmentsegundonivel.isShown()){
            fragmentsegundonivel.setVisibility(View.GONE);
        }

        // Both checks are needed because the contacts fragment and its inner list appear
        // asynchronously.
        if ((fragcontactos!=null)&&(fragcontactos.fraglista!=null)) fragcontactos.fraglista.RefrescaListayOrdena();

        fragmentcontactos.setAlpha(0f);
        fragmentcontactos.setVisibility(View.VISIBLE);
        fragmentcontactos.animate().alpha(1f).setDuration(300);

        Utilidades.CambiaColorBarraEstado(contexto,"#FFFFFF");

        if ((fragcontactos!=null)&&(fragcontactos.fraglista!=null)) fragcontactos.fraglista.AnimacionScrollFiltros();

    }

    //NOMINAS---------------------------------------------------

    void LanzaNominas(){

        // Shares the fragmentotro container with the ticketing, authenticator, printer login and
        // drive screens; replace swaps out whichever of them was there.
        SeleccionBarra(2);

        OcultaFragments();

        fragnominas=new NominasFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentotro, fragnominas,"NominasFragment").commitAllowingStateLoss();

        fragmentotro.setAlpha(0f);
        fragmentotro.setVisibility(View.VISIBLE);
        fragmentotro.animate().alpha(1f).setDuration(300);

        Utilidades.CambiaColorBarraEstado(contexto,"#FFFFFF");

        // Must come after SeleccionBarra(2), which sets en_home true; setting it false makes back
        // return to home instead of closing.
        en_home=false;

    }

    //TICKETING---------------------------------------------------

    void LanzaTicketing(){

        // Same pattern as LanzaNominas, with the ticketing fragment in the shared container.
        SeleccionBarra(2);

        OcultaFragments();

        TicketingFragment fragticketing=new TicketingFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentotro, fragticketing,"TicketingFragment").commitAllowingStateLoss();

        fragmentotro.setAlpha(0f);
        fragmentotro.setVisibility(View.VISIBLE);
        fragmentotro.animate().alpha(1f).setDuration(300);

        Utilidades.CambiaColorBarraEstado(contexto,"#FFFFFF");

        // Overrides the true set by SeleccionBarra(2), so back returns home.
        en_home=false;

    }

    //AUTENTICADOR---------------------------------------------------

    void LanzaAutenticator(){

        SeleccionBarra(2);

        OcultaFragments();

        // Set after OcultaFragments, because that call clears it.
        en_autenticator=true;

        // A new authenticator fragment is created each time; the field keeps the newest one for
        // onResume and for scan results.
        fragAutenticator=new AutenticadorFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentotro, fragAutenticator,"AutenticadorFragment").commitAllowingStateLoss();

        fragmentotro.setAlpha(0f);
        fragmentotro.setVisibility(View.VISIBLE);
        fragmentotro.animate().alpha(1f).setDuration(300);

        Utilidades.CambiaColorBarraEstado(contexto,"#FFFFFF");

        en_home=false;

    }

    //PRINTER LOGIN-----------------------------------------------------------------

    void LanzaPrinterLogin(String idsucursal){

        // Same pattern as the other shared-container screens, with the branch id passed to the
        // fragment's constructor.
        SeleccionBarra(2);

        OcultaFragments();

        fragPrinterLogin=new PrinterLoginFragment(idsucursal);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentotro, fragPrinterLogin,"PrinterLoginFragment").commitAllowingStateLoss();

        fragmentotro.setAlpha(0f);
        fragmentotro.setVisibility(View.VISIBLE);
        fragmentotro.animate().alpha(1f).setDuration(300);

        Utilidades.CambiaColorBarraEstado(contexto,"#FFFFFF");

        en_home=false;

    }

    //INBOX---------------------------------------------------

    void LanzaNotificaciones(){

        // Index 4 highlights the inbox and sets en_home false; the inbox fragment was attached
        // earlier by TaskCreaFragments.
        SeleccionBarra(4);

        OcultaFragments();

        fragmentinbox.setAlpha(0f);
        fragmentinbox.setVisibility(View.VISIBLE);
        fragmentinbox.animate().alpha(1f).setDuration(300);

        Utilidades.CambiaColorBarraEstado(contexto,"#FFFFFF");

    }

    //FAVORITOS---------------------------------------------------

    void LanzaFavoritos(){

        // Marks that favourites is the current tab, so a screen opened from it returns here
        // through LanzaHome.
        en_favoritos=true;

        SeleccionBarra(3);

        OcultaFragments();

        // Reels are rebuilt only when both the fragment and the reel list exist, since either can
        // still be loading.
        if ((fragFavoritos!=null)&&(listareelprivados!=null)) fragFavoritos.GeneraReels();

        primer_favoritos=false;

        fragmentfavoritos.setAlpha(0f);
        fragmentfavoritos.setVisibility(View.VISIBLE);
        fragmentfavoritos.animate().alpha(1f).setDuration(300);

        Utilidades.CambiaColorBarraEstado(contexto,"#FFFFFF");

    }

    //MAPA DRIVE---------------------------------------------------

    void LanzaDrive(){

        // Makes the shared container visible before its fragment is replaced; the bar highlights
        // the drive entry.
        SeleccionBarra(1);

        OcultaFragments();

        fragmentotro.setAlpha(0f);
        fragmentotro.setVisibility(View.VISIBLE);
        fragmentotro.animate().alpha(1f).setDuration(300);

        ModeloGestionFragment modelo=new ModeloGestionFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentotro, modelo,"ModeloGestionFragment").commitAllowingStateLoss();

        Utilidades.CambiaColorBarraEstado(contexto,"#FFFFFF");

    }

    //SEGUNDO NIVEL---------------------------------------------------

    void LanzaSegundoNivel(int num_reel){

        // Does not touch the bar, so the current highlight stays; en_home false makes back go
        // through LanzaHome, which tears this screen down.
        en_home=false;

        en_segundonivel=true;

        OcultaFragments();

        fragmentsegundonivel.setAlpha(0f);
        fragmentsegundonivel.setVisibility(View.VISIBLE);
        fragmentsegundonivel.animate().alpha(1f).setDuration(300);

        // The chosen reel index is stored in the field before the fragment is created.
        this.num_reel=num_reel;

        SegundoNivelFragment seg=new SegundoNivelFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.fragmentsegundonivel, seg,"SegundoNivelFragment").commitAllowingStateLoss();

        Utilidades.CambiaColorBarraEstado(contexto,"#FFFFFF");

    }

    //HOME---------------------------------------------------

    void LanzaHome(){

        // Decides what "home" means from the current flags: back from a screen opened inside
        // favourites returns to favourites; back from a second-level screen closes it; anything
        // else shows the home reels.
        if(en_favoritos){

            // fragmentotro showing while favourites is active means a screen was opened from
            // favourites, so the favourites tab is shown again instead of home.
            if (fragmentotro.isShown()){
                LanzaFavoritos();
                return;
            }else{
                en_favoritos=false;
            }

        }

        // With no second level open, its container is emptied so stale views do not reappear.
        if (!en_segundonivel){
            fragmentsegundonivel.setVisibility(View.GONE);
            fragmentsegundonivel.removeAllViewsInLayout();
        }else{

            // The second level closes only when it is on screen and nothing is open above it in
            // the shared container; otherwise it stays and en_segundonivel stays true.
            if ((fragmentsegundonivel.isShown())&&(!fragmentotro.isShown())){
                Log.d(TAG,"segundo visible - otro no visible");
                en_segundonivel=false;
                fragmentsegundonivel.setVisibility(View.GONE);
                fragmentsegundonivel.removeAllViewsInLayout();

                Fragment frag = getSupportFragmentManager().findFragmentByTag("SegundoNivelFragment");

                if (frag!=null) {
                    // Removing the fragment by tag makes the next LanzaSegundoNivel start from a
                    // new fragment.
                    getSupportFragmentManager().beginTransaction().remove(frag).commit();
                }

            }

        }

        OcultaFragments();

        SeleccionBarra(2);

        Utilidades.CambiaColorBarraEstado(contexto,"#F8F8F8");

        fragmenthome.setAlpha(0f);
        fragmenthome.setVisibility(View.VISIBLE);
        // setStartDelay(0) is needed because a ViewPropertyAnimator keeps its start delay, and the
        // first-launch fade left 2000 ms on this view.
        fragmenthome.animate().alpha(1f).setDuration(300).setStartDelay(0);

        // Reels are redrawn from the current list each time home is shown.
        if (fragReelPrivado!=null) fragReelPrivado.RefrescaReels();

        en_home=true;

    }


    //SELECCION BARRA---------------------------------------------------

    void SeleccionBarra(int v){

        // Resets all five bar entries to grey text and dark icons, then highlights one: 0
        // contacts, 1 drive, 2 home, 3 favourites, 4 inbox; any other value leaves none
        // highlighted. For example, SeleccionBarra(3) turns favourites green and sets en_home
        // false.
        ImageView bContactos = (ImageView)findViewById(R.id.bContactos);
        TextView textoContactos=(TextView)findViewById(R.id.textoContactos);

        ImageView bHome= (ImageView)findViewById(R.id.bHome);
        TextView textoHome=(TextView)findViewById(R.id.textoHome);

        ImageView bFavoritos= (ImageView)findViewById(R.id.bFavoritos);
        TextView textoFavoritos=(TextView)findViewById(R.id.textoFavoritos);

        ImageView bInbox=(ImageView)findViewById(R.id.bInbox);
        TextView textoInbox=(TextView)findViewById(R.id.textoInbox);

        ImageView bDrive= (ImageView)findViewById(R.id.bDrive);
        TextView textoDrive=(TextView)findViewById(R.id.textoDrive);

        textoContactos.setTextColor(Color.parseColor("#424347"));
        textoHome.setTextColor(Color.parseColor("#424347"));
        textoFavoritos.setTextColor(Color.parseColor("#424347"));
        textoInbox.setTextColor(Color.parseColor("#424347"));
        textoDrive.setTextColor(Color.parseColor("#424347"));

        bDrive.setImageResource(R.drawable.centro_negro);
        bContactos.setImageResource(R.drawable.contactos_negro);
        bHome.setImageResource(R.drawable.home_negro);
        bFavoritos.setImageResource(R.drawable.favoritos_barra);
        bInbox.setImageResource(R.drawable.notificaciones_barra);

        switch (v) {

            case 0:
                bContactos.setImageResource(R.drawable.contactos_verde);
                textoContactos.setTextColor(Color.parseColor("#6FA96C"));
                break;

            case 1:
                bDrive.setImageResource(R.drawable.centro_verde);
                textoDrive.setTextColor(Color.parseColor("#6FA96C"));
                break;

            case 2:
                bHome.setImageResource(R.drawable.home_verde);
                textoHome.setTextColor(Color.parseColor("#6FA96C"));
                break;

            case 3:
                bFavoritos.setImageResource(R.drawable.favoritos_verde);
                textoFavoritos.setTextColor(Color.parseColor("#6FA96C"));
                break;

            case 4:
                bInbox.setImageResource(R.drawable.notificaciones_verde);
                textoInbox.setTextColor(Color.parseColor("#6FA96C"));
                break;

        }

        // en_home follows the bar: only the home index counts as being home.
        if (v == 2){
            en_home=true;
        }else{
            en_home=false;
        }

    }

    //LISTA PAISES-------------------------------------------------------

    class ObtieneListaPaisesTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        /**
         * Fetches countries only when a stored token exists; a null result keeps the previously
         * stored list.
         */
        @Override
        protected String doInBackground(String... urls) {

            Log.d(TAG,"ObtieneListaFavoritosPaisesTask");

            SharedPreferences preferencias=IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String mitoken=preferencias.getString("mitoken","");

            if (Utilidades.CadenaValida(mitoken)){

                token=mitoken;

                List<Utilidades.Pais> listapaises = Utilidades.ObtenerPaises(contexto,token);

                if (listapaises!=null) {
                    Utilidades.GrabaPaises(contexto, listapaises);
                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    //REFRESCA LISTA PRIVADA-------------------------------------------------------

    class ObtieneListaPrivadaTask extends AsyncTask<String, Void, String> {

        /**
         * Filled on the worker thread and copied to the activity fields in onPostExecute, so the
         * shared fields are only replaced on the main thread.
         */
        Favoritos favoritosnuevos;
        List<ReelPrivado> listanueva;

        ObtieneListaPrivadaTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Uses the stored token if there is one; otherwise it logs in with the stored email and
         * password. If both fail, token keeps its earlier value, possibly null, and the fetches
         * below still run.
         */
        @Override
        protected String doInBackground(String... urls) {

            Log.d(TAG,"ObtieneListaPrivadaTask");

            SharedPreferences preferencias=IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String mitoken=preferencias.getString("mitoken","");

            if (Utilidades.CadenaValida(mitoken)){

                token=mitoken;
                Log.d(TAG,"ObtieneListaPrivadaTask - hay token");

            }else{
                Log.d(TAG,"ObtieneListaPrivadaTask - NO hay token");

                String correo=preferencias.getString("email","");
                String password=preferencias.getString("pass","");

                if ((Utilidades.CadenaValida(correo)) && (Utilidades.CadenaValida(password))){

                    Log.d(TAG,"ObtieneListaPrivadaTask - NO hay token - se obtiene");

                    Utilidades.RespuestaToken restoken = Utilidades.ObtieneToken(contexto,correo,password,false);
                    if ((restoken!=null) && (restoken.result!=null) && (restoken.result.token != null)) {
                        Log.d(TAG,"ObtieneListaPrivadaTask - NO hay token - se ha obtenido");
                        token = restoken.result.token;
                    }else{
                        Log.d(TAG,"ObtieneListaPrivadaTask - NO hay token - NO se ha podido obtener");
                    }

                }else{
                    Log.d(TAG,"ObtieneListaPrivadaTask - NO hay token - NO se obtiene - no pass");
                }
            }

            // A null server answer falls back to the stored favourites, so a failed fetch never
            // clears them.
            favoritosnuevos= Utilidades.ObtenerFavoritos(contexto,token);
            if (favoritosnuevos!=null) {
                Utilidades.GrabaFavoritos(contexto, favoritosnuevos);
            }else{
                favoritosnuevos=Utilidades.RecuperaFavoritos(contexto);
            }

            listanueva = Utilidades.ObtenerReelPrivados(contexto,token);
            // An empty server list is treated like a failure: the cached reels are kept, so a
            // server answer with no reels never clears the stored ones.
            if ((listanueva!=null) && (listanueva.size() > 0)) {
                Utilidades.GrabaReelPrivado(contexto, listanueva);
            }else{
                listanueva=Utilidades.RecuperaReelPrivado(contexto);
            }


            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            favoritos=favoritosnuevos;
            listareelprivados=listanueva;

            if (listareelprivados!=null) Log.d(TAG,"lista reels size: " + listareelprivados.size());

            // Fragment transactions are skipped while the activity is finishing.
            if (!IntranetActivity.this.isFinishing()) {

                // Refreshes an existing fragment; on the first load, or when no fragment exists, a
                // new one replaces the home container.
                if ((fragReelPrivado!=null)&&(!primeracarga)) {
                    Log.d(TAG, "Refresca reels");
                    fragReelPrivado.RefrescaReels();
                }else{
                    Log.d(TAG, "Crea reels");
                    fragReelPrivado = new ReelPrivateFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmenthome, fragReelPrivado,"ReelPrivateFragment").commitAllowingStateLoss();
                }

            }

            primeracarga=false;

            final Handler handler3 = new Handler();
            // One second later, reels and favourites are redrawn again, and the home fragment's
            // pull-to-refresh spinner is stopped.
            handler3.postDelayed(new Runnable() {
                @Override
                public void run() {

                    if (fragReelPrivado!=null){

                        fragReelPrivado.RefrescaReels();
                        fragReelPrivado.swipeLayout.setRefreshing(false);
                    }

                    if (fragFavoritos!=null) fragFavoritos.GeneraReels();

                }
            }, 1000);



        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        Utilidades.checkConex(contexto);

    }

    @Override
    protected void onStop() {

        super.onStop();

        Log.d(TAG,"Estado - onStop");


    }

    //BROADCAST RECEIVER--------------------------------------------------

    private class MyBroadcastReceiver extends BroadcastReceiver {
        /**
         * Any broadcast for the registered action only recounts unread items and updates the
         * badges.
         */
        @Override
        public void onReceive(Context context, Intent intent){

            RefrescaNotificaciones();

        }

    }

    /**
     * Runs on every return to the screen, including right after onCreate: it registers the push
     * receiver, refreshes badges, rebuilds the menu and labels in case the language changed,
     * reloads the user and the reels, and calls the authenticator fragment's onResume explicitly.
     */
    @Override
    public void onResume() {

        super.onResume();

            Log.d(TAG, "Estado - onResume - capturando: " + capturando);

            try {
                // Registration is paired with the unregister in onPause; each resume creates a new
                // receiver object.
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("gonvarri.onMessageReceived");
                receiver = new MyBroadcastReceiver();
                registerReceiver(receiver, intentFilter);
            } catch (Exception e) {
                e.printStackTrace();
            }

            RefrescaNotificaciones();

            Utilidades.AsignaMenu(contexto,true);
            Utilidades.InicializaMenu(contexto,true,false,true, pickMedia);

            // Reloads bar labels from resources so a language change made elsewhere shows on
            // return.
            RefrescaIdioma();

            ActualizaUsuarioTask actusuario = new ActualizaUsuarioTask();
            actusuario.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            if (fragAutenticator!=null){
                Log.d(TAG,"Estado - fragAutenticator!=null");
                // Called explicitly here in addition to the lifecycle call the fragment manager
                // makes.
                fragAutenticator.onResume();
            }

            // fragReelPrivado already exists after a fresh onCreate, so on first start this fetch
            // runs alongside the one onCreate started, and whichever finishes last sets the
            // fields.
            if (fragReelPrivado!=null){

                ObtieneListaPrivadaTask obtenerlista=new ObtieneListaPrivadaTask();
                obtenerlista.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }

    }

    void RefrescaIdioma(){

        // Only the drive, contacts and favourites labels are reloaded; each lookup is
        // null-checked.
        TextView textoDrive=(TextView)findViewById(R.id.textoDrive);
        if (textoDrive!=null) textoDrive.setText(contexto.getString(R.string.mapas));

        TextView textoContactos=(TextView)findViewById(R.id.textoContactos);
        if (textoContactos!=null) textoContactos.setText(contexto.getString(R.string.contactos));

        TextView textoFavoritos=(TextView)findViewById(R.id.textoFavoritos);
        if (textoFavoritos!=null) textoFavoritos.setText(contexto.getString(R.string.favoritos));

    }

    @Override
    protected void onPause() {
        super.onPause();

        // unregisterReceiver throws if the receiver is not registered, for example when
        // registration failed in onResume, so the call is wrapped.
        try {
            if (receiver != null) unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {

        // The menu key is consumed and does nothing.
        if ( keyCode == KeyEvent.KEYCODE_MENU ) {

            return true;

        } else if (keyCode == KeyEvent.KEYCODE_BACK) {

            try {

                // Back first closes the keyboard and stops any Bluetooth LE scan, then closes an
                // open drawer, then returns to home from any other screen, and only on home closes
                // the activity.
                Utilidades.CerrarTeclado (contexto);

                try{
                    ScanManager.stopScanningForConnection(contexto);
                }catch (Exception e){
                    e.printStackTrace();
                }

                DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
                if ((drawer.isDrawerOpen(Gravity.RIGHT))||(drawer.isDrawerOpen(Gravity.LEFT))){
                    drawer.closeDrawers();
                    // An open drawer takes the back press alone; the screen does not change.
                    return true;
                }

                if (!en_home){

                    LanzaHome();
                    return true;

                } else {

                    finish();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        // Also reached after finish() or after an exception in the block above.
        return super.onKeyDown(keyCode, event);

    }

    /**
     * Sends a push to the screen it names: the stored reels are searched for a button whose
     * lower-cased idStats equals data.section exactly, and the first match runs that button's
     * action. For example, section "agenda" matches idStats "Agenda" but not "agendas".
     */
    void ProcesarPushIntranet(DataFirebase data){

        //por si hubiera algun reel que tiene seccion agenda por ejemplo, nos llevaria a alli
        listareelprivados=Utilidades.RecuperaReelPrivado(contexto);

        if (listareelprivados!=null) {

            for (int i = 0; i < listareelprivados.size(); i++) {

                for (int j = 0; j < listareelprivados.get(i).buttons.size(); j++) {
                    String section = listareelprivados.get(i).buttons.get(j).idStats.toLowerCase();
                    // Only idStats is lower-cased, so a section name containing capitals never
                    // matches.
                    if (section.contentEquals(data.section)) {

                        if (!pushlanzadointranet) {
                            Utilidades.RealizaAccionTipo(contexto, listareelprivados.get(i).buttons.get(j));
                            pushlanzadointranet = true;
                        }

                        // Leaves only the button loop; the outer loop goes on, but the flag stops
                        // a second action.
                        break;
                    }

                }

            }

        }

        // With no matching button, a bare ElementoReel whose type is the section name is passed to
        // RealizaAccionTipo.
        if (!pushlanzadointranet){

            ElementoReel boton=new ElementoReel();
            boton.type=data.section;
            Utilidades.RealizaAccionTipo(contexto,boton);

        }
    }

    //NOTIFICACIONES-------------------------------------------------------

    public void RefrescaNotificaciones(){

        // Updates three badges from one unread count: the launcher icon, the bar label and the
        // notifications row of the private side menu.
        TextView textonotificaciones=(TextView)findViewById(R.id.textonumnotificaciones);

        NavigationView navview = (NavigationView) findViewById(R.id.navview);
        LinearLayout llmenuprivado=(LinearLayout)((Activity)contexto).findViewById(R.id.LayoutMenus).findViewById(R.id.LayoutMenuPrivado);

        TextView textomenu=null;


        // -1 means the private menu has no notifications row, so only the other two badges are
        // updated.
        int num_pos=Utilidades.RetornaPosNotificacionesPrivada(contexto);

        if (num_pos!=-1){
            textomenu=(TextView)llmenuprivado.getChildAt(num_pos).findViewById(R.id.textonummenu);
        }

        int NUM_SIN_LEER = Utilidades.CuentaNoLeidos(contexto);

        ShortcutBadger.applyCount(contexto, NUM_SIN_LEER);

        Log.d(TAG,"RefrescaNotificaciones - no leidos: " + NUM_SIN_LEER);

        // A count above zero shows the number; zero hides the bar badge and makes the menu badge
        // transparent, since that one is hidden by alpha. For example, 3 unread shows "3" in both.
        if (NUM_SIN_LEER > 0) {
            textonotificaciones.setVisibility(View.VISIBLE);
            textonotificaciones.setText("" + NUM_SIN_LEER);
            if (textomenu!=null) {
                textomenu.setAlpha(1f);
                textomenu.setText("" + NUM_SIN_LEER);
            }
        } else {
            textonotificaciones.setVisibility(View.GONE);
            if (textomenu!=null) textomenu.setAlpha(0f);
        }

    }

    //USUARIO-------------------------------------------------------

    class ObtieneImagenUsuarioTask extends AsyncTask<String, Void, String> {

        /**
         * The view is looked up in onPreExecute on the main thread, a photo login is run on the
         * worker thread, and the picture is loaded in onPostExecute.
         */
        ImageView imagenusuario;
        String id_user;
        String last_update_profile;
        Usuario usuario_actualizado;

        ObtieneImagenUsuarioTask(String id_user,String last_update_profile) {
            this.id_user=id_user;
            this.last_update_profile=last_update_profile;
        }

        @Override
        protected void onPreExecute() {

            imagenusuario=(ImageView)findViewById(R.id.imagenusuario);
        }

        @Override
        protected String doInBackground(String... urls) {

            Utilidades.IniciaLoginParaFotos(contexto);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            String lastupdateparam="";

            if (Utilidades.CadenaValida(last_update_profile)){
                Log.d(TAG,"hay update profile");
                lastupdateparam="&t="+last_update_profile;
            }

            // Adds the same "&t=" timestamp parameter as onCreate, so an updated profile loads a
            // new picture.
            if (imagenusuario!=null) imageLoader.displayImage("https://intranet.corp-portal.example/mod/profile/icondirect.php?size=medium&guid="+id_user + lastupdateparam, imagenusuario, options);

        }

    }

    /**
     * Only called for configuration changes this activity declares it handles itself; it rebuilds
     * the menu and redraws reels for the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        try {

            //Actualizadmos Drawer
            Utilidades.AsignaMenu(contexto,true);
            Utilidades.InicializaMenu(contexto,true,false,true, pickMedia);

            //Actualiza Reels
            fragReelPrivado.RefrescaReels();

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    class ActualizaUsuarioTask extends AsyncTask<String, Void, String> {

        /**
         * Stays null unless the server returns a user, and onPostExecute saves nothing in that
         * case.
         */
        Usuario usuario_actualizado=null;

        ActualizaUsuarioTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Resolves the token like ObtieneListaPrivadaTask, then fetches the stored user's profile
         * by username only when both username and token are valid.
         */
        @Override
        protected String doInBackground(String... urls) {

            Log.d(TAG,"ActualizaUsuarioTask");

            Usuario usr=Utilidades.RecuperaUsuario(contexto);

            SharedPreferences prefs=IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

            String mitoken=prefs.getString("mitoken","");

            if (Utilidades.CadenaValida(mitoken)){
                token=mitoken;
            }else{

                String correo=prefs.getString("email","");
                String password=prefs.getString("pass","");

                try{

                    Utilidades.RespuestaToken restoken = Utilidades.ObtieneToken(contexto,correo,password,false);
                    if (restoken!=null) {
                        if (restoken.result!=null) {
                            if (restoken.result.token != null) {
                                token = restoken.result.token;
                            }
                        }
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            try{

                if ((usr!=null)&&(Utilidades.CadenaValida(usr.username))&&(Utilidades.CadenaValida(token))){
                    usuario_actualizado= Utilidades.ObtieneUsuario(contexto,usr.username,token);
                }

            }catch (Exception e){
                e.printStackTrace();
            }


            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            // A saved update reruns the default-image check with the popup turned off, so this
            // silent refresh never shows the dialog.
            if (usuario_actualizado!=null) {
                Log.d(TAG,"usuario actualizado: " + usuario_actualizado.name);
                Utilidades.GrabaUsuario(contexto, usuario_actualizado);

                new TaskImagenPorDefecto(false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

    }

    //IMAGEN USUARIO--------------------------------------------------------------------------------

    class ModificaFotoTask extends AsyncTask<String, Void, String> {

        /**
         * Bridges the camera result to the upload: shows a progress dialog, does no work on the
         * worker thread, and starts TaskEnviarImagen on the given path once done.
         */
        ProgressDialog progress;

        String path;

        ModificaFotoTask(String path) {

            this.path=path;

        }

        @Override
        protected void onPreExecute() {

            progress=ProgressDialog.show(contexto, "", "Procesando imagen...", true);

        }

        @Override
        protected void onPostExecute(String result) {

            progress.dismiss();

            // execute() runs on AsyncTask's serial executor, separate from the thread pool used by
            // most tasks here.
            new TaskEnviarImagen(new File(path)).execute();
        }

        @Override
        protected String doInBackground(String... urls) {

            return null;
        }

    }

    class TaskEnviarImagen extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        boolean enviook=false;

        File file;

        TaskEnviarImagen(File file) {

            this.file=file;

        }

        @Override
        protected void onPreExecute() {

            progress=ProgressDialog.show(contexto, "", getString(R.string.espere), true);
        }

        /**
         * Uploads only with a stored token. It makes one attempt and then retries in a loop; the
         * loop returns once reintentos passes 5, so there are at most 7 attempts, with a 500 ms
         * pause after each failed retry.
         */
        @Override
        protected String doInBackground(String... urls) {

            try {

                SharedPreferences prefs = IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

                String mitoken=prefs.getString("mitoken","");

                if (Utilidades.CadenaValida(mitoken)){

                    token=mitoken;

                    Log.d(TAG,"hay token");

                    enviook=Utilidades.SubirImagen(contexto,file,token,IntranetActivity.this.imageLoader);
                    int reintentos=0;

                    while (!enviook) {

                        Log.d(TAG,"Intento SubirImagen");

                        enviook=Utilidades.SubirImagen(contexto,file,token,IntranetActivity.this.imageLoader);

                        reintentos++;

                        if (reintentos>5){
                            return null;
                        }

                        // The pause is skipped after a success, and the loop condition then ends
                        // the loop.
                        if (!enviook) Thread.sleep(500);
                    }

                }

            }catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            progress.dismiss();

            if (enviook) {

                // On success, the picture shown is whatever file sits at the external cache path
                // contactoimagen.jpg, and the user is reloaded so the stored profile matches the
                // server.
                String rutaFoto = contexto.getExternalCacheDir().getAbsolutePath() + "/contactoimagen.jpg";

                file = new File(rutaFoto);

                ImageView ImagenContacto = (ImageView)findViewById(R.id.imagenusuario);

                Bitmap myBitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                ImagenContacto.setImageBitmap(myBitmap);

                ActualizaUsuarioTask actualizar=new ActualizaUsuarioTask();
                actualizar.execute();

            } else {

                Utilidades.DialogoInfo(contexto,getString(R.string.atencion),getString(R.string.nosepudocompletaroperacion));

                SharedPreferences prefs = IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                String correo=prefs.getString("email","");
                String password=prefs.getString("pass","");

                // Requests a new token with the stored credentials; the returned value is not used
                // here.
                Utilidades.ObtieneToken(contexto,correo,password,false);

            }

            // Runs after both success and failure.
            Utilidades.TaskCheckCredenciales creds=new Utilidades.TaskCheckCredenciales(contexto);
            creds.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

    private class TaskImagenPorDefecto extends AsyncTask<String, Void, String> {

        boolean es_pordefecto=false;
        boolean muestrapopup=false;

        /**
         * muestrapopup decides whether a default picture may trigger the update-picture dialog.
         */
        TaskImagenPorDefecto(boolean muestrapopup) {
            this.muestrapopup=muestrapopup;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {

            Log.d(TAG,"TaskImagenPorDefecto");

            // Reads the stored token only if no other task has set one yet; with neither, no image
            // check is made and es_pordefecto stays false.
            if (token==null) {

                SharedPreferences prefs = IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                String mitoken = prefs.getString("mitoken", "");

                if (Utilidades.CadenaValida(mitoken)) {
                    token=mitoken;
                }

            }

            if (token!=null){
                es_pordefecto=Utilidades.ObtieneImagenAlta(contexto, token);
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // The dialog appears 2 s later, and only if the user has not asked, under a key made
            // of "imagenpordefecto" plus their email, never to see it again.
            if ((es_pordefecto)&&(muestrapopup)) {

                final Handler handler4 = new Handler();
                handler4.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        SharedPreferences prefs = IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

                        String correo=prefs.getString("email","");
                        String nuncaver=prefs.getString("imagenpordefecto" + correo, "");

                        if (!Utilidades.CadenaValida(nuncaver)){

                            DialogoImagenPorDefecto();

                        }

                    }
                }, 2000);

            }

            // A credentials check runs at the end of every default-image check.
            Utilidades.TaskCheckCredenciales creds=new Utilidades.TaskCheckCredenciales(contexto);
            creds.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        }

    }

    /**
     * Offers to update a default profile picture. "Update" opens the image chooser, "never remind"
     * stores "nunca" under the per-email key that TaskImagenPorDefecto checks, and "remind later"
     * stores nothing, so the dialog can return on the next check.
     */
    void DialogoImagenPorDefecto(){

        try {

            AlertDialog.Builder miDialogo = new AlertDialog.Builder(contexto);

            miDialogo.setMessage(getString(R.string.sinimagen));

            miDialogo.setPositiveButton(getString(R.string.actualizar), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                    Utilidades.DialogoSeleccionarImagen((Activity)contexto,null);

                }
            });

            SharedPreferences prefs = IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);

            final SharedPreferences.Editor prefse=prefs.edit();

            String correo=prefs.getString("email","");

            miDialogo.setNeutralButton(getString(R.string.novolverarecordar), new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface arg0, int arg1) {

                    prefse.putString("imagenpordefecto"+correo,"nunca");
                    prefse.apply();

                }

            });

            miDialogo.setNegativeButton(getString(R.string.recordarmastarde), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface arg0, int arg1) {

                }
            });

            TextView titulo = new TextView(this);
            titulo.setText(getString(R.string.actualizaimagenperfil));
            titulo.setGravity(Gravity.CENTER);
            titulo.setTextSize(20f);
            titulo.setTextColor(Color.BLACK);
            titulo.setTypeface(null, Typeface.BOLD);
            titulo.setPadding(Utilidades.convertDpToPixel(contexto,5),Utilidades.convertDpToPixel(contexto,15),Utilidades.convertDpToPixel(contexto,5),0);
            miDialogo.setCustomTitle(titulo);

            // The message view exists only after show(), so centring it has to come afterwards.
            AlertDialog alert = miDialogo.show();

            TextView messageView = alert.findViewById(android.R.id.message);
            messageView.setGravity(Gravity.CENTER);

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    //ChequeoVersion---------------------------------

    private class TaskCheckeoVersion extends AsyncTask<String, Void, String> {

        String tipoversion;
        Utilidades.Version ver;

        TaskCheckeoVersion(String tipo) {

            this.tipoversion=tipo;

        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Fetches the update information for the given type on the worker thread; onPostExecute
         * passes it to ActualizaVersion with true only for type "1".
         */
        @Override
        protected String doInBackground(String... urls) {

            ver = Utilidades.checkActualizacion(contexto,tipoversion);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            if (tipoversion.contentEquals("1")){
                Utilidades.ActualizaVersion(contexto,ver,true);
            }else{
                Utilidades.ActualizaVersion(contexto,ver,false);
            }

        }

    }

    //Dialogo pidiendo credenciales dispositivo

    void DialogoActivarHuella() {

        try{

            SharedPreferences prefs = contexto.getSharedPreferences("preferencias",Context.MODE_PRIVATE);
            // Defaults to true, so the offer appears until the user cancels it once.
            boolean pedirhuella=prefs.getBoolean("pedirhuella",true);

            if (pedirhuella) {

                // Reuses a generic message layout: the button with id bIrNotificacion is labelled
                // "activate" and bCerrarNotificacion "cancel".
                final Dialog dialognotificacion = new Dialog(contexto, R.style.AppThemeBlanco);
                dialognotificacion.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialognotificacion.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                dialognotificacion.setContentView(R.layout.info_mensaje);
                dialognotificacion.setCancelable(true);
                dialognotificacion.getContext();
                // Dismissing by touching outside or pressing back runs neither button listener, so
                // no default-image check starts on that launch.
                dialognotificacion.setCanceledOnTouchOutside(true);

                // From Android R on, dark status bar icons are requested through
                // WindowInsetsController; older versions clear the system UI flags.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    dialognotificacion.getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(APPEARANCE_LIGHT_STATUS_BARS, APPEARANCE_LIGHT_STATUS_BARS);
                } else {
                    dialognotificacion.getWindow().getDecorView().setSystemUiVisibility(0);
                }

                TextView titulo=(TextView)dialognotificacion.findViewById(R.id.textotitulonotificacion);
                titulo.setText(getString(R.string.activar) + " " + getString(R.string.huella));

                TextView texto=(TextView)dialognotificacion.findViewById(R.id.textomensajenotificacion);
                texto.setText(getString(R.string.deseasactivarhuella));

                TextView bcancelar=(TextView)dialognotificacion.findViewById(R.id.bIrNotificacion);
                bcancelar.setText(getString(R.string.activar));

                bcancelar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        dialognotificacion.dismiss();

                        SharedPreferences prefs = contexto.getSharedPreferences("preferencias",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editprefs=prefs.edit();
                        // Turning the fingerprint on stores huellasactivo, so onCreate skips this
                        // offer next time.
                        editprefs.putBoolean("huellasactivo",true);
                        editprefs.apply();

                        new TaskImagenPorDefecto(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    }
                });

                TextView baceptar=(TextView)dialognotificacion.findViewById(R.id.bCerrarNotificacion);
                baceptar.setText(getString(R.string.cancelar));

                baceptar.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        dialognotificacion.dismiss();

                        new TaskImagenPorDefecto(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                        SharedPreferences prefs = contexto.getSharedPreferences("preferencias",Context.MODE_PRIVATE);
                        SharedPreferences.Editor editprefs=prefs.edit();
                        // Cancelling stores pedirhuella false, so later launches go straight to
                        // the default-image check.
                        editprefs.putBoolean("pedirhuella",false);
                        editprefs.apply();

                    }
                });

                dialognotificacion.show();

            }else{
                new TaskImagenPorDefecto(true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

        }catch (Exception e){
            e.printStackTrace();
        }

    }

    private class TaskHelpDesk extends AsyncTask<String, Void, String> {

        TaskHelpDesk() {}

        @Override
        protected void onPreExecute() {
        }

        /**
         * Downloads the help desk list and stores it re-serialized under "listahelpdesk" only when
         * it parses into a non-empty list; an empty or unparsable answer leaves the stored copy
         * unchanged.
         */
        @Override
        protected String doInBackground(String... urls) {

            String url="https://intranet.corp-portal.example/mod/webservices/helpdesk.json";
            String respuesta= Utilidades.PeticionServicio(contexto,url,false);
            Gson gson = new Gson();
            List<DataHelpDesk> listahelp=null;

            if (!respuesta.isEmpty()) {

                Log.d(TAG,"json helpdesk: " + respuesta);

                try {

                    Type listtype = new TypeToken<List<DataHelpDesk>>() {}.getType();
                    listahelp = gson.fromJson(respuesta, listtype);

                    if ((listahelp != null) && (listahelp.size() > 0)) {

                        Log.v(TAG, "lista helpdesk size:" + listahelp.size());

                        SharedPreferences.Editor prefs = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit();
                        prefs.putString("listahelpdesk", new Gson().toJson(listahelp).toString());
                        prefs.apply();


                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

            }

            return null;

        }

        @Override
        protected void onPostExecute(String result) {

        }

    }

    /**
     * Routes results in a fixed order: device credentials, camera (111), gallery (222), the
     * authenticator gate (555), the wallet, then any other result with data as a picked image, and
     * finally scans. The order matters because the picked-image branch takes any result with data
     * while capturando is false.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG,"onActivityResult - requestCode == " + requestCode);

        if (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_RESUME) {

            // A successful confirmation needs no action; a failure offers retry or cancel.
            if (resultCode == RESULT_OK){

            }else{

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
                    builder.setPositiveButton(contexto.getString(R.string.reintentar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            KeyguardManager keyguardManager = (KeyguardManager) contexto.getSystemService(KEYGUARD_SERVICE);
                            Intent intentkeyguard ;

                            if (keyguardManager.isKeyguardSecure()) {

                                // Returns null when no secure lock is set, in which case nothing
                                // is launched.
                                intentkeyguard = keyguardManager.createConfirmDeviceCredentialIntent(null, null);

                                if (intentkeyguard != null) {
                                    ((Activity) contexto).startActivityForResult(intentkeyguard, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_RESUME);
                                }

                            }

                            dialog.dismiss();
                        }

                    });

                    builder.setNegativeButton(contexto.getString(R.string.cancelar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            // Giving up on authentication returns to home.
                            LanzaHome();

                        }
                    });

                    TextView titulo = new TextView(contexto);
                    titulo.setText(getString(R.string.falloautenticacion));
                    titulo.setGravity(Gravity.CENTER);
                    titulo.setTextSize(17f);
                    titulo.setTextColor(Color.BLACK);
                    titulo.setPadding(Utilidades.convertDpToPixel(contexto,5),Utilidades.convertDpToPixel(contexto,15),Utilidades.convertDpToPixel(contexto,5),0);
                    builder.setCustomTitle(titulo);

                    AlertDialog dialog = builder.show();

                    TextView messageView = dialog.findViewById(android.R.id.message);
                    messageView.setGravity(Gravity.CENTER);

                }

            }

            return;
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 111) {

            Log.d(TAG,"onActivityResult - Camara");
            // The camera writes to the fixed file contactoimagen.jpg in the external cache;
            // ModificaFotoTask then uploads that file.
            String rutaFoto = getExternalCacheDir().getAbsolutePath() + "/contactoimagen.jpg";
            ModificaFotoTask recorta=new ModificaFotoTask(rutaFoto);
            recorta.execute();

            return;
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 222) {

            Log.d(TAG,"onActivityResult - Galeria");

            if (data != null) {

                try {

                    Uri selectedImage = data.getData();
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    ContentResolver cr = contexto.getContentResolver();

                    // The MediaStore DATA column turns the picked content URI into a file path;
                    // the cursor is closed in finally, and failures such as a null cursor end up
                    // in the catch below.
                    Cursor cursor = cr.query(selectedImage, filePathColumn, null, null, null);

                    cursor.moveToFirst();

                    String imgDecodableString;
                    try {
                        imgDecodableString = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                    } finally {
                        cursor.close();
                    }

                    //Enviamos imagen al servidor

                    TaskEnviarImagen envioi=new TaskEnviarImagen(new File(imgDecodableString));
                    envioi.execute();


                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            return;
        }

        if (requestCode == 555) {

            if (resultCode == RESULT_OK) {

                // Opening the authenticator needs a successful result from the screen started with
                // code 555.
                LanzaAutenticator();

            } else {

                Toast.makeText(this, getString(R.string.falloautenticacion), Toast.LENGTH_SHORT).show();

            }

            return;

        }

        if (requestCode == Utilidades.ADD_TO_GOOGLE_WALLET_REQUEST_CODE) {

            Log.d(TAG,"onActivityResult - google wallet");

            switch (resultCode) {

                case RESULT_OK:

                    Log.d(TAG,"Pass saved successfully");
                    // Pass saved successfully
                    break;

                case RESULT_CANCELED:

                    Log.d(TAG,"Save operation canceled");
                    // Save canceled
                    break;

                // Result code 2 carries the API error text in the extra read below.
                case 2:

                    if (data != null) {
                        String errorMessage = data.getStringExtra("extra_api_error_message");
                        Log.d(TAG,errorMessage);
                    }
                    // Handle API error
                    break;
                default:
                    Log.d(TAG,"Handle unexpected (non-API) exception");
                    // Handle unexpected (non-API) exception

            }

            return;

        }

        if ((data!=null)&&(!capturando)) {

            Log.d(TAG,"onActivityResult - ultimo caso - seleccionar imagen nuevo");

            try {

                Uri selectedImage = data.getData();
                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                ContentResolver cr = contexto.getContentResolver();

                Cursor cursor = cr.query(selectedImage, filePathColumn, null, null, null);

                cursor.moveToFirst();

                String imgDecodableString;
                try {
                    imgDecodableString = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
                } finally {
                    cursor.close();
                }

                //Enviamos imagen al servidor

                TaskEnviarImagen envioi=new TaskEnviarImagen(new File(imgDecodableString));
                envioi.execute();

            } catch (Exception e) {

                e.printStackTrace();

                Log.d(TAG,"onActivityResult - ultimo caso - seleccionar imagen nuevo - fallo");

            }

            return;

        }

        if (capturando) {

            // A null result or null contents, as when the scan is cancelled, ends processing
            // without touching the authenticator.
            IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
            if (result == null || result.getContents() == null)
                return;

            String contenido = result.getContents().toString();

            if (Utilidades.CadenaValida(contenido)) {

                fragAutenticator.DespuesCaptura(contenido);

            }
        }

    }

    /**
     * Lets fragments request a new reel and favourites fetch; the result arrives through
     * onPostExecute like the startup fetch.
     */
    void RefrescaListaPrivada(){

        ObtieneListaPrivadaTask obtenerlista=new ObtieneListaPrivadaTask();
        obtenerlista.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    void GrabaBorraFavoritos(String json,String id,ImageView imagen){

        new GrabaBorraFavoritoTask(json,id,imagen).execute();

    }

    /**
     * Sends an add or remove request for one favourite and, in onPostExecute, sets the star icon
     * from the result and updates the stored favourites.
     */
    class GrabaBorraFavoritoTask extends AsyncTask<String, Void, String> {

        String json;
        String id;

        ImageView imagen;
        /**
         * Stays -1 unless the request returns; any value other than 0 counts as a failure.
         */
        int status=-1;

        GrabaBorraFavoritoTask(String json,String id,ImageView imagen) {

            this.id=id;
            this.json=json;
            this.imagen=imagen;

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {

            Log.d(TAG,"GrabaBorraFavoritoTask");

            // Uses the shared token field, which holds whatever the last task stored there.
            status=Utilidades.GuardaEliminaFav2(token,json);

            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // On failure, the icon goes back to its state before the tap. For example, a failed
            // add (JSON containing "add") with status 3 shows the unselected star and the
            // save-error dialog.
            if (status!=0) {

                if (json.contains("add")) {

                    imagen.setImageResource(R.drawable.favorito_noselec);

                }else{

                    // The exact substring "\"type\": 1", with one space, picks the reel-style
                    // selected icon for a failed removal.
                    if (json.contains("\"type\": 1")) {
                        imagen.setImageResource(R.drawable.favorito_selec_reel);
                    }else {
                        imagen.setImageResource(R.drawable.favorito_selec);
                    }

                }

                if (json.contains("add")) {
                    Utilidades.DialogoInfo(contexto,"",contexto.getString(R.string.errorguardarfavoritos));
                }else{
                    Utilidades.DialogoInfo(contexto,"",contexto.getString(R.string.errorborrarfavoritos));
                }

            }else{

                // On success, the id is added to or removed from the in-memory favourites, which
                // are then stored.
                if (json.contains("add")) {

                    favoritos.buttons.add(id);
                    imagen.setImageResource(R.drawable.favorito_selec_reel);

                }else{

                    favoritos.buttons.remove(id);
                    imagen.setImageResource(R.drawable.favorito_noselec);
                }

                Utilidades.GrabaFavoritos(contexto,favoritos);

            }
        }

    }

    class ObtieneMenuTask extends AsyncTask<String, Void, String> {

        ObtieneMenuTask() {
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Fetches the private menu only with a stored token, and stores it only when it is
         * non-empty, so a failed fetch keeps the previous menu.
         */
        @Override
        protected String doInBackground(String... urls) {

            Log.d(TAG,"ObtieneMenuTask");

            SharedPreferences prefs=IntranetActivity.this.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
            String mitoken=prefs.getString("mitoken","");

            if (Utilidades.CadenaValida(mitoken)){

                token=mitoken;

                List listamenu = Utilidades.ObtenerMenuPrivado(contexto,token);

                if ((listamenu!=null)&&(listamenu.size()>0)){

                    Log.d(TAG,"lista menu privado size: " + listamenu.size());

                    Utilidades.GrabaMenuPrivado(contexto,listamenu);

                }

            }


            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            // Rebuilds the drawer from the stored login flag unless the activity is finishing.
            if (!IntranetActivity.this.isFinishing()) {

                boolean logueado=contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE).getBoolean("logueado",false);
                Utilidades.AsignaMenu(contexto,logueado);

                Utilidades.InicializaMenu(contexto,false,false,true,pickMedia);

            }

        }

    }

    private class TaskCreaFragments extends AsyncTask<String, Void, String> {

        TaskCreaFragments() {}

        @Override
        protected void onPreExecute() {
        }

        /**
         * Only builds the three fragment objects on the worker thread; onPostExecute attaches them
         * on the main thread, since transactions must be committed there.
         */
        @Override
        protected String doInBackground(String... urls) {

            fragcontactos = new ContactosFragment();

            fragInbox = InboxFragment.newInstance(true);
            fragFavoritos = new FavoritosFragment();

            return null;

        }

        @Override
        protected void onPostExecute(String result) {

            // Three separate transactions, so each container is filled independently of the
            // others.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentcontactos, fragcontactos,"ContactosFragment").commitAllowingStateLoss();


            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentinbox, fragInbox,"InboxFragment").commitAllowingStateLoss();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmentfavoritos, fragFavoritos,"FavoritosFragment").commitAllowingStateLoss();

        }

    }

}
