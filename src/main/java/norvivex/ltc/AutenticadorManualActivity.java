/*
 * Reads account, issuer and secret from the form and builds a URI from them. It checks the URI by
 * constructing a Token, and only if that succeeds does it write the URI to the "preferencias"
 * store and close. If the secret is missing or the URI is rejected, it shows an info dialog and
 * stays open so the user can correct the fields.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// Alta manual de un perfil OTP: construye la cadena otpauth:// y la deja en "cadenaperfil" para Autenticador{Activity,Fragment}
public class AutenticadorManualActivity extends AppCompatActivity {

    static String TAG = "AutenticadorManualActivity";
    Context contexto;
    boolean enintranet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.autenticador_manual);

        contexto = this;

        // Phones are locked to sensor portrait. Any other screen_type value keeps the orientation
        // the activity would otherwise have.
        if (getString(R.string.screen_type).contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        enintranet = getIntent().getBooleanExtra("esintranet", false);

        Utilidades.TextoBarraEstado(this, false);

        ImageView bAtras = (ImageView) findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final EditText textocuenta = (EditText) findViewById(R.id.textocuentaotp);
        final EditText textoemisor = (EditText) findViewById(R.id.textoemisorotp);
        final EditText textoclave = (EditText) findViewById(R.id.textoclaveotp);
        final RadioButton opcionhotp = (RadioButton) findViewById(R.id.opcionhotp);

        TextView bAnadir = (TextView) findViewById(R.id.bAnadirOtp);
        bAnadir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String cuenta = textocuenta.getText().toString().trim();
                String emisor = textoemisor.getText().toString().trim();
                // Whitespace is removed anywhere in the secret and letters are uppercased, so a
                // secret typed in groups such as "ab cd" becomes "ABCD".
                String clave = textoclave.getText().toString().replaceAll("\\s", "").toUpperCase();

                // Only the secret is required. An empty account or issuer still produces a URI.
                if (clave.length() == 0) {
                    Utilidades.DialogoInfo(contexto, getString(R.string.info), getString(R.string.otpmanual_faltaclave));
                    return;
                }

                String cadena = "otpauth://" + (opcionhotp.isChecked() ? "hotp" : "totp") + "/"
                        + (emisor.length() > 0 ? Uri.encode(emisor) + ":" : "") + Uri.encode(cuenta)
                        + "?secret=" + Uri.encode(clave)
                        + (emisor.length() > 0 ? "&issuer=" + Uri.encode(emisor) : "")
                        + (opcionhotp.isChecked() ? "&counter=0" : "");

                try {
                    // The Token is built only as a check and then discarded. The string itself is
                    // what gets stored.
                    new Token(cadena);
                } catch (Token.TokenUriInvalidException e) {
                    Log.d(TAG, "cadena no valida: " + e.getMessage());
                    Utilidades.DialogoInfo(contexto, getString(R.string.info), getString(R.string.otpmanual_datosnovalidos));
                    return;
                }

                SharedPreferences.Editor editor = getSharedPreferences("preferencias", Context.MODE_PRIVATE).edit();
                editor.putString("cadenaperfil", cadena);
                // commit writes synchronously, so the value is already on disk when finish()
                // returns control to the previous screen.
                editor.commit();

                finish();
            }
        });
    }
}
