/*
 * Shows the stored one-time-password profiles as a live list and lets the user add profiles by QR
 * scan or manual entry, copy codes, advance counter-based codes and delete entries.
 * InicializaLista loads the profiles through Utilidades, regenerates codes for time-based entries,
 * saves them back and installs a fresh PerfilesAdapter that reads the shared listaperfiles by
 * position. Each time-based row posts a once-a-second runnable on handleresperatimer, and when its
 * countdown reaches zero it calls InicializaLista again. New profiles go through
 * addTokenAndFinish, either from a ZXing scan result in onActivityResult or from a "cadenaperfil"
 * preference picked up in onResume. The parado and capturando flags decide whether returning to
 * the screen asks for the device credential.
 */
package norvivex.ltc;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.rambler.libs.swipe_layout.SwipeLayout;

public class AutenticadorActivity extends AppCompatActivity {
    /**
     * Log tag used by every Log.d call in this activity and its adapter.
     */
    static String TAG = "AutenticadorActivity";

    Context contexto;
    /**
     * Read from the "esintranet" extra, defaulting to true when the extra is absent, and passed on
     * unchanged to the manual entry activity.
     */
    boolean enintranet = false;

    /**
     * Empty-state layout; hidden whenever the list has entries and shown again by the delete
     * handler when the last profile is removed.
     */
    LinearLayout LayoutPerfilesVacio;

    /**
     * Profile list shared by the activity and the adapter; rows index into it by adapter position,
     * and InicializaLista replaces it wholesale with a fresh copy from storage.
     */
    List<Perfil> listaperfiles;

    TextView bInstrucciones;

    RecyclerView recycler_view_perfiles;
    PerfilesAdapter perfilesAdapter;

    /**
     * Runs the per-row countdown runnables, each posted with its ViewHolder as the token so a
     * single row's callbacks can be removed; all callbacks are cleared in InicializaLista and
     * onDestroy.
     */
    Handler handleresperatimer = new Handler();
    /**
     * Cancelled in InicializaLista when it has been set.
     */
    CountDownTimer countDownTimer;

    /**
     * True while a QR scan is in progress, so the onResume that follows the scanner activity skips
     * the device credential prompt; cleared on permission denial or one second after a scan result
     * arrives.
     */
    boolean capturando = false;

    public static final String ACTION_IMAGE_SAVED = "ACTION_IMAGE_SAVED";

    int segundos = 30;

    /**
     * Request code for the device credential screen; onActivityResult checks it before handing any
     * result to the ZXing parser.
     */
    static final int REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_RESUME = 666;

