/*
 * Runs the sign-in screen and its login attempt. onCreate fills the email field and the remember
 * and fingerprint controls from the "preferencias" SharedPreferences. The enter button, the
 * keyboard's done action and a successful device-credential check each start an ObtieneTokenTask.
 * That task requests a token in the background and, on success, stores login flags and the
 * Usuario; if no token response arrives, it tries an HTML login instead. onPostExecute then opens
 * IntranetActivity or VisorWebActivity, or shows an error dialog. The listeners and the task share
 * the activity fields contexto, recordar, usuario and token.
 */
package norvivex.ltc;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.iid.FirebaseInstanceId;

import norvivex.ltc.Utilidades.RespuestaToken;

import static norvivex.ltc.Utilidades.*;

public class LoginActivity extends AppCompatActivity {

    /**
     * Set at the start of onCreate, before any listener or task can read it.
     */
    Context contexto;
    /**
     * Mirrors the "recordar" preference. LayoutRecordar toggles it, and the task reads it to
     * decide whether to register for push messages.
     */
    boolean recordar = false;
    /**
     * Written by doInBackground on a worker thread and read in onPostExecute, where null means the
     * login failed. It persists across attempts in the same activity.
     */
    Usuario usuario;
    String token = null;
    static String TAG = "LoginActivity";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        contexto = this;
        // A value of "phone" locks the screen to sensor portrait; any other value leaves
        // orientation free.
        String screen_type = getString(R.string.screen_type);
        if(screen_type.contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        // The statistics call is skipped when checkConex reports no internet.
        if(checkConex(contexto)!=NOINTERNET) Estadisticas(contexto,"Entrada en Login",null);
        TextoBarraEstado(LoginActivity.this,false);

        ImageView bAtras = (ImageView) findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        final EditText editCorreo = (EditText) findViewById(R.id.editCorreo);
        // The check runs only when the field loses focus. Empty text is skipped, and an invalid
        // address only shows a dialog without blocking login.
        editCorreo.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    String correo = editCorreo.getText().toString();
                    if(CadenaValida(correo)) {
                        if(!EsValidoEmail(correo)) {
                            DialogoInfo(contexto, getResources().getString(R.string.emailnovalido), getResources().getString(R.string.entreemailvalido));
                        }
                    }
                }
            }
        });

        final EditText editPass = (EditText) findViewById(R.id.editPass);
        editPass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    CerrarTeclado(contexto);
                    CerrarTeclado2(contexto);
                    editPass.clearFocus();
                    // The fields are checked and the task started 500 ms later, after the keyboard
                    // close calls and clearFocus have run.
                    Handler handler3 = new Handler();
                    handler3.postDelayed(new Runnable() {
                        public void run() {
                            if (CadenaValida(editPass.getText().toString()) && CadenaValida(editCorreo.getText().toString())) {
                                new ObtieneTokenTask(editCorreo.getText().toString(), editPass.getText().toString(), true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            } else {
                                DialogoInfo(contexto, getResources().getString(R.string.errordeentrada), getResources().getString(R.string.faltandatosdeacceso));
                            }
                        }
                    }, 500);
                    return true;
                }
                return false;
            }
        });

        // The same preferences file name is used for every read and write in this activity.
        SharedPreferences mPrefs = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        String email = mPrefs.getString("email","");
        if(CadenaValida(email)) {
            // A stored email of "planta" is never shown in the field.
            if (!email.contentEquals("planta")) {
                editCorreo.setText(email);
            }
        }

        final ImageView imagenrecordar = (ImageView) findViewById(R.id.imagenrecordar);
        // Defaults to true when the preference has never been saved.
        recordar = mPrefs.getBoolean("recordar",true);
        if(recordar) imagenrecordar.setImageResource(R.drawable.check_on);
        else imagenrecordar.setImageResource(R.drawable.check_off);

        TextView bEntrar = (TextView) findViewById(R.id.bEntrar);
        bEntrar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CerrarTeclado(contexto);
                CerrarTeclado2(contexto);
                if(CadenaValida(editPass.getText().toString()) && CadenaValida(editCorreo.getText().toString())) {
                    new ObtieneTokenTask(editCorreo.getText().toString(),editPass.getText().toString(),true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    DialogoInfo(contexto,getResources().getString(R.string.errordeentrada),getResources().getString(R.string.faltandatosdeacceso));
                }
            }
        });

        LinearLayout LayoutCajasLogin = (LinearLayout) findViewById(R.id.LayoutCajasLogin);
        LayoutCajasLogin.setSoundEffectsEnabled(false);
        LayoutCajasLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CerrarTeclado(contexto);
            }
        });

        LinearLayout LayoutRecordar = (LinearLayout) findViewById(R.id.LayoutRecordar);
        LayoutRecordar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                recordar = !recordar;
                if(recordar) imagenrecordar.setImageResource(R.drawable.check_on);
                else imagenrecordar.setImageResource(R.drawable.check_off);
                SharedPreferences mPrefs = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                Editor prefeditor = mPrefs.edit();
                prefeditor.putBoolean("recordar",recordar);
                // The field already holds the new value, so a task started after this tap sees it,
                // whatever the timing of the asynchronous write.
                prefeditor.apply();
            }
        });

        final LinearLayout LayoutHuella = (LinearLayout) findViewById(R.id.LayoutHuella);
        boolean ultimologinOK = mPrefs.getBoolean("ultimologinOK",false);
        boolean huellasActivo = mPrefs.getBoolean("huellasactivo",false);
        final KeyguardManager mKeyguardManager = (KeyguardManager) contexto.getSystemService(KEYGUARD_SERVICE);
        // The fingerprint row shows only when the last login succeeded, the huellasactivo
        // preference is on and the device has a secure lock screen.
        if(ultimologinOK && huellasActivo && mKeyguardManager.isKeyguardSecure()) {
            LayoutHuella.setVisibility(View.VISIBLE);
        } else {
            LayoutHuella.setVisibility(View.GONE);
        }
        // On versions below Lollipop the row is hidden and gets no listener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            LayoutHuella.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.d(TAG, "isKeyguardSecure: "+mKeyguardManager.isKeyguardSecure());
                    // If the lock screen is no longer secure at tap time, the stored email and
                    // pass are sent straight to the task without confirmation.
                    if (!mKeyguardManager.isKeyguardSecure()) {
                        SharedPreferences mPrefs = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                        String email = mPrefs.getString("email", "");
                        String pass = mPrefs.getString("pass", "");
                        new ObtieneTokenTask(email, pass, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else {
                        // If this returns null, the tap does nothing.
                        Intent intent = mKeyguardManager.createConfirmDeviceCredentialIntent(null, null);
                        if (intent != null) {
                            ((Activity) contexto).startActivityForResult(intent, 555);
                        }
                    }
                }
            });
        } else {
            LayoutHuella.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.d(TAG,"onActivityResult - requestCode == "+requestCode );
        // 555 matches the request code used when launching the credential confirmation.
        if(requestCode == 555){
            if(resultCode == RESULT_OK){
                SharedPreferences mPrefs = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                String email = mPrefs.getString("email","");
                String pass = mPrefs.getString("pass","");
                new ObtieneTokenTask(email, pass, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }else{
                Toast.makeText(this, getString(R.string.falloautenticacion), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Performs one login attempt. It always returns null; the outcome is passed to onPostExecute
     * through respuestatoken, contenidohtml and the outer usuario. All callers shown pass true for
     * aintranet, which gates the success-side preference writes and the IntranetActivity launch.
     */
    class ObtieneTokenTask extends AsyncTask<String, Void, String> {
        String correo;
        String pass;
        RespuestaToken respuestatoken;
        boolean aintranet;
        String contenidohtml = null;
        Dialog cargando;

        ObtieneTokenTask(String correo,String pass, boolean aintranet) {
            this.correo = correo;
            this.pass = pass;
            this.aintranet = aintranet;
        }

        @Override
        protected void onPreExecute() {
            // Created on the UI thread and dismissed in onPostExecute, both in the early-return
            // error branch and at the end.
            cargando = Cargando(contexto);
        }

        @Override
        protected String doInBackground(String... urls) {
            Log.d(TAG,"ObtieneTokenTask");
            respuestatoken = ObtieneToken(contexto,correo,pass,true);

            // There are three outcomes. Status 0 with a non-empty token takes the success path. A
            // null response takes the HTML fallback. Any other status leaves usuario untouched.
            if(respuestatoken!=null && respuestatoken.status == 0) {
                if(respuestatoken.result!=null && respuestatoken.status == 0 && CadenaValida(respuestatoken.result.token)) {
                    token = respuestatoken.result.token;
                    if(aintranet) {
                        SharedPreferences mPrefs = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                        Editor prefeditor = mPrefs.edit();
                        prefeditor.putBoolean("logueado",true);
                        prefeditor.putBoolean("ultimologinOK",true);
                        prefeditor.putString("email",correo);
                        prefeditor.putString("user",respuestatoken.result.username);
                        prefeditor.putString("pass",pass);
                        prefeditor.putString("contenidohtml","");
                        prefeditor.apply();
                        String regfirebase = FirebaseInstanceId.getInstance().getToken();
                        Log.d(TAG,"Chequeo Firebase token: "+regfirebase);
                        usuario = ObtieneUsuario(contexto,respuestatoken.result.username,token);
                        // For type "0", the server's user is saved, or the locally saved one is
                        // restored when ObtieneUsuario returns null. For any other type, a
                        // placeholder with guid "-1" replaces a missing user, and the result is
                        // always saved.
                        if(respuestatoken.result.type.contentEquals("0")) {
                            if(usuario!=null) {
                                GrabaUsuario(contexto,usuario);
                            } else {
                                usuario = RecuperaUsuario(contexto);
                                Log.d(TAG,"recupera usuario");
                            }
                        } else {
                            if(usuario == null) {
                                usuario = new Usuario();
                                usuario.username = respuestatoken.result.username;
                                usuario.guid = "-1";
                            }
                            GrabaUsuario(contexto,usuario);
                        }
                        Log.d(TAG,"antes de registro push usuario");
                        // Push registration happens only while recordar is on. regfirebase is
                        // passed as returned, even if null.
                        if(recordar) RegistroPushUsuario(contexto,usuario,regfirebase);
                    }
                }
            } else if(respuestatoken == null) {
                // Sin respuesta de token: se intenta el acceso a la intranet en HTML
                contenidohtml= ObtieneHTML(contexto,correo,pass);
                // The HTML is accepted only if it is non-empty and contains "body" in any case;
                // for example, "<BODY>" passes. Otherwise contenidohtml is set back to null, so
                // onPostExecute treats the attempt as a failure.
                if(!CadenaValida(contenidohtml) || !contenidohtml.toLowerCase().contains("body")) {
                    contenidohtml = null;
                } else {
                    usuario = new Usuario();
                    usuario.username = correo;
                    usuario.guid = "-1";
                    GrabaUsuario(contexto,usuario);
                }
            }

            try {
                if(respuestatoken!=null) Log.d(TAG,"status: "+respuestatoken.status);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String string_response) {
            // Status -1 clears the stored login state, then execution continues into the checks
            // below.
            if(respuestatoken!=null && respuestatoken.status == -1) {
                Log.d(TAG,"respuestatoken.status ==-1");
                SharedPreferences mPrefs = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                Editor prefeditor = mPrefs.edit();
                prefeditor.putBoolean("logueado",false);
                prefeditor.putString("usuariocompleto","");
                prefeditor.putString("contenidohtml","");
                prefeditor.apply();
            }

            // A null usuario shows the no-connection or authentication dialog and returns early
            // without touching the other preferences.
            if(usuario==null) {
                try {
                    if(checkConex(contexto)==NOINTERNET) {
                        DialogoInfo(contexto,getString(R.string.sinconexion),getString(R.string.senecesitaconexionainternetparainiciarsesion));
                    } else {
                        DialogoInfo(contexto,getString(R.string.falloautenticacion),getString(R.string.usuarionopuedeautenticarse));
                    }
                    if(cargando!=null) cargando.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // Reaching here means usuario is non-null, so status 0 counts as a full success.
            if(respuestatoken!=null  && respuestatoken.status == 0) {
                if(aintranet) {
                    Intent oIntent = new Intent(contexto, IntranetActivity.class);
                    startActivity(oIntent);
                    Handler handler3 = new Handler();
                    // This activity finishes 1500 ms after the next screen is started.
                    handler3.postDelayed(new Runnable() {
                        public void run() {
                            finish();
                        }
                    }, 1500);
                } else {
                    Log.d(TAG,"Usuario valido");
                }
            } else if(CadenaValida(contenidohtml)) {
                Handler handler3 = new Handler();
                handler3.postDelayed(new Runnable() {
                    public void run() {
                        finish();
                    }
                }, 1500);
                Intent oIntent = new Intent(contexto, VisorWebActivity.class);
                // "web" carries the literal key "contenidohtml", not the page. The page itself is
                // passed through the preference of that name, written just below before
                // startActivity.
                oIntent.putExtra("web", "contenidohtml");
                SharedPreferences mPrefs = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                Editor prefeditor = mPrefs.edit();
                prefeditor.putString("contenidohtml",contenidohtml);
                prefeditor.putString("email",correo);
                prefeditor.putString("user",correo);
                prefeditor.putString("pass",pass);
                prefeditor.putBoolean("logueado",true);
                prefeditor.putBoolean("ultimologinOK",true);
                prefeditor.apply();
                oIntent.putExtra("titulo", getString(R.string.intranet).toUpperCase());
                startActivity(oIntent);
            } else {
                try {
                    if(checkConex(contexto)==NOINTERNET) {
                        DialogoInfo(contexto,getString(R.string.sinconexion),getString(R.string.senecesitaconexionainternetparainiciarsesion));
                    } else {
                        DialogoInfo(contexto,getString(R.string.falloautenticacion),getString(R.string.usuarionopuedeautenticarse));
                    }
                    // The reset below runs only for aintranet false, which no caller shown here
                    // passes.
                    if(!aintranet) {
                        SharedPreferences mPrefs = getSharedPreferences("preferencias", Context.MODE_PRIVATE);
                        Editor prefeditor = mPrefs.edit();
                        prefeditor.putBoolean("logueado",false);
                        prefeditor.putBoolean("ultimologinOK",false);
                        prefeditor.putString("usuariocompleto","");
                        prefeditor.putString("contenidohtml","");
                        prefeditor.putBoolean("pedirhuella",true);
                        prefeditor.apply();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Reached on every path except the early return for a null usuario.
            if(cargando!=null) cargando.dismiss();
            CerrarTeclado(contexto);
            CerrarTeclado2(contexto);
        }
    }
}
