/*
 * Runs the app's home screen: it shows the public reel fragment, wires the bottom-bar buttons and
 * side menu, and starts background AsyncTasks that fetch data and cache it in the "preferencias"
 * SharedPreferences. onCreate resets several stored flags, then starts the version check,
 * push-token registration, the link download and a delayed credential re-check followed by the
 * helpdesk download. If the launch intent carries push data, it processes that push. onResume
 * refreshes company data, the public reel and the menus. When the public reel refresh finishes, it
 * re-runs ProcesarPush for a push that has not yet opened anything. The tasks share the token
 * field, datapush, push_lanzado and fragReel with the activity.
 */
package norvivex.ltc;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MainActivity extends AppCompatActivity {

    static String TAG = "MainActivity";
    Context contexto;
    long lastPressedTime;
    /**
     * True while the public reel is the visible home content. When false, the back key calls
     * RetornaHome instead of starting the double-press exit.
     */
    boolean en_home = true;
    /**
     * Session token shared by the inner tasks. ObtieneTokenTask and ObtieneListaPrivadaTask write
     * it on pool threads. ObtieneMenuTask and ObtieneUsuariosTask read it. They all run on
     * THREAD_POOL_EXECUTOR, so whether a reader sees a fresh value depends on which task finishes
     * first.
     */
    String token = null;
    ImageLoader imageLoader;
    /**
     * Snapshot of the "logueado" preference taken in onCreate. It is used by the delayed user
     * check and by onConfigurationChanged. Other methods re-read the preference each time.
     */
    boolean logueado;
    /**
     * Public reel list. onCreate loads it from the cache. ObtieneListaPublicaTask replaces it with
     * the server list, or reloads the cache when the server returns nothing.
     */
    List<ElementoReel> listareelpublico;
    /**
     * Push parsed from the "datapush" intent extra. It stays set so that ObtieneListaPublicaTask
     * can retry ProcesarPush after the reel refresh.
     */
    DataFirebase datapush;
    /**
     * Set once any push target has been opened. Each search loop in ProcesarPush and
     * ObtieneListaPrivadaTask checks it, so one push opens at most one screen per pass.
     */
    boolean push_lanzado = false;
    /**
     * Guards the push-timing statistic so it is sent once per activity instance, even when
     * ProcesarPush runs again after a reel refresh.
     */
    boolean estadisticapush_realizada = false;

    /**
     * Photo picker launcher handed to Utilidades.InicializaMenu. It is registered in onCreate
     * because AndroidX requires registerForActivityResult to be called before the activity reaches
     * STARTED.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /**
     * Home fragment. It is created on a fresh start, or found by its tag "ReelPublicFragment"
     * after recreation. The same tag is used in every replace call, so the lookup keeps working.
     */
    ReelPublicFragment fragReel;
    InboxFragment fragInbox;
    MyBroadcastReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_menu);

        contexto = this;

        //---------------------------------------------------------------------
        //Todo Quitamos recordatorio Intranet
        //---------------------------------------------------------------------
        SharedPreferences pref  = getSharedPreferences("preferencias", MODE_PRIVATE);
        // Clears the salidaintranet flag at each start, so ProcesoFalloSesion does not show the
        // session-expired dialog because of a value left over from an earlier run.
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("salidaintranet",false);
        editor.apply();

        //---------------------------------------------------------------------
        //Todo Política de VM sin restricciones
        //---------------------------------------------------------------------
        StrictMode.VmPolicy.Builder builder = new   StrictMode.VmPolicy.Builder();
        // Installs a VmPolicy built with no detections or penalties. This replaces any VM policy
        // that was set before for the process.
        StrictMode.setVmPolicy(builder.build());

        // The screen_type resource selects the orientation. Only builds where it reads "phone" are
        // locked to sensor portrait.
        if(this.getString(R.string.screen_type).contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        //---------------------------------------------------------------------
        //TODO galeria interna
        //---------------------------------------------------------------------

        // Registers a photo picker activity launcher in single-select mode.
        pickMedia =
                registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), new ActivityResultCallback<Uri>() {
                    @Override
                    public void onActivityResult(Uri uri) {
                        // Callback is invoked after the user selects a media item or closes the
                        // photo picker.
                        Log.d("PhotoPicker", "galeria - retorno callback");
                    }
                });


        //---------------------------------------------------------------------
        //TODO Setup status bar
        //---------------------------------------------------------------------
        Utilidades.TextoBarraEstado(this, false);
        // Sets the status bar colour to a light grey. The false argument passed to
        // TextoBarraEstado just above goes with that light background.
        Utilidades.CambiaColorBarraEstado(contexto,"#F8F8F8");


        //---------------------------------------------------------------------
        //Reseteo Mi Token
        //---------------------------------------------------------------------
        SharedPreferences prefs = contexto.getSharedPreferences("preferencias", MODE_PRIVATE);
        SharedPreferences.Editor editor2 = prefs.edit();
        // Clears the stored mitoken at each start. Until it is written again,
        // ObtieneListaPrivadaTask and ActualizaUsuarioTask fall back to logging in with the stored
        // email and pass, and TaskEnviarImagen skips the upload.
        editor2.putString("mitoken","");
        editor2.apply();

        // Reads the login flag once here. The delayed user check below uses this value, not a
        // fresh read.
        logueado = prefs.getBoolean("logueado",false);

        InicializaImageLoader();

        //---------------------------------------------------------------------
        //Recuperamos preferencia tipo vista lista
        //---------------------------------------------------------------------

        tipolista = prefs.getInt("tipolista",0);

        // On a fresh start the fragment is created and committed. After recreation the
        // FragmentManager has already restored it, so only the reference is looked up. A new
        // instance here would stack a second fragment.
        if(savedInstanceState ==null) {

            listareelpublico = Utilidades.RecuperaReelPublico(contexto);

            fragReel = new ReelPublicFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.fragmenthome, fragReel,"ReelPublicFragment").commitAllowingStateLoss();
        }
        else {
            fragReel = (ReelPublicFragment) getSupportFragmentManager().findFragmentByTag("ReelPublicFragment");
        }

        //---------------------------------------------------------------------
        //TODO Chequeo de versión
        //---------------------------------------------------------------------
        TaskCheckeoVersion tasktest = new TaskCheckeoVersion("0");
        // The "0" argument makes TaskCheckeoVersion call ActualizaVersion with false when it
        // finishes.
        tasktest.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //---------------------------------------------------------------------
        //TODO Chequeo usuario y helpdesk
        //---------------------------------------------------------------------
        Handler handler1 = new Handler();
        // Runs 100 ms after onCreate. It does nothing offline or when logged out. Otherwise it
        // re-validates the stored credentials and schedules the helpdesk download 2 s later, so
        // that task starts about 2.1 s after onCreate.
        handler1.postDelayed(new Runnable() {
            public void run() {

                if(Utilidades.checkConex(contexto) != Utilidades.NOINTERNET) {

                    if((fragReel!=null) && logueado) {

                        Log.v(TAG, "Chequeo si usuario valido");
                        SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
                        String email = prefs.getString("email","");
                        String pass = prefs.getString("pass","");

                        // ChequeoUsuario runs only when both stored credentials pass CadenaValida.
                        // The helpdesk download below is scheduled either way.
                        if(Utilidades.CadenaValida(email) && Utilidades.CadenaValida(pass)) {
                            ChequeoUsuario(email,pass);
                        }

                        Handler handler2 = new Handler();
                        handler2.postDelayed(new Runnable() {
                            public void run() {

                                TaskHelpDesk tashelpdesk = new TaskHelpDesk();
                                tashelpdesk.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                            }
                        }, 2000L);
                    }
                }
            }
        }, 100L);

        //---------------------------------------------------------------------
        //TODO Registro inicial para push
        //---------------------------------------------------------------------
        TaskRegistroInicialPush task = new TaskRegistroInicialPush();
        // Registers the push token on a pool thread. It only contacts the server when the Firebase
        // token differs from the stored "pushtoken".
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //---------------------------------------------------------------------
        //TODO en el caso de llegada por push procesamos
        //---------------------------------------------------------------------
        Bundle bundle = getIntent().getExtras();
        // A launch from a notification carries the push as JSON under "datapush". Without that
        // extra, nothing here runs.
        if (bundle != null) {

            String jsonpush = bundle.getString("datapush");
            if(Utilidades.CadenaValida(jsonpush)) {

                Gson gson = new Gson();
                // The parsed push is kept in datapush so that ObtieneListaPublicaTask can retry it
                // after the reel refresh. ProcesarPush also runs now, against the cached reels.
                datapush = gson.fromJson(jsonpush, DataFirebase.class);
                ProcesarPush(datapush);

                Utilidades.Estadisticas(contexto, "OS Push - Click", null);
            }
        }

        //---------------------------------------------------------------------
        //TODO descarga de links
        //---------------------------------------------------------------------
        TaskObtieneLinks tasklinks = new TaskObtieneLinks();
        // Downloads the external-link list and caches it under "listalinks". Nothing on this
        // screen waits for the result.
        tasklinks.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        //---------------------------------------------------------------------
        //Todo Refrescamos notificaciones
        //---------------------------------------------------------------------
        RefrescaNotificaciones();

        //---------------------------------------------------------------------
        //TODO borrado base de datos agenda una vez por version de la app
        //---------------------------------------------------------------------
        try {

            // The reset key includes versionName, so the user list and its update date are cleared
            // once for each new versionName. Later starts of the same version find the flag set
            // and skip the reset.
            PackageInfo pInfo = contexto.getPackageManager().getPackageInfo(contexto.getPackageName(), 0);

            if(!prefs.getBoolean("reseteadadatabase"+pInfo.versionName,false)) {

                Log.d(TAG, "Reset de base de datos");
                editor2.putString("listausuarios","");
                editor2.putString("fechaactualiza","");
                editor2.putBoolean("reseteadadatabase"+pInfo.versionName,true);
                editor2.apply();
            }
            else {
                Log.d(TAG, "NO reset de base de datos");
            }
        } catch (Exception e ) {
            e.printStackTrace();
        }

        //---------------------------------------------------------------------
        //TODO Procesamos layout inferior
        //---------------------------------------------------------------------
        LinearLayout botoncentros = ((Activity) contexto).findViewById(R.id.LayoutCentros);

        // The map button opens MapaActivity only when checkConex reports a connection. Otherwise
        // it shows an info dialog.
        if(botoncentros != null) {
            botoncentros.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(Utilidades.checkConex(contexto) != Utilidades.NOINTERNET) {

                        final Intent intent = new Intent(contexto, MapaActivity.class);
                        contexto.startActivity(intent);
                    }
                    else {
                        Utilidades.DialogoInfo(contexto,contexto.getString(R.string.atencion),contexto.getString(R.string.senecesitaconexionparamapa));
                    }
                }
            });
        }

        LinearLayout botoninbox = ((Activity) contexto).findViewById(R.id.LayoutInbox);

        // Each tap records a statistic and opens NotificacionesActivity with esintranet false.
        if(botoninbox != null) {
            //---------------------------------------------------------------------
            //TODO Creamos fragment de notificaciones y abrimos la pantalla de notificaciones
            //---------------------------------------------------------------------
            fragInbox = InboxFragment.newInstance(false);

            botoninbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    Utilidades.Estadisticas(contexto,"Entrada en Notificaciones",null);

                    final Intent intent = new Intent(contexto, NotificacionesActivity.class);
                    intent.putExtra("esintranet",false);
                    contexto.startActivity(intent);
                }
            });
        }

        //---------------------------------------------------------------------
        //TODO Chequeo Permisos Notificaciones
        //---------------------------------------------------------------------
        Handler handlerpermisopush = new Handler();
        // Runs 1 s after onCreate. The permission request is made only above S_V2, that is API 33
        // and later, where POST_NOTIFICATIONS is a runtime permission.
        handlerpermisopush.postDelayed(new Runnable() {
            public void run() {

                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {

                    if (!MainActivity.this.shouldShowRequestPermissionRationale(String.valueOf(PERMISSION_REQUEST_CODE))) {
                        getNotificationPermission();
                    }
                }

            }
        }, 1000L);
    }

    /**
     * Puts the same fragReel instance back into the home container and marks the home as visible.
     * commitAllowingStateLoss lets this run from onKeyDown without throwing after state has been
     * saved.
     */
    void RetornaHome() {

        getSupportFragmentManager().beginTransaction().replace(R.id.fragmenthome, fragReel,"ReelPublicFragment").commitAllowingStateLoss();
        en_home = true;
    }

    /**
     * Starts ObtieneTokenTask with aintranet false. The result is handled in that task's
     * onPostExecute, which can reset the login state or show a dialog.
     */
    void ChequeoUsuario(String correo,String pass) {

        Log.d(TAG,"ChequeoUsuario");

        ObtieneTokenTask tasktoken = new ObtieneTokenTask(correo, pass,false);
        tasktoken.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Opens the screen a push points to. First it sends the timing statistic once and marks the
     * stored copy of this push as read. For click_action "url" it opens the web viewer. For
     * "section" it opens the helpdesk, or the first reel entry whose idStats matches the section,
     * searching public then private. If neither matches, it fetches the private reel, or for a
     * logged-out user opens a synthetic entry.
     */
    void ProcesarPush(DataFirebase push) {

            // The statistic is sent at most once per activity, even though ProcesarPush can run
            // again from ObtieneListaPublicaTask.
            if (!estadisticapush_realizada) {

                Utilidades.TaskTiempoPushEstadistica task = new Utilidades.TaskTiempoPushEstadistica(contexto,push.id_push,push.userId,push.tiempo_recepcion);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                estadisticapush_realizada = true;
            }

            // Finds the stored push with the same id_push, sets leido, and saves the whole list.
            // Only the first match is changed. With no match nothing is saved.
            ArrayList<DataFirebase> lista_push = Utilidades.RecuperaListaPush(contexto);
            for(int i=0; i < lista_push.size(); i++) {

                if(lista_push.get(i).id_push.contentEquals(push.id_push)) {
                    lista_push.get(i).leido = true;
                    Utilidades.GrabaListaPush(contexto,lista_push);
                    break;
                }
            }

            // click_action is compared in lower case, so "URL" and "url" both match. Any other
            // value opens nothing.
            if (Utilidades.CadenaValida(push.click_action))  {

                if (push.click_action.toLowerCase().contentEquals("url") && Utilidades.CadenaValida(push.url)) {
                    Intent intenweb = new Intent(contexto, VisorWebActivity.class);
                    intenweb.putExtra("web", push.url);
                    intenweb.putExtra("titulo", push.title);
                    startActivity(intenweb);
                    push_lanzado = true;
                }

                // Reads a fresh login flag here, not the field, because the push may be processed
                // long after onCreate.
                if (push.click_action.toLowerCase().contentEquals("section") && Utilidades.CadenaValida(push.section)) {

                    Log.d(TAG,"push - hay section: " + push.section);
                    SharedPreferences prefs = contexto.getSharedPreferences("preferencias", MODE_PRIVATE);
                    boolean logueado = prefs.getBoolean("logueado", false);
                    Usuario usuario = Utilidades.RecuperaUsuario(contexto);

                    // The helpdesk screen is chosen only for a logged-in user whose stored Usuario
                    // has ticketing_button set and whose section is "helpdesk" in any case. Every
                    // other section goes to the reel search.
                    if(logueado && usuario.ticketing_button && push.section.toLowerCase().contentEquals("helpdesk")) {

                        final Intent intentHelpDesk = new Intent(contexto, TicketingActivity.class);
                        intentHelpDesk.putExtra("esintranet", false);
                        contexto.startActivity(intentHelpDesk);
                        push_lanzado = true;
                    }
                    else {

                        Log.d(TAG,"push - antes publico - hay section: " + push.section);
                        // Compares idStats and section in lower case. For example, section "News"
                        // matches an entry with idStats "news". The first match opens and the loop
                        // ends.
                        List<ElementoReel> listapublica = Utilidades.RecuperaReelPublico(contexto);
                        for (int i = 0; i < listapublica.size(); i++) {
                            if (listapublica.get(i).idStats.toLowerCase().contentEquals(push.section.toLowerCase())) {
                                Utilidades.RealizaAccionTipo(contexto, listapublica.get(i));
                                push_lanzado = true;
                                break;
                            }
                        }

                        // The private reel is searched button by button. The outer loop stops once
                        // push_lanzado is set, so a public match skips it entirely.
                        if (logueado) {
                            List<ReelPrivado> listaprivada = Utilidades.RecuperaReelPrivado(contexto);
                            for (int i = 0; i < listaprivada.size() && !push_lanzado; i++) {
                                for (int j = 0; j < listaprivada.get(i).buttons.size(); j++) {
                                    if (listaprivada.get(i).buttons.get(j).idStats.toLowerCase().contentEquals(push.section.toLowerCase())) {
                                        Utilidades.RealizaAccionTipo(contexto, listaprivada.get(i).buttons.get(j));
                                        push_lanzado = true;
                                        break;
                                    }
                                }
                            }

                            // Nothing cached matched, so ObtieneListaPrivadaTask downloads the
                            // private reel and repeats the search in its onPostExecute. It only
                            // starts when both stored credentials are valid.
                            if(!push_lanzado) {

                                String email = prefs.getString("email", "");
                                String pass = prefs.getString("pass", "");
                                if (Utilidades.CadenaValida(email) && Utilidades.CadenaValida(pass)) {
                                    ObtieneListaPrivadaTask task = new ObtieneListaPrivadaTask(push);
                                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                            }
                        }
                        else {
                            // Logged-out users with no public match get an ElementoReel built from
                            // the section, with type and idStats both set to it. RealizaAccionTipo
                            // then acts on the section name alone.
                            if (!push_lanzado) {
                                Log.d(TAG,"push - section: " + push.section);

                                ElementoReel elemento = new ElementoReel();
                                elemento.type = push.section;
                                elemento.idStats = push.section;
                                Utilidades.RealizaAccionTipo(contexto, elemento);
                                push_lanzado = true;
                            }
                        }
                        Log.d(TAG,"push - despues publico - hay section: " + push.section);
                    }
                }
            }
    }

    /**
     * Request code shared by the permission request and the switch in onRequestPermissionsResult.
     */
    final int PERMISSION_REQUEST_CODE = 112;
    /**
     * Asks for POST_NOTIFICATIONS on API 33 and later. Earlier versions grant notifications
     * without a runtime request, so the call is skipped there. Any exception is swallowed.
     */
    public void getNotificationPermission() {

        try {

            int currentversion = Build.VERSION.SDK_INT;
            if(currentversion > Build.VERSION_CODES.S_V2) {
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.POST_NOTIFICATIONS},PERMISSION_REQUEST_CODE);
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Only logs for other request codes. For PERMISSION_REQUEST_CODE the grant result is not acted
     * on, so a denial changes nothing on this screen.
     */
    public void onRequestPermissionsResult(int     requestCode,
                                           String[]    permissions,
                                           int[]    grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_CODE: {

                if (grantResults.length > 0) {
                    // If request is cancelled, the result arrays are empty.
                }
                break;
            }
            default:
                Log.d(TAG,"onRequestPermissionsResult");
        }
    }

    /**
     * The menu key is consumed. Back closes an open drawer first, then returns to the home
     * fragment, then needs a second press within 2 s to finish. Any exception during this falls
     * through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if(keyCode ==KeyEvent.KEYCODE_MENU) {
            return true;
        }

        if(keyCode ==KeyEvent.KEYCODE_BACK) {

            try {

                Utilidades.CerrarTeclado(contexto);

                DrawerLayout drawer = findViewById(R.id.drawer_layout);
                // Either drawer side counts. Closing all drawers consumes the key, so the exit
                // logic below is not reached on that press.
                if (drawer.isDrawerOpen(Gravity.RIGHT) || drawer.isDrawerOpen(Gravity.LEFT)) {

                    drawer.closeDrawers();
                    return true;
                }

                if(!en_home) {
                    RetornaHome();
                    return true;
                }

                // Exits when this press comes within 2000 ms of the stored time. Example: a first
                // press at event time 10000 stores 10000 and shows the toast. A second press whose
                // down time is 11500 gives 1500 < 2000, so finish runs. A press at 12500 gives
                // 2500, so the toast shows again and the timer restarts.
                if (event.getDownTime() - lastPressedTime < 2000)
                {
                    finish();
                }
                else
                {
                    Toast.makeText(getApplicationContext(), getString(R.string.pulsesalir),
                            Toast.LENGTH_SHORT).show();
                    lastPressedTime = event.getEventTime();

                    return false;
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Sets up the shared Universal Image Loader singleton. Images with an empty URI, or that fail
     * to load, show the vacio drawable. Images are cached in memory and on disk. The imageLoader
     * field is later passed to Utilidades.SubirImagen.
     */
    void InicializaImageLoader() {

        imageLoader = ImageLoader.getInstance();

        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.vacio)
                .showImageOnFail(R.drawable.vacio)
                .cacheInMemory(true)
                .cacheOnDisc(true)
                .build();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(defaultOptions)
                .build();
        ImageLoader.getInstance().init(config);
    }

    //region PROCESS
    //---------------------------------------------------------------------
    //TODO REGISTRO INICIAL PUSH
    //---------------------------------------------------------------------
    private class TaskRegistroInicialPush extends AsyncTask<String, Void, String> {

        TaskRegistroInicialPush() {
        }
        @Override
        protected void onPreExecute() {
        }

        /**
         * Gets the current Firebase token and compares it with the one stored under "pushtoken".
         * Only a non-empty, changed token is stored and registered: as "guest" when logged out, or
         * for the stored Usuario when logged in. It is skipped when that Usuario is null.
         */
        @Override
        protected String doInBackground(String... urls) {
            try {
                String token = FirebaseInstanceId.getInstance().getToken();
                Log.d(TAG, "Chequeo Firebase token: " + token);

                SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
                String pushtoken = prefs.getString("pushtoken", "");

                // The new token is saved before registering. A later start with the same token
                // therefore takes the "no registration needed" branch whatever the registration
                // returned.
                if (Utilidades.CadenaValida(token) && !pushtoken.contentEquals(token)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pushtoken", token);
                    editor.apply();

                    boolean logueado = prefs.getBoolean("logueado", false);
                    if (!logueado) {
                        Utilidades.RegistroPush(contexto, "guest", token);
                        Log.v(TAG, "Firebase - Registro Invitado");

                    } else {
                        Usuario usuario = Utilidades.RecuperaUsuario(contexto);
                        if (usuario != null) {
                            Utilidades.RegistroPushUsuario(contexto, usuario, token);
                        }
                    }
                }
                else {
                    Log.d(TAG, "Firebase - No es necesario registro");
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(String erespuesta) {

        }
    }

    //---------------------------------------------------------------------
    //TODO OBTENER DE LINKS
    //---------------------------------------------------------------------
    private class TaskObtieneLinks extends AsyncTask<String, Void, String> {

        TaskObtieneLinks() {
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {
            try {

                // Builds the request from Utilidades.urlbase plus the method, the device language
                // and a fixed app parameter. With a Spanish locale, for example, the language part
                // is "&lang=es".
                String url = Utilidades.urlbase + "method=android_open_in_external_app";
                String mlang = "&lang=" + Locale.getDefault().getLanguage();
                String murl =  url  + mlang;

                String app = "&app=gri";
                murl +=  app;

                Log.d(TAG, "url links: " + murl);

                String respuestacadena = null;
                respuestacadena = Utilidades.PeticionServicio(contexto, murl, false);
                Gson gson = new Gson();
                // A null response throws here and ends up in the catch. An empty one skips
                // parsing, so the cached list is kept.
                if (!respuestacadena.isEmpty()) {

                    Log.d(TAG, "json links: " + respuestacadena);

                    RespuestaLinks respuesta = gson.fromJson(respuestacadena, new TypeToken<RespuestaLinks>() {
                    }.getType());

                    if (respuesta != null) {
                        // The cache is overwritten only when status is 1 and message has at least
                        // one entry. An empty or failed answer leaves the previous "listalinks" in
                        // place.
                        if (respuesta.status == 1) {
                            if (respuesta.message.size() > 0) {

                                Log.d(TAG, "lista links size:" + respuesta.message.size());
                                SharedPreferences.Editor editor = contexto.getSharedPreferences("preferencias", MODE_PRIVATE).edit();
                                editor.putString("listalinks", new Gson().toJson(respuesta.message));
                                editor.apply();
                            }
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        protected void onPostExecute(String nose) {
        }
    }

    /**
     * Checks the stored credentials. doInBackground requests a token and, on status 0 with a valid
     * token, stores it in the shared token field and loads the user. With no response it tries a
     * web login instead. onPostExecute clears the login on status -1, and shows a dialog or the
     * session-failure path when no user was obtained.
     */
    class ObtieneTokenTask extends AsyncTask<String, Void, String> {

        String correo,pass;
        String contenidohtml = null;
        Utilidades.RespuestaToken  respuestatoken ;
        Usuario usuario;
        ProgressBar progressEntrar;
        boolean aintranet;

        ObtieneTokenTask(String mail,String clave,boolean enintranet ) {
            correo = mail;
            pass = clave;
            aintranet = enintranet;
        }
        protected void onPreExecute() {

        }

        protected String doInBackground(String... urls) {

            Log.d(TAG,"ObtieneTokenTask");

            //--------------------------------------------------------------------------------------------------------------------
            //TODO Vemos ACCESO WOLKVOX
            //--------------------------------------------------------------------------------------------------------------------
            respuestatoken = Utilidades.ObtieneToken(contexto,correo,pass,false);

            // Only status 0 with a non-empty result.token counts as success. Then the token is
            // copied into the activity's token field and the Usuario is loaded with
            // result.username.
            if(respuestatoken !=null && respuestatoken.status==0) {

                if(respuestatoken.result != null) {

                    if(respuestatoken.status==0 &&  Utilidades.CadenaValida(respuestatoken.result.token)) {

                        token = respuestatoken.result.token;

                        String tokenFCM = FirebaseInstanceId.getInstance().getToken();
                        Log.d(TAG, "Chequeo Firebase token: " + tokenFCM);
                        usuario = Utilidades.ObtieneUsuario(contexto, respuestatoken.result.username,token);
                    }
                }
            }
            else if(respuestatoken==null) {

                //todo validación contra la web, quizás tiene el usuario entrada en la web pero no dentro de wolkvox
                contenidohtml = Utilidades.ObtieneHTML(contexto, correo, pass);
                // Fallback used only when ObtieneToken returned null. The HTML counts as a login
                // only when it is non-empty and contains "body" in any case. Anything else leaves
                // usuario null.
                if (!Utilidades.CadenaValida(contenidohtml) || !contenidohtml.toLowerCase().contains("body")) {
                    contenidohtml = null;
                }
                else {

                    // A web-only login builds a minimal Usuario with the e-mail as username and
                    // guid "-1", and saves it as the current user.
                    usuario = new Usuario();
                    usuario.username = correo;
                    usuario.guid = "-1";

                    Utilidades.GrabaUsuario(contexto, usuario);
                }
            }

            try {

                if(respuestatoken!=null) {
                    Log.d(TAG, "status: " + respuestatoken.status);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String erespota) {

            if(respuestatoken!=null) {

                // Status -1 logs the user out locally: it clears logueado, the stored user and the
                // stored HTML, then rebuilds the menu in its logged-out form.
                if(respuestatoken.status==-1) {

                    Log.d(TAG, "respuestatoken.status ==-1");

                    SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("logueado",false);
                    editor.putString("usuariocompleto","");
                    editor.putString("contenidohtml","");
                    editor.apply();

                    Utilidades.AsignaMenu(contexto,false);
                }
            }

            // A null usuario means neither login path succeeded. Offline, the no-connection dialog
            // shows. Online, ProcesoFalloSesion runs, which shows the expired-session dialog only
            // if salidaintranet is set.
            if(usuario==null) {
                try {
                    if (Utilidades.checkConex(contexto)==Utilidades.NOINTERNET) {

                        Utilidades.DialogoInfo(contexto, getString(R.string.sinconexion), getString(R.string.senecesitaconexionainternetparainiciarsesion));
                    } else {
                        ProcesoFalloSesion();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    //---------------------------------------------------------------------
    //TODO OBTENER LISTA PRIVADO
    //---------------------------------------------------------------------

    class ObtieneListaPrivadaTask extends AsyncTask<String, Void, String> {

        /**
         * The push whose section is searched in onPostExecute once the private reel has been
         * refreshed.
         */
        DataFirebase push;

        ObtieneListaPrivadaTask(DataFirebase mpush) {
            push = mpush;
        }

        protected void onPreExecute() {

        }

        /**
         * Uses the stored mitoken when valid. Otherwise it logs in with the stored credentials,
         * and only a non-null token overwrites the shared field. A new private reel is saved only
         * when the download is not null, so a failure keeps the cached one.
         */
        protected String doInBackground(String... urls) {

            Log.d(TAG,"ObtieneListaPrivadaTask");

            SharedPreferences prefs = contexto.getSharedPreferences("preferencias", MODE_PRIVATE);

            String mitoken = prefs.getString("mitoken","");
            if(Utilidades.CadenaValida(mitoken)) {

                token = mitoken;
            }
            else {

                String email = prefs.getString("email","");
                String pass = prefs.getString("pass","");
                if(Utilidades.CadenaValida(email) && Utilidades.CadenaValida(pass)) {
                    Utilidades.RespuestaToken  respuesta = Utilidades.ObtieneToken(contexto,email,pass,false);

                    if(respuesta!=null) {

                        if(respuesta.result != null) {
                            if (respuesta.result.token != null) {
                                token = respuesta.result.token;
                            }
                        }
                    }
                }
            }

            List<ReelPrivado> listareelprivado = Utilidades.ObtenerReelPrivados(contexto,token);
            if (listareelprivado != null) {
                Utilidades.GrabaReelPrivado(contexto,listareelprivado);
            }

            return null;
        }

        /**
         * Repeats the private-reel search of ProcesarPush on the refreshed data. If nothing
         * matches, it opens a synthetic entry built from the section, so this path always ends
         * with push_lanzado set.
         */
        protected void onPostExecute(String erespuesta) {

            List<ReelPrivado> listapublica = Utilidades.RecuperaReelPrivado(contexto);
            for (int i = 0; i < listapublica.size() && !push_lanzado; i++) {
                for (int j = 0; j < listapublica.get(i).buttons.size(); j++) {
                    if (listapublica.get(i).buttons.get(j).idStats.toLowerCase().contentEquals(push.section.toLowerCase())) {
                        Utilidades.RealizaAccionTipo(contexto, listapublica.get(i).buttons.get(j));
                        push_lanzado = true;
                        break;
                    }
                }
            }

            if(!push_lanzado) {

                Log.d(TAG,"push - section: " + push.section);

                ElementoReel elemento = new ElementoReel();
                elemento.type = push.section;
                elemento.idStats = push.section;
                Utilidades.RealizaAccionTipo(contexto, elemento);
                push_lanzado = true;
            }
        }
    }

    /**
     * Registered in onResume for the message-received action. Each broadcast refreshes the unread
     * counters and the launcher badge.
     */
    private class MyBroadcastReceiver extends  BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RefrescaNotificaciones();
        }
    }

    //---------------------------------------------------------------------
    //TODO DATOS EMPRESA
    //---------------------------------------------------------------------
    class ObtieneDatosEmpresaTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        /**
         * Downloads company data and saves it only when the result is not null, so a failed
         * request keeps the cached copy.
         */
        protected String doInBackground(String... urls) {

            Log.v(TAG,"ObtieneDatosEmpresaTask");

            Utilidades.DatosEmpresa respuesta = Utilidades.ObtieneDatosMapNuevo(contexto);

            if (respuesta != null) {
                Utilidades.GrabaDatosEmpresa(contexto,respuesta);
            }

            return null;
        }

        protected void onPostExecute(String erespuesta) {
        }
    }

    //---------------------------------------------------------------------
    //TODO LISTA PUBLICA
    //---------------------------------------------------------------------
    class ObtieneListaPublicaTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        /**
         * Prefers the server list. A null or empty answer falls back to the cached reel, so the
         * screen keeps its last content when offline.
         */
        protected String doInBackground(String... urls) {

            Log.v(TAG,"ObtieneListaPublicaTask");

            listareelpublico = Utilidades.ObtenerReelPublico(contexto);
            if (listareelpublico != null && listareelpublico.size()>0) {
                Utilidades.GrabaReelPublico(contexto,listareelpublico);
            }
            else {
                listareelpublico = Utilidades.RecuperaReelPublico(contexto);
            }
            return null;
        }

        protected void onPostExecute(String erespuesta) {

            Log.d(TAG,"lista reel size: " + listareelpublico.size());

            // The fragment is only created or refreshed while the activity is not finishing.
            // Creating it here covers the case where no fragment was found after recreation.
            if(!isFinishing()) {

                if ((fragReel == null)) {
                    fragReel = new ReelPublicFragment();
                    getSupportFragmentManager().beginTransaction().replace(R.id.fragmenthome, fragReel,"ReelPublicFragment").commitAllowingStateLoss();
                } else {
                    fragReel.RefrescaLista();
                }
            }

            // The swipe spinner is stopped even when the activity is finishing, as long as a
            // fragment exists.
            if (fragReel != null) {
                fragReel.swipeLayout.setRefreshing(false);
            }

            // Retries a push that opened nothing yet, now against the refreshed public reel. This
            // runs after every refresh until push_lanzado is set.
            if(datapush !=null && !push_lanzado) {
                ProcesarPush(datapush);
            }
        }
    }

    //---------------------------------------------------------------------
    //TODO MENU
    //---------------------------------------------------------------------
    class ObtieneMenuTask extends AsyncTask<String, Void, String> {

        protected void onPreExecute() {
        }

        /**
         * Saves the public menu when it is non-empty. The private menu is fetched with the shared
         * token only when logged in. Empty or null answers keep what was cached.
         */
        protected String doInBackground(String... urls) {

            Log.d(TAG,"ObtieneMenuTask");

            List<MenuPrivado> menupublico = Utilidades.ObtenerMenuPublico(contexto);
            if (menupublico != null && menupublico.size()>0) {
                Log.d(TAG,"lista menu publico size: " + menupublico.size());
                Utilidades.GrabaMenuPublico(contexto,menupublico);
            }

            SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
            boolean logueado = prefs.getBoolean("logueado",false);

            if(logueado) {

                List<MenuPrivado> menuprivado = Utilidades.ObtenerMenuPrivado(contexto,token);
                if (menuprivado != null && menuprivado.size() > 0) {
                    Log.d(TAG, "lista menu privado size: " + menuprivado.size());
                    Utilidades.GrabaMenuPrivado(contexto, menuprivado);
                }
            }

            return null;
        }

        /**
         * Rebuilds the side menu from fresh preferences. For logged-in users it also starts the
         * pass-data task. All of this is skipped while finishing.
         */
        protected void onPostExecute(String erespuesta) {

            if(!isFinishing()) {

                SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
                boolean logueado = prefs.getBoolean("logueado",false);

                Utilidades.AsignaMenu(contexto,logueado);
                Utilidades.InicializaMenu(contexto, false, false, true, pickMedia);

                if(logueado) {
                    Utilidades.RecuperaDatosPkPassTask task = new Utilidades.RecuperaDatosPkPassTask(contexto);
                    task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }
    }

    /**
     * Registers the notification receiver, then refreshes the counters, the menu, company data,
     * the public reel and the menus on every resume. The three tasks run in parallel on the thread
     * pool, in no fixed order.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG,"onResume");

        try {
            // Each resume creates and registers a new receiver. onPause unregisters the current
            // one, so the two calls pair up.
            IntentFilter filter = new IntentFilter();
            filter.addAction("gonvarri.onMessageReceived");
            receiver = new MyBroadcastReceiver();
            registerReceiver(receiver, filter);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        RefrescaNotificaciones();

        SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
        boolean logueado = prefs.getBoolean("logueado",false);

        Utilidades.AsignaMenu(contexto,logueado);
        Utilidades.InicializaMenu(contexto,false,false,true , pickMedia );

        ObtieneDatosEmpresaTask taskdatosempresa = new ObtieneDatosEmpresaTask();
        taskdatosempresa.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ObtieneListaPublicaTask  tasklistapublica = new ObtieneListaPublicaTask();
        tasklistapublica.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        ObtieneMenuTask taskmenu = new ObtieneMenuTask();
        taskmenu.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Shows the expired-session dialog if salidaintranet was set while the activity was
        // paused.
        ProcesoFalloSesion();
    }

    /**
     * Unregisters the receiver registered in onResume. receiver stays null if registration failed
     * before it was created.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (receiver != null) unregisterReceiver(receiver);
    }

    /**
     * Runs only when salidaintranet is true. It clears the flag first, so the dialog and logout
     * happen once per set. After 1000 ms it shows the expired-session dialog and calls
     * CerrarSesion on the UI thread.
     */
    void ProcesoFalloSesion() {

        SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);

        boolean salidaintranet = prefs.getBoolean("salidaintranet",false);

        if(salidaintranet) {

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("salidaintranet",false);
            editor.apply();
            // The Handler is created inside runOnUiThread so that it binds to the main looper. The
            // delayed work then runs on the main thread.
            runOnUiThread(new Runnable() {

                public void run() {

                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    DialogoFalloSesion();
                                    Utilidades.CerrarSesion(contexto);
                                }
                            });
                        }
                    }, 1000L);
                }
            });
        }
    }
    /**
     * Shows a cancelable dialog built from info_mensaje with the expired-session title and the
     * invalid-credentials message. Its go-to button and layout are hidden, so only the close
     * button remains.
     */
    public void DialogoFalloSesion() {

        Log.d(TAG,"DialogoFalloSesion");

        final Dialog dialognotificacion = new Dialog(contexto,R.style.AppThemeBlanco);
        dialognotificacion.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialognotificacion.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialognotificacion.setContentView(R.layout.info_mensaje);
        dialognotificacion.setCancelable(true);
        dialognotificacion.getContext();
        dialognotificacion.setCanceledOnTouchOutside(true);

        // On API 30 and later, the insets controller sets light status bars, which gives dark
        // icons on the transparent background. Older versions clear all system UI visibility flags
        // instead.
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.R) {
            dialognotificacion.getWindow().getDecorView().getWindowInsetsController().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
        else {
            dialognotificacion.getWindow().getDecorView().setSystemUiVisibility(0);
        }

        TextView texto1 = dialognotificacion.findViewById(R.id.textotitulonotificacion);
        texto1.setText(contexto.getString(R.string.lasesionhacaducado));

        TextView texto2 = dialognotificacion.findViewById(R.id.textomensajenotificacion);
        texto2.setText(contexto.getString(R.string.credencialesnovalidas));

        RelativeLayout layout_ir = dialognotificacion.findViewById(R.id.LayoutIr);
        layout_ir.setVisibility(View.GONE);

        TextView btn_ir = dialognotificacion.findViewById(R.id.bIrNotificacion);
        btn_ir.setVisibility(View.GONE);

        TextView buttoncerrar = dialognotificacion.findViewById(R.id.bCerrarNotificacion);
        buttoncerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dialognotificacion.dismiss();
            }

        });

        dialognotificacion.show();
    }

    //---------------------------------------------------------------------
    //Todo Refrescamos numero de notificaciones
    //---------------------------------------------------------------------
    void RefrescaNotificaciones() {

        // Counts unread notifications and shows the number on the launcher badge, the bottom-bar
        // label and the private menu entry. With zero, it hides the bar label and makes the menu
        // number transparent.
        TextView textonotificaciones = findViewById(R.id.textonumnotificaciones);
        NavigationView navigationView = findViewById(R.id.navview);

        LinearLayout navheader = ((Activity) contexto).findViewById(R.id.LayoutMenus).findViewById(R.id.LayoutMenuPrivado);

        TextView textonotificacionesmenu = null;
        try {
            // The index of the notifications entry in the private menu, with -1 meaning there is
            // none. The try block also absorbs a missing child view, in which case
            // textonotificacionesmenu stays null.
            int index = Utilidades.RetornaPosNotificacionesPrivada(contexto);
            if(index != -1) {
                textonotificacionesmenu = (TextView) navheader.getChildAt(index).findViewById(R.id.textonummenu);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        int nonleidos = Utilidades.CuentaNoLeidos(contexto);

        // The launcher badge is set to the count even when it is zero.
        ShortcutBadger.applyCount(contexto, nonleidos);

        Log.d(TAG,"RefrescaNotificaciones - no leidos: " + nonleidos);

        if(nonleidos > 0) {
            textonotificaciones.setVisibility(View.VISIBLE);
            textonotificaciones.setText("" + nonleidos);

            if(textonotificacionesmenu != null) {
                textonotificacionesmenu.setAlpha(1.0f);
                textonotificacionesmenu.setText("" + nonleidos);
            }
        }
        else {
            textonotificaciones.setVisibility(View.GONE);

            // Alpha 0 hides the menu counter but keeps its space in the layout. The bar label uses
            // GONE instead.
            if(textonotificacionesmenu != null) {
                textonotificacionesmenu.setAlpha(0.0f);
            }
        }
    }

    /**
     * Starts a public reel refresh whose completion also updates the fragment and retries a
     * pending push.
     */
    void RefrescaListaPublica() {

        ObtieneListaPublicaTask task = new ObtieneListaPublicaTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds the menu after a configuration change. It uses the logueado field captured in
     * onCreate, not a fresh preference read.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);

        Utilidades.AsignaMenu(contexto,logueado);
        Utilidades.InicializaMenu(contexto,false, false, true, pickMedia);
    }

    //---------------------------------------------------------------------
    //Todo Asigna la vista en base preferencias
    //---------------------------------------------------------------------

    public int posicionpagina = 0;
    /**
     * Page position and list style. onCreate overwrites tipolista from the "tipolista" preference,
     * default 0.
     */
    public int tipolista = 0;

    /**
     * Sorts results by request code. 111 with RESULT_OK uploads the fixed cache image. 222 with
     * RESULT_OK uploads the picked image. 555 opens AutenticadorActivity or shows a failure toast.
     * The wallet code only logs. Any other case that carries data, including 111 or 222 without
     * RESULT_OK, reaches the generic image upload at the end.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Log.d(TAG, "onActivityResult - requestCode == " + requestCode );

        // The image is expected at the fixed path contactoimagen.jpg in the external cache
        // directory. ModificaFotoTask then passes that path on to TaskEnviarImagen.
        if(resultCode == Activity.RESULT_OK && requestCode == 111) {

            Log.d(TAG, "onActivityResult - Camara" );
            final String path = this.getExternalCacheDir().getAbsolutePath()  + "/contactoimagen.jpg";

            ModificaFotoTask task = new ModificaFotoTask(path);
            task.execute();
            return;

        } else if(resultCode == Activity.RESULT_OK && requestCode == 222) {

            Log.d(TAG, "onActivityResult - Galeria" );

            if(data != null) {
                try {
                    Uri uri = data.getData();

                    // Resolves the content Uri to a file path through the MediaStore DATA column,
                    // reading the first row. A missing cursor or row throws, and the catch below
                    // skips the upload.
                    String[] columna = { MediaStore.Images.Media.DATA };
                    String imagePath;
                    try (Cursor cursorcito = getContentResolver().query(uri, columna, null, null, null)) {
                        cursorcito.moveToFirst();
                        imagePath = cursorcito.getString(cursorcito.getColumnIndex(columna[0]));
                    }

                    File file = new File(imagePath);

                    TaskEnviarImagen task = new TaskEnviarImagen(file);
                    task.execute();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return;

        }
        else if(requestCode == 555) {

            // Every result for this code returns here, so it never reaches the generic image
            // branch.
            if(resultCode == Activity.RESULT_OK) {

                final Intent intent = new Intent(contexto, AutenticadorActivity.class);
                intent.putExtra("esintranet",false);
                contexto.startActivity(intent);
            }
            else {
                Toast.makeText(MainActivity.this, getString(R.string.falloautenticacion), Toast.LENGTH_SHORT).show();
            }
            return;
        }
        else if(requestCode == Utilidades.ADD_TO_GOOGLE_WALLET_REQUEST_CODE ) {

            // Only logs the outcome. For result code 2 it logs the error message extra when data
            // is present.
            Log.d(TAG, "onActivityResult - google wallet" );

            switch (resultCode) {
                case Activity.RESULT_OK:
                    Log.d(TAG, "Pass saved successfully");
                    break;
                case Activity.RESULT_CANCELED:
                    // Save canceled
                    Log.d(TAG, "Save operation canceled");
                    break;

                case 2:
                    // Handle error
                    if(data!=null) {
                        String error = data.getStringExtra("extra_api_error_message");
                        Log.d(TAG,"Error: " + error);
                    }
                    break;

                default:
                    // Handle unexpected (non-API) exception
                    Log.d(TAG, "Handle unexpected (non-API) exception");
                    return;
            }
            return;
        }

        // Generic path for any other result that carries data. It resolves the Uri to a file path
        // the same way as above and uploads it. Failures are only logged.
        if(data != null) {

            Log.d(TAG, "onActivityResult - ultimo caso - seleccionar imagen nuevo" );
            try {
                Uri uri = data.getData();

                String[] columna = { MediaStore.Images.Media.DATA };
                String imagePath;
                try (Cursor cursorcito = getContentResolver().query(uri, columna, null, null, null)) {
                    cursorcito.moveToFirst();
                    imagePath = cursorcito.getString(cursorcito.getColumnIndex(columna[0]));
                }

                File file = new File(imagePath);

                TaskEnviarImagen task = new TaskEnviarImagen(file);
                task.execute();

            } catch (Exception error) {
                error.printStackTrace();
                Log.d(TAG, "onActivityResult - ultimo caso - seleccionar imagen nuevo - fallo" );
            }
        }
    }

    /**
     * Shows a progress dialog, does no work in the background, then dismisses it and starts
     * TaskEnviarImagen with the stored path.
     */
    class ModificaFotoTask extends AsyncTask<String, Void, String> {

        String path;
        ProgressDialog progress;

        ModificaFotoTask(String mipath) {

            path = mipath;
        }

        @Override
        protected String doInBackground(String... strings) {

            return null;
        }

        @Override
        protected void onPreExecute() {

            // onPreExecute runs on the UI thread, so the dialog appears before doInBackground
            // starts.
            progress = ProgressDialog.show(contexto, "", "Procesando imagen...", true);
        }

        @Override
        protected void onPostExecute(String nonosa) {

            progress.dismiss();

            TaskEnviarImagen task = new TaskEnviarImagen(new File(path));
            task.execute();
        }
    }

    /**
     * Uploads a file with the stored mitoken. On success it shows the cached image in
     * imagenusuario and refreshes the user. On failure it shows a dialog and requests a new token
     * with the stored credentials.
     */
    class TaskEnviarImagen extends AsyncTask<String, Void, String> {

        ProgressDialog progress;
        File file;
        boolean enviook = false;

        TaskEnviarImagen(File mfile) {

            file = mfile;
        }

        @Override
        protected String doInBackground(String... strings) {

            try {

                SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
                String tokenwolkvox = prefs.getString("mitoken","");
                // Without a valid mitoken no upload is tried, enviook stays false and the failure
                // dialog shows.
                if(Utilidades.CadenaValida(tokenwolkvox)) {

                    Log.d(TAG,"token disponible");
                    enviook = Utilidades.SubirImagen(contexto, file,tokenwolkvox,imageLoader);
                    int intentos = 0;

                    // Retries until success. The first call happens before the loop, and the loop
                    // breaks once intentos exceeds 5. That gives at most 7 calls, with a 500 ms
                    // pause after each failed call inside the loop except the last: 5 pauses,
                    // about 2.5 s.
                    while (!enviook) {

                        Log.d(TAG,"Intento SubirImagen");

                        enviook = Utilidades.SubirImagen(contexto, file,tokenwolkvox,imageLoader);
                        intentos++;

                        if(intentos > 5 ) {
                            break;
                        }

                        if(!enviook) {
                            Thread.sleep(500);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPreExecute() {

            progress = ProgressDialog.show(contexto, "", getString(R.string.espere), true);
        }

        @Override
        protected void onPostExecute(String nonosa) {

            progress.dismiss();

            // After success, the bitmap decoded from contactoimagen.jpg in the external cache is
            // shown in imagenusuario. ActualizaUsuarioTask then reloads and saves the user.
            if(enviook) {

                ImageView imagen = (ImageView) findViewById(R.id.imagenusuario);

                String path =     MainActivity.this.getExternalCacheDir().getAbsolutePath()  + "/contactoimagen.jpg";
                file = new File(path);
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imagen.setImageBitmap(bitmap);

                ActualizaUsuarioTask task = new ActualizaUsuarioTask();
                task.execute();
            }
            else {
                // The token returned by ObtieneToken here is not stored by this method.
                Utilidades.DialogoInfo(contexto,getString(R.string.atencion),getString(R.string.nosepudocompletaroperacion));

                SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);
                String email = prefs.getString("email","");
                String pass = prefs.getString("pass","");

                if(Utilidades.CadenaValida(email) && Utilidades.CadenaValida(pass)) {
                    Utilidades.ObtieneToken(contexto, email, pass, false);
                }
            }
        }
    }

    //---------------------------------------------------------------------
    //Todo Lista de usuarios
    //---------------------------------------------------------------------

    class ObtieneUsuariosTask extends AsyncTask<String, Void, String> {

        ObtieneUsuariosTask() {
        }

        protected void onPreExecute() {
        }

        /**
         * Downloads the user list in pages of LIMITE. TOTAL starts at 5000 and is replaced by each
         * response's total. The list is saved and sorted only when the collected count equals the
         * reported total. The sorted list is then written as JSON, as the update time, and as an
         * encrypted file.
         */
        protected String doInBackground(String... urls) {

            Log.d(TAG,"ObtieneUsuariosTask");

            try {

                SharedPreferences prefs = getSharedPreferences("preferencias", MODE_PRIVATE);

                String listaencriptada = prefs.getString("listausuarios","");

                int TOTAL     = 5000; // <<<<<<<=======usuarios por defecto
                int LIMITE = 300;
                int START = 0;

                List<Usuario> listausuarios = new ArrayList<Usuario>();

                // Example: with a reported total of 650, pages start at 0, 300 and 600. START then
                // becomes 900, which is at least 650, so the loop ends with 650 users. That count
                // equals TOTAL, so the list is saved.
                while (true) {

                    if(START >= TOTAL)
                        break;

                    Utilidades.RespuestaListaUsuarios respuestausuarios = Utilidades.ObtieneUsuarios(token,START,LIMITE,contexto);
                    // On status -1 it logs in again once and retries the same page. If that still
                    // returns -1 the loop stops, and a partial list does not equal TOTAL, so
                    // nothing is saved.
                    if(respuestausuarios.status == -1) {

                        //Chequeamos de nuevo
                        String email = prefs.getString("email","");
                        String pass = prefs.getString("pass","");
                        if(Utilidades.CadenaValida(email) && Utilidades.CadenaValida(pass)) {
                            Utilidades.RespuestaToken  respuesta = Utilidades.ObtieneToken(contexto,email,pass,false);

                            if(respuesta !=null) {
                                token = respuesta.result.token;
                                respuestausuarios = Utilidades.ObtieneUsuarios(token,START,LIMITE,contexto);
                            }

                            if(respuestausuarios.status == -1) {
                                break;
                            }
                        }
                    }

                    List<Usuario> usuarios = respuestausuarios.result;
                    // TOTAL follows each response, so the loop's end depends on the server's
                    // count, not on the initial 5000.
                    TOTAL = respuestausuarios.total;

                    listausuarios.addAll(usuarios);

                    usuarios.clear();

                    Log.d(TAG,"Descarga correcta - total users: " + TOTAL  + " - paquete usuarios: " + START);
                    START += LIMITE;
                }

                if(listausuarios.size() > 0) {

                    Log.d(TAG,"TOTAL: " + TOTAL + " - tam lista usuarios: " + listausuarios.size());

                    if(TOTAL == listausuarios.size()) {

                        Utilidades.GrabaListaUsuarios(contexto, listausuarios);

                        SharedPreferences.Editor editor = prefs.edit();
                        // The update time is stored in seconds since the epoch. commit writes it
                        // synchronously before the sorted list is read back below.
                        String cadenafechaactual = String.valueOf((System.currentTimeMillis() / 1000));
                        editor.putString("fechaactualiza", cadenafechaactual);

                        Log.d(TAG,"nueva fecha: " + cadenafechaactual);
                        editor.commit();

                        Log.d(TAG,"Ordenando usuarios...");
                        Utilidades.OrdenaContactos(contexto, listausuarios);
                        Log.d(TAG,"Usuarios ordenados");

                        //---------------------------------------------------------------------------------------

                        String listaordenada = prefs.getString("listausuarios","");

                        Utilidades.GrabaFichero("listausuarios_json.txt",listaordenada,contexto);

                        Utilidades.GrabaFichero("fecha_actualiza.txt",cadenafechaactual,contexto);

                        String listaencriptado = Utilidades.encripta(listaordenada);
                        Log.d(TAG,"Datos NO encriptados: " + listaordenada);
                        Log.d(TAG,"Datos encriptados: " + listaencriptado);

                        Utilidades.GrabaFichero("data.enc",listaencriptado,contexto);
                        //---------------------------------------------------------------------------------------
                    }
                }

            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
        protected void onPostExecute(String erespota) {

        }
    }


    /**
     * Asks Utilidades.checkActualizacion on a pool thread, then passes the result to
     * ActualizaVersion on the UI thread. The flag is true only for tipoversion "1".
     */
    private class TaskCheckeoVersion extends AsyncTask<String, Void, String> {

        String tipoversion;
        Utilidades.Version ver;

        TaskCheckeoVersion(String mtipoversion) {

            tipoversion = mtipoversion;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strings) {

            ver = Utilidades.checkActualizacion(contexto, tipoversion);

            return null;
        }

        @Override
        protected void onPostExecute(String nonosa) {

            if (tipoversion.contentEquals("1")) {
                Utilidades.ActualizaVersion(contexto, ver, true);
            } else {
                Utilidades.ActualizaVersion(contexto, ver, false);
            }
        }
    }

    /**
     * Reloads the current user from the server and saves it. It uses mitoken, or a fresh login
     * with the stored credentials when mitoken is empty. Any failure leaves mitoken null, and the
     * stored user is then kept.
     */
    class ActualizaUsuarioTask extends AsyncTask<String, Void, String> {

        Usuario usuario_actualizado;

        ActualizaUsuarioTask() {

            usuario_actualizado = null;
        }

        protected void onPreExecute() {
        }

        protected String doInBackground(String... urls) {

            Log.d(TAG,"ActualizaUsuarioTask");

            Usuario usuario = Utilidades.RecuperaUsuario(contexto);

            SharedPreferences prefs = contexto.getSharedPreferences("preferencias", MODE_PRIVATE);
            String mitoken = prefs.getString("mitoken","");

            if(!Utilidades.CadenaValida(mitoken)) {
                try {

                    String email = prefs.getString("email","");
                    String pass = prefs.getString("pass","");
                    if(Utilidades.CadenaValida(email) && Utilidades.CadenaValida(pass)) {
                        Utilidades.RespuestaToken respuesta = Utilidades.ObtieneToken(contexto, email, pass, false);

                        if(respuesta == null || respuesta.result == null || respuesta.result.token == null) {
                            mitoken = null;
                        }
                        else {
                            mitoken = respuesta.result.token;
                        }
                    }
                    else {
                        mitoken = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    mitoken = null;
                }
            }

            try {

                // The request is made only with a stored user that has a username and a valid
                // token. Otherwise usuario_actualizado stays null and onPostExecute saves nothing.
                if(usuario!=null && Utilidades.CadenaValida(usuario.username) && Utilidades.CadenaValida(mitoken)) {
                    usuario_actualizado = Utilidades.ObtieneUsuario(contexto, usuario.username, mitoken);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(String erespuesta) {

            if(usuario_actualizado!=null) {

                Log.d(TAG,"usuario actualizado: " + usuario_actualizado.name);
                Utilidades.GrabaUsuario(contexto, usuario_actualizado);
            }
        }
    }

    /**
     * Fetches the helpdesk list from a fixed address, parses it as a list of DataHelpDesk and
     * caches it as JSON under "listahelpdesk".
     */
    private class TaskHelpDesk extends AsyncTask<String, Void, String> {

        TaskHelpDesk() {
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... urls) {

            String url = "https://intranet.empresa.example/mod/webservices/helpdesk.json";
            String respuestacadena = null;

            respuestacadena = Utilidades.PeticionServicio(contexto,url,false);
            Gson gson = new Gson();

            // An empty response skips parsing. A parse error is caught and leaves respuesta null.
            if(!respuestacadena.isEmpty()) {

                Log.d(TAG, "json helpdesk: " + respuestacadena);

                List<DataHelpDesk> respuesta = null;
                try {
                    respuesta = gson.fromJson(respuestacadena, new TypeToken<List<DataHelpDesk>>() {
            }.getType());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            // The cache is overwritten only when the list has at least one entry, so an empty or
            // failed answer keeps the previous "listahelpdesk".
            if (respuesta != null) {
                if (respuesta.size() > 0) {

                    Log.v(TAG, "lista helpdesk size:" + respuesta.size());

                    SharedPreferences.Editor editor = contexto.getSharedPreferences("preferencias", MODE_PRIVATE).edit();
                    editor.putString("listahelpdesk", new Gson().toJson(respuesta).toString());
                    editor.apply();
                }
            }
        }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
    //endregion
}