    /**
     * Set in onStop and read once in onResume to decide whether the user must confirm the device
     * credential again.
     */
    boolean parado=false;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.autenticador );

        contexto = this;

        // Phones are locked to sensor portrait; any other value of the screen_type resource leaves
        // orientation free.
        if (getString(R.string.screen_type).contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        enintranet = getIntent().getBooleanExtra( "esintranet", true );

        Utilidades.Estadisticas( contexto,"Entrada Autentificador",null );

        Utilidades.TextoBarraEstado( this, false );


        ImageView bAtras = (ImageView) findViewById( R.id.bAtras );
        bAtras.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                finish();
            }
        } );

        ImageView bAgrega = (ImageView) findViewById( R.id.bAgrega );
        bAgrega.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                DialogoSeleccion();
            }
        } );

        bInstrucciones = (TextView) findViewById( R.id.bInstrucciones );
        bInstrucciones.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View view ) {

                // The viewer is chosen by the "logueado" preference: logged-in users get
                // VisorWebActivity, everyone else VisorWebNoIntranetActivity, and both open the
                // same instructions page with the device language appended.
                SharedPreferences preferencias = contexto.getSharedPreferences(
                        "preferencias",
                        Context.MODE_PRIVATE );

                boolean logueado = preferencias.getBoolean( "logueado", false );

                if (logueado) {
                    Intent intent = new Intent( contexto,VisorWebActivity.class );
                    intent.putExtra( "web","https://intranet.company.example/zapp/MFA_instructions/index.php?lang="+ Locale.getDefault().getLanguage());
                    intent.putExtra( "titulo",getString( R.string.instrucciones ) );
                    startActivity( intent );
                } else {
                    Intent intent = new Intent( contexto,VisorWebNoIntranetActivity.class );
                    intent.putExtra( "web","https://intranet.company.example/zapp/MFA_instructions/index.php?lang="+ Locale.getDefault().getLanguage());
                    intent.putExtra( "titulo",getString( R.string.instrucciones ) );
                    startActivity( intent );
                }


            }
        } );


        LayoutPerfilesVacio = (LinearLayout) findViewById( R.id.LayoutPerfilesVacio );

        recycler_view_perfiles = (RecyclerView) findViewById( R.id.recycler_view_perfiles );
        recycler_view_perfiles.setHasFixedSize( true );

        LinearLayoutManager layoutManageDrawerl
                = new LinearLayoutManager( contexto );
        recycler_view_perfiles.setLayoutManager( layoutManageDrawerl );

        perfilesAdapter = new PerfilesAdapter();
        recycler_view_perfiles.setAdapter( perfilesAdapter );

        // Loads the profiles and generates their codes before the first draw.
        InicializaLista();


    }

    /**
     * Rebuilds the whole list: it stops pending timers, reloads from storage, generates fresh
     * codes for entries whose URI contains "//totp", saves the result and swaps in a new adapter
     * so every visible row rebinds and posts new countdowns. It is called on creation, after a
     * profile is added and whenever a row's countdown reaches zero.
     */
    void InicializaLista(){
        // pone en marcha el actualizador de los token leídos en tiempo real

        if (countDownTimer!=null){

            countDownTimer.cancel();
        }

        if (handleresperatimer!=null){
            // Passing null removes the callbacks of every holder token, so rows bound to the
            // previous list and adapter stop ticking.
            handleresperatimer.removeCallbacksAndMessages( null );
        }


        segundos = 30;

        listaperfiles = Utilidades.RecuperaPerfiles( contexto );

        // Storage returning null is treated as an empty list so the size checks and later
        // additions work.
        if (listaperfiles == null) {
            listaperfiles = new ArrayList<>();
        }

        // genera los tokens de la lista

        if ( listaperfiles.size() > 0) {

            for ( int i = 0; i < listaperfiles.size(); i++ ) {

                // Only time-based entries are regenerated here; other entries keep the tokenCode
                // carried by the loaded Perfil until the user taps them.
                if ( listaperfiles.get( i ).cadena.contains("//totp" ) ) {

                    Token token = null;
                    try {
                        token = new Token( listaperfiles.get( i ).cadena );
                    } catch (Token.TokenUriInvalidException e) {
                        e.printStackTrace();
                    }

                    listaperfiles.get( i ).token = token;
                    listaperfiles.get( i ).tokenCode = token.generateCodes();
                }

            }

        }

        // Persists the freshly generated codes together with the profiles.
        Utilidades.GrabaPerfiles( contexto,listaperfiles );

        // A new adapter instead of a change notification forces every row to bind again against
        // the reloaded list.
        perfilesAdapter = new PerfilesAdapter();
        recycler_view_perfiles.setAdapter( perfilesAdapter );

        // Only hides the empty state; showing it again is left to the delete handler.
        if ( (listaperfiles!=null ) && (listaperfiles.size() > 0 ) ){

            LayoutPerfilesVacio.setVisibility( View.GONE );
        }
    }

    /**
     * The tapped option is identified by comparing its label with the resource strings, so the
     * three labels must be distinct for each branch to be reachable.
     */
    void DialogoSeleccion() {

        final CharSequence[] items = {getString( R.string.escanearqr ),getString( R.string.introducirmanualmente ),getString( R.string.cancelar )};

        AlertDialog.Builder builder = new AlertDialog.Builder(contexto);
        builder.setTitle(getString( R.string.eligeopcion ));
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals( getString( R.string.escanearqr ) )) {
                    DialogoCaptura();
                } else if (items[item].equals( getString( R.string.introducirmanualmente ) )) {

                    Intent intent = new Intent( contexto, AutenticadorManualActivity.class );
                    intent.putExtra( "esintranet", enintranet );
                    contexto.startActivity( intent );

                } else if (items[item].equals( getString( R.string.cancelar ) )) {
                    dialog.dismiss();
                }
            }
        });
        builder.show();
    }

    void DialogoCaptura(){


        Log.d( TAG, "Estado - DialogoCaptura - capturando: true" );
        // Set before the permission check so the onResume that runs when the scanner returns still
        // sees a capture in progress.
        capturando = true;


        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                // Configures the ZXing scanner for QR codes only, with a beep, a locked
                // orientation, camera 0 and no saved barcode image; the scanned text comes back
                // through onActivityResult.
                IntentIntegrator integrator = new IntentIntegrator( (Activity) contexto );
                integrator.setPrompt( "" );
                integrator.setBeepEnabled( true );
                integrator.setDesiredBarcodeFormats( IntentIntegrator.QR_CODE );
                integrator.setOrientationLocked( true );
                integrator.setCameraId( 0 );
                integrator.setBarcodeImageEnabled( false );
                integrator.initiateScan();
            }

            @Override
            public void onPermissionDenied( List<String> deniedPermissions ) {

                // No scan will follow a denial, so the flag is cleared here and the next resume
                // can prompt for credentials again.
                capturando = false;
            }
        };

        // Asks for the CAMERA permission; on denial the user sees the denied message with a button
        // to open the settings.
        TedPermission.create()
                .setPermissionListener( permissionlistener )
                .setDeniedMessage( getString( R.string.canceladospermisos ) )
                .setGotoSettingButtonText( getString( R.string.configuracion ) )
                .setDeniedCloseButtonText( getString( R.string.cerrar ) )
                .setPermissions( Manifest.permission.CAMERA )
                .check();

    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data) {

        Log.d( TAG, "onActivityResult - requestCode == "+requestCode );

        // Only a failed or cancelled credential check is handled here. A successful one falls
        // through to the ZXing parser, which returns null for a request code that is not its own,
        // so nothing else happens.
        if ( (requestCode == REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_RESUME ) && ( resultCode != RESULT_OK) ) {

            // The dialog appears only above Q, matching onResume, which launches the credential
            // screen only on those versions; on every version the method returns here.
            if ( android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ) {

                AlertDialog.Builder builder = new AlertDialog.Builder( contexto );
                builder.setPositiveButton( contexto.getString( R.string.reintentar ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {

                        KeyguardManager keyguardManager = (KeyguardManager) contexto.getSystemService( Context.KEYGUARD_SERVICE );
                        // Retrying launches the same intent with the same request code, so a
                        // second failure brings the user back to this dialog.
                        if (keyguardManager.isKeyguardSecure()) {


                            Intent authIntent = keyguardManager.createConfirmDeviceCredentialIntent( null, null );

                            if (authIntent != null) {

                                ((Activity) contexto).startActivityForResult( authIntent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_RESUME );
                            }
                        }

                        dialog.dismiss();

                    }
                } );
                builder.setNegativeButton( contexto.getString( R.string.cancelar ), new DialogInterface.OnClickListener() {
                    public void onClick( DialogInterface dialog, int which ) {

                        dialog.dismiss();
                        // Cancelling the credential check leaves the screen through the back
                        // action.
                        onBackPressed();

                    }
                } );

                // A custom centred title is used; the padding is converted from dp so it scales
                // with screen density.
                TextView myMsg = new TextView(contexto);
                myMsg.setText(getString( R.string.falloautenticacion ));
                myMsg.setGravity(Gravity.CENTER);
                myMsg.setTextSize(17);
                myMsg.setTextColor(Color.BLACK);
                myMsg.setPadding(Utilidades.convertDpToPixel(contexto, 5 ), Utilidades.convertDpToPixel( contexto, 15 ), Utilidades.convertDpToPixel( contexto, 5 ), 0);
                builder.setCustomTitle(myMsg);

                AlertDialog alertDialog = builder.show();
                TextView messageText = (TextView)alertDialog.findViewById(android.R.id.message);
                messageText.setGravity(Gravity.CENTER);

            }

            return;

        }

        // ZXing turns the scanner result into an IntentResult, or into null when the request did
        // not come from the scanner.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);

        if (result != null) {

            // Null contents means the user backed out of the scanner, so nothing is added.
            if (result.getContents() == null) {

            } else {

                String resultado = result.getContents().toString();

                addTokenAndFinish( resultado );

                Log.d( TAG, "Escaneado" );

            }

            // The flag is cleared a second later because onActivityResult runs before onResume;
            // clearing it at once would make the returning onResume ask for the device credential.
            Handler handler = new Handler();
            handler.postDelayed( new Runnable() {
                public void run() {
                    capturando = false;
                }
            }, 1000 );
        }
    }

    /**
     * Parses the URI into a Token, shows an error dialog if parsing fails, and otherwise adds the
     * profile unless one with exactly the same URI text is already stored. It serves both scan
     * results and the pending "cadenaperfil" string.
     */
    private void addTokenAndFinish(String cadena) {

        Token token = null;
        try {
            token = new Token( cadena );
        } catch (Token.TokenUriInvalidException e) {
            e.printStackTrace();
        }

        if (token == null) {
            Utilidades.DialogoInfo( contexto, getString( R.string.atencion ), getString( R.string.nosepudocompletaroperacion ) );
            return;
        }

        boolean repetido = false;

        // Duplicates are found by an exact text comparison of the whole URI, so the same account
        // written with different text counts as a new profile.
        for (int i = 0; i < listaperfiles.size(); i++) {

            if (listaperfiles.get( i ).cadena.contentEquals( cadena )) {
                repetido = true;
            }


        }


        if (!repetido) {

            Perfil perfil = new Perfil( cadena, token );

            Log.d( TAG, "perfil nuevo: "+token.getID() );

            listaperfiles.add( perfil );

            // The list is saved before InicializaLista because that method reloads from storage;
            // without saving first, the new profile would be lost.
            Utilidades.GrabaPerfiles( contexto, listaperfiles );

            InicializaLista();

            Log.d( TAG, "objeto token: "+token.getID() );
            if ( (listaperfiles!=null) && ( listaperfiles.size() > 0 ) ) {
                LayoutPerfilesVacio.setVisibility( View.GONE );
            }

        } else {

            Utilidades.DialogoInfo( contexto, getString( R.string.info ), getString( R.string.perfilrepetido ) );
        }


    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d( TAG, "Estado - onPause" );
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d( TAG, "Estado - onStop" );

        // Marks that the screen left the foreground so the next onResume can ask for the
        // credential.
        parado = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Drops pending row runnables so no countdown touches views after the activity is
        // destroyed.
        handleresperatimer.removeCallbacksAndMessages( null );
    }


    @Override
    protected void onResume() {
        super.onResume();

        Log.d( TAG, "Estado - onResume - capturando: "+capturando );

        // The prompt is shown only after a real stop that was not caused by the scanner. Example:
        // switching to another app and back leaves parado true and capturando false, so the
        // credential screen opens, while returning from the scanner finds capturando still true.
        if ( parado && !capturando ){

            if ( android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.Q ) {
                KeyguardManager keyguardManager = (KeyguardManager) contexto.getSystemService( Context.KEYGUARD_SERVICE );
                if ( keyguardManager.isKeyguardSecure() ) {
                    Intent authIntent = null;
                    authIntent = keyguardManager.createConfirmDeviceCredentialIntent( null, null );
                    if ( authIntent != null ) {

                        ( (Activity)contexto).startActivityForResult( authIntent, REQUEST_CODE_CONFIRM_DEVICE_CREDENTIALS_RESUME );
                    }

                }
            }

        }

        // Cleared on every resume so the prompt fires at most once per stop.
        parado = false;


        SharedPreferences sharedPreferences = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // A pending profile string left in the preferences under "cadenaperfil" is added once and
        // then overwritten with "", so later resumes do not add it again.
        String cadena = sharedPreferences.getString( "cadenaperfil", null );

        if ( Utilidades.CadenaValida(cadena)) {

            addTokenAndFinish( cadena );

            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString( "cadenaperfil", "" );
            // commit writes synchronously, so the cleared value is stored before the method
            // returns.
            editor.commit();
        }


    }

    /**
     * Binds the rows straight from the activity's listaperfiles and uses handleresperatimer for
     * per-row countdowns; position indexes directly into that list.
     */
    public class PerfilesAdapter extends RecyclerView.Adapter<PerfilesAdapter.ViewHolder> {

        @Override
        public PerfilesAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View layoutView = LayoutInflater.from( parent.getContext() ).inflate( R.layout.elemento_perfil,
                                                                                  parent, false );
            ViewHolder viewHolder = new ViewHolder( layoutView );

            return viewHolder;
        }

        @Override
        public void onBindViewHolder( ViewHolder holder, final int position ) {


            holder.LayoutCompleto.setOffset(0); // No se deja deslizar nunca, para evitarlo

            // When the current code is not valid and the entry is counter-based, a new code is
            // generated before display.
            String codigo = Utilidades.FormatoToken( listaperfiles.get( position ).tokenCode.getCurrentCode() );

            if ( ! Utilidades.CadenaValida(codigo) ) {

                // si no es un token de tiempo lo inicializa de nuevo

                if ( listaperfiles.get( position ).cadena.contains("hotp" ) ) {

                    GeneraNuevoTokenSinTiempo( position );

                    codigo = Utilidades.FormatoToken( listaperfiles.get( position ).tokenCode.getCurrentCode() );
                }

            }

            holder.textocodigo.setText( codigo );

            holder.textocodigo.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {

                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(AutenticadorActivity.CLIPBOARD_SERVICE);
                    // Spaces are stripped from the displayed text so the clipboard receives only
                    // the bare code.
                    ClipData clip = ClipData.newPlainText( "code", holder.textocodigo.getText().toString().replaceAll(" ","") );
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText( contexto, getString( R.string.codigocopiado ),Toast.LENGTH_SHORT ).show();
                }
            } );

            holder.textodatos.setText( listaperfiles.get( position ).token.getID());

            if ( listaperfiles.get( position ).cadena.contains("//totp" ) ) {

                holder.imagenrefresca.setVisibility( View.GONE );
                holder.progresscodigo.setVisibility( View.VISIBLE );
                holder.textosegundos.setVisibility( View.VISIBLE );

                // The ring's maximum is the token period in seconds. The seconds value is progress
                // times period divided by 1000 in integer arithmetic; for example, a progress of
                // 500 with a 30-second period gives 500*30/1000 = 15, shown as "15s".
                holder.progresscodigo.setProgressMax(listaperfiles.get(position).token.getPeriod());

                int val30 = (listaperfiles.get( position ).tokenCode.getCurrentProgress() * listaperfiles.get(position).token.getPeriod()) / (1000);

                Log.d(TAG, "val30: "+val30);

                holder.progresscodigo.setProgress( val30 );

                holder.textosegundos.setText( val30 + "s" );

                // A recycled holder may still have a countdown from its previous binding; removing
                // the callbacks by holder token keeps a single countdown per row.
                handleresperatimer.removeCallbacksAndMessages( holder );

                String codigoold = codigo;
                Runnable runnabble = new Runnable() {
                    @Override
                    public void run() {

                        try {
                            int val30 = (listaperfiles.get( position ).tokenCode.getCurrentProgress() * listaperfiles.get(position).token.getPeriod() ) / (1000);

                            holder.textosegundos.setText( val30 + "s" );

                            holder.progresscodigo.setProgress( val30 );

                            // Reposts itself every 1000 ms while seconds remain. At zero it
                            // rebuilds the whole list so every row gets a new code; for example, a
                            // progress of 20 with a 30-second period truncates to 20*30/1000 = 0
                            // and triggers the rebuild.
                            if ( val30 > 0){

                                handleresperatimer.postAtTime( this, holder, SystemClock.uptimeMillis() + 1000 );

                            } else {

                                // inicializa de nuevo la lista entonces

                                InicializaLista();

                                Log.d( TAG, "codigo anterior: "+codigoold+" - codigo nuevo: "+ listaperfiles.get( position ).tokenCode.getCurrentCode());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                };

                // The first tick runs one second after binding, posted under the holder token so
                // the next bind or a list rebuild can cancel it.
                handleresperatimer.postAtTime( runnabble, holder, SystemClock.uptimeMillis() + 1000 );

            } else {

                // Counter-based rows show the refresh icon in place of the countdown ring and
                // seconds label.
                holder.imagenrefresca.setVisibility( View.VISIBLE );
                holder.progresscodigo.setVisibility( View.GONE );
                holder.textosegundos.setVisibility( View.GONE );

            }





            holder.LayoutPerfil.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    // Tapping a counter-based row generates its next code, saves it and rebinds
                    // from this row onward; tapping a time-based row copies the shown code
                    // instead.
                    if ( ! listaperfiles.get( position ).cadena.contains("//totp" ) ) {

                        try {

                            Log.d( TAG, "Nuevo token: " + listaperfiles.get( position ).token.getLabel() );

                            listaperfiles.get( position ).tokenCode = listaperfiles.get( position ).token.generateCodes();

                            Log.d( TAG, "digitos: " + listaperfiles.get( position ).tokenCode.getCurrentCode() );

                            Utilidades.GrabaPerfiles( contexto, listaperfiles );

                            // The second argument is the list size, so the rebind covers this row
                            // and every row after it.
                            notifyItemRangeChanged( position, listaperfiles.size() );

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {

                        ClipboardManager clipboard = (ClipboardManager)
                                getSystemService(AutenticadorActivity.CLIPBOARD_SERVICE);
                        ClipData clip = ClipData.newPlainText( "code", holder.textocodigo.getText().toString().replaceAll(" ","") );
                        clipboard.setPrimaryClip(clip);

                        Toast.makeText( contexto, getString( R.string.codigocopiado ),Toast.LENGTH_SHORT ).show();
                    }

                    }
            } );

            holder.LayoutBorrarPerfil.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View v ) {

                    // Removes the profile, notifies the removal, rebinds the following rows so
                    // their captured positions shift, saves, and then shows or hides the empty
                    // state.
                    Log.d( TAG, "Elimina elemento "+position );
                    // elimina el elemento
                    listaperfiles.remove( position );
                    notifyItemRemoved( position );
                    notifyItemRangeChanged( position, listaperfiles.size() );

                    Utilidades.GrabaPerfiles( contexto,listaperfiles );

                    if ((listaperfiles == null) || ((listaperfiles != null) && (listaperfiles.size() == 0))) {

                        LayoutPerfilesVacio.setVisibility( View.VISIBLE );
                    } else {

                        LayoutPerfilesVacio.setVisibility( View.GONE );
                    }

                    }
            } );

        }

        /**
         * Same steps as the counter-based tap: new codes from the token, saved and rebound. It is
         * called from onBindViewHolder when a counter-based entry has no valid code.
         */
        void GeneraNuevoTokenSinTiempo( final int position ) {

        try {

                Log.d( TAG, "Nuevo token: " + listaperfiles.get( position ).token.getLabel() );

                listaperfiles.get( position ).tokenCode = listaperfiles.get( position ).token.generateCodes();

                Log.d( TAG, "digitos: " + listaperfiles.get( position ).tokenCode.getCurrentCode() );

                Utilidades.GrabaPerfiles( contexto, listaperfiles );

                notifyItemRangeChanged( position, listaperfiles.size() );

          } catch (Exception e) {
                e.printStackTrace();
           }

        }

        @Override
        public int getItemCount() {

            // Reports zero rows while the list is null.
            if ((listaperfiles != null) && (listaperfiles != null)) {

                return listaperfiles.size();
            }

            return 0;

        }


        /**
         * Caches the views of one elemento_perfil row so binding does not search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            TextView textocodigo;
            TextView textodatos;
            TextView textosegundos;
            ImageView imagenrefresca;
            CircularProgressBar progresscodigo;

            RelativeLayout LayoutPerfil;
            RelativeLayout LayoutBorrarPerfil;

            /**
             * Swipe container whose offset is reset to 0 on every bind.
             */
            SwipeLayout LayoutCompleto;

            public ViewHolder( View view ) {
                super( view );

                textocodigo = (TextView) view.findViewById( R.id.textocodigo );
                textodatos = (TextView) view.findViewById( R.id.textodatos );
                textosegundos = (TextView) view.findViewById( R.id.textosegundos );
                imagenrefresca = (ImageView)view.findViewById( R.id.imagenrefresca );
                progresscodigo = view.findViewById( R.id.progresscodigo );

                LayoutPerfil = view.findViewById( R.id.LayoutPerfil );
                LayoutBorrarPerfil = view.findViewById( R.id.LayoutBorrarPerfil );

                LayoutCompleto = view.findViewById( R.id.LayoutCompleto );

            }

        }
    }

}
