/*
 * Shows a help-desk menu screen with three entries: report an incident, make a request, and list
 * existing tickets. onCreate reads the esintranet extra, logs an entry statistic and wires each
 * entry to check connectivity first. With no internet an info dialog is shown; otherwise
 * CrearIncidenciaActivity (with esincidencia true or false) or ListaIncidenciasActivity is
 * started, each carrying the same esintranet flag forward. onResume clears the cerrarincidencia
 * flag in the shared preferences whenever this screen comes back to the front.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

public class TicketingActivity extends AppCompatActivity {
    Context contexto;
    static String TAG = "TicketingActivity";
    /**
     * Forwarded to every screen this menu opens; overwritten in onCreate from the launching
     * intent.
     */
    boolean enintranet = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.incidencia_opciones);
        contexto = this;

        //Orientación del dispositivo
        if (getString(R.string.screen_type).contentEquals("phone")) {
            // Phones are held in portrait, turning only between its two sensor orientations; other
            // screen types keep their default orientation.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        Intent i = getIntent();
        // Defaults to true when the extra is absent, so a caller that omits it is treated as
        // intranet.
        enintranet = i.getBooleanExtra("esintranet", true);
        Utilidades.Estadisticas(contexto, "Entrada HelpDesk", null);
        Utilidades.TextoBarraEstado(this, false);
        final ImageView btAtras = findViewById(R.id.bAtras);
        btAtras.setOnClickListener(new ImageView.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        RelativeLayout btCrearIncidencia = findViewById(R.id.LayoutCrearIncidencia);
        btCrearIncidencia.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                int estadoconex = Utilidades.checkConex(contexto);
                // Connectivity is checked on each tap rather than once at creation, so a
                // connection lost after the menu opened still blocks navigation.
                if (estadoconex == Utilidades.NOINTERNET) {
                    String ATENCION = getString(R.string.info);
                    String msg = getString(R.string.sinconexionainternet);
                    Utilidades.DialogoInfo(contexto, ATENCION, msg);
                } else {
                    Intent donde = new Intent(contexto, CrearIncidenciaActivity.class);
                    // true selects the incident form; the request entry below starts the same
                    // activity with false.
                    donde.putExtra("esincidencia", true);
                    donde.putExtra("esintranet", enintranet);
                    contexto.startActivity(donde);
                }
            }
        });

        RelativeLayout btCrearSolicitud = findViewById(R.id.LayoutCrearSolicitud);
        btCrearSolicitud.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                int estadoconex = Utilidades.checkConex(contexto);
                if (estadoconex == Utilidades.NOINTERNET) {
                    String ATENCION = getString(R.string.info);
                    String msg = getString(R.string.sinconexionainternet);
                    Utilidades.DialogoInfo(contexto, ATENCION, msg);
                } else {
                    Intent donde = new Intent(contexto, CrearIncidenciaActivity.class);
                    // false selects the request form in the same activity the incident entry uses.
                    donde.putExtra("esincidencia", false);
                    donde.putExtra("esintranet", enintranet);
                    contexto.startActivity(donde);
                }
            }
        });
        RelativeLayout btListaPeticiones = findViewById(R.id.LayoutListaPeticiones);
        btListaPeticiones.setOnClickListener(new RelativeLayout.OnClickListener() {
            @Override
            public void onClick(View v) {
                int estadoconex = Utilidades.checkConex(contexto);
                if (estadoconex == Utilidades.NOINTERNET) {
                    String ATENCION = getString(R.string.info);
                    String msg = getString(R.string.sinconexionainternet);
                    Utilidades.DialogoInfo(contexto, ATENCION, msg);
                } else {
                    Intent donde = new Intent(contexto, ListaIncidenciasActivity.class);
                    donde.putExtra("esintranet", enintranet);
                    contexto.startActivity(donde);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        final SharedPreferences prefs = contexto.getSharedPreferences("preferencias", Context.MODE_PRIVATE);
        // Writes only when the flag is set, skipping an edit on ordinary resumes; either way the
        // flag reads false afterwards.
        if (prefs.getBoolean("cerrarincidencia", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("cerrarincidencia", false);
            editor.apply();
        }
    }

}
