/*
 * Shows the detail of one incidence (resolution, creation and estimated dates plus status), parsed
 * from a JSON "incidencia" intent extra, and fills four text views in onCreate with fallback texts
 * when a value is missing.
 */
package norvivex.ltc;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;

public class DetalleEstadoIncidenciaActivity extends AppCompatActivity {

    Context contexto;
    static String TAG = "DetalleEstadoIncidenciaActivity";
    boolean enintranet = false;
    /**
     * Stays null when the extra is absent or fails CadenaValida, so every field below takes its
     * fallback text.
     */
    Utilidades.DatosIncidencia incidencia = null;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detalle_estado_incidencia);

        contexto = this;

        if (getString(R.string.screen_type).contentEquals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Defaults to true when the intent lacks "esintranet".
        enintranet = getIntent().getBooleanExtra("esintranet", true);

        String sincidencia =  getIntent().getStringExtra("incidencia");

        if (Utilidades.CadenaValida(sincidencia)) {
            Gson gson = new Gson();
            // Gson maps the JSON straight onto DatosIncidencia, so the field names must match the
            // JSON keys.
            incidencia = gson.fromJson(sincidencia, Utilidades.DatosIncidencia.class);
        }

        Utilidades.TextoBarraEstado(this, false);
        ImageView bAtras = (ImageView)findViewById(R.id.bAtras);
        bAtras.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DetalleEstadoIncidenciaActivity.this.finish();
            }
        });

        TextView texto_fecha_ultimamod = (TextView)findViewById(R.id.textofechaultimamod);

        // The date text shows "Sin fecha estimada" both when there is no incidence and when
        // ResolutionDate is not valid.
        if (incidencia!=null && Utilidades.CadenaValida(incidencia.ResolutionDate)) {
            String fecha_ultimamod = Utilidades.ConvertirFechaServicio(incidencia.ResolutionDate);
            texto_fecha_ultimamod.setText(fecha_ultimamod);
        }
        else
        {
            texto_fecha_ultimamod.setText("Sin fecha estimada");
        }

        TextView texto_fecha_registro = (TextView)findViewById(R.id.textofecharegistro);
        // A missing creation date leaves the field empty rather than showing a placeholder.
        if (incidencia!=null && Utilidades.CadenaValida(incidencia.CreationDate)) {
            String fecha_registro = Utilidades.ConvertirFechaServicio(incidencia.CreationDate);
            texto_fecha_registro.setText(fecha_registro);
        }
        else
        {
            texto_fecha_registro.setText("");
        }

        TextView texto_estimada = (TextView)findViewById(R.id.textofechaestimada);
        // Uses the same placeholder as the resolution date when the estimated date is absent.
        if (incidencia!=null && Utilidades.CadenaValida(incidencia.EstimatedDate)) {
            String fecha_estimada = Utilidades.ConvertirFechaServicio(incidencia.EstimatedDate);
            texto_estimada.setText(fecha_estimada);
        }
        else
        {
            texto_estimada.setText("Sin fecha estimada");
        }

        TextView tituloIncidencia = findViewById(R.id.textoestado);
        // Status is shown exactly as received, with no conversion.
        if (incidencia!=null && Utilidades.CadenaValida(incidencia.Status)) {
            tituloIncidencia.setText(incidencia.Status);
        }
        else
        {
            tituloIncidencia.setText("");
        }

    }
    /**
     * Adds nothing beyond the superclass call; the screen is filled only once, in onCreate.
     */
    @Override
    protected void onResume()
    {  // After a pause OR at startup
        super.onResume();
    }
}
